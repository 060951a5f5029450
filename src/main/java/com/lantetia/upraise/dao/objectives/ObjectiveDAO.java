/*
 * Declares the data-access contract for objectives and the models around them: key results, links,
 * grades, comments, confidence statuses and key-result progress configs. Several methods accept
 * Jira Issue objects or a Jira JSONArray, which ties the contract to that platform, and others
 * return chart and dashboard data as maps keyed by String. Ids appear as both boxed Long and
 * primitive long, so whether null can be passed differs from method to method.
 */
package com.lantetia.upraise.dao.objectives;

import com.lantetia.upraise.exception.InvalidInputException;
import com.lantetia.upraise.jira.customfields.ObjectiveTransport;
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
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.KRSearchResult;
import com.lantetia.upraise.vos.KeyResultFilter;
import com.lantetia.upraise.vos.ObjectiveCloneOptions;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.lantetia.upraise.vos.ObjectiveTreeSearchFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserSearchResult;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONArray;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ObjectiveDAO {

	public Objective createObjective(Objective objective);

	public Objective retrieveObjective(Long objectiveId);

	/**
	 * Takes four positional booleans in the same order as retrieveHierarchyObjectiveParent:
	 * setParent, setChildren, showOkrs, showActions; swapped arguments still compile.
	 */
	public Objective retrieveHierarchyObjective(Long objectiveId, boolean setParent, boolean setChildren, boolean showOkrs, boolean showActions);

	public Objective retrieveHierarchyObjectiveParent(Long objectiveId, boolean setParent, boolean setChildren, boolean showOkrs, boolean showActions);

	public Objective retrieveObjectiveWithoutLinks(Long objectiveId);

	public Objective retrieveObjectiveWithHistoryOnly(Long objectiveId);

	public Objective updateObjective(Objective objective);

	public void deleteObjective(Long objectiveId);

	public ObjectiveSearchResult findAllObjectives(Long cycleId, ObjectiveSearchFilter searchFilter);

	public List<Objective> findAllNonDeletedObjectives(int type, Set<Integer> statuses);

	public Objective updateStatusOfObjective(Long objectiveId, String modifiedBy, int newStatus, ObjectiveComment comment);

	/**
	 * progressPercent is a primitive double and must always be supplied, while confScore is a
	 * boxed Double that the signature allows to be null; transformObj is a separate flag.
	 */
	public Objective checkInProgress(Long objectiveId, String modifiedBy, double progressPercent, Double confScore, ObjectiveComment comment, boolean transformObj);

	public Boolean isLiked(Long objectiveId, Long userId);

	public Boolean isCheer(Long objectiveId, Long userId);

	public ObjectiveKeyResult updateObjectiveKeyResult(ObjectiveKeyResult keyResult);

	/**
	 * Both value and confScore are boxed Double parameters, so the signature admits null for
	 * either.
	 */
	public ObjectiveKeyResult punchinKeyResult(Long keyResultId, Double value, String modifiedBy, String commentText, Double confScore);

	public ObjectiveKeyResult createObjectiveKeyResult(ObjectiveKeyResult keyResult);

	public ObjectiveKeyResult retrieveObjectiveKeyResult(Long keyResultId);

	public ObjectiveLink retrieveObjectiveLink(Long objectiveLinkId);

	public ObjectiveLink createObjectiveLink(ObjectiveLink objectiveLink, Long objectiveId);

	public void updateObjectiveLink(ObjectiveLink objectiveLink);

	public List<ObjectiveLink> findObjectiveIssueLinksForCycle(Long objectiveCycleId, boolean includeDeleted);

	public List<ObjectiveLink> findObjectiveLinks(Long objectiveId, int linkType, boolean includeDeleted);

	public void deleteObjectiveLink(ObjectiveLink link, Long objectiveId, String requestedBy);

	/**
	 * Five booleans select link kinds in the fixed order issue links, alignments, moved, cloned,
	 * carry-forward; since all are boolean, a misordered call still compiles.
	 */
	public Objective setObjectiveLinks(Objective objectiveData, boolean setIssueLinks, boolean setAlignments, boolean setMoved, boolean setCloned, boolean setCarryForward);

	public List<ObjectiveLink> findObjectiveLinksByLinkedId(Long linkedId, int linkType);

	@SuppressWarnings("rawtypes")
	public List<ObjectiveTransport> findObjForIssueCustomFields(User user, Long issueId, String custAttrKey);

	public void updateObjectivesOnIssueUpdate(Issue issue);

	/**
	 * The fallback id is a primitive long, so a caller cannot leave it null and must supply a
	 * value.
	 */
	public void updateObjectivesOnIssueDelete(Issue issue, long fallbackIssueId);

	public int totalObjectives(int type);

	public int totalKeyResults(int type);

	public int countOkrsOfObjective(Long objectiveId);

	public int countAlignmentsOfObjective(Long objectiveId);

	public boolean isObjectiveLinkExists(int linkType, long sourceId, long targetId);

	public ObjectiveGrade createObjectiveGrade(ObjectiveGrade grade, String comment);

	public ObjectiveGrade updateObjectiveGrade(ObjectiveGrade grade, String comment);

	public Objective deleteDirectGradesOfObjective(Objective objective);

	public Objective deleteGradesAndGradingComments(Long objectiveId);

	public List<List<String>> setObjProgressTrackingChartData(Objective objective);


	public Map<String, Object> myOkrIamInvoledInChartData(String username);

	public Map<String, Object> myOkrOwnedByMeChartData(String username);

	public Map<String, Integer> dashboardTotalObjectives();

	public Map<String, Double> generateDashboardProgressChart();

	public List<Objective> dashboardCompanyObjective();

	/**
	 * Team ids arrive as a primitive long array, which unlike a Set may hold duplicates;
	 * generateDashboardTeamProgressChart takes the same array type.
	 */
	public Map<String, Integer[]> generateDashboardTeamChart(long[] teamIds);

	/**
	 * Returns a String rather than a boolean and takes primitive ids, so a caller passing a null
	 * Long gets a NullPointerException on unboxing.
	 */
	public String canContributeTo(long childId, long parentId);

	public Objective retrieveObjectiveHierarchy(long objectiveId, boolean includeAlignedObjectives);

	public void updateObjectiveProgress();

	public void updateObjectiveProgressHavingIssueLinks();

	public void updateObjProgressForEpicIssues();

	public void updateObjectivesWithEpicIssueLinks();

	public Map<String, Double> generateDashboardTeamProgressChart(long[] teamIds);

	public List<Objective> findObjectivesOfLabel(Label label);

	public void changeKrIndex(List<KeyResults> krs, User user, long objectiveId);

	public Set<String> checkKROwnersVisibility(long objectiveId, List<ObjectiveSharing> userKrSharings, List<ObjectiveTeamSharing> teamKrSharings);

	/**
	 * Shares ObjectiveCloneOptions with moveObjective, and both declare InvalidInputException, so
	 * callers build the same options type and handle failures the same way for either call.
	 */
	Objective cloneObjective(ObjectiveCloneOptions options) throws InvalidInputException;

	public List<ObjectiveComment> findKrComments(Long krId);

	UpraiseSearchResults<ObjectiveKeyResult> getReminderOkrs(Filter filter);

	void updateReminders();

	List<List<String>> setOkrProgressTrackingChartData(ObjectiveKeyResult okrData);

	Objective moveObjective(ObjectiveCloneOptions options) throws InvalidInputException;

	/**
	 * Progress is passed as a String here, unlike the double used by checkInProgress, so callers
	 * holding a number must format it first.
	 */
	public void updateProgress(Long objectiveId, String progress, boolean calculateParent);

	public List<Long> findObjectivesAndDeleteLabels(Label labelObj);

	public boolean isAssociatedWithForms(Long objectiveId);

	public TodoSearchResults getObjectiveTodos(int offset, TodoSearchResults resultsSoFar, User user);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object> myOkrDashboardData(ObjectiveSearchFilter searchFilter, User user);


	@SuppressWarnings("rawtypes")
	public ObjectiveSearchResult getDashboardMyOkrs(ObjectiveSearchFilter searchFilter);

	public Map<Integer, Integer> getMyPunchInsChartData(ObjectiveSearchFilter searchFilter, User user);

	public void updateObjectivesOnProgressSettingChange();

	boolean isJqlLinkExists(int linkType, long sourceId, String jql);

	void updateJqlLinkProgress(long id);

	void updateAllJqlLinksProgress();

	void updateAllMetricProgress();

	public KRSearchResult findKeyResults(KeyResultFilter filter);

	/**
	 * Pages by a sibling id, a page size and a direction String rather than by a numeric offset.
	 */
	public List<Objective> findHierarchyViewObjectives(ObjectiveTreeSearchFilter filter, Long siblingId, int pageSize, String direction);

	/**
	 * Cycle ids come as a String array, unlike the Long and long cycle ids used elsewhere in this
	 * contract.
	 */
	int countObjectiveChildren(long objectiveId, boolean countKr, String[] cycleIds, User user);

	boolean isAssociatedWithFeedback(Long objectiveId, boolean isKeyResult);

	boolean isChildKrAssociatedWithFeedback(Long objectiveId);

	boolean isKeyResultGraded(long keyResultId);

	/**
	 * Ids are primitive longs and InvalidInputException is declared; with cloneObjective and
	 * moveObjective these are the only three methods here with a throws clause.
	 */
	ObjectiveKeyResult moveKeyResult(long keyResultId, long targetObjectiveId, String requestedBy) throws InvalidInputException;

	public ObjectiveKeyResult retrieveObjectiveKeyResultWithHistory(long keyResultId);

	public ObjectiveSearchResult getOkrProgressChartData(ObjectiveSearchFilter searchFilter);

	public UserSearchResult getObjectiveOwners(ObjectiveSearchFilter searchFilter);

	public UpraiseSearchResults<Team> getObjectiveTeams(ObjectiveSearchFilter searchFilter);

	/**
	 * frequency is a String here but an int in getOkrPunchInReportData, so the two report methods
	 * do not share a parameter type for it.
	 */
	Map<String, Object> progressOverTimeChartData(JSONArray objectives, Date startDate, Date endDate, String frequency);

	Map<String, Object> getOkrPunchInReportData(long[] filterIds, Date fromDate, Date toDate, int frequency);

	 public void updateConfidence(long objectiveId, int confStatusId, String modifiedBy, ObjectiveComment comment);

	 public void updateAllObjConfidence(boolean isRangeChangeEvent);

	 public Objective retrieveOnlyObjectiveEntity(Long objectiveId);

	 public ConfidenceStatus getConfidenceStatusById(int id);

	 public ConfidenceStatus getConfidenceStatusByKey(String statusKey);

	 public List<ConfidenceStatus> getConfidenceStatuses();

	 public ConfidenceStatus updateConfStatusEntity(ConfidenceStatus status);

	 /**
	  * Accepts a boxed Double score, so the signature admits null; updateConfidenceScore takes a
	  * primitive double instead.
	  */
	 public ConfidenceStatus getConfStatusFromScore(Double score);

	 public void updateConfidenceScore(long linkId, double confidenceScore, String modifiedBy);

    /**
     * Takes a Set of Jira Issue objects, whereas the other issue hooks take a single Issue.
     */
    public void invalidateIssueObjCache(Set<Issue> issues);

    public ObjectiveKRProgressConfig retrieveObjectiveKRProgressConfig(long okrId);

    public ObjectiveKRProgressConfig createObjectiveKRProgressConfig(ObjectiveKRProgressConfig keyResultProgressConfig);

    /**
     * Update takes a requestedBy String, while create and delete of the same config take none.
     */
    public ObjectiveKRProgressConfig updateObjectiveKRProgressConfig(ObjectiveKRProgressConfig keyResultProgressConfig, String requestedBy);

    void deleteObjectiveKRProgressConfig(ObjectiveKRProgressConfig keyResultProgressConfig);

    public void updateMetricProgress(long id);

    public void primeIssueObjectivesCache();
}
