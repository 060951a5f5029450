/*
 * Maps the FEEDBACK_LABEL join table that links feedback rows to labels; FeedbackMapping.getLabels
 * reads labels through it.
 */
package com.lantetia.upraise.models.cf.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.LabelMapping;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("FEEDBACK_LABEL")
public interface FeedbackLabelMapping extends Entity {

	FeedbackMapping getFeedback();
    void setFeedback(FeedbackMapping feedback);
    
    LabelMapping getLabel();
    void setLabel(LabelMapping label);
}
