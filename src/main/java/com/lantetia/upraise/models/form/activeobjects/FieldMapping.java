/*
 * Stores one field of a form in FIELD: its name, type, sequence number, section and settings text.
 * Each row must point at a form, and FormMapping.getFields returns the rows through that link.
 * Name and both settings columns have unlimited length.
 */
package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(value = "FIELD")
@Preload
public interface FieldMapping extends EntityLong {

    /**
     * Form
     *
     * @return
     */
    @NotNull
    FormMapping getForm();

    void setForm(FormMapping form);

    /**
     * Name
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getName();

    void setName(String name);

    /**
     * Field's Sequence No
     *
     * @return
     */
    int getSequenceNo();

    void setSequenceNo(int sequenceNo);

    /**
     * Type
     *
     * @return
     */
    String getType();

    void setType(String type);

    /**
     * Settings
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getSettings();

    void setSettings(String settings);

    /**
     * Section
     *
     * @return
     */
    @NotNull
    @Default("3")
    Integer getSection();

    /**
     * NOT NULL with a default of 3, which is used when a row is inserted without a section.
     */
    void setSection(Integer section);

    /**
     * Old Settings
     *
     * @return
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getOldSettings();

    /**
     * Second unlimited text column, kept separate from getSettings; neither setter touches the
     * other.
     */
    void setOldSettings(String oldSettings);
}
