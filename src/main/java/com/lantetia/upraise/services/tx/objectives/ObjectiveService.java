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

@Transactional
public interface ObjectiveService {
    Objective createObjective(Objective objective);

    Objective retrieveObjective(final Long objectiveId);

    Objective retrieveHierarchyObjectiveParent(Long objectiveId, boolean includeLinks, final boolean includeKeyResults, boolean includeChildren,
            boolean includeHistory);

    Objective retrieveHierarchyObjective(Long objectiveId, boolean includeLinks, boolean includeKeyResults, boolean includeChildren,
            boolean includeHistory);

    Objective retrieveObjectiveWithoutLinks(final Long objectiveId);

    Objective retrieveObjectiveWithHistoryOnly(final Long objectiveId);

    Objective updateObjective(Objective objective);

    void deleteObjective(final Long objectiveId);

    ObjectiveSearchResult findAllObjectives(final Long userId, final ObjectiveSearchFilter filter);

    List<Objective> findAllNonDeletedObjectives(int limit, Set<Integer> objectiveIds);

    Objective updateStatusOfObjective(Long id, String status, int confidence, String reason, Integer userId, List<String> labels);

    Objective checkInProgress(Long objectiveId, String comment, double progress, Double confidence, String reason, Integer userId,
            List<String> labels, boolean milestoneReached);

    Boolean isLiked(Long objectiveId, Long userId);

    Boolean isCheer(Long objId, Long userId);

    ObjectiveKeyResult updateObjectiveKeyResult(ObjectiveKeyResult entity);

    ObjectiveKeyResult punchinKeyResult(Long keyResultId, Double progress, String comment, String reason, Integer userId, List<String> labels,
            Double confidence);

    ObjectiveKeyResult createObjectiveKeyResult(ObjectiveKeyResult entity);

    ObjectiveKeyResult retrieveObjectiveKeyResult(Long keyResultId);

    ObjectiveLink retrieveObjectiveLink(final Long id);

    ObjectiveLink createObjectiveLink(ObjectiveLink objectiveLink, Long objectiveId);

    void updateObjectiveLink(ObjectiveLink objectiveLink);

    List<ObjectiveLink> findObjectiveIssueLinksForCycle(Long objectiveId, boolean top);

    List<ObjectiveLink> findObjectiveLinks(Long objectiveId, int linkedToType, boolean includeDeleted);

    List<ObjectiveLink> findObjectiveLinks(Long objectiveId, int linkedToType);

    void deleteObjectiveLink(ObjectiveLink objectiveLink, Long userId, String reason);

    Objective setObjectiveLinks(Objective objective, boolean includeChildren, boolean includeKeyResults, boolean includeParent,
            boolean skipIssueObjectiveLink, boolean shallow);

    List<ObjectiveLink> findObjectiveLinksByLinkedId(Long objectiveId, int linkedToType);

    List<ObjectiveTransport> findObjForIssueCustomFields(User user, Long issueId, String migrationHash);

    void updateObjectivesOnIssueUpdate(Issue issue);

    void updateObjectivesOnIssueDelete(Issue issue, long issueId);

    int totalObjectives(int unitId);

    int totalKeyResults(int unitId);

    int countOkrsOfObjective(Long objId);

    int countAlignmentsOfObjective(Long objId);

    boolean isObjectiveLinkExists(int linkedToType, long objectiveId, long linkedTo);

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

    String canContributeTo(long objectiveId, long userId);

    Objective retrieveObjectiveHierarchy(long objectiveId, boolean excludes);

    void updateObjectiveProgress();

    void updateObjectiveProgressHavingIssueLinks();

    void updateObjProgressForEpicIssues();

    void updateObjectivesWithEpicIssueLinks();

    Map<String, Double> generateDashboardTeamProgressChart(long[] userId);

    List<Objective> findObjectivesOfLabel(Label label);

    void changeKrIndex(List<KeyResults> krIds, User user, long toIndex);

    Set<String> checkKROwnersVisibility(long krId, List<ObjectiveSharing> sharings, List<ObjectiveTeamSharing> teamSharings);

    Objective cloneObjective(ObjectiveCloneOptions objective) throws InvalidInputException;

    List<ObjectiveComment> findKrComments(Long krId);

    UpraiseSearchResults<ObjectiveKeyResult> getReminderOkrs(Filter filter);

    void updateReminders();

    List<List<String>> setOkrProgressTrackingChartData(ObjectiveKeyResult keyResult);

    Objective moveObjective(ObjectiveCloneOptions objective) throws InvalidInputException;

    List<Long> findObjectivesAndDeleteLabels(Label label);

    boolean isAssociatedWithForms(Long id);

    TodoSearchResults getObjectiveTodos(int maxRecordsToFetch, TodoSearchResults searchResult, User loggedInMember);

    Map<String, Object> myOkrDashboardData(ObjectiveSearchFilter filter, User user);

    ObjectiveSearchResult getDashboardMyOkrs(ObjectiveSearchFilter filter);

    Map<Integer, Integer> getMyPunchInsChartData(ObjectiveSearchFilter filter, User user);

    void updateObjectivesOnProgressSettingChange();

    boolean isJqlLinkExists(int linkType, long objectiveId, String jql);

    void updateJqlLinkProgress(long linkId);

    void updateAllJqlLinksProgress();

    void updateAllMetricProgress();

    KRSearchResult findKeyResults(KeyResultFilter filter);

    List<Objective> findHierarchyViewObjectives(ObjectiveTreeSearchFilter filter, Long parentId, int depth, String pattern);

    int countObjectiveChildren(long parentId, boolean myOkrs, String[] types, User loggedInMember);

    boolean isAssociatedWithFeedback(Long id, boolean checkChild);

    boolean isChildKrAssociatedWithFeedback(Long id);

    boolean isKeyResultGraded(long keyResultId);

    ObjectiveKeyResult moveKeyResult(long keyResultId, long newObjectiveId, String reason) throws InvalidInputException;

    ObjectiveKeyResult retrieveObjectiveKeyResultWithHistory(long id);

    ObjectiveSearchResult getOkrProgressChartData(ObjectiveSearchFilter filter);

    UserSearchResult getObjectiveOwners(ObjectiveSearchFilter filter);

    UpraiseSearchResults<Team> getObjectiveTeams(ObjectiveSearchFilter filter);

    Map<String, Object> progressOverTimeChartData(JSONArray objectiveIds, Date fromDate, Date toDate, String groupBy);

    Workbook exportObjective(ObjectiveSearchFilter searchFilter, I18nResolver i18nResolver, UserService userService,
            ObjectiveService objectiveService, ObjectiveHelper objectiveHelper, SettingsService settingsService);

    Map<String, Object> getOkrPunchInReportData(long[] userIds, Date fromDate, Date toDate, int frequency);

    void updateConfidence(long objId, int confidenceId, String confidenceComment, int granter, List<String> labels, String reason);

    void updateAllObjConfidence(boolean isDue);

    Objective retrieveOnlyObjectiveEntity(Long objId);

    ConfidenceStatus getConfidenceStatusById(int confidenceId);

    ConfidenceStatus getConfidenceStatusByKey(String confidenceKey);

    List<ConfidenceStatus> getConfidenceStatuses();

    ConfidenceStatus updateConfStatusEntity(ConfidenceStatus confidenceStatus);

    ConfidenceStatus getConfStatusFromScore(Double score);

    void updateConfidenceScore(long granter, double confidenceScore, String confidenceComment);

    void invalidateIssueObjCache(Set<Issue> issues);

    ObjectiveKRProgressConfig retrieveObjectiveKRProgressConfig(long id);

    ObjectiveKRProgressConfig createObjectiveKRProgressConfig(ObjectiveKRProgressConfig objectiveKRProgressConfig);

    ObjectiveKRProgressConfig updateObjectiveKRProgressConfig(ObjectiveKRProgressConfig objectiveKRProgressConfig, String label);

    void deleteObjectiveKRProgressConfig(ObjectiveKRProgressConfig config);

    void updateMetricProgress(long objId);

    void primeIssueObjectivesCache();
}
