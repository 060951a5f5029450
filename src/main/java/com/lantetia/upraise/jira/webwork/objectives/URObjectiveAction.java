package com.lantetia.upraise.jira.webwork.objectives;
import com.lantetia.upraise.exception.InvalidInputException;
import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.models.common.ActionsEnum;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.AttachmentService;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCommentService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveTreeSearchFilter;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import java.io.Serializable;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {

	private static final long serialVersionUID = -1430796855196186667L;
	private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

	private final ObjectiveService objectiveService;
	private final ObjectiveCycleService objectiveCycleService;
	private final TemplateRenderer templateRenderer;
	private final ObjectiveCommentService commentService;
	private final LabelService labelService;
	private final UserService userService;
	private final LicenseChecker licenseChecker;
	private final I18nResolver i18n;
	private final IssueManager issueManager;
	private final PermissionManager permissionManager;
	private final TeamService teamService;
	private final SettingsService settingsService;
	private final WatcherService watcherService;
	private final FilterService filterService;
	private final ContinuousFeedbackConfigService configService;
	private final ObjectiveHelper helper;
	public String errorMessage;
	
	
	private Objective objective;
	private Objective savedObjective;
	private Objective objectiveForEdit;
	private ObjectiveCycle objectiveCycle;
	private List<ObjectiveCycle> objectiveCycles;
	private ObjectiveSearchFilter filter;
	private ObjectiveTreeSearchFilter treefilter;
	private String objectiveDetailsHtml;
	private String objectiveCycleHtml;
	private String allObjectivesHtml;
	private Boolean isEdit;
	private boolean isCloning;
	private Integer objType;
	private String loggedInUserKey;
	private String gradedByUser;
	private String loggedInUserDisplayName;
	private UserDetails loggedInUserDetails;
	private User loggedIn;
	private int totalObj;
	private boolean isHRAdmin;
	private String dialogMsg;
	private String dialogTitle;
	private int defaultSharedWith;
	private Boolean isCreateNewLabel; 
	private boolean isSharing=false;
	private final WebResourceManager webResourceManager;
	private final AttachmentService attachmentService;
	private final SchedulerService schedulerService;
	private final UnitsService unitsService;
        private final FieldManager fieldManager;
	private static boolean exportInProgress=false;
	private static long exportStartedAt=0;
	private final UpraisePluginScheduleManager upraisePluginScheduleManager;
	private final UpraiseJobService upraiseJobService;
	private final SearchService searchService;
	private  JsonNode settings=null;
	private Integer gradingType;
	private Boolean isAddObj;
	private String windowTitle;
	private boolean isChangeType = false;
	private String alignmentAction;
	private int parentObjType;
	private int storedFilterId;
	private boolean filterEditable;
	private boolean okrTypeCompanyPresent;
	private boolean okrTypeTeamPresent;
	private boolean okrTypeIndividualPresent;
	private String viewFilterJson;
	private String storedFilterJson;
	private boolean hasUserUnits;
	private int noOfUsersUnits;
	private Unit loggedInUsersUnit;
	private boolean confStatusScoresEnabled;
	private String jqlIcon;
	private boolean isSystem;
	public String tab;
	public Boolean HRAdmin;
	private boolean multipleAllignmentEnabled;

	public Boolean getIsAddObj() {
		return isAddObj;
	}

	public void setIsAddObj(Boolean isAddObj) {
		this.isAddObj = isAddObj;
	}

	public Boolean getIsCreateNewLabel() {
		return isCreateNewLabel;
	}

	public void setIsCreateNewLabel(Boolean isCreateNewLabel) {
		this.isCreateNewLabel = isCreateNewLabel;
	}

	public int getDefaultSharedWith() {
		return defaultSharedWith;
	}

	public void setDefaultSharedWith(int defaultSharedWith) {
		this.defaultSharedWith = defaultSharedWith;
	}

	public URObjectiveAction(UserService userService,LicenseChecker licenseChecker,I18nResolver i18n,
			ObjectiveService objectiveService, ObjectiveCycleService objectiveCycleService, TemplateRenderer templateRenderer,
			ObjectiveCommentService commentService,LabelService labelService,IssueManager issueManager,PermissionManager permissionManager,
			TeamService teamService,SettingsService settingsService,WatcherService watcherService,FilterService filterService
			,ContinuousFeedbackConfigService configService,ObjectiveHelper helper,AttachmentService attachmentService,WebResourceManager webResourceManager,
			UpraisePluginScheduleManager upraisePluginScheduleManager,UpraiseJobService upraiseJobService,SearchService searchService,SchedulerService schedulerService,
                        UnitsService unitsService, FieldManager fieldManager) {

		super(userService,objectiveService,settingsService,watcherService,i18n,templateRenderer,attachmentService,helper,commentService);
		this.userService = userService;
		this.licenseChecker =  licenseChecker;
		this.licenseChecker.setAction(this);
		this.i18n = i18n;
		this.objectiveService =objectiveService;
		this.objectiveCycleService = objectiveCycleService;
		this.templateRenderer = templateRenderer;
		this.commentService =commentService;
		this.labelService=labelService;
		this.issueManager=issueManager;
		this.permissionManager=permissionManager;
		this.teamService=teamService;
		this.settingsService=settingsService;
		ApplicationUser loggedInUser = getLoggedInUser();
		this.loggedInUserKey = loggedInUser.getKey();
		this.loggedInUserDisplayName = loggedInUser.getDisplayName();
		this.watcherService=watcherService;
		this.filterService=filterService;
		this.configService=configService;
		this.helper=helper;
		this.webResourceManager=webResourceManager;
		this.attachmentService=attachmentService;
		this.upraisePluginScheduleManager=upraisePluginScheduleManager;
		this.upraiseJobService=upraiseJobService;
		this.searchService=searchService;
		this.schedulerService=schedulerService;
		this.unitsService =unitsService;
		this.fieldManager = fieldManager;
	}

	public boolean getIsChangeType() {
		return isChangeType;
	}

	public void setChangeType(boolean isChangeType) {
		this.isChangeType = isChangeType;
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}

	public boolean isSharing() {
		return isSharing;
	}

	public void setSharing(boolean isSharing) {
		this.isSharing = isSharing;
	}

	public Boolean getIsEdit() {
		return isEdit;
	}

	public void setIsEdit(Boolean isEdit) {
		this.isEdit = isEdit;
	}

	public Integer getObjType() {
		return objType;
	}

	public void setObjType(Integer objType) {
		this.objType = objType;
	}


	public Objective getObjective() {
		return objective;
	}

	public void setObjective(Objective objective) {
		this.objective = objective;
	}

	public ObjectiveCycle getObjectiveCycle() {
		return objectiveCycle;
	}

	public void setObjectiveCycle(ObjectiveCycle objectiveCycle) {
		this.objectiveCycle = objectiveCycle;
	}

	public String getObjectiveCycleHtml() {
		return objectiveCycleHtml;
	}

	public void setObjectiveCycleHtml(String objectiveCycleHtml) {
		this.objectiveCycleHtml = objectiveCycleHtml;
	}

	public String getAllObjectivesHtml() {
		return allObjectivesHtml;
	}

	public void setAllObjectivesHtml(String allObjectivesHtml) {
		this.allObjectivesHtml = allObjectivesHtml;
	}

	public Objective getObjectiveForEdit() {
		return objectiveForEdit;
	}


	public void setObjectiveForEdit(Objective objectiveForEdit) {
		this.objectiveForEdit = objectiveForEdit;
	}




	public String getObjectiveDetailsHtml() {
		return objectiveDetailsHtml;
	}

	public void setObjectiveDetailsHtml(String objectiveDetailsHtml) {
		this.objectiveDetailsHtml = objectiveDetailsHtml;
	}

	public List<ObjectiveCycle> getObjectiveCycles() {
		return objectiveCycles;
	}

	public void setObjectiveCycles(List<ObjectiveCycle> objectiveCycles) {
		this.objectiveCycles = objectiveCycles;
	}

	public int getTotalObj() {
		return totalObj;
	}

	public void setTotalObj(int totalObj) {
		this.totalObj = totalObj;
	}

	public boolean getIsHRAdmin() {
		return isHRAdmin;
	}

	public void setIsHRAdmin(boolean isHRAdmin) {
		this.isHRAdmin = isHRAdmin;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public String getDialogMsg() {
		return dialogMsg;
	}

	public void setDialogMsg(String dialogMsg) {
		this.dialogMsg = dialogMsg;
	}

	public JsonNode getSettings() {
		return settings;
	}

	public void setSettings(JsonNode settings) {
		this.settings = settings;
	}

	public Integer getGradingType() {
		return gradingType;
	}

	public void setGradingType(Integer gradingType) {
		this.gradingType = gradingType;
	}

	@Override
	public User getLoggedIn() {
		return loggedIn;
	}

	@Override
	public void setLoggedIn(User loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * Action to render ObjectiveDetails page
	 */
	public String doObjectiveDetails() throws Exception {
		if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) return null;
		setPage("objectivedetailsview");

		JSONObject result = new JSONObject();


		String idStr = getHttpRequest().getParameter("ID");
		Objective objective = null;
		if (!StringUtils.isBlank(idStr)) {
			long id = NumberUtils.toLong(idStr);
			objective = objectiveService.retrieveObjective(id);
		}

		if (objective != null && !objective.getIsDeleted()) {
			setWindowTitle(objective.getTitle());
			ApplicationUser loggedInUser = getLoggedInUser();
			loggedIn = userService.findByUsername(null, loggedInUser.getKey());
			boolean canView = objective.hasViewObjectivePermission(loggedIn);

			if (!canView) {
				return "objectivedetailsnoaccess";
			}

			result = createDetailsPageHtml(loggedInUser, result, objective);
			objectiveDetailsHtml = result.get("allDetailsHtml").toString();
			return "objectivedetailsview";
		} else return "objectivedoesnotexist";

	}

	/**
	 * Action to delete existing objective
	 */
	@RequiresXsrfCheck
	public String doDeleteObjective() throws Exception {

		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) return null;

		ApplicationUser loggedInUser = getLoggedInUser();
		String loggedInUserKey = loggedInUser.getKey();

		Long objectiveId = null;
		String idStr = getHttpRequest().getParameter("objectiveId");
		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils.toLong(idStr);
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);

			if (objective == null || objective.getIsDeleted()) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.delete.objective"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			// check for association of Objective/Key result with Feedback
			boolean isAssociatedWithFeedback = objectiveService.isAssociatedWithFeedback(objectiveId, false);

			if (isAssociatedWithFeedback) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.associated.with.feedback.delete.msg", "Objective"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			// check for association of child Key results with Feedback
			boolean isChildAssociatedWithFeedback = objectiveService.isChildKrAssociatedWithFeedback(objectiveId);

			if (isChildAssociatedWithFeedback) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.child.kr.associated.with.feedback.delete.msg"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			// check for association of Objective with Forms
			boolean isAssociatedWithForms = objectiveService.isAssociatedWithForms(objectiveId);
			if (isAssociatedWithForms) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.associated.with.form.objective.delete.msg"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			Boolean canEdit = objective.canUserDeleteObjective(loggedInUpraiseUser);

			if (!canEdit) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.update.objective.permission"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			objective.setModifiedBy(loggedInUserKey);
			objective.setIsDeleted(true);
			objective = objectiveService.updateObjective(objective);
			try {
			filterUsersForEmailNotification(objective, false, true);
			}
			catch(Exception e){
				log.error("Exception in doDeleteObjective at filterUsersForEmailNotification()",e);
			}

			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.objective.deleted.successfully"));
			result.put("objType", objective.getType());

		}

		getHttpResponse().getWriter().print(result.toString());

		return null;
	}

	/**
	 * Action to move key result to target objective
	 */
	@RequiresXsrfCheck
	public String doMoveKeyResult() throws Exception {

		JSONObject result = new JSONObject();

		getHttpResponse().setContentType("application/json");

		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
			return null;

		HttpServletRequest request = getHttpRequest();

		Long okrId = NumberUtils.toLong(request.getParameter("okrId"));

		try {
			ObjectiveKeyResult oldKr = objectiveService.retrieveObjectiveKeyResult(okrId);

			if (oldKr == null || oldKr.getIsDeleted()) {
				addErrorMessage(i18n.getText("upraise.cant.update.deleted.kr"));
				setErrors();
				return null;
			}

			ApplicationUser loggedInUser = getLoggedInUser();
			User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());

			if (StringUtils.isBlank(request.getParameter("targetObjectiveId"))) {
				addError("targetObjectiveId", i18n.getText("upraise.this.field.required"));
				setErrors();
				return null;
			}

			long targetObjectiveId = NumberUtils.toLong(request.getParameter("targetObjectiveId"));

			if (targetObjectiveId == oldKr.getObjective().getID()) {
				addError("targetObjectiveId", i18n.getText("upraise.kr.move.same.objective"));
				setErrors();
				return null;
			}

			Objective targetObj = objectiveService.retrieveOnlyObjectiveEntity(targetObjectiveId);

			if (targetObj == null || targetObj.getIsDeleted()) {
				addError("targetObjectiveId", i18n.getText("upraise.cant.update.deleted.objective"));
				setErrors();
				return null;
			}

			Boolean canCreateKR = targetObj.canUserCreateKeyResult(loggedInUpraiseUser);

			if (!canCreateKR) {
				addError("targetObjectiveId", i18n.getText("upraise.cant.add.key.result.to.this.objective.permission"));
				setErrors();
				return null;
			}
			
			if(isSupportMultipleUnits()) {
				int oldUnitId = oldKr.getObjective().getUnit()!=null ? oldKr.getObjective().getUnit().getId() : 0;
				int newUnitId = targetObj.getUnit()!=null ? targetObj.getUnit().getId() : 0;
				if (oldUnitId != newUnitId) {
					addError("targetObjectiveId", i18n.getText("upraise.can.not.move.kr.to.diff.unit.obj"));
					setErrors();
					return null;
				}
			}
			
			Objective sourceObj = oldKr.getObjective();
			
			ObjectiveKeyResult newKr = null;
			try {
				newKr = objectiveService.moveKeyResult(okrId, targetObjectiveId, loggedInUser.getKey());
			} catch (InvalidInputException e) {
				addErrorMessage(e.getMessage());
				setErrors();
				return null;
			}
			try
			{
				sendKeyResultActionMail(oldKr, ActionsEnum.MOVED_OUT, oldKr.getType(), null);
				sendKeyResultActionMail(newKr, ActionsEnum.MOVED_IN, oldKr.getType(), null);
			} catch (Exception e) {
				//Just catch and ignore the exception
			}

			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.kr.moved.successfully", targetObj.getTitle()));
			int view = NumberUtils.toInt(request.getParameter("view"));

			if (view == 10) {
				result = createKRDetailsPageHtml(loggedInUser, result, newKr);
			} else if (view == 3) {
				sourceObj = objectiveService.retrieveObjective(oldKr.getObjective().getID());
				result = createDetailsPageHtml(loggedInUser, result, sourceObj);
			}

		} catch (Exception e) {

			log.error("Error in doMoveKeyResult", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.save.key.result"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().getWriter().print(result.toString());
			return null;

		}

		getHttpResponse().getWriter().print(result.toString());

		return null;
	}

	/**
	 * Action to fetch whether key result is graded or not
	 */
	public String doIsKeyResultGraded() throws Exception {

		JSONObject result = new JSONObject();

		getHttpResponse().setContentType("application/json");

		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
			return null;

		boolean isGraded = false;

		long okrId = NumberUtils.toLong(getHttpRequest().getParameter("okrId"));

		if (okrId > 0) {
			isGraded = objectiveService.isKeyResultGraded(okrId);
		}

		result.put("isGraded", isGraded);

		getHttpResponse().getWriter().print(result.toString());

		return null;
	}

	/**
	 * Action to fetch whether user can edit objective or not
	 */
	public String doCanEditObjective() throws Exception {

		JSONObject result = new JSONObject();

		getHttpResponse().setContentType("application/json");

		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
			return null;

		result.put("canEdit", false);
		long objId = NumberUtils.toLong(getHttpRequest().getParameter("objId"));

		if (objId > 0) {
			Objective obj = objectiveService.retrieveOnlyObjectiveEntity(objId);

			if (obj != null && !obj.getIsDeleted()) {

				User loggedInUser = getLoggedInUpraiseUser();
				boolean canEdit = obj.canUserCreateKeyResult(loggedInUser);
				result.put("canEdit", canEdit);
			}
		}

		getHttpResponse().getWriter().print(result.toString());

		return null;
	}

}
