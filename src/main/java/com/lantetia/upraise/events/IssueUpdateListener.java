/*
 * Keeps objective progress in step with Jira issue changes. After registration, issue events are
 * sorted by event type id. Most edits recompute the linked objectives at once, while creations are
 * recomputed after a ten-second delay on a private daemon timer. Deletions both update objectives
 * right away and queue a named progress job through the scheduler. A second handler receives every
 * published event, picks out issue link creation and deletion by class name, and refreshes
 * objectives for the link's source issue; disposal unregisters the listener and cancels the timer.
 */
package com.lantetia.upraise.events;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.exception.UpraiseJobException;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listen for issue events.
 */
public class IssueUpdateListener implements InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;
    private final ObjectiveService objectiveService;
    private final UpraisePluginScheduleManager upraisePluginScheduleManager;
    private final UpraiseJobService upraiseJobService;
    private static final Logger log = LoggerFactory.getLogger(IssueUpdateListener.class);
    /**
     * The true flag makes the timer thread a daemon, so it cannot keep the JVM alive; one thread
     * runs all delayed tasks in order.
     */
    private final Timer timer = new Timer(true);

    public IssueUpdateListener(EventPublisher eventPublisher, ObjectiveService objectiveService, UpraisePluginScheduleManager upraisePluginScheduleManager, UpraiseJobService upraiseJobService) {
        this.eventPublisher = eventPublisher;
        this.objectiveService = objectiveService;
        this.upraiseJobService = upraiseJobService;
        this.upraisePluginScheduleManager = upraisePluginScheduleManager;
    }

    /**
     * method to unregister the eventListener
     *
     * @throws Exception
     */
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
        // Cancelling drops any delayed creation updates still pending and ends the timer thread.
        timer.cancel();
    }

    /**
     * method to register the eventListener
     *
     * @throws Exception
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }


    /**
     * OnIssueEvent method to update the Objective Progress when a Child Issue of an Objective is created, updated or deleted
     *
     * @param issueEvent
     */

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {

        Long eventTypeId = issueEvent.getEventTypeId();
        Issue issue = issueEvent.getIssue();
        // Nine event types share the immediate update path: edits, assignment, resolving,
        // reopening, three kinds of worklog change, generic events and closing.
        if( eventTypeId.equals(EventType.ISSUE_UPDATED_ID) || eventTypeId.equals(EventType.ISSUE_ASSIGNED_ID) ||
            eventTypeId.equals(EventType.ISSUE_RESOLVED_ID) || eventTypeId.equals(EventType.ISSUE_REOPENED_ID) ||
            eventTypeId.equals(EventType.ISSUE_WORKLOGGED_ID) || eventTypeId.equals(EventType.ISSUE_WORKLOG_UPDATED_ID) ||
            eventTypeId.equals(EventType.ISSUE_WORKLOG_DELETED_ID) || eventTypeId.equals(EventType.ISSUE_GENERICEVENT_ID) || eventTypeId.equals(EventType.ISSUE_CLOSED_ID) ) {
            objectiveService.updateObjectivesOnIssueUpdate(issue);
        } else if (eventTypeId.equals(EventType.ISSUE_CREATED_ID)) {
            // The delayed task works on the issue object captured when the event arrived, and runs
            // 10000 ms, ten seconds, after the event.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        objectiveService.updateObjectivesOnIssueUpdate(issue);
                    } catch (RuntimeException e) {
                        log.error("Exception in delayed objective update on issue creation", e);
                    }
                }
            }, 10000L);
        } else if(eventTypeId.equals(EventType.ISSUE_DELETED_ID)) {
            objectiveService.updateObjectivesOnIssueDelete(issue, issue.getId());
            // The name is the prefix plus the delete event type id, so every deletion reuses one
            // stored job record, which is created on first use.
            UpraiseJob upraiseJob = upraiseJobService.findByName("updateObjectiveProgressJob:"+eventTypeId);
            if(upraiseJob == null) {
                upraiseJob = upraiseJobService.create("updateObjectiveProgressJob:" + String.valueOf(eventTypeId));
            }
            // Runner key and type are set on each call, whether the record was just found or just
            // created.
            upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB);
            upraiseJob.setType(Constants.ISSUE_DELETED_EVENT_TYPE);
            try {
                upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0L);
            } catch (UpraiseJobException e) {
                log.error("Exception onIssueEvent in UPDATE_OBJECTIVE_PROGRESS_JOB");
            }
        } else if(eventTypeId.equals(EventType.ISSUE_MOVED_ID)) {
            // moved issues are not handled
        }


    }

    @EventListener
    public void handleIssueLinkEvents(Object obj) {
        try {
            if ("com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent".equals(obj.getClass().getName()) ||
                    "com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent".equals(obj.getClass().getName())) {
                // The class is resolved by name and its getIssueLink getter is called by
                // reflection, so this code holds no direct reference to the link event classes.
                Class eventClass = ClassLoaderUtils.loadClass( obj.getClass().getName(), IssueUpdateListener.class );
                Object ev = eventClass.cast(obj);
                Method method = eventClass.getMethod("getIssueLink");
                IssueLink link = (IssueLink)method.invoke(ev);
                // Only the link's source issue is refreshed; the destination issue is not.
                Issue epic = link.getSourceObject();
                objectiveService.updateObjectivesOnIssueUpdate(epic);
            }
        } catch (Exception e) {
            // Any failure, including a reflection error or a null link, is logged and swallowed so
            // the publisher is not disturbed.
            log.error("Exception in handleIssueLinkEvents", e);
        }


    }

}
