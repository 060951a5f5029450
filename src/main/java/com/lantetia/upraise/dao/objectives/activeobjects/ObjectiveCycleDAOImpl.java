/*
 * Stores objective cycles through Active Objects and moves them through their states:
 * 2 scheduled (before the start date), 1 active, 0 ready for grading (after the end date),
 * 5 ready to close (after the end date when the cycle has no grading, grading type 3),
 * 3 reviewed and closed, 4 archived. The date-driven states (2, 1, 0, 5) follow the start and end
 * dates on create, on edit and in the daily job; closing and archiving are asked for by an admin.
 * Deletion only marks the cycle, its objectives and their key results as deleted. Create, edit,
 * archive, close and delete write an activity-log entry (category "Objective").
 */
package com.lantetia.upraise.dao.objectives.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.objectives.ObjectiveCycleDAO;
import com.lantetia.upraise.exception.ObjectiveCycleUsedException;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCycleMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLinkMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.services.tx.notifications.NotificationsService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.ObjectiveCycleCompliance;
import com.lantetia.upraise.vos.ObjectiveCycleOKRSummary;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class ObjectiveCycleDAOImpl
    implements ObjectiveCycleDAO
{
    private static final int STATUS_READY_FOR_GRADING = 0;
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_SCHEDULED = 2;
    private static final int STATUS_ARCHIVED = 4;
    private static final int STATUS_READY_TO_CLOSE = 5;

    private final ActiveObjects ao;
    private final ActivityLogService activityLogService;
    private final NotificationsService notificationsService;

    public ObjectiveCycleDAOImpl(ActiveObjects ao, ActivityLogService activityLogService,
            NotificationsService notificationsService)
    {
        this.ao = Preconditions.checkNotNull(ao);
        this.activityLogService = activityLogService;
        this.notificationsService = notificationsService;
    }

    /**
     * All cycles not marked as deleted, the latest start date first. There is one company, so
     * companyId is not used.
     */
    @Override
    public List<ObjectiveCycle> findAll(Long companyId)
    {
        return TransformationUtils.transformObjectiveCycleCollection(Lists.newArrayList(findAllMappings()));
    }

    @Override
    public List<ObjectiveCycle> findAllWithChildObjectives(Long companyId)
    {
        List<ObjectiveCycle> cycles = new ArrayList<>();
        for (ObjectiveCycleMapping mapping : findAllMappings())
        {
            List<Objective> objectives = TransformationUtils.transformObjectiveCollectionOnlyObjEntity(
                    Lists.newArrayList(mapping.getObjectives()));
            ObjectiveCycle cycle = new ObjectiveCycle(mapping.getTitle(), mapping.getMessage(), mapping.getStartDate(),
                    mapping.getEndDate(), mapping.getCreatedBy(), mapping.getCreated(), mapping.getModifiedBy(),
                    mapping.getModified(), mapping.getStatus(), mapping.getDuration(), objectives,
                    mapping.getGradingType(), mapping.getGradingSettings());
            cycle.setId((long) mapping.getID());
            cycle.setIsDeleted(mapping.getIsDeleted());
            cycles.add(cycle);
        }
        return cycles;
    }

    /**
     * The cycles not marked as deleted whose title contains cycleQuery, ignoring case.
     */
    @Override
    public List<ObjectiveCycle> findByTitle(Long companyId, String cycleQuery)
    {
        List<ObjectiveCycleMapping> found = new ArrayList<>();
        for (ObjectiveCycleMapping mapping : findAllMappings())
        {
            if (StringUtils.containsIgnoreCase(mapping.getTitle(), cycleQuery))
            {
                found.add(mapping);
            }
        }
        return TransformationUtils.transformObjectiveCycleCollection(found);
    }

    /**
     * The cycle with the latest start date among those that still take objectives (neither
     * closed nor archived nor deleted); null when there is none.
     */
    @Override
    public ObjectiveCycle findLatestObjectiveCycle(Long companyId)
    {
        ObjectiveCycleMapping[] mappings = ao.find(ObjectiveCycleMapping.class, Query.select()
                .where("IS_DELETED = ? AND STATUS NOT IN (?, ?)", Boolean.FALSE, Constants.OBJ_CYCLE_STATUS_CLOSED, STATUS_ARCHIVED)
                .order("START_DATE DESC, ID DESC").limit(1));
        return mappings.length > 0 ? TransformationUtils.transformObjectiveCycle(mappings[0]) : null;
    }

    @Override
    public ObjectiveCycle createObjectiveCycle(ObjectiveCycle objectiveCycle)
    {
        ObjectiveCycleMapping mapping = create(objectiveCycle);
        createActivityLog(mapping, Constants.ACTIVITY_CREATED, mapping.getCreatedBy());
        return TransformationUtils.transformObjectiveCycle(mapping);
    }

    @Override
    public ObjectiveCycle createObjectiveCycleWithoutLog(ObjectiveCycle objectiveCycle)
    {
        return TransformationUtils.transformObjectiveCycle(create(objectiveCycle));
    }

    /**
     * The cycle, also when it is marked as deleted; null when there is no cycle with this id.
     */
    @Override
    public ObjectiveCycle findById(Long objectiveCycleId) throws ObjectiveCycleUsedException
    {
        return TransformationUtils.transformObjectiveCycle(getMapping(objectiveCycleId));
    }

    /**
     * Saves title, message, duration, dates and, while isGradingSettigsEditAllowed holds, the
     * grading type and settings. The status given is not taken: a cycle that is not closed or
     * archived gets the status its dates call for.
     */
    @Override
    public ObjectiveCycle updateObjectiveCycle(ObjectiveCycle objectiveCycle)
    {
        ObjectiveCycleMapping mapping = getExistingMapping(objectiveCycle.getId());
        mapping.setTitle(objectiveCycle.getTitle());
        mapping.setMessage(objectiveCycle.getMessage());
        mapping.setDuration(objectiveCycle.getDuration());
        mapping.setStartDate(objectiveCycle.getStartDate());
        mapping.setEndDate(objectiveCycle.getEndDate());
        if (isGradingSettigsEditAllowed((long) mapping.getID()))
        {
            int gradingType = validGradingType(objectiveCycle.getGradingType());
            mapping.setGradingType(gradingType);
            mapping.setGradingSettings(Util.getValidatedGradingSetting(gradingType, objectiveCycle.getGradingSettings()));
        }
        if (isDateDriven(mapping))
        {
            mapping.setStatus(statusForDates(mapping.getStartDate(), mapping.getEndDate(), mapping.getGradingType()));
        }
        mapping.setModifiedBy(objectiveCycle.getModifiedBy());
        mapping.setModified(now());
        mapping.save();

        createActivityLog(mapping, Constants.ACTIVITY_EDITED, objectiveCycle.getModifiedBy());
        return TransformationUtils.transformObjectiveCycle(getMapping((long) mapping.getID()));
    }

    /**
     * Archives a closed cycle, or any cycle without objectives. A cycle whose objectives are
     * still open is in use and throws ObjectiveCycleUsedException.
     */
    @Override
    public ObjectiveCycle archiveObjectiveCycle(Long objectiveCycleId, String modifiedBy)
    {
        ObjectiveCycleMapping mapping = getExistingMapping(objectiveCycleId);
        if (!hasStatus(mapping, Constants.OBJ_CYCLE_STATUS_CLOSED) && countObjectives(mapping.getID(), null) > 0)
        {
            throw new ObjectiveCycleUsedException("Objective cycle " + objectiveCycleId
                    + " has objectives and is not closed");
        }
        return changeStatus(mapping, STATUS_ARCHIVED, modifiedBy, Constants.ACTIVITY_ARCHIVED);
    }

    /**
     * Closes a cycle that is ready for grading or ready to close; in any other state it throws
     * IllegalStateException.
     */
    @Override
    public ObjectiveCycle reviewAndCloseObjectiveCycle(Long objectiveCycleId, String modifiedBy)
    {
        ObjectiveCycleMapping mapping = getExistingMapping(objectiveCycleId);
        if (!hasStatus(mapping, STATUS_READY_FOR_GRADING) && !hasStatus(mapping, STATUS_READY_TO_CLOSE))
        {
            throw new IllegalStateException("Objective cycle " + objectiveCycleId + " with status "
                    + mapping.getStatus() + " is not ready to be closed");
        }
        return changeStatus(mapping, Constants.OBJ_CYCLE_STATUS_CLOSED, modifiedBy, Constants.ACTIVITY_CLOSED);
    }

    /**
     * The cycles that still take objectives: not closed, not archived and not deleted, the
     * latest start date first.
     */
    @Override
    public List<ObjectiveCycle> findActiveCycles()
    {
        return TransformationUtils.transformObjectiveCycleCollection(Lists.newArrayList(findActiveMappings()));
    }

    /**
     * Moves scheduled and active cycles to the status their dates call for: scheduled to active
     * on the start date, active to ready for grading (ready to close without grading) after the
     * end date. With fromJob each change is mailed to the HR admins.
     */
    @Override
    public void startObjectiveCycles(boolean fromJob)
    {
        ObjectiveCycleMapping[] mappings = ao.find(ObjectiveCycleMapping.class, Query.select()
                .where("IS_DELETED = ? AND STATUS IN (?, ?)", Boolean.FALSE, STATUS_SCHEDULED, STATUS_ACTIVE));
        for (ObjectiveCycleMapping mapping : mappings)
        {
            int status = statusForDates(mapping.getStartDate(), mapping.getEndDate(), mapping.getGradingType());
            if (!hasStatus(mapping, status))
            {
                mapping.setStatus(status);
                mapping.setModified(now());
                mapping.save();
                if (fromJob)
                {
                    notificationsService.sendObjCycleStatusUpdateMail(TransformationUtils.transformObjectiveCycle(mapping));
                }
            }
        }
    }

    /**
     * The objectives in the cycle not marked as deleted; objectiveType is the objective type
     * (1 company, 2 team, 3 individual) to count, all types when null.
     */
    @Override
    public Integer getObjectivesCount(Long cycleId, Integer objectiveType)
    {
        return countObjectives(cycleId.intValue(), objectiveType);
    }

    @Override
    public Integer getObjectiveCyclesCount()
    {
        return ao.count(ObjectiveCycleMapping.class, Query.select().where("IS_DELETED = ?", Boolean.FALSE));
    }

    /**
     * Marks the cycle, its objectives and their key results as deleted.
     */
    @Override
    public ObjectiveCycle deleteObjectiveCycle(Long objectiveCycleId, String modifiedBy)
    {
        ObjectiveCycleMapping mapping = getExistingMapping(objectiveCycleId);
        for (ObjectiveMapping objective : findObjectives(mapping.getID(), null))
        {
            for (ObjectiveKeyResultMapping keyResult : objective.getObjectiveKeyResults())
            {
                if (!Boolean.TRUE.equals(keyResult.getIsDeleted()))
                {
                    keyResult.setIsDeleted(Boolean.TRUE);
                    keyResult.save();
                }
            }
            objective.setIsDeleted(Boolean.TRUE);
            objective.setModifiedBy(modifiedBy);
            objective.setModified(now());
            objective.save();
        }
        mapping.setIsDeleted(Boolean.TRUE);
        mapping.setModifiedBy(modifiedBy);
        mapping.setModified(now());
        mapping.save();

        createActivityLog(mapping, Constants.ACTIVITY_DELETED, modifiedBy);
        return TransformationUtils.transformObjectiveCycle(getMapping((long) mapping.getID()));
    }

    /**
     * The grading type and settings of a cycle may change until it is closed or archived and as
     * long as none of its objectives has a grade.
     */
    @Override
    public boolean isGradingSettigsEditAllowed(Long cycleId)
    {
        ObjectiveCycleMapping mapping = getMapping(cycleId);
        if (mapping == null)
        {
            return true;
        }
        if (hasStatus(mapping, Constants.OBJ_CYCLE_STATUS_CLOSED) || hasStatus(mapping, STATUS_ARCHIVED))
        {
            return false;
        }
        for (ObjectiveMapping objective : findObjectives(mapping.getID(), null))
        {
            if (objective.getObjectiveGrades().length > 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the objectives of one type (objectiveType: 1 company, 2 team, 3 individual) in the cycle
     * by status, and their key results by type (1 checkbox, 2 KPI, 3 linked issue, 4 JQL link).
     * teamIds: team objectives of these teams, individual objectives
     * of their members; company objectives are not filtered. Cycle id 0 takes the first active
     * cycle; null when there is no such cycle.
     */
    @Override
    public ObjectiveCycleOKRSummary getObjectiveCycleOKRSummary(Long cycleId, int objectiveType, Set<Long> teamIds)
    {
        ObjectiveCycleMapping cycle = resolveReportCycle(cycleId);
        if (cycle == null)
        {
            return null;
        }
        List<ObjectiveMapping> objectives = findReportObjectives(cycle, objectiveType, teamIds);

        ObjectiveCycleOKRSummary summary = new ObjectiveCycleOKRSummary();
        summary.setLevel(objectiveType);
        summary.setTitle(cycle.getTitle());
        summary.setActiveCycle(cycle.getID());
        for (ObjectiveCycleMapping active : findActiveMappings())
        {
            summary.addActiveCycle(active.getID(), active.getTitle());
        }
        summary.setTotalObjectives(objectives.size());

        int totalKRs = 0;
        for (ObjectiveMapping objective : objectives)
        {
            increment(summary.getObjByStatusCounts(), objective.getStatus());
            for (ObjectiveKeyResultMapping keyResult : objective.getObjectiveKeyResults())
            {
                if (!Boolean.TRUE.equals(keyResult.getIsDeleted()))
                {
                    increment(summary.getKrByTypeCounts(), keyResult.getType());
                    totalKRs++;
                }
            }
            ObjectiveLinkMapping[] links = ao.find(ObjectiveLinkMapping.class, Query.select()
                    .where("SOURCE_ID = ? AND LINK_TYPE IN (?, ?) AND IS_DELETED = ?", (long) objective.getID(),
                            Constants.OKR_LINK_TYPE_OBJ_ISSUE, Constants.OKR_LINK_TYPE_OBJ_JQL, Boolean.FALSE));
            for (ObjectiveLinkMapping link : links)
            {
                increment(summary.getKrByTypeCounts(), link.getLinkType() == Constants.OKR_LINK_TYPE_OBJ_ISSUE
                        ? Constants.OBJ_KEY_RESULT_TYPE_ISSUE : Constants.OBJ_KEY_RESULT_TYPE_JQL);
                totalKRs++;
            }
        }
        summary.setTotalKRs(totalKRs);
        summary.setTotalTeams(findReportTeams(teamIds).size());
        return summary;
    }

    /**
     * For the objectives of one type (objectiveType: 1 company, 2 team, 3 individual) in the cycle:
     * how many contribute to (are aligned to) another objective and how many receive
     * contributions. total is the number of owners the type has: the company (1), the teams in
     * scope (2), or their members (3); countWithoutObjectives how many of them own none.
     * teamIds and cycle id 0 as in getObjectiveCycleOKRSummary; null when there is no cycle.
     */
    @Override
    public ObjectiveCycleCompliance getObjectiveCycleCompliance(Long cycleId, int objectiveType, Set<Long> teamIds)
    {
        ObjectiveCycleMapping cycle = resolveReportCycle(cycleId);
        if (cycle == null)
        {
            return null;
        }
        List<ObjectiveMapping> objectives = findReportObjectives(cycle, objectiveType, teamIds);
        List<TeamMapping> teams = findReportTeams(teamIds);

        int contributing = 0;
        int receiving = 0;
        Set<Long> teamsWithObjectives = new HashSet<>();
        Set<String> ownersWithObjectives = new HashSet<>();
        for (ObjectiveMapping objective : objectives)
        {
            long id = objective.getID();
            if (ao.count(ObjectiveLinkMapping.class, Query.select().where("LINKED_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?",
                    id, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) > 0)
            {
                contributing++;
            }
            if (ao.count(ObjectiveLinkMapping.class, Query.select().where("SOURCE_ID = ? AND LINK_TYPE = ? AND IS_DELETED = ?",
                    id, Constants.OKR_LINK_TYPE_OBJ_OBJ, Boolean.FALSE)) > 0)
            {
                receiving++;
            }
            if (objective.getTeam() != null)
            {
                teamsWithObjectives.add(objective.getTeam().getID());
            }
            ownersWithObjectives.add(objective.getOwner());
        }

        int total;
        int withoutObjectives = 0;
        if (objectiveType == Constants.OBJ_TYPE_TEAM)
        {
            total = teams.size();
            for (TeamMapping team : teams)
            {
                if (!teamsWithObjectives.contains(team.getID()))
                {
                    withoutObjectives++;
                }
            }
        }
        else if (objectiveType == Constants.OBJ_TYPE_INDIVIDUAL)
        {
            Set<String> users = findReportUsers(teamIds);
            total = users.size();
            for (String user : users)
            {
                if (!ownersWithObjectives.contains(user))
                {
                    withoutObjectives++;
                }
            }
        }
        else
        {
            total = 1;
            withoutObjectives = objectives.isEmpty() ? 1 : 0;
        }
        return new ObjectiveCycleCompliance(cycle.getTitle(), objectives.size(), contributing, receiving, teams.size(),
                withoutObjectives, total, cycle.getID(), objectiveType);
    }

    /**
     * False when an objective of the cycle starts before startDate.
     */
    @Override
    public boolean isValidStartDate(long cycleId, Date startDate)
    {
        return ao.count(ObjectiveMapping.class, Query.select().where(
                "OBJECTIVE_CYCLE_ID = ? AND IS_DELETED = ? AND START_DATE < ?", (int) cycleId, Boolean.FALSE, startDate)) == 0;
    }

    /**
     * False when an objective of the cycle is due after endDate.
     */
    @Override
    public boolean isValidEndDate(long cycleId, Date endDate)
    {
        return ao.count(ObjectiveMapping.class, Query.select().where(
                "OBJECTIVE_CYCLE_ID = ? AND IS_DELETED = ? AND DUE_DATE > ?", (int) cycleId, Boolean.FALSE, endDate)) == 0;
    }

    private ObjectiveCycleMapping create(ObjectiveCycle objectiveCycle)
    {
        Timestamp now = now();
        int gradingType = validGradingType(objectiveCycle.getGradingType());
        ObjectiveCycleMapping mapping = ao.create(ObjectiveCycleMapping.class,
                new DBParam("TITLE", objectiveCycle.getTitle()),
                new DBParam("MESSAGE", objectiveCycle.getMessage()),
                new DBParam("DURATION", objectiveCycle.getDuration()),
                new DBParam("START_DATE", objectiveCycle.getStartDate()),
                new DBParam("END_DATE", objectiveCycle.getEndDate()),
                new DBParam("CREATED_BY", objectiveCycle.getCreatedBy()),
                new DBParam("CREATED", now),
                new DBParam("MODIFIED_BY", objectiveCycle.getModifiedBy()),
                new DBParam("MODIFIED", now),
                new DBParam("STATUS", statusForDates(objectiveCycle.getStartDate(), objectiveCycle.getEndDate(), gradingType)),
                new DBParam("GRADING_TYPE", gradingType),
                new DBParam("GRADING_SETTINGS", Util.getValidatedGradingSetting(gradingType, objectiveCycle.getGradingSettings())),
                new DBParam("IS_DELETED", Boolean.FALSE));
        return getMapping((long) mapping.getID());
    }

    private ObjectiveCycle changeStatus(ObjectiveCycleMapping mapping, int status, String modifiedBy, String activity)
    {
        mapping.setStatus(status);
        mapping.setModifiedBy(modifiedBy);
        mapping.setModified(now());
        mapping.save();
        createActivityLog(mapping, activity, modifiedBy);
        return TransformationUtils.transformObjectiveCycle(getMapping((long) mapping.getID()));
    }

    private ObjectiveCycleMapping getMapping(Long id)
    {
        if (id == null)
        {
            return null;
        }
        ObjectiveCycleMapping[] mappings = ao.find(ObjectiveCycleMapping.class, Query.select().where("ID = ?", id.intValue()));
        return mappings.length > 0 ? mappings[0] : null;
    }

    /**
     * The cycle, also when it is marked as deleted; IllegalArgumentException when there is none.
     */
    private ObjectiveCycleMapping getExistingMapping(Long id)
    {
        ObjectiveCycleMapping mapping = getMapping(id);
        if (mapping == null)
        {
            throw new IllegalArgumentException("No objective cycle with id " + id);
        }
        return mapping;
    }

    private ObjectiveCycleMapping[] findAllMappings()
    {
        return ao.find(ObjectiveCycleMapping.class, Query.select().where("IS_DELETED = ?", Boolean.FALSE)
                .order("START_DATE DESC, ID DESC"));
    }

    private ObjectiveCycleMapping[] findActiveMappings()
    {
        return ao.find(ObjectiveCycleMapping.class, Query.select()
                .where("IS_DELETED = ? AND STATUS NOT IN (?, ?)", Boolean.FALSE, Constants.OBJ_CYCLE_STATUS_CLOSED, STATUS_ARCHIVED)
                .order("START_DATE DESC, ID DESC"));
    }

    private ObjectiveMapping[] findObjectives(int cycleId, Integer type)
    {
        return ao.find(ObjectiveMapping.class, objectivesQuery(cycleId, type));
    }

    private int countObjectives(int cycleId, Integer type)
    {
        return ao.count(ObjectiveMapping.class, objectivesQuery(cycleId, type));
    }

    /**
     * The cycle's objectives not marked as deleted, of the type or of all types when null.
     */
    private static Query objectivesQuery(int cycleId, Integer type)
    {
        return type == null
                ? Query.select().where("OBJECTIVE_CYCLE_ID = ? AND IS_DELETED = ?", cycleId, Boolean.FALSE)
                : Query.select().where("OBJECTIVE_CYCLE_ID = ? AND IS_DELETED = ? AND TYPE = ?", cycleId, Boolean.FALSE, type);
    }

    /**
     * The cycle a report is asked for; cycle id 0 (or null) takes the first active one.
     */
    private ObjectiveCycleMapping resolveReportCycle(Long cycleId)
    {
        if (cycleId == null || cycleId <= 0)
        {
            ObjectiveCycleMapping[] active = ao.find(ObjectiveCycleMapping.class, Query.select()
                    .where("IS_DELETED = ? AND STATUS = ?", Boolean.FALSE, STATUS_ACTIVE).order("START_DATE DESC, ID DESC"));
            return active.length > 0 ? active[0] : null;
        }
        ObjectiveCycleMapping mapping = getMapping(cycleId);
        return mapping == null || Boolean.TRUE.equals(mapping.getIsDeleted()) ? null : mapping;
    }

    private List<ObjectiveMapping> findReportObjectives(ObjectiveCycleMapping cycle, int type, Set<Long> teamIds)
    {
        boolean filtered = teamIds != null && !teamIds.isEmpty();
        Set<String> members = filtered && type == Constants.OBJ_TYPE_INDIVIDUAL ? findReportUsers(teamIds) : null;
        List<ObjectiveMapping> objectives = new ArrayList<>();
        for (ObjectiveMapping objective : findObjectives(cycle.getID(), type))
        {
            if (filtered && type == Constants.OBJ_TYPE_TEAM
                    && (objective.getTeam() == null || !teamIds.contains(objective.getTeam().getID())))
            {
                continue;
            }
            if (members != null && !members.contains(objective.getOwner()))
            {
                continue;
            }
            objectives.add(objective);
        }
        return objectives;
    }

    /**
     * The teams asked for, or all teams when none are; deleted teams left out.
     */
    private List<TeamMapping> findReportTeams(Set<Long> teamIds)
    {
        List<TeamMapping> teams = new ArrayList<>();
        for (TeamMapping team : ao.find(TeamMapping.class, Query.select().where("IS_DELETED = ?", Boolean.FALSE)))
        {
            if (teamIds == null || teamIds.isEmpty() || teamIds.contains(team.getID()))
            {
                teams.add(team);
            }
        }
        return teams;
    }

    /**
     * The user names of the active members of the teams asked for, or of all active users when
     * no teams are asked for.
     */
    private Set<String> findReportUsers(Set<Long> teamIds)
    {
        Set<String> users = new HashSet<>();
        if (teamIds == null || teamIds.isEmpty())
        {
            for (UserMapping user : ao.find(UserMapping.class, Query.select()
                    .where("IS_DELETED = ? AND IS_ACTIVE = ?", Boolean.FALSE, Boolean.TRUE)))
            {
                users.add(user.getUsername());
            }
            return users;
        }
        for (TeamMapping team : findReportTeams(teamIds))
        {
            for (UserMapping user : team.getUsers())
            {
                if (!user.getIsDeleted() && user.getIsActive())
                {
                    users.add(user.getUsername());
                }
            }
        }
        return users;
    }

    private static void increment(Map<Integer, Integer> counts, Integer key)
    {
        Integer count = counts.get(key);
        counts.put(key, count == null ? 1 : count + 1);
    }

    private static boolean hasStatus(ObjectiveCycleMapping mapping, int status)
    {
        return Integer.valueOf(status).equals(mapping.getStatus());
    }

    private static boolean isDateDriven(ObjectiveCycleMapping mapping)
    {
        return !hasStatus(mapping, Constants.OBJ_CYCLE_STATUS_CLOSED) && !hasStatus(mapping, STATUS_ARCHIVED);
    }

    /**
     * Scheduled before the start date, ready for grading (ready to close without grading) after
     * the end date, else active. Days are compared at midnight of the server's time zone, as the
     * dates are entered.
     */
    private static int statusForDates(Date startDate, Date endDate, Integer gradingType)
    {
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        if (startDate != null && today.before(startDate))
        {
            return STATUS_SCHEDULED;
        }
        if (endDate != null && today.after(endDate))
        {
            return Integer.valueOf(Constants.OBJECTIVE_GRADING_TYPE_NONE).equals(gradingType) ? STATUS_READY_TO_CLOSE : STATUS_READY_FOR_GRADING;
        }
        return STATUS_ACTIVE;
    }

    /**
     * Grading type 1 (objective), 2 (key result) or 3 (none); anything else becomes 2.
     */
    private static int validGradingType(Integer gradingType)
    {
        return gradingType == null || gradingType < 1 || gradingType > 3 ? 2 : gradingType;
    }

    private static Timestamp now()
    {
        return new Timestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
    }

    private void createActivityLog(ObjectiveCycleMapping cycle, String activity, String modifiedBy)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final ActivityLog activityLog = new ActivityLog();
        activityLog.setCategory(Constants.CATEGORY_OBJECTIVE);
        activityLog.setCreated(cal.getTime());
        activityLog.setCreator(modifiedBy);
        activityLog.setMessage(cycle.getTitle());
        activityLog.setObjectId(Integer.toString(cycle.getID()));
        activityLog.setObjectType(ObjectiveCycleMapping.class.getName());
        activityLog.setObjectParentId(null);
        activityLog.setObjectParentName(null);
        activityLog.setActivity(activity);
        activityLogService.createActivityLog(activityLog);
    }
}
