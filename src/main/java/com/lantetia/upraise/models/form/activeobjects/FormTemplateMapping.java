/*
 * Holds a reusable form template in FORM_TEMPLATE, which FormMapping references through
 * getFormTemplate. Besides names and unlimited-length settings text, it stores responder type as a
 * string, whereas DistributionUserMapping keeps responder type as an int.
 */
package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import java.sql.Timestamp;

import javax.annotation.Nullable;

import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(value = "FORM_TEMPLATE")
@Preload
public interface FormTemplateMapping extends EntityLong {

    String getInternalName();

    void setInternalName(String internalName);

    @StringLength(value = StringLength.UNLIMITED)
    String getSettings();

    void setSettings(String settings);

    String getTemplateType();

    void setTemplateType(String templateType);

    String getResponderType();

    void setResponderType(String responderType);

    /**
     * The audit columns here are marked nullable, so a template may exist with no creator,
     * modifier or timestamps.
     */
    @Nullable
    String getCreatedBy();

    void setCreatedBy(String createdBy);

    @Nullable
    Timestamp getCreated();

    void setCreated(Timestamp created);

    @Nullable
    String getModifiedBy();

    void setModifiedBy(String modifiedBy);

    @Nullable
    Timestamp getModified();

    void setModified(Timestamp modified);

    @Nullable
    String getImageUrl();

    void setImageUrl(String imageUrl);

    /**
     * The Integer type lets this column hold and return null, unlike the primitive int columns
     * elsewhere.
     */
    void setTemplateTypeId(Integer id);

    Integer getTemplateTypeId();

    /**
     * Each Old* string is a separate column beside created-by, modified-by and internal name, and
     * callers set it themselves.
     */
    String getOldCreatedBy();

    void setOldCreatedBy(String oldCreatedBy);

    String getOldModifiedBy();

    void setOldModifiedBy(String oldModifiedBy);

    String getOldInternalName();

    void setOldInternalName(String oldInternalName);

}
