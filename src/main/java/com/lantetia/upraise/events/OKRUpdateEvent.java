package com.lantetia.upraise.events;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.event.JiraEvent;

import java.util.Set;

/**
 * object representing an OKRUpdate event
 * There can be multiple objectives to be re-indexed.
 * There can be a single objective
 * There can be a single cycle to be re-indexed
 *
 */
public class OKRUpdateEvent extends AbstractEvent implements JiraEvent {

    private Set<Long> objectiveIds;
    private Long objectiveId;
    private Long cycleId;

    public OKRUpdateEvent(Long objectiveId, Long cycleId) {
        this.objectiveId = objectiveId;
        this.cycleId = cycleId;
    }

    public OKRUpdateEvent(Set<Long> objectiveIds) {
        this.objectiveIds = objectiveIds;
    }

    public Set<Long> getObjectiveIds() {
        return objectiveIds;
    }

    public Long getObjectiveId() {
        return objectiveId;
    }

    public Long getCycleId() {
        return cycleId;
    }

    @Override
    public String toString() {
        return "OKRUpdateEvent [objectiveIds=" + objectiveIds + ", objectiveId=" + objectiveId + ", cycleId=" + cycleId
                + "]";
    }

}
