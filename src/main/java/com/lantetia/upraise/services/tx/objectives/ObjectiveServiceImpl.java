/*
 * Implements the objective service, mostly by handing each call straight to the injected
 * ObjectiveDAO, which does the storage and calculation work. Status changes, progress check-ins
 * and confidence updates add one step: an optional comment is built through the shared
 * createObjectiveComment helper and saved with the comment service. For an objective-level event
 * the comment is made before the DAO call and passed into it. For a key-result check-in it is made
 * after the DAO call, using the objective that the call returns. exportObjective is the only
 * method with its own logic: it pages objectives out of the DAO, has the helper load extra
 * details, and writes the rows of an HSSF spreadsheet.
 */
package com.lantetia.upraise.services.tx.objectives;

import com.lantetia.upraise.dao.objectives.ObjectiveDAO;
import com.lantetia.upraise.exception.InvalidInputException;
import com.lantetia.upraise.jira.customfields.ObjectiveTransport;
import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.models.common.CommentSharing;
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
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.ExportUtil;
import com.lantetia.upraise.utils.ObjectiveExportUtil;
import com.lantetia.upraise.utils.TimeLogger;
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
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; the three final collaborators are set once in the
 * constructor, so any thread-safety depends on those collaborators.
 */
public class ObjectiveServiceImpl implements ObjectiveService {

	/**
	 * Used only by exportObjective, to log a failure while building data rows before it is
	 * rethrown.
	 */
	private static final Logger log = LoggerFactory
			.getLogger(ObjectiveServiceImpl.class);

	/**
	 * Every public method uses this, either alone or after building a comment; the service adds no
	 * caching or validation of its own around it.
	 */
	private final ObjectiveDAO dao;
	/**
	 * Used only by createObjectiveComment, which stores comment events built for status, check-in
	 * and confidence changes.
	 */
	private final ObjectiveCommentService commentService;
	/**
	 * Not called directly here; it is only handed to ObjectiveExportUtil when a spreadsheet is
	 * exported.
	 */
	private final DesignationService designationService;

	public ObjectiveServiceImpl(ObjectiveDAO dao,
			ObjectiveCommentService commentService,
			DesignationService designationService) {
		super();
		this.dao = dao;
		this.commentService = commentService;
		this.designationService = designationService;
	}

	/**
	 * Pure delegation; the returned objective is whatever the DAO hands back after storing it, not
	 * the argument itself.
	 */
	@Override
	public Objective createObjective(Objective objective) {
		return dao.createObjective(objective);
	}

	@Override
	public Objective updateObjective(Objective objective) {
		return dao.updateObjective(objective);
	}

	@Override
	public Objective retrieveObjective(Long objectiveId) {
		return dao.retrieveObjective(objectiveId);
	}

	@Override
	public Objective retrieveHierarchyObjective(Long objectiveId,
			boolean setParent, boolean setChildren, boolean showOkrs,
			boolean showActions) {
		return dao.retrieveHierarchyObjective(objectiveId, setParent,
				setChildren, showOkrs, showActions);
	}

	@Override
	public Objective retrieveHierarchyObjectiveParent(Long objectiveId,
			boolean setParent, boolean setChildren, boolean showOkrs,
			boolean showActions) {
		return dao.retrieveHierarchyObjectiveParent(objectiveId, setParent,
				setChildren, showOkrs, showActions);
	}

	@Override
	public Objective retrieveObjectiveWithoutLinks(Long objectiveId) {
		return dao.retrieveObjectiveWithoutLinks(objectiveId);
	}

	/**
	 * The body is empty, so calling this method leaves every objective and link as it was.
	 */
	@Override
	public void deleteObjective(Long objectiveId) {
	}

	/**
	 * exportObjective calls the DAO version of this search with a null companyId, so a null value
	 * must be accepted by the DAO search.
	 */
	@Override
	public ObjectiveSearchResult findAllObjectives(Long companyId,
			ObjectiveSearchFilter filter) {
		return dao.findAllObjectives(companyId, filter);
	}

	/**
	 * The comment is built first, against an Objective that holds only the id, and then given to
	 * the DAO with the new status. If commentMsg is blank the comment is null and the DAO receives
	 * null.
	 */
	@Override
	public Objective updateStatusOfObjective(Long objectiveId,
			String modifiedBy, int status, String commentMsg,
			Integer sharedWith, List<String> sharedWithUsers) {
		Objective obj = new Objective(objectiveId);
		ObjectiveComment comment = createObjectiveComment(obj, null,
				Constants.OBJ_COMMENT_EVENT_DEFAULT, commentMsg, sharedWith,
				sharedWithUsers, modifiedBy);
		return dao.updateStatusOfObjective(objectiveId, modifiedBy, status,
				comment);
	}

	/**
	 * Works like updateStatusOfObjective but records the comment as a punch-in event. confScore
	 * may be null, while progressPercent is a primitive and cannot be. transformObj is passed to
	 * the DAO unchanged.
	 */
	@Override
	public Objective checkInProgress(Long objectiveId, String modifiedBy,
			double progressPercent, Double confScore, String commentMsg,
			Integer sharedWith, List<String> sharedWithUsers,
			boolean transformObj) {
		Objective obj = new Objective(objectiveId);
		ObjectiveComment comment = createObjectiveComment(obj, null,
				Constants.OBJ_COMMENT_EVENT_PUNCH_IN, commentMsg, sharedWith,
				sharedWithUsers, modifiedBy);
		return dao.checkInProgress(objectiveId, modifiedBy,
				progressPercent, confScore, comment, transformObj);
	}

	@Override
	public Boolean isLiked(Long objectiveId, Long userId) {
		return dao.isLiked(objectiveId, userId);
	}

	@Override
	public Boolean isCheer(Long objectiveId, Long userId) {
		return dao.isCheer(objectiveId, userId);
	}

	@Override
	public ObjectiveKeyResult updateObjectiveKeyResult(ObjectiveKeyResult okr) {
		return dao.updateObjectiveKeyResult(okr);
	}

	/**
	 * The order here is reversed compared with the objective-level check-in. The DAO stores the
	 * new value first, and only then is the comment created, attached to both the returned key
	 * result and its objective. A blank message skips the comment, but the punch-in is still
	 * saved.
	 */
	@Override
	public ObjectiveKeyResult punchinKeyResult(Long keyResultId, Double currentValue,
			String modifiedBy, String commentMsg, Integer sharedWith,
			List<String> sharedWithUsers, Double confScore) {
		ObjectiveKeyResult okr = dao.punchinKeyResult(keyResultId, currentValue,
				modifiedBy, commentMsg, confScore);
		// The comment returned here is discarded; callers only get the updated key result, and the
		// comment is saved by commentService on its own.
		createObjectiveComment(okr.getObjective(), okr,
				Constants.OBJ_COMMENT_EVENT_PUNCH_IN, commentMsg, sharedWith,
				sharedWithUsers, modifiedBy);
		return okr;
	}

	@Override
	public ObjectiveKeyResult createObjectiveKeyResult(ObjectiveKeyResult okr) {
		return dao.createObjectiveKeyResult(okr);
	}

	@Override
	public ObjectiveKeyResult retrieveObjectiveKeyResult(Long id) {
		return dao.retrieveObjectiveKeyResult(id);
	}

	@Override
	public ObjectiveLink createObjectiveLink(ObjectiveLink link,
			Long parentObjectiveId) {
		return dao.createObjectiveLink(link, parentObjectiveId);
	}

	@Override
	public void updateObjectiveLink(ObjectiveLink link) {
		dao.updateObjectiveLink(link);
	}

	@Override
	public List<ObjectiveLink> findObjectiveIssueLinksForCycle(Long cycleId,
			boolean includeDeleted) {
		return dao.findObjectiveIssueLinksForCycle(cycleId, includeDeleted);
	}

	@Override
	public List<ObjectiveLink> findObjectiveLinks(Long objectiveId,
			int linkType, boolean includeDeleted) {
		return dao.findObjectiveLinks(objectiveId, linkType, includeDeleted);
	}

	/**
	 * Convenience overload that always leaves out deleted links, by passing includeDeleted as
	 * false.
	 */
	@Override
	public List<ObjectiveLink> findObjectiveLinks(Long objectiveId, int linkType) {
		return findObjectiveLinks(objectiveId, linkType, false);
	}

	/**
	 * parentObjectiveId and modifiedBy are passed through so the DAO can act on the parent and
	 * record who removed the link.
	 */
	@Override
	public void deleteObjectiveLink(ObjectiveLink link, Long parentObjectiveId,
			String modifiedBy) {
		dao.deleteObjectiveLink(link, parentObjectiveId, modifiedBy);
	}

	/**
	 * Each boolean selects one kind of link the DAO fills into obj (issue links, alignments,
	 * moved, cloned, carry-forward); the result is the DAO's returned objective.
	 */
	@Override
	public Objective setObjectiveLinks(Objective obj, boolean setIssueLinks,
			boolean setAlignments, boolean setMoved, boolean setCloned,
			boolean setCarryFwd) {
		return dao.setObjectiveLinks(obj, setIssueLinks, setAlignments,
				setMoved, setCloned, setCarryFwd);
	}

	@Override
	public List<ObjectiveLink> findObjectiveLinksByLinkedId(Long linkedId,
			int linkType) {
		return dao.findObjectiveLinksByLinkedId(linkedId, linkType);
	}

	@Override
	public List<ObjectiveTransport> findObjForIssueCustomFields(
			User loggedInUser, Long issueId, String custAttrKey) {
		return dao.findObjForIssueCustomFields(loggedInUser, issueId,
				custAttrKey);
	}

	@Override
	public Objective retrieveObjectiveWithHistoryOnly(Long objectiveId) {
		return dao.retrieveObjectiveWithHistoryOnly(objectiveId);
	}

	/**
	 * These two issue hooks pass the Jira issue to the DAO; the delete variant also passes the
	 * numeric id separately.
	 */
	@Override
	public void updateObjectivesOnIssueUpdate(Issue issue) {
		dao.updateObjectivesOnIssueUpdate(issue);
	}

	@Override
	public void updateObjectivesOnIssueDelete(Issue issue, long issueId) {
		dao.updateObjectivesOnIssueDelete(issue, issueId);
	}

	@Override
	public ObjectiveLink retrieveObjectiveLink(Long id) {
		return dao.retrieveObjectiveLink(id);
	}

	@Override
	public int totalObjectives(int type) {
		return dao.totalObjectives(type);
	}

	@Override
	public int totalKeyResults(int type) {
		return dao.totalKeyResults(type);
	}

	/**
	 * Grade create and update take the remark text as a separate argument, which the DAO handles;
	 * no comment is built here for grading.
	 */
	@Override
	public ObjectiveGrade createObjectiveGrade(ObjectiveGrade objectiveGrade,
			String commentMsg) {
		return dao.createObjectiveGrade(objectiveGrade, commentMsg);
	}

	@Override
	public ObjectiveGrade updateObjectiveGrade(ObjectiveGrade objectiveGrade,
			String commentMsg) {
		return dao.updateObjectiveGrade(objectiveGrade, commentMsg);
	}

	@Override
	public Objective deleteDirectGradesOfObjective(Objective objective) {
		return dao.deleteDirectGradesOfObjective(objective);
	}

	@Override
	public List<List<String>> setObjProgressTrackingChartData(Objective objective) {
		return dao.setObjProgressTrackingChartData(objective);
	}

	@Override
	public Map<String, Integer> dashboardTotalObjectives() {
		return dao.dashboardTotalObjectives();
	}

	@Override
	public Map<String, Double> generateDashboardProgressChart() {
		return dao.generateDashboardProgressChart();
	}

	@Override
	public List<Objective> dashboardCompanyObjective() {
		return dao.dashboardCompanyObjective();
	}

	@Override
	public Map<String, Integer[]> generateDashboardTeamChart(long teams[]) {
		return dao.generateDashboardTeamChart(teams);
	}

	@Override
	public String canContributeTo(long childObjId, long parentObjId) {
		return dao.canContributeTo(childObjId, parentObjId);
	}

	@Override
	public List<Objective> findAllNonDeletedObjectives(int type,
			Set<Integer> statusSet) {
		return dao.findAllNonDeletedObjectives(type, statusSet);
	}

	@Override
	public Objective retrieveObjectiveHierarchy(long objectiveId,
			boolean isSetChild) {
		return dao.retrieveObjectiveHierarchy(objectiveId, isSetChild);
	}

	@Override
	public void updateObjectiveProgress() {
		dao.updateObjectiveProgress();
	}

	@Override
	public void updateObjectiveProgressHavingIssueLinks() {
		dao.updateObjectiveProgressHavingIssueLinks();
	}

	@Override
	public Map<String, Double> generateDashboardTeamProgressChart(long[] teams) {
		return dao.generateDashboardTeamProgressChart(teams);
	}

	@Override
	public Map<String, Object> myOkrIamInvoledInChartData(String owner) {
		return dao.myOkrIamInvoledInChartData(owner);
	}

	@Override
	public Map<String, Object> myOkrOwnedByMeChartData(String owner) {
		return dao.myOkrOwnedByMeChartData(owner);
	}

	@Override
	public Objective deleteGradesAndGradingComments(Long objectiveId) {

		return dao.deleteGradesAndGradingComments(objectiveId);
	}

	@Override
	public int countOkrsOfObjective(Long objId) {
		return dao.countOkrsOfObjective(objId);
	}

	@Override
	public int countAlignmentsOfObjective(Long objId) {
		return dao.countAlignmentsOfObjective(objId);
	}

	@Override
	public boolean isObjectiveLinkExists(int linkType, long sourceId,
			long linkedId) {
		return dao.isObjectiveLinkExists(linkType, sourceId, linkedId);
	}

	@Override
	public List<Objective> findObjectivesOfLabel(Label label) {
		return dao.findObjectivesOfLabel(label);
	}

	@Override
	public void updateObjProgressForEpicIssues() {
		dao.updateObjProgressForEpicIssues();

	}

	@Override
	public void updateObjectivesWithEpicIssueLinks() {
		dao.updateObjectivesWithEpicIssueLinks();

	}

	/**
	 * The new ordering is carried in the KeyResults list; the logged-in user and objective id go
	 * along to the DAO so it can apply that order.
	 */
	@Override
	public void changeKrIndex(List<KeyResults> krs, User loggedIn, long objId) {
		dao.changeKrIndex(krs, loggedIn, objId);

	}

	@Override
	public Set<String> checkKROwnersVisibility(long objId,
			List<ObjectiveSharing> newObjSharings,
			List<ObjectiveTeamSharing> newTeamSharings) {
		return dao.checkKROwnersVisibility(objId, newObjSharings,
				newTeamSharings);
	}

	/**
	 * InvalidInputException comes only from the DAO; this layer adds no checks on the clone
	 * options before passing them on.
	 */
	@Override
	public Objective cloneObjective(ObjectiveCloneOptions options)
			throws InvalidInputException {
		return dao.cloneObjective(options);
	}

	@Override
	public List<ObjectiveComment> findKrComments(Long id) {

		return dao.findKrComments(id);
	}

	@Override
	public List<List<String>> setOkrProgressTrackingChartData(
			ObjectiveKeyResult okr) {

		return dao.setOkrProgressTrackingChartData(okr);
	}

	@Override
	public Objective moveObjective(ObjectiveCloneOptions options)
			throws InvalidInputException {
		return dao.moveObjective(options);
	}

	@Override
	public UpraiseSearchResults<ObjectiveKeyResult> getReminderOkrs(
			Filter filter) {
		return dao.getReminderOkrs(filter);
	}

	@Override
	public void updateReminders() {
		dao.updateReminders();
	}

	/**
	 * Returns null, without touching commentService, when message is null, empty or whitespace
	 * only. Otherwise it builds a comment for the given objective, adds per-user sharing entries
	 * when needed, tags it with the key result when okr is given, and returns the comment that the
	 * comment service stored. createdBy becomes the comment creator.
	 */
	private ObjectiveComment createObjectiveComment(Objective objective,
			ObjectiveKeyResult okr, Integer commentEvent, String message,
			Integer sharedWith, List<String> sharedWithUsers, String createdBy) {
		ObjectiveComment comment = null;
		if (!StringUtils.isBlank(message)) {
			comment = new ObjectiveComment();
			comment.setObjective(objective);
			comment.setMessage(message);
			comment.setCreator(createdBy);
			comment.setEvent(commentEvent);
			comment.setSharedWith(sharedWith);
			// The list is always created, but it is attached only in the per-user case below;
			// otherwise the comment keeps whatever sharing list it had on construction.
			List<CommentSharing> sharings = new ArrayList<>();
			// 2: comment shared with the listed users only
			if (sharedWithUsers != null && !sharedWithUsers.isEmpty()
					&& sharedWith.intValue() == 2) {
				// A duplicate username in sharedWithUsers produces a duplicate CommentSharing
				// entry; nothing here removes repeats. Because sharedWith is unboxed in the check
				// above, it must be non-null whenever sharedWithUsers is non-empty.
				for (String uname : sharedWithUsers) {
					CommentSharing commentSharing = new CommentSharing();
					commentSharing.setUsername(uname);
					sharings.add(commentSharing);
				}

				comment.setCommentSharing(sharings);
			}

			// Only key-result punch-ins pass an okr; objective-level events pass null, so their
			// comments carry no key result id or type.
			if (okr != null) {
				comment.setObjectiveKeyResultId(okr.getID());
				comment.setOkrType(okr.getType());
			}

			// The second argument is always false from this helper; its meaning is defined by
			// ObjectiveCommentService.
			comment = commentService.createObjectiveComment(comment, false);
		}
		return comment;
	}

	@Override
	public List<Long> findObjectivesAndDeleteLabels(Label label) {
		return dao.findObjectivesAndDeleteLabels(label);
	}

	@Override
	public boolean isAssociatedWithForms(Long objectiveId) {
		return dao.isAssociatedWithForms(objectiveId);
	}

	@Override
	public TodoSearchResults getObjectiveTodos(int offset,
			TodoSearchResults results, User loggedIn) {
		return dao.getObjectiveTodos(offset, results, loggedIn);
	}

	@Override
	public Map<String, Object> myOkrDashboardData(ObjectiveSearchFilter filter,
			User loggedIn) {
		return dao.myOkrDashboardData(filter, loggedIn);
	}

	@Override
	public ObjectiveSearchResult getDashboardMyOkrs(
			ObjectiveSearchFilter filter) {
		return dao.getDashboardMyOkrs(filter);
	}

	@Override
	public Map<Integer, Integer> getMyPunchInsChartData(
			ObjectiveSearchFilter filter, User loggedIn) {
		return dao.getMyPunchInsChartData(filter, loggedIn);
	}

	@Override
	public void updateObjectivesOnProgressSettingChange() {
		dao.updateObjectivesOnProgressSettingChange();
	}

	@Override
	public boolean isJqlLinkExists(int linkType, long sourceId, String jql) {
		return dao.isJqlLinkExists(linkType, sourceId, jql);
	}

	@Override
	public void updateJqlLinkProgress(long jqlId) {
		dao.updateJqlLinkProgress(jqlId);
	}

	@Override
	public void updateAllJqlLinksProgress() {
		dao.updateAllJqlLinksProgress();
	}

	@Override
	public void updateAllMetricProgress() {
		dao.updateAllMetricProgress();
	}

	@Override
	public KRSearchResult findKeyResults(KeyResultFilter filter) {
		return dao.findKeyResults(filter);
	}

	@Override
	public List<Objective> findHierarchyViewObjectives(
			ObjectiveTreeSearchFilter filter, Long siblingObjectiveId,
			int pageSize, String direction) {
		return dao.findHierarchyViewObjectives(filter, siblingObjectiveId,
				pageSize, direction);
	}

	@Override
	public int countObjectiveChildren(long objectiveId, boolean countKr,
			String[] cycleIds, User loggedIn) {
		return dao.countObjectiveChildren(objectiveId, countKr, cycleIds,
				loggedIn);
	}

	@Override
	public boolean isAssociatedWithFeedback(Long id, boolean isKeyResult) {
		return dao.isAssociatedWithFeedback(id, isKeyResult);
	}

	@Override
	public boolean isChildKrAssociatedWithFeedback(Long objectiveId) {
		return dao.isChildKrAssociatedWithFeedback(objectiveId);
	}

	@Override
	public boolean isKeyResultGraded(long okrId) {
		return dao.isKeyResultGraded(okrId);
	}

	@Override
	public ObjectiveKeyResult moveKeyResult(long keyResultId,
			long targetObjectiveId, String modifiedBy)
			throws InvalidInputException {
		return dao.moveKeyResult(keyResultId, targetObjectiveId, modifiedBy);
	}

	@Override
	public ObjectiveKeyResult retrieveObjectiveKeyResultWithHistory(
			long keyResultId) {
		return dao.retrieveObjectiveKeyResultWithHistory(keyResultId);
	}

	@Override
	public ObjectiveSearchResult getOkrProgressChartData(
			ObjectiveSearchFilter searchFilter) {
		return dao.getOkrProgressChartData(searchFilter);
	}

	@Override
	public UserSearchResult getObjectiveOwners(
			ObjectiveSearchFilter searchFilter) {
		return dao.getObjectiveOwners(searchFilter);
	}

	@Override
	public UpraiseSearchResults<Team> getObjectiveTeams(
			ObjectiveSearchFilter searchFilter) {
		return dao.getObjectiveTeams(searchFilter);
	}

	@Override
	public Map<String, Object> progressOverTimeChartData(JSONArray objectives,
			Date startDate, Date lastDate, String frequency) {
		return dao.progressOverTimeChartData(objectives, startDate, lastDate,
				frequency);
	}

	/**
	 * Builds the whole spreadsheet in memory and returns it unwritten. The steps are: collect up
	 * to ten pages of objectives, have the helper load the extra details the selected columns
	 * need, work out how many grade columns to make, write one header row, then write data rows
	 * until either export limit is hit. The caller's filter is changed along the way: page and
	 * pageSize are overwritten.
	 */
	@Override
	public Workbook exportObjective(ObjectiveSearchFilter filter,
			I18nResolver i18n, UserService userService,
			ObjectiveService objectiveService, ObjectiveHelper helper,
			SettingsService settingsService) {
		TimeLogger.logEntry("Objective Export");
		List<Objective> objectives = new ArrayList<>();
		// Paging state for the loop below; page is 1-based, and pageSize fixes each DAO call to
		// 100 objectives.
		int page = 1;
		int pageSize = 100;
		int maxGradeCount = 0;
		filter.setPage(page);
		filter.setPageSize(pageSize);
		TimeLogger.logEntry("Retrieve first 1000 objectives.");
		// Fetch at most 10 pages of 100 objectives
		ObjectiveSearchResult result;
		// A do-while, so at least one page is always fetched, even when it comes back empty. page
		// is incremented before the check, so the loop stops after fetching page 10 (page becomes
		// 11). That gives at most 10 × 100 = 1000 objectives. It also stops earlier when the
		// result reports no further page.
		do {
			result = dao.findAllObjectives(null, filter);
			objectives.addAll(result.getObjectives());
			page++;
			filter.setPage(page);
		} while (result.hasNext() && page <= 10);

		// Get owner details for all objectives
		helper.setOwnerDetails(true, true,
				objectives.toArray(new Objective[objectives.size()]));
		// The grade column count is the largest number of distinct graders on any one objective.
		// For example, grades by A, A and B count as 2. Columns are sized to the widest objective,
		// and it stays 1 when grades are requested but no objective has any.
		if (filter.isSetGrades()) {
			maxGradeCount = 1; // Ensuring that there is one grade column even
								// when no objectives are filtered
			helper.setGradersDetails(objectives
					.toArray(new Objective[objectives.size()]));
			// Objectives whose grade list is null are skipped and cannot raise the count above its
			// starting value of 1.
			for (Objective obj : objectives) {
				if (obj.getObjectiveGrades() != null) {
					Set<String> graders = new HashSet<>();
					for (ObjectiveGrade grade : obj.getObjectiveGrades()) {
						graders.add(grade.getCreator());
					}
					if (maxGradeCount < graders.size()) {
						maxGradeCount = graders.size();
					}
				}
			}
		}
		// Each of these helper calls runs over the whole fetched list at once, and only when the
		// filter asks for the matching column. Description text and comment details are therefore
		// not loaded for exports that do not show them.
		if (filter.isSetDescription()) {
			helper.setTaggedUsersMessage(true, false,
					objectives.toArray(new Objective[objectives.size()]));
		}
		// Grade remarks and latest comment share one loading step, so asking for either column
		// triggers it.
		if (filter.isSetGradeRemarks() || filter.isSetLatestComment()) {
			helper.setListViewCommentDetails(false,
					objectives.toArray(new Objective[objectives.size()]));
		}
		TimeLogger.logExit("Retrieve first 1000 objectives.");
		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		// Starts at -1 so that the header takes index 0. rowCount is passed by value, so
		// createHeaderRow cannot advance it, and the increment below moves it to 0 by hand. The
		// null row and cell are handed to the util as they are.
		int rowCount = -1;
		Cell cell = null;
		Row row = null;
		// Styles
		CellStyle cellStyle = ExportUtil.getCellStyle(workbook);
		CellStyle dateStyle = ExportUtil.getDateCellStyle(workbook);
		// Export util
		ObjectiveExportUtil util = new ObjectiveExportUtil(i18n,
				designationService, settingsService);
		// Passed to every data row so the util can shape each row for the user who requested the
		// export.
		String loggedInUser = filter.getLoggedInUser();
		// Create header row
		TimeLogger.logEntry("Create header");
		// Receives the same maxGradeCount and column list as every data row below, so the header
		// and the rows line up.
		util.createHeaderRow(workbook, sheet, row, cell, rowCount, maxGradeCount,
				filter.getColumns());
		rowCount++;
		TimeLogger.logExit("Create header");
		// Create data rows
		Map<String, Designation> designationMap = new HashMap<>();
		try {
			int objCount = 0;
			TimeLogger.logEntry("Create data rows");
			for (Objective obj : objectives) {
				// Two separate caps apply: one on total sheet rows, one on the number of
				// objectives written. createDataRows returns the next rowCount and may use more
				// than one row per objective, so the row cap can be reached before the objective
				// cap. The first objective that fails either check ends the loop.
				if (rowCount < Constants.OBJECTIVE_EXPORT_MAX_ROW_LIMIT
						&& objCount < Constants.OBJECTIVE_EXPORT_LIMIT) {
					rowCount = util.createDataRows(obj, sheet, row, cell,
							rowCount, cellStyle, dateStyle, loggedInUser,
							maxGradeCount, filter.getColumns(), designationMap);
					objCount++;
				} else {
					break;
				}
			}
			// Run once after all rows are written, so column widths fit the final content.
			ExportUtil.setColumnAutoSize(sheet); // Auto size columns
			TimeLogger.logExit("Create data rows");
		} catch (Exception e) {
			// Any failure while writing rows or sizing columns is logged and rethrown unchecked,
			// wrapped in IllegalStateException with the original cause. Failures in the fetching
			// or header steps above are outside this try and are not wrapped.
			log.error("Error while exporting objective data", e);
			throw new IllegalStateException(
					"Error while exporting objective data", e);
		}
		TimeLogger.logExit("Objective Export");
		// The timing summaries are printed after every entry and exit pair above has been closed.
		TimeLogger.printLast();
		TimeLogger.printAverage();
		return workbook;
	}

	@Override
	public Map<String, Object> getOkrPunchInReportData(long[] userIds,
			Date fromDate, Date toDate, int frequency) {
		return dao.getOkrPunchInReportData(userIds, fromDate, toDate, frequency);
	}

	/**
	 * Same comment-first pattern as updateStatusOfObjective, with the event set to
	 * update-confidence. The primitive commentSharedWith is boxed, so the per-user sharing check
	 * in createObjectiveComment cannot meet a null here.
	 */
	@Override
	public void updateConfidence(long objectiveId, int confidenceStatus,
			String commentMsg, int commentSharedWith,
			List<String> commentSharings, String modifiedBy) {
		Objective obj = new Objective(objectiveId);
		ObjectiveComment comment = createObjectiveComment(obj, null,
				Constants.OBJ_COMMENT_EVENT_UPDATE_CONFIDENCE, commentMsg, commentSharedWith,
				commentSharings, modifiedBy);
		dao.updateConfidence(objectiveId, confidenceStatus, modifiedBy, comment);
	}

	/**
	 * The flag is handed straight to the DAO, which decides how a change to the confidence ranges
	 * affects the recalculation of every objective.
	 */
	@Override
	public void updateAllObjConfidence(boolean isRangeChangeEvent) {
		dao.updateAllObjConfidence(isRangeChangeEvent);

	}

	@Override
	public Objective retrieveOnlyObjectiveEntity(Long objectiveId) {
		return dao.retrieveOnlyObjectiveEntity(objectiveId);
	}

	@Override
	public ConfidenceStatus getConfidenceStatusById(int confStatusId) {
		return dao.getConfidenceStatusById(confStatusId);
	}

	@Override
	public ConfidenceStatus getConfidenceStatusByKey(String confStatusKey) {
		return dao.getConfidenceStatusByKey(confStatusKey);
	}

	@Override
	public List<ConfidenceStatus> getConfidenceStatuses() {
		return dao.getConfidenceStatuses();
	}

	@Override
	public ConfidenceStatus updateConfStatusEntity(ConfidenceStatus confStatus) {
		return dao.updateConfStatusEntity(confStatus);
	}

	/**
	 * Converting a score to a status is done entirely in the DAO; a null score is passed through
	 * as it is.
	 */
	@Override
	public ConfidenceStatus getConfStatusFromScore(Double confScore) {
		return dao.getConfStatusFromScore(confScore);
	}

	/**
	 * Unlike updateConfidence, this takes a link id and a bare score, and no comment is built.
	 */
	@Override
	public void updateConfidenceScore(long linkId, double confidenceScore,
			String modifiedBy) {
		dao.updateConfidenceScore(linkId, confidenceScore, modifiedBy);
	}

	/**
	 * This cache method and primeIssueObjectivesCache below only delegate; the issue-to-objective
	 * cache they act on lives behind the DAO.
	 */
	@Override
	public void invalidateIssueObjCache(Set<Issue> issues) {
		dao.invalidateIssueObjCache(issues);
	}

	@Override
	public ObjectiveKRProgressConfig retrieveObjectiveKRProgressConfig(long id) {
		return dao.retrieveObjectiveKRProgressConfig(id);
	}

	@Override
	public ObjectiveKRProgressConfig createObjectiveKRProgressConfig(
			ObjectiveKRProgressConfig okrprogConfig) {
		return dao.createObjectiveKRProgressConfig(okrprogConfig);
	}

	/**
	 * Only the update variant takes modifiedBy; create and delete pass just the config object.
	 */
	@Override
	public ObjectiveKRProgressConfig updateObjectiveKRProgressConfig(
			ObjectiveKRProgressConfig okrprogConfig, String modifiedBy) {
		return dao.updateObjectiveKRProgressConfig(okrprogConfig, modifiedBy);
	}

	@Override
	public void deleteObjectiveKRProgressConfig(
			ObjectiveKRProgressConfig okrprogConfig) {
		dao.deleteObjectiveKRProgressConfig(okrprogConfig);
	}

	/**
	 * Recalculates progress for one key result, while updateAllMetricProgress recalculates every
	 * one.
	 */
	@Override
	public void updateMetricProgress(long okrId) {
		dao.updateMetricProgress(okrId);
	}

	@Override
	public void primeIssueObjectivesCache() {
		dao.primeIssueObjectivesCache();
	}

}
