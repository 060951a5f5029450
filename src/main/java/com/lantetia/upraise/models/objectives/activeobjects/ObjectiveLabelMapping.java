package com.lantetia.upraise.models.objectives.activeobjects;

import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.form.activeobjects.FormMapping;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the table that holds the labels on objectives</p>
 */
@Preload
@Table("OBJECTIVE_LABEL")
public interface ObjectiveLabelMapping extends Entity
{
    /**
     * The objective to
     * which this label belongs.
     *
     * @return the objective
     */
    ObjectiveMapping getObjective();

    /**
     * Sets the objective
     *
     * @param objective ObjectiveMapping
     */
    void setObjective(ObjectiveMapping objective);

    /**
     * The feedback to
     * which this label belongs.
     *
     * @return the feedback
     * <n>
     * One Objective may be related to multiple feedbacks
     * and one feedback may be related to multiple objectives
     * Depending on the case, have to make this map to be unique
     * Gets applied while querying inside a label for getFeedback()
     */
    FeedbackMapping getFeedback();

    /**
     * @param feedback FeedBackMapping
     */
    void setFeedback(FeedbackMapping feedback);

    /**
     * The label of
     * this mapping.
     *
     * @return the Label
     */
    LabelMapping getLabel();

    /**
     * @param label LabelMapping
     */
    void setLabel(LabelMapping label);

    /**
     * The Form to
     * which this label belongs.
     *
     * @return the Form
     */
    FormMapping getForm();

    void setForm(FormMapping form);
}
