/*
 * Active Objects entity for OS_HISTORY_STEP_PREV, where each row pairs a step id with a prev step
 * id as plain long values rather than entity references.
 */
package com.lantetia.upraise.models.workflow.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("OS_HISTORY_STEP_PREV")
public interface HistoryStepPrevMapping extends EntityLong
{
    long getStepId();
    void setStepId(long stepId);

    long getPrevStepId();
    void setPrevStepId(long prevStepId);
}
