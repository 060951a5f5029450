/*
 * Declares one service contract for objectives and their key results, links, grades, comments,
 * confidence statuses, progress configurations, dashboard and report data, and spreadsheet export,
 * exchanged as model, search-result and value-object types. The Active Objects @Transactional
 * annotation on the interface means that, when the implementation is wrapped by Active Objects'
 * transactional proxy, each call through this interface runs in its own transaction. A caller
 * needing several changes to commit together must therefore reach them through one method here
 * rather than chaining separate calls.
 */
package com.lantetia.upraise.services.tx.objectives;

import com.lantetia.upraise.exception.InvalidInputException;
import com.lantetia.upraise.jira.customfields.ObjectiveTransport;
import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.TodoSearchResults;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.KeyResults;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKRProgressConfig;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.objectives.ObjectiveTeamSharing;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.KRSearchResult;
import com.lantetia.upraise.vos.KeyResultFilter;
import com.lantetia.upraise.vos.ObjectiveCloneOptions;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.lantetia.upraise.vos.ObjectiveTreeSearchFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserSearchResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * The annotation sits on the interface, so only calls made through the proxied interface type get
 * a transaction; a call from inside the implementation to another of its own methods bypasses the
 * proxy and joins whatever transaction is already open.
 */
@Transactional
public interface ObjectiveService {
    Objective createObjective(Objective objective);

    Objective retrieveObjective(final Long objectiveId);

    /**
     * Takes the same four booleans in the same order as retrieveHierarchyObjective; they are
     * passed positionally, so swapping two of them still compiles and silently changes what is
     * loaded.
     */
    Objective retrieveHierarchyObjectiveParent(Long objectiveId, boolean setParent, final boolean setChildren, boolean showOkrs,
            boolean showActions);

    Objective retrieveHierarchyObjective(Long objectiveId, boolean setParent, boolean setChildren, boolean showOkrs,
            boolean showActions);

    Objective retrieveObjectiveWithoutLinks(final Long objectiveId);

    Objective retrieveObjectiveWithHistoryOnly(final Long objectiveId);

    Objective updateObjective(Objective objective);

    void deleteObjective(final Long objectiveId);

    ObjectiveSearchResult findAllObjectives(final Long companyId, final ObjectiveSearchFilter filter);

    List<Objective> findAllNonDeletedObjectives(int type, Set<Integer> statusSet);

    /**
     * status is a primitive and must always be supplied, while sharedWith is boxed and may be
     * passed as null.
     */
    Objective updateStatusOfObjective(Long objectiveId, String modifiedBy, int status, String commentMsg, Integer sharedWith, List<String> sharedWithUsers);

    /**
     * progressPercent is primitive but confScore is boxed, so a caller can pass null for the
     * score; transformObj comes last, after the sharing arguments.
     */
    Objective checkInProgress(Long objectiveId, String modifiedBy, double progressPercent, Double confScore, String commentMsg, Integer sharedWith,
            List<String> sharedWithUsers, boolean transformObj);

    Boolean isLiked(Long objectiveId, Long userId);

    Boolean isCheer(Long objId, Long userId);

    ObjectiveKeyResult updateObjectiveKeyResult(ObjectiveKeyResult entity);

    /**
     * Argument order differs from checkInProgress: here both the value and confScore are boxed,
     * and confScore comes after the sharing list rather than before the comment, so the two
     * check-in calls cannot be edited by copying one into the other.
     */
    ObjectiveKeyResult punchinKeyResult(Long keyResultId, Double currentValue, String modifiedBy, String commentMsg, Integer sharedWith, List<String> sharedWithUsers,
            Double confScore);

    ObjectiveKeyResult createObjectiveKeyResult(ObjectiveKeyResult entity);

    ObjectiveKeyResult retrieveObjectiveKeyResult(Long keyResultId);

    ObjectiveLink retrieveObjectiveLink(final Long id);

    ObjectiveLink createObjectiveLink(ObjectiveLink objectiveLink, Long objectiveId);

    void updateObjectiveLink(ObjectiveLink objectiveLink);

    List<ObjectiveLink> findObjectiveIssueLinksForCycle(Long cycleId, boolean includeDeleted);

    /**
     * Exposes deleted-link inclusion as an explicit flag; the two-argument overload below leaves
     * that choice to the implementation.
     */
    List<ObjectiveLink> findObjectiveLinks(Long objectiveId, int linkedToType, boolean includeDeleted);

    List<ObjectiveLink> findObjectiveLinks(Long objectiveId, int linkedToType);

    /**
     * Needs the parent objective id and the modifier's name alongside the link itself, so callers
     * must have all three before deleting.
     */
    void deleteObjectiveLink(ObjectiveLink objectiveLink, Long parentObjectiveId, String modifiedBy);

    /**
     * Five independent flags select which kinds of links are loaded onto obj; use the returned
     * Objective afterwards rather than assuming obj was filled in place.
     */
    Objective setObjectiveLinks(Objective obj, boolean setIssueLinks, boolean setAlignments, boolean setMoved,
            boolean setCloned, boolean setCarryFwd);

    List<ObjectiveLink> findObjectiveLinksByLinkedId(Long linkedId, int linkType);

    List<ObjectiveTransport> findObjForIssueCustomFields(User loggedInUser, Long issueId, String custAttrKey);

    void updateObjectivesOnIssueUpdate(Issue issue);

    /**
     * Receives the issue id as a separate primitive next to the Issue, so a caller can supply an
     * id even when the Issue object is in a deleted state.
     */
    void updateObjectivesOnIssueDelete(Issue issue, long issueId);

    int totalObjectives(int type);

    int totalKeyResults(int type);

    int countOkrsOfObjective(Long objId);

    int countAlignmentsOfObjective(Long objId);

    boolean isObjectiveLinkExists(int linkType, long sourceId, long linkedId);

    ObjectiveGrade createObjectiveGrade(ObjectiveGrade og, String notes);

    ObjectiveGrade updateObjectiveGrade(ObjectiveGrade og, String notes);

    Objective deleteDirectGradesOfObjective(Objective objectives);

    Objective deleteGradesAndGradingComments(Long objectiveId);

    List<List<String>> setObjProgressTrackingChartData(Objective objective);

    Map<String, Object> myOkrIamInvoledInChartData(String userName);

    Map<String, Object> myOkrOwnedByMeChartData(String userName);

    Map<String, Integer> dashboardTotalObjectives();

    Map<String, Double> generateDashboardProgressChart();

    List<Objective> dashboardCompanyObjective();

    Map<String, Integer[]> generateDashboardTeamChart(long[] teamId);

    String canContributeTo(long childObjId, long parentObjId);

    Objective retrieveObjectiveHierarchy(long objectiveId, boolean isSetChild);

    void updateObjectiveProgress();

    void updateObjectiveProgressHavingIssueLinks();

    void updateObjProgressForEpicIssues();

    void updateObjectivesWithEpicIssueLinks();

    Map<String, Double> generateDashboardTeamProgressChart(long[] teams);

    List<Objective> findObjectivesOfLabel(Label label);

    void changeKrIndex(List<KeyResults> krIds, User user, long objId);

    Set<String> checkKROwnersVisibility(long objId, List<ObjectiveSharing> newObjSharings, List<ObjectiveTeamSharing> newTeamSharings);

    /**
     * One of only three methods here declaring the checked InvalidInputException, along with
     * moveObjective and moveKeyResult; callers must catch or rethrow it.
     */
    Objective cloneObjective(ObjectiveCloneOptions options) throws InvalidInputException;

    List<ObjectiveComment> findKrComments(Long krId);

    UpraiseSearchResults<ObjectiveKeyResult> getReminderOkrs(Filter filter);

    void updateReminders();

    List<List<String>> setOkrProgressTrackingChartData(ObjectiveKeyResult keyResult);

    Objective moveObjective(ObjectiveCloneOptions options) throws InvalidInputException;

    List<Long> findObjectivesAndDeleteLabels(Label label);

    boolean isAssociatedWithForms(Long id);

    TodoSearchResults getObjectiveTodos(int offset, TodoSearchResults searchResult, User loggedIn);

    Map<String, Object> myOkrDashboardData(ObjectiveSearchFilter filter, User user);

    ObjectiveSearchResult getDashboardMyOkrs(ObjectiveSearchFilter filter);

    Map<Integer, Integer> getMyPunchInsChartData(ObjectiveSearchFilter filter, User user);

    void updateObjectivesOnProgressSettingChange();

    boolean isJqlLinkExists(int linkType, long objectiveId, String jql);

    void updateJqlLinkProgress(long linkId);

    void updateAllJqlLinksProgress();

    void updateAllMetricProgress();

    KRSearchResult findKeyResults(KeyResultFilter filter);

    /**
     * siblingObjectiveId is boxed and direction is a plain String, so neither is checked by the
     * type system; pageSize is a primitive count.
     */
    List<Objective> findHierarchyViewObjectives(ObjectiveTreeSearchFilter filter, Long siblingObjectiveId, int pageSize, String direction);

    /**
     * Takes cycle ids as strings and the logged-in user, so the count can depend on who asks and
     * on the cycles passed.
     */
    int countObjectiveChildren(long objectiveId, boolean countKr, String[] cycleIds, User loggedIn);

    boolean isAssociatedWithFeedback(Long id, boolean isKeyResult);

    boolean isChildKrAssociatedWithFeedback(Long id);

    boolean isKeyResultGraded(long keyResultId);

    ObjectiveKeyResult moveKeyResult(long keyResultId, long newObjectiveId, String modifiedBy) throws InvalidInputException;

    ObjectiveKeyResult retrieveObjectiveKeyResultWithHistory(long id);

    ObjectiveSearchResult getOkrProgressChartData(ObjectiveSearchFilter filter);

    UserSearchResult getObjectiveOwners(ObjectiveSearchFilter filter);

    UpraiseSearchResults<Team> getObjectiveTeams(ObjectiveSearchFilter filter);

    /**
     * frequency is a String here but an int in getOkrPunchInReportData, so the two report methods
     * cannot share a frequency value without conversion.
     */
    Map<String, Object> progressOverTimeChartData(JSONArray objectives, Date fromDate, Date toDate, String frequency);

    /**
     * Returns an Apache POI Workbook held in memory that the caller must write out; the
     * collaborating services, including an ObjectiveService, are passed in on each call rather
     * than held by the implementation.
     */
    Workbook exportObjective(ObjectiveSearchFilter searchFilter, I18nResolver i18nResolver, UserService userService,
            ObjectiveService objectiveService, ObjectiveHelper objectiveHelper, SettingsService settingsService);

    Map<String, Object> getOkrPunchInReportData(long[] userIds, Date fromDate, Date toDate, int frequency);

    /**
     * commentSharedWith is a primitive int here, unlike the boxed Integer sharedWith taken by the
     * status and check-in methods, so null cannot be passed.
     */
    void updateConfidence(long objId, int confidenceStatus, String commentMsg, int commentSharedWith, List<String> commentSharings, String modifiedBy);

    void updateAllObjConfidence(boolean isRangeChangeEvent);

    Objective retrieveOnlyObjectiveEntity(Long objId);

    ConfidenceStatus getConfidenceStatusById(int confidenceId);

    ConfidenceStatus getConfidenceStatusByKey(String confidenceKey);

    List<ConfidenceStatus> getConfidenceStatuses();

    ConfidenceStatus updateConfStatusEntity(ConfidenceStatus confidenceStatus);

    /**
     * Accepts a boxed Double, so a null score can reach the implementation.
     */
    ConfidenceStatus getConfStatusFromScore(Double score);

    void updateConfidenceScore(long linkId, double confidenceScore, String modifiedBy);

    void invalidateIssueObjCache(Set<Issue> issues);

    ObjectiveKRProgressConfig retrieveObjectiveKRProgressConfig(long id);

    ObjectiveKRProgressConfig createObjectiveKRProgressConfig(ObjectiveKRProgressConfig objectiveKRProgressConfig);

    ObjectiveKRProgressConfig updateObjectiveKRProgressConfig(ObjectiveKRProgressConfig objectiveKRProgressConfig, String modifiedBy);

    void deleteObjectiveKRProgressConfig(ObjectiveKRProgressConfig config);

    void updateMetricProgress(long okrId);

    void primeIssueObjectivesCache();
}
