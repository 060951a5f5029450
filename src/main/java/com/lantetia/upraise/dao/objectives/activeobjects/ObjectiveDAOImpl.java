/*
 * Stores objectives, key results, their links (to issues, JQL searches, other objectives, cycles),
 * grades and confidence statuses through Active Objects, and answers the read-side questions the
 * OKR pages, dashboards, jobs, listeners and the issue custom field ask about them.
 * Every change writes history (ObjectiveHistoryGroupMapping with ObjectiveHistoryItemMapping
 * rows, one item per changed field) and an activity-log entry through ActivityLogService.
 * Objective progress is kept up to date here: issue and JQL links take their progress from Jira
 * (JiraIssueProgressCalculator and the search service), metric key results from their progress
 * configuration, and an objective's progress is the weighted average of its key results, links
 * and aligned child objectives; a change travels on to the objectives it contributes to.
 * List and search queries run as JdbcQuery SQL on a read-only connection and are read with the
 * result builders; visibility is decided per objective with OkrPermission.
 */
package com.lantetia.upraise.dao.objectives.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.ao.JdbcQuery;
import com.lantetia.upraise.dao.ao.db.resultbuilder.OKRBuilder;
import com.lantetia.upraise.dao.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.upraise.dao.ao.db.resultbuilder.ObjectiveCommentBuilder;
import com.lantetia.upraise.dao.ao.db.resultbuilder.ObjectiveGradeBuilder;
import com.lantetia.upraise.dao.ao.db.resultbuilder.ObjectiveKRProgressConfigBuilder;
import com.lantetia.upraise.dao.ao.db.resultbuilder.ObjectiveLinkBuilder;
import com.lantetia.upraise.dao.objectives.ObjectiveDAO;
import com.lantetia.upraise.dao.user.UserDAO;
import com.lantetia.upraise.events.OKRUpdateEvent;
import com.lantetia.upraise.exception.InvalidInputException;
import com.lantetia.upraise.jira.customfields.ObjectiveTransport;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.activitystream.activeobjects.ActivityLogMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackRequestMapping;
import com.lantetia.upraise.models.common.HistoryField;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.TodoItem;
import com.lantetia.upraise.models.common.TodoSearchResults;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.common.activeobjects.CommentSharingMapping;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.common.activeobjects.TodoExcludedItemMapping;
import com.lantetia.upraise.models.common.activeobjects.UnitMapping;
import com.lantetia.upraise.models.form.activeobjects.ImportedObjectivesMapping;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.KeyResults;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKRProgressConfig;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.objectives.ObjectiveTeamSharing;
import com.lantetia.upraise.models.objectives.activeobjects.ConfidenceStatusMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCommentMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCycleMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveGradeMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryGroupMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryItemMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKRProgressConfigMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLabelMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLinkMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveSharingMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveTeamSharingMapping;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserTeamMapping;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.JiraIssueProgressCalculator;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.KRSearchResult;
import com.lantetia.upraise.vos.KeyResultFilter;
import com.lantetia.upraise.vos.ObjectiveCloneOptions;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.lantetia.upraise.vos.ObjectiveTreeSearchFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserSearchResult;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state of its own apart from the issue-to-objectives cache behind the issue custom
 * field; everything else lives in the database.
 */
public class ObjectiveDAOImpl implements ObjectiveDAO {

    /**
     * Failures of SQL reads, JQL searches, reflection over history fields and event publishing are
     * logged here and swallowed. The calling method then carries on with an empty list, a null or
     * the values it already had, so a logged error is often the only trace that a result is
     * partial.
     */
    private static final Logger log = LoggerFactory.getLogger(ObjectiveDAOImpl.class);

    /** History item fields written for progress and confidence changes */
    private static final String FIELD_PROGRESS = "progressPercent";
    /**
     * Key result check-ins, edits and metric refreshes write their value changes under this field.
     * The key result progress chart reads the same items back through historyValues and turns each
     * recorded value into a percentage.
     */
    private static final String FIELD_CURRENT_VALUE = "currentValue";
    /**
     * Status items store the numeric status codes as text on both sides, so readers compare
     * strings of digits rather than labels.
     */
    private static final String FIELD_STATUS = "status";
    /**
     * Confidence status items hold confidence status ids, not their keys; a missing old status is
     * written as null.
     */
    private static final String FIELD_CONF_STATUS = "confidenceStatus";
    /**
     * Score items are written through formatNumber, so a whole score such as 7.0 appears as "7"
     * and a fractional one keeps its decimals.
     */
    private static final String FIELD_CONF_SCORE = "confidenceScore";

    /**
     * Used for date history items and for the labels of the progress-over-time chart and the
     * punch-in report: a two-digit day, a short month name and a four-digit year separated by
     * slashes, formatted without a time zone shift.
     */
    private static final String HISTORY_DATE_FORMAT = "dd/MMM/yyyy";
    /** Page size of the search service when a JQL link or metric key result is evaluated */
    private static final int JQL_PAGE_SIZE = 500;
    /** Largest IN list sent in one statement */
    private static final int IN_LIST_SIZE = 500;

    private final ActiveObjects ao;
    private final ActivityLogService activityLogService;
    private final UserDAO userDao;
    private final SettingsService settingsService;
    /**
     * Supplies the read-only connections that runReadOnly hands to the JdbcQuery callbacks; no
     * method here writes through them.
     */
    private final TransactionalExecutorFactory executorFactory;
    /**
     * Looks up linked issues by id for progress, epic detection and the issue shown with a link; a
     * missing issue comes back null and each caller handles that case.
     */
    private final IssueManager issueManager;
    private final IssueLinkManager issueLinkManager;
    private final CustomFieldManager customFieldManager;
    private final FieldManager fieldManager;
    /**
     * Parses and runs the JQL of JQL links and metric progress configurations, as the link's or
     * configuration's creator (see jqlIssues).
     */
    private final SearchService searchService;
    private final PermissionManager permissionManager;
    private final EventPublisher eventPublisher;
    private final I18nResolver i18n;
    /** Objectives linked to an issue, by issue id, read by the issue custom field */
    private final Cache<Long, List<Objective>> issueObjectivesCache;

    public ObjectiveDAOImpl(ActiveObjects ao, ActivityLogService activityLogService, UserDAO userDao,
            SettingsService settingsService, TransactionalExecutorFactory executorFactory, IssueManager issueManager,
            IssueLinkManager issueLinkManager, CustomFieldManager customFieldManager, FieldManager fieldManager,
            SearchService searchService, PermissionManager permissionManager, EventPublisher eventPublisher,
            I18nResolver i18n, CacheManager cacheManager) {
        // Only the Active Objects handle is checked here. The other collaborators are stored as
        // given, and a missing one fails only when a method first uses it.
        this.ao = Preconditions.checkNotNull(ao);
        this.activityLogService = activityLogService;
        this.userDao = userDao;
        this.settingsService = settingsService;
        this.executorFactory = executorFactory;
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.customFieldManager = customFieldManager;
        this.fieldManager = fieldManager;
        this.searchService = searchService;
        this.permissionManager = permissionManager;
        this.eventPublisher = eventPublisher;
        this.i18n = i18n;
        // The loader fills an issue id on its first read through issueObjectivesCache.get. Entries
        // expire three hours after their last access and at most 10,000 issues are held. The cache
        // replicates by invalidation, so the remove calls made after link and issue changes are
        // what keep other nodes from showing stale objectives.
        this.issueObjectivesCache = cacheManager.getCache(ObjectiveDAOImpl.class.getName() + ".issueObjectives",
                new IssueObjectivesCacheLoader(),
                new CacheSettingsBuilder().remote().replicateViaInvalidation().expireAfterAccess(3, TimeUnit.HOURS).maxEntries(10000).build());
    }

    /* =========================================================================================
     * objectives
     * ========================================================================================= */

    /**
     * Stores a new objective with its user and team sharings and labels. Active objectives (status
     * 0 or 1) start with the confidence status "not available", all others with "not applicable"
     * and score -1. Writes a "created" history group and a "Created" activity.
     */
    @Override
    public Objective createObjective(Objective objective) {
        // One timestamp serves CREATED and MODIFIED, so both columns of a new objective hold the
        // same value.
        Timestamp now = now();
        // A blank creator falls back to the signed-in user. With no one signed in it stays null,
        // and createHistoryGroup and createActivityLog then record the system user instead.
        String creator = orCurrentUser(objective.getCreator());
        String modifiedBy = StringUtils.isNotBlank(objective.getModifiedBy()) ? objective.getModifiedBy() : creator;
        // The status is settled before the insert because the starting confidence below depends on
        // it. An objective created with status 0 or 1 starts "not available"; one created as, say,
        // open (2) starts "not applicable" with score -1.
        Integer status = objective.getStatus() != null ? objective.getStatus() : Constants.OBJECTIVE_STATUS_READY;

        List<DBParam> params = new ArrayList<DBParam>();
        params.add(new DBParam("TITLE", objective.getTitle()));
        params.add(new DBParam("MESSAGE", objective.getMessage()));
        params.add(new DBParam("CREATOR", creator));
        params.add(new DBParam("MODIFIED_BY", modifiedBy));
        // Owner defaults to the creator, so a stored objective has an owner even when the form
        // left it blank.
        params.add(new DBParam("OWNER", StringUtils.isNotBlank(objective.getOwner()) ? objective.getOwner() : creator));
        params.add(new DBParam("SHARED_WITH", objective.getSharedWith() != null ? objective.getSharedWith() : Objective.SHARED_WITH_ALL));
        params.add(new DBParam("SHARED_WITH_MANAGER", objective.getSharedWithManager()));
        params.add(new DBParam("STATUS", status));
        // A stored progress of 0 rather than null lets setObjectiveProgress record the first real
        // change as a move from "0".
        params.add(new DBParam("PROGRESS", objective.getProgressPercent() != null ? objective.getProgressPercent() : Double.valueOf(0)));
        params.add(new DBParam("CREATED", now));
        params.add(new DBParam("MODIFIED", now));
        params.add(new DBParam("DUE_DATE", objective.getDueDate()));
        params.add(new DBParam("START_DATE", objective.getStartDate()));
        params.add(new DBParam("TYPE", objective.getType() != null ? objective.getType() : Constants.OBJ_TYPE_INDIVIDUAL));
        params.add(new DBParam("IS_DELETED", Boolean.FALSE));
        params.add(new DBParam("LIKE_COUNT", 0));
        params.add(new DBParam("CHEER_COUNT", 0));
        params.add(new DBParam("GRADING_TYPE", objective.getGradingType()));
        params.add(new DBParam("GRADING_SETTINGS", objective.getGradingSettings()));
        addInitialConfidence(params, isActiveStatus(status));
        // The cycle id is passed as an int because it refers to an int key. An objective whose
        // cycle has no id gets no cycle.
        if (objective.getObjectiveCycle() != null && objective.getObjectiveCycle().getId() != null) {
            params.add(new DBParam("OBJECTIVE_CYCLE_ID", objective.getObjectiveCycle().getId().intValue()));
        }
        // A team is attached only for a positive id, so team id 0 from a form means "no team"
        // rather than a lookup of row 0.
        if (objective.getTeam() != null && objective.getTeam().getId() != null && objective.getTeam().getId() > 0) {
            params.add(new DBParam("TEAM_ID", objective.getTeam().getId()));
        }
        if (objective.getUnit() != null && objective.getUnit().getId() > 0) {
            params.add(new DBParam("UNIT_ID", objective.getUnit().getId()));
        }

        // The row is fetched again by id after creation, and every later step (sharings, labels,
        // history, activity log) works on that fetched entity.
        ObjectiveMapping mapping = ao.create(ObjectiveMapping.class, params.toArray(new DBParam[params.size()]));
        ObjectiveMapping created = ao.get(ObjectiveMapping.class, mapping.getID());

        // On a new objective the replace helpers only create rows. They also drop blank usernames,
        // teams that no longer exist, labels without an id, and duplicates of each.
        replaceSharings(created, objective.getObjectiveSharings());
        replaceTeamSharings(created, objective.getObjectiveTeamSharings());
        replaceLabels(created, objective.getLabels());

        // The "created" group has no items; its type alone marks the creation in the history.
        createHistoryGroup(created.getID(), creator, Constants.HISTORY_TYPE_OBJECTIVE_CREATED, null, null, null);
        logObjectiveActivity(created, Constants.ACTIVITY_CREATED, creator, null);

        // Returns the stored row without comments, key results or links. Callers that need those
        // read the objective again with retrieveObjective.
        return retrieveOnlyObjectiveEntity((long) created.getID());
    }

    /**
     * The objective with its cycle, comments, sharings, labels, grades, key results (each with its
     * action count and latest comment) and all its links: issue and JQL links with the linked
     * issues, alignments both ways, and the moved, cloned and carried forward links. Deleted
     * objectives are returned too; callers check the flag. Null when there is no such objective.
     */
    @Override
    public Objective retrieveObjective(Long objectiveId) {
        // All five link kinds are requested, which makes this the heaviest read of an objective.
        // It runs one query per link kind, plus one issue lookup and one browse-permission check
        // per issue link.
        return setObjectiveLinks(retrieveObjectiveWithoutLinks(objectiveId), true, true, true, true, true);
    }

    /**
     * Tree node of the hierarchy view. The callers pass (objectiveId, setParent, setChildren,
     * showOkrs, showActions): the parents (the first one also as parentObjective) when setParent,
     * the aligned children when setChildren, key results and issue/JQL links when showOkrs, and
     * the key results' actions when showActions. Null for a missing or deleted objective.
     */
    @Override
    public Objective retrieveHierarchyObjective(Long objectiveId, boolean setParent, boolean setChildren,
            boolean showOkrs, boolean showActions) {

        // Deleted objectives are not shown as hierarchy nodes, unlike retrieveObjective, which
        // returns them.
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        if (om == null || Boolean.TRUE.equals(om.getIsDeleted())) {
            return null;
        }
        // withConfidence makes rows stored without a confidence status show "not available", and
        // gives key results without one the objective's status.
        Objective objective = withConfidence(TransformationUtils.transformObjective(om, false, false, true, showOkrs));
        if (showOkrs) {
            // With showActions, the key results' actions get their issues and the viewer's browse
            // permission; without it, only the action counts are set.
            setKeyResultActions(objective, showActions);
            setIssueLinks(objective);
        }
        if (setParent) {
            // findParentObjectives leaves out deleted parents, and addParent makes the first one,
            // in link id order, the parentObjective.
            for (Objective parent : findParentObjectives(om.getID())) {
                addParent(objective, parent);
            }
        }
        if (setChildren) {
            setChildAlignments(objective);
        }
        return objective;
    }

    /**
     * The hierarchy node of the objective that objectiveId contributes to (its first parent), with
     * the same flags as retrieveHierarchyObjective; null when the objective has no parent.
     */
    @Override
    public Objective retrieveHierarchyObjectiveParent(Long objectiveId, boolean setParent, boolean setChildren,
            boolean showOkrs, boolean showActions) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        // Only existence is checked for the child itself, so a deleted child still leads to its
        // parent.
        if (om == null) {
            return null;
        }
        // Links with this objective as LINKED_ID are the ones it contributes through. Their
        // SOURCE_ID is the parent, and the oldest link is visited first.
        for (ObjectiveLinkMapping link : findLinks("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", Long.valueOf(om.getID()), Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
            Objective parent = retrieveHierarchyObjective(link.getSourceId(), setParent, setChildren,
                    showOkrs, showActions);
            // A deleted or missing parent yields null and the loop moves on, so the first live
            // parent in link id order is the one returned.
            if (parent != null) {
                return parent;
            }
        }
        return null;
    }

    /**
     * The objective as retrieveObjective gives it, without any links.
     */
    @Override
    public Objective retrieveObjectiveWithoutLinks(Long objectiveId) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        if (om == null) {
            return null;
        }
        Objective objective = TransformationUtils.transformObjective(om, true, false, true, true);
        // Besides the latest comment and the comment count, this sets each key result's action
        // count without loading the issues.
        completeObjectiveDetails(objective);
        return objective;
    }

    /**
     * The objective with its cycle, sharings, labels, grades and history groups (objective, key
     * result and link changes, each group with its items); no comments, key results or links.
     */
    @Override
    public Objective retrieveObjectiveWithHistoryOnly(Long objectiveId) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        if (om == null) {
            return null;
        }
        return TransformationUtils.transformObjective(om, false, true, true, false);
    }

    /**
     * The objective row with its cycle, sharings, team sharings, labels, grades, unit and
     * confidence status; no comments, history, key results or links.
     */
    @Override
    public Objective retrieveOnlyObjectiveEntity(Long objectiveId) {
        // getObjectiveMapping gives null for a null, zero, negative or beyond-int id, and that
        // null is handed to the transformer unchanged.
        return TransformationUtils.transformOnlyObjectiveEntity(getObjectiveMapping(objectiveId));
    }

    /**
     * The objective with the chain of objectives it contributes to: parentObjective is the first
     * parent and parentObjectives holds all of them, each parent again with its own parents. With
     * includeAlignedObjectives the objective's aligned children are set as childObjectives.
     */
    @Override
    public Objective retrieveObjectiveHierarchy(long objectiveId, boolean includeAlignedObjectives) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        if (om == null) {
            return null;
        }
        Objective objective = withConfidence(TransformationUtils.transformOnlyObjectiveEntity(om));
        // The visited set starts with this objective, so a chain of alignments leading back to it
        // stops instead of recursing for ever.
        Set<Long> visited = new HashSet<Long>();
        visited.add(objective.getID());
        setParentChain(objective, visited);
        if (includeAlignedObjectives) {
            List<Objective> children = new ArrayList<Objective>();
            // SOURCE_ID is compared with the long id as given. Children that are deleted or
            // missing are left out of childObjectives.
            for (ObjectiveLinkMapping link : findLinks("SOURCE_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", objectiveId, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
                ObjectiveMapping child = getObjectiveMapping(link.getLinkedId());
                if (child != null && !Boolean.TRUE.equals(child.getIsDeleted())) {
                    children.add(TransformationUtils.transformOnlyObjectiveEntity(child));
                }
            }
            objective.setChildObjectives(children);
        }
        return objective;
    }

    private void setParentChain(Objective objective, Set<Long> visited) {
        // The walk is depth first with one visited set for the whole walk. Each parent gets its
        // own parents before it is attached, and an objective reachable along two paths is walked
        // only once. For example, if X contributes to P and Q and both contribute to R, P's chain
        // gets R, while Q, reached later, is attached to X without R as its parent.
        for (Objective parent : findParentObjectives(objective.getID().intValue())) {
            // A parent already seen is skipped entirely: it is neither walked again nor added to
            // this objective's parents.
            if (!visited.add(parent.getID())) {
                continue;
            }
            setParentChain(parent, visited);
            addParent(objective, parent);
        }
    }

    /**
     * Adds a parent to the objective's parents; the first one is also its parentObjective.
     */
    private static void addParent(Objective objective, Objective parent) {
        // Only the first parent fills parentObjective and parentObjectiveId; every parent, the
        // first included, is passed to setParentObjectives.
        if (objective.getParentObjective() == null) {
            objective.setParentObjective(parent);
            objective.setParentObjectiveId(parent.getID());
        }
        objective.setParentObjectives(parent);
    }

    /**
     * Saves the objective as the caller built it: title, description, owner, type, team, unit,
     * sharing (users, teams), labels, dates, status, deleted flag and, when given, cycle, grading
     * and graded-on values. Progress and confidence are not taken from the caller: they are worked
     * out again here. Changed fields are written as one history group; a deleted objective also
     * loses its alignments and the objectives it contributed to are recalculated.
     */
    @Override
    public Objective updateObjective(Objective objective) {
        // A missing id or row is reported as null rather than as an error.
        if (objective == null || objective.getID() == null) {
            return null;
        }
        ObjectiveMapping om = getObjectiveMapping(objective.getID());
        if (om == null) {
            return null;
        }
        // The snapshot is taken from the stored row before any setter runs, because diffObjective
        // compares it with the caller's object and must see the old values.
        Objective old = TransformationUtils.transformOnlyObjectiveEntity(om);
        String modifiedBy = orCurrentUser(objective.getModifiedBy());
        boolean wasDeleted = Boolean.TRUE.equals(om.getIsDeleted());
        // The old status is kept for the separate status history item written after the save.
        Integer oldStatus = om.getStatus();

        // The diff is worked out once, up front. Fields that the setters below keep when the
        // caller sent null are skipped inside diffObjective, so they do not show up as cleared.
        List<String[]> changes = diffObjective(old, objective);

        // A null title keeps the stored one; an empty string, by contrast, is written as given.
        om.setTitle(objective.getTitle() != null ? objective.getTitle() : om.getTitle());
        // Message and start date are always overwritten, so a caller that leaves them null clears
        // them.
        om.setMessage(objective.getMessage());
        if (StringUtils.isNotBlank(objective.getOwner())) {
            om.setOwner(objective.getOwner());
        }
        if (objective.getType() != null) {
            om.setType(objective.getType());
        }
        if (objective.getSharedWith() != null) {
            om.setSharedWith(objective.getSharedWith());
        }
        if (objective.getSharedWithManager() != null) {
            om.setSharedWithManager(objective.getSharedWithManager());
        }
        if (objective.getStatus() != null) {
            om.setStatus(objective.getStatus());
        }
        if (objective.getDueDate() != null) {
            om.setDueDate(objective.getDueDate());
        }
        om.setStartDate(objective.getStartDate());
        if (objective.getObjectiveCycle() != null && objective.getObjectiveCycle().getId() != null) {
            om.setObjectiveCycle(ao.get(ObjectiveCycleMapping.class, objective.getObjectiveCycle().getId().intValue()));
        }
        // Team and unit are always set as well: an objective saved without a team, or with unit id
        // 0, loses the one it had.
        om.setTeam(objective.getTeam() != null && objective.getTeam().getId() != null
                ? ao.get(TeamMapping.class, objective.getTeam().getId()) : null);
        om.setUnit(objective.getUnit() != null && objective.getUnit().getId() > 0
                ? ao.get(UnitMapping.class, objective.getUnit().getId()) : null);
        if (objective.getGradingType() != null) {
            om.setGradingType(objective.getGradingType());
        }
        if (objective.getGradingSettings() != null) {
            om.setGradingSettings(objective.getGradingSettings());
        }
        // gradedOn is converted to a Timestamp; a null gradedOn leaves the stored value in place.
        if (objective.getGradedOn() != null) {
            om.setGradedOn(new Timestamp(objective.getGradedOn().getTime()));
        }
        if (objective.getIsDeleted() != null) {
            om.setIsDeleted(objective.getIsDeleted());
        }
        om.setModifiedBy(modifiedBy);
        om.setModified(now());
        om.save();

        // Each list is replaced only when the caller sent one. Null leaves the sharings or labels
        // untouched, while an empty list removes all of them.
        if (objective.getObjectiveSharings() != null) {
            replaceSharings(om, objective.getObjectiveSharings());
        }
        if (objective.getObjectiveTeamSharings() != null) {
            replaceTeamSharings(om, objective.getObjectiveTeamSharings());
        }
        if (objective.getLabels() != null) {
            replaceLabels(om, objective.getLabels());
        }

        // All field changes share one history group, recorded under the user who saved.
        if (!changes.isEmpty()) {
            ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, Constants.HISTORY_TYPE_OBJECTIVE, null, null, null);
            for (String[] change : changes) {
                createHistoryItem(group, change[0], change[1], change[2]);
            }
        }

        // Only the step from live to deleted counts, so saving an already deleted objective with
        // the flag still set logs no second deletion.
        boolean deleted = !wasDeleted && Boolean.TRUE.equals(om.getIsDeleted());
        if (deleted) {
            // removeAlignments marks this objective's alignments deleted in both directions and
            // recalculates the objectives it used to contribute to, whose weighted average no
            // longer includes it.
            removeAlignments(om.getID(), modifiedBy);
            logObjectiveActivity(om, Constants.ACTIVITY_DELETED, modifiedBy, null);
        } else if (!changes.isEmpty()) {
            logObjectiveActivity(om, Constants.ACTIVITY_EDITED, modifiedBy, null);
        }

        // Progress and confidence are left alone for a deleted objective. For a live one they are
        // worked out again and are never taken from the caller.
        if (!Boolean.TRUE.equals(om.getIsDeleted())) {
            ObjectiveHistoryGroupMapping group = null;
            // A status change gets its own group, separate from the field-change group above, so
            // the status item stands apart in the history.
            if (oldStatus != null && !oldStatus.equals(om.getStatus())) {
                group = createHistoryGroup(om.getID(), modifiedBy, Constants.HISTORY_TYPE_OBJECTIVE, null, null, null);
                createHistoryItem(group, FIELD_STATUS, String.valueOf(oldStatus), String.valueOf(om.getStatus()));
            }
            // A fresh visited set starts the progress walk at this objective. If its progress
            // changes, the walk goes on to its parents and refreshes confidence on the way.
            recalculateProgress(om, modifiedBy, new HashSet<Integer>());
            // Confidence is refreshed even when progress stayed the same, because new dates or a
            // new status alone can change it.
            refreshObjectiveConfidence(om, modifiedBy);
        }
        // Published before the objective is read back, so listeners re-index its issues even when
        // the caller ignores the return value.
        publishUpdate(om.getID());
        return retrieveObjective((long) om.getID());
    }

    /**
     * Marks the objective deleted, removes its alignments and recalculates the objectives it
     * contributed to.
     */
    @Override
    public void deleteObjective(Long objectiveId) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        // Deleting a missing or already deleted objective does nothing and writes no history or
        // activity.
        if (om == null || Boolean.TRUE.equals(om.getIsDeleted())) {
            return;
        }
        String modifiedBy = currentUserKey();
        om.setIsDeleted(Boolean.TRUE);
        // With no user signed in, as in a scheduled job, the system user is recorded as the one
        // who deleted it.
        om.setModifiedBy(modifiedBy != null ? modifiedBy : Constants.SYSTEM);
        om.setModified(now());
        om.save();
        ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), om.getModifiedBy(), Constants.HISTORY_TYPE_OBJECTIVE, null, null, null);
        // The item stores the flag as the text "false" and "true", the same form key result edits
        // use for isDeleted.
        createHistoryItem(group, "isDeleted", "false", "true");
        // This runs after the flag is saved, so when removeAlignments recalculates the former
        // parents their averages no longer count this objective.
        removeAlignments(om.getID(), om.getModifiedBy());
        logObjectiveActivity(om, Constants.ACTIVITY_DELETED, om.getModifiedBy(), null);
        publishUpdate(om.getID());
    }

    /**
     * Copies an objective. Action "Cloned" (clone) makes a copy in the given cycle with the title,
     * type, owner, team and dates of the options; "Carried forward" copies it with its progress
     * into the next cycle and marks the original carried forward (status 6). Key results with
     * their issue and JQL links, progress and comments are copied as the options ask. The copy is
     * linked to the original (link type 3 or 5) and both get a history group.
     *
     * @throws InvalidInputException when the source objective or the target cycle cannot be used
     */
    @Override
    public Objective cloneObjective(ObjectiveCloneOptions options) throws InvalidInputException {
        // The clone-from id arrives as an int in the options and is widened for the lookup; a
        // deleted source is refused.
        ObjectiveMapping source = getObjectiveMapping(Long.valueOf(options.getCloneFromObjId()));
        if (source == null || Boolean.TRUE.equals(source.getIsDeleted())) {
            throw new InvalidInputException(i18n.getText("upraise.obj.clone.invalid.objective"));
        }
        // The action text is compared without regard to case; every other action text, "Cloned"
        // included, produces a plain clone.
        boolean carryForward = Constants.ACTIVITY_CARRIED_FORWARD.equalsIgnoreCase(options.getAction());
        ObjectiveCycleMapping cycle = source.getObjectiveCycle();
        // A positive cycle id puts the copy into that cycle, which must exist and not be deleted;
        // otherwise the copy stays in the source's cycle.
        if (options.getObjectiveCycleId() > 0) {
            cycle = ao.get(ObjectiveCycleMapping.class, options.getObjectiveCycleId());
            if (cycle == null || Boolean.TRUE.equals(cycle.getIsDeleted())) {
                throw new InvalidInputException(i18n.getText("upraise.objective.cycle.doesnt.exist"));
            }
        }
        // Each date defaults to the source's. The due date is then required because the status and
        // the key result dates below are worked out from it.
        Date startDate = options.getStartDate() != null ? options.getStartDate() : source.getStartDate();
        Date dueDate = options.getDueDate() != null ? options.getDueDate() : source.getDueDate();
        if (dueDate == null) {
            throw new InvalidInputException(i18n.getText("upraise.this.field.required"));
        }
        if (startDate != null && startDate.after(dueDate)) {
            throw new InvalidInputException(i18n.getText("upraise.end.date.before.start"));
        }

        String creator = orCurrentUser(options.getCreator());
        // A type of 0 or less in the options keeps the source's type.
        int type = options.getObjType() > 0 ? options.getObjType() : source.getType();
        String owner = StringUtils.isNotBlank(options.getOwner()) ? options.getOwner() : source.getOwner();
        Long teamId = null;
        // Only team objectives keep a team. A team named in the options wins. A clone that sets
        // its own type but names no team gets none. A carry forward, or a clone that keeps the
        // source's type, keeps the source's team. So cloning an individual objective into a team
        // objective with no team chosen leaves the team empty.
        if (type == Constants.OBJ_TYPE_TEAM) {
            if (options.getTeam() != null && options.getTeam().getId() != null) {
                teamId = options.getTeam().getId();
            } else if (!carryForward && options.getObjType() > 0) {
                teamId = null;
            } else if (source.getTeam() != null) {
                teamId = source.getTeam().getID();
            }
        }
        String title = StringUtils.isNotBlank(options.getTitle()) ? options.getTitle() : source.getTitle();
        // The grading type of the target cycle, not of the objective, decides whether an overdue
        // copy waits for grading (5) or for closing (7).
        Integer gradingType = cycle != null ? cycle.getGradingType() : null;
        // The copy's status comes from its dates, not from the source: a start date after today
        // gives open (2), a due date before today gives 5 or 7, and anything else gives ready (0).
        int status = statusForDates(startDate, dueDate, gradingType);
        boolean copyProgress = options.isCopyProgress();
        Timestamp now = now();

        List<DBParam> params = new ArrayList<DBParam>();
        params.add(new DBParam("TITLE", title));
        params.add(new DBParam("MESSAGE", source.getMessage()));
        params.add(new DBParam("CREATOR", creator));
        params.add(new DBParam("MODIFIED_BY", creator));
        params.add(new DBParam("OWNER", owner));
        params.add(new DBParam("SHARED_WITH", source.getSharedWith()));
        params.add(new DBParam("SHARED_WITH_MANAGER", source.getSharedWithManager()));
        params.add(new DBParam("STATUS", status));
        // Progress is copied only when asked; without copyProgress the copy starts at 0 until it
        // is recalculated below.
        params.add(new DBParam("PROGRESS", copyProgress && source.getProgress() != null ? source.getProgress() : Double.valueOf(0)));
        params.add(new DBParam("CREATED", now));
        params.add(new DBParam("MODIFIED", now));
        params.add(new DBParam("DUE_DATE", dueDate));
        params.add(new DBParam("START_DATE", startDate));
        params.add(new DBParam("TYPE", type));
        params.add(new DBParam("IS_DELETED", Boolean.FALSE));
        params.add(new DBParam("LIKE_COUNT", 0));
        params.add(new DBParam("CHEER_COUNT", 0));
        // Grading type and settings come from the source objective even when the copy lands in
        // another cycle.
        params.add(new DBParam("GRADING_TYPE", source.getGradingType()));
        params.add(new DBParam("GRADING_SETTINGS", source.getGradingSettings()));
        // The starting confidence follows the copy's computed status, so an overdue copy starts
        // "not applicable" with score -1.
        addInitialConfidence(params, isActiveStatus(status));
        if (cycle != null) {
            params.add(new DBParam("OBJECTIVE_CYCLE_ID", cycle.getID()));
        }
        if (teamId != null) {
            params.add(new DBParam("TEAM_ID", teamId));
        }
        if (source.getUnit() != null) {
            params.add(new DBParam("UNIT_ID", source.getUnit().getID()));
        }
        ObjectiveMapping clone = ao.create(ObjectiveMapping.class, params.toArray(new DBParam[params.size()]));
        clone = ao.get(ObjectiveMapping.class, clone.getID());

        // Sharings, team sharings and labels are copied row by row rather than through the replace
        // helpers; team sharings whose team is gone are dropped.
        for (ObjectiveSharingMapping sharing : source.getObjectiveSharings()) {
            ao.create(ObjectiveSharingMapping.class, new DBParam("OBJECTIVE_ID", clone.getID()),
                    new DBParam("USERNAME", sharing.getUsername()));
        }
        for (ObjectiveTeamSharingMapping sharing : source.getObjectiveTeamSharings()) {
            if (sharing.getTeam() != null) {
                ao.create(ObjectiveTeamSharingMapping.class, new DBParam("OBJECTIVE_ID", clone.getID()),
                        new DBParam("TEAM_ID", sharing.getTeam().getID()));
            }
        }
        for (LabelMapping label : source.getLabels()) {
            ao.create(ObjectiveLabelMapping.class, new DBParam("OBJECTIVE_ID", clone.getID()),
                    new DBParam("LABEL_ID", label.getID()));
        }

        // Old-to-new id maps, filled by the copy steps. copyComments uses them to move comments on
        // key results and links onto their copies.
        Map<Long, Long> krIds = new HashMap<Long, Long>();
        Map<Long, Long> linkIds = new HashMap<Long, Long>();
        // The key result option covers the objective's issue and JQL links too, since those count
        // as key results.
        if (options.isCopyKRs()) {
            copyKeyResults(source, clone, creator, startDate, dueDate, copyProgress, krIds);
            copyIssueAndJqlLinks(source, clone, creator, copyProgress, linkIds);
        }
        // This runs after the copies so the id maps are filled. Without copyKRs the maps are empty
        // and only comments on the objective itself are copied.
        if (options.isCopyComments()) {
            copyComments(source, clone, krIds, linkIds);
        }

        // The link always runs from the original (SOURCE_ID) to the copy (LINKED_ID);
        // setObjectiveLinks reads it from both ends as "from" and "to" links.
        int linkType = carryForward ? Constants.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD : Constants.OKR_LINK_TYPE_OBJ_CLONED;
        int historyType = carryForward ? Constants.HISTORY_TYPE_OBJECTIVE_CARRY_FORWARD : Constants.HISTORY_TYPE_OBJECTIVE_CLONED;
        ObjectiveLinkMapping link = ao.create(ObjectiveLinkMapping.class,
                new DBParam("LINK_TYPE", linkType),
                new DBParam("CREATOR", creator),
                new DBParam("OWNER", creator),
                new DBParam("MODIFIED_BY", creator),
                new DBParam("CREATED", now),
                new DBParam("MODIFIED", now),
                new DBParam("SOURCE_ID", Long.valueOf(source.getID())),
                new DBParam("LINKED_ID", Long.valueOf(clone.getID())),
                new DBParam("IS_DELETED", Boolean.FALSE));

        // Each side gets its own group tied to the new link, with the other objective's id as the
        // new value.
        ObjectiveHistoryGroupMapping group = createHistoryGroup(clone.getID(), creator, historyType, null, link.getID(), null);
        createHistoryItem(group, carryForward ? "carriedForwardFrom" : "clonedFrom", null, String.valueOf(source.getID()));
        group = createHistoryGroup(source.getID(), creator, historyType, null, link.getID(), null);
        createHistoryItem(group, carryForward ? "carriedForwardTo" : "clonedTo", null, String.valueOf(clone.getID()));

        // Only a carry forward closes the source off, by marking it carried forward (6). Its
        // status item joins the source's group just created, because group now refers to that one.
        if (carryForward) {
            Integer oldStatus = source.getStatus();
            source.setStatus(Constants.OBJECTIVE_STATUS_CARRIED_FORWARD);
            source.setModifiedBy(creator);
            source.setModified(now);
            source.save();
            createHistoryItem(group, FIELD_STATUS, String.valueOf(oldStatus), String.valueOf(source.getStatus()));
            // The source's confidence is refreshed because status 6 is not open, which makes it
            // "not applicable" with score -1.
            refreshObjectiveConfidence(source, creator);
            logObjectiveActivity(clone, Constants.ACTIVITY_CARRIED_FORWARD, creator, null);
        } else {
            logObjectiveActivity(clone, Constants.ACTIVITY_CLONED, creator, null);
        }

        // The copy's progress is worked out from its copied key results, links and children. Only
        // when none of them carries weight does the copied or zero progress from the insert
        // remain.
        recalculateProgress(clone, creator, new HashSet<Integer>());
        refreshObjectiveConfidence(clone, creator);
        publishUpdate(clone.getID());
        return retrieveOnlyObjectiveEntity((long) clone.getID());
    }

    /**
     * Moves the objective itself to another cycle with the dates of the options. Its status is
     * worked out again from the dates when it is still open (0, 1 or 2), key results whose due
     * date falls outside the new dates are brought inside, and a "moved" link (type 4) records
     * the old and new cycle.
     *
     * @throws InvalidInputException when the objective or the cycle cannot be used
     */
    @Override
    public Objective moveObjective(ObjectiveCloneOptions options) throws InvalidInputException {
        // Deleted or missing objectives cannot be moved, and unlike cloning, the target cycle is
        // required.
        ObjectiveMapping om = getObjectiveMapping(Long.valueOf(options.getCloneFromObjId()));
        if (om == null || Boolean.TRUE.equals(om.getIsDeleted())) {
            throw new InvalidInputException(i18n.getText("upraise.cant.update.deleted.objective"));
        }
        ObjectiveCycleMapping cycle = ao.get(ObjectiveCycleMapping.class, options.getObjectiveCycleId());
        if (cycle == null || Boolean.TRUE.equals(cycle.getIsDeleted())) {
            throw new InvalidInputException(i18n.getText("upraise.objective.cycle.doesnt.exist"));
        }
        ObjectiveCycleMapping oldCycle = om.getObjectiveCycle();
        // Moving within the same cycle is rejected; an objective without a cycle can move to any
        // cycle.
        if (oldCycle != null && oldCycle.getID() == cycle.getID()) {
            throw new InvalidInputException(i18n.getText("upraise.obj.move.same.objective.cycle"));
        }
        Date startDate = options.getStartDate() != null ? options.getStartDate() : om.getStartDate();
        Date dueDate = options.getDueDate() != null ? options.getDueDate() : om.getDueDate();
        // The order of the dates is checked only when both are known.
        if (startDate != null && dueDate != null && startDate.after(dueDate)) {
            throw new InvalidInputException(i18n.getText("upraise.end.date.before.start"));
        }
        String modifiedBy = orCurrentUser(options.getCreator());
        Timestamp now = now();

        // A moved link joins two cycles: SOURCE_ID is the old cycle (0 when there was none) and
        // LINKED_ID the new one. The objective sits in SOURCE_OKR_ID, which is how
        // setObjectiveLinks and linkObjective find it.
        ObjectiveLinkMapping link = ao.create(ObjectiveLinkMapping.class,
                new DBParam("LINK_TYPE", Constants.OKR_LINK_TYPE_OBJ_MOVED),
                new DBParam("CREATOR", modifiedBy),
                new DBParam("OWNER", modifiedBy),
                new DBParam("MODIFIED_BY", modifiedBy),
                new DBParam("CREATED", now),
                new DBParam("MODIFIED", now),
                new DBParam("SOURCE_ID", Long.valueOf(oldCycle != null ? oldCycle.getID() : 0)),
                new DBParam("LINKED_ID", Long.valueOf(cycle.getID())),
                new DBParam("SOURCE_OKR_ID", Long.valueOf(om.getID())),
                new DBParam("SOURCE_OKR_TYPE", Constants.OKR_LINK_SOURCE_OKR_TYPE_OBJ),
                new DBParam("IS_DELETED", Boolean.FALSE));

        // The history items read the old cycle and dates from the row before the setters below
        // change them, so these steps must stay in this order.
        ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, Constants.HISTORY_TYPE_OBJECTIVE_MOVED, null, link.getID(), null);
        createHistoryItem(group, "objectiveCycle", oldCycle != null ? oldCycle.getTitle() : null, cycle.getTitle());
        createHistoryItem(group, "startDate", formatHistoryDate(om.getStartDate()), formatHistoryDate(startDate));
        createHistoryItem(group, "dueDate", formatHistoryDate(om.getDueDate()), formatHistoryDate(dueDate));

        om.setObjectiveCycle(cycle);
        om.setStartDate(startDate);
        om.setDueDate(dueDate);
        Integer oldStatus = om.getStatus();
        // Only an objective still open (0, 1, 2 or no status) gets a status from the new dates;
        // closed, deferred or carried forward objectives keep theirs.
        if (oldStatus == null || oldStatus == Constants.OBJECTIVE_STATUS_READY || oldStatus == Constants.OBJECTIVE_STATUS_IN_PROGRESS
                || oldStatus == Constants.OBJECTIVE_STATUS_OPEN) {
            int status = statusForDates(startDate, dueDate, cycle.getGradingType());
            // An objective already in progress stays in progress when its new dates would make it
            // ready; it changes only if the dates make it open or overdue.
            if (status == Constants.OBJECTIVE_STATUS_READY && oldStatus != null && oldStatus == Constants.OBJECTIVE_STATUS_IN_PROGRESS) {
                status = Constants.OBJECTIVE_STATUS_IN_PROGRESS;
            }
            om.setStatus(status);
            // The status item is written only when the status actually changed, into the same
            // "moved" group as the cycle and the dates.
            if (oldStatus == null || oldStatus != status) {
                createHistoryItem(group, FIELD_STATUS, String.valueOf(oldStatus), String.valueOf(status));
            }
        }
        om.setModifiedBy(modifiedBy);
        om.setModified(now);
        om.save();

        // Key result due dates are pulled into the new range. One due before the new start moves
        // to the start; one due after the new due date, or with no due date, moves to the due
        // date. These shifts are saved without history items.
        for (ObjectiveKeyResultMapping kr : om.getObjectiveKeyResults()) {
            if (Boolean.TRUE.equals(kr.getIsDeleted())) {
                continue;
            }
            Date krDue = fitIntoRange(kr.getDueDate(), startDate, dueDate);
            if (krDue != null && !krDue.equals(kr.getDueDate())) {
                kr.setDueDate(krDue);
                kr.save();
            }
        }
        logObjectiveActivity(om, Constants.ACTIVITY_MOVED, modifiedBy,
                jsonMessage("from", oldCycle != null ? oldCycle.getID() : null, "to", cycle.getID()));
        // A move leaves progress untouched, but the time-based confidence depends on the changed
        // dates, so it is refreshed.
        refreshObjectiveConfidence(om, modifiedBy);
        publishUpdate(om.getID());
        return retrieveOnlyObjectiveEntity((long) om.getID());
    }

    /**
     * Sets a new status. The callers pass (objectiveId, modifiedBy, status, comment): the comment,
     * already stored by the service, is referenced by the history group. Closing (3), deferring
     * (4) and reopening (from 3) are logged as such; any status other than 0 and 1 makes the
     * confidence "not applicable".
     */
    @Override
    public Objective updateStatusOfObjective(Long objectiveId, String modifiedBy, int newStatus, ObjectiveComment comment) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        // The status is set as given, without checking the deleted flag or the value's range.
        if (om == null) {
            return null;
        }
        Integer oldStatus = om.getStatus();
        om.setStatus(newStatus);
        om.setModifiedBy(modifiedBy);
        om.setModified(now());
        om.save();

        ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, Constants.HISTORY_TYPE_OBJECTIVE, null, null,
                comment != null ? comment.getID() : null);
        createHistoryItem(group, FIELD_STATUS, String.valueOf(oldStatus), String.valueOf(newStatus));

        String activity;
        // The order of the checks decides the activity: completing wins, then deferring, then
        // leaving completed. So going from completed to deferred is logged as abandoned, and going
        // from completed to in progress as reopened.
        if (newStatus == Constants.OBJECTIVE_STATUS_COMPLETED) {
            activity = Constants.ACTIVITY_CLOSED;
        } else if (newStatus == Constants.OBJECTIVE_STATUS_DEFERRED) {
            activity = Constants.ACTIVITY_ABANDONED;
        } else if (oldStatus != null && oldStatus == Constants.OBJECTIVE_STATUS_COMPLETED) {
            activity = Constants.ACTIVITY_REOPENED;
        } else {
            activity = Constants.ACTIVITY_STATUS_UPDATED;
        }
        logObjectiveActivity(om, activity, modifiedBy, jsonMessage("from", oldStatus, "to", newStatus));
        // A status other than 0 or 1 turns confidence to "not applicable" with score -1; reopening
        // makes it be worked out again.
        refreshObjectiveConfidence(om, modifiedBy);
        publishUpdate(om.getID());
        return retrieveOnlyObjectiveEntity((long) om.getID());
    }

    /**
     * A manual progress check-in. The callers pass (objectiveId, modifiedBy, progressPercent,
     * confidenceScore, comment, transformObj): progress (kept within 0 to 100) and last punch-in
     * are stored, a ready objective (0) becomes in progress (1), a given confidence score is
     * stored with the status it falls in, and the objectives this one contributes to are
     * recalculated. Returns the full objective when transformObj, else the objective row.
     */
    @Override
    public Objective checkInProgress(Long objectiveId, String modifiedBy, double progressPercent, Double confScore,
            ObjectiveComment comment, boolean transformObj) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        if (om == null) {
            return null;
        }
        Timestamp now = now();
        // The value is clamped to 0..100 and rounded to two decimals: 120 becomes 100, -5 becomes
        // 0, and 33.3333 becomes 33.33.
        double newProgress = Util.round(Math.max(0d, Math.min(100d, progressPercent)), 2);
        Double oldProgress = om.getProgress();
        Integer oldStatus = om.getStatus();

        // One group takes the progress item and, when they occur, the status, score and confidence
        // status items, so a check-in reads as a single history entry.
        ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, Constants.HISTORY_TYPE_OBJECTIVE, null, null,
                comment != null ? comment.getID() : null);
        createHistoryItem(group, FIELD_PROGRESS, formatNumber(oldProgress), formatNumber(newProgress));

        om.setProgress(newProgress);
        om.setPunchedIn(now);
        // The first check-in starts a ready objective, recorded in the same group as the progress
        // change.
        if (oldStatus != null && oldStatus == Constants.OBJECTIVE_STATUS_READY) {
            om.setStatus(Constants.OBJECTIVE_STATUS_IN_PROGRESS);
            createHistoryItem(group, FIELD_STATUS, String.valueOf(oldStatus), String.valueOf(om.getStatus()));
        }
        // The score is always stored, but recordScoreChange writes an item only when it differs
        // from the old score.
        if (confScore != null) {
            recordScoreChange(group, om.getConfidenceScore(), confScore);
            om.setConfidenceScore(confScore);
        }
        om.setModifiedBy(modifiedBy);
        om.setModified(now);
        om.save();

        logObjectiveActivity(om, Constants.ACTIVITY_PUNCHED_IN, modifiedBy, jsonMessage("from", oldProgress, "to", newProgress));
        // Run with the check-in's group so that a changed confidence status lands in it; in score
        // mode the new score decides the status.
        refreshObjectiveConfidence(om, modifiedBy, group);
        // This objective is put into the visited set first, so only its parents are recalculated
        // and the hand-set value is not replaced here. A later recalculation from key results or
        // links that carry weight will replace it.
        recalculateParents(om.getID(), modifiedBy, new HashSet<Integer>(Collections.singleton(om.getID())));
        publishUpdate(om.getID());
        // The full objective is returned only when asked, since retrieveObjective reads every link
        // kind.
        return transformObj ? retrieveObjective(objectiveId) : retrieveOnlyObjectiveEntity((long) om.getID());
    }

    /**
     * Whether the user (second argument: the user's id) is in the objective's list of users who
     * liked it.
     */
    @Override
    public Boolean isLiked(Long objectiveId, Long userId) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        // userListContains parses the stored list as JSON and falls back to comma splitting, so
        // both [1,2] and ["1","2"] match id 1.
        return om != null && userListContains(om.getLikedUser(), userId);
    }

    /**
     * Whether the user (second argument: the user's id) is in the objective's list of users who
     * cheered it.
     */
    @Override
    public Boolean isCheer(Long objectiveId, Long userId) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        return om != null && userListContains(om.getCheerUser(), userId);
    }

    /**
     * Whether the first objective may contribute to the second (the callers pass (child, parent)).
     * Returns the i18n key of the reason when it may not, else null: the two must exist, differ,
     * not be deleted, not be linked already, the parent may not be on a lower level than the child
     * (company 1, team 2, individual 3), the parent may not already contribute to the child, with
     * several units both must be in the same unit, and without multiple alignment a child has one
     * parent.
     */
    @Override
    public String canContributeTo(long childId, long parentId) {
        // Every failing check returns the same general key except the unit check, so a caller
        // cannot tell a duplicate from a loop by the key.
        ObjectiveMapping child = getObjectiveMapping(childId);
        ObjectiveMapping parent = getObjectiveMapping(parentId);
        if (child == null || parent == null || childId == parentId || Boolean.TRUE.equals(child.getIsDeleted())
                || Boolean.TRUE.equals(parent.getIsDeleted())) {
            return "upraise.contribution.cannot.add";
        }
        // A higher type number is a lower level. A team objective (2) may contribute to a company
        // one (1), but a company objective may not contribute to a team or individual one.
        // Objectives without a type skip this check.
        if (parent.getType() != null && child.getType() != null && parent.getType() > child.getType()) {
            return "upraise.contribution.cannot.add";
        }
        // A live alignment from the same parent to the same child already exists, so the new one
        // would be a duplicate.
        if (ao.count(ObjectiveLinkMapping.class, Query.select().where("SOURCE_ID = ? AND LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?",
                parentId, childId, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) > 0) {
            return "upraise.contribution.cannot.add";
        }
        // isAncestor(childId, parentId) walks up from the parent. Finding the child there means
        // the parent already contributes, directly or through others, to the child, and the new
        // link would close a loop.
        if (isAncestor(childId, parentId)) {
            return "upraise.contribution.cannot.add";
        }
        if (Boolean.valueOf(settingsService.get(Constants.SUPPORT_MULTIPLE_UNITS))) {
            // Unit id 0 stands for "no unit", so two objectives without a unit count as the same
            // unit, while one with a unit and one without do not.
            int childUnit = child.getUnit() != null ? child.getUnit().getID() : 0;
            int parentUnit = parent.getUnit() != null ? parent.getUnit().getID() : 0;
            if (childUnit != parentUnit) {
                return "upraise.inter.unit.obj.alignment.error";
            }
        }
        // With multiple alignment off, a child that already contributes to any live objective
        // cannot get a second parent.
        if (!Boolean.valueOf(settingsService.get(Constants.OKR_MULTIPLE_ALLIGNMENT_ENABLED))
                && ao.count(ObjectiveLinkMapping.class, Query.select().where("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?",
                        childId, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) > 0) {
            return "upraise.contribution.cannot.add";
        }
        return null;
    }

    /**
     * The owners (display names) of the objective's key results who would no longer see it with
     * the given user and team sharings; the objective's owner always sees it.
     */
    @Override
    public Set<String> checkKROwnersVisibility(long objectiveId, List<ObjectiveSharing> userKrSharings,
            List<ObjectiveTeamSharing> teamKrSharings) {
        // Insertion order is kept and duplicates are dropped, so an owner of several key results
        // is listed once, at the first one found.
        Set<String> withoutAccess = new LinkedHashSet<String>();
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        if (om == null) {
            return withoutAccess;
        }
        Set<String> sharedUsers = new HashSet<String>();
        for (ObjectiveSharing sharing : emptyIfNull(userKrSharings)) {
            sharedUsers.add(sharing.getUsername());
        }
        Set<Long> sharedTeams = new HashSet<Long>();
        for (ObjectiveTeamSharing sharing : emptyIfNull(teamKrSharings)) {
            if (sharing.getTeam() != null && sharing.getTeam().getId() != null) {
                sharedTeams.add(sharing.getTeam().getId());
            }
        }
        for (ObjectiveKeyResultMapping kr : om.getObjectiveKeyResults()) {
            String krOwner = kr.getOwner();
            // Some owners need no check: those of deleted key results, blank owners, the
            // objective's own owner, and users the objective is shared with directly.
            if (Boolean.TRUE.equals(kr.getIsDeleted()) || StringUtils.isBlank(krOwner) || krOwner.equals(om.getOwner())
                    || sharedUsers.contains(krOwner)) {
                continue;
            }
            // Team membership comes from the user record. An owner who cannot be found has no
            // teams and is reported by the raw key.
            User user = findUser(krOwner);
            boolean inTeam = false;
            if (user != null && user.getTeams() != null) {
                for (Team team : user.getTeams()) {
                    if (sharedTeams.contains(team.getId())) {
                        inTeam = true;
                        break;
                    }
                }
            }
            if (!inTeam) {
                // The full name is preferred; a blank one falls back to the stored owner key.
                withoutAccess.add(user != null && StringUtils.isNotBlank(user.getFullName()) ? user.getFullName() : krOwner);
            }
        }
        return withoutAccess;
    }

    /**
     * Key results of the objective, counting its issue and JQL links as key results.
     */
    @Override
    public int countOkrsOfObjective(Long objectiveId) {
        // Both counts skip deleted rows. The objective's own deleted flag is not checked, so a
        // deleted objective still reports its key results.
        return ao.count(ObjectiveKeyResultMapping.class, Query.select().where("OBJECTIVE_ID = ? AND IS_DELETED = ?", objectiveId, Boolean.FALSE))
                + ao.count(ObjectiveLinkMapping.class, Query.select().where("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                        objectiveId, Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_OBJ_JQL, Boolean.FALSE));
    }

    /**
     * Objectives aligned to (contributing to) this objective.
     */
    @Override
    public int countAlignmentsOfObjective(Long objectiveId) {
        return ao.count(ObjectiveLinkMapping.class, Query.select().where("SOURCE_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?",
                objectiveId, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE));
    }

    /**
     * Children of a hierarchy node. The callers pass (objectiveId, countKr, cycleIds, user): key
     * results and issue/JQL links when countKr, plus the aligned child objectives that are not
     * deleted, lie in one of the cycles (when cycles are given) and, with hierarchy visibility
     * on, are visible to the user.
     */
    @Override
    public int countObjectiveChildren(long objectiveId, boolean countKr, String[] cycleIds, User user) {
        // Key results and links count only when countKr is set; the alignment loop below then adds
        // children one by one.
        int count = countKr ? countOkrsOfObjective(objectiveId) : 0;
        boolean visibilityOn = Boolean.valueOf(settingsService.get(Constants.OKR_HIERARCHY_VISIBILITY_ENABLED));
        // Cycle ids are compared as text, so they must be plain digits. A null array means any
        // cycle, while an empty one matches nothing.
        Set<String> cycles = cycleIds != null ? new HashSet<String>(java.util.Arrays.asList(cycleIds)) : null;
        for (ObjectiveLinkMapping link : findLinks("SOURCE_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", objectiveId, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
            ObjectiveMapping child = getObjectiveMapping(link.getLinkedId());
            if (child == null || Boolean.TRUE.equals(child.getIsDeleted())) {
                continue;
            }
            if (cycles != null && (child.getObjectiveCycle() == null || !cycles.contains(String.valueOf(child.getObjectiveCycle().getID())))) {
                continue;
            }
            // The visibility check transforms each child row, so it runs only when the setting is
            // on and a user is given.
            if (visibilityOn && user != null && !OkrPermission.hasViewObjectivePermission(user, TransformationUtils.transformOnlyObjectiveEntity(child))) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * The objectives, not deleted, that carry the label.
     */
    @Override
    public List<Objective> findObjectivesOfLabel(Label label) {
        List<ObjectiveMapping> mappings = new ArrayList<ObjectiveMapping>();
        // Label rows without an objective are left out by the query, and a label row whose
        // objective cannot be loaded is skipped below.
        for (ObjectiveLabelMapping ol : ao.find(ObjectiveLabelMapping.class, Query.select().where("LABEL_ID = ? AND OBJECTIVE_ID IS NOT NULL", label.getId()))) {
            if (ol.getObjective() != null) {
                mappings.add(ol.getObjective());
            }
        }
        return TransformationUtils.transformObjectiveCollectionOnlyObjEntity(mappings);
    }

    /**
     * Removes the label from every objective and returns the ids of the objectives that had it.
     */
    @Override
    public List<Long> findObjectivesAndDeleteLabels(Label labelObj) {
        final List<Long> objectives = new ArrayList<Long>();
        if (labelObj == null) {
            return objectives;
        }
        // The ids are gathered through a join before anything is deleted, because the rows that
        // link label and objective are what the loop below removes.
        Query query = Query.select().alias(ObjectiveMapping.class, "om")
                .join(ObjectiveLabelMapping.class, "om.ID = lm.OBJECTIVE_ID")
                .alias(ObjectiveLabelMapping.class, "lm")
                .where("lm.LABEL_ID = ?", labelObj.getId());
        ao.stream(ObjectiveMapping.class, query, new EntityStreamCallback<ObjectiveMapping, Integer>() {
            @Override
            public void onRowRead(ObjectiveMapping o) {
                objectives.add(Long.valueOf(o.getID()));
            }
        });
        // Deletes run in rounds of at most 1,000 rows, with a fresh count after each round, until
        // none remain; 2,500 label rows take three rounds.
        Query q = Query.select().where("LABEL_ID = ? AND OBJECTIVE_ID IS NOT NULL", labelObj.getId());
        int total = ao.count(ObjectiveLabelMapping.class, q);
        while (total > 0) {
            ObjectiveLabelMapping[] labels = ao.find(ObjectiveLabelMapping.class, q.limit(1000));
            ao.delete(labels);
            // The recount builds a new query rather than reusing q, because the find above gave q
            // a limit.
            total = ao.count(ObjectiveLabelMapping.class, Query.select().where("LABEL_ID = ? AND OBJECTIVE_ID IS NOT NULL", labelObj.getId()));
        }
        return objectives;
    }

    /**
     * Whether a review form imported the objective.
     */
    @Override
    public boolean isAssociatedWithForms(Long objectiveId) {
        // The objective id is compared as an int; a null id never matches.
        return objectiveId != null && ao.count(ImportedObjectivesMapping.class, Query.select().where("OBJECTIVE_ID = ?", objectiveId.intValue())) > 0;
    }

    /**
     * Whether feedback or a feedback request was given on the objective (or key result).
     */
    @Override
    public boolean isAssociatedWithFeedback(Long objectiveId, boolean isKeyResult) {
        if (objectiveId == null) {
            return false;
        }
        // Feedback and feedback requests name their target by a type word and the id as text, so
        // the same id is checked as an objective or as a key result depending on the flag.
        String type = isKeyResult ? "KEY_RESULT" : "OBJECTIVE";
        String id = String.valueOf(objectiveId);
        return ao.count(FeedbackMapping.class, Query.select().where("RESOURCE_TYPE = ? AND RESOURCE_ID = ?", type, id)) > 0
                || ao.count(FeedbackRequestMapping.class, Query.select().where("RESOURCE_TYPE = ? AND RESOURCE_ID = ?", type, id)) > 0;
    }

    /**
     * Whether feedback was given on any of the objective's key results that are not deleted.
     */
    @Override
    public boolean isChildKrAssociatedWithFeedback(Long objectiveId) {
        // Stops at the first key result with feedback; each key result costs up to two count
        // queries.
        for (ObjectiveKeyResultMapping kr : ao.find(ObjectiveKeyResultMapping.class,
                Query.select().where("OBJECTIVE_ID = ? AND IS_DELETED = ?", objectiveId, Boolean.FALSE))) {
            if (isAssociatedWithFeedback(Long.valueOf(kr.getID()), true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The comments made on the key result, newest first.
     */
    @Override
    public List<ObjectiveComment> findKrComments(Long krId) {
        ObjectiveKeyResultMapping kr = getKeyResultMapping(krId);
        if (kr == null) {
            return new ArrayList<ObjectiveComment>();
        }
        // Both OKR_ID and OKR_TYPE are matched. Comments on key results and on links share the
        // OKR_ID column, and only the type tells which kind the id belongs to; copyComments relies
        // on the same split.
        ObjectiveCommentMapping[] comments = ao.find(ObjectiveCommentMapping.class, Query.select()
                .where("OKR_ID = ? AND OKR_TYPE = ?", krId, kr.getType()).order("ID DESC"));
        Objective objective = TransformationUtils.transformOnlyObjectiveEntity(kr.getObjective());
        return TransformationUtils.transformObjectiveCommentCollection(Lists.newArrayList(comments), objective);
    }

    /**
     * One page of the key results whose reminder date has come: reminders set (frequency other
     * than none), key result and objective not deleted and the objective still open (0 or 1).
     */
    @Override
    public UpraiseSearchResults<ObjectiveKeyResult> getReminderOkrs(Filter filter) {
        Query query = Query.select().alias(ObjectiveKeyResultMapping.class, "kr")
                .join(ObjectiveMapping.class, "kr.OBJECTIVE_ID = om.ID")
                .alias(ObjectiveMapping.class, "om")
                .where("kr.IS_DELETED = ? AND kr.FREQUENCY > ? AND kr.REMINDER <= ? AND om.IS_DELETED = ? AND om.STATUS IN (?, ?)",
                        Boolean.FALSE, Constants.OKR_REMINDER_NONE, endOfToday(), Boolean.FALSE,
                        Constants.OBJECTIVE_STATUS_READY, Constants.OBJECTIVE_STATUS_IN_PROGRESS);
        // The total is counted before paging is added to the same query, so it covers every due
        // reminder, not only this page.
        int total = ao.count(ObjectiveKeyResultMapping.class, query);
        // Defaults are 100 per page and page 1; page 3 with size 100 starts at offset 200.
        int pageSize = filter.getPageSize() != null && filter.getPageSize() > 0 ? filter.getPageSize() : 100;
        int page = filter.getPage() != null && filter.getPage() > 0 ? filter.getPage() : 1;
        query.order("kr.ID ASC").offset((page - 1) * pageSize).limit(pageSize);
        List<ObjectiveKeyResult> okrs = new ArrayList<ObjectiveKeyResult>();
        for (ObjectiveKeyResultMapping kr : ao.find(ObjectiveKeyResultMapping.class, query)) {
            // Key results are transformed without their objective; callers that need it read it
            // separately.
            okrs.add(TransformationUtils.transformObjectiveKeyResult(kr, null));
        }
        return new UpraiseSearchResults<ObjectiveKeyResult>(page, pageSize, total, okrs);
    }

    /**
     * Moves every reminder date that has come to its next date after today: a week, two weeks or
     * a month on, by the key result's frequency.
     */
    @Override
    public void updateReminders() {
        Timestamp endOfToday = endOfToday();
        ObjectiveKeyResultMapping[] krs = ao.find(ObjectiveKeyResultMapping.class, Query.select()
                .where("FREQUENCY > ? AND REMINDER <= ? AND IS_DELETED = ?", Constants.OKR_REMINDER_NONE, endOfToday, Boolean.FALSE));
        for (ObjectiveKeyResultMapping kr : krs) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(kr.getReminder());
            // The date is stepped forward until it lies after today, so a reminder several periods
            // behind skips every missed date. A weekly reminder 20 days old moves by 7 days three
            // times and ends up one day ahead, 21 days on.
            while (!cal.getTime().after(endOfToday)) {
                if (Constants.OKR_REMINDER_WEEKLY.equals(kr.getFrequency())) {
                    cal.add(Calendar.DATE, 7);
                } else if (Constants.OKR_REMINDER_BIWEEKLY.equals(kr.getFrequency())) {
                    cal.add(Calendar.DATE, 14);
                } else {
                    // Any frequency other than weekly and fortnightly is stepped by calendar
                    // months.
                    cal.add(Calendar.MONTH, 1);
                }
            }
            kr.setReminder(cal.getTime());
            kr.save();
        }
    }

    /* ---- confidence ---- */

    /**
     * Sets the objective's confidence status by hand. The callers pass (objectiveId,
     * confidenceStatusId, modifiedBy, comment); the change is logged with its old and new status.
     */
    @Override
    public void updateConfidence(long objectiveId, int confStatusId, String modifiedBy, ObjectiveComment comment) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        ConfidenceStatusMapping cs = ao.get(ConfidenceStatusMapping.class, confStatusId);
        // A missing objective or confidence status makes this do nothing. The objective's own
        // status is not checked, so a closed objective can be given any confidence status here.
        if (om == null || cs == null) {
            return;
        }
        Integer oldId = om.getConfStatus() != null ? om.getConfStatus().getID() : null;
        // Outside manual mode, the next refreshObjectiveConfidence after a progress, status or
        // date change may replace this status with the computed one. In manual mode, confStatusFor
        // keeps it while the objective is open.
        om.setConfStatus(cs);
        om.setModifiedBy(modifiedBy);
        om.setModified(now());
        om.save();
        ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, Constants.HISTORY_TYPE_OBJECTIVE, null, null,
                comment != null ? comment.getID() : null);
        createHistoryItem(group, FIELD_CONF_STATUS, oldId != null ? String.valueOf(oldId) : null, String.valueOf(cs.getID()));
        logObjectiveActivity(om, Constants.ACTIVITY_CONFIDENCE_STATUS_UPDATED, modifiedBy, jsonMessage("from", oldId, "to", cs.getID()));
        publishUpdate(om.getID());
    }

    /**
     * Works out the confidence status of every open objective, key result and issue/JQL link
     * again: from the scores when scores are on, from progress against time when neither scores
     * nor manual statuses are on. With manual statuses only the closed ones are set to "not
     * applicable". A range change (true) recalculates score-based statuses only.
     */
    @Override
    public void updateAllObjConfidence(boolean isRangeChangeEvent) {
        // Score ranges matter only when statuses come from scores, so a range change with scores
        // off leaves nothing to redo.
        if (isRangeChangeEvent && !isScoreMode()) {
            return;
        }
        // Objectives are visited in id order, in batches of 200. For each one, the objective
        // itself, then its live key results, then its live issue and JQL links are refreshed
        // against the objective's current status and dates.
        forEachObjective(om -> {
            refreshObjectiveConfidence(om, Constants.SYSTEM);
            for (ObjectiveKeyResultMapping kr : om.getObjectiveKeyResults()) {
                if (!Boolean.TRUE.equals(kr.getIsDeleted())) {
                    refreshKeyResultConfidence(kr, om);
                }
            }
            for (ObjectiveLinkMapping link : findLinks("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                    Long.valueOf(om.getID()), Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_OBJ_JQL, Boolean.FALSE)) {
                refreshLinkConfidence(link, om);
            }
        });
    }

    /**
     * Sets the confidence score of an issue or JQL link. The callers pass (linkId, score,
     * modifiedBy); the status follows the score ranges.
     */
    @Override
    public void updateConfidenceScore(long linkId, double confidenceScore, String modifiedBy) {
        ObjectiveLinkMapping link = ao.get(ObjectiveLinkMapping.class, linkId);
        if (link == null) {
            return;
        }
        Double oldScore = link.getConfidenceScore();
        Integer oldStatus = link.getConfStatus() != null ? link.getConfStatus().getID() : null;
        link.setConfidenceScore(confidenceScore);
        // The score is rounded and looked up in the statuses' score ranges: 7.4 becomes 7 and
        // takes the status whose range lists 7, while a negative score gives "not applicable".
        ConfidenceStatusMapping cs = confStatusFromScoreMapping(confidenceScore);
        // Without a matching status row, the link keeps its old status while the new score is
        // stored.
        if (cs != null) {
            link.setConfStatus(cs);
        }
        link.setModifiedBy(modifiedBy);
        link.setModified(now());
        link.save();

        ObjectiveMapping om = getObjectiveMapping(link.getSourceId());
        if (om != null) {
            // The history is recorded on the objective found by the link's source id: always a
            // score item, and a status item only when the status changed.
            ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, historyTypeOf(link.getLinkType()), null, link.getID(), null);
            createHistoryItem(group, FIELD_CONF_SCORE, formatNumber(oldScore), formatNumber(confidenceScore));
            if (cs != null && (oldStatus == null || oldStatus != cs.getID())) {
                createHistoryItem(group, FIELD_CONF_STATUS, oldStatus != null ? String.valueOf(oldStatus) : null, String.valueOf(cs.getID()));
            }
            logObjectiveActivity(om, Constants.ACTIVITY_CONF_SCORE_UPDATED, modifiedBy,
                    jsonMessage("linkId", link.getID(), "from", oldScore, "to", confidenceScore));
        }
    }

    @Override
    public ConfidenceStatus getConfidenceStatusById(int id) {
        return TransformationUtils.transformConfidenceStatus(ao.get(ConfidenceStatusMapping.class, id));
    }

    @Override
    public ConfidenceStatus getConfidenceStatusByKey(String statusKey) {
        // When several statuses share a key, the first one the query returns is used.
        return TransformationUtils.transformConfidenceStatus(confStatusByKey(statusKey));
    }

    /**
     * All confidence statuses in the order they were made.
     */
    @Override
    public List<ConfidenceStatus> getConfidenceStatuses() {
        // Ordered by id, so statuses appear in the order they were created.
        ConfidenceStatusMapping[] mappings = ao.find(ConfidenceStatusMapping.class, Query.select().order("ID ASC"));
        return TransformationUtils.transformConfidenceStatusCollection(Lists.newArrayList(mappings));
    }

    /**
     * Saves the display name, colour and score range of a confidence status.
     */
    @Override
    public ConfidenceStatus updateConfStatusEntity(ConfidenceStatus status) {
        ConfidenceStatusMapping mapping = status != null ? ao.get(ConfidenceStatusMapping.class, status.getId()) : null;
        if (mapping == null) {
            return null;
        }
        if (status.getDisplayName() != null) {
            mapping.setDisplayName(status.getDisplayName());
        }
        if (status.getColorCode() != null) {
            mapping.setColorCode(status.getColorCode());
        }
        // The score range is always written. A null or blank range takes the status out of score
        // matching, because confStatusFromScoreMapping skips blank ranges.
        mapping.setScoreRange(status.getScoreRange());
        mapping.save();
        return TransformationUtils.transformConfidenceStatus(mapping);
    }

    /**
     * The status a score (0 to 10) falls in by the statuses' score ranges; a negative score is
     * "not applicable" and no score "not available".
     */
    @Override
    public ConfidenceStatus getConfStatusFromScore(Double score) {
        return TransformationUtils.transformConfidenceStatus(confStatusFromScoreMapping(score));
    }

    /* =========================================================================================
     * key results, links, progress and grades
     * ========================================================================================= */

    /**
     * Adds a key result (checklist 1 or metric 2) at the end of the objective's key results and
     * recalculates the objective's progress.
     */
    @Override
    public ObjectiveKeyResult createObjectiveKeyResult(ObjectiveKeyResult keyResult) {
        // A key result needs an existing objective; otherwise nothing is stored and null is
        // returned.
        ObjectiveMapping om = keyResult.getObjective() != null ? getObjectiveMapping(keyResult.getObjective().getID()) : null;
        if (om == null) {
            return null;
        }
        Timestamp now = now();
        String creator = orCurrentUser(keyResult.getCreator());
        // The current value defaults to the original, so a new key result starts at 0 % progress.
        // A checklist item with the defaults (original 0, target 1) is complete once its value
        // reaches 1.
        Double original = keyResult.getOriginalValue() != null ? keyResult.getOriginalValue() : Double.valueOf(0);

        List<DBParam> params = new ArrayList<DBParam>();
        params.add(new DBParam("OBJECTIVE_ID", om.getID()));
        params.add(new DBParam("NAME", keyResult.getName()));
        params.add(new DBParam("OWNER", StringUtils.isNotBlank(keyResult.getOwner()) ? keyResult.getOwner() : creator));
        params.add(new DBParam("CREATOR", creator));
        params.add(new DBParam("MODIFIED_BY", StringUtils.isNotBlank(keyResult.getModifiedBy()) ? keyResult.getModifiedBy() : creator));
        params.add(new DBParam("CREATED", now));
        params.add(new DBParam("MODIFIED", now));
        params.add(new DBParam("TYPE", keyResult.getType() != null ? keyResult.getType() : Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX));
        params.add(new DBParam("ORIGINAL_VALUE", original));
        params.add(new DBParam("TARGET_VALUE", keyResult.getTargetValue() != null ? keyResult.getTargetValue() : Double.valueOf(1)));
        params.add(new DBParam("CURRENT_VALUE", keyResult.getCurrentValue() != null ? keyResult.getCurrentValue() : original));
        params.add(new DBParam("DUE_DATE", keyResult.getDueDate() != null ? keyResult.getDueDate() : om.getDueDate()));
        params.add(new DBParam("IS_DELETED", Boolean.FALSE));
        // Weightage 5 is the same default that computeProgress and new links use, so a key result
        // without a weight counts as much as any other defaulted item.
        params.add(new DBParam("WEIGHTAGE", keyResult.getWeightage() != null ? keyResult.getWeightage() : Double.valueOf(5)));
        // The new key result goes after the objective's last key result or issue/JQL link.
        params.add(new DBParam("INDEX_NO", nextIndex(om.getID())));
        params.add(new DBParam("MESSAGE", keyResult.getMessage()));
        params.add(new DBParam("FREQUENCY", keyResult.getFrequency()));
        params.add(new DBParam("REMINDER", keyResult.getReminder()));
        // Progress mode defaults to manual; only automatic metric key results are refreshed by
        // updateMetricProgress.
        params.add(new DBParam("PROGRESS_CAL_MODE", keyResult.getProgressCalMode() != null ? keyResult.getProgressCalMode()
                : Integer.valueOf(Constants.PROGRESS_CALCULATION_MODE_MANUAL)));
        params.add(new DBParam("PROGRESS_CAL_FORMULA", keyResult.getProgressCalFormula()));
        // A key result added to a closed objective starts "not applicable" with score -1.
        addInitialConfidence(params, isActiveStatus(om.getStatus()));
        ObjectiveKeyResultMapping kr = ao.create(ObjectiveKeyResultMapping.class, params.toArray(new DBParam[params.size()]));
        kr = ao.get(ObjectiveKeyResultMapping.class, kr.getID());

        ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), creator, Constants.HISTORY_TYPE_OBJECTIVE_KEY_RESULT, kr.getID(), null, null);
        createHistoryItem(group, "keyResult", null, kr.getName());
        logKeyResultActivity(kr, Constants.ACTIVITY_CREATED, creator, null);
        // The new key result joins the weighted average at once at 0 %. An objective whose single
        // key result is at 100 % with weight 5 drops to 50 % when a second one with weight 5 is
        // added.
        recalculateProgress(om, creator, new HashSet<Integer>());
        publishUpdate(om.getID());
        return retrieveObjectiveKeyResult(Long.valueOf(kr.getID()));
    }

    /**
     * The key result with its objective (row, sharings, cycle, grades), its actions (issue and JQL
     * links of types 7 and 8 with the linked issues), its progress configurations and its latest
     * comment; deleted key results are returned too. Null when there is no such key result.
     */
    @Override
    public ObjectiveKeyResult retrieveObjectiveKeyResult(Long keyResultId) {
        ObjectiveKeyResultMapping kr = getKeyResultMapping(keyResultId);
        if (kr == null) {
            return null;
        }
        Objective objective = TransformationUtils.transformOnlyObjectiveEntity(kr.getObjective());
        ObjectiveKeyResult okr = TransformationUtils.transformObjectiveKeyResult(kr, objective);
        // The formula is set here on top of what transformObjectiveKeyResult gives.
        okr.setProgressCalFormula(kr.getProgressCalFormula());
        setActions(okr, true);
        setConfigFieldNames(okr.getObjectiveKRProgressConfig());
        // The comment with the highest id that matches this key result's id and type is taken as
        // its latest comment.
        ObjectiveCommentMapping[] comments = ao.find(ObjectiveCommentMapping.class, Query.select()
                .where("OKR_ID = ? AND OKR_TYPE = ?", Long.valueOf(kr.getID()), kr.getType()).order("ID DESC").limit(1));
        if (comments.length > 0) {
            okr.setLatestComment(TransformationUtils.transformObjectiveComment(comments[0], objective));
        }
        return okr;
    }

    /**
     * The key result as retrieveObjectiveKeyResult gives it, with the history groups recorded for
     * it (each with its items).
     */
    @Override
    public ObjectiveKeyResult retrieveObjectiveKeyResultWithHistory(long keyResultId) {
        ObjectiveKeyResult okr = retrieveObjectiveKeyResult(keyResultId);
        if (okr == null) {
            return null;
        }
        // These are the history groups recorded for this key result, oldest first; the key result
        // column is an int, hence the cast.
        ObjectiveHistoryGroupMapping[] groups = ao.find(ObjectiveHistoryGroupMapping.class, Query.select()
                .where("OBJECTIVE_KEY_RESULT_ID = ?", (int) keyResultId).order("ID ASC"));
        okr.setObjectiveHistoryGroups(TransformationUtils.transformObjectiveHistoryGroupCollection(Lists.newArrayList(groups), okr.getObjective()));
        return okr;
    }

    /**
     * Saves what the caller set on the key result: name, owner, values, due date, weightage,
     * description, deleted flag and, when given, reminder, progress mode and formula. A value the
     * caller left null is kept. Changed fields go into one history group; the objective's progress
     * is recalculated.
     */
    @Override
    public ObjectiveKeyResult updateObjectiveKeyResult(ObjectiveKeyResult keyResult) {
        ObjectiveKeyResultMapping kr = getKeyResultMapping(keyResult.getID());
        if (kr == null) {
            return null;
        }
        String modifiedBy = orCurrentUser(keyResult.getModifiedBy());
        boolean wasDeleted = Boolean.TRUE.equals(kr.getIsDeleted());
        // Each field is compared with the stored value, recorded as [field, old, new] and set in
        // one step. Null values from the caller are skipped, so nothing can be cleared through
        // this method.
        List<String[]> changes = new ArrayList<String[]>();

        if (keyResult.getName() != null && !keyResult.getName().equals(kr.getName())) {
            changes.add(new String[] {"name", kr.getName(), keyResult.getName()});
            kr.setName(keyResult.getName());
        }
        if (StringUtils.isNotBlank(keyResult.getOwner()) && !keyResult.getOwner().equals(kr.getOwner())) {
            changes.add(new String[] {"owner", kr.getOwner(), keyResult.getOwner()});
            kr.setOwner(keyResult.getOwner());
        }
        // Values are compared with Double.equals, so equal numbers match, and a stored null
        // against any given value counts as a change.
        if (keyResult.getOriginalValue() != null && !keyResult.getOriginalValue().equals(kr.getOriginalValue())) {
            changes.add(new String[] {"originalValue", formatNumber(kr.getOriginalValue()), formatNumber(keyResult.getOriginalValue())});
            kr.setOriginalValue(keyResult.getOriginalValue());
        }
        if (keyResult.getTargetValue() != null && !keyResult.getTargetValue().equals(kr.getTargetValue())) {
            changes.add(new String[] {"targetValue", formatNumber(kr.getTargetValue()), formatNumber(keyResult.getTargetValue())});
            kr.setTargetValue(keyResult.getTargetValue());
        }
        if (keyResult.getCurrentValue() != null && !keyResult.getCurrentValue().equals(kr.getCurrentValue())) {
            changes.add(new String[] {FIELD_CURRENT_VALUE, formatNumber(kr.getCurrentValue()), formatNumber(keyResult.getCurrentValue())});
            kr.setCurrentValue(keyResult.getCurrentValue());
        }
        // Due dates are compared by calendar day, so a new time on the same day is no change; a
        // stored null due date always counts as different.
        if (keyResult.getDueDate() != null && !sameDay(keyResult.getDueDate(), kr.getDueDate())) {
            changes.add(new String[] {"dueDate", formatHistoryDate(kr.getDueDate()), formatHistoryDate(keyResult.getDueDate())});
            kr.setDueDate(keyResult.getDueDate());
        }
        if (keyResult.getWeightage() != null && !keyResult.getWeightage().equals(kr.getWeightage())) {
            changes.add(new String[] {"weightage", formatNumber(kr.getWeightage()), formatNumber(keyResult.getWeightage())});
            kr.setWeightage(keyResult.getWeightage());
        }
        if (keyResult.getMessage() != null && !keyResult.getMessage().equals(kr.getMessage())) {
            changes.add(new String[] {"message", kr.getMessage(), keyResult.getMessage()});
            kr.setMessage(keyResult.getMessage());
        }
        if (keyResult.getIsDeleted() != null && !keyResult.getIsDeleted().equals(kr.getIsDeleted())) {
            changes.add(new String[] {"isDeleted", String.valueOf(kr.getIsDeleted()), String.valueOf(keyResult.getIsDeleted())});
            kr.setIsDeleted(keyResult.getIsDeleted());
        }
        // When a frequency is given, the reminder date is set along with it even if the frequency
        // is unchanged; only a change of frequency is written to history.
        if (keyResult.getFrequency() != null) {
            if (!keyResult.getFrequency().equals(kr.getFrequency())) {
                changes.add(new String[] {"frequency", String.valueOf(kr.getFrequency()), String.valueOf(keyResult.getFrequency())});
            }
            kr.setFrequency(keyResult.getFrequency());
            kr.setReminder(keyResult.getReminder());
        }
        if (keyResult.getProgressCalMode() != null && !keyResult.getProgressCalMode().equals(kr.getProgressCalMode())) {
            changes.add(new String[] {"progressCalMode", String.valueOf(kr.getProgressCalMode()), String.valueOf(keyResult.getProgressCalMode())});
            kr.setProgressCalMode(keyResult.getProgressCalMode());
        }
        // A new formula is stored without a history item.
        if (keyResult.getProgressCalFormula() != null) {
            kr.setProgressCalFormula(keyResult.getProgressCalFormula());
        }
        // The row is saved with a new modified time even when nothing changed.
        kr.setModifiedBy(modifiedBy);
        kr.setModified(now());
        kr.save();

        ObjectiveMapping om = kr.getObjective();
        if (!changes.isEmpty()) {
            ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, Constants.HISTORY_TYPE_OBJECTIVE_KEY_RESULT, kr.getID(), null, null);
            for (String[] change : changes) {
                createHistoryItem(group, change[0], change[1], change[2]);
            }
            // Deleting a key result also marks its actions (the issue and JQL links made on it)
            // deleted, without history items of their own.
            boolean deleted = !wasDeleted && Boolean.TRUE.equals(kr.getIsDeleted());
            logKeyResultActivity(kr, deleted ? Constants.ACTIVITY_DELETED : Constants.ACTIVITY_EDITED, modifiedBy, null);
            if (deleted) {
                for (ObjectiveLinkMapping action : findLinks("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                        Long.valueOf(kr.getID()), Constants.OKR_LINK_TYPE_KR_ISSUE, Constants.OKR_LINK_TYPE_KR_JQL, Boolean.FALSE)) {
                    markDeleted(action, modifiedBy);
                }
            }
        }
        // A deleted key result keeps whatever confidence it had.
        if (!Boolean.TRUE.equals(kr.getIsDeleted())) {
            refreshKeyResultConfidence(kr, om);
        }
        // Recalculated in every case; a deleted key result drops out because computeProgress reads
        // only live ones.
        recalculateProgress(om, modifiedBy, new HashSet<Integer>());
        publishUpdate(om.getID());
        return retrieveObjectiveKeyResult(Long.valueOf(kr.getID()));
    }

    /**
     * A key result check-in. The callers pass (keyResultId, currentValue, modifiedBy, comment
     * text, confidenceScore): the value and last punch-in are stored (a given score too, with its
     * status), a ready objective (0) becomes in progress (1), and the objective's progress is
     * recalculated. The service stores the comment afterwards.
     */
    @Override
    public ObjectiveKeyResult punchinKeyResult(Long keyResultId, Double value, String modifiedBy, String commentText, Double confScore) {
        ObjectiveKeyResultMapping kr = getKeyResultMapping(keyResultId);
        if (kr == null) {
            return null;
        }
        Timestamp now = now();
        ObjectiveMapping om = kr.getObjective();
        // The group is created even when neither value nor score is given, since the check-in
        // still updates the punch-in times.
        ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, Constants.HISTORY_TYPE_OBJECTIVE_KEY_RESULT, kr.getID(), null, null);
        Double oldValue = kr.getCurrentValue();
        // A null value leaves the current value as it is, so a check-in with only a comment or
        // score keeps the key result's progress.
        if (value != null) {
            createHistoryItem(group, FIELD_CURRENT_VALUE, formatNumber(oldValue), formatNumber(value));
            kr.setCurrentValue(value);
        }
        if (confScore != null) {
            recordScoreChange(group, kr.getConfidenceScore(), confScore);
            kr.setConfidenceScore(confScore);
        }
        kr.setPunchedIn(now);
        kr.setModifiedBy(modifiedBy);
        kr.setModified(now);
        kr.save();

        // The first key result check-in starts a ready objective, and that status change gets its
        // own objective group, apart from the key result group.
        Integer oldStatus = om.getStatus();
        if (oldStatus != null && oldStatus == Constants.OBJECTIVE_STATUS_READY) {
            om.setStatus(Constants.OBJECTIVE_STATUS_IN_PROGRESS);
            ObjectiveHistoryGroupMapping objGroup = createHistoryGroup(om.getID(), modifiedBy, Constants.HISTORY_TYPE_OBJECTIVE, null, null, null);
            createHistoryItem(objGroup, FIELD_STATUS, String.valueOf(oldStatus), String.valueOf(om.getStatus()));
        }
        om.setPunchedIn(now);
        // Saved here so the status and punch-in time are stored before recalculation reads the
        // objective.
        om.save();

        logKeyResultActivity(kr, Constants.ACTIVITY_PUNCHED_IN, modifiedBy, jsonMessage("from", oldValue, "to", kr.getCurrentValue()));
        // The order matters: first the key result's status, then the objective's progress, which
        // refreshes the objective's confidence only when progress changed, and then the
        // objective's confidence once more. Without that last step, a ready-to-in-progress change
        // with unchanged progress would leave its confidence as it was.
        refreshKeyResultConfidence(kr, om);
        recalculateProgress(om, modifiedBy, new HashSet<Integer>());
        refreshObjectiveConfidence(om, modifiedBy);
        publishUpdate(om.getID());
        return retrieveObjectiveKeyResult(Long.valueOf(kr.getID()));
    }

    /**
     * Saves the order of the objective's key results and issue/JQL links as the page sent it
     * (krType 1 and 2 are key results, 3 and 4 links).
     */
    @Override
    public void changeKrIndex(List<KeyResults> krs, User user, long objectiveId) {
        for (KeyResults item : emptyIfNull(krs)) {
            // Key results (checklist and metric) and links are told apart by the type the page
            // sends, since their ids come from different tables.
            if (item.getKrType() == Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX || item.getKrType() == Constants.OBJ_KEY_RESULT_TYPE_KPI) {
                ObjectiveKeyResultMapping kr = ao.get(ObjectiveKeyResultMapping.class, item.getKrId());
                // Items that belong to another objective are ignored, so a page cannot reorder
                // another objective's rows. Reordering writes no history.
                if (kr != null && kr.getObjective() != null && kr.getObjective().getID() == objectiveId) {
                    kr.setIndexNo(item.getIndexNo());
                    kr.save();
                }
            } else if (item.getKrType() == Constants.OBJ_KEY_RESULT_TYPE_ISSUE || item.getKrType() == Constants.OBJ_KEY_RESULT_TYPE_JQL) {
                ObjectiveLinkMapping link = ao.get(ObjectiveLinkMapping.class, Long.valueOf(item.getKrId()));
                if (link != null && link.getSourceId() != null && link.getSourceId() == objectiveId) {
                    link.setIndexNo(item.getIndexNo());
                    link.save();
                }
            }
        }
    }

    /**
     * Moves a key result to another objective (the callers pass (keyResultId, targetObjectiveId,
     * modifiedBy)); its grades and comments go with it and both objectives are recalculated.
     *
     * @throws InvalidInputException when the key result or the target cannot be used or the key
     *         result's due date lies outside the target's dates
     */
    @Override
    public ObjectiveKeyResult moveKeyResult(long keyResultId, long targetObjectiveId, String requestedBy) throws InvalidInputException {
        final String modifiedBy = orCurrentUser(requestedBy);
        // The id is narrowed to int for the lookup; a deleted key result cannot be moved.
        ObjectiveKeyResultMapping kr = ao.get(ObjectiveKeyResultMapping.class, (int) keyResultId);
        if (kr == null || Boolean.TRUE.equals(kr.getIsDeleted())) {
            throw new InvalidInputException(i18n.getText("upraise.cant.update.deleted.kr"));
        }
        ObjectiveMapping target = getObjectiveMapping(targetObjectiveId);
        if (target == null || Boolean.TRUE.equals(target.getIsDeleted())) {
            throw new InvalidInputException(i18n.getText("upraise.cant.update.deleted.objective"));
        }
        ObjectiveMapping source = kr.getObjective();
        // Moving a key result to the objective it already belongs to is rejected.
        if (source.getID() == target.getID()) {
            throw new InvalidInputException(i18n.getText("upraise.kr.move.same.objective"));
        }
        // The key result's due date must fall between the start of the target's start day and the
        // end of its due day. A key result due late on the target's due date is accepted; one due
        // the next morning is not.
        if (kr.getDueDate() != null && ((target.getStartDate() != null && startOfDay(target.getStartDate()).after(kr.getDueDate()))
                || (target.getDueDate() != null && endOfDay(target.getDueDate()).before(kr.getDueDate())))) {
            throw new InvalidInputException(i18n.getText("upraise.between.obj.created.and.due.date"));
        }
        Timestamp now = now();
        kr.setObjective(target);
        // The key result goes to the end of the target's key results and links.
        kr.setIndexNo(nextIndex(target.getID()));
        kr.setModifiedBy(modifiedBy);
        kr.setModified(now);
        kr.save();

        // Grades and comments of the key result are repointed to the target objective. Its actions
        // need no change because they refer to the key result itself.
        for (ObjectiveGradeMapping grade : ao.find(ObjectiveGradeMapping.class, Query.select()
                .where("OKR_ID = ? AND OKR_TYPE = ?", Long.valueOf(kr.getID()), kr.getType()))) {
            grade.setObjective(target);
            grade.save();
        }
        for (ObjectiveCommentMapping comment : ao.find(ObjectiveCommentMapping.class, Query.select()
                .where("OKR_ID = ? AND OKR_TYPE = ?", Long.valueOf(kr.getID()), kr.getType()))) {
            comment.setObjective(target);
            comment.save();
        }

        // Both objectives get a history group for the move, each with the source and target ids.
        ObjectiveHistoryGroupMapping group = createHistoryGroup(source.getID(), modifiedBy, Constants.HISTORY_TYPE_KR_MOVED, kr.getID(), null, null);
        createHistoryItem(group, Constants.ACTIVITY_MOVED_OUT, String.valueOf(source.getID()), String.valueOf(target.getID()));
        group = createHistoryGroup(target.getID(), modifiedBy, Constants.HISTORY_TYPE_KR_MOVED, kr.getID(), null, null);
        createHistoryItem(group, Constants.ACTIVITY_MOVED_IN, String.valueOf(source.getID()), String.valueOf(target.getID()));
        logKeyResultActivity(kr, Constants.ACTIVITY_MOVED_OUT, modifiedBy, jsonMessage("from", source.getID(), "to", target.getID()));
        logKeyResultActivity(kr, Constants.ACTIVITY_MOVED_IN, modifiedBy, jsonMessage("from", source.getID(), "to", target.getID()));

        // Confidence is worked out against the target's status and dates, which may differ from
        // the source's.
        refreshKeyResultConfidence(kr, target);
        // Both objectives are recalculated: the source loses the key result from its average and
        // the target gains it.
        recalculateProgress(source, modifiedBy, new HashSet<Integer>());
        recalculateProgress(target, modifiedBy, new HashSet<Integer>());
        publishUpdate(source.getID());
        publishUpdate(target.getID());
        return retrieveObjectiveKeyResult(Long.valueOf(kr.getID()));
    }

    /**
     * Key results (not deleted, on objectives not deleted and visible to the searching user) whose
     * name contains the search text, limited to the given objectives and owners; one page of them,
     * newest change first, each with its objective and action count.
     */
    @Override
    public KRSearchResult findKeyResults(final KeyResultFilter filter) {
        // With no user named in the filter, the signed-in user is used.
        final User user = findUser(orCurrentUser(filter.getLoggedInUser()));
        List<ObjectiveKeyResult> candidates = runReadOnly(new ConnectionCallback<List<ObjectiveKeyResult>>() {
            @Override
            public List<ObjectiveKeyResult> execute(Connection connection) {
                List<ObjectiveKeyResult> list = new ArrayList<ObjectiveKeyResult>();
                try {
                    // The query starts with a placeholder action count of 0 per row;
                    // fillKeyResultDetails sets the real counts, for the returned page only.
                    JdbcQuery query = keyResultQuery(connection);
                    String okr = OKRBuilder.LIST_VIEW_OKR_ALIAS;
                    query.alias(ObjectiveMapping.class, "om");
                    query.join(ObjectiveMapping.class, okr + ".OBJECTIVE_ID = om.ID", "INNER");
                    // Key results of deleted objectives are left out along with deleted key
                    // results.
                    StringBuilder where = new StringBuilder(okr + ".IS_DELETED = ? AND om.IS_DELETED = ?");
                    List<Object> params = new ArrayList<Object>();
                    params.add(Boolean.FALSE);
                    params.add(Boolean.FALSE);
                    // This is a case-insensitive "contains" match on the name: the text is trimmed
                    // and lower-cased, so "Rev" matches "Grow revenue". processId gives the column
                    // name in the form the database expects.
                    if (StringUtils.isNotBlank(filter.getSearchBy())) {
                        where.append(" AND lower(").append(okr).append(".").append(query.processId("NAME")).append(") LIKE ?");
                        params.add("%" + filter.getSearchBy().trim().toLowerCase() + "%");
                    }
                    if (filter.getObjectiveIds() != null && filter.getObjectiveIds().length > 0) {
                        // Objective ids are bound as Integer because OBJECTIVE_ID is an int
                        // column.
                        appendIn(where, params, okr + ".OBJECTIVE_ID", inValues(filter.getObjectiveIds(), true), false);
                    }
                    if (filter.getOwners() != null && filter.getOwners().length > 0) {
                        appendIn(where, params, okr + ".OWNER", new ArrayList<Object>(java.util.Arrays.asList((Object[]) filter.getOwners())), false);
                    }
                    query.where(where.toString(), params.toArray());
                    query.order(okr + ".MODIFIED DESC, " + okr + ".ID DESC");
                    list.addAll(readRows(connection, query, query.getSql(ObjectiveKeyResultMapping.class), OKRBuilder::buildOKRWithListViewFields));
                } catch (SQLException e) {
                    log.error("Failed to find key results for " + filter, e);
                }
                return list;
            }
        });

        // Permission is checked once per objective. The map stores a null for objectives the user
        // may not view, and containsKey tells that case apart from one not yet checked.
        Map<Long, Objective> objectives = new HashMap<Long, Objective>();
        List<ObjectiveKeyResult> visible = new ArrayList<ObjectiveKeyResult>();
        for (ObjectiveKeyResult kr : candidates) {
            Long objId = kr.getObjective().getID();
            Objective objective = objectives.get(objId);
            if (objective == null && !objectives.containsKey(objId)) {
                objective = TransformationUtils.transformOnlyObjectiveEntity(getObjectiveMapping(objId));
                if (objective != null && !OkrPermission.hasViewObjectivePermission(user, objective)) {
                    objective = null;
                }
                objectives.put(objId, objective);
            }
            if (objective != null) {
                kr.setObjective(objective);
                visible.add(kr);
            }
        }
        // Without a page size every visible key result is on one page; the size is at least 1 so
        // an empty result still reports a page size.
        int pageSize = filter.getPageSize() != null && filter.getPageSize() > 0 ? filter.getPageSize() : Math.max(visible.size(), 1);
        int page = filter.getPage() != null && filter.getPage() > 0 ? filter.getPage() : 1;
        // Paging happens in memory after the permission filter, so the total counts only visible
        // key results; page 2 with size 20 holds items 20 to 39.
        List<ObjectiveKeyResult> pageItems = pageOf(visible, (page - 1) * pageSize, pageSize);
        // Action counts and full confidence statuses are filled only for the key results actually
        // returned.
        fillKeyResultDetails(pageItems);
        return new KRSearchResult(page, pageSize, visible.size(), pageItems, filter);
    }

    /**
     * Whether anyone graded the key result.
     */
    @Override
    public boolean isKeyResultGraded(long keyResultId) {
        ObjectiveKeyResultMapping kr = ao.get(ObjectiveKeyResultMapping.class, (int) keyResultId);
        if (kr == null) {
            return false;
        }
        // The grade must carry this key result's type as well as its id, because a link can have
        // the same id.
        return ao.count(ObjectiveGradeMapping.class, Query.select().where("OKR_ID = ? AND OKR_TYPE = ?", keyResultId, kr.getType())) > 0;
    }

    /* ---- links ---- */

    /**
     * Stores a link. The second argument is the objective the link is made on (for key result
     * actions, the key result's objective). Issue links (1, 7) get the issue's progress and epic
     * flag, JQL links (6, 8) their search's progress; issue and JQL links of an objective go to
     * the end of its key results. The objective whose progress the link feeds is recalculated.
     */
    @Override
    public ObjectiveLink createObjectiveLink(ObjectiveLink objectiveLink, Long objectiveId) {
        int linkType = objectiveLink.getLinkType();
        Timestamp now = now();
        String creator = orCurrentUser(objectiveLink.getCreator());
        // The objective is the one passed in, or else the link's source. For key result actions
        // the caller passes the key result's objective, because their source id is the key result.
        ObjectiveMapping om = objectiveId != null ? getObjectiveMapping(objectiveId) : getObjectiveMapping(objectiveLink.getSourceId());

        List<DBParam> params = new ArrayList<DBParam>();
        params.add(new DBParam("LINK_TYPE", linkType));
        params.add(new DBParam("CREATOR", creator));
        params.add(new DBParam("OWNER", StringUtils.isNotBlank(objectiveLink.getOwner()) ? objectiveLink.getOwner() : creator));
        params.add(new DBParam("MODIFIED_BY", StringUtils.isNotBlank(objectiveLink.getModifiedBy()) ? objectiveLink.getModifiedBy() : creator));
        params.add(new DBParam("CREATED", now));
        params.add(new DBParam("MODIFIED", now));
        params.add(new DBParam("SOURCE_ID", objectiveLink.getSourceId()));
        params.add(new DBParam("SOURCE_OKR_ID", objectiveLink.getSourceOkrId()));
        params.add(new DBParam("SOURCE_OKR_TYPE", objectiveLink.getSourceOkrType()));
        // Links without a linked entity, such as JQL links, store 0 as the linked id.
        params.add(new DBParam("LINKED_ID", objectiveLink.getLinkedId() != null ? objectiveLink.getLinkedId() : Long.valueOf(0)));
        params.add(new DBParam("WEIGHTAGE", Double.valueOf(objectiveLink.getWeightage() != null ? objectiveLink.getWeightage() : 5)));
        params.add(new DBParam("IS_DELETED", Boolean.FALSE));
        // Progress starts at 0 and is taken from Jira right after the insert, so a link to an
        // issue at 0 % writes no progress history.
        params.add(new DBParam("PROGRESS", Double.valueOf(0)));
        params.add(new DBParam("JQL", objectiveLink.getJql()));
        params.add(new DBParam("TITLE", objectiveLink.getTitle()));
        // Only objective issue and JQL links get an index and a starting confidence; alignments
        // and key result actions get neither here.
        if (linkType == Constants.OKR_LINK_TYPE_OBJ_ISSUE || linkType == Constants.OKR_LINK_TYPE_OBJ_JQL) {
            params.add(new DBParam("INDEX_NO", om != null ? nextIndex(om.getID()) : 1));
            addInitialConfidence(params, om != null && isActiveStatus(om.getStatus()));
        }
        ObjectiveLinkMapping link = ao.create(ObjectiveLinkMapping.class, params.toArray(new DBParam[params.size()]));
        link = ao.get(ObjectiveLinkMapping.class, link.getID());
        // For issue links this also stores whether the issue is an epic; other link types keep
        // what was inserted.
        refreshLinkProgress(link);

        if (om != null) {
            String field = linkField(linkType, false);
            int historyType = historyTypeOf(linkType);
            ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), creator, historyType, linkKeyResultId(link), link.getID(), null);
            createHistoryItem(group, field, null, linkHistoryValue(link, om));
            if (linkType == Constants.OKR_LINK_TYPE_OBJ_OBJ) {
                // An alignment can be made from either end, and the other objective's history
                // records this one's id. Made on the child, om is the linked end and the other is
                // the parent; made on the parent, it is the other way round.
                int otherId = om.getID() == link.getSourceId().intValue() ? link.getLinkedId().intValue() : link.getSourceId().intValue();
                ObjectiveMapping other = getObjectiveMapping(Long.valueOf(otherId));
                if (other != null) {
                    group = createHistoryGroup(other.getID(), creator, historyType, null, link.getID(), null);
                    createHistoryItem(group, field, null, String.valueOf(om.getID()));
                }
            }
            // The history field constant doubles as the activity name, so the activity log can
            // tell link kinds apart, and creation from deletion.
            logObjectiveActivity(om, field, creator, jsonMessage("linkId", link.getID(), "linkedId", link.getLinkedId()));
        }
        // Issue, JQL and alignment links feed their source objective's progress, which is
        // recalculated here; key result actions feed nothing.
        recalculateFedObjective(link, creator);
        // The custom field reads only objective issue links, so only those drop the issue's cached
        // objectives.
        if (linkType == Constants.OKR_LINK_TYPE_OBJ_ISSUE) {
            issueObjectivesCache.remove(link.getLinkedId());
        }
        return TransformationUtils.transformObjectiveLink(link);
    }

    @Override
    public ObjectiveLink retrieveObjectiveLink(Long objectiveLinkId) {
        return objectiveLinkId != null ? TransformationUtils.transformObjectiveLink(ao.get(ObjectiveLinkMapping.class, objectiveLinkId)) : null;
    }

    /**
     * Saves the link's weightage (and title or JQL when given) and recalculates the objective it
     * feeds.
     */
    @Override
    public void updateObjectiveLink(ObjectiveLink objectiveLink) {
        ObjectiveLinkMapping link = objectiveLink.getId() != null ? ao.get(ObjectiveLinkMapping.class, objectiveLink.getId()) : null;
        if (link == null) {
            return;
        }
        String modifiedBy = orCurrentUser(objectiveLink.getModifiedBy());
        List<String[]> changes = new ArrayList<String[]>();
        // The weightage is compared by value, so resending the same weight writes nothing; a
        // stored null counts as different.
        if (objectiveLink.getWeightage() != null && (link.getWeightage() == null
                || link.getWeightage().doubleValue() != objectiveLink.getWeightage().doubleValue())) {
            changes.add(new String[] {"weightage", formatNumber(link.getWeightage()), String.valueOf(objectiveLink.getWeightage())});
            link.setWeightage(Double.valueOf(objectiveLink.getWeightage()));
        }
        if (objectiveLink.getTitle() != null && !objectiveLink.getTitle().equals(link.getTitle())) {
            changes.add(new String[] {"title", link.getTitle(), objectiveLink.getTitle()});
            link.setTitle(objectiveLink.getTitle());
        }
        // A changed JQL is run again after the save, so the link's progress matches its new query.
        boolean jqlChanged = false;
        if (objectiveLink.getJql() != null && !objectiveLink.getJql().equals(link.getJql())) {
            changes.add(new String[] {"jql", link.getJql(), objectiveLink.getJql()});
            link.setJql(objectiveLink.getJql());
            jqlChanged = true;
        }
        link.setModifiedBy(modifiedBy);
        link.setModified(now());
        link.save();
        if (jqlChanged) {
            refreshLinkProgress(link);
        }
        // The history goes on the objective the link is recorded on: the key result's objective
        // for actions, otherwise the source objective.
        ObjectiveMapping om = linkObjective(link);
        if (om != null && !changes.isEmpty()) {
            ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, historyTypeOf(link.getLinkType()),
                    linkKeyResultId(link), link.getID(), null);
            for (String[] change : changes) {
                createHistoryItem(group, change[0], change[1], change[2]);
            }
        }
        // The fed objective is recalculated even when nothing changed.
        recalculateFedObjective(link, modifiedBy);
    }

    /**
     * The issue links of the objectives in the cycle; with the second argument true, deleted links
     * too (the re-index after a cycle change needs both).
     */
    @Override
    public List<ObjectiveLink> findObjectiveIssueLinksForCycle(Long objectiveCycleId, boolean includeDeleted) {
        Query query = Query.select().alias(ObjectiveLinkMapping.class, "ol")
                .join(ObjectiveMapping.class, "ol.SOURCE_ID = om.ID")
                .alias(ObjectiveMapping.class, "om");
        // The re-index after a cycle change needs deleted links too, so it can find issues that
        // lost their objective.
        if (includeDeleted) {
            query.where("ol.LINK_TYPE = ? AND om.OBJECTIVE_CYCLE_ID = ?", Constants.OKR_LINK_TYPE_OBJ_ISSUE, objectiveCycleId.intValue());
        } else {
            query.where("ol.LINK_TYPE = ? AND om.OBJECTIVE_CYCLE_ID = ? AND ol.IS_DELETED = ?", Constants.OKR_LINK_TYPE_OBJ_ISSUE, objectiveCycleId.intValue(), Boolean.FALSE);
        }
        return new ArrayList<ObjectiveLink>(TransformationUtils.transformObjectiveLinkCollection(Lists.newArrayList(ao.find(ObjectiveLinkMapping.class, query))));
    }

    /**
     * Links of one type made on the objective (its id as source). The callers pass (objectiveId,
     * linkType, includeDeleted).
     */
    @Override
    public List<ObjectiveLink> findObjectiveLinks(Long objectiveId, int linkType, boolean includeDeleted) {
        // Links are returned oldest first. The link type is matched as given, and the source row
        // itself is not checked.
        ObjectiveLinkMapping[] links = includeDeleted
                ? findLinks("SOURCE_ID = ? AND LINK_TYPE = ?", objectiveId, linkType)
                : findLinks("SOURCE_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", objectiveId, linkType, Boolean.FALSE);
        return new ArrayList<ObjectiveLink>(TransformationUtils.transformObjectiveLinkCollection(Lists.newArrayList(links)));
    }

    /**
     * Marks the link deleted (the callers pass (link, objectiveId, modifiedBy)), records it on the
     * objective and recalculates the objective the link fed.
     */
    @Override
    public void deleteObjectiveLink(ObjectiveLink objectiveLink, Long objectiveId, String requestedBy) {
        final String modifiedBy = orCurrentUser(requestedBy);
        ObjectiveLinkMapping link = objectiveLink != null && objectiveLink.getId() != null ? ao.get(ObjectiveLinkMapping.class, objectiveLink.getId()) : null;
        // A missing or already deleted link is ignored, so deleting twice writes a single history
        // entry.
        if (link == null || Boolean.TRUE.equals(link.getIsDeleted())) {
            return;
        }
        // The link is marked deleted first, so the recalculation below no longer counts it.
        markDeleted(link, modifiedBy);
        // The objective passed in wins; without one, the link's own objective is used (the key
        // result's objective for actions).
        ObjectiveMapping om = objectiveId != null ? getObjectiveMapping(objectiveId) : linkObjective(link);
        if (om != null) {
            String field = linkField(link.getLinkType(), true);
            ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), modifiedBy, historyTypeOf(link.getLinkType()),
                    linkKeyResultId(link), link.getID(), null);
            createHistoryItem(group, field, null, linkHistoryValue(link, om));
            logObjectiveActivity(om, field, modifiedBy, jsonMessage("linkId", link.getID(), "linkedId", link.getLinkedId()));
        }
        recalculateFedObjective(link, modifiedBy);
        // Only objective issue links appear in the issue custom field, so only those clear its
        // cache entry.
        if (link.getLinkType() == Constants.OKR_LINK_TYPE_OBJ_ISSUE) {
            issueObjectivesCache.remove(link.getLinkedId());
        }
    }

    /**
     * Adds links to the objective. The callers pass (objective, setIssueLinks, setAlignments,
     * setMoved, setCloned, setCarryForward): issue and JQL links (with the linked issue, the user's
     * browse permission and the objective as source), alignments both ways (with the other
     * objective), moved links (with the old and new cycle), cloned and carried forward links.
     */
    @Override
    public Objective setObjectiveLinks(Objective objectiveData, boolean setIssueLinks, boolean setAlignments,
            boolean setMoved, boolean setCloned, boolean setCarryForward) {
        if (objectiveData == null || objectiveData.getID() == null) {
            return objectiveData;
        }
        Long id = objectiveData.getID();
        if (setIssueLinks) {
            setIssueLinks(objectiveData);
        }
        if (setAlignments) {
            // Parents are the sources of live alignments that point at this objective; deleted
            // parents are left out.
            List<ObjectiveLink> parents = new ArrayList<ObjectiveLink>();
            for (ObjectiveLinkMapping lm : findLinks("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", id, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
                ObjectiveMapping parent = getObjectiveMapping(lm.getSourceId());
                if (parent != null && !Boolean.TRUE.equals(parent.getIsDeleted())) {
                    ObjectiveLink link = TransformationUtils.transformObjectiveLink(lm);
                    link.setSourceObject(TransformationUtils.transformOnlyObjectiveEntity(parent));
                    link.setLinkedObject(objectiveData);
                    parents.add(link);
                }
            }
            objectiveData.setParentObjectiveAlignments(parents);
            if (!parents.isEmpty()) {
                // The first parent in link id order becomes parentObjectiveId.
                objectiveData.setParentObjectiveId(parents.get(0).getSourceId());
            }
            setChildAlignments(objectiveData);
        }
        if (setMoved) {
            List<ObjectiveLink> moved = new ArrayList<ObjectiveLink>();
            // Moved links are found by SOURCE_OKR_ID because their source and linked ids are cycle
            // ids; those ids are loaded as cycles, giving the "from" and "to" of each move.
            for (ObjectiveLinkMapping lm : findLinks("SOURCE_OKR_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", id, Constants.OKR_LINK_TYPE_OBJ_MOVED, Boolean.FALSE)) {
                ObjectiveLink link = TransformationUtils.transformObjectiveLink(lm);
                link.setSourceObject(TransformationUtils.transformObjectiveCycle(ao.get(ObjectiveCycleMapping.class, lm.getSourceId().intValue())));
                link.setLinkedObject(TransformationUtils.transformObjectiveCycle(ao.get(ObjectiveCycleMapping.class, lm.getLinkedId().intValue())));
                moved.add(link);
            }
            objectiveData.setMovedLinks(moved);
        }
        if (setCloned) {
            // "From" links have this objective as the copy (LINKED_ID) and "to" links have it as
            // the original (SOURCE_ID); the same holds for carried forward links.
            objectiveData.setCloneFromLinks(transformLinks(findLinks("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", id, Constants.OKR_LINK_TYPE_OBJ_CLONED, Boolean.FALSE)));
            objectiveData.setCloneToLinks(transformLinks(findLinks("SOURCE_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", id, Constants.OKR_LINK_TYPE_OBJ_CLONED, Boolean.FALSE)));
        }
        if (setCarryForward) {
            objectiveData.setCarryForwardFromLinks(transformLinks(findLinks("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", id, Constants.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD, Boolean.FALSE)));
            objectiveData.setCarryForwardToLinks(transformLinks(findLinks("SOURCE_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", id, Constants.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD, Boolean.FALSE)));
        }
        return objectiveData;
    }

    /**
     * Links of one type to an entity (the callers pass (linkedId, linkType)), not deleted, each
     * with its source: the objective for objective links, the key result for key result actions.
     * Links whose source is deleted are left out.
     */
    @Override
    public List<ObjectiveLink> findObjectiveLinksByLinkedId(Long linkedId, int linkType) {
        List<ObjectiveLink> result = new ArrayList<ObjectiveLink>();
        for (ObjectiveLinkMapping lm : findLinks("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", linkedId, linkType, Boolean.FALSE)) {
            ObjectiveLink link = TransformationUtils.transformObjectiveLink(lm);
            // A key result action's source id is a key result. Actions of deleted key results, or
            // of key results on deleted objectives, are left out.
            if (linkType == Constants.OKR_LINK_TYPE_KR_ISSUE || linkType == Constants.OKR_LINK_TYPE_KR_JQL) {
                ObjectiveKeyResultMapping kr = ao.get(ObjectiveKeyResultMapping.class, lm.getSourceId().intValue());
                if (kr == null || Boolean.TRUE.equals(kr.getIsDeleted()) || Boolean.TRUE.equals(kr.getObjective().getIsDeleted())) {
                    continue;
                }
                link.setSourceObject(TransformationUtils.transformObjectiveKeyResult(kr, TransformationUtils.transformOnlyObjectiveEntity(kr.getObjective())));
            } else if (linkType != Constants.OKR_LINK_TYPE_OBJ_MOVED) {
                ObjectiveMapping om = getObjectiveMapping(lm.getSourceId());
                if (om == null || Boolean.TRUE.equals(om.getIsDeleted())) {
                    continue;
                }
                link.setSourceObject(TransformationUtils.transformOnlyObjectiveEntity(om));
            }
            result.add(link);
        }
        return result;
    }

    /**
     * Whether a link of the type already joins source and linked id.
     */
    @Override
    public boolean isObjectiveLinkExists(int linkType, long sourceId, long targetId) {
        // Only live links count, so a link deleted earlier can be created again.
        return ao.count(ObjectiveLinkMapping.class, Query.select().where("LINK_TYPE = ? AND SOURCE_ID = ? AND LINKED_ID = ? AND IS_DELETED = ?",
                linkType, sourceId, targetId, Boolean.FALSE)) > 0;
    }

    /**
     * Whether the source already has a JQL link of the type with the same query.
     */
    @Override
    public boolean isJqlLinkExists(int linkType, long sourceId, String jql) {
        // The JQL is compared as exact text, so the same query written with other spacing or case
        // counts as a new one.
        return ao.count(ObjectiveLinkMapping.class, Query.select().where("LINK_TYPE = ? AND SOURCE_ID = ? AND JQL = ? AND IS_DELETED = ?",
                linkType, sourceId, jql, Boolean.FALSE)) > 0;
    }

    /**
     * The values of the issue's objective custom field: one per objective the issue is linked to
     * (issue link of type 1), showing the attribute the field is set to (the third argument,
     * "name" when blank) and visible when the user may view the objective.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public List<ObjectiveTransport> findObjForIssueCustomFields(User user, Long issueId, String custAttrKey) {
        // The attribute only tells each transport what to show; "name" is the default when none is
        // set.
        final String attribute = StringUtils.isNotBlank(custAttrKey) ? custAttrKey : "name";
        List<ObjectiveTransport> values = new ArrayList<ObjectiveTransport>();
        if (issueId == null) {
            return values;
        }
        // The cached list is shared by all users, so visibility is worked out below on each call
        // rather than cached.
        List<Objective> objectives = issueObjectivesCache.get(issueId);
        for (Objective obj : emptyIfNull(objectives)) {
            Long cycleId = obj.getObjectiveCycle() != null ? obj.getObjectiveCycle().getId() : null;
            // The loader joins the cycle with an inner join, so cached objectives always have a
            // cycle; the empty name only guards the null case.
            String cycleName = obj.getObjectiveCycle() != null ? obj.getObjectiveCycle().getTitle() : "";
            Integer cycleStatus = obj.getObjectiveCycle() != null ? obj.getObjectiveCycle().getStatus() : null;
            // The level label is looked up per objective from its type, through an i18n key that
            // ends in the type number.
            ObjectiveTransport transport = new ObjectiveTransport(obj.getID(), obj.getTitle(), obj.getType(),
                    i18n.getText("upraise.obj.level." + obj.getType()), obj.getStartDate(), DateFormatter.formatDate(obj.getStartDate()),
                    obj.getDueDate(), DateFormatter.formatDate(obj.getDueDate()), obj.getProgressPercent(), obj.getStatus(),
                    cycleId, cycleName, cycleStatus, attribute);
            transport.setVisible(user != null && OkrPermission.hasViewObjectivePermission(user, obj));
            values.add(transport);
        }
        // Sorted by ObjectiveTransport's own ordering before being returned.
        Collections.sort(values);
        return values;
    }

    /**
     * After an issue changed: the progress of every issue link and key result action on it, and
     * of every epic link whose epic holds the issue, is taken from Jira again, and the objectives
     * fed by changed links are recalculated.
     */
    @Override
    public void updateObjectivesOnIssueUpdate(Issue issue) {
        if (issue == null) {
            return;
        }
        // A set of links in insertion order, so a link found by both queries is refreshed only
        // once.
        Set<ObjectiveLinkMapping> links = new LinkedHashSet<ObjectiveLinkMapping>();
        links.addAll(java.util.Arrays.asList(findLinks("LINKED_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                issue.getId(), Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_KR_ISSUE, Boolean.FALSE)));
        // Every live epic link in the instance is checked, with a Jira lookup per epic to see
        // whether it holds the changed issue, so the cost grows with the number of epic links.
        for (ObjectiveLinkMapping epicLink : findLinks("IS_EPIC = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                Boolean.TRUE, Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_KR_ISSUE, Boolean.FALSE)) {
            // The epic's own link is already in the set from the first query, so it is not checked
            // for holding itself.
            if (!epicLink.getLinkedId().equals(issue.getId()) && epicHolds(epicLink.getLinkedId(), issue)) {
                links.add(epicLink);
            }
        }
        refreshLinksAndObjectives(links);
        // The entry is dropped even when no link changed, since the issue change may affect what
        // the custom field shows.
        issueObjectivesCache.remove(issue.getId());
    }

    /**
     * After an issue was deleted: its issue links and key result actions are marked deleted (by
     * the system) and the objectives they fed are recalculated.
     */
    @Override
    public void updateObjectivesOnIssueDelete(Issue issue, long fallbackIssueId) {
        // The fallback id is used when the issue object, or its id, is gone by the time the event
        // is handled.
        final long issueId = issue != null && issue.getId() != null ? issue.getId() : fallbackIssueId;
        Set<Integer> objectives = new LinkedHashSet<Integer>();
        for (ObjectiveLinkMapping link : findLinks("LINKED_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                issueId, Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_KR_ISSUE, Boolean.FALSE)) {
            // Links are marked deleted as the system user, and each gets a history item whose
            // value is the deleted issue's id.
            markDeleted(link, Constants.SYSTEM);
            ObjectiveMapping om = linkObjective(link);
            if (om != null) {
                ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), Constants.SYSTEM, historyTypeOf(link.getLinkType()),
                        linkKeyResultId(link), link.getID(), null);
                createHistoryItem(group, linkField(link.getLinkType(), true), null, String.valueOf(issueId));
                // Only objective issue links feed progress, so only their objectives are
                // recalculated; deleted key result actions leave progress as it was.
                if (link.getLinkType() == Constants.OKR_LINK_TYPE_OBJ_ISSUE) {
                    objectives.add(om.getID());
                }
            }
        }
        // Recalculation runs after every link is marked, so each objective is worked out once,
        // without any of the deleted issue's links.
        for (Integer objId : objectives) {
            ObjectiveMapping om = ao.get(ObjectiveMapping.class, objId);
            recalculateProgress(om, Constants.SYSTEM, new HashSet<Integer>());
            publishUpdate(objId);
        }
        issueObjectivesCache.remove(issueId);
    }

    /**
     * Recalculates the progress of every objective that is not deleted from its key results,
     * links and aligned objectives.
     */
    @Override
    public void updateObjectiveProgress() {
        // Each objective starts a fresh walk, so in one run a parent may be recalculated several
        // times, once for each child whose progress changes.
        forEachObjective(om -> recalculateProgress(om, Constants.SYSTEM, new HashSet<Integer>()));
    }

    /**
     * Takes the progress of every issue link and key result action from Jira again and
     * recalculates the objectives fed by changed links.
     */
    @Override
    public void updateObjectiveProgressHavingIssueLinks() {
        refreshLinksAndObjectives(java.util.Arrays.asList(findLinks("LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_KR_ISSUE, Boolean.FALSE)));
    }

    /**
     * Takes the progress of every epic link from Jira again (an epic's progress depends on the
     * issues in it) and recalculates the objectives fed by changed links.
     */
    @Override
    public void updateObjProgressForEpicIssues() {
        refreshLinksAndObjectives(java.util.Arrays.asList(findLinks("IS_EPIC = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                Boolean.TRUE, Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_KR_ISSUE, Boolean.FALSE)));
    }

    /**
     * Sets the epic flag of every issue link by the issue's type as it is now, and takes the
     * progress of links whose flag changed from Jira again.
     */
    @Override
    public void updateObjectivesWithEpicIssueLinks() {
        // Links are only collected here; refreshLinkProgress then stores the new epic flag and the
        // progress Jira gives.
        List<ObjectiveLinkMapping> changed = new ArrayList<ObjectiveLinkMapping>();
        for (ObjectiveLinkMapping link : findLinks("LINK_TYPE IN (?, ?) AND IS_DELETED = ?", Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_KR_ISSUE, Boolean.FALSE)) {
            Issue issue = issueManager.getIssueObject(link.getLinkedId());
            boolean epic = isEpic(issue);
            // Links whose issue no longer exists are skipped; the flag is compared with the issue
            // type as it is now.
            if (issue != null && epic != Boolean.TRUE.equals(link.getIsEpic())) {
                changed.add(link);
            }
        }
        refreshLinksAndObjectives(changed);
    }

    /**
     * The progress calculation settings changed: every issue link takes its progress again.
     */
    @Override
    public void updateObjectivesOnProgressSettingChange() {
        updateObjectiveProgressHavingIssueLinks();
    }

    /**
     * Sets the objective's progress to the given value, or, when the value is blank, works it out
     * from its key results, links and aligned objectives; with calculateParent the objectives it
     * contributes to are recalculated too.
     */
    @Override
    public void updateProgress(Long objectiveId, String progress, boolean calculateParent) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        if (om == null) {
            return;
        }
        // The signed-in user's key, or the system user when no one is signed in, as in scheduled
        // jobs.
        String modifiedBy = currentUserKey() != null ? currentUserKey() : Constants.SYSTEM;
        // A numeric text is clamped and rounded as in a check-in, so "150" gives 100. Anything
        // else, including a blank or null, means "work it out".
        if (NumberUtils.isNumber(progress)) {
            setObjectiveProgress(om, Util.round(Math.max(0d, Math.min(100d, NumberUtils.toDouble(progress))), 2), modifiedBy);
        } else {
            // With no key result, link or child carrying weight, the computed value is null and
            // the stored progress is kept.
            Double computed = computeProgress(om);
            if (computed != null) {
                setObjectiveProgress(om, computed, modifiedBy);
            }
        }
        if (calculateParent) {
            // The objective itself is in the visited set, so the parents are recalculated without
            // replacing the value just stored.
            recalculateParents(om.getID(), modifiedBy, new HashSet<Integer>(Collections.singleton(om.getID())));
        }
        // Published even when nothing changed.
        publishUpdate(om.getID());
    }

    /**
     * Runs the JQL link's search again and stores its progress; an objective's JQL link (type 6)
     * then recalculates the objective.
     */
    @Override
    public void updateJqlLinkProgress(long id) {
        ObjectiveLinkMapping link = ao.get(ObjectiveLinkMapping.class, id);
        if (link == null || Boolean.TRUE.equals(link.getIsDeleted())) {
            return;
        }
        // refreshLinksAndObjectives recalculates the source objective only for objective JQL links
        // (type 6); a key result's JQL action feeds no progress.
        refreshLinksAndObjectives(Collections.singletonList(link));
    }

    /**
     * Runs every JQL link's search again (objective links and key result actions).
     */
    @Override
    public void updateAllJqlLinksProgress() {
        refreshLinksAndObjectives(java.util.Arrays.asList(findLinks("LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                Constants.OKR_LINK_TYPE_OBJ_JQL, Constants.OKR_LINK_TYPE_KR_JQL, Boolean.FALSE)));
    }

    /**
     * A metric key result with automatic progress (mode 1) takes its current value from its
     * progress configuration: the JQL search's issue count, or the sum or average of the
     * configured field over the issues found. A changed value is recorded and the objective is
     * recalculated.
     */
    @Override
    public void updateMetricProgress(long id) {
        ObjectiveKeyResultMapping kr = ao.get(ObjectiveKeyResultMapping.class, (int) id);
        // Only live metric key results in automatic mode are refreshed; anything else returns
        // without writing.
        if (kr == null || Boolean.TRUE.equals(kr.getIsDeleted()) || kr.getType() == null || kr.getType() != Constants.OBJ_KEY_RESULT_TYPE_KPI
                || kr.getProgressCalMode() == null || kr.getProgressCalMode() != Constants.PROGRESS_CALCULATION_MODE_AUTOMATIC) {
            return;
        }
        ObjectiveKRProgressConfigMapping[] configs = kr.getObjectiveKRProgressConfig();
        if (configs == null || configs.length == 0) {
            return;
        }
        // With several configurations, the last one in the array is used.
        ObjectiveKRProgressConfigMapping config = configs[configs.length - 1];
        // Null when the JQL cannot be run or the configured field is unknown; the key result then
        // keeps its value.
        Double value = metricValue(config);
        if (value == null) {
            return;
        }
        // The value is rounded before the comparison, so a value that differs only beyond two
        // decimals writes no history.
        value = Util.round(value, 2);
        if (kr.getCurrentValue() != null && kr.getCurrentValue().doubleValue() == value.doubleValue()) {
            return;
        }
        ObjectiveMapping om = kr.getObjective();
        ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), Constants.SYSTEM, Constants.HISTORY_TYPE_OBJECTIVE_KEY_RESULT, kr.getID(), null, null);
        createHistoryItem(group, FIELD_CURRENT_VALUE, formatNumber(kr.getCurrentValue()), formatNumber(value));
        kr.setCurrentValue(value);
        // The refresh counts as a punch-in of the key result, but no activity is logged for it.
        kr.setPunchedIn(now());
        kr.save();
        refreshKeyResultConfidence(kr, om);
        recalculateProgress(om, Constants.SYSTEM, new HashSet<Integer>());
        publishUpdate(om.getID());
    }

    /**
     * updateMetricProgress for every metric key result with automatic progress.
     */
    @Override
    public void updateAllMetricProgress() {
        for (ObjectiveKeyResultMapping kr : ao.find(ObjectiveKeyResultMapping.class, Query.select()
                .where("TYPE = ? AND PROGRESS_CAL_MODE = ? AND IS_DELETED = ?", Constants.OBJ_KEY_RESULT_TYPE_KPI,
                        Constants.PROGRESS_CALCULATION_MODE_AUTOMATIC, Boolean.FALSE))) {
            try {
                // Each key result is refreshed on its own; a failure is logged and the others go
                // on.
                updateMetricProgress(kr.getID());
            } catch (RuntimeException e) {
                log.error("Failed to update the progress of metric key result " + kr.getID(), e);
            }
        }
    }

    /* ---- key result progress configuration ---- */

    /**
     * The configuration with its key result (id and objective id) and the name of its field.
     */
    @Override
    public ObjectiveKRProgressConfig retrieveObjectiveKRProgressConfig(final long okrId) {
        ObjectiveKRProgressConfig config = runReadOnly(new ConnectionCallback<ObjectiveKRProgressConfig>() {
            @Override
            public ObjectiveKRProgressConfig execute(Connection connection) {
                try {
                    // Read through JdbcQuery with the builder's list fields; the audit fields are
                    // filled in from the entity afterwards.
                    JdbcQuery query = new JdbcQuery(connection, ao, StringUtils.join(ObjectiveKRProgressConfigBuilder.LIST_VIEW_FIELDS, ","), false);
                    query.alias(ObjectiveKRProgressConfigMapping.class, "cfg").alias(ObjectiveKeyResultMapping.class, "okr");
                    // The inner join leaves out configurations whose key result row is gone.
                    query.join(ObjectiveKeyResultMapping.class, "okr.ID = cfg.OBJECTIVE_KEY_RESULT_ID", "INNER");
                    // okrId is the configuration's own id, not the key result's.
                    query.where("cfg.ID = ?", (int) okrId);
                    List<ObjectiveKRProgressConfig> rows = readRows(connection, query, query.getSql(ObjectiveKRProgressConfigMapping.class),
                            ObjectiveKRProgressConfigBuilder::buildKRProgressConfigWithListViewFields);
                    return rows.isEmpty() ? null : rows.get(0);
                } catch (SQLException e) {
                    log.error("Failed to read key result progress configuration " + okrId, e);
                }
                return null;
            }
        });
        if (config != null) {
            // A second read through Active Objects fills in the creator, modifier and times on the
            // result.
            ObjectiveKRProgressConfigMapping mapping = ao.get(ObjectiveKRProgressConfigMapping.class, (int) okrId);
            config.setCreator(mapping.getCreator());
            config.setModifiedBy(mapping.getModifiedBy());
            config.setCreated(mapping.getCreated());
            config.setModified(mapping.getModified());
            setConfigFieldNames(Collections.singletonList(config));
        }
        return config;
    }

    /**
     * Stores a progress configuration of a metric key result.
     */
    @Override
    public ObjectiveKRProgressConfig createObjectiveKRProgressConfig(ObjectiveKRProgressConfig keyResultProgressConfig) {
        ObjectiveKeyResult okr = keyResultProgressConfig.getObjectiveKeyResult();
        ObjectiveKeyResultMapping kr = okr != null ? getKeyResultMapping(okr.getID()) : null;
        if (kr == null) {
            return null;
        }
        Timestamp now = now();
        String creator = orCurrentUser(keyResultProgressConfig.getCreator());
        // The configuration is stored as given, without checking the key result's type or running
        // the JQL. A metric value is only taken on the next updateMetricProgress.
        ObjectiveKRProgressConfigMapping mapping = ao.create(ObjectiveKRProgressConfigMapping.class,
                new DBParam("OBJECTIVE_KEY_RESULT_ID", kr.getID()),
                new DBParam("AGGR_FUNCTION", keyResultProgressConfig.getAggrFunction()),
                new DBParam("FIELD", keyResultProgressConfig.getField()),
                new DBParam("JQL", keyResultProgressConfig.getJql()),
                new DBParam("CREATOR", creator),
                new DBParam("MODIFIED_BY", StringUtils.isNotBlank(keyResultProgressConfig.getModifiedBy()) ? keyResultProgressConfig.getModifiedBy() : creator),
                new DBParam("CREATED", now),
                new DBParam("MODIFIED", now));
        // The history group is tied to the key result, with the new JQL as the item's value.
        ObjectiveHistoryGroupMapping group = createHistoryGroup(kr.getObjective().getID(), creator, Constants.HISTORY_TYPE_KR_PROG_CONFIG, kr.getID(), null, null);
        createHistoryItem(group, "progressConfig", null, keyResultProgressConfig.getJql());
        ObjectiveKRProgressConfig created = TransformationUtils.transformObjectiveKRProgressConfig(ao.get(ObjectiveKRProgressConfigMapping.class, mapping.getID()));
        created.setObjectiveKeyResult(okr);
        return created;
    }

    /**
     * Saves the function, field and JQL of a progress configuration.
     */
    @Override
    public ObjectiveKRProgressConfig updateObjectiveKRProgressConfig(ObjectiveKRProgressConfig keyResultProgressConfig, String requestedBy) {
        final String modifiedBy = orCurrentUser(requestedBy);
        // A missing id or row returns null.
        ObjectiveKRProgressConfigMapping mapping = keyResultProgressConfig.getID() != null
                ? ao.get(ObjectiveKRProgressConfigMapping.class, keyResultProgressConfig.getID().intValue()) : null;
        if (mapping == null) {
            return null;
        }
        String oldJql = mapping.getJql();
        // Function, field and JQL are overwritten as sent, so a null clears them. The history item
        // shows the old and new JQL even when the JQL did not change.
        mapping.setAggrFunction(keyResultProgressConfig.getAggrFunction());
        mapping.setField(keyResultProgressConfig.getField());
        mapping.setJql(keyResultProgressConfig.getJql());
        mapping.setModifiedBy(modifiedBy);
        mapping.setModified(now());
        mapping.save();
        ObjectiveKeyResultMapping kr = mapping.getObjectiveKeyResult();
        ObjectiveHistoryGroupMapping group = createHistoryGroup(kr.getObjective().getID(), modifiedBy, Constants.HISTORY_TYPE_KR_PROG_CONFIG, kr.getID(), null, null);
        createHistoryItem(group, "progressConfig", oldJql, mapping.getJql());
        ObjectiveKRProgressConfig updated = TransformationUtils.transformObjectiveKRProgressConfig(mapping);
        updated.setObjectiveKeyResult(keyResultProgressConfig.getObjectiveKeyResult());
        return updated;
    }

    /**
     * Removes a progress configuration.
     */
    @Override
    public void deleteObjectiveKRProgressConfig(ObjectiveKRProgressConfig keyResultProgressConfig) {
        ObjectiveKRProgressConfigMapping mapping = keyResultProgressConfig != null && keyResultProgressConfig.getID() != null
                ? ao.get(ObjectiveKRProgressConfigMapping.class, keyResultProgressConfig.getID().intValue()) : null;
        if (mapping == null) {
            return;
        }
        ObjectiveKeyResultMapping kr = mapping.getObjectiveKeyResult();
        String modifiedBy = currentUserKey() != null ? currentUserKey() : Constants.SYSTEM;
        // The history item is written before the delete, while the JQL can still be read from the
        // row.
        ObjectiveHistoryGroupMapping group = createHistoryGroup(kr.getObjective().getID(), modifiedBy, Constants.HISTORY_TYPE_KR_PROG_CONFIG, kr.getID(), null, null);
        createHistoryItem(group, "progressConfig", mapping.getJql(), null);
        ao.delete(mapping);
    }

    /* ---- issue custom field cache ---- */

    /**
     * Forgets the cached objectives of the issues, so the custom field reads them again.
     */
    @Override
    public void invalidateIssueObjCache(Set<Issue> issues) {
        for (Issue issue : emptyIfNull(issues)) {
            // Issues without an id are skipped. The next custom field read reloads the dropped
            // entries through the loader.
            if (issue != null && issue.getId() != null) {
                issueObjectivesCache.remove(issue.getId());
            }
        }
    }

    /**
     * Loads the objectives of every linked issue into the cache.
     */
    @Override
    public void primeIssueObjectivesCache() {
        // Each linked issue is loaded once, however many objectives link to it.
        Set<Long> issueIds = new LinkedHashSet<Long>();
        for (ObjectiveLinkMapping link : findLinks("LINK_TYPE = ? AND IS_DELETED = ?", Constants.OKR_LINK_TYPE_OBJ_ISSUE, Boolean.FALSE)) {
            issueIds.add(link.getLinkedId());
        }
        for (Long issueId : issueIds) {
            // Entries are replaced outright, so a priming run also refreshes issues already
            // cached.
            issueObjectivesCache.put(issueId, loadIssueObjectives(issueId));
        }
    }

    private class IssueObjectivesCacheLoader implements CacheLoader<Long, List<Objective>> {
        @Override
        public List<Objective> load(Long issueId) {
            // The cache calls this on a miss; the returned list, empty or not, is cached until it
            // is removed or expires.
            return loadIssueObjectives(issueId);
        }
    }

    /**
     * Objectives (not deleted) with an issue link to the issue, read with
     * ObjectiveBuilder.buildIssueCustomFieldVal and completed with sharings for the visibility
     * check.
     */
    private List<Objective> loadIssueObjectives(final Long issueId) {
        List<Objective> objectives = runReadOnly(new ConnectionCallback<List<Objective>>() {
            @Override
            public List<Objective> execute(Connection connection) {
                List<Objective> list = new ArrayList<Objective>();
                try {
                    JdbcQuery query = new JdbcQuery(connection, ao, StringUtils.join(ObjectiveBuilder.OBJ_ISSUE_LINK_FIELDS, ","), false);
                    String ol = ObjectiveBuilder.OBJ_LINK_ALIAS;
                    String oc = ObjectiveBuilder.LIST_VIEW_OC_ALIAS;
                    query.alias(ObjectiveMapping.class, "om").alias(ObjectiveLinkMapping.class, ol).alias(ObjectiveCycleMapping.class, oc);
                    query.join(ObjectiveLinkMapping.class, ol + ".SOURCE_ID = om.ID", "INNER");
                    // Inner joins: the objective must have a live link to the issue and must have
                    // a cycle, so objectives without a cycle never appear in the field.
                    query.join(ObjectiveCycleMapping.class, oc + ".ID = om.OBJECTIVE_CYCLE_ID", "INNER");
                    query.where(ol + ".LINKED_ID = ? AND " + ol + ".LINK_TYPE = ? AND " + ol + ".IS_DELETED = ? AND om.IS_DELETED = ?",
                            issueId, Constants.OKR_LINK_TYPE_OBJ_ISSUE, Boolean.FALSE, Boolean.FALSE);
                    query.order("om.ID ASC");
                    list.addAll(readRows(connection, query, query.getSql(ObjectiveMapping.class), ObjectiveBuilder::buildIssueCustomFieldVal));
                } catch (SQLException e) {
                    log.error("Failed to read the objectives of issue " + issueId, e);
                }
                return list;
            }
        });
        // Each objective is read once more through Active Objects for its owner, team, unit and
        // sharings, which the permission check in findObjForIssueCustomFields needs.
        for (Objective obj : objectives) {
            ObjectiveMapping om = ao.get(ObjectiveMapping.class, obj.getID().intValue());
            obj.setOwner(om.getOwner());
            obj.setTeam(TransformationUtils.transformObjectiveTeam(om.getTeam()));
            obj.setUnit(TransformationUtils.transformUnit(om.getUnit()));
            obj.setObjectiveSharings(TransformationUtils.transformObjectiveSharingCollection(Lists.newArrayList(om.getObjectiveSharings()), obj));
            obj.setObjectiveTeamSharings(TransformationUtils.transformObjectiveTeamSharingCollection(Lists.newArrayList(om.getObjectiveTeamSharings()), obj));
        }
        return objectives;
    }

    /* ---- grades ---- */

    /**
     * Stores a grade of the objective (no key result id) or of one of its key results or links
     * and logs it as "Graded". The second argument is the grading comment, which the caller stores
     * itself.
     */
    @Override
    public ObjectiveGrade createObjectiveGrade(ObjectiveGrade grade, String comment) {
        // Each call adds a grade row without looking for an existing grade of the same item;
        // updateObjectiveGrade changes an existing one.
        ObjectiveMapping om = grade.getObjective() != null ? getObjectiveMapping(grade.getObjective().getID()) : null;
        if (om == null) {
            return null;
        }
        Timestamp now = now();
        String creator = orCurrentUser(grade.getCreator());
        ObjectiveGradeMapping mapping = ao.create(ObjectiveGradeMapping.class,
                new DBParam("CREATOR", creator),
                new DBParam("MODIFIED_BY", StringUtils.isNotBlank(grade.getModifiedBy()) ? grade.getModifiedBy() : creator),
                new DBParam("CREATED", now),
                new DBParam("MODIFIED", now),
                new DBParam("OBJECTIVE_ID", om.getID()),
                new DBParam("OKR_ID", grade.getOkrId()),
                new DBParam("OKR_TYPE", grade.getOkrType()),
                new DBParam("GRADE", grade.getGrade()));
        // The grade is logged on the graded key result when the type says key result, otherwise on
        // the objective.
        logGrade(om, grade.getOkrId(), grade.getOkrType(), grade.getGrade(), creator);
        ObjectiveGrade created = TransformationUtils.transformObjectiveGrade(ao.get(ObjectiveGradeMapping.class, mapping.getID()));
        created.setObjective(grade.getObjective());
        return created;
    }

    /**
     * Saves a new value of an existing grade and logs it as "Graded".
     */
    @Override
    public ObjectiveGrade updateObjectiveGrade(ObjectiveGrade grade, String comment) {
        // A grade without an id, or one no longer stored, is created instead of updated.
        ObjectiveGradeMapping mapping = grade.getId() != null ? ao.get(ObjectiveGradeMapping.class, grade.getId()) : null;
        if (mapping == null) {
            return createObjectiveGrade(grade, comment);
        }
        String modifiedBy = orCurrentUser(grade.getModifiedBy());
        mapping.setGrade(grade.getGrade());
        mapping.setModifiedBy(modifiedBy);
        mapping.setModified(now());
        mapping.save();
        logGrade(mapping.getObjective(), mapping.getOkrId(), mapping.getOkrType(), mapping.getGrade(), modifiedBy);
        ObjectiveGrade updated = TransformationUtils.transformObjectiveGrade(mapping);
        updated.setObjective(grade.getObjective());
        return updated;
    }

    /**
     * Removes the grades given to the objective itself (not to its key results or links).
     */
    @Override
    public Objective deleteDirectGradesOfObjective(Objective objective) {
        if (objective == null || objective.getID() == null) {
            return objective;
        }
        // Grades with no key result or link id are the objective's own; grades of key results and
        // links stay.
        ao.deleteWithSQL(ObjectiveGradeMapping.class, "OBJECTIVE_ID = ? AND OKR_ID IS NULL", objective.getID().intValue());
        return retrieveOnlyObjectiveEntity(objective.getID());
    }

    /**
     * Removes every grade of the objective and its grading comments (event 3) with their sharings.
     */
    @Override
    public Objective deleteGradesAndGradingComments(Long objectiveId) {
        ObjectiveMapping om = getObjectiveMapping(objectiveId);
        if (om == null) {
            return null;
        }
        ao.deleteWithSQL(ObjectiveGradeMapping.class, "OBJECTIVE_ID = ?", om.getID());
        for (ObjectiveCommentMapping comment : ao.find(ObjectiveCommentMapping.class, Query.select()
                .where("OBJECTIVE_ID = ? AND EVENT = ?", om.getID(), Constants.OBJ_COMMENT_EVENT_GRADE))) {
            // History groups that point at the comment are detached first, then the comment's
            // sharings are deleted, then the comment itself, so no row is left pointing at a
            // deleted one.
            for (ObjectiveHistoryGroupMapping group : ao.find(ObjectiveHistoryGroupMapping.class, Query.select()
                    .where("OBJECTIVE_COMMENT_MAPPING_ID = ?", comment.getID()))) {
                group.setObjectiveCommentMapping(null);
                group.save();
            }
            for (CommentSharingMapping sharing : comment.getCommentSharing()) {
                ao.delete(sharing);
            }
            ao.delete(comment);
        }
        return retrieveOnlyObjectiveEntity(objectiveId);
    }

    /* =========================================================================================
     * search, lists, dashboards and charts
     * ========================================================================================= */

    /**
     * One page of the objectives that match the filter and that the filter's user (the signed-in
     * user when the filter names none) may view. The first argument is not used: every caller
     * passes null. Without a page size all matches are returned. Unless the filter asks for
     * lighter objects, each objective comes with its key results, issue and JQL links, labels and
     * the grades, comments, owner teams and parent alignments its columns show.
     */
    @Override
    public ObjectiveSearchResult findAllObjectives(Long cycleId, ObjectiveSearchFilter searchFilter) {
        // A null filter searches with the defaults of a new ObjectiveSearchFilter.
        ObjectiveSearchFilter filter = searchFilter != null ? searchFilter : new ObjectiveSearchFilter();
        // No user means no results, because searchVisibleObjectives returns an empty list without
        // one.
        User user = filterUser(filter);
        List<Objective> visible = searchVisibleObjectives(filter, user);
        int total = visible.size();
        Integer pageSize = filter.getPageSize() != null && filter.getPageSize() > 0 ? filter.getPageSize() : null;
        // The start offset applies only with a page size, and a negative start is read as 0.
        int startAt = pageSize != null && filter.getStartAt() != null ? Math.max(0, filter.getStartAt()) : 0;
        List<Objective> page = pageSize != null ? pageOf(visible, startAt, pageSize) : visible;
        // Lighter objects keep the rows as read and only get full confidence statuses and units;
        // full objects also get key results, links and the column details.
        if (!filter.isTransformLighterObject()) {
            fillListDetails(page, filter);
        } else {
            fillConfidenceAndUnits(page);
        }
        // The page number is derived from the offset: start 40 with size 20 is page 3, and so is
        // start 45.
        Integer pageNumber = pageSize != null ? Integer.valueOf(startAt / pageSize + 1) : Integer.valueOf(1);
        // Without a page size the reported size is the total, at least 1.
        return new ObjectiveSearchResult(filter, pageNumber, startAt, pageSize != null ? pageSize : Integer.valueOf(Math.max(total, 1)),
                total, page);
    }

    /**
     * Objectives that are not deleted, of one type (the callers pass (type, statuses); 0 is every
     * type) and, when statuses are given, in one of those statuses.
     */
    @Override
    public List<Objective> findAllNonDeletedObjectives(int type, Set<Integer> statuses) {
        StringBuilder where = new StringBuilder("IS_DELETED = ?");
        List<Object> params = new ArrayList<Object>();
        params.add(Boolean.FALSE);
        // Type 0 or less means every type.
        if (type > 0) {
            where.append(" AND TYPE = ?");
            params.add(type);
        }
        if (statuses != null && !statuses.isEmpty()) {
            // An empty status set is treated like null, so no status filter is added.
            appendIn(where, params, "STATUS", new ArrayList<Object>(statuses), false);
        }
        ObjectiveMapping[] mappings = ao.find(ObjectiveMapping.class, Query.select().where(where.toString(), params.toArray()).order("ID ASC"));
        return TransformationUtils.transformObjectiveCollectionOnlyObjEntity(Lists.newArrayList(mappings));
    }

    /**
     * The top level of the hierarchy view, by title: the objectives of an owner, of a team, of a
     * unit (those that contribute to nothing), or the company objectives that contribute to
     * nothing, in the filter's statuses and cycles. The callers pass (filter, siblingObjectiveId,
     * pageSize, direction): at most pageSize objectives, the first ones without a sibling, else
     * the ones left ("left") or right of the sibling together with the sibling itself.
     */
    @Override
    public List<Objective> findHierarchyViewObjectives(final ObjectiveTreeSearchFilter filter, Long siblingId, int pageSize, String direction) {
        List<Objective> objectives = runReadOnly(new ConnectionCallback<List<Objective>>() {
            @Override
            public List<Objective> execute(Connection connection) {
                try {
                    StringBuilder where = new StringBuilder("om.IS_DELETED = ?");
                    List<Object> params = new ArrayList<Object>();
                    params.add(Boolean.FALSE);
                    Map<String, String> subqueries = new LinkedHashMap<String, String>();
                    // When searching by owner, every objective of the owner is a top-level node,
                    // aligned ones included.
                    if ("owner".equals(filter.getSearchBy())) {
                        where.append(" AND om.OWNER = ?");
                        params.add(filter.getOwner());
                    } else if ("team".equals(filter.getSearchBy())) {
                        where.append(" AND om.TYPE = ? AND om.TEAM_ID = ?");
                        // When searching by team, only that team's team objectives are listed,
                        // aligned ones included.
                        params.add(Constants.OBJ_TYPE_TEAM);
                        params.add(filter.getTeamId());
                    } else {
                        // When searching by unit, or by default for company objectives, only
                        // objectives that contribute to nothing are roots; aligned ones appear
                        // under their parents instead.
                        if ("unit".equals(filter.getSearchBy())) {
                            where.append(" AND om.UNIT_ID = ?");
                            params.add(filter.getUnitId());
                        } else {
                            where.append(" AND om.TYPE = ?");
                            params.add(Constants.OBJ_TYPE_COMPANY);
                        }
                        // The subquery lists every objective that is the child of a live
                        // alignment. Its SQL replaces the placeholder after rendering.
                        JdbcQuery parents = new JdbcQuery(connection, ao, "pl.LINKED_ID", false);
                        parents.from(ObjectiveLinkMapping.class).alias(ObjectiveLinkMapping.class, "pl")
                                .where("pl.LINK_TYPE = ? AND pl.IS_DELETED = ?", Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE);
                        subqueries.put("$PARENT_LINKS$", parents.getSql(ObjectiveLinkMapping.class));
                        where.append(" AND om.ID NOT IN ($PARENT_LINKS$)");
                        // The subquery's two values are added at the point where its placeholder
                        // sits in the text, because the statement binds values in text order.
                        params.add(Constants.OKR_LINK_TYPE_OBJ_OBJ);
                        params.add(Boolean.FALSE);
                    }
                    if (filter.getStatuses() != null && filter.getStatuses().length > 0) {
                        appendIn(where, params, "om.STATUS", toIntegers(filter.getStatuses()), false);
                    }
                    if (filter.getCycleIds() != null && filter.getCycleIds().length > 0) {
                        appendIn(where, params, "om.OBJECTIVE_CYCLE_ID", toIntegers(filter.getCycleIds()), false);
                    }
                    return queryObjectiveRows(connection, where.toString(), params, subqueries, "om.ID ASC");
                } catch (SQLException e) {
                    log.error("Failed to find the hierarchy view objectives for " + filter, e);
                    return new ArrayList<Objective>();
                }
            }
        });
        // Sorted in memory by title, ignoring case, with the id deciding between equal titles,
        // since the SQL orders by id.
        Collections.sort(objectives, new Comparator<Objective>() {
            @Override
            public int compare(Objective o1, Objective o2) {
                int c = StringUtils.defaultString(o1.getTitle()).compareToIgnoreCase(StringUtils.defaultString(o2.getTitle()));
                return c != 0 ? c : o1.getID().compareTo(o2.getID());
            }
        });
        // A page size of 0 or less returns every objective.
        int size = pageSize > 0 ? pageSize : objectives.size();
        int index = -1;
        if (siblingId != null) {
            for (int i = 0; i < objectives.size(); i++) {
                if (objectives.get(i).getID().equals(siblingId)) {
                    index = i;
                    break;
                }
            }
        }
        List<Objective> page;
        // Without a sibling, or when the sibling is not among the results, the first page is
        // returned.
        if (index < 0) {
            page = pageOf(objectives, 0, size);
        } else if ("left".equals(direction)) {
            int from = Math.max(0, index - size);
            page = new ArrayList<Objective>(objectives.subList(from, index + 1));
        } else {
            // Any other direction returns the sibling and up to pageSize objectives after it:
            // index 12 with size 5 gives indexes 12 to 17.
            page = new ArrayList<Objective>(objectives.subList(index, Math.min(objectives.size(), index + size + 1)));
        }
        fillConfidenceAndUnits(page);
        fillSharings(page);
        fillTeamLevels(page);
        return page;
    }

    /**
     * Objectives that are not deleted: all of them for 0, else those of the type (1 company, 2
     * team, 3 individual).
     */
    @Override
    public int totalObjectives(int type) {
        // Types outside company to individual, such as 0, count every objective that is not
        // deleted.
        if (type >= Constants.OBJ_TYPE_COMPANY && type <= Constants.OBJ_TYPE_INDIVIDUAL) {
            return ao.count(ObjectiveMapping.class, Query.select().where("IS_DELETED = ? AND TYPE = ?", Boolean.FALSE, type));
        }
        return ao.count(ObjectiveMapping.class, Query.select().where("IS_DELETED = ?", Boolean.FALSE));
    }

    /**
     * Key results, not deleted, of objectives that are not deleted: all of them for 0, else those
     * of objectives of the type.
     */
    @Override
    public int totalKeyResults(int type) {
        Query query = Query.select().alias(ObjectiveKeyResultMapping.class, "kr")
                .join(ObjectiveMapping.class, "kr.OBJECTIVE_ID = om.ID").alias(ObjectiveMapping.class, "om");
        if (type >= Constants.OBJ_TYPE_COMPANY && type <= Constants.OBJ_TYPE_INDIVIDUAL) {
            query.where("kr.IS_DELETED = ? AND om.IS_DELETED = ? AND om.TYPE = ?", Boolean.FALSE, Boolean.FALSE, type);
        } else {
            query.where("kr.IS_DELETED = ? AND om.IS_DELETED = ?", Boolean.FALSE, Boolean.FALSE);
        }
        return ao.count(ObjectiveKeyResultMapping.class, query);
    }

    /**
     * Adds the user's objective to-dos to the list, up to ten items in all: objectives the user
     * owns that wait for grading (5) or closing (7) and that the user did not dismiss. The callers
     * pass (offset, results so far, user).
     */
    @Override
    public TodoSearchResults getObjectiveTodos(final int offset, final TodoSearchResults resultsSoFar, final User user) {
        // The caller's results carry the to-dos found by other sources; this method adds
        // objectives to them.
        final TodoSearchResults results = resultsSoFar != null ? resultsSoFar : new TodoSearchResults();
        if (user == null) {
            return results;
        }
        TodoSearchResults found = runReadOnly(new ConnectionCallback<TodoSearchResults>() {
            @Override
            public TodoSearchResults execute(Connection connection) {
                TodoSearchResults result = new TodoSearchResults();
                // Room is left for ten items in all; with ten or more already present, the limit
                // is zero or less and no objective is added.
                int limit = 10 - results.getTodos().size();
                try {
                    // The subquery lists the objectives the user has dismissed from the to-do
                    // list.
                    JdbcQuery excluded = new JdbcQuery(connection, ao, "tei.ENTITY_ID", false);
                    excluded.from(TodoExcludedItemMapping.class).alias(TodoExcludedItemMapping.class, "tei")
                            .where("tei.TYPE = ? AND tei.USER_ID = ?", "Objective", user.getId());
                    Map<String, String> subqueries = new HashMap<String, String>();
                    subqueries.put("$EXCLUDED$", excluded.getSql(TodoExcludedItemMapping.class));
                    // The values follow the order of the text: deleted flag, owner, the two
                    // statuses, then the subquery's type and user id where its placeholder stands.
                    List<Object> params = new ArrayList<Object>();
                    params.add(Boolean.FALSE);
                    params.add(user.getUsername());
                    params.add(Constants.OBJECTIVE_STATUS_READY_FOR_GRADING);
                    params.add(Constants.OBJECTIVE_STATUS_READY_TO_CLOSE);
                    params.add("Objective");
                    params.add(user.getId());
                    String where = "om.IS_DELETED = ? AND om.OWNER = ? AND om.STATUS IN (?, ?) AND om.ID NOT IN ($EXCLUDED$)";
                    // Oldest due date first, with the id deciding ties.
                    List<Objective> all = queryObjectiveRows(connection, where, params, subqueries, "om.DUE_DATE ASC, om.ID ASC");
                    // The offset applies to this objective list alone.
                    List<Objective> page = pageOf(all, offset, Math.max(limit, 0));
                    List<TodoItem<Objective>> items = new ArrayList<TodoItem<Objective>>();
                    for (Objective objective : page) {
                        items.add(new TodoItem<Objective>("Objective", objective));
                    }
                    result.getTodos().addAll(results.getTodos());
                    result.getTodos().addAll(items);
                    result.setStartIndex(offset + items.size());
                    // showMore stays true if an earlier source set it, and becomes true when
                    // objectives remain. With 14 matches, offset 0 and three to-dos already
                    // present, seven are added and 14 > 7 sets it.
                    result.setShowMore(results.isShowMore() || all.size() > offset + items.size());
                } catch (SQLException e) {
                    log.error("Failed to read the objective to-dos of " + user.getUsername(), e);
                    // A failed query hands back the caller's results unchanged.
                    return results;
                }
                return result;
            }
        });
        // Every objective among the to-dos, earlier ones included, gets a full confidence status
        // and unit.
        fillConfidenceAndUnits(objectivesOfTodos(found));
        return found;
    }

    /**
     * The owners of the objectives that match the filter and are visible, by full name, one page
     * of them as the filter's start and page size say.
     */
    @Override
    public UserSearchResult getObjectiveOwners(ObjectiveSearchFilter searchFilter) {
        List<Objective> visible = searchVisibleObjectives(searchFilter, filterUser(searchFilter));
        Map<String, User> owners = new HashMap<String, User>();
        for (Objective objective : visible) {
            // Each owner found is looked up once; owners that cannot be found are left out.
            if (!owners.containsKey(objective.getOwner())) {
                User owner = findUser(objective.getOwner());
                if (owner != null) {
                    owners.put(objective.getOwner(), owner);
                }
            }
        }
        List<User> users = new ArrayList<User>(owners.values());
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User u1, User u2) {
                return StringUtils.defaultString(u1.getFullName()).compareToIgnoreCase(StringUtils.defaultString(u2.getFullName()));
            }
        });
        // The page is derived from startAt, and the list is then cut at that page's boundary:
        // startAt 25 with size 10 is page 3, which returns items 20 to 29.
        int pageSize = searchFilter.getPageSize() != null && searchFilter.getPageSize() > 0 ? searchFilter.getPageSize() : Math.max(users.size(), 1);
        int startAt = searchFilter.getStartAt() != null ? Math.max(0, searchFilter.getStartAt()) : 0;
        int page = startAt / pageSize + 1;
        UserFilter userFilter = new UserFilter(page, pageSize);
        return new UserSearchResult(userFilter, page, pageSize, users.size(), pageOf(users, (page - 1) * pageSize, pageSize));
    }

    /**
     * The teams of the team objectives that match the filter and are visible, by name, one page
     * of them.
     */
    @Override
    public UpraiseSearchResults<Team> getObjectiveTeams(ObjectiveSearchFilter searchFilter) {
        List<Objective> visible = searchVisibleObjectives(searchFilter, filterUser(searchFilter));
        Map<Long, Team> teams = new HashMap<Long, Team>();
        for (Objective objective : visible) {
            // Teams are keyed by id, so a team with several objectives is listed once.
            if (objective.getType() != null && objective.getType() == Constants.OBJ_TYPE_TEAM && objective.getTeam() != null) {
                teams.put(objective.getTeam().getId(), objective.getTeam());
            }
        }
        List<Team> list = new ArrayList<Team>(teams.values());
        Collections.sort(list, TEAM_BY_NAME);
        int pageSize = searchFilter.getPageSize() != null && searchFilter.getPageSize() > 0 ? searchFilter.getPageSize() : Math.max(list.size(), 1);
        int startAt = searchFilter.getStartAt() != null ? Math.max(0, searchFilter.getStartAt()) : 0;
        int page = startAt / pageSize + 1;
        return new UpraiseSearchResults<Team>(page, pageSize, list.size(), pageOf(list, (page - 1) * pageSize, pageSize));
    }

    /**
     * Rows of the objective's progress chart: [time in ms, expected progress, actual progress] for
     * the start, every recorded progress change and today (or the due date when it has passed).
     * Expected progress grows evenly from 0 at the start to 100 at the due date.
     */
    @Override
    public List<List<String>> setObjProgressTrackingChartData(Objective objective) {
        List<List<String>> rows = new ArrayList<List<String>>();
        if (objective == null || objective.getID() == null) {
            return rows;
        }
        // The chart starts at the start date, or at the creation time when the objective has none.
        Date start = objective.getStartDate() != null ? objective.getStartDate() : objective.getCreated();
        Date due = objective.getDueDate();
        // Progress history items give the points between the start and today.
        List<Object[]> changes = historyValues("OBJECTIVE_ID", objective.getID().intValue(), FIELD_PROGRESS);
        double current = objective.getProgressPercent() != null ? objective.getProgressPercent() : 0d;
        return progressRows(start, due, changes, current, null);
    }

    /**
     * Rows of a key result's progress chart, as for objectives, from the key result's recorded
     * values (progress is the share of the way from original to target value).
     */
    @Override
    public List<List<String>> setOkrProgressTrackingChartData(ObjectiveKeyResult okrData) {
        List<List<String>> rows = new ArrayList<List<String>>();
        if (okrData == null || okrData.getID() == null) {
            return rows;
        }
        Objective objective = okrData.getObjective();
        Date start = objective != null && objective.getStartDate() != null ? objective.getStartDate() : okrData.getCreated();
        List<Object[]> changes = historyValues("OBJECTIVE_KEY_RESULT_ID", okrData.getID().intValue(), FIELD_CURRENT_VALUE);
        // The current value is turned into progress from original to target: original 0, target
        // 200 and current 50 give 25.
        double current = okrData.getCurrentValue() != null ? krProgress(okrData.getOriginalValue(), okrData.getTargetValue(), okrData.getCurrentValue()) : 0d;
        return progressRows(start, okrData.getDueDate(), changes, current, okrData);
    }

    /**
     * Counts for the objectives the user (the argument: username) is involved in, as owner of the
     * objective or of one of its key results: "total", "statusCount" (status to count),
     * "confStatusCount" (confidence status key to count) and "avgProgress".
     */
    @Override
    public Map<String, Object> myOkrIamInvoledInChartData(String username) {
        // A set of ids, so an objective the user both owns and holds key results in is counted
        // once.
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (ObjectiveMapping om : ao.find(ObjectiveMapping.class, Query.select().where("OWNER = ? AND IS_DELETED = ?", username, Boolean.FALSE))) {
            ids.add(om.getID());
        }
        for (ObjectiveKeyResultMapping kr : ao.find(ObjectiveKeyResultMapping.class, Query.select().where("OWNER = ? AND IS_DELETED = ?", username, Boolean.FALSE))) {
            // Key results of deleted objectives are left out, and objectiveCounts skips deleted
            // objectives as well.
            if (kr.getObjective() != null && !Boolean.TRUE.equals(kr.getObjective().getIsDeleted())) {
                ids.add(kr.getObjective().getID());
            }
        }
        List<ObjectiveMapping> mappings = new ArrayList<ObjectiveMapping>();
        for (Integer id : ids) {
            mappings.add(ao.get(ObjectiveMapping.class, id));
        }
        return objectiveCounts(mappings);
    }

    /**
     * Counts for the objectives the user (the argument: username) owns, as
     * myOkrIamInvoledInChartData gives them.
     */
    @Override
    public Map<String, Object> myOkrOwnedByMeChartData(String username) {
        return objectiveCounts(Lists.newArrayList(ao.find(ObjectiveMapping.class,
                Query.select().where("OWNER = ? AND IS_DELETED = ?", username, Boolean.FALSE))));
    }

    /**
     * Data of the dashboard's OKR section for the filter (a stored view or the user's own
     * objectives): "okrResults" (first page), "objectives", "total", "statusCount",
     * "confStatusCount" (confidence status id to count), "avgProgress", and "noRecords" when
     * nothing matches.
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<String, Object> myOkrDashboardData(ObjectiveSearchFilter searchFilter, User user) {
        Map<String, Object> data = new HashMap<String, Object>();
        // The user passed in wins over the filter's user.
        User viewer = user != null ? user : filterUser(searchFilter);
        List<Objective> visible = searchVisibleObjectives(searchFilter, viewer);
        Map<Integer, Integer> statusCount = new LinkedHashMap<Integer, Integer>();
        Map<Integer, Integer> confStatusCount = new LinkedHashMap<Integer, Integer>();
        double progress = 0d;
        // The counts cover every visible objective, not only the first page.
        for (Objective objective : visible) {
            increment(statusCount, objective.getStatus());
            if (objective.getConfidenceStatus() != null) {
                // This map is keyed by confidence status id, whereas objectiveCounts keys its map
                // by status key.
                increment(confStatusCount, objective.getConfidenceStatus().getId());
            }
            progress += objective.getProgressPercent() != null ? objective.getProgressPercent() : 0d;
        }
        int pageSize = searchFilter.getPageSize() != null && searchFilter.getPageSize() > 0 ? searchFilter.getPageSize() : Constants.DEFAULT_PAGE_SIZE;
        List<Objective> page = pageOf(visible, 0, pageSize);
        fillListDetails(page, searchFilter);
        data.put("okrResults", new ObjectiveSearchResult(searchFilter, 1, 0, pageSize, visible.size(), page));
        data.put("objectives", page);
        data.put("total", visible.size());
        data.put("statusCount", statusCount);
        data.put("confStatusCount", confStatusCount);
        // Missing progress counts as 0: three objectives at 50, 75 and none average 41.67.
        data.put("avgProgress", visible.isEmpty() ? 0d : Util.round(progress / visible.size(), 2));
        if (visible.isEmpty()) {
            data.put("noRecords", true);
        }
        return data;
    }

    /**
     * One page of the dashboard's objective list for the filter, with key results and links.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public ObjectiveSearchResult getDashboardMyOkrs(ObjectiveSearchFilter searchFilter) {
        return findAllObjectives(null, searchFilter);
    }

    /**
     * Punch-ins (check-ins on the objectives that match the filter and on their key results) of
     * the last six months, by month (1 to 12).
     */
    @Override
    public Map<Integer, Integer> getMyPunchInsChartData(ObjectiveSearchFilter searchFilter, User user) {
        Map<Integer, Integer> data = new HashMap<Integer, Integer>();
        User viewer = user != null ? user : filterUser(searchFilter);
        List<Objective> visible = searchVisibleObjectives(searchFilter, viewer);
        if (visible.isEmpty()) {
            return data;
        }
        Set<String> objectiveIds = new HashSet<String>();
        for (Objective objective : visible) {
            objectiveIds.add(String.valueOf(objective.getID()));
        }
        // The window starts on the first day of the month five months back, so it covers six
        // calendar months counting the current one.
        Date since = DateUtils.addMonths(DateUtils.truncate(new Date(), Calendar.MONTH), -5);
        // Every punch-in since then is read and then filtered in memory against the visible
        // objectives.
        for (ActivityLogMapping entry : ao.find(ActivityLogMapping.class, Query.select()
                .where("CATEGORY = ? AND ACTIVITY = ? AND CREATED >= ?", Constants.CATEGORY_OBJECTIVE, Constants.ACTIVITY_PUNCHED_IN,
                        new Timestamp(since.getTime())))) {
            // Objective punch-ins carry the objective id. Key result punch-ins carry the key
            // result id, with the objective id as parent id, which logKeyResultActivity sets.
            boolean onObjective = ObjectiveMapping.class.getName().equals(entry.getObjectType()) && objectiveIds.contains(entry.getObjectId());
            boolean onKeyResult = ObjectiveKeyResultMapping.class.getName().equals(entry.getObjectType()) && objectiveIds.contains(entry.getObjectParentId());
            if (onObjective || onKeyResult) {
                Calendar created = Calendar.getInstance();
                created.setTime(entry.getCreated());
                // Calendar months count from 0, hence the +1. Six consecutive months never repeat
                // a month number, so two years never mix under one key.
                increment(data, created.get(Calendar.MONTH) + 1);
            }
        }
        return data;
    }

    /**
     * One page of the objectives that match the report's filter and are visible, with progress,
     * confidence status and dates, for the progress report.
     */
    @Override
    public ObjectiveSearchResult getOkrProgressChartData(ObjectiveSearchFilter searchFilter) {
        // The caller's filter is changed in place to ask for lighter objects.
        searchFilter.setTransformLighterObject(true);
        return findAllObjectives(null, searchFilter);
    }

    /**
     * The progress report's chart over time. The callers pass the report's objectives (JSON
     * objects with id, startDate and dueDate in ms), the period and "weekly" or "monthly": for
     * every week or month end of the period, "labels" has the date, "actual" the average of the
     * objectives' progress recorded by then (today for the period that holds today, none for later
     * periods) and "expected" the average progress expected by then.
     */
    @Override
    public Map<String, Object> progressOverTimeChartData(JSONArray objectives, Date startDate, Date endDate, String frequency) {
        final boolean weekly = "weekly".equalsIgnoreCase(frequency);
        Map<String, Object> chart = new LinkedHashMap<String, Object>();
        List<String> labels = new ArrayList<String>();
        List<Double> actual = new ArrayList<Double>();
        List<Double> expected = new ArrayList<Double>();
        chart.put("labels", labels);
        chart.put("actual", actual);
        chart.put("expected", expected);
        if (objectives == null || objectives.length() == 0 || startDate == null || endDate == null) {
            return chart;
        }
        List<Long> ids = new ArrayList<Long>();
        Map<Long, long[]> dates = new HashMap<Long, long[]>();
        // Each entry needs an id; broken entries are logged and left out of both averages.
        for (int i = 0; i < objectives.length(); i++) {
            try {
                JSONObject o = objectives.getJSONObject(i);
                long id = o.getLong("id");
                ids.add(id);
                // Missing dates fall back to the chart's period.
                dates.put(id, new long[] {o.has("startDate") ? o.getLong("startDate") : startDate.getTime(),
                        o.has("dueDate") ? o.getLong("dueDate") : endDate.getTime()});
            } catch (Exception e) {
                log.error("Skipping an objective of the progress chart", e);
            }
        }
        Map<Long, List<Object[]>> history = new HashMap<Long, List<Object[]>>();
        for (Long id : ids) {
            history.put(id, historyValues("OBJECTIVE_ID", id.intValue(), FIELD_PROGRESS));
        }
        Date now = new Date();
        boolean pastNow = false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        // The first point is one period after the start, not the start itself, and the last point
        // is clamped to the end date. Weekly from day 0 to day 20 gives points on days 7, 14 and
        // 20.
        while (!cal.getTime().after(endDate)) {
            if (weekly) {
                cal.add(Calendar.DATE, 7);
            } else {
                cal.add(Calendar.MONTH, 1);
            }
            Date point = cal.getTime().after(endDate) ? endDate : cal.getTime();
            labels.add(DateFormatter.formatWithoutTz(point, HISTORY_DATE_FORMAT));
            double expectedSum = 0d;
            double actualSum = 0d;
            // Actual progress is read at the point, or now if the point lies in the future.
            long actualAt = Math.min(point.getTime(), now.getTime());
            for (Long id : ids) {
                long[] range = dates.get(id);
                // Expected progress uses each objective's own dates, so objectives that start
                // later pull the average down early in the period.
                expectedSum += expectedProgress(range[0], range[1], point.getTime());
                actualSum += valueAt(history.get(id), actualAt);
            }
            // Averages are divided by the number of ids read, broken entries excluded.
            expected.add(Util.round(expectedSum / ids.size(), 2));
            // the period that holds today shows the progress of today; later periods have none yet
            actual.add(pastNow ? null : Double.valueOf(Util.round(actualSum / ids.size(), 2)));
            // Set after the value is added, so the first point after today still shows today's
            // progress and every later one gets null. With point P1 before today and P2, P3 after
            // it, P1 shows its own progress, P2 today's, and P3 none.
            pastNow = point.after(now);
            if (point.equals(endDate)) {
                break;
            }
        }
        return chart;
    }

    /**
     * Punch-ins (objective and key result check-ins) of each user in the period, counted per week
     * (frequency 1), fortnight (2) or month (3): "rangeList" has the periods' labels and "data"
     * maps each user's username to the counts, one per period.
     */
    @Override
    public Map<String, Object> getOkrPunchInReportData(long[] filterIds, Date fromDate, Date toDate, int frequency) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<String> rangeList = new ArrayList<String>();
        List<Date[]> ranges = new ArrayList<Date[]>();
        Calendar cal = Calendar.getInstance();
        // The period runs from the start of the first day to the end of the last day; a missing
        // date means today.
        cal.setTime(startOfDay(fromDate != null ? fromDate : new Date()));
        Date end = endOfDay(toDate != null ? toDate : new Date());
        while (cal.getTime().before(end)) {
            Date from = cal.getTime();
            // The report reuses the reminder frequency constants: monthly and fortnightly steps,
            // and weekly for any other value.
            if (frequency == Constants.OKR_REMINDER_MONTHLY) {
                cal.add(Calendar.MONTH, 1);
            } else if (frequency == Constants.OKR_REMINDER_BIWEEKLY) {
                cal.add(Calendar.DATE, 14);
            } else {
                cal.add(Calendar.DATE, 7);
            }
            // Each range ends one millisecond before the next begins, and the last ends at the end
            // of the period. Weekly from day 1 to day 10 gives day 1 to the end of day 7, then day
            // 8 to the end of day 10.
            Date to = cal.getTime().after(end) ? end : new Date(cal.getTimeInMillis() - 1);
            ranges.add(new Date[] {from, to});
            rangeList.add(DateFormatter.formatWithoutTz(from, HISTORY_DATE_FORMAT) + " - " + DateFormatter.formatWithoutTz(to, HISTORY_DATE_FORMAT));
        }
        Map<String, List<Integer>> data = new LinkedHashMap<String, List<Integer>>();
        if (filterIds != null) {
            for (long userId : filterIds) {
                // Ids of users that no longer exist are skipped.
                User user = userDao.findById(userId);
                if (user == null) {
                    continue;
                }
                List<Integer> counts = new ArrayList<Integer>();
                for (Date[] range : ranges) {
                    // One count query runs per user and range, so ten users over twelve weeks make
                    // 120 queries.
                    counts.add(ao.count(ActivityLogMapping.class, Query.select().where(
                            "CATEGORY = ? AND ACTIVITY = ? AND CREATOR = ? AND CREATED >= ? AND CREATED <= ?",
                            Constants.CATEGORY_OBJECTIVE, Constants.ACTIVITY_PUNCHED_IN, user.getUsername(),
                            new Timestamp(range[0].getTime()), new Timestamp(range[1].getTime()))));
                }
                data.put(user.getUsername(), counts);
            }
        }
        result.put("rangeList", rangeList);
        result.put("data", data);
        return result;
    }

    /**
     * Company dashboard counts: "objectiveCount" (objectives not deleted) and "OKRCount" (their
     * key results and issue/JQL links).
     */
    @Override
    public Map<String, Integer> dashboardTotalObjectives() {
        Map<String, Integer> totals = new HashMap<String, Integer>();
        totals.put("objectiveCount", totalObjectives(0));
        Query links = Query.select().alias(ObjectiveLinkMapping.class, "ol")
                .join(ObjectiveMapping.class, "ol.SOURCE_ID = om.ID").alias(ObjectiveMapping.class, "om")
                .where("ol.LINK_TYPE IN (?, ?) AND ol.IS_DELETED = ? AND om.IS_DELETED = ?", Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_OBJ_JQL, Boolean.FALSE, Boolean.FALSE);
        // Links are counted only when their objective is not deleted, as totalKeyResults does for
        // key results.
        totals.put("OKRCount", totalKeyResults(0) + ao.count(ObjectiveLinkMapping.class, links));
        return totals;
    }

    /**
     * Progress of each company objective of the active cycles, keyed "OBJ-id title".
     */
    @Override
    public Map<String, Double> generateDashboardProgressChart() {
        Map<String, Double> chart = new LinkedHashMap<String, Double>();
        // Keys combine the id prefix, the id and the title, so two objectives with the same title
        // still get separate entries; the order is by objective id.
        for (Objective objective : dashboardCompanyObjective()) {
            chart.put(Constants.OBJ_ID_PREFIX + objective.getID() + " " + objective.getTitle(),
                    objective.getProgressPercent() != null ? objective.getProgressPercent() : 0d);
        }
        return chart;
    }

    /**
     * Company objectives (type 1) of the active cycles that are not deleted, deferred or carried
     * forward.
     */
    @Override
    public List<Objective> dashboardCompanyObjective() {
        return activeCycleObjectives(Constants.OBJ_TYPE_COMPANY, null);
    }

    /**
     * For each team (the given ones, or every team with team objectives when none are given):
     * its team objectives of the active cycles counted as on track, lagging and at risk.
     */
    @Override
    public Map<String, Integer[]> generateDashboardTeamChart(long[] teamIds) {
        Map<String, Integer[]> chart = new LinkedHashMap<String, Integer[]>();
        for (Map.Entry<Team, List<Objective>> entry : teamObjectives(teamIds).entrySet()) {
            // Index 0 counts on track, 1 lagging and 2 at risk; other statuses are not counted.
            Integer[] counts = new Integer[] {0, 0, 0};
            for (Objective objective : entry.getValue()) {
                String key = objective.getConfidenceStatus() != null ? objective.getConfidenceStatus().getKey() : null;
                if (Constants.OBJ_PROGRESS_KEY_ON_TRACK.equals(key)) {
                    counts[0]++;
                } else if (Constants.OBJ_PROGRESS_KEY_LAGGING.equals(key)) {
                    counts[1]++;
                } else if (Constants.OBJ_PROGRESS_KEY_AT_RISK.equals(key)) {
                    counts[2]++;
                }
            }
            chart.put(entry.getKey().getName(), counts);
        }
        return chart;
    }

    /**
     * For each team (the given ones, or every team with team objectives when none are given): the
     * average progress of its team objectives of the active cycles.
     */
    @Override
    public Map<String, Double> generateDashboardTeamProgressChart(long[] teamIds) {
        Map<String, Double> chart = new LinkedHashMap<String, Double>();
        for (Map.Entry<Team, List<Objective>> entry : teamObjectives(teamIds).entrySet()) {
            double sum = 0d;
            for (Objective objective : entry.getValue()) {
                sum += objective.getProgressPercent() != null ? objective.getProgressPercent() : 0d;
            }
            // A team given by id that has no objectives shows 0.
            chart.put(entry.getKey().getName(), entry.getValue().isEmpty() ? 0d : Util.round(sum / entry.getValue().size(), 2));
        }
        return chart;
    }

    /* =========================================================================================
     * Search helpers
     * ========================================================================================= */

    /** Teams by name, ignoring case. */
    private static final Comparator<Team> TEAM_BY_NAME = new Comparator<Team>() {
        @Override
        public int compare(Team t1, Team t2) {
            // Null names sort as empty strings.
            return StringUtils.defaultString(t1.getName()).compareToIgnoreCase(StringUtils.defaultString(t2.getName()));
        }
    };

    /** Sortable objective columns; anything else sorts by due date. */
    private static final Set<String> SORT_COLUMNS = new HashSet<String>(java.util.Arrays.asList("ID", "TITLE", "OWNER", "STATUS",
            "PROGRESS", "DUE_DATE", "START_DATE", "CREATED", "MODIFIED", "CREATOR", "MODIFIED_BY", "PUNCHED_IN", "TYPE", "CONF_SCORE",
            "SHARED_WITH"));

    /**
     * The filter's user, or the signed-in user when the filter names none.
     */
    private User filterUser(ObjectiveSearchFilter filter) {
        // A blank logged-in user in the filter falls back to the signed-in user, who is then
        // looked up through the user DAO.
        String key = orCurrentUser(filter.getLoggedInUser());
        return findUser(key);
    }

    /**
     * Every objective that matches the filter, in the filter's order, that the user may view; each
     * with its sharings, confidence status and unit. None without a user.
     */
    private List<Objective> searchVisibleObjectives(final ObjectiveSearchFilter filter, final User user) {
        // Without a user nothing is visible.
        if (user == null) {
            return new ArrayList<Objective>();
        }
        List<Objective> rows = runReadOnly(new ConnectionCallback<List<Objective>>() {
            @Override
            public List<Objective> execute(Connection connection) {
                try {
                    StringBuilder where = new StringBuilder();
                    List<Object> params = new ArrayList<Object>();
                    Map<String, String> subqueries = new LinkedHashMap<String, String>();
                    // The WHERE text is built inside the callback because its subqueries and
                    // quoted column names need the open connection.
                    buildSearchWhere(connection, filter, user, where, params, subqueries);
                    return queryObjectiveRows(connection, where.toString(), params, subqueries, sortClause(filter));
                } catch (SQLException e) {
                    log.error("Failed to search objectives for " + filter, e);
                    return new ArrayList<Objective>();
                }
            }
        });
        // Sharings must be in place before the permission check, which decides visibility from
        // them.
        fillSharings(rows);
        List<Objective> visible = new ArrayList<Objective>();
        for (Objective objective : rows) {
            // Visibility is decided per objective in memory after the SQL runs, so counts and
            // pages built on this list include only visible objectives.
            if (OkrPermission.hasViewObjectivePermission(user, objective)) {
                visible.add(objective);
            }
        }
        fillConfidenceAndUnits(visible);
        return visible;
    }

    /**
     * The WHERE text and its values for the objective search (objective alias om, cycle ocm,
     * team tm). Subqueries are written as placeholders whose SQL is put in after rendering.
     */
    private void buildSearchWhere(Connection connection, ObjectiveSearchFilter filter, User user, StringBuilder where,
            List<Object> params, Map<String, String> subqueries) throws SQLException {
        where.append("om.IS_DELETED = ?");
        params.add(Boolean.FALSE);

        // The search text matches titles without regard to case. A text that is the id prefix
        // followed by digits, or digits alone, also matches that id: the prefix with 42 finds
        // objective 42 as well as titles containing the whole text.
        if (StringUtils.isNotBlank(filter.getSearchBy())) {
            String text = filter.getSearchBy().trim();
            String idText = StringUtils.removeStartIgnoreCase(text, Constants.OBJ_ID_PREFIX);
            JdbcQuery names = new JdbcQuery(connection, ao, "ID", false);
            // Fewer than ten digits keeps Integer.valueOf from overflowing.
            if (NumberUtils.isDigits(idText) && idText.length() < 10) {
                where.append(" AND (lower(om.").append(names.processId("TITLE")).append(") LIKE ? OR om.ID = ?)");
                params.add("%" + text.toLowerCase() + "%");
                params.add(Integer.valueOf(idText));
            } else {
                where.append(" AND lower(om.").append(names.processId("TITLE")).append(") LIKE ?");
                params.add("%" + text.toLowerCase() + "%");
            }
        }

        // "Owned by me" means the filter's logged-in user if one is given, otherwise the resolved
        // user.
        if ("loggedIn".equals(filter.getOwnerCondition()) || filter.isLoggedInUserObjectives()) {
            where.append(" AND om.OWNER = ?");
            params.add(StringUtils.isNotBlank(filter.getLoggedInUser()) ? filter.getLoggedInUser() : user.getUsername());
        } else if (filter.getOwners() != null && filter.getOwners().length > 0) {
            // Owner, creator and modifier entries may be usernames or user ids; usernames adds the
            // username behind an id when no user has that name.
            appendIn(where, params, "om.OWNER", usernames(filter.getOwners()), false);
        }
        if (filter.getCreators() != null && filter.getCreators().length > 0) {
            appendIn(where, params, "om.CREATOR", usernames(filter.getCreators()), false);
        }
        if (filter.getModifiers() != null && filter.getModifiers().length > 0) {
            appendIn(where, params, "om.MODIFIED_BY", usernames(filter.getModifiers()), false);
        }

        // Labels are matched through a subquery, so an objective with two of the chosen labels
        // still appears once.
        if (filter.getLabels() != null && filter.getLabels().length > 0) {
            List<Object> labelIds = toIntegers(filter.getLabels());
            if (!labelIds.isEmpty()) {
                JdbcQuery labels = new JdbcQuery(connection, ao, "lm.OBJECTIVE_ID", false);
                StringBuilder labelWhere = new StringBuilder("lm.OBJECTIVE_ID IS NOT NULL");
                List<Object> labelParams = new ArrayList<Object>();
                appendIn(labelWhere, labelParams, "lm.LABEL_ID", labelIds, false);
                labels.from(ObjectiveLabelMapping.class).alias(ObjectiveLabelMapping.class, "lm").where(labelWhere.toString(), labelParams.toArray());
                subqueries.put("$LABELS$", labels.getSql(ObjectiveLabelMapping.class));
                where.append(" AND om.ID IN ($LABELS$)");
                // The subquery's values go in where its placeholder stands, after every value
                // added before it.
                params.addAll(labelParams);
            }
        }

        // Team levels come from the joined team; objectives without a team have no level and never
        // match.
        if (filter.getTeamLevels() != null && filter.getTeamLevels().length > 0) {
            appendIn(where, params, "tm.LABEL_ID", toIntegers(filter.getTeamLevels()), false);
        }
        List<Object> teamTypeLevels = filter.getObjLevelsWithTeamType() != null ? toIntegers(filter.getObjLevelsWithTeamType()) : new ArrayList<Object>();
        // Non-team objectives always pass. Team objectives pass when their team's level is listed
        // or, with objWithoutTeamType, when their team has no level. With levels [3] alone,
        // individual objectives pass, and team objectives need a level-3 team.
        if (!teamTypeLevels.isEmpty() || filter.isObjWithoutTeamType()) {
            where.append(" AND (om.TYPE <> ?");
            params.add(Constants.OBJ_TYPE_TEAM);
            if (!teamTypeLevels.isEmpty()) {
                where.append(" OR tm.LABEL_ID IN (").append(StringUtils.repeat("?", ", ", teamTypeLevels.size())).append(")");
                params.addAll(teamTypeLevels);
            }
            if (filter.isObjWithoutTeamType()) {
                where.append(" OR tm.LABEL_ID IS NULL");
            }
            where.append(")");
        }
        if (filter.getTeamIds() != null && filter.getTeamIds().length > 0) {
            appendIn(where, params, "om.TEAM_ID", inValues(filter.getTeamIds(), false), false);
        }
        // Keeps objectives whose owner belongs to one of the teams, found through a user subquery.
        if (filter.getOwnerTeamIds() != null && filter.getOwnerTeamIds().length > 0) {
            JdbcQuery members = new JdbcQuery(connection, ao, "um.USERNAME", false);
            StringBuilder memberWhere = new StringBuilder("um.ID > ?");
            List<Object> memberParams = new ArrayList<Object>();
            memberParams.add(0);
            appendIn(memberWhere, memberParams, "ut.TEAM_ID", inValues(filter.getOwnerTeamIds(), false), false);
            members.from(UserMapping.class).alias(UserMapping.class, "um").alias(UserTeamMapping.class, "ut");
            members.join(UserTeamMapping.class, "ut.USER_ID = um.ID", "INNER");
            members.where(memberWhere.toString(), memberParams.toArray());
            subqueries.put("$OWNER_TEAMS$", members.getSql(UserMapping.class));
            where.append(" AND om.OWNER IN ($OWNER_TEAMS$)");
            // The subquery's values, the 0 and then the team ids, go in where its placeholder
            // stands.
            params.addAll(memberParams);
        }

        // Each range covers whole days: from the start of the "from" day up to, but not including,
        // the start of the day after "to".
        appendDateRange(where, params, "om.DUE_DATE", filter.getFromDate(), filter.getToDate());
        appendDateRange(where, params, "om.START_DATE", filter.getFromStartDate(), filter.getToStartDate());
        appendDateRange(where, params, "om.CREATED", filter.getFromCreatedDate(), filter.getToCreatedDate());
        appendDateRange(where, params, "om.MODIFIED", filter.getFromModifiedDate(), filter.getToModifiedDate());
        appendDateRange(where, params, "om.PUNCHED_IN", filter.getFromPunchInDate(), filter.getToPunchInDate());

        if (filter.getStatuses() != null && filter.getStatuses().length > 0) {
            appendIn(where, params, "om.STATUS", toIntegers(filter.getStatuses()), false);
        }
        if (filter.getObjectiveCycleId() != null && filter.getObjectiveCycleId().length > 0) {
            appendIn(where, params, "om.OBJECTIVE_CYCLE_ID", inValues(filter.getObjectiveCycleId(), true), false);
        }
        if (filter.getTypes() != null && filter.getTypes().length > 0) {
            appendIn(where, params, "om.TYPE", inValues(filter.getTypes()), false);
        }
        // A page type from company to individual restricts the results to that type, on top of any
        // type filter.
        if (filter.getPageType() >= Constants.OBJ_TYPE_COMPANY && filter.getPageType() <= Constants.OBJ_TYPE_INDIVIDUAL) {
            where.append(" AND om.TYPE = ?");
            params.add(filter.getPageType());
        }
        // Excluded objectives use NOT IN; an empty list adds no condition.
        if (filter.getExcludedObjectives() != null && filter.getExcludedObjectives().length > 0) {
            appendIn(where, params, "om.ID", inValues(filter.getExcludedObjectives(), true), true);
        }
        if (filter.getConfidenceStatuses() != null && filter.getConfidenceStatuses().length > 0) {
            appendIn(where, params, "om.CONF_STATUS_ID", inValues(filter.getConfidenceStatuses()), false);
        }
        appendNumberRange(where, params, "om.PROGRESS", filter.getProgressMin(), filter.getProgressMax(), filter.getProgressCondition());
        appendNumberRange(where, params, "om.CONF_SCORE", filter.getConfScoreMin(), filter.getConfScoreMax(), filter.getConfScoreCondition());
        // Units restrict the results to those units; without units, checkUnit asks for objectives
        // that have no unit.
        if (filter.getUnits() != null && filter.getUnits().length > 0) {
            appendIn(where, params, "om.UNIT_ID", inValues(filter.getUnits()), false);
        } else if (filter.isCheckUnit()) {
            where.append(" AND om.UNIT_ID IS NULL");
        }
        // Leaves out completed, deferred and carried forward objectives.
        if (filter.isApplyStatusFilter()) {
            List<Object> closed = new ArrayList<Object>();
            closed.add(Constants.OBJECTIVE_STATUS_COMPLETED);
            closed.add(Constants.OBJECTIVE_STATUS_DEFERRED);
            closed.add(Constants.OBJECTIVE_STATUS_CARRIED_FORWARD);
            appendIn(where, params, "om.STATUS", closed, true);
        }
        // The view filters on the cycle's status. The cycle join is a left join, so objectives
        // without a cycle drop out of these views.
        if (Constants.OBJ_VIEW_ACTIVE.equals(filter.getView())) {
            where.append(" AND ocm.STATUS = ?");
            params.add(1);
        } else if (Constants.OBJ_VIEW_SCHEDULED.equals(filter.getView())) {
            where.append(" AND ocm.STATUS = ?");
            params.add(2);
        } else if (Constants.OBJ_VIEW_PAST.equals(filter.getView())) {
            // ready for grading, ready to close (no grading) and closed
            where.append(" AND ocm.STATUS IN (?, ?, ?)");
            params.add(0);
            params.add(5);
            params.add(Constants.OBJ_CYCLE_STATUS_CLOSED);
        }
    }

    /**
     * The ORDER BY text of the filter's sort column and order, newest id last as tie-break.
     */
    private String sortClause(ObjectiveSearchFilter filter) {
        // No sort column means due date; the name is upper-cased, so "title" and "TITLE" both
        // work.
        String column = filter.getSortBy() != null ? filter.getSortBy().trim().toUpperCase() : Constants.OBJ_SORT_BY_DUE_DATE;
        if ("PROGRESS_PERCENT".equals(column)) {
            column = "PROGRESS";
        }
        // The column name goes into the SQL as text, so anything outside the known columns is
        // replaced by the due date.
        if (!SORT_COLUMNS.contains(column)) {
            column = Constants.OBJ_SORT_BY_DUE_DATE;
        }
        // With neither column nor order given, the order is newest first (DESC). Otherwise only
        // "ASC", in any case, sorts ascending, so sorting by "title" with no order gives "om.TITLE
        // DESC, om.ID DESC".
        String order = filter.getSortBy() == null && filter.getSortOrder() == null ? "DESC"
                : ("ASC".equalsIgnoreCase(StringUtils.trim(filter.getSortOrder())) ? "ASC" : "DESC");
        return "om." + column + " " + order + ", om.ID " + order;
    }

    /**
     * Objective rows (list view fields with cycle and team) for the WHERE text, in the given order.
     */
    private List<Objective> queryObjectiveRows(Connection connection, String where, List<Object> params, Map<String, String> subqueries,
            String order) throws SQLException {
        JdbcQuery query = new JdbcQuery(connection, ao, StringUtils.join(ObjectiveBuilder.LIST_VIEW_FIELDS, ","), false);
        query.alias(ObjectiveMapping.class, ObjectiveBuilder.LIST_VIEW_OBJ_ALIAS)
                .alias(ObjectiveCycleMapping.class, ObjectiveBuilder.LIST_VIEW_OC_ALIAS)
                .alias(TeamMapping.class, ObjectiveBuilder.LIST_VIEW_TEAM_ALIAS);
        // Left joins keep objectives that have no cycle or no team.
        query.join(ObjectiveCycleMapping.class, ObjectiveBuilder.LIST_VIEW_OC_ALIAS + ".ID = " + ObjectiveBuilder.LIST_VIEW_OBJ_ALIAS + ".OBJECTIVE_CYCLE_ID", "LEFT");
        query.join(TeamMapping.class, ObjectiveBuilder.LIST_VIEW_TEAM_ALIAS + ".ID = " + ObjectiveBuilder.LIST_VIEW_OBJ_ALIAS + ".TEAM_ID", "LEFT");
        query.where(where, params.toArray());
        query.order(order);
        String sql = query.getSql(ObjectiveMapping.class);
        // Each subquery's SQL replaces its placeholder as text after rendering; its values were
        // already added to params at the matching position.
        if (subqueries != null) {
            for (Map.Entry<String, String> sub : subqueries.entrySet()) {
                sql = sql.replace(sub.getKey(), sub.getValue());
            }
        }
        List<Objective> objectives = readRows(connection, query, sql, ObjectiveBuilder::buildObjectiveWithListViewFields);
        for (Objective objective : objectives) {
            // originalMessage keeps the text as it was read.
            objective.setOriginalMessage(objective.getMessage());
        }
        return objectives;
    }

    /** Reads one result row. */
    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Runs the SQL rendered from the query with the query's values and reads every row.
     */
    private static <T> List<T> readRows(Connection connection, JdbcQuery query, String sql, RowReader<T> reader) throws SQLException {
        List<T> rows = new ArrayList<T>();
        // Statement and result set are closed here; the connection belongs to the read-only
        // executor.
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            query.setParameters(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    rows.add(reader.read(rs));
                }
            }
        }
        return rows;
    }

    private void appendDateRange(StringBuilder where, List<Object> params, String column, DateTime from, DateTime to) {
        if (from != null) {
            where.append(" AND ").append(column).append(" >= ?");
            // The "from" bound is the start of its day.
            params.add(new Timestamp(from.withTimeAtStartOfDay().getMillis()));
        }
        if (to != null) {
            where.append(" AND ").append(column).append(" < ?");
            // The "to" bound is exclusive at the start of the next day, so the whole "to" day is
            // included.
            params.add(new Timestamp(to.withTimeAtStartOfDay().plusDays(1).getMillis()));
        }
    }

    /**
     * A minimum and a maximum give a range; with the condition "eq" a minimum alone matches that
     * value, any other condition takes it as lower bound; a maximum alone is an upper bound.
     */
    private void appendNumberRange(StringBuilder where, List<Object> params, String column, Double min, Double max, String condition) {
        // Both bounds are inclusive: min 20 and max 50 match both 20 and 50.
        if (min != null && max != null) {
            where.append(" AND ").append(column).append(" >= ? AND ").append(column).append(" <= ?");
            params.add(min);
            params.add(max);
        } else if (min != null) {
            where.append(" AND ").append(column).append("eq".equals(condition) ? " = ?" : " >= ?");
            params.add(min);
        } else if (max != null) {
            where.append(" AND ").append(column).append(" <= ?");
            params.add(max);
        }
    }

    /**
     * Usernames of the filter's user entries; a number that is no username is taken as a user id.
     */
    private List<Object> usernames(String[] values) {
        List<Object> names = new ArrayList<Object>();
        for (String value : values) {
            // Quotes around an entry are stripped, and empty entries are skipped.
            String name = StringUtils.strip(StringUtils.trimToEmpty(value), "\"");
            if (name.isEmpty()) {
                continue;
            }
            names.add(name);
            // Fewer than 19 digits fits a long. The id is tried only when no user has that name,
            // and both the text and the username found stay in the list.
            if (NumberUtils.isDigits(name) && name.length() < 19 && findUser(name) == null) {
                User user = userDao.findById(Long.valueOf(name));
                if (user != null) {
                    names.add(user.getUsername());
                }
            }
        }
        return names;
    }

    /**
     * The numbers as IN-list values: Integer for an int column (asInt), else Long.
     */
    private static List<Object> inValues(long[] values, boolean asInt) {
        List<Object> list = new ArrayList<Object>();
        for (long value : values) {
            if (asInt) {
                // Narrowed to int for int columns such as objective and cycle ids.
                list.add((int) value);
            } else {
                list.add(value);
            }
        }
        return list;
    }

    private static List<Object> inValues(int[] values) {
        List<Object> list = new ArrayList<Object>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    private static List<Object> toIntegers(String[] values) {
        List<Object> ints = new ArrayList<Object>();
        for (String value : values) {
            String v = StringUtils.strip(StringUtils.trimToEmpty(value), "\"");
            // Entries that are not plain digits, negatives included, or that have ten or more
            // digits are dropped.
            if (NumberUtils.isDigits(v) && v.length() < 10) {
                ints.add(Integer.valueOf(v));
            }
        }
        return ints;
    }

    /**
     * Appends "AND column [NOT] IN (?, ...)"; an empty list matches nothing (or everything for NOT).
     */
    private static void appendIn(StringBuilder where, List<Object> params, String column, List<Object> values, boolean not) {
        // An empty positive list adds "col IS NULL AND col IS NOT NULL", which no row meets; an
        // empty NOT IN list adds nothing.
        if (values.isEmpty()) {
            if (!not) {
                where.append(where.length() > 0 ? " AND " : "").append(column).append(" IS NULL AND ").append(column).append(" IS NOT NULL");
            }
            return;
        }
        // The AND is left out while the WHERE text is still empty, as it is in readByObjectiveIds.
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(column).append(not ? " NOT IN (" : " IN (").append(StringUtils.repeat("?", ", ", values.size())).append(")");
        params.addAll(values);
    }

    /**
     * Sets the user and team sharings of the objectives (read in batches).
     */
    private void fillSharings(List<Objective> objectives) {
        // Objectives are keyed by id so that each sharing row finds its objective.
        Map<Long, Objective> byId = byId(objectives);
        for (List<Object> ids : batches(byId.keySet())) {
            String in = StringUtils.repeat("?", ", ", ids.size());
            for (ObjectiveSharingMapping sharing : ao.find(ObjectiveSharingMapping.class, Query.select().where("OBJECTIVE_ID IN (" + in + ")", ids.toArray()))) {
                Objective objective = byId.get(Long.valueOf(sharing.getObjective().getID()));
                objective.addObjectiveSharing(TransformationUtils.transformObjectiveSharing(sharing, objective));
            }
            for (ObjectiveTeamSharingMapping sharing : ao.find(ObjectiveTeamSharingMapping.class, Query.select().where("OBJECTIVE_ID IN (" + in + ")", ids.toArray()))) {
                Objective objective = byId.get(Long.valueOf(sharing.getObjective().getID()));
                objective.addObjectiveTeamSharing(TransformationUtils.transformObjectiveTeamSharing(sharing, objective));
            }
        }
        // Objectives without sharing rows get empty lists, so the permission check sees "none"
        // rather than null.
        for (Objective objective : objectives) {
            if (objective.getObjectiveSharings() == null) {
                objective.setObjectiveSharings(new ArrayList<ObjectiveSharing>());
            }
            if (objective.getObjectiveTeamSharings() == null) {
                objective.setObjectiveTeamSharings(new ArrayList<ObjectiveTeamSharing>());
            }
        }
    }

    /**
     * Replaces the id-only confidence statuses and units the row builders give with full ones.
     */
    private void fillConfidenceAndUnits(List<Objective> objectives) {
        if (objectives == null || objectives.isEmpty()) {
            return;
        }
        Map<Integer, ConfidenceStatus> statuses = confStatusMap();
        Map<Integer, Unit> units = new HashMap<Integer, Unit>();
        for (Objective objective : objectives) {
            // A known id is swapped for the full status from the map.
            if (objective.getConfidenceStatus() != null && statuses.containsKey(objective.getConfidenceStatus().getId())) {
                objective.setConfidenceStatus(statuses.get(objective.getConfidenceStatus().getId()));
            } else if (objective.getConfidenceStatus() == null || objective.getConfidenceStatus().getKey() == null) {
                objective.setConfidenceStatus(statuses.containsKey(-1) ? statuses.get(-1) : objective.getConfidenceStatus());
            }
            if (objective.getUnit() != null && objective.getUnit().getName() == null) {
                int unitId = objective.getUnit().getId();
                // Each unit is read once per call, however many objectives share it.
                if (!units.containsKey(unitId)) {
                    units.put(unitId, TransformationUtils.transformUnit(ao.get(UnitMapping.class, unitId)));
                }
                objective.setUnit(units.get(unitId));
            }
            // Key results and links get full statuses too; unknown ids stay as they are.
            for (ObjectiveKeyResult kr : emptyIfNull(objective.getObjectiveKeyResults())) {
                if (kr.getConfidenceStatus() != null && statuses.containsKey(kr.getConfidenceStatus().getId())) {
                    kr.setConfidenceStatus(statuses.get(kr.getConfidenceStatus().getId()));
                }
            }
            for (ObjectiveLink link : emptyIfNull(objective.getObjectiveIssueLinks())) {
                if (link.getConfidenceStatus() != null && statuses.containsKey(link.getConfidenceStatus().getId())) {
                    link.setConfidenceStatus(statuses.get(link.getConfidenceStatus().getId()));
                }
            }
        }
    }

    /**
     * Confidence statuses by id; -1 holds "not available" for rows without a status.
     */
    private Map<Integer, ConfidenceStatus> confStatusMap() {
        Map<Integer, ConfidenceStatus> statuses = new HashMap<Integer, ConfidenceStatus>();
        for (ConfidenceStatus status : getConfidenceStatuses()) {
            statuses.put(status.getId(), status);
            // The "not available" status is stored a second time under -1, the key
            // fillConfidenceAndUnits uses for rows without a status.
            if (Constants.OBJ_PROGRESS_KEY_NOT_AVAILABLE.equals(status.getKey())) {
                statuses.put(-1, status);
            }
        }
        return statuses;
    }

    /**
     * Sets the level (team type label) of the team objectives' teams.
     */
    private void fillTeamLevels(List<Objective> objectives) {
        for (Objective objective : objectives) {
            if (objective.getTeam() != null && objective.getTeam().getId() != null) {
                // One read per team objective; teams without a level are left without one.
                TeamMapping tm = ao.get(TeamMapping.class, objective.getTeam().getId());
                if (tm != null && tm.getLabel() != null) {
                    objective.getTeam().setLevel(TransformationUtils.transformLabel(tm.getLabel()));
                }
            }
        }
    }

    /**
     * The details a list page shows: labels, key results (with action counts), issue and JQL
     * links (with the issues), and, as the filter's columns ask, grades, latest and grading
     * comments, owner teams and parent alignments.
     */
    private void fillListDetails(List<Objective> objectives, ObjectiveSearchFilter filter) {
        if (objectives.isEmpty()) {
            return;
        }
        // Full statuses and units are filled first; this runs again at the end for the key results
        // and links added here.
        fillConfidenceAndUnits(objectives);
        final Map<Long, Objective> byId = byId(objectives);
        // Labels are read in IN batches of at most 500 ids.
        for (List<Object> ids : batches(byId.keySet())) {
            String in = StringUtils.repeat("?", ", ", ids.size());
            for (ObjectiveLabelMapping ol : ao.find(ObjectiveLabelMapping.class, Query.select().where("OBJECTIVE_ID IN (" + in + ")", ids.toArray()))) {
                if (ol.getLabel() != null) {
                    byId.get(Long.valueOf(ol.getObjective().getID())).addLabel(TransformationUtils.transformLabel(ol.getLabel()));
                }
            }
        }
        final List<Object> allIds = new ArrayList<Object>(byId.keySet());
        // Grades and comments are read only when the filter has columns and asks for them.
        boolean grades = filter.getColumns() != null && filter.isSetGrades();
        final boolean comments = filter.getColumns() != null && (filter.isSetLatestComment() || filter.isSetGradeRemarks());
        final boolean gradeRemarks = filter.getColumns() != null && filter.isSetGradeRemarks();
        // Key results and links of every batch are read on one read-only connection.
        runReadOnly(new ConnectionCallback<Void>() {
            @Override
            public Void execute(Connection connection) {
                try {
                    for (List<Object> ids : batches(allIds)) {
                        readKeyResults(connection, ids, byId);
                        readIssueLinks(connection, ids, byId);
                    }
                } catch (SQLException e) {
                    log.error("Failed to read key results and links of objectives " + allIds, e);
                }
                return null;
            }
        });
        if (grades) {
            readGrades(allIds, byId);
        }
        if (comments) {
            readComments(allIds, byId, gradeRemarks);
        }
        List<ObjectiveKeyResult> krs = new ArrayList<ObjectiveKeyResult>();
        for (Objective objective : objectives) {
            if (objective.getObjectiveKeyResults() != null) {
                // Key results are put in the page's order by Objective.okrComparator.
                Collections.sort(objective.getObjectiveKeyResults(), Objective.okrComparator);
                krs.addAll(objective.getObjectiveKeyResults());
            }
        }
        fillKeyResultDetails(krs);
        fillConfidenceAndUnits(objectives);
        // Teams of the objective and key result owners are read in one call; owners in no team get
        // null.
        if (filter.getColumns() != null && filter.isSetOwnerTeams()) {
            Set<String> owners = new HashSet<String>();
            for (Objective objective : objectives) {
                owners.add(objective.getOwner());
                for (ObjectiveKeyResult kr : emptyIfNull(objective.getObjectiveKeyResults())) {
                    owners.add(kr.getOwner());
                }
            }
            Map<String, List<Team>> teams = userDao.getUserTeams(owners);
            for (Objective objective : objectives) {
                objective.setOwnerTeams(teams.get(objective.getOwner()));
                for (ObjectiveKeyResult kr : emptyIfNull(objective.getObjectiveKeyResults())) {
                    kr.setOwnerTeams(teams.get(kr.getOwner()));
                }
            }
        }
        if (filter.getColumns() != null && filter.isSetParentObjectives()) {
            for (Objective objective : objectives) {
                // Parent alignments are read per objective, with several queries for each.
                setObjectiveLinks(objective, false, true, false, false, false);
            }
        }
    }

    /**
     * A query of list-view key result rows (alias OKRBuilder.LIST_VIEW_OKR_ALIAS) whose action
     * count is set afterwards.
     */
    private JdbcQuery keyResultQuery(Connection connection) throws SQLException {
        List<String> fields = new ArrayList<String>(OKRBuilder.LIST_VIEW_FIELDS);
        // A literal 0 stands in for the action count column; fillKeyResultDetails sets the real
        // count.
        fields.add("(0) AS ACTION_COUNT");
        JdbcQuery query = new JdbcQuery(connection, ao, StringUtils.join(fields, ","), false);
        query.alias(ObjectiveKeyResultMapping.class, OKRBuilder.LIST_VIEW_OKR_ALIAS);
        return query;
    }

    private void readKeyResults(Connection connection, List<Object> ids, Map<Long, Objective> byId) throws SQLException {
        JdbcQuery query = keyResultQuery(connection);
        String okr = OKRBuilder.LIST_VIEW_OKR_ALIAS;
        StringBuilder where = new StringBuilder(okr + ".IS_DELETED = ?");
        List<Object> params = new ArrayList<Object>();
        params.add(Boolean.FALSE);
        appendIn(where, params, okr + ".OBJECTIVE_ID", ids, false);
        query.where(where.toString(), params.toArray());
        // Rows come in the objective's key result order, with the id breaking ties.
        query.order(okr + ".INDEX_NO ASC, " + okr + ".ID ASC");
        for (ObjectiveKeyResult kr : readRows(connection, query, query.getSql(ObjectiveKeyResultMapping.class),
                OKRBuilder::buildOKRWithListViewFields)) {
            // Each key result is attached to the objective already on the page, so later changes
            // to it show on the page's objective.
            Objective objective = byId.get(kr.getObjective().getID());
            if (objective != null) {
                kr.setObjective(objective);
                objective.addKeyResult(kr);
            }
        }
    }

    private void readIssueLinks(Connection connection, List<Object> ids, Map<Long, Objective> byId) throws SQLException {
        JdbcQuery query = new JdbcQuery(connection, ao, StringUtils.join(ObjectiveLinkBuilder.FIELDS, ","), false);
        String ol = ObjectiveLinkBuilder.ALIAS;
        query.alias(ObjectiveLinkMapping.class, ol);
        StringBuilder where = new StringBuilder(ol + ".IS_DELETED = ? AND " + ol + ".LINK_TYPE IN (?, ?)");
        List<Object> params = new ArrayList<Object>();
        params.add(Boolean.FALSE);
        params.add(Constants.OKR_LINK_TYPE_OBJ_ISSUE);
        params.add(Constants.OKR_LINK_TYPE_OBJ_JQL);
        List<Object> longIds = new ArrayList<Object>();
        for (Object id : ids) {
            // SOURCE_ID holds longs, so the Integer ids from batches are widened back.
            longIds.add(((Number) id).longValue());
        }
        appendIn(where, params, ol + ".SOURCE_ID", longIds, false);
        query.where(where.toString(), params.toArray());
        query.order(ol + ".INDEX_NO ASC, " + ol + ".ID ASC");
        // The signed-in user decides each issue's browse flag.
        ApplicationUser user = currentAppUser();
        for (ObjectiveLink link : readRows(connection, query, query.getSql(ObjectiveLinkMapping.class), ObjectiveLinkBuilder::buildObjectiveLink)) {
            Objective objective = byId.get(link.getSourceId());
            if (objective != null) {
                link.setSourceObject(objective);
                setLinkedIssue(link, Constants.OKR_LINK_TYPE_OBJ_ISSUE, user);
                objective.addIssueLink(link);
            }
        }
    }

    private void readGrades(List<Object> ids, Map<Long, Objective> byId) {
        for (ObjectiveGrade grade : readByObjectiveIds(ids, ObjectiveGradeMapping.class, ObjectiveGradeBuilder.LIST_VIEW_GRADE_ALIAS,
                ObjectiveGradeBuilder.LIST_VIEW_FIELDS, "ASC", ObjectiveGradeBuilder::buildGradesWithListViewFields)) {
            Objective objective = byId.get(grade.getObjective().getID());
            if (objective != null) {
                grade.setObjective(objective);
                objective.addGrade(grade);
            }
        }
    }

    private void readComments(List<Object> ids, Map<Long, Objective> byId, boolean gradeRemarks) {
        // Comments are read newest first, so the first non-grading comment met for an objective or
        // key result is its latest one.
        List<ObjectiveComment> comments = readByObjectiveIds(ids, ObjectiveCommentMapping.class, "oc", ObjectiveCommentBuilder.LIST_VIEW_FIELDS,
                "DESC", ObjectiveCommentBuilder::buildCommentWithListViewFields);
        for (ObjectiveComment comment : comments) {
            Objective objective = byId.get(comment.getObjective().getID());
            if (objective == null) {
                continue;
            }
            comment.setObjective(objective);
            comment.setOriginalMessage(comment.getMessage());
            // One sharing query runs per comment.
            comment.setCommentSharing(TransformationUtils.transformCommentSharingCollection(Lists.newArrayList(
                    ao.find(CommentSharingMapping.class, Query.select().where("OBJECTIVE_COMMENT_ID = ?", comment.getID().intValue()))), comment));
            boolean grading = comment.getEvent() != null && comment.getEvent() == Constants.OBJ_COMMENT_EVENT_GRADE;
            // Grading comments are added to the objective's comments only when grade remarks are
            // asked for, and they never count as a latest comment.
            if (grading && gradeRemarks) {
                objective.addComment(comment);
            }
            // Comments without a key result id belong to the objective itself.
            if (comment.getObjectiveKeyResultId() == null) {
                if (objective.getLatestComment() == null && !grading) {
                    objective.setLatestComment(comment);
                }
            } else {
                for (ObjectiveKeyResult kr : emptyIfNull(objective.getObjectiveKeyResults())) {
                    if (kr.getID().equals(comment.getObjectiveKeyResultId()) && kr.getLatestComment() == null && !grading) {
                        kr.setLatestComment(comment);
                    }
                }
            }
        }
    }

    /**
     * The rows of a table with an OBJECTIVE_ID column (the given fields under the alias) for the
     * objective ids, read in batches, by id in the given direction within a batch.
     */
    private <E extends RawEntity<K>, K, T> List<T> readByObjectiveIds(final List<Object> ids, final Class<E> table, final String alias,
            final List<String> fields, final String direction, final RowReader<T> reader) {
        final List<T> rows = new ArrayList<T>();
        runReadOnly(new ConnectionCallback<Void>() {
            @Override
            public Void execute(Connection connection) {
                try {
                    for (List<Object> batch : batches(ids)) {
                        JdbcQuery query = new JdbcQuery(connection, ao, StringUtils.join(fields, ","), false);
                        query.alias(table, alias);
                        StringBuilder where = new StringBuilder();
                        List<Object> params = new ArrayList<Object>();
                        appendIn(where, params, alias + ".OBJECTIVE_ID", batch, false);
                        query.where(where.toString(), params.toArray());
                        // The order holds within a batch only; with more than 500 objectives, rows
                        // come batch by batch.
                        query.order(alias + ".ID " + direction);
                        rows.addAll(readRows(connection, query, query.getSql(table), reader));
                    }
                } catch (SQLException e) {
                    log.error("Failed to read " + table.getSimpleName() + " rows of objectives " + ids, e);
                }
                return null;
            }
        });
        return rows;
    }

    /**
     * Full confidence statuses and action counts of list-view key results.
     */
    private void fillKeyResultDetails(List<ObjectiveKeyResult> krs) {
        if (krs.isEmpty()) {
            return;
        }
        Map<Integer, ConfidenceStatus> statuses = confStatusMap();
        Set<Long> ids = new HashSet<Long>();
        for (ObjectiveKeyResult kr : krs) {
            ids.add(kr.getID());
            if (kr.getConfidenceStatus() != null && statuses.containsKey(kr.getConfidenceStatus().getId())) {
                kr.setConfidenceStatus(statuses.get(kr.getConfidenceStatus().getId()));
            }
        }
        // One batched query counts every key result's actions.
        Map<Long, Integer> counts = actionCounts(ids);
        for (ObjectiveKeyResult kr : krs) {
            // Key results without actions get 0.
            kr.setKrIssueLinksCount(counts.containsKey(kr.getID()) ? counts.get(kr.getID()) : 0);
        }
    }

    /**
     * Actions (links of types 7 and 8, not deleted) per key result id.
     */
    private Map<Long, Integer> actionCounts(Collection<Long> krIds) {
        Map<Long, Integer> counts = new HashMap<Long, Integer>();
        for (List<Object> batch : batches(krIds)) {
            List<Object> params = new ArrayList<Object>();
            params.add(Constants.OKR_LINK_TYPE_KR_ISSUE);
            params.add(Constants.OKR_LINK_TYPE_KR_JQL);
            params.add(Boolean.FALSE);
            // Values follow the order of the text: the two link types, the deleted flag, then the
            // key result ids.
            params.addAll(batch);
            for (ObjectiveLinkMapping link : ao.find(ObjectiveLinkMapping.class, Query.select().where(
                    "LINK_TYPE IN (?, ?) AND IS_DELETED = ? AND SOURCE_ID IN (" + StringUtils.repeat("?", ", ", batch.size()) + ")", params.toArray()))) {
                increment(counts, link.getSourceId());
            }
        }
        return counts;
    }

    private List<Objective> objectivesOfTodos(TodoSearchResults results) {
        List<Objective> objectives = new ArrayList<Objective>();
        if (results != null) {
            for (Object item : results.getTodos()) {
                // Only to-do items that wrap an objective are returned; other kinds are skipped.
                if (item instanceof TodoItem && ((TodoItem<?>) item).getItem() instanceof Objective) {
                    objectives.add((Objective) ((TodoItem<?>) item).getItem());
                }
            }
        }
        return objectives;
    }

    private static Map<Long, Objective> byId(List<Objective> objectives) {
        Map<Long, Objective> byId = new LinkedHashMap<Long, Objective>();
        for (Objective objective : objectives) {
            // A repeated id keeps the later objective.
            byId.put(objective.getID(), objective);
        }
        return byId;
    }

    /**
     * Splits ids into IN lists of at most IN_LIST_SIZE values, as Integer (objective and key
     * result ids are int columns).
     */
    private static List<List<Object>> batches(Collection<?> ids) {
        List<List<Object>> batches = new ArrayList<List<Object>>();
        List<Object> current = new ArrayList<Object>();
        for (Object id : ids) {
            // Long ids are narrowed to Integer; other values pass through unchanged.
            current.add(id instanceof Long ? Integer.valueOf(((Long) id).intValue()) : id);
            if (current.size() == IN_LIST_SIZE) {
                batches.add(current);
                current = new ArrayList<Object>();
            }
        }
        if (!current.isEmpty()) {
            batches.add(current);
        }
        return batches;
    }

    private static <T> List<T> pageOf(List<T> list, int start, int size) {
        // A start past the end, or a size of 0 or less, gives an empty page, and a negative start
        // counts as 0. A list of 25 with start 20 and size 10 gives items 20 to 24.
        if (start >= list.size() || size <= 0) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(list.subList(Math.max(0, start), Math.min(list.size(), Math.max(0, start) + size)));
    }

    private static <K> void increment(Map<K, Integer> map, K key) {
        Integer count = map.get(key);
        map.put(key, count == null ? 1 : count + 1);
    }

    private <T> T runReadOnly(ConnectionCallback<T> callback) {
        // Runs in a read-only transaction; the callbacks here only read.
        return executorFactory.createExecutor().readOnly().execute(callback);
    }

    /* =========================================================================================
     * Dashboard and chart helpers
     * ========================================================================================= */

    /**
     * Objectives (row, sharings, confidence status) of the active cycles (status 1) that are not
     * deleted, deferred or carried forward, of the type and, when given, of the teams.
     */
    private List<Objective> activeCycleObjectives(final int type, final long[] teamIds) {
        List<Objective> objectives = runReadOnly(new ConnectionCallback<List<Objective>>() {
            @Override
            public List<Objective> execute(Connection connection) {
                try {
                    // Cycle status 1 marks an active cycle, as the dashboard methods' descriptions
                    // say.
                    StringBuilder where = new StringBuilder("om.IS_DELETED = ? AND om.TYPE = ? AND ocm.STATUS = ?");
                    List<Object> params = new ArrayList<Object>();
                    params.add(Boolean.FALSE);
                    params.add(type);
                    params.add(1);
                    List<Object> closed = new ArrayList<Object>();
                    closed.add(Constants.OBJECTIVE_STATUS_DEFERRED);
                    closed.add(Constants.OBJECTIVE_STATUS_CARRIED_FORWARD);
                    // Deferred and carried forward objectives are left out; closed ones stay.
                    appendIn(where, params, "om.STATUS", closed, true);
                    if (teamIds != null && teamIds.length > 0) {
                        appendIn(where, params, "om.TEAM_ID", inValues(teamIds, false), false);
                    }
                    return queryObjectiveRows(connection, where.toString(), params, null, "om.ID ASC");
                } catch (SQLException e) {
                    log.error("Failed to read the objectives of the active cycles", e);
                    return new ArrayList<Objective>();
                }
            }
        });
        fillConfidenceAndUnits(objectives);
        fillSharings(objectives);
        return objectives;
    }

    /**
     * Team objectives of the active cycles grouped by team (teams by name).
     */
    private Map<Team, List<Objective>> teamObjectives(long[] teamIds) {
        Map<Long, Team> teams = new HashMap<Long, Team>();
        Map<Long, List<Objective>> byTeam = new HashMap<Long, List<Objective>>();
        // Teams given by id are entered first, so they appear even without objectives.
        if (teamIds != null) {
            for (long id : teamIds) {
                TeamMapping tm = ao.get(TeamMapping.class, id);
                if (tm != null) {
                    teams.put(id, TransformationUtils.transformLighterTeam(tm));
                    byTeam.put(id, new ArrayList<Objective>());
                }
            }
        }
        for (Objective objective : activeCycleObjectives(Constants.OBJ_TYPE_TEAM, teamIds)) {
            if (objective.getTeam() == null) {
                continue;
            }
            Long id = objective.getTeam().getId();
            // Without team ids, the teams are found from the objectives themselves.
            if (!teams.containsKey(id)) {
                teams.put(id, objective.getTeam());
                byTeam.put(id, new ArrayList<Objective>());
            }
            byTeam.get(id).add(objective);
        }
        List<Team> sorted = new ArrayList<Team>(teams.values());
        // Teams are sorted by name, ignoring case.
        Collections.sort(sorted, TEAM_BY_NAME);
        Map<Team, List<Objective>> result = new LinkedHashMap<Team, List<Objective>>();
        for (Team team : sorted) {
            result.put(team, byTeam.get(team.getId()));
        }
        return result;
    }

    private Map<String, Object> objectiveCounts(List<ObjectiveMapping> mappings) {
        Map<String, Object> data = new HashMap<String, Object>();
        Map<Integer, Integer> statusCount = new LinkedHashMap<Integer, Integer>();
        Map<String, Integer> confStatusCount = new LinkedHashMap<String, Integer>();
        double progress = 0d;
        int total = 0;
        for (ObjectiveMapping om : mappings) {
            if (om == null || Boolean.TRUE.equals(om.getIsDeleted())) {
                continue;
            }
            total++;
            increment(statusCount, om.getStatus());
            // Objectives without a status count under "not available".
            increment(confStatusCount, om.getConfStatus() != null ? om.getConfStatus().getKey() : Constants.OBJ_PROGRESS_KEY_NOT_AVAILABLE);
            progress += om.getProgress() != null ? om.getProgress() : 0d;
        }
        data.put("total", total);
        data.put("statusCount", statusCount);
        data.put("confStatusCount", confStatusCount);
        data.put("avgProgress", total > 0 ? Util.round(progress / total, 2) : 0d);
        return data;
    }

    /**
     * Recorded values of the field in the history of the objective or key result (groupColumn
     * OBJECTIVE_ID or OBJECTIVE_KEY_RESULT_ID): [created, new value, old value], oldest first.
     */
    private List<Object[]> historyValues(String groupColumn, int id, String field) {
        // Items are joined to their group for its time and filtered by the group's objective or
        // key result column and by the field.
        Query query = Query.select().alias(ObjectiveHistoryItemMapping.class, "hi")
                .join(ObjectiveHistoryGroupMapping.class, "hi.OBJECTIVE_HISTORY_GROUP_ID = hg.ID")
                .alias(ObjectiveHistoryGroupMapping.class, "hg")
                .where("hg." + groupColumn + " = ? AND hi.FIELD = ?", id, field);
        List<Object[]> values = new ArrayList<Object[]>();
        // Oldest first, by item id.
        for (ObjectiveHistoryItemMapping item : ao.find(ObjectiveHistoryItemMapping.class, query.order("hi.ID ASC"))) {
            values.add(new Object[] {item.getObjectiveHistoryGroup().getCreated(), item.getNewString(), item.getOldString()});
        }
        return values;
    }

    /**
     * Chart rows [time, expected, actual] from the start to today (or the due date when it has
     * passed); with a key result the recorded values are turned into its progress.
     */
    private List<List<String>> progressRows(Date start, Date due, List<Object[]> changes, double current, ObjectiveKeyResult kr) {
        List<List<String>> rows = new ArrayList<List<String>>();
        if (start == null) {
            return rows;
        }
        // The chart spans whole days, from the start of the first day to the end of the due day.
        // Without a due date, expected progress is 100 at any later point.
        long startMs = startOfDay(start).getTime();
        long dueMs = due != null ? endOfDay(due).getTime() : startMs;
        double first = 0d;
        // The first point shows the value before any recorded change: the first item's old value.
        // A key result with no history uses its original value, which is 0 %; otherwise the value
        // is 0.
        if (!changes.isEmpty() && changes.get(0)[2] != null) {
            first = chartValue((String) changes.get(0)[2], kr);
        } else if (kr != null) {
            first = krProgress(kr.getOriginalValue(), kr.getTargetValue(), kr.getOriginalValue());
        }
        rows.add(chartRow(startMs, expectedProgress(startMs, dueMs, startMs), first));
        for (Object[] change : changes) {
            long at = ((Date) change[0]).getTime();
            rows.add(chartRow(at, expectedProgress(startMs, dueMs, at), chartValue((String) change[1], kr)));
        }
        // The last point is now, or the end of the due day once it has passed. With start on day
        // 0, due on day 10, a check-in at the start of day 5 from 0 to 40 and today at day 7, the
        // rows are [day 0, 0, 0], [day 5, about 45, 40] and [day 7, about 64, 40].
        long end = Math.min(System.currentTimeMillis(), Math.max(dueMs, startMs));
        rows.add(chartRow(end, expectedProgress(startMs, dueMs, end), current));
        return rows;
    }

    private double chartValue(String recorded, ObjectiveKeyResult kr) {
        double value = NumberUtils.toDouble(recorded);
        // For key results the recorded value is turned into progress; for objectives it is already
        // a percentage.
        return kr != null ? krProgress(kr.getOriginalValue(), kr.getTargetValue(), value) : value;
    }

    private static List<String> chartRow(long time, double expected, double actual) {
        List<String> row = new ArrayList<String>();
        row.add(String.valueOf(time));
        row.add(String.valueOf(Util.round(expected, 2)));
        // Values are rounded to two decimals and returned as text.
        row.add(String.valueOf(Util.round(actual, 2)));
        return row;
    }

    private static double expectedProgress(long startMs, long dueMs, long atMs) {
        // With start at 0 and due at 10 days, 4 days in gives 40. At or before the start the value
        // is 0, at or after the due date 100, and a due date not after the start gives 100.
        if (atMs <= startMs) {
            return 0d;
        }
        if (dueMs <= startMs || atMs >= dueMs) {
            return 100d;
        }
        return (atMs - startMs) * 100d / (dueMs - startMs);
    }

    /**
     * The value recorded last at or before the time (0 before the first record).
     */
    private static double valueAt(List<Object[]> changes, long atMs) {
        double value = 0d;
        if (changes != null) {
            for (Object[] change : changes) {
                // Later items win, so the value is the last one recorded at or before the time;
                // before the first item it is 0.
                if (((Date) change[0]).getTime() <= atMs) {
                    value = NumberUtils.toDouble((String) change[1]);
                }
            }
        }
        return value;
    }

    /* =========================================================================================
     * Objective helpers
     * ========================================================================================= */

    /**
     * Runs the action on every objective that is not deleted, read in batches of 200 by id.
     */
    private void forEachObjective(Consumer<ObjectiveMapping> action) {
        // Batches are read by id above the last one seen, so changes the action makes cannot shift
        // or repeat rows the way an offset would; objectives deleted meanwhile drop out of later
        // batches.
        int lastId = 0;
        while (true) {
            ObjectiveMapping[] batch = ao.find(ObjectiveMapping.class, Query.select()
                    .where("IS_DELETED = ? AND ID > ?", Boolean.FALSE, lastId).order("ID ASC").limit(200));
            if (batch.length == 0) {
                break;
            }
            for (ObjectiveMapping om : batch) {
                lastId = om.getID();
                action.accept(om);
            }
        }
    }

    private ObjectiveMapping getObjectiveMapping(Long objectiveId) {
        // Ids outside 1 to Integer.MAX_VALUE give null, so intValue never wraps around to another
        // row's id.
        return objectiveId != null && objectiveId > 0 && objectiveId <= Integer.MAX_VALUE
                ? ao.get(ObjectiveMapping.class, objectiveId.intValue()) : null;
    }

    private ObjectiveKeyResultMapping getKeyResultMapping(Long keyResultId) {
        // Unlike objective ids, key result ids are not range-checked before narrowing.
        return keyResultId != null ? ao.get(ObjectiveKeyResultMapping.class, keyResultId.intValue()) : null;
    }

    private ObjectiveLinkMapping[] findLinks(String where, Object... params) {
        // Links come oldest first, so the first link any caller takes is the oldest one.
        return ao.find(ObjectiveLinkMapping.class, Query.select().where(where, params).order("ID ASC"));
    }

    private static List<ObjectiveLink> transformLinks(ObjectiveLinkMapping[] links) {
        return new ArrayList<ObjectiveLink>(TransformationUtils.transformObjectiveLinkCollection(Lists.newArrayList(links)));
    }

    /**
     * Latest comment and comment count of the objective, action counts and latest comments of
     * its key results.
     */
    private void completeObjectiveDetails(Objective objective) {
        // Comments are counted as given, and the latest objective comment is the one with the
        // highest id and no key result.
        List<ObjectiveComment> comments = objective.getObjectiveComments();
        if (comments != null) {
            objective.setObjectiveCommentCount(comments.size());
            for (ObjectiveComment comment : comments) {
                if (comment.getObjectiveKeyResultId() == null && (objective.getLatestComment() == null
                        || objective.getLatestComment().getID() < comment.getID())) {
                    objective.setLatestComment(comment);
                }
                for (ObjectiveKeyResult kr : emptyIfNull(objective.getObjectiveKeyResults())) {
                    // A key result's comment must match both its id and its type, so a link with
                    // the same id does not take it.
                    if (kr.getID().equals(comment.getObjectiveKeyResultId()) && kr.getType().equals(comment.getOkrType())
                            && (kr.getLatestComment() == null || kr.getLatestComment().getID() < comment.getID())) {
                        kr.setLatestComment(comment);
                    }
                }
            }
        }
        // Sets action counts only; the issues are not loaded.
        setKeyResultActions(objective, false);
    }

    /**
     * Objectives and key results stored before the confidence statuses existed have none; the
     * hierarchy view shows such rows as "not available".
     */
    private Objective withConfidence(Objective objective) {
        // Rows stored without a confidence status show as "not available".
        if (objective != null && objective.getConfidenceStatus() == null) {
            objective.setConfidenceStatus(getConfidenceStatusByKey(Constants.OBJ_PROGRESS_KEY_NOT_AVAILABLE));
        }
        for (ObjectiveKeyResult kr : objective != null ? emptyIfNull(objective.getObjectiveKeyResults()) : Collections.<ObjectiveKeyResult>emptyList()) {
            if (kr.getConfidenceStatus() == null) {
                // Key results without a status show their objective's.
                kr.setConfidenceStatus(objective.getConfidenceStatus());
            }
        }
        return objective;
    }

    private void setKeyResultActions(Objective objective, boolean loadIssues) {
        for (ObjectiveKeyResult kr : emptyIfNull(objective.getObjectiveKeyResults())) {
            setActions(kr, loadIssues);
        }
    }

    /**
     * Sets the key result's actions (links of types 7 and 8 that are not deleted, the key result
     * as their source and, when loadIssues, the linked issues) and their count.
     */
    private void setActions(ObjectiveKeyResult kr, boolean loadIssues) {
        ObjectiveLinkMapping[] actions = findLinks("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?", kr.getID(),
                Constants.OKR_LINK_TYPE_KR_ISSUE, Constants.OKR_LINK_TYPE_KR_JQL, Boolean.FALSE);
        // The count of live actions is set even when the issues are not loaded.
        kr.setKrIssueLinksCount(actions.length);
        if (!loadIssues) {
            return;
        }
        ApplicationUser user = currentAppUser();
        List<ObjectiveLink> links = transformLinks(actions);
        for (ObjectiveLink link : links) {
            link.setSourceObject(kr);
            setLinkedIssue(link, Constants.OKR_LINK_TYPE_KR_ISSUE, user);
        }
        // Actions are ordered by Objective.okrLinkComparator.
        Collections.sort(links, Objective.okrLinkComparator);
        kr.setKrIssueLinks(links);
    }

    /**
     * A link of the given issue link type gets its issue and whether the user may browse it.
     */
    private void setLinkedIssue(ObjectiveLink link, int issueLinkType, ApplicationUser user) {
        // Only links of the given issue link type get an issue; JQL links keep no linked object.
        if (link.getLinkType() == issueLinkType) {
            MutableIssue issue = issueManager.getIssueObject(link.getLinkedId());
            link.setLinkedObject(issue);
            // The flag is false when the issue is gone or no user is signed in.
            link.setJiraPermission(issue != null && canBrowse(issue, user));
        }
    }

    /**
     * Sets the objective's issue and JQL links (not deleted) with their issues and sources.
     */
    private void setIssueLinks(Objective objective) {
        ApplicationUser user = currentAppUser();
        List<ObjectiveLink> links = transformLinks(findLinks("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                objective.getID(), Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_OBJ_JQL, Boolean.FALSE));
        for (ObjectiveLink link : links) {
            link.setSourceObject(objective);
            setLinkedIssue(link, Constants.OKR_LINK_TYPE_OBJ_ISSUE, user);
        }
        // Ordered by index, then by id.
        Collections.sort(links, new Comparator<ObjectiveLink>() {
            @Override
            public int compare(ObjectiveLink l1, ObjectiveLink l2) {
                int c = Integer.compare(l1.getIndexNo(), l2.getIndexNo());
                return c != 0 ? c : l1.getId().compareTo(l2.getId());
            }
        });
        objective.setObjectiveIssueLinks(links);
    }

    /**
     * Sets the alignments of the objectives that contribute to this one (links of type 2 with
     * this objective as source), each with the child objective.
     */
    private void setChildAlignments(Objective objective) {
        List<ObjectiveLink> children = new ArrayList<ObjectiveLink>();
        for (ObjectiveLinkMapping lm : findLinks("SOURCE_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", objective.getID(), Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
            ObjectiveMapping child = getObjectiveMapping(lm.getLinkedId());
            // Deleted children are left out.
            if (child != null && !Boolean.TRUE.equals(child.getIsDeleted())) {
                ObjectiveLink link = TransformationUtils.transformObjectiveLink(lm);
                link.setSourceObject(objective);
                // Each child shows "not available" when it was stored without a confidence status.
                link.setLinkedObject(withConfidence(TransformationUtils.transformOnlyObjectiveEntity(child)));
                children.add(link);
            }
        }
        objective.setChildObjectiveAlignments(children);
    }

    /**
     * The objectives (not deleted) this objective contributes to.
     */
    private List<Objective> findParentObjectives(int objectiveId) {
        List<Objective> parents = new ArrayList<Objective>();
        for (ObjectiveLinkMapping link : findLinks("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", Long.valueOf(objectiveId), Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
            ObjectiveMapping parent = getObjectiveMapping(link.getSourceId());
            if (parent != null && !Boolean.TRUE.equals(parent.getIsDeleted())) {
                parents.add(withConfidence(TransformationUtils.transformOnlyObjectiveEntity(parent)));
            }
        }
        return parents;
    }

    /**
     * Whether ancestorId is reached by walking up from objectiveId through the objectives it
     * contributes to.
     */
    private boolean isAncestor(long ancestorId, long objectiveId) {
        // Breadth-first walk up the alignments, with the visited set stopping loops. If A
        // contributes to B and B to C, walking up from A reaches C.
        Set<Long> visited = new HashSet<Long>();
        List<Long> queue = new ArrayList<Long>();
        queue.add(objectiveId);
        while (!queue.isEmpty()) {
            Long current = queue.remove(0);
            if (!visited.add(current)) {
                continue;
            }
            for (ObjectiveLinkMapping link : findLinks("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", current, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
                // The source of each alignment pointing at current is one of its parents.
                if (link.getSourceId() == ancestorId) {
                    return true;
                }
                queue.add(link.getSourceId());
            }
        }
        return false;
    }

    /**
     * Marks the alignments of a deleted objective deleted and recalculates the objectives it
     * contributed to.
     */
    private void removeAlignments(int objectiveId, String modifiedBy) {
        // Parents are collected in a set, so each is recalculated once.
        Set<Long> parents = new HashSet<Long>();
        for (ObjectiveLinkMapping link : findLinks("(SOURCE_ID = ? OR LINKED_ID = ?) AND LINK_TYPE = ? AND IS_DELETED = ?",
                Long.valueOf(objectiveId), Long.valueOf(objectiveId), Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
            // Alignments in both directions are marked deleted, covering this objective's parents
            // and its children.
            markDeleted(link, modifiedBy);
            // Only links where this objective was the child lead to parents whose progress
            // included it; its children do not depend on it.
            if (link.getLinkedId() == objectiveId) {
                parents.add(link.getSourceId());
            }
        }
        for (Long parentId : parents) {
            ObjectiveMapping parent = getObjectiveMapping(parentId);
            if (parent != null) {
                recalculateProgress(parent, modifiedBy, new HashSet<Integer>());
            }
        }
    }

    /**
     * The history rows of an objective update: one [field, old, new] per changed field marked
     * with @HistoryField that the update writes (confidence is set elsewhere, a cycle only when
     * given).
     */
    private List<String[]> diffObjective(Objective old, Objective updated) {
        // Every field of Objective annotated with @HistoryField is compared by reflection, so a
        // newly annotated field is picked up without changes here.
        List<String[]> changes = new ArrayList<String[]>();
        for (java.lang.reflect.Field field : Objective.class.getDeclaredFields()) {
            HistoryField history = field.getAnnotation(HistoryField.class);
            // Confidence status and score are left to the confidence code.
            if (history == null || "confStatus".equals(history.FieldType()) || "confidenceScore".equals(field.getName())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object newValue = field.get(updated);
                Object oldValue = field.get(old);
                // Fields that the update keeps when the caller sends null (cycle, lists, deleted
                // flag, owner, type, sharing, due date, title) are skipped when null, so no change
                // is recorded for them.
                if (newValue == null && ("objectiveCycle".equals(history.FieldType()) || "multiValued".equals(history.FieldType())
                        || "isDeleted".equals(field.getName()) || "owner".equals(field.getName()) || "type".equals(field.getName())
                        || "sharedWith".equals(field.getName()) || "dueDate".equals(field.getName()) || "title".equals(field.getName()))) {
                    continue;
                }
                String oldText = historyText(history.FieldType(), oldValue);
                String newText = historyText(history.FieldType(), newValue);
                // Values are compared as text with null read as empty, so a null turning into ""
                // is no change. Reordered lists produce the same sorted text and are no change
                // either.
                if (!StringUtils.equals(StringUtils.defaultString(oldText), StringUtils.defaultString(newText))) {
                    changes.add(new String[] {field.getName(), oldText, newText});
                }
            } catch (IllegalAccessException e) {
                log.error("Failed to compare objective field " + field.getName(), e);
            }
        }
        return changes;
    }

    /**
     * A history value as text: cycle title, sorted comma-separated usernames, team names or label
     * names, dates as dd/MMM/yyyy, other values as they print.
     */
    @SuppressWarnings("unchecked")
    private String historyText(String fieldType, Object value) {
        if (value == null) {
            return null;
        }
        if ("objectiveCycle".equals(fieldType)) {
            // Cycles show by title and dates by day.
            return ((ObjectiveCycle) value).getTitle();
        }
        if ("date".equals(fieldType)) {
            return formatHistoryDate((Date) value);
        }
        if ("multiValued".equals(fieldType)) {
            List<String> names = new ArrayList<String>();
            // Lists are turned into names: usernames, team names (the id when the team is gone),
            // or label names, reading labels that came with only an id.
            for (Object item : (List<Object>) value) {
                if (item instanceof ObjectiveSharing) {
                    names.add(((ObjectiveSharing) item).getUsername());
                } else if (item instanceof ObjectiveTeamSharing) {
                    Team team = ((ObjectiveTeamSharing) item).getTeam();
                    if (team != null && team.getId() != null) {
                        TeamMapping tm = ao.get(TeamMapping.class, team.getId());
                        names.add(tm != null ? tm.getName() : String.valueOf(team.getId()));
                    }
                } else if (item instanceof Label) {
                    Label label = (Label) item;
                    LabelMapping lm = label.getName() == null && label.getId() != null ? ao.get(LabelMapping.class, label.getId().intValue()) : null;
                    names.add(lm != null ? lm.getName() : label.getName());
                }
            }
            // Names are sorted without regard to case, so the same set in another order gives the
            // same text.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            return StringUtils.join(names, ",");
        }
        return String.valueOf(value);
    }

    /**
     * Only differences are written: with {a, b} stored and {b, c} wanted, a is deleted, c is
     * created and b is left alone.
     */
    private void replaceSharings(ObjectiveMapping om, List<ObjectiveSharing> sharings) {
        Set<String> wanted = new LinkedHashSet<String>();
        for (ObjectiveSharing sharing : emptyIfNull(sharings)) {
            if (sharing != null && StringUtils.isNotBlank(sharing.getUsername())) {
                // Wanted usernames are trimmed, while stored ones are compared as stored.
                wanted.add(sharing.getUsername().trim());
            }
        }
        for (ObjectiveSharingMapping existing : ao.find(ObjectiveSharingMapping.class, Query.select().where("OBJECTIVE_ID = ?", om.getID()))) {
            if (!wanted.remove(existing.getUsername())) {
                ao.delete(existing);
            }
        }
        for (String username : wanted) {
            ao.create(ObjectiveSharingMapping.class, new DBParam("OBJECTIVE_ID", om.getID()), new DBParam("USERNAME", username));
        }
    }

    private void replaceTeamSharings(ObjectiveMapping om, List<ObjectiveTeamSharing> sharings) {
        Set<Long> wanted = new LinkedHashSet<Long>();
        for (ObjectiveTeamSharing sharing : emptyIfNull(sharings)) {
            // Teams that no longer exist are dropped from the wanted set.
            if (sharing != null && sharing.getTeam() != null && sharing.getTeam().getId() != null
                    && ao.get(TeamMapping.class, sharing.getTeam().getId()) != null) {
                wanted.add(sharing.getTeam().getId());
            }
        }
        for (ObjectiveTeamSharingMapping existing : ao.find(ObjectiveTeamSharingMapping.class, Query.select().where("OBJECTIVE_ID = ?", om.getID()))) {
            // Rows whose team is gone are deleted.
            if (existing.getTeam() == null || !wanted.remove(existing.getTeam().getID())) {
                ao.delete(existing);
            }
        }
        for (Long teamId : wanted) {
            ao.create(ObjectiveTeamSharingMapping.class, new DBParam("OBJECTIVE_ID", om.getID()), new DBParam("TEAM_ID", teamId));
        }
    }

    private void replaceLabels(ObjectiveMapping om, List<Label> labels) {
        Set<Integer> wanted = new LinkedHashSet<Integer>();
        for (Label label : emptyIfNull(labels)) {
            if (label != null && label.getId() != null) {
                wanted.add(label.getId().intValue());
            }
        }
        for (ObjectiveLabelMapping existing : ao.find(ObjectiveLabelMapping.class, Query.select().where("OBJECTIVE_ID = ?", om.getID()))) {
            // Rows whose label is gone are deleted.
            if (existing.getLabel() == null || !wanted.remove(existing.getLabel().getID())) {
                ao.delete(existing);
            }
        }
        for (Integer labelId : wanted) {
            ao.create(ObjectiveLabelMapping.class, new DBParam("OBJECTIVE_ID", om.getID()), new DBParam("LABEL_ID", labelId));
        }
    }

    /**
     * Index after the last key result or issue/JQL link of the objective.
     */
    private int nextIndex(int objectiveId) {
        // Deleted key results and links are ignored, and a missing index counts as 0: key result
        // indexes 1 and 2 plus a link at 4 give 5.
        int max = 0;
        for (ObjectiveKeyResultMapping kr : ao.find(ObjectiveKeyResultMapping.class, Query.select().where("OBJECTIVE_ID = ? AND IS_DELETED = ?", objectiveId, Boolean.FALSE))) {
            max = Math.max(max, kr.getIndexNo() != null ? kr.getIndexNo() : 0);
        }
        for (ObjectiveLinkMapping link : findLinks("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?", Long.valueOf(objectiveId),
                Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_OBJ_JQL, Boolean.FALSE)) {
            max = Math.max(max, link.getIndexNo() != null ? link.getIndexNo() : 0);
        }
        return max + 1;
    }

    /**
     * Status of an open objective by its dates, as the objective form works it out: 2 before the
     * start, 5 (7 when the cycle is not graded, grading type 3) once the due date has passed, else 0.
     */
    private static int statusForDates(Date startDate, Date dueDate, Integer gradingType) {
        // Dates are compared by day, so a start date of today counts as started and a due date of
        // today is not yet overdue.
        Date today = startOfDay(new Date());
        if (startDate != null && today.before(startOfDay(startDate))) {
            return Constants.OBJECTIVE_STATUS_OPEN;
        }
        if (dueDate != null && today.after(startOfDay(dueDate))) {
            return gradingType != null && gradingType == Constants.OBJECTIVE_GRADING_TYPE_NONE
                    ? Constants.OBJECTIVE_STATUS_READY_TO_CLOSE : Constants.OBJECTIVE_STATUS_READY_FOR_GRADING;
        }
        return Constants.OBJECTIVE_STATUS_READY;
    }

    /**
     * The confidence a new objective, key result or issue/JQL link starts with: "not available"
     * and no score while its objective is open (0 or 1), else "not applicable" with score -1.
     */
    private void addInitialConfidence(List<DBParam> params, boolean active) {
        // If the status row is missing from the table, no status is set, only the score.
        ConfidenceStatusMapping confStatus = confStatusByKey(active ? Constants.OBJ_PROGRESS_KEY_NOT_AVAILABLE : Constants.OBJ_PROGRESS_KEY_NOT_APPLICABLE);
        if (confStatus != null) {
            params.add(new DBParam("CONF_STATUS_ID", confStatus.getID()));
        }
        params.add(new DBParam("CONF_SCORE", active ? null : Double.valueOf(-1)));
    }

    private static boolean isActiveStatus(Integer status) {
        // Only ready (0) and in progress (1) count as open.
        return status != null && (status == Constants.OBJECTIVE_STATUS_READY || status == Constants.OBJECTIVE_STATUS_IN_PROGRESS);
    }

    private static Date fitIntoRange(Date date, Date start, Date due) {
        // A missing date becomes the due date; a date before the start moves to the start, and one
        // after the due date moves to the due date.
        if (date == null) {
            return due;
        }
        if (start != null && date.before(start)) {
            return start;
        }
        if (due != null && date.after(due)) {
            return due;
        }
        return date;
    }

    private void copyKeyResults(ObjectiveMapping source, ObjectiveMapping clone, String creator, Date start, Date due, boolean copyProgress,
            Map<Long, Long> krIds) {
        Timestamp now = now();
        // The copies' confidence follows the clone's status, not the source's.
        boolean active = isActiveStatus(clone.getStatus());
        for (ObjectiveKeyResultMapping kr : source.getObjectiveKeyResults()) {
            if (Boolean.TRUE.equals(kr.getIsDeleted())) {
                continue;
            }
            List<DBParam> params = new ArrayList<DBParam>();
            params.add(new DBParam("OBJECTIVE_ID", clone.getID()));
            params.add(new DBParam("NAME", kr.getName()));
            params.add(new DBParam("OWNER", kr.getOwner()));
            params.add(new DBParam("CREATOR", creator));
            params.add(new DBParam("MODIFIED_BY", creator));
            params.add(new DBParam("CREATED", now));
            params.add(new DBParam("MODIFIED", now));
            params.add(new DBParam("TYPE", kr.getType()));
            params.add(new DBParam("ORIGINAL_VALUE", kr.getOriginalValue()));
            params.add(new DBParam("TARGET_VALUE", kr.getTargetValue()));
            // Without copyProgress the value goes back to the original, so the copy starts at 0 %.
            params.add(new DBParam("CURRENT_VALUE", copyProgress ? kr.getCurrentValue() : kr.getOriginalValue()));
            params.add(new DBParam("DUE_DATE", fitIntoRange(kr.getDueDate(), start, due)));
            params.add(new DBParam("IS_DELETED", Boolean.FALSE));
            params.add(new DBParam("WEIGHTAGE", kr.getWeightage()));
            // The source's index is kept, so the copy lists its key results and links in the same
            // order.
            params.add(new DBParam("INDEX_NO", kr.getIndexNo()));
            params.add(new DBParam("MESSAGE", kr.getMessage()));
            params.add(new DBParam("PROGRESS_CAL_MODE", kr.getProgressCalMode()));
            params.add(new DBParam("PROGRESS_CAL_FORMULA", kr.getProgressCalFormula()));
            addInitialConfidence(params, active);
            ObjectiveKeyResultMapping copy = ao.create(ObjectiveKeyResultMapping.class, params.toArray(new DBParam[params.size()]));
            krIds.put(Long.valueOf(kr.getID()), Long.valueOf(copy.getID()));
            // Progress configurations are copied with the key result, so automatic metric key
            // results keep working.
            for (ObjectiveKRProgressConfigMapping config : kr.getObjectiveKRProgressConfig()) {
                ao.create(ObjectiveKRProgressConfigMapping.class,
                        new DBParam("OBJECTIVE_KEY_RESULT_ID", copy.getID()),
                        new DBParam("AGGR_FUNCTION", config.getAggrFunction()),
                        new DBParam("FIELD", config.getField()),
                        new DBParam("JQL", config.getJql()),
                        new DBParam("CREATOR", creator),
                        new DBParam("MODIFIED_BY", creator),
                        new DBParam("CREATED", now),
                        new DBParam("MODIFIED", now));
            }
            for (ObjectiveLinkMapping action : findLinks("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?",
                    Long.valueOf(kr.getID()), Constants.OKR_LINK_TYPE_KR_ISSUE, Constants.OKR_LINK_TYPE_KR_JQL, Boolean.FALSE)) {
                // Actions are always copied with their progress, whatever copyProgress says.
                copyLink(action, Long.valueOf(copy.getID()), creator, true);
            }
        }
    }

    private void copyIssueAndJqlLinks(ObjectiveMapping source, ObjectiveMapping clone, String creator, boolean copyProgress, Map<Long, Long> linkIds) {
        for (ObjectiveLinkMapping link : findLinks("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?", Long.valueOf(source.getID()),
                Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_OBJ_JQL, Boolean.FALSE)) {
            ObjectiveLinkMapping copy = copyLink(link, Long.valueOf(clone.getID()), creator, copyProgress);
            // copyLink sets no confidence, so each copied objective link gets the starting
            // confidence for the clone's status here.
            if (isActiveStatus(clone.getStatus())) {
                ConfidenceStatusMapping notAvailable = confStatusByKey(Constants.OBJ_PROGRESS_KEY_NOT_AVAILABLE);
                copy.setConfStatus(notAvailable);
                copy.setConfidenceScore(null);
            } else {
                copy.setConfStatus(confStatusByKey(Constants.OBJ_PROGRESS_KEY_NOT_APPLICABLE));
                copy.setConfidenceScore(-1d);
            }
            copy.save();
            // Without copyProgress the copy takes its progress from Jira now rather than staying
            // at 0.
            if (!copyProgress) {
                refreshLinkProgress(copy);
            }
            // Maps the old link id to the new one for copyComments.
            linkIds.put(link.getID(), copy.getID());
        }
    }

    private ObjectiveLinkMapping copyLink(ObjectiveLinkMapping link, Long sourceId, String creator, boolean copyProgress) {
        Timestamp now = now();
        // The source-OKR fields and confidence are not copied; callers set confidence where they
        // need it.
        return ao.create(ObjectiveLinkMapping.class,
                new DBParam("LINK_TYPE", link.getLinkType()),
                new DBParam("CREATOR", creator),
                new DBParam("OWNER", link.getOwner()),
                new DBParam("MODIFIED_BY", creator),
                new DBParam("CREATED", now),
                new DBParam("MODIFIED", now),
                new DBParam("SOURCE_ID", sourceId),
                new DBParam("LINKED_ID", link.getLinkedId()),
                new DBParam("WEIGHTAGE", link.getWeightage()),
                new DBParam("IS_DELETED", Boolean.FALSE),
                new DBParam("PROGRESS", copyProgress ? link.getProgress() : Double.valueOf(0)),
                new DBParam("IS_EPIC", link.getIsEpic()),
                new DBParam("INDEX_NO", link.getIndexNo()),
                new DBParam("JQL", link.getJql()),
                new DBParam("TITLE", link.getTitle()));
    }

    /**
     * Copies the source's comments (with their sharings) to the clone; comments on a key result or
     * link follow the copied key result or link.
     */
    private void copyComments(ObjectiveMapping source, ObjectiveMapping clone, Map<Long, Long> krIds, Map<Long, Long> linkIds) {
        for (ObjectiveCommentMapping comment : ao.find(ObjectiveCommentMapping.class, Query.select().where("OBJECTIVE_ID = ?", source.getID()).order("ID ASC"))) {
            Long okrId = comment.getOkrId();
            if (okrId != null) {
                // Types up to metric are key results and are looked up in the key result map;
                // other types are links. Comments on items that were not copied, such as deleted
                // key results, are skipped.
                Long mapped = comment.getOkrType() != null && comment.getOkrType() <= Constants.OBJ_KEY_RESULT_TYPE_KPI ? krIds.get(okrId) : linkIds.get(okrId);
                if (mapped == null) {
                    continue;
                }
                okrId = mapped;
            }
            // Creator and times come from the original comment, so copied comments keep their
            // dates; history references are not copied.
            ObjectiveCommentMapping copy = ao.create(ObjectiveCommentMapping.class,
                    new DBParam("OBJECTIVE_ID", clone.getID()),
                    new DBParam("MESSAGE", comment.getMessage()),
                    new DBParam("CREATOR", comment.getCreator()),
                    new DBParam("CREATED", comment.getCreated()),
                    new DBParam("MODIFIED", comment.getModified()),
                    new DBParam("OKR_ID", okrId),
                    new DBParam("SHARED_WITH", comment.getSharedWith()),
                    new DBParam("OKR_TYPE", comment.getOkrType()),
                    new DBParam("EVENT", comment.getEvent()));
            for (CommentSharingMapping sharing : comment.getCommentSharing()) {
                ao.create(CommentSharingMapping.class,
                        new DBParam("OBJECTIVE_COMMENT_ID", copy.getID()),
                        new DBParam("USERNAME", sharing.getUsername()),
                        new DBParam("TYPE", sharing.getType()));
            }
        }
    }

    /* =========================================================================================
     * Link helpers
     * ========================================================================================= */

    private static void markDeleted(ObjectiveLinkMapping link, String modifiedBy) {
        // This class only marks link rows deleted and never deletes them, so history that refers
        // to a link still finds it.
        link.setIsDeleted(Boolean.TRUE);
        link.setModifiedBy(modifiedBy);
        link.setModified(now());
        link.save();
    }

    /**
     * The objective a link is recorded on: a key result action's objective, a moved link's
     * objective, else the link's source objective.
     */
    private ObjectiveMapping linkObjective(ObjectiveLinkMapping link) {
        // Key result actions are recorded on their key result's objective, because the link's own
        // source id is the key result.
        if (link.getLinkType() == Constants.OKR_LINK_TYPE_KR_ISSUE || link.getLinkType() == Constants.OKR_LINK_TYPE_KR_JQL) {
            ObjectiveKeyResultMapping kr = ao.get(ObjectiveKeyResultMapping.class, link.getSourceId().intValue());
            return kr != null ? kr.getObjective() : null;
        }
        if (link.getLinkType() == Constants.OKR_LINK_TYPE_OBJ_MOVED) {
            // A moved link's source is a cycle, so the objective comes from SOURCE_OKR_ID.
            return link.getSourceOkrId() != null ? getObjectiveMapping(link.getSourceOkrId()) : null;
        }
        return getObjectiveMapping(link.getSourceId());
    }

    /**
     * The objective whose progress the link feeds: the source of an issue, JQL or alignment link.
     */
    private ObjectiveMapping feedsObjective(ObjectiveLinkMapping link) {
        int type = link.getLinkType();
        // Key result actions and moved, cloned or carried forward links feed no objective's
        // progress.
        return type == Constants.OKR_LINK_TYPE_OBJ_ISSUE || type == Constants.OKR_LINK_TYPE_OBJ_JQL || type == Constants.OKR_LINK_TYPE_OBJ_OBJ ? getObjectiveMapping(link.getSourceId()) : null;
    }

    /**
     * Recalculates the objective the link feeds, if any.
     */
    private void recalculateFedObjective(ObjectiveLinkMapping link, String modifiedBy) {
        ObjectiveMapping fed = feedsObjective(link);
        if (fed != null) {
            recalculateProgress(fed, modifiedBy, new HashSet<Integer>());
            publishUpdate(fed.getID());
        }
    }

    private static Integer linkKeyResultId(ObjectiveLinkMapping link) {
        // Gives the key result id for the history group of actions and null for objective links.
        return link.getLinkType() == Constants.OKR_LINK_TYPE_KR_ISSUE || link.getLinkType() == Constants.OKR_LINK_TYPE_KR_JQL ? Integer.valueOf(link.getSourceId().intValue()) : null;
    }

    private static int historyTypeOf(int linkType) {
        switch (linkType) {
            case Constants.OKR_LINK_TYPE_OBJ_ISSUE:
                return Constants.HISTORY_TYPE_OBJ_ISSUE_LINK;
            case Constants.OKR_LINK_TYPE_OBJ_JQL:
                return Constants.HISTORY_TYPE_OBJECTIVE_JQL;
            case Constants.OKR_LINK_TYPE_KR_ISSUE:
                return Constants.HISTORY_TYPE_KR_ISSUE_LINK;
            case Constants.OKR_LINK_TYPE_KR_JQL:
                return Constants.HISTORY_TYPE_KR_JQL_LINK;
            // Every other link type, moved, cloned and carried forward included, is recorded as an
            // objective-to-objective link.
            default:
                return Constants.HISTORY_TYPE_OBJ_OBJ_LINK;
        }
    }

    /**
     * The history field of a link of the type being created or deleted.
     */
    private static String linkField(int linkType, boolean deleted) {
        switch (linkType) {
            case Constants.OKR_LINK_TYPE_OBJ_ISSUE:
                return deleted ? Constants.OBJ_ISSUE_LINK_DELETED : Constants.OBJ_ISSUE_LINK_CREATED;
            case Constants.OKR_LINK_TYPE_OBJ_JQL:
                return deleted ? Constants.OBJ_JQL_LINK_DELETED : Constants.OBJ_JQL_LINK_CREATED;
            case Constants.OKR_LINK_TYPE_KR_ISSUE:
                return deleted ? Constants.KR_ISSUE_LINK_DELETED : Constants.KR_ISSUE_LINK_CREATED;
            case Constants.OKR_LINK_TYPE_KR_JQL:
                return deleted ? Constants.KR_JQL_LINK_DELETED : Constants.KR_JQL_LINK_CREATED;
            default:
                return deleted ? Constants.OBJ_OBJ_LINK_DELETED : Constants.OBJ_OBJ_LINK_CREATED;
        }
    }

    /**
     * What a link's history item shows: a JQL link's title, else the id at the other end of the
     * link from the objective the history is recorded on.
     */
    private static String linkHistoryValue(ObjectiveLinkMapping link, ObjectiveMapping om) {
        int type = link.getLinkType();
        // JQL links show their title, since they have no linked id.
        if (type == Constants.OKR_LINK_TYPE_OBJ_JQL || type == Constants.OKR_LINK_TYPE_KR_JQL) {
            return link.getTitle();
        }
        // Alignments show the other end: for a link from 10 to 20, the value is 10 when recorded
        // on 20 and 20 when recorded on 10.
        return String.valueOf(type == Constants.OKR_LINK_TYPE_OBJ_OBJ && om.getID() == link.getLinkedId().intValue()
                ? link.getSourceId() : link.getLinkedId());
    }

    private static boolean isEpic(Issue issue) {
        // The type is matched by its name, so an issue type with another name is not treated as an
        // epic.
        return issue != null && issue.getIssueType() != null && Constants.JIRA_ISSUE_TYPE_EPIC.equals(issue.getIssueType().getName());
    }

    /**
     * Whether the epic holds the issue: as one of its issues (epic-story links) or as a sub-task
     * of one of them.
     */
    private boolean epicHolds(Long epicId, Issue issue) {
        for (IssueLink link : emptyIfNull(issueLinkManager.getOutwardLinks(epicId))) {
            // Only outward "Epic-Story Link" links of the epic count; other links are ignored.
            if (link.getIssueLinkType() == null || !"Epic-Story Link".equals(link.getIssueLinkType().getName())) {
                continue;
            }
            Issue story = link.getDestinationObject();
            if (story == null) {
                continue;
            }
            if (issue.getId().equals(story.getId())) {
                return true;
            }
            // Sub-tasks of the epic's stories count too, one level down.
            for (Issue subTask : emptyIfNull(story.getSubTaskObjects())) {
                if (subTask != null && issue.getId().equals(subTask.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canBrowse(Issue issue, ApplicationUser user) {
        // False without a signed-in user.
        return user != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
    }

    /**
     * Takes the progress of the links from Jira again and recalculates the objectives fed by the
     * links that changed.
     */
    private void refreshLinksAndObjectives(Collection<ObjectiveLinkMapping> links) {
        Set<Integer> objectives = new LinkedHashSet<Integer>();
        for (ObjectiveLinkMapping link : links) {
            // Each link is refreshed on its own; a failure is logged and the others go on.
            try {
                if (refreshLinkProgress(link)) {
                    ObjectiveMapping fed = feedsObjective(link);
                    // Only links whose progress changed lead to a recalculation, and each fed
                    // objective is recalculated once.
                    if (fed != null && !Boolean.TRUE.equals(fed.getIsDeleted())) {
                        objectives.add(fed.getID());
                    }
                }
            } catch (RuntimeException e) {
                log.error("Failed to update the progress of objective link " + link.getID(), e);
            }
        }
        for (Integer objectiveId : objectives) {
            ObjectiveMapping om = ao.get(ObjectiveMapping.class, objectiveId);
            recalculateProgress(om, Constants.SYSTEM, new HashSet<Integer>());
            // Confidence is refreshed even when progress stayed the same, since time has passed
            // since the last check.
            refreshObjectiveConfidence(om, Constants.SYSTEM);
            publishUpdate(objectiveId);
        }
    }

    /**
     * Stores the progress (and epic flag) Jira gives an issue link or JQL link now; records a
     * changed progress as history of the link's objective. Returns whether the progress changed.
     */
    private boolean refreshLinkProgress(ObjectiveLinkMapping link) {
        int type = link.getLinkType();
        Double progress;
        if (type == Constants.OKR_LINK_TYPE_OBJ_ISSUE || type == Constants.OKR_LINK_TYPE_KR_ISSUE) {
            Issue issue = issueManager.getIssueObject(link.getLinkedId());
            // A link to a missing issue is left as it is.
            if (issue == null) {
                return false;
            }
            boolean epic = isEpic(issue);
            // The epic flag is saved as soon as it differs, even when the progress stays the same.
            if (epic != Boolean.TRUE.equals(link.getIsEpic())) {
                link.setIsEpic(epic);
                link.save();
            }
            progress = calculator().getJiraIssueProgress(issue);
        } else if (type == Constants.OKR_LINK_TYPE_OBJ_JQL || type == Constants.OKR_LINK_TYPE_KR_JQL) {
            // The search runs as the link's creator, or as its owner when no creator is stored.
            progress = jqlProgress(link.getJql(), StringUtils.isNotBlank(link.getCreator()) ? link.getCreator() : link.getOwner());
            if (progress == null) {
                return false;
            }
        } else {
            return false;
        }
        // Clamped and rounded to two decimals before the comparison, so tiny differences write
        // nothing.
        progress = Util.round(Math.max(0d, Math.min(100d, progress)), 2);
        Double old = link.getProgress();
        if (old != null && old.doubleValue() == progress.doubleValue()) {
            return false;
        }
        link.setProgress(progress);
        link.setPunchedIn(now());
        link.save();
        ObjectiveMapping om = linkObjective(link);
        if (om != null) {
            // The change is recorded as the system user, on the link's objective.
            ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), Constants.SYSTEM, historyTypeOf(type), linkKeyResultId(link), link.getID(), null);
            createHistoryItem(group, "progress", formatNumber(old), formatNumber(progress));
            // Only objective issue and JQL links have a confidence of their own to refresh here.
            if (type == Constants.OKR_LINK_TYPE_OBJ_ISSUE || type == Constants.OKR_LINK_TYPE_OBJ_JQL) {
                refreshLinkConfidence(link, om);
            }
        }
        return true;
    }

    private JiraIssueProgressCalculator calculator() {
        // A new calculator is made per call, so it reads the current progress settings.
        return new JiraIssueProgressCalculator(customFieldManager, settingsService, issueLinkManager);
    }

    /**
     * Average progress of the issues the JQL finds for the user, as JiraIssueProgressCalculator
     * works it out; null when the query cannot be run, 0 when it finds nothing.
     */
    private Double jqlProgress(String jql, String userKey) {
        List<Issue> issues = jqlIssues(jql, userKey);
        if (issues == null) {
            return null;
        }
        // A query that finds nothing gives 0, not null: the link is valid but has no progress.
        if (issues.isEmpty()) {
            return 0d;
        }
        JiraIssueProgressCalculator calculator = calculator();
        double sum = 0d;
        for (Issue issue : issues) {
            // A plain average: three issues at 100, 50 and 0 give 50.
            sum += calculator.getJiraIssueProgress(issue);
        }
        return sum / issues.size();
    }

    /**
     * The issues the JQL finds for the user (every page); null when it cannot be parsed or run.
     */
    @SuppressWarnings("unchecked")
    private List<Issue> jqlIssues(String jql, String userKey) {
        if (StringUtils.isBlank(jql)) {
            return null;
        }
        // A creator that cannot be found falls back to the signed-in user, or to no user in a job.
        ApplicationUser user = applicationUser(userKey);
        try {
            SearchService.ParseResult parse = searchService.parseQuery(user, jql);
            if (!parse.isValid()) {
                log.warn("JQL '" + jql + "' is not valid");
                return null;
            }
            // The hit count decides how many pages are read: 1,200 hits are read as pages of
            // JQL_PAGE_SIZE starting at 0, 500 and 1,000.
            long total = searchService.searchCount(user, parse.getQuery());
            List<Issue> issues = new ArrayList<Issue>();
            // SearchResults exposes its issues under one of two method names, and the one present
            // is found by reflection; with neither, the list stays empty.
            Method getIssues = issuesMethod();
            for (int start = 0; start < total && getIssues != null; start += JQL_PAGE_SIZE) {
                SearchResults results = searchService.search(user, parse.getQuery(), new PagerFilter<Object>(start, JQL_PAGE_SIZE));
                List<Issue> page = (List<Issue>) getIssues.invoke(results);
                // An empty page stops the reading early.
                if (page == null || page.isEmpty()) {
                    break;
                }
                issues.addAll(page);
            }
            return issues;
        } catch (Exception e) {
            log.error("Failed to run JQL '" + jql + "'", e);
            return null;
        }
    }

    /**
     * SearchResults.getIssues where Jira has it, else getResults.
     */
    private static Method issuesMethod() {
        try {
            return SearchResults.class.getMethod("getIssues");
        } catch (NoSuchMethodException e) {
            try {
                return SearchResults.class.getMethod("getResults");
            } catch (NoSuchMethodException e1) {
                return null;
            }
        }
    }

    /**
     * The value of a metric progress configuration: the number of issues the JQL finds (function
     * 1), or the sum (2) or average (3) of the configured field over them. Null when the query
     * cannot be run.
     */
    private Double metricValue(ObjectiveKRProgressConfigMapping config) {
        List<Issue> issues = jqlIssues(config.getJql(), config.getCreator());
        if (issues == null) {
            return null;
        }
        Integer function = config.getAggrFunction();
        // A missing function counts issues.
        if (function == null || Constants.KR_AGGREGATE_FUNCION_COUNT.equals(function)) {
            return Double.valueOf(issues.size());
        }
        Field field = StringUtils.isNotBlank(config.getField()) ? fieldManager.getField(config.getField()) : null;
        // An unknown field gives null, so the key result keeps its value.
        if (field == null) {
            return null;
        }
        JiraIssueProgressCalculator calculator = calculator();
        double sum = 0d;
        for (Issue issue : issues) {
            if (field instanceof CustomField) {
                Object value = issue.getCustomFieldValue((CustomField) field);
                // Numeric custom field values are added as numbers; other values go through
                // getSatisfactionFieldValue.
                if (value != null && NumberUtils.isNumber(String.valueOf(value))) {
                    sum += NumberUtils.toDouble(String.valueOf(value));
                } else {
                    sum += calculator.getSatisfactionFieldValue(value);
                }
            } else {
                // System field values are read through the calculator.
                sum += calculator.getSystemFieldValue(issue, field);
            }
        }
        if (Constants.KR_AGGREGATE_FUNCION_AVG.equals(function)) {
            // Average: field values 3, 5 and 8 sum to 16, giving 5.33 once updateMetricProgress
            // rounds it; no issues give 0.
            return issues.isEmpty() ? 0d : sum / issues.size();
        }
        return sum;
    }

    private void setConfigFieldNames(List<ObjectiveKRProgressConfig> configs) {
        for (ObjectiveKRProgressConfig config : emptyIfNull(configs)) {
            // Only configurations with a field get a name, and an unknown field shows its id as
            // name.
            if (StringUtils.isNotBlank(config.getField())) {
                Field field = fieldManager.getField(config.getField());
                config.setFieldName(field != null ? field.getName() : config.getField());
            }
        }
    }

    /* =========================================================================================
     * Progress
     * ========================================================================================= */

    /**
     * The objective's progress from its key results, issue/JQL links and aligned child objectives:
     * the average of their progress (each within 0 to 100) weighted by their weightage. Null when
     * none of them carries weight; the objective is then checked in by hand.
     */
    private Double computeProgress(ObjectiveMapping om) {
        double weighted = 0d;
        double weights = 0d;
        for (ObjectiveKeyResultMapping kr : ao.find(ObjectiveKeyResultMapping.class,
                Query.select().where("OBJECTIVE_ID = ? AND IS_DELETED = ?", om.getID(), Boolean.FALSE))) {
            // A missing weight counts as 5, and a weight of 0 or less takes the item out of the
            // average.
            double weight = kr.getWeightage() != null ? kr.getWeightage() : 5d;
            if (weight > 0) {
                // Each item's progress is clamped to 0..100 before weighting, so a key result past
                // its target counts as 100.
                weighted += weight * clamp(krProgress(kr.getOriginalValue(), kr.getTargetValue(), kr.getCurrentValue()));
                weights += weight;
            }
        }
        for (ObjectiveLinkMapping link : findLinks("SOURCE_ID = ? AND LINK_TYPE IN (?, ?, ?) AND IS_DELETED = ?", Long.valueOf(om.getID()),
                Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_OBJ_JQL, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
            double weight = link.getWeightage() != null ? link.getWeightage() : 5d;
            if (weight <= 0) {
                continue;
            }
            double progress;
            if (link.getLinkType() == Constants.OKR_LINK_TYPE_OBJ_OBJ) {
                // Deleted children are left out along with their weight.
                ObjectiveMapping child = getObjectiveMapping(link.getLinkedId());
                if (child == null || Boolean.TRUE.equals(child.getIsDeleted())) {
                    continue;
                }
                progress = child.getProgress() != null ? child.getProgress() : 0d;
            } else {
                progress = link.getProgress() != null ? link.getProgress() : 0d;
            }
            weighted += weight * clamp(progress);
            weights += weight;
        }
        // For example, a key result at 80 with weight 5, an issue link at 20 with weight 10 and a
        // child at 120 with weight 5 give (400 + 200 + 500) / 20 = 55.
        return weights > 0 ? Util.round(weighted / weights, 2) : null;
    }

    private static double krProgress(Double original, Double target, Double current) {
        double o = original != null ? original : 0d;
        double t = target != null ? target : 0d;
        double c = current != null ? current : o;
        // When the original equals the target, progress is 100 once the value reaches the target
        // and 0 before that.
        if (t == o) {
            return c >= t ? 100d : 0d;
        }
        // This works for falling targets too: original 100, target 50 and current 75 give 50. The
        // result is not clamped here.
        return (c - o) / (t - o) * 100d;
    }

    private static double clamp(double progress) {
        return Math.max(0d, Math.min(100d, progress));
    }

    /**
     * Works the objective's progress out again and, when it changed, stores it and goes on to the
     * objectives it contributes to.
     */
    private void recalculateProgress(ObjectiveMapping om, String modifiedBy, Set<Integer> visited) {
        // The visited set stops loops in the alignments and keeps an objective from being worked
        // out twice in one walk.
        if (om == null || !visited.add(om.getID())) {
            return;
        }
        Double progress = computeProgress(om);
        // Parents are recalculated only when progress actually changed, so the walk stops where
        // nothing moved.
        if (progress != null && setObjectiveProgress(om, progress, modifiedBy)) {
            recalculateParents(om.getID(), modifiedBy, visited);
        }
    }

    private void recalculateParents(int objectiveId, String modifiedBy, Set<Integer> visited) {
        for (ObjectiveLinkMapping link : findLinks("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?", Long.valueOf(objectiveId), Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) {
            ObjectiveMapping parent = getObjectiveMapping(link.getSourceId());
            if (parent != null && !Boolean.TRUE.equals(parent.getIsDeleted())) {
                recalculateProgress(parent, modifiedBy, visited);
                // Each parent is published whether or not it changed.
                publishUpdate(parent.getID());
            }
        }
    }

    /**
     * Stores a new progress with a history item; returns whether it differed.
     */
    private boolean setObjectiveProgress(ObjectiveMapping om, double progress, String modifiedBy) {
        Double old = om.getProgress();
        // Compared as exact doubles; both sides come rounded to two decimals by the callers.
        if (old != null && old.doubleValue() == progress) {
            return false;
        }
        om.setProgress(progress);
        om.save();
        ObjectiveHistoryGroupMapping group = createHistoryGroup(om.getID(), StringUtils.isNotBlank(modifiedBy) ? modifiedBy : Constants.SYSTEM,
                Constants.HISTORY_TYPE_OBJECTIVE, null, null, null);
        createHistoryItem(group, FIELD_PROGRESS, formatNumber(old), formatNumber(progress));
        // The confidence change goes into the same group as the progress change.
        refreshObjectiveConfidence(om, modifiedBy, group);
        return true;
    }

    /* =========================================================================================
     * Confidence
     * ========================================================================================= */

    private ConfidenceStatusMapping confStatusByKey(String key) {
        ConfidenceStatusMapping[] mappings = ao.find(ConfidenceStatusMapping.class, Query.select().where("KEY = ?", key));
        // The first status with the key wins.
        return mappings.length > 0 ? mappings[0] : null;
    }

    /**
     * The status whose score range (comma-separated scores 0 to 10) holds the rounded score; a
     * negative score is "not applicable", no score "not available".
     */
    private ConfidenceStatusMapping confStatusFromScoreMapping(Double score) {
        if (score == null) {
            return confStatusByKey(Constants.OBJ_PROGRESS_KEY_NOT_AVAILABLE);
        }
        if (score < 0) {
            return confStatusByKey(Constants.OBJ_PROGRESS_KEY_NOT_APPLICABLE);
        }
        // Rounded to the nearest whole score: 6.5 becomes 7 and 6.4 becomes 6.
        String rounded = String.valueOf(Math.round(score));
        // Statuses are checked in the order the query returns them, so when two list the same
        // score the first one wins.
        for (ConfidenceStatusMapping mapping : ao.find(ConfidenceStatusMapping.class)) {
            if (StringUtils.isBlank(mapping.getScoreRange())) {
                continue;
            }
            for (String value : mapping.getScoreRange().split(",")) {
                if (rounded.equals(value.trim())) {
                    return mapping;
                }
            }
        }
        // A score that no range lists gives "not available".
        return confStatusByKey(Constants.OBJ_PROGRESS_KEY_NOT_AVAILABLE);
    }

    private boolean isScoreMode() {
        // A missing setting reads as false.
        return Boolean.valueOf(settingsService.get(Constants.CONF_STATUS_SCORES_ENABLED));
    }

    private boolean isManualMode() {
        return Boolean.valueOf(settingsService.get(Constants.MANUAL_CONF_STATUS_ENABLED));
    }

    /**
     * The status an item of an objective should have now: "not applicable" (score -1) unless the
     * objective is open (0 or 1); then with scores on the status of its score, with manual statuses
     * the status it has (not available after being closed), else on track, lagging or at risk by
     * progress against the time passed between start and due date.
     */
    private ConfidenceStatusMapping confStatusFor(Integer objectiveStatus, Date start, Date due, Double progress, Double score,
            ConfidenceStatusMapping current) {
        // The order of the checks matters: a closed objective is "not applicable" in any mode,
        // scores take precedence over manual statuses, and the time-based status is the fallback.
        if (!isActiveStatus(objectiveStatus)) {
            return confStatusByKey(Constants.OBJ_PROGRESS_KEY_NOT_APPLICABLE);
        }
        if (isScoreMode()) {
            // While the objective is open, a negative score is read as no score, giving "not
            // available".
            return confStatusFromScoreMapping(score != null && score >= 0 ? score : null);
        }
        if (isManualMode()) {
            // In manual mode the chosen status stays; only a "not applicable" left over from a
            // closed period becomes "not available".
            return current == null || Constants.OBJ_PROGRESS_KEY_NOT_APPLICABLE.equals(current.getKey()) ? confStatusByKey(Constants.OBJ_PROGRESS_KEY_NOT_AVAILABLE) : current;
        }
        if (start == null || due == null) {
            return confStatusByKey(Constants.OBJ_PROGRESS_KEY_NOT_AVAILABLE);
        }
        // A throwaway Objective carries the status, dates and progress to
        // Util.getProgressTrackingLabel, whose key names the status to use.
        Objective probe = new Objective();
        probe.setStatus(objectiveStatus);
        probe.setStartDate(start);
        probe.setDueDate(due);
        probe.setProgressPercent(progress != null ? progress : 0d);
        return confStatusByKey(Util.getProgressTrackingLabel(probe));
    }

    private void refreshObjectiveConfidence(ObjectiveMapping om, String modifiedBy) {
        refreshObjectiveConfidence(om, modifiedBy, null);
    }

    /**
     * Sets the objective's confidence status it should have now (see confStatusFor); a change is
     * recorded in the group (or a new one) and logged as a confidence status update.
     */
    private void refreshObjectiveConfidence(ObjectiveMapping om, String modifiedBy, ObjectiveHistoryGroupMapping group) {
        ConfidenceStatusMapping current = om.getConfStatus();
        ConfidenceStatusMapping status = confStatusFor(om.getStatus(), om.getStartDate(), om.getDueDate(), om.getProgress(),
                om.getConfidenceScore(), current);
        // A closed objective whose score is not yet -1 must be saved even when its status is
        // already "not applicable", so that the score gets forced.
        boolean scoreChange = !isActiveStatus(om.getStatus()) && (om.getConfidenceScore() == null || om.getConfidenceScore() != -1d);
        if (status == null || (current != null && current.getID() == status.getID() && !scoreChange)) {
            return;
        }
        om.setConfStatus(status);
        // Closed objectives get score -1; open ones with a leftover negative score get null again.
        if (!isActiveStatus(om.getStatus())) {
            om.setConfidenceScore(-1d);
        } else if (om.getConfidenceScore() != null && om.getConfidenceScore() < 0) {
            om.setConfidenceScore(null);
        }
        om.save();
        // History and activity are written only when the status changed, not for a save that only
        // fixes the score.
        if (current == null || current.getID() != status.getID()) {
            String creator = StringUtils.isNotBlank(modifiedBy) ? modifiedBy : Constants.SYSTEM;
            ObjectiveHistoryGroupMapping target = group != null ? group
                    : createHistoryGroup(om.getID(), creator, Constants.HISTORY_TYPE_OBJECTIVE, null, null, null);
            createHistoryItem(target, FIELD_CONF_STATUS, current != null ? String.valueOf(current.getID()) : null, String.valueOf(status.getID()));
            logObjectiveActivity(om, Constants.ACTIVITY_CONFIDENCE_STATUS_UPDATED, creator,
                    jsonMessage("from", current != null ? current.getID() : null, "to", status.getID()));
        }
    }

    private void refreshKeyResultConfidence(ObjectiveKeyResultMapping kr, ObjectiveMapping om) {
        ConfidenceStatusMapping current = kr.getConfStatus();
        // Key results are judged against their own due date, or the objective's when they have
        // none, and against their own progress.
        ConfidenceStatusMapping status = confStatusFor(om.getStatus(), om.getStartDate(), kr.getDueDate() != null ? kr.getDueDate() : om.getDueDate(),
                krProgress(kr.getOriginalValue(), kr.getTargetValue(), kr.getCurrentValue()), kr.getConfidenceScore(), current);
        if (status != null && (current == null || current.getID() != status.getID())) {
            kr.setConfStatus(status);
            // The score is forced to -1 only together with a status change.
            if (!isActiveStatus(om.getStatus())) {
                kr.setConfidenceScore(-1d);
            }
            kr.save();
        }
    }

    private void refreshLinkConfidence(ObjectiveLinkMapping link, ObjectiveMapping om) {
        ConfidenceStatusMapping current = link.getConfStatus();
        // Links use the objective's status and dates with their own progress and score.
        ConfidenceStatusMapping status = confStatusFor(om.getStatus(), om.getStartDate(), om.getDueDate(), link.getProgress(),
                link.getConfidenceScore(), current);
        if (status != null && (current == null || current.getID() != status.getID())) {
            link.setConfStatus(status);
            if (!isActiveStatus(om.getStatus())) {
                link.setConfidenceScore(-1d);
            }
            link.save();
        }
    }

    /* =========================================================================================
     * History, activity log and events
     * ========================================================================================= */

    private ObjectiveHistoryGroupMapping createHistoryGroup(int objectiveId, String creator, int type, Integer krId, Long linkId, Long commentId) {
        List<DBParam> params = new ArrayList<DBParam>();
        params.add(new DBParam("OBJECTIVE_ID", objectiveId));
        // A blank creator is recorded as the system user.
        params.add(new DBParam("CREATOR", StringUtils.isNotBlank(creator) ? creator : Constants.SYSTEM));
        params.add(new DBParam("CREATED", now()));
        params.add(new DBParam("TYPE", type));
        if (krId != null) {
            params.add(new DBParam("OBJECTIVE_KEY_RESULT_ID", krId));
        }
        if (linkId != null) {
            params.add(new DBParam("OBJECTIVE_LINK_ID", linkId));
        }
        if (commentId != null) {
            // The comment column is an int.
            params.add(new DBParam("OBJECTIVE_COMMENT_MAPPING_ID", commentId.intValue()));
        }
        return ao.create(ObjectiveHistoryGroupMapping.class, params.toArray(new DBParam[params.size()]));
    }

    /**
     * Records a confidence score given with a check-in when it differs from the old one.
     */
    private void recordScoreChange(ObjectiveHistoryGroupMapping group, Double oldScore, double newScore) {
        // A score equal to the old one writes no item.
        if (oldScore == null || oldScore.doubleValue() != newScore) {
            createHistoryItem(group, FIELD_CONF_SCORE, formatNumber(oldScore), formatNumber(newScore));
        }
    }

    private void createHistoryItem(ObjectiveHistoryGroupMapping group, String field, String oldValue, String newValue) {
        ao.create(ObjectiveHistoryItemMapping.class,
                new DBParam("OBJECTIVE_HISTORY_GROUP_ID", group.getID()),
                new DBParam("FIELD", field),
                new DBParam("OLD_STRING", oldValue),
                new DBParam("NEW_STRING", newValue));
    }

    private void logObjectiveActivity(ObjectiveMapping om, String activity, String creator, String message) {
        ObjectiveCycleMapping cycle = om.getObjectiveCycle();
        // Objective activities carry the cycle as their parent.
        createActivityLog(activity, creator, message, ObjectiveMapping.class.getName(), String.valueOf(om.getID()),
                cycle != null ? String.valueOf(cycle.getID()) : null, cycle != null ? cycle.getTitle() : null);
    }

    private void logKeyResultActivity(ObjectiveKeyResultMapping kr, String activity, String creator, String message) {
        ObjectiveMapping om = kr.getObjective();
        // Key result activities carry the objective as their parent; getMyPunchInsChartData relies
        // on that.
        createActivityLog(activity, creator, message, ObjectiveKeyResultMapping.class.getName(), String.valueOf(kr.getID()),
                om != null ? String.valueOf(om.getID()) : null, om != null ? om.getTitle() : null);
    }

    private void createActivityLog(String activity, String creator, String message, String objectType, String objectId, String parentId,
            String parentName) {
        ActivityLog activityLog = new ActivityLog();
        activityLog.setCategory(Constants.CATEGORY_OBJECTIVE);
        activityLog.setCreated(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
        activityLog.setCreator(StringUtils.isNotBlank(creator) ? creator : Constants.SYSTEM);
        activityLog.setMessage(message);
        activityLog.setObjectId(objectId);
        activityLog.setObjectType(objectType);
        activityLog.setObjectParentId(parentId);
        activityLog.setObjectParentName(parentName);
        activityLog.setActivity(activity);
        activityLogService.createActivityLog(activityLog);
    }

    /**
     * "Graded" with the grade on the key result it grades, else on the objective.
     */
    private void logGrade(ObjectiveMapping om, Long okrId, Integer okrType, Double grade, String creator) {
        String message = jsonMessage("grade", grade);
        // Types up to metric are key results; grades of links are logged on the objective.
        if (okrId != null && okrType != null && okrType <= Constants.OBJ_KEY_RESULT_TYPE_KPI) {
            ObjectiveKeyResultMapping kr = ao.get(ObjectiveKeyResultMapping.class, okrId.intValue());
            if (kr != null) {
                logKeyResultActivity(kr, Constants.ACTIVITY_GRADED, creator, message);
                return;
            }
        }
        logObjectiveActivity(om, Constants.ACTIVITY_GRADED, creator, message);
    }

    /**
     * Lets the issue custom field re-read the objective (OKRUpdateListener re-indexes its issues).
     */
    private void publishUpdate(int objectiveId) {
        try {
            // A failing listener is logged, so the change that triggered the event does not fail
            // with it.
            eventPublisher.publish(new OKRUpdateEvent(Long.valueOf(objectiveId), null));
        } catch (RuntimeException e) {
            log.error("Failed to publish the update of objective " + objectiveId, e);
        }
    }

    /**
     * A JSON object of alternating keys and values; numbers stay numbers.
     */
    private static String jsonMessage(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                // Null values are left out and an odd trailing key is ignored: ("from", null,
                // "to", 3) gives {"to":3}.
                if (keysAndValues[i + 1] != null) {
                    json.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
                }
            }
        } catch (Exception e) {
            log.error("Failed to build an activity message", e);
        }
        return json.toString();
    }

    /* =========================================================================================
     * Small helpers
     * ========================================================================================= */

    private static Timestamp now() {
        return new Timestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
    }

    private static Date startOfDay(Date date) {
        // Truncated in the JVM's default time zone.
        return DateUtils.truncate(date, Calendar.DATE);
    }

    private static Date endOfDay(Date date) {
        // The start of the next day minus one millisecond.
        return new Date(startOfDay(date).getTime() + TimeUnit.DAYS.toMillis(1) - 1);
    }

    private static Timestamp endOfToday() {
        return new Timestamp(endOfDay(new Date()).getTime());
    }

    private static boolean sameDay(Date d1, Date d2) {
        // False when either date is null, so a stored null due date always differs from a given
        // one.
        return d1 != null && d2 != null && startOfDay(d1).equals(startOfDay(d2));
    }

    private static String formatHistoryDate(Date date) {
        return date != null ? DateFormatter.formatWithoutTz(date, HISTORY_DATE_FORMAT) : null;
    }

    private static String formatNumber(Double value) {
        if (value == null) {
            return null;
        }
        // Whole values print without ".0": 5.0 gives "5" and 2.5 stays "2.5"; values of 1e15 or
        // more keep Double's format.
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf(value.longValue()) : String.valueOf(value);
    }

    /**
     * The key given, or the signed-in user's key when it is blank.
     */
    private String orCurrentUser(String key) {
        return StringUtils.isNotBlank(key) ? key : currentUserKey();
    }

    private String currentUserKey() {
        ApplicationUser user = currentAppUser();
        // Null without a signed-in user.
        return user != null ? user.getKey() : null;
    }

    private static ApplicationUser currentAppUser() {
        // Null when there is no authentication context.
        return ComponentAccessor.getJiraAuthenticationContext() != null ? ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() : null;
    }

    private static ApplicationUser applicationUser(String key) {
        ApplicationUser user = StringUtils.isNotBlank(key) && ComponentAccessor.getUserManager() != null
                ? ComponentAccessor.getUserManager().getUserByKey(key) : null;
        // An unknown or blank key falls back to the signed-in user.
        return user != null ? user : currentAppUser();
    }

    private User findUser(String key) {
        // A blank key gives null without a lookup.
        return StringUtils.isNotBlank(key) ? userDao.findByUsername(null, key) : null;
    }

    /**
     * Whether the JSON list of user ids (numbers or strings) holds the id.
     */
    private static boolean userListContains(String json, Long userId) {
        if (StringUtils.isBlank(json) || userId == null) {
            return false;
        }
        try {
            // [12, "34"] matches 34 as well as 12, since both sides are compared as text.
            JSONArray users = new JSONArray(json);
            for (int i = 0; i < users.length(); i++) {
                if (String.valueOf(userId).equals(String.valueOf(users.get(i)).trim())) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A list that is not valid JSON is split on commas after the brackets and quotes are
            // stripped.
            for (String value : StringUtils.split(StringUtils.strip(json, "[]"), ",")) {
                if (String.valueOf(userId).equals(StringUtils.strip(value.trim(), "\""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        // Lets the loops run over null collections.
        return iterable == null ? Collections.<T>emptyList() : iterable;
    }
}
