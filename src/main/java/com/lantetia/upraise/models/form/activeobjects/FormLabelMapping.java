/*
 * Join table FORM_LABEL behind the many-to-many between forms and labels. FormMapping.getLabels
 * reads labels through these rows, so attaching a label to a form means creating one here.
 */
package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.LabelMapping;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table(value = "FORM_LABEL")
@Preload
public interface FormLabelMapping extends Entity {

    /**
     * Form
     *
     * @return
     */
    FormMapping getForm();

    void setForm(FormMapping form);

    /**
     * Label
     *
     * @return
     */
    LabelMapping getLabel();

    void setLabel(LabelMapping label);
}
