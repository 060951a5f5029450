/*
 * Active Objects entity for the OS_CURRENT_STEP table, recording a step of a workflow entry with
 * step and action ids, owner, start, due and finish timestamps, status, caller, and old step and
 * action ids.
 */
package com.lantetia.upraise.models.workflow.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("OS_CURRENT_STEP")
public interface CurrentStepMapping extends EntityLong
{
    /**
     * The same columns appear in HistoryStepMapping, but this entity takes its primary key from
     * EntityLong.
     */
    WorkflowEntryMapping getWorkflowEntry();
    void setWorkflowEntry(WorkflowEntryMapping workflowEntryName);

    int getStepId();
    void setStepId(int stepId);

    int getActionId();
    void setActionId(int actionId);

    String getOwner();
    void setOwner(String owner);

    Timestamp getStartDate();
    void setStartDate(Timestamp startDate);

    Timestamp getDueDate();
    void setDueDate(Timestamp dueDate);

    Timestamp getFinishDate();
    void setFinishDate(Timestamp finishDate);

    String getStatus();
    void setStatus(String status);

    String getCaller();
    void setCaller(String caller);

    int getOldStepId();
    void setOldStepId(int oldStepId);

    int getOldActionId();
    void setOldActionId(int oldActionId);
}
