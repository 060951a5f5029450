/*
 * Reindexes Jira issues linked to objectives after an OKR update event. The handler gathers
 * objective-to-issue links from the objective service for one objective, one cycle or a set of
 * objectives. It resolves each linked id to an issue and keeps only issues carrying the app's
 * objective attribute custom field. It then clears the service's issue cache for those issues and
 * reindexes them in one call. Entry and exit are timed through TimeLogger, and the listener
 * registers and unregisters with the event publisher around its bean lifecycle.
 */
package com.lantetia.upraise.events;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * listener that will re-index issue objects on changes to OKRs
 *
 */
public class OKRUpdateListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(OKRUpdateListener.class);

    private final EventPublisher eventPublisher;
    private final ObjectiveService objectiveService;
    private final IssueIndexingService issueIndexService;
    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;

    public OKRUpdateListener(EventPublisher eventPublisher, ObjectiveService objectiveService,
                             IssueIndexingService issueIndexService, IssueManager issueManager,
                             CustomFieldManager customFieldManager) {
        this.eventPublisher = eventPublisher;
        this.objectiveService = objectiveService;
        this.issueIndexService = issueIndexService;
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);

    }

    @EventListener
    public void onOkrUpdate(OKRUpdateEvent event) {
        TimeLogger.logEntry("OKRUpdateEvent");
        log.debug("OKRUpdateListener.onOkrUpdate with event = "+event.toString());
        // Cases are tried in order: a single objective id wins over a cycle id, which wins over
        // the id set, so an event built with objective 5 and cycle 9 loads only the links of
        // objective 5. If none is set, links stays null and nothing is reindexed.
        List<ObjectiveLink> links = null;
        // load links
        if (event.getObjectiveId() != null) {
            // single objective
            links = objectiveService.findObjectiveLinks(event.getObjectiveId(), Constants.OKR_LINK_TYPE_OBJ_ISSUE, true);
        } else if (event.getCycleId() != null) {
            // cycle
            links = objectiveService.findObjectiveIssueLinksForCycle(event.getCycleId(), true);
        } else if (event.getObjectiveIds() != null && !event.getObjectiveIds().isEmpty()) {
            // multiple objectives
            links = new ArrayList<ObjectiveLink>();
            // Links from all objectives in the set are concatenated, so an issue linked from two
            // objectives appears twice here until the set below merges it.
            for (Long objId : event.getObjectiveIds()) {
                List<ObjectiveLink> objLinks = objectiveService.findObjectiveLinks(objId, Constants.OKR_LINK_TYPE_OBJ_ISSUE, true);
                links.addAll(objLinks);
            }
        }

        // re-index the issue objects
        if (links != null && !links.isEmpty()) {
            // Collecting into a HashSet reindexes an issue once even when several links point to
            // it, as far as Issue equality identifies duplicates.
            Set<Issue> issues = new HashSet<Issue>();
            for (ObjectiveLink lnk : links) {
                Long issueId = lnk.getLinkedId();
                // The linked id may no longer resolve to an issue; hasUpraiseCustomField returns
                // false for null, so such links are skipped.
                Issue issue = issueManager.getIssueObject(issueId);
                if (hasUpraiseCustomField(issue)) {
                    issues.add(issue);
                    log.debug("issue to be reindexed == "+issue.getKey());
                }
            }
            if (!issues.isEmpty()) {
                try {
                    // invalidate the caches
                    objectiveService.invalidateIssueObjCache(issues);
                    // The call returns the elapsed milliseconds, which are used only for the debug
                    // line.
                    long timeTaken = issueIndexService.reIndexIssueObjects(issues);
                    log.debug("Time taken to rebuild indexes for "+issues.size()+" issues in millis = "+timeTaken);
                } catch (IndexException e) {
                    // An index failure is logged and the handler still reaches the exit timing
                    // below.
                    log.error("Error while reindexing from OKRUpdateListener.onOkrUpdate", e);
                }
            }
        }

        TimeLogger.logExit("OKRUpdateEvent");

    }

    private boolean hasUpraiseCustomField(Issue issue) {
        // check if the issue has the custom field which holds Up-raise data
        if (issue == null) {
            return false;
        }
        // The fields returned are those applicable to this issue's context, so the answer can
        // differ between projects and issue types.
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects(issue);

        if (customFields != null && !customFields.isEmpty()) {
            for (CustomField fld : customFields) {
                if (fld.getCustomFieldType() != null) {
                    // The match is a substring test on the field type key, so any type whose key
                    // contains objectiveAttributeField counts; a null type or key is skipped
                    // rather than failing.
                    if (fld.getCustomFieldType().getKey() != null &&
                            fld.getCustomFieldType().getKey().contains("objectiveAttributeField")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
