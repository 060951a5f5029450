/*
 * Handles a request that creates or updates an objective and answers with JSON written straight to
 * the response, so the action method always returns null. doSaveObjective first reads the request
 * parameters and checks the license, edit permission, type-change alignment rules, dates and unit,
 * recording errors as it goes and stopping before any save if input is invalid. It then builds a
 * fresh Objective from the parameters, works out its status from the start and due dates, and
 * resolves its labels. Finally it either updates the saved objective or creates a new one,
 * possibly handing off to saveObjectiveAlignment, and then sends notifications. The objective and
 * savedObjective fields carry state between these steps and the inherited helpers.
 */
/*
 * Validates submitted objectives and keeps their watchers and notifications in line with the
 * objective's sharing settings. doValidation reads request parameters alongside the bound
 * objective and records field errors for title, owner, dates, cycle, team, sharing and weightage,
 * plus page-level permission errors. It also stores the chosen cycle in the objectiveCycle field,
 * which validateObjectiveCycle then reads for its date-range checks. configureWatchers reconciles
 * the watchers of an objective and its key results with the sharing list, and makes sure the
 * creator and, when allowed, the owner are watching. The mail helpers render a Velocity template
 * for users tagged in the description, and split objective watchers into the owner (To) and
 * everyone else (Bcc).
 */
/*
 * Handles a JSON request that soft-deletes a key result from an objective, and builds and sends
 * the notification mails for objectives and key results. doDeleteObjectiveKeyResult checks the
 * licence, the objective, the caller's permission and any feedback association, in that order,
 * before marking the key result deleted and saving the objective with the new modifier. It then
 * calls sendKeyResultActionMail, which gathers recipients from watchers into an assigned set and a
 * shared set and calls sendOKRMail once per set with the same EmailMessage. Every mail method
 * resolves the modifier's details, maps the objective type code to a display label, fills a
 * Velocity-style context map, renders a template and hands the message to a new MailSender.
 */
/*
 * Serves the objective pages and their JSON endpoints. It checks whether one objective may
 * contribute to another, saves an alignment link between two objectives, lists reviewee objectives
 * with a rendered paginator, prepares the initial list or tree filter state and sends users to the
 * browse tab. The JSON endpoints write straight to the HTTP response and return null, so no view
 * is rendered for them. Saving an alignment runs a fixed chain of gates before any write: the
 * objective exists, the user may edit it, the user may view both objectives, and the contribution
 * is allowed. Only then is the link created and the objective updated and re-rendered. The loaded
 * objective, the filter objects and the stored filter id are kept in fields so later steps and
 * page rendering can read them.
 */
/*
 * Jira webwork action behind the OKR objectives page. doOkr renders the main page and picks which
 * tab it opens on. Four legacy entry points redirect to the browse tab. Two AJAX handlers render
 * the browse or hierarchy tab from a Velocity template and return the HTML inside a JSON object,
 * and doLoadObjectiveFilters renders the filter panel from the user's default stored filter. Every
 * handler checks the license before doing anything else. The page state lives in instance fields,
 * which inherited helpers such as setInitialObjectives fill and the templates read, so those
 * helpers must run before a context map is built.
 */
/*
 * Serves three JSON endpoints for the objectives page, and each returns null after writing its own
 * response body. The filter endpoint turns request parameters into a search filter and a separate
 * view filter. It saves the user's default filter id and the view filter, runs the search, fills
 * in extra objective details through the helper, and renders a Velocity template whose HTML goes
 * into the JSON. The view-filter endpoint only saves the "vf"-prefixed parameters. The save
 * endpoint checks the filter name and sharing, serializes the request's filter with Jackson, and
 * creates or updates a stored filter; every endpoint checks the license before doing anything
 * else.
 */
/*
 * Answers two JSON requests about OKR objectives and holds the page properties that go with them.
 * The progress report reads a search filter from the request and asks the objective service for
 * one page of objectives. It fills in owner details and turns each objective into a JSON entry,
 * then adds a progress-over-time series built from that same list for the cycle's date range. The
 * options request reads a set of true/false request flags and loads the objective, key result or
 * link the flags call for. It renders one template from a context that those flags decide, and
 * both requests write their JSON straight to the response and return null.
 */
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
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.ObjectiveCloneOptions;
import java.util.Date;
import java.util.Objects;
import org.apache.commons.lang3.BooleanUtils;
import webwork.action.ResultException;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.validators.ObjectiveValidatorFactory;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.json.JSONException;
import com.google.common.collect.Lists;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.ArrayUtils;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.objectives.ObjectiveTeamSharing;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.user.Designation;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.templaterenderer.RenderingException;
import java.io.IOException;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.OkrColumnsEnum;
import java.sql.Timestamp;
import java.util.TimeZone;
import com.lantetia.upraise.exception.UpraiseJobException;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;
import com.lantetia.upraise.models.objectives.ObjectiveKRProgressConfig;
import com.lantetia.upraise.vos.KRSearchResult;
import com.lantetia.upraise.vos.KeyResultFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.atlassian.jira.issue.fields.Field;
import java.util.Iterator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import com.lantetia.upraise.models.common.StoredFilter;
import javax.servlet.http.Cookie;
import com.lantetia.upraise.models.common.SFSharing;
import com.lantetia.upraise.models.common.SFTeamSharing;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.models.objectives.KeyResults;
import java.text.SimpleDateFormat;
import org.apache.poi.ss.usermodel.Workbook;
import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserSearchResult;
import java.util.concurrent.TimeUnit;

/**
 * Action behind the objective save endpoint; services sit in final fields, while objective,
 * savedObjective and isCreateNewLabel are set while doSaveObjective runs.
 */
/**
 * Per-request action whose fields start at Java defaults and only change through the setters or
 * through doGetObjectiveOptions, which stores the loaded objective.
 */
public class URObjectiveAction extends ObjectiveBaseAction {

	private static final long serialVersionUID = -1430796855196186667L;
    /**
     * One logger shared by all instances; only the AJAX tab handlers log, and
     * doLoadObjectiveFilters does not.
     */
	private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

	/**
	 * The collaborators are final and are only read in this class; the endpoint methods share no
	 * state through them beyond what the services themselves keep.
	 */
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
	
	
	/**
	 * Built from request parameters, then replaced by the instance the service returns after
	 * create or update, which is what the JSON answer reports.
	 */
    /**
     * The submitted objective; doValidation dereferences it and its type without checks, so it
     * must be populated before validation runs.
     */
	/**
	 * Holds the objective loaded by doDeleteObjectiveKeyResult across its steps;
	 * sendKeyResultActionMail declares a local of the same name that shadows this field.
	 */
    /**
     * Holds the objective last loaded by saveObjectiveAlignment, which reassigns it several times:
     * first as a bare entity for the checks, then as a fully retrieved objective for rendering.
     */
    /**
     * These instance fields hold the per-request view state. Each AJAX handler copies them one by
     * one into its template context, so a field added here reaches a template only if it is also
     * put into that map.
     */
	/**
	 * Set only when doGetObjectiveOptions gets a non-blank objId; otherwise it keeps its earlier
	 * value, which starts as null, and that value goes to the template as selectedObjective.
	 */
	private Objective objective;
	/**
	 * Loaded by id when editing; staying null means a new objective, which selects the create
	 * branch, the unit-from-request path and the creator taken from the current user.
	 */
    /**
     * Stored version of the objective being edited; when present, a changed team (type 2) or
     * changed owner (type 3) triggers a create-permission check in doValidation.
     */
	private Objective savedObjective;
	private Objective objectiveForEdit;
    /**
     * Cycle chosen in the request; doValidation assigns it only when the id resolves, and
     * validateObjectiveCycle reads it, so that call must come after the assignment.
     */
	private ObjectiveCycle objectiveCycle;
	private List<ObjectiveCycle> objectiveCycles;
	private ObjectiveSearchFilter filter;
    /**
     * Filter for the hierarchy (tree) view; setInitialObjectives fills it for type 4 from request
     * parameters or from the user's saved hierarchy filter.
     */
	private ObjectiveTreeSearchFilter treefilter;
	private String objectiveDetailsHtml;
	private String objectiveCycleHtml;
	private String allObjectivesHtml;
	private Boolean isEdit;
    /**
     * True in the clone flow, which reads the cycle from objectiveCycleId, reports owner errors
     * under objOwner and skips the sharing checks.
     */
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
	/**
	 * Read from the CREATE_OBJ_LABEL setting on every save; decides whether bare label names in
	 * the request become new labels.
	 */
	private Boolean isCreateNewLabel; 
	private boolean isSharing=false;
	private final WebResourceManager webResourceManager;
	private final AttachmentService attachmentService;
	private final SchedulerService schedulerService;
	private final UnitsService unitsService;
        private final FieldManager fieldManager;
    /**
     * Static, so one value is shared by every action instance and every request. This file only
     * reads them into template contexts and never assigns them.
     */
	private static boolean exportInProgress=false;
	private static long exportStartedAt=0;
	private final UpraisePluginScheduleManager upraisePluginScheduleManager;
	private final UpraiseJobService upraiseJobService;
	private final SearchService searchService;
	private  JsonNode settings=null;
	private Integer gradingType;
	private Boolean isAddObj;
	private String windowTitle;
    /**
     * Set from the isChangeType request parameter during validation; Boolean.parseBoolean turns a
     * missing parameter into false.
     */
	private boolean isChangeType = false;
	private String alignmentAction;
	private int parentObjType;
    /**
     * Id of the stored filter behind the list view: 0 for the built-in all-objectives filter, a
     * real filter id when one was chosen, or -1 for the "my objectives" view taken from the
     * cookie.
     */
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
    /**
     * Public so the main page view can read which tab to open. doOkr only ever leaves it as
     * browse, hierarchy, cycles or manage, and doObjectiveTreeView sets hierarchy.
     */
	public String tab;
	/**
	 * Public copy of the HR-admin check. doOkr and doObjectiveTreeView fill it; it is separate
	 * from the private isHRAdmin field.
	 */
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

	public String doAssociatedWithForms() throws Exception {
		JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		result.put("isAssociated", false);
		long objId = NumberUtils.toLong(getHttpRequest().getParameter("objId"));
		if (objId > 0) {
			boolean isAssociated = objectiveService.isAssociatedWithForms(objId);
			result.put("isAssociated", isAssociated);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

    public String doAssociatedWithFeedback() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        boolean isAssociated = false;
        boolean isKeyResult = Boolean.valueOf(getHttpRequest().getParameter("isKeyResult"));
        long id = NumberUtils.toLong(getHttpRequest().getParameter("id"));
        if (id > 0) {
        	isAssociated = objectiveService.isAssociatedWithFeedback(id, isKeyResult);
        }
        result.put("isAssociated", isAssociated);
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

	public String doChildKrAssociatedWithFeedback() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		boolean isAssociated = false;
		long id = NumberUtils.toLong(getHttpRequest().getParameter("id"));
		if (id > 0) {
			isAssociated = objectiveService.isChildKrAssociatedWithFeedback(id);
		}
		result.put("isAssociated", isAssociated);
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}


	@RequiresXsrfCheck
	public String doCloneObjective() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
        if (licenseChecker.isEvaluationLicence()) {
            int objCount = objectiveService.totalObjectives(0);
            if (objCount >= 100) {
                JSONArray errors = new JSONArray();
                errors.put(i18n.getText("upraise.plugin.license.eval.obj.limit.msg"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
        }
		isCloning = true;
		ApplicationUser loggedInUser = getLoggedInUser();
		String loggedInUserKey = loggedInUser.getKey();
        Long objectiveId = null;
		ObjectiveCycle objectiveCycle = null;
		String idStr = getHttpRequest().getParameter("objId");
		String cycleIdStr = getHttpRequest().getParameter("objectiveCycleId");
		Long cycleId = NumberUtils.toLong(cycleIdStr);
		String title = getHttpRequest().getParameter("title");
		String startDateStr = getHttpRequest().getParameter("startDate");
		String dueDateStr = getHttpRequest().getParameter("dueDate");
		String teamStr = getHttpRequest().getParameter("team");
		String typeStr = getHttpRequest().getParameter("objType");
		String ownerStr = getHttpRequest().getParameter("owner");
		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils.toLong(idStr);
			if (objectiveId > 0) {
				objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
				if (objective != null && !objective.getIsDeleted()) {
					objective.setID(null);

					objective.setTitle(title);

					if (StringUtils.isNotBlank(typeStr)) {
						objective.setType(NumberUtils.toInt(typeStr));
					}

					Date dueDate = null;
					try {
						dueDate = DateFormatter.parse(dueDateStr, "dd/MMM/yyyy");
						objective.setDueDate(dueDate);
					} catch (Exception e) {
						objective.setDueDate(null);
					}

					Date startDate = null;
					try {
						startDate = DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
						objective.setStartDate(startDate);
					} catch (Exception e) {
						objective.setStartDate(null);
					}
					if (StringUtils.isNotBlank(cycleIdStr)) {
						objectiveCycle = objectiveCycleService.findById(cycleId);
					}
					objective.setObjectiveCycle(objectiveCycle);

					// Set Team (type 2 is a team objective)
					if (objective.getType().intValue() == 2) {
						objective.setTeam(null);
						if (!StringUtils.isBlank(teamStr)) {
							long teamId = NumberUtils.toLong(teamStr);
							Team team = teamService.getByIdLighter(teamId);
							objective.setTeam(team);
						}
					}
					// Set Owner
					objective.setOwner(ownerStr);
				}
				else {
					objective = null;
				}
			}
		}
		if (objective == null) {
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.obj.clone.invalid.objective"));
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().getWriter().print(result.toString());
			return null;
		}

		try {
			validate();
		} catch (ResultException e) {
			log.error("Validation failed for objective = " + objective);
			return null;
		}

		try {
			boolean copyProgress = false;
			boolean copyKRs = BooleanUtils.toBoolean(getHttpRequest().getParameter("copyKRs"));
			boolean upraiseCopyComments = BooleanUtils.toBoolean(getHttpRequest().getParameter("upraiseCopyComments"));

			ObjectiveCloneOptions options = new ObjectiveCloneOptions(objectiveId.intValue(), "Cloned", objective.getTitle(), ((objectiveCycle != null && objectiveCycle.getId() != null) ? objectiveCycle.getId().intValue() : 0), objective.getStartDate(), objective.getDueDate(), loggedInUserKey, copyProgress, upraiseCopyComments, copyKRs);
			options.setObjType(objective.getType());
			options.setOwner(objective.getOwner());
			options.setTeam(objective.getTeam());
			Objective cloned = objectiveService.cloneObjective(options);

			if (cloned != null) {
				configureWatchers(cloned, false);
				filterUsersForEmailNotification(cloned, false, false);
				// if this text field has any tagged users then send mail here
				List<String> taggedUsers = Util.getTaggedUsersInMessage(cloned.getOriginalMessage());
				if (taggedUsers != null && taggedUsers.size() > 0) {
					sendTaggedUsersMail(cloned, taggedUsers);
				}
				String objUrlLink = "<a href='"+getHttpRequest().getContextPath()+"/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID="+cloned.getID()+"'>OBJ-"+cloned.getID()+"</a>";
				result.put("success", true);
				result.put("successMessage", i18n.getText("upraise.objective.copied.successfully", objUrlLink));

				// Refresh objective details page
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			}
			else {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.obj.clone.failed"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
        catch (InvalidInputException e) {
            JSONArray errors = new JSONArray();
            errors.put(e.getMessage());
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
		catch (Throwable e) {
			log.error("Exception in clone ", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.obj.clone.failed"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

    @RequiresXsrfCheck
    public String doMoveObjective() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        isCloning = true;
        ApplicationUser loggedInUser = getLoggedInUser();
        String loggedInUserKey = loggedInUser.getKey();
        User loggedInUserInfo = userService.findByUsername(null, loggedInUserKey);
        Long objectiveId = null;
        ObjectiveCycle objectiveCycle = null;
        String idStr = getHttpRequest().getParameter("objId");
        String cycleIdStr = getHttpRequest().getParameter("objectiveCycleId");
        Long cycleId = NumberUtils.toLong(cycleIdStr);
        String dueDateStr = getHttpRequest().getParameter("dueDate");
        String startDateStr = getHttpRequest().getParameter("startDate");
        String action = getHttpRequest().getParameter("action");
        action = StringUtils.isBlank(action) ? "carryfwd" : action;

        Objective objective = null;
        if (!StringUtils.isBlank(idStr)) {
            objectiveId = NumberUtils.toLong(idStr);
            if (objectiveId > 0) {
                objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
                if (objective != null && !objective.getIsDeleted()) {

                    if (StringUtils.isNotBlank(cycleIdStr)) {
                        objectiveCycle = objectiveCycleService.findById(cycleId);
                    }
                } else {
                    objective = null;
                }
            }
        }
        if (objective == null) {
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.cant.update.deleted.objective"));
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            getHttpResponse().getWriter().print(result.toString());
            return null;
        }

        if (action.equals("carryfwd")) {
            if (Boolean.FALSE.equals(this.checkAllowAddObjectiveAction(loggedInUserInfo, objective.getType(), objective)) ||
                    !objective.canUserCloseObjective(loggedInUserInfo)) {
                addErrorMessage(i18n.getText("upraise.obj.common.permission.error",
                        i18n.getText("upraise.carry.forward.small.text")));
            }
        }
        else if ("move".equals(action)) {
            if(!OkrPermission.hasEditObjectivePerm(loggedInUserInfo, objective)) {
                addErrorMessage(i18n.getText("upraise.cant.move.objective.permission"));
            }
        }

        Date dueDate = null;
        try {
            dueDate = DateFormatter.parse(dueDateStr, "dd/MMM/yyyy");
            if (dueDate == null) {
                addError("dueDate", i18n.getText("upraise.this.field.required"));
            }
        } catch (Exception e) {
            addError("dueDate", i18n.getText("upraise.date.invalid.format"));
        }

        Date startDate = null;
        if ("move".equals(action)) {
            try {
                startDate = DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
                if (startDate == null) {
                    addError("startDate", i18n.getText("upraise.this.field.required"));
                }
            } catch (Exception e) {
                addError("startDate", i18n.getText("upraise.date.invalid.format"));
            }
            objective.setStartDate(startDate);
        }

        if (objectiveCycle == null) {
            addError("objectiveCycleId", i18n.getText("upraise.this.field.required"));
        }
        else if(objective.getObjectiveCycle() != null && Objects.equals(objective.getObjectiveCycle().getId(), objectiveCycle.getId())) {
            addError("objectiveCycleId", i18n.getText("upraise.obj.move.same.objective.cycle"));
        }
        else {
            objective.setDueDate(dueDate);
            this.objective = objective;
            this.objective.setID(null);
            this.objectiveCycle = objectiveCycle;
            if(action.equals("move")) {
                if (this.objective.getDueDate() != null && this.objective.getStartDate() != null
                        && this.objective.getStartDate().after(this.objective.getDueDate())) {
                    addError("dueDate", i18n.getText("upraise.end.date.before.start"));
                }
                this.validateObjectiveCycle("objectiveCycleId", true, false, true);
            }
            else {
                this.validateObjectiveCycle("objectiveCycleId", true, false, false);
            }
        }

        if (invalidInput()) {
            setErrors();
            return null;
        }

        try {
            ObjectiveCloneOptions options = new ObjectiveCloneOptions(objectiveId.intValue(), "Carried forward", null, ((objectiveCycle != null && objectiveCycle.getId() != null) ? objectiveCycle.getId().intValue() : 0), objective.getStartDate(), objective.getDueDate(), loggedInUserKey, true, true, true);
            Objective cloned = null;
            if(action.equals("move")) {
                cloned = objectiveService.moveObjective(options);
                result.put("success", true);
                result.put("successMessage", i18n.getText("upraise.objective.moved.successfully", objectiveCycle.getTitle()));
            }
            else {
                cloned = objectiveService.cloneObjective(options);
                if (cloned != null) {
                    configureWatchers(cloned, false);
                    filterUsersForEmailNotification(cloned, false, false);
                    // if this text field has any tagged users then send mail here
                    List<String> taggedUsers = Util.getTaggedUsersInMessage(cloned.getOriginalMessage());
                    if(taggedUsers != null && taggedUsers.size() > 0) {
                        sendTaggedUsersMail(cloned, taggedUsers);
                    }
                    String objUrlLink = "<a href='"+getHttpRequest().getContextPath()+"/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID="+cloned.getID()+"'>OBJ-"+cloned.getID()+"</a>";
                    result.put("success", true);
                    result.put("successMessage", i18n.getText("upraise.objective.carry.forwarded.successfully", objUrlLink));
                }
            }
            if(cloned != null) {
                this.objective = objectiveService.retrieveObjective(objectiveId);
                result = createDetailsPageHtml(loggedInUser, result, this.objective);
            }
            else {
                JSONArray errors = new JSONArray();
                if(action.equals("move")) {
                    errors.put(i18n.getText("upraise.obj.move.failed"));
                }
                else {
                    errors.put(i18n.getText("upraise.obj.carry.forward.failed"));
                }
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
        catch (InvalidInputException e) {
            JSONArray errors = new JSONArray();
            errors.put(e.getMessage());
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        catch (Throwable e) {
            log.error("Exception in carry forward ", e);
            JSONArray errors = new JSONArray();
            if(action.equals("move")) {
                errors.put(i18n.getText("upraise.obj.move.failed"));
            }
            else {
                errors.put(i18n.getText("upraise.obj.carry.forward.failed"));
            }
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doAddNewObjective() throws Exception {
		if (!licenseChecker.checkValidLicense()) {
	       	setDialogTitle("");
	       	setDialogMsg(licenseChecker.getErrorMessage());
	        return "license_error";
		}

		Long objectiveId = null;

		String idStr = getHttpRequest().getParameter("ID");
		String actionPageStr = getHttpRequest().getParameter("actionPage");
		String alignmentAction = getHttpRequest().getParameter("alignmentAction");
		int parentObjType = NumberUtils.toInt(getHttpRequest().getParameter("parentObjType"));

		Integer actionPage = -1;
		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils.toLong(idStr);
		}
		if(!StringUtils.isBlank(actionPageStr)) {
			actionPage = NumberUtils.toInt(actionPageStr);
		}

		// ----- Start -- this check is required to differentiate between AddObjective and
		//  Alignment action ("is continues to") -----
		if(objectiveId == null || objectiveId == 0) {
			if (licenseChecker.isEvaluationLicence()) {
				int objCount = objectiveService.totalObjectives(0);
				if (objCount >= 100) {
					setDialogTitle("");
					setDialogMsg(i18n.getText("upraise.plugin.license.eval.obj.limit.msg"));
					return "license_error";
				}
			}
			isAddObj = true;
			if(alignmentAction != null) {
				if(alignmentAction.equalsIgnoreCase("contributesTo") || alignmentAction.equalsIgnoreCase("dependsOn")) {
					isAddObj = false;
				}
				setAlignmentAction(alignmentAction);
				setParentObjType(parentObjType);
			}
		}
		// ----- End -- this check is required to differentiate between AddObjective and Alignment action
		// ("is continues to") ------

		setPage("addnewobjectiveform");
		Long cycleId = null;
		String objTypeStr = getHttpRequest().getParameter("objType");
		String cycleStr = getHttpRequest().getParameter("parentCycleId");
		String isSharingStr = getHttpRequest().getParameter("isSharing");
		isChangeType = Boolean.parseBoolean(getHttpRequest().getParameter("isChangeType"));

		if (!StringUtils.isBlank(cycleStr)) {
			cycleId = NumberUtils.toLong(cycleStr);
		}

		if (!StringUtils.isBlank(isSharingStr)) {
			isSharing = Boolean.parseBoolean(isSharingStr);
		}

		isEdit = false;
		if (objectiveId != null && objectiveId > 0) {
			objectiveForEdit = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			objectiveCycle = objectiveForEdit.getObjectiveCycle();
			isEdit = true;
			objType = objectiveForEdit.getType();
			if(isChangeType) {
				windowTitle = i18n.getText("upraise.convert.text");
			} else if (isSharing) {
				windowTitle = i18n.getText("upraise.share.objective");
			} else
				windowTitle = i18n.getText("upraise.edit.objective");
		} else {
			if(actionPage == 5) {
				objectiveCycle = objectiveCycleService.findById(cycleId);
			}else {
				objectiveCycle = objectiveCycleService.findLatestObjectiveCycle(null);
			}
			if (!StringUtils.isBlank(objTypeStr)) {
				objType = NumberUtils.toInt(objTypeStr);
			}
		}

		try {
			defaultSharedWith = Integer.parseInt(settingsService.get("OKR_SHARED_WITH"));
			if(defaultSharedWith!=1 && defaultSharedWith!=3)
				defaultSharedWith =1;
		} catch (NumberFormatException nfe) {
			defaultSharedWith=1;
		}
		
		User loggedIn = getLoggedInUpraiseUser();
		setLoggedIn(loggedIn);
		if (isSupportMultipleUnits()) {
			setHasUserUnits(unitsService.hasUserUnits(loggedIn.getId()));
			if (getHasUserUnits()) {
				List<Unit> units = unitsService.getUsersUnits(loggedIn.getId());
				setNoOfUsersUnits(units.size());
				if(getNoOfUsersUnits() == 1) {
					setLoggedInUsersUnit(units.get(0));
				}
			}
		}
		isCreateNewLabel = Boolean.parseBoolean(settingsService.get("CREATE_OBJ_LABEL"));
		return "addnewobjectiveform";
	}

	@RequiresXsrfCheck
	public String doUpdateStatus() throws Exception
	{
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		
		if (!licenseChecker.checkValidLicenseSetJsonError(
				getHttpResponse())) {
			return null;
		}
				
		String idStr = getHttpRequest().getParameter(
				"objectiveId");
		String actionPageStr = getHttpRequest().getParameter(
				"actionPage");
		String action = getHttpRequest().getParameter("actionName");
		String msg = getHttpRequest().getParameter("message");
		Integer commentSharedWith = NumberUtils.toInt(getHttpRequest()
				.getParameter("commentSharedWith"), 1);
		long objectiveId = 0L;
		Integer actionPage = -1;
		Integer newStatus = null;

		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils
					.toLong(idStr);
		}

		if (!StringUtils.isBlank(actionPageStr)) {
			actionPage = NumberUtils.toInt(actionPageStr);
		}

		try {
			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();

			Objective obj = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			
			if (obj.getIsDeleted()) {
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText("upraise.failed.to.update.deleted.objective"));
					result.put("errorMessages", errors );
					getHttpResponse().setStatus(400);
					getHttpResponse().getWriter().print(result.toString());
					return null;

			}
			Integer oldStatus=obj.getStatus();
			loggedIn=userService.findByUsername(null,modifiedBy);	
			if (!obj.canUserCloseObjective(loggedIn)) {
				{
					JSONArray errors = new JSONArray();
					String errorMessage="upraise.cant.update.objective";
					if(action.equals("mark_closed"))
						errorMessage="upraise.cant.close.objective.permission";
					else if(action.equals("mark_deferred"))
						errorMessage="upraise.cant.abandon.objective.permission";	
						errors.put(i18n.getText(errorMessage));
						result.put("errorMessages", errors );
						getHttpResponse().setStatus(400);
						getHttpResponse().getWriter().print(
								result.toString());
						return null;
				}
			}
			if (action.equals("start_progress")) {

				if (oldStatus.intValue() != 2 && oldStatus.intValue() != 0) {
					
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText(
								"upraise.cant.update.objective"));
						result.put("errorMessages", errors );
						getHttpResponse().setStatus(400);
						getHttpResponse().getWriter().print(result.toString());
						return null;

				}
				newStatus = 1;
			} else if (action.equals("mark_closed")) {
				if (oldStatus.intValue() == 3
						|| oldStatus.intValue() == 4 || oldStatus.intValue() == 6) {
					
						JSONArray errors = new JSONArray();
						errors.put(i18n
								.getText("upraise.cant.update.objective"));
						result.put("errorMessages", errors );
						getHttpResponse().setStatus(400);
						getHttpResponse().getWriter().print(result.toString());
						return null;

				} 
					newStatus = 3;

			}
			else if (action.equals("mark_deferred")) {
				if (oldStatus.intValue() == 4) 
				{
							JSONArray errors = new JSONArray();
							errors.put(i18n.getText("upraise.cant.update.objective"));
							result.put("errorMessages", errors );
							getHttpResponse().setStatus(400);
							getHttpResponse().getWriter().print(result.toString());
							return null;
				} 
					newStatus = 4;
					obj.setStatus(4);
			}
			else {
				if (newStatus == null) 
				{
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText("upraise.failed.to.update.objective"));
					result.put("errorMessages", errors );
					getHttpResponse().setStatus(400);
					getHttpResponse().getWriter().print(result.toString());
					return null;
				}
			}
			
			if (StringUtils.isBlank(msg))
			{
				Map<String, String> errors = new HashMap<String, String>();
				errors.put("confirm-comment",i18n.getText("upraise.obj.comment.empty.error"));
				result.put("errors", (Object) errors);
				getHttpResponse().setStatus(400);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			String users = getHttpRequest()
					.getParameter("commentSharing");
			String[] usersArray = null;
			if (!StringUtils.isBlank(users)) {
				usersArray = users.split(",");
			}

			// build list
			List<String> sharings = new ArrayList<String>();
			if (!ArrayUtils.isEmpty(usersArray)
					&& commentSharedWith
							.intValue() == 2) {
				for (int i = 0; i < usersArray.length; i++) {
					if (StringUtils.isNotBlank(usersArray[i])) {
						sharings.add(usersArray[i].trim());
					}
				}
			}

			objectiveService.updateStatusOfObjective(objectiveId,
					modifiedBy, newStatus, msg, commentSharedWith, sharings);

			// if action page is details page, change context to get updated
			// objective then return html
			if (actionPage.equals(3)) {
				this.objective = objectiveService
						.retrieveObjective(obj.getID());
				result = createDetailsPageHtml(loggedInUser, result,
						objective);
			}
			result.put("objectiveId", obj.getID());
			result.put("objectiveCycleId", obj
					.getObjectiveCycle().getId());
			
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
			this.filterUsersForEmailNotification(obj, true, false);
		} catch (Throwable e) {

			log.error("Exception while saving objective", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.update.objective"));
			result.put("errorMessages", errors );
			result.put("stackTrace",Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	@RequiresXsrfCheck
	public String doUpdateConfidence() throws Exception {
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(
				getHttpResponse())) {
			return null;
		}
		HttpServletRequest request = getHttpRequest();
    	// check if confidence status setting is enabled 
		boolean manualConfStatusEnabled = Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED")).booleanValue();
    	if (!manualConfStatusEnabled) {
    		String str=i18n.getText("upraise.manual.text") + " "
					+i18n.getText("upraise.confidence.status.text")+ " "
					+i18n.getText("upraise.update.text");
    		addErrorMessage(i18n.getText("upraise.setting.disabled.error",str.toLowerCase()));
    	}
		// validate
		if (StringUtils.isBlank(request.getParameter("confidenceStatus")))
    		addError("confidenceStatus",i18n.getText("upraise.this.field.required"));
    	
    	int confidenceStatus = NumberUtils.toInt(request.getParameter("confidenceStatus"));
    
		String comment = getHttpRequest().getParameter("message");
		if (StringUtils.isBlank(comment))
    		addError("comment",i18n.getText("upraise.this.field.required"));
		int commentSharedWith = NumberUtils.toInt(getHttpRequest().getParameter("commentSharedWith"), 1);
		String commentSharingStr = getHttpRequest().getParameter("commentSharing");
		if (2 
				== commentSharedWith
				&&	StringUtils.isBlank(commentSharingStr))
    		addError("comment-sharing-conf-status-comment",i18n.getText("upraise.validation.shared.users"));
		
	
		long objectiveId = NumberUtils.toLong(getHttpRequest().getParameter("objectiveId"));
		objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
		if (objective == null || objective.getIsDeleted()) {
			addErrorMessage(i18n.getText("upraise.cant.update.deleted.objective"));
		}
		// check permission on objective 
    	ApplicationUser loggedInUser = getLoggedInUser();
    	User loggedIn=userService.findByUsername(null,loggedInUser.getKey());
		if (objective != null && !objective.canUserEditObjective(loggedIn)) {
			addErrorMessage(i18n.getText("upraise.can.not.edit.objective"));
		}
		
		// handle no owner flow 
		String noOwnerConfirm = request.getParameter("no-owner-confirm1");
		if (objective != null && !loggedInUser.getKey().equals(objective.getOwner()) && !"on".equals(noOwnerConfirm)) {
			addErrorMessage(i18n.getText("upraise.can.not.edit.objective"));
		}
		
		if (invalidInput()) {
    		setErrors();
			return null;
		}

		JSONObject result = new JSONObject();

		try{
			List<String> commentSharings = null;
			if(2 
					== commentSharedWith)
				commentSharings = Arrays.asList(StringUtils.split(commentSharingStr, ","));
			
			objectiveService.updateConfidence(objectiveId, confidenceStatus, comment, commentSharedWith, commentSharings, loggedInUser.getKey());
			
			// if action page is details page, change context to get updated objective then return html 
			int actionPage = NumberUtils.toInt(getHttpRequest().getParameter("actionPage"));
			if (actionPage == 3) {
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			} 
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.objective.updated.successfully") );
    	}catch (Exception e) {
    		log.error("Error while updating confidence status", e);
    		result.put("stackTrace", Util.getStackTraceString(e));
    		JSONArray errors = new JSONArray();
    		errors.put(i18n.getText("upraise.failed.to.update.objective") );
    		result.put("errorMessages",errors);
    		getHttpResponse().setStatus(400);
    	}
 		getHttpResponse().getWriter().print(result.toString());
    	return null;
	}
	
	@RequiresXsrfCheck
	public String doUpdateConfidenceScore() throws Exception {
		getHttpResponse().setContentType("application/json");
		ApplicationUser loggedInUser = getLoggedInUser();

		if (!licenseChecker.checkValidLicenseSetJsonError(
				getHttpResponse())) {
			return null;
		}
		HttpServletRequest request = getHttpRequest();
    	// check if conf status score setting is enabled 
		boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")).booleanValue();
    	if (!confStatusScoresEnabled) {
    		String str=i18n.getText("upraise.confidence.score.text");
    		addErrorMessage(i18n.getText("upraise.setting.disabled.error",str.toLowerCase()));
    	}
    	// validate
		if (StringUtils.isBlank(request.getParameter("confidenceScore")))
    		addError("confidenceStatus",i18n.getText("upraise.this.field.required"));
    	
    	double confidenceScore = NumberUtils.toDouble(request.getParameter("confidenceScore"));
    	if(confidenceScore < 0.0 || confidenceScore > 10.0)
    		addError("confidenceStatus",i18n.getText("upraise.invalid.conf.score.input"));
      	
		long linkId = NumberUtils.toLong(getHttpRequest().getParameter("linkId"));
		ObjectiveLink link = objectiveService.retrieveObjectiveLink(linkId);

		if (link == null || link.getIsDeleted()) 
			addErrorMessage(i18n.getText("upraise.can.not.update.deleted.entity",i18n.getText("upraise.issue.jql.link.text")));

		if (link != null) {
			if(!(link.getLinkType().intValue() == 1 || link.getLinkType().intValue() == 6))
				addErrorMessage(i18n.getText("upraise.entity.is.not.issue.jql.message"));
			else{
				// validate permission 
				User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
				objective = objectiveService.retrieveObjective(link.getSourceId());
				if(!objective.canUserPunchInIssueOrJQLKeyResult(loggedIn, link))
					addErrorMessage(i18n.getText("upraise.cant.update.key.result.conf.score.permission"));
			}
		}
		
		if (invalidInput()) {
    		setErrors();
			return null;
		}
		JSONObject result = new JSONObject();
		try{
			objectiveService.updateConfidenceScore(linkId, confidenceScore, loggedInUser.getKey());
			
			// if action page is details page, change context to get updated objective then return html 
			int actionPage = NumberUtils.toInt(getHttpRequest().getParameter("view"));
			if (actionPage == 3) {
				long objectiveId = NumberUtils.toLong(getHttpRequest().getParameter("objectiveId"));
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			} 
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.success.text") );
    	}catch (Exception e) {
    		log.error("Error while updating confidence score", e);
    		result.put("stackTrace", Util.getStackTraceString(e));
    		JSONArray errors = new JSONArray();
    		errors.put(i18n.getText("upraise.failed.to.update.objective"));
    		result.put("errorMessages",errors);
    		getHttpResponse().setStatus(400);
    	}
 		getHttpResponse().getWriter().print(result.toString());
    	return null;
	}

	@RequiresXsrfCheck
	public String doProgressCheckIn() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		Map<String,String> fieldErrors = new HashMap<String,String>();
		
		getHttpResponse().setContentType("application/json");

		if (!licenseChecker.checkValidLicenseSetJsonError(
				getHttpResponse())) {
			return null;
		}

		String idStr = getHttpRequest().getParameter("objectiveId");
		String progressPercentStr = getHttpRequest().getParameter("progressPercent");
		String actionPageStr = getHttpRequest().getParameter("actionPage");

		String msg = getHttpRequest().getParameter("message");
		String commentSharedWithStr = getHttpRequest().getParameter("commentSharedWith");

		Integer commentSharedWith = NumberUtils.toInt(commentSharedWithStr, 1);

		String confScoreStr = getHttpRequest().getParameter("confidenceScore");
		
		Double confScore = StringUtils.isNotBlank(confScoreStr) ? Double.valueOf(NumberUtils.toDouble(confScoreStr)) : null;
		
		String users = getHttpRequest().getParameter("commentSharing");

		String[] usersArray = null;

		if (!StringUtils.isBlank(users)) {
			usersArray = users.split(",");
		}

		List<String> sharedUsers = usersArray != null ? Lists.newArrayList(usersArray) : null;

		long objectiveId = 0L;
		Integer actionPage = -1;

		if (!StringUtils.isBlank(actionPageStr)) {
			actionPage = NumberUtils.toInt(actionPageStr);
		}

		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils.toLong(idStr);
		}

		try {

			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();
			User loggedIn = userService.findByUsername(null, modifiedBy);

			Objective obj = objectiveService.retrieveObjective(objectiveId);
			
			Double progressPercent = StringUtils.isNotBlank(progressPercentStr) ? Double.valueOf(NumberUtils.toDouble(progressPercentStr, 0.0)) : null;
			
			Validator validator = ObjectiveValidatorFactory.getObjectivePunchInValidator(obj, loggedIn, progressPercent, msg, commentSharedWith, sharedUsers, confScore, settingsService);
			
			ErrorCollection validationErrors = validator.validate();
			
			if (validationErrors.hasAnyErrors()) {
				fieldErrors.putAll(validationErrors.getErrors());
				for ( String err : validationErrors.getErrorMessages())
					errors.put(err);
			}

			if (fieldErrors.size() == 0 && errors.length() == 0) {
				boolean transformObj = actionPage.equals(3);
				objective = objectiveService.checkInProgress(objectiveId, modifiedBy, progressPercent, confScore, msg, commentSharedWith, sharedUsers, transformObj);
	
				// if action page is details page, change context to get updated
				// objective then return html
				if (actionPage.equals(3)) {
					result = createDetailsPageHtml(loggedInUser, result, objective);
				}
				result.put("objectiveId", objectiveId);
				result.put("status", "success");			
				result.put("successMessage", i18n.getText("upraise.objective.updated.successfully") );
			}
		} catch (Throwable e) {
			log.error("Exception while saving objective with punch in", e);
			errors.put(i18n.getText("upraise.failed.to.update.objective"));
			result.put("stackTrace", Util.getStackTraceString(e));
		}
		
		if (fieldErrors.size() > 0){
			result.put("errors", (Object) fieldErrors);
			getHttpResponse().setStatus(400);
		}
		if (errors.length() > 0){
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}


	public String doRetrieveObjective() throws Exception
	{
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String idStr = getHttpRequest().getParameter("id");

		if (!StringUtils.isBlank(idStr))
		{
			long id = NumberUtils.toLong(idStr);
			objective = objectiveService.retrieveObjective(id);
		}
		if(objective!=null && !objective.getIsDeleted())
		{
			ApplicationUser loggedInUser = getLoggedInUser();
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			objective = setAllRelatedUsersDetails(objective, loggedInUser);
			
			UserDetails creator = userService.findJiraUser(loggedInUser.getKey(), objective.getCreator());
			UserDetails modifier = userService.findJiraUser(loggedInUser.getKey(), objective.getModifiedBy());
			UserDetails ownerdetails = userService.findJiraUser(loggedInUser.getKey(), objective.getOwner());
			setCommentEditRIghts(objective,loggedInUpraiseUser);
			
			
			User owner = userService.findByUsername(null,objective.getOwner());
			
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("req", getHttpRequest());
			context.put("i18n", i18n);
			
			
		
			context.put("selectedObjective",objective);
			context.put("creator", creator);
			context.put("modifier", modifier);
			context.put("ownerdetails",ownerdetails);
			context.put("constants", Constants.getConstantsMap());
			context.put("isHRAdmin", isHRAdmin());
			if(owner.getManager()!=null)
				context.put("ownersManager",owner.getManager().getUsername());

			int smallSize = Avatar.Size.SMALL.getPixels();
			context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);
			context.put("loggedInUserKey", loggedInUser.getKey());

			context.put("loggedIn",loggedInUpraiseUser);
			
			StringWriter writer = new StringWriter();
			templateRenderer.render("/templates/upraise/objectives/my_objective_details.vm", context, writer);
	
			try {
					result.put("html", writer.toString());
			} catch (JSONException e) {
					log.error("Exception in retrieve Objective",e);
			}
		}
		else
		{
			result.put("errorMessages", i18n.getText("upraise.retrieve.objective.failed"));
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Each path ends in return null; the outcome is told to the client only through the response
	 * status and JSON body.
	 */
	@RequiresXsrfCheck
	public String doSaveObjective() throws Exception
	{
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		// When the license check fails the method returns at once and writes nothing further
		// itself.
		if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
			return null;
		HttpServletRequest request = getHttpRequest();
		String idStr = request.getParameter("id");
		String actionPageStr = request.getParameter("actionPage");
		String typeStr = request.getParameter("type");
		String teamStr = request.getParameter("team");
		// NumberUtils.toLong gives 0 for a missing or unparsable value, so an absent parent id is
		// 0 rather than null; later checks therefore test for > 0.
		Long parentObjectiveId = NumberUtils.toLong(request.getParameter("parentObjId"));
		String alignmentAction = request.getParameter("alignmentAction");
		// Defaults to 5 when absent or not a number, e.g. "abc" gives 5; the same default applies
		// to weightage below.
		Integer alignmentWeightage = NumberUtils.toInt(request.getParameter("alignmentWeightage"), 5);
		Long contributesToObjectiveId = NumberUtils.toLong(request.getParameter("contributesToObjId"));
		Integer weightage = NumberUtils.toInt(request.getParameter("weightage"), 5);
		
		boolean isEditObjective = false;
		boolean isChangeType = Boolean.parseBoolean(request.getParameter("isChangeType"));
		Long id = null;
		Long cycleId = null;
		Integer obj_SharedWith = null;
		Boolean sharedWithManager = null;
		Integer objectiveStatus = null;
		// Only the value 3 has an effect later, adding the details-page HTML to the answer.
		Integer actionPage = -1;
		Integer type = 1;
		Long teamId = null;
		Team team = null;
		Unit unit = null;
		if(!StringUtils.isBlank(actionPageStr))
			actionPage = NumberUtils.toInt(actionPageStr);

		// A blank type keeps the default 1 but records a field error, so the request is later
		// stopped by invalidInput.
		if(!StringUtils.isBlank(typeStr))
			type = Integer.parseInt(typeStr);
		else
			addError("objectiveLevelSelector", i18n.getText( "upraise.this.field.required"));
		
		// A team is looked up only for type 2; other types keep team null.
		if(type == 2 && !StringUtils.isBlank(teamStr))
		{
			teamId = NumberUtils.toLong(teamStr);
			team = teamService.getByIdLighter(teamId);
		}
		if(!StringUtils.isBlank(idStr))
			id = NumberUtils.toLong(idStr);

		String cycleIdStr = request.getParameter("objectiveCycle.id");
		if(!StringUtils.isBlank(cycleIdStr))
			cycleId = NumberUtils.toLong(cycleIdStr);

		User loggedInUpraiseUser = getLoggedInUpraiseUser();

		
		// Reloads the current user by username to get the record used in the permission check
		// below.
		User loggedInUser = userService.findByUsername(null, loggedInUpraiseUser.getUsername());		
		// A missing edit permission is only recorded here; processing continues and the recorded
		// error stops the save at invalidInput.
		if(id != null && id > 0)
		{
			savedObjective = objectiveService.retrieveObjective(id);
			if(!OkrPermission.hasEditObjectivePerm(loggedInUser,savedObjective))
			{
				addErrorMessage(i18n.getText( "upraise.objective.edit.permission.error.message"));
			}
		}
			
		String dueDateStr = request.getParameter("dueDate");
		String startDateStr = request.getParameter("startDate");
		Date dueDate = null;
		// Any exception while parsing leaves dueDate null; the date is then simply not used in
		// status calculation.
		try
		{
			dueDate = DateFormatter.parse(dueDateStr, "dd/MMM/yyyy");
		}
		catch(Exception e)
		{
			// Nothing to do. dueDate would be null
		}

		Date startDate = null;
		try
		{
			startDate = DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
		}
		catch(Exception e)
		{
			// Nothing to do. startDate would be null
		}
		if(savedObjective != null)
		{
			// Applies only when a type change is asked for. For links of type 2 a parent's type
			// must not exceed its child's type; e.g. converting a type 3 objective whose parent is
			// type 3 into type 2 fails because 3 > 2, while a parent of type 1 never blocks.
			if(isChangeType)
			{
				if((savedObjective.getType() == 3) && (savedObjective.getParentObjectiveAlignments() != null))
				{
					// break stops the scan at the first offending link, so at most one message is
					// added per direction.
					for(ObjectiveLink link: savedObjective.getParentObjectiveAlignments())
					{
						if(link.getLinkType() == 2)
						{
							if(link.getSourceObject() == null) continue;
							Objective parent = (Objective)link.getSourceObject();
							if(3 == parent.getType())
							{
								if(type == 2)
									addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.parent.alignment", i18n.getText( "upraise.team.small.text"), i18n.getText( "upraise.individual.small.text")));
								else if(type == 1)
									addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.parent.alignment", i18n.getText( "upraise.company.small.text"), i18n.getText( "upraise.individual.small.text")));
								break;
							}
							else if((2 == parent.getType()) && (type == 1))
							{
								addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.parent.alignment", i18n.getText( "upraise.company.small.text"), i18n.getText( "upraise.team.small.text")));
								break;
							}
						}
					}
				}
				else if((savedObjective.getType() == 2) && ((savedObjective.getParentObjectiveAlignments() != null) || (savedObjective.getChildObjectiveAlignments() != null)))
				{
					// emptyIfNull is needed because only one of the two alignment lists has to be
					// non-null for this branch to run.
					for(ObjectiveLink link: emptyIfNull(savedObjective.getParentObjectiveAlignments()))
					{
						if((type == 1) && (link.getLinkType() == 2))
						{
							if((link.getSourceObject() != null) && (2 == ((Objective)link.getSourceObject()).getType()))
							{
								addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.parent.alignment", i18n.getText( "upraise.company.small.text"), i18n.getText( "upraise.team.small.text")));
								break;
							}
						}
					}
					// Converting to type 3 is refused when a child of link type 2 has type 2,
					// since the child's type would then be lower than the new type.
					for(ObjectiveLink link: emptyIfNull(savedObjective.getChildObjectiveAlignments()))
					{
						if((type == 3) && (link.getLinkType() == 2))
						{
							if((link.getLinkedObject() != null) && (((Objective)link.getLinkedObject()).getType() == 2))
							{
								addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.child.alignment", i18n.getText( "upraise.individual.small.text"), i18n.getText( "upraise.team.small.text")));
								break;
							}
						}
					}
				}
				else if((savedObjective.getType() == 1) && (savedObjective.getChildObjectiveAlignments() != null))
				{
					// Child side of the same rule: a child of type 1 blocks conversion to 2 or 3,
					// and a child of type 2 blocks conversion to 3.
					for(ObjectiveLink link: savedObjective.getChildObjectiveAlignments())
					{
						if(link.getLinkType() == 2)
						{
							if(link.getLinkedObject() == null) continue;
							Objective child = (Objective)link.getLinkedObject();
							if(1 == child.getType())
							{
								if(type == 2)
									addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.child.alignment", i18n.getText( "upraise.team.small.text"), i18n.getText( "upraise.company.small.text")));
								else if(type == 3)
									addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.child.alignment", i18n.getText( "upraise.individual.small.text"), i18n.getText( "upraise.company.small.text")));
								break;
							}
							else if((2 == child.getType()) && (type == 3))
							{
								addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.child.alignment", i18n.getText( "upraise.individual.small.text"), i18n.getText( "upraise.team.small.text")));
								break;
							}
						}
					}
				}
				
				// When the saved objective had type 2, the converted objective is given no team,
				// even if one was looked up above.
				if(savedObjective.getType() == 2)
					team = null;
			}
			// On edit, a new start date may not lie after any existing key result's due date; e.g.
			// start 10 March with a key result due 5 March records an error.
			if(startDate != null)
			{
				for(ObjectiveKeyResult kr: emptyIfNull(savedObjective.getObjectiveKeyResults()))
				{
					if(startDate.after(kr.getDueDate()))
					{
						addError("startDate", i18n.getText( "upraise.obj.start.after.kr.due.msg"));
						break;
					}
				}
			}
			// Editing keeps the saved unit; the unit parameter is read only for new objectives.
			if(isSupportMultipleUnits())
			{
				unit = savedObjective.getUnit();
			}
		}
		else
		{
			if(isSupportMultipleUnits())
			{
				// A missing unit parameter parses to 0 and falls to the required-unit error below.
				int unitId = NumberUtils.toInt(getHttpRequest().getParameter("unit"));
				
				if(unitId>0)
				{
					unit = unitsService.findById(unitId);
					if(unit != null && unit.isDeleted())
					{
						addError("unit", i18n.getText( "upraise.cant.add.obj.to.deleted.unit"));
					}
				}
				else
					addErrorMessage(i18n.getText( "upraise.unit.required.validation"));
			}
			// A target that cannot be found silently drops the alignment by nulling the id;
			// otherwise, with multiple units, both objectives must either have no unit or have
			// units with the same id.
			if((contributesToObjectiveId != null) && (contributesToObjectiveId > 0))
			{
				Objective contributesTo = objectiveService.retrieveOnlyObjectiveEntity(contributesToObjectiveId);
				if(contributesTo == null)
					contributesToObjectiveId = null;
				else
				{
					// check for inter unit objective alignment
					if(isSupportMultipleUnits() && ((unit != null && contributesTo.getUnit() == null) || (unit == null && contributesTo.getUnit() != null) || (unit != null && contributesTo.getUnit() != null && unit.getId() != contributesTo.getUnit().getId())))
						addError("addobjective-selectedObjectiveId", i18n.getText( "upraise.inter.unit.obj.alignment.error"));
				}
			}
		}
		
		// All errors recorded so far are acted on here: if invalidInput is true the method leaves
		// after setErrors, before sharing, labels or any save.
		if(invalidInput())
		{
			setErrors();
			return null;
		}
		String title = request.getParameter("title");
		String message = request.getParameter("message");
		if(message != null)
			message = message.trim();
		String owner = request.getParameter("owner");
		String obj_SharedWithStr = request.getParameter("sharedWith");
		String statusStr = request.getParameter("objectiveStatus");
		// Defaults to 1; value 4 is turned into 1 unless multiple units and unit visibility are
		// both on, e.g. sharedWith=4 with unit visibility off becomes 1.
		obj_SharedWith = NumberUtils.toInt(obj_SharedWithStr, 1);
		if((!isSupportMultipleUnits() || !isUnitOkrVisibilityEnabled()) && (4 == obj_SharedWith))
			obj_SharedWith = 1;
		if(!StringUtils.isBlank(statusStr))
			objectiveStatus = NumberUtils.toInt(statusStr);

		List<ObjectiveSharing> sharings = new ArrayList<>();
		List<ObjectiveTeamSharing> teamSharings = new ArrayList<>();
		// Only sharedWith 3 reads the user and team lists; for other values both lists stay empty
		// but are still set on the objective.
		if(obj_SharedWith != null && obj_SharedWith.equals(3))
		{
			String users = request.getParameter("objectiveSharings");
			String[] usersArray = null;
			if(!StringUtils.isBlank(users))
				usersArray = users.split(",");

			if(!ArrayUtils.isEmpty(usersArray))
			{
				for(int i=0;i<usersArray.length;i++)
				{
					ObjectiveSharing objSharing = new ObjectiveSharing();
					objSharing.setUsername(usersArray[i]);
					sharings.add(objSharing);
				}
			}

			String sharedTeams = request.getParameter("objectiveTeamSharings");
			String[] sharedTeamsArray = null;
			if(StringUtils.isNotBlank(sharedTeams))
				sharedTeamsArray = sharedTeams.split(",");

			if(!ArrayUtils.isEmpty(sharedTeamsArray))
			{
				for(int i=0;i<sharedTeamsArray.length;i++)
				{
					ObjectiveTeamSharing objSharing = new ObjectiveTeamSharing();
					// Team ids go through NumberUtils.toLong, so a non-numeric entry becomes a
					// team with id 0.
					Team t = new Team(Long.valueOf(NumberUtils.toLong(sharedTeamsArray[i])));			
					objSharing.setTeam(t);
					teamSharings.add(objSharing);
				}
			}
		}
		ApplicationUser loggedIn_User = getLoggedInUser();
		// On edit the original creator is kept; the modifier is always the current user.
		String createdBy = loggedIn_User.getKey();
		if(savedObjective!= null)
			createdBy = savedObjective.getCreator();
		String modifiedBy = loggedIn_User.getKey();
		ObjectiveCycle objectiveCycle = null;

		if(StringUtils.isNotBlank(cycleIdStr))
			objectiveCycle = objectiveCycleService.findById(cycleId);

		// Status for a new objective is derived only when a cycle is given: 0 by default, 2 if
		// today is before the start, and 5 (or 7 for grading type 3) once both start and due dates
		// are past. Today is local midnight, so a start date of today is neither before nor after
		// and gives 0. Without a cycle the status from the request stays.
		if(id == null)
		{
			Calendar currentCal = Calendar.getInstance();
			currentCal.add(Calendar.DATE, 0);
			currentCal.set(Calendar.HOUR_OF_DAY, 0);
			currentCal.set(Calendar.MINUTE, 0);
			currentCal.set(Calendar.SECOND, 0);
			currentCal.set(Calendar.MILLISECOND, 0);
			Date current = currentCal.getTime();
			if (objectiveCycle != null)
			{
				objectiveStatus = 0;
				if (startDate != null && current.before(startDate))
				{
					objectiveStatus = 2;
				}
				if (startDate != null && current.after(startDate) && dueDate != null && current.after(dueDate))
				{
					if (objectiveCycle.getGradingType() != 3)
					{
						objectiveStatus = 5;
					}
					else
					{
						objectiveStatus = 7;
					}
				}
			}
		}


		// The new instance always starts with no id, progress 0.0 and sharedWithManager null;
		// fields copied from the saved objective are applied just before update.
		objective = new Objective(null, objectiveCycle, message, title, createdBy, modifiedBy, owner, obj_SharedWith, objectiveStatus, Double.valueOf(0.0), sharedWithManager, null, null, dueDate, startDate, type);
		objective.setObjectiveSharings(sharings);
		objective.setObjectiveTeamSharings(teamSharings);
		objective.setTeam(team);
		objective.setUnit(unit);
		// During a type change the id is withheld until after validate and set again at the edit
		// step below.
		if(id != null && id > 0)
		{
			isEditObjective = true;
			if(!isChangeType)
				objective.setID(id);
		} 	

		try
		{
			// A failing validate ends the request here with only a log entry written by this
			// method.
			validate();
		}
		catch(ResultException e)
		{	        	  
			log.error("Validation failed for objective = " + objective);
			return null;
		}

		String labels = request.getParameter("objectiveLabels");
		String[] labelsArray = null;
		String[] labelValue = null;
		if(!StringUtils.isBlank(labels))
			labelsArray = labels.split(",");

		// Labels are gathered in a set and then copied into a list because setLabels takes a list.
		Set<Label> labelsSet = new HashSet<>();

		// parseBoolean means any value other than "true", ignoring case, disables creating new
		// labels.
		isCreateNewLabel = Boolean.parseBoolean(settingsService.get("CREATE_OBJ_LABEL"));

		// Entries have the form "id:name" or a bare name. For a numeric id the label is reused
		// only when it exists and its name matches ignoring case, e.g. "12:Growth" keeps label 12
		// named "growth"; otherwise a new type-2 label is created. Bare names become new labels
		// only when the setting allows and are dropped otherwise.
		if (!ArrayUtils.isEmpty(labelsArray))
		{
			for (int i = 0; i < labelsArray.length; i++)
			{
				labelValue = null;
				labelValue = labelsArray[i].split(":");
				if (NumberUtils.isNumber(labelValue[0]))
				{
					Label objLabel = labelService.findById(Long.parseLong(labelValue[0]));
					if (objLabel == null || labelValue.length < 2 || !objLabel.getName().equalsIgnoreCase(labelValue[1]))
					{
						Label objectiveLabel = new Label();
						objectiveLabel.setName(labelValue.length > 1 ? labelValue[1] : labelValue[0]);
						objectiveLabel.setType(Constants.LABEL_FOR_OBJECTIVE);
						objLabel = labelService.createLabel(objectiveLabel);
					}
					labelsSet.add(objLabel);
				}
				else
				{
					if (isCreateNewLabel)
					{
						Label objectiveLabel = new Label();
						objectiveLabel.setName(labelValue[0]);
						objectiveLabel.setType(Constants.LABEL_FOR_OBJECTIVE);
						Label objLabel = labelService.createLabel(objectiveLabel);
						labelsSet.add(objLabel);
					}
				}
			}
		}
		List<Label> labelsList = new ArrayList<>();
		labelsList.addAll(labelsSet);
		objective.setLabels(labelsList);

        // On edit the status is recomputed only when it is 2, 0 or 1, so other statuses such as 5
        // or 7 are kept. Before the start it becomes 2, on or after the start 0, and after both
        // start and due 5, or 7 for grading type 3; e.g. start 1 Jan, due 31 Jan and today 15 Feb
        // give 5. With no start date the request's status stays.
        if (isEditObjective)
        {
            objective.setID(id);
            if (objective.getStatus() == Constants.OBJECTIVE_STATUS_OPEN
                    || objective.getStatus() == Constants.OBJECTIVE_STATUS_READY
                    || objective.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS)
            {
                // Recompute the status from the start and due dates
                Calendar currentCal = Calendar.getInstance();
                currentCal.add(Calendar.DATE, 0);
                currentCal.set(Calendar.HOUR_OF_DAY, 0);
                currentCal.set(Calendar.MINUTE, 0);
                currentCal.set(Calendar.SECOND, 0);
                currentCal.set(Calendar.MILLISECOND, 0);

                Date current = currentCal.getTime();
                if (startDate != null && current.before(startDate))
                {

                    objectiveStatus = 2;
                }
                if (startDate != null && (current.after(startDate) || current.equals(startDate)))
                {
                    objectiveStatus = 0;
                }

                if (startDate != null && current.after(startDate) && dueDate != null && current.after(dueDate))
                {
                    if (!objectiveCycle.getGradingType().equals(3))
                    {
                        objectiveStatus = 5;
                    }
                    else
                    {
                        objectiveStatus = 7;
                    }
                }
                objective.setStatus(objectiveStatus);
            }
        }

		try
		{  
			if(savedObjective != null)
			{
				
				// A deleted objective is refused with status 400 before anything is changed.
				if(savedObjective.getIsDeleted())
				{            		
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText( "upraise.cant.update.deleted.objective"));
					result.put("errorMessages", errors);
					getHttpResponse().setStatus(400);
					getHttpResponse().getWriter().print(result.toString());
					return null;
				}
				// When sharing is narrowed to chosen users and teams and the objective has key
				// results or issue links, the service lists users who would lose access; any such
				// user makes the request fail with 400, naming them.
				if(objective.getSharedWith().equals(3) && ((savedObjective.getObjectiveKeyResults() != null && savedObjective.getObjectiveKeyResults().size() > 0) || (savedObjective.getObjectiveIssueLinks() != null && savedObjective.getObjectiveIssueLinks().size() > 0)))
				{
					Set<String> usersWithoutAccess = objectiveService.checkKROwnersVisibility(savedObjective.getID(), objective.getObjectiveSharings(), objective.getObjectiveTeamSharings());
					if(usersWithoutAccess != null && usersWithoutAccess.size() > 0)
					{
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText( "upraise.objective.must.be.shared.with.user", StringUtils.join(usersWithoutAccess,", ")));
						result.put("errorMessages", errors);
						getHttpResponse().setStatus(400);
						getHttpResponse().getWriter().print(result.toString());
						return null;
					}
				}
				// The instance was built from the request alone, so progress, confidence and
				// graded-on values are copied from the saved objective so the update keeps them.
				objective.setProgressPercent(savedObjective.getProgressPercent());
				objective.setConfidenceStatus(savedObjective.getConfidenceStatus());
				objective.setGradedOn(savedObjective.getGradedOn());
				objective = objectiveService.updateObjective(objective);
				configureWatchers(objective, true);
			}
			else
			{	
				objective = objectiveService.createObjective(objective);
				configureWatchers(objective, false);
				// A parent alignment takes precedence over contributesTo; either path returns
				// saveObjectiveAlignment's result and skips the success JSON, notifications and
				// tag mails below.
				if(parentObjectiveId != null && parentObjectiveId > 0)
				{
					return saveObjectiveAlignment(parentObjectiveId, objective.getID(), alignmentAction, alignmentWeightage, true, request, objective.getID(), parentObjectiveId);
				}
				else if((contributesToObjectiveId != null) && (contributesToObjectiveId > 0))
				{
					// Here the new objective is the source and the plain weightage parameter is
					// used, not alignmentWeightage.
					alignmentAction = "contributesTo";
					return saveObjectiveAlignment(objective.getID(), contributesToObjectiveId, alignmentAction, weightage, true, request, objective.getID(), contributesToObjectiveId);
				}
			}	
			// actionPage 3 reloads the stored objective and adds the rendered details HTML and the
			// cycle id to the answer.
			if(actionPage.equals(3))
			{
				objective = objectiveService.retrieveObjective(objective.getID());
				result = this.createDetailsPageHtml(loggedIn_User, result, objective);
				result.put("objectiveCycleId", objectiveCycle != null? objectiveCycle.getId() : null);
			}
			result.put("objectiveId", objective.getID());
			result.put("objectiveStatus", objective.getStatus());
			result.put("status", "success");
			if(id != null && id > 0)
				result.put("successMessage", i18n.getText( "upraise.objective.updated.successfully"));
			else
			{
				// New objectives get a link to their details page labelled by id, e.g. OBJ-42.
				String link = "<a href='" + request.getContextPath() + "/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID=" + objective.getID() + "'>OBJ-" + objective.getID() + "</a>";
				result.put("successMessage", i18n.getText( "upraise.new.objective.added.successfully", link));
			}
			// Notification and tag mails run after the answer is assembled but before it is
			// written, so a failure here still reaches the catch below.
			filterUsersForEmailNotification(objective,isEditObjective,false);
			List<String> taggedUsers = Util.getTaggedUsersInMessage(objective.getOriginalMessage());
			if(taggedUsers != null && taggedUsers.size() > 0)
			{
				sendTaggedUsersMail(objective,taggedUsers);
			}		
		}
		catch(Throwable e)
		{
			log.error("Exception while saving objective", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText( "upraise.failed.to.save.objective"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		// Writes the answer once for both the success path and the catch path.
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

    /**
     * With isEdit false, the creator always starts watching, and the owner does too when
     * sharedWith is 1 or the owner has view permission. With isEdit true, existing watchers are
     * first pruned against the sharing list, and the creator and owner are added only if absent.
     * Entity type 1 is used with objective IDs and 2 with key result IDs.
     */
    private void configureWatchers(Objective objective, boolean isEdit) {
        if (isEdit) {
            List<ObjectiveSharing> objSharings = objective.getObjectiveSharings();

            List<Watcher> watchers = watcherService.getAllWatcherForEntity(objective.getID(), 1);
            for (Watcher watcher : watchers) {
                boolean isObjectiveShared = false;
                // Objective watchers are pruned only when sharedWith is 3. A watcher is kept if
                // any ObjectiveSharing has the same username, so an empty sharing list stops every
                // objective watcher.
                if (objective.getSharedWith().intValue() == 3) {
                    for (ObjectiveSharing sharing : objSharings) {
                        if (sharing.getUsername().equals(watcher.getUser().getUsername())) {
                            isObjectiveShared = true;
                        }
                    }
                    if (!isObjectiveShared) {
                        watcherService.stopWatching(watcher);
                    }
                }
            }
            List<ObjectiveKeyResult> okrs = objective.getObjectiveKeyResults();
            for (ObjectiveKeyResult okr : okrs) {
                List<Watcher> okrWatchers = watcherService.getAllWatcherForEntity(okr.getID(), 2);
                for (Watcher watcher : okrWatchers) {
                    boolean isObjectiveShared = false;
                    // Key result watchers are pruned under the opposite condition, when sharedWith
                    // is not 3, using the same username match against the sharing list.
                    if (objective.getSharedWith().intValue() != 3) {
                        for (ObjectiveSharing sharing : objSharings) {
                            if (sharing.getUsername().equals(watcher.getUser().getUsername())) {
                                isObjectiveShared = true;
                            }
                        }
                        if (!isObjectiveShared) {
                            watcherService.stopWatching(watcher);
                        }
                    }
                }
            }
            // Scans the same list fetched at the start, not a fresh query made after the
            // stopWatching calls above.
            boolean isOwnerWatching = false;
            for (Watcher watcher : watchers) {
                if (watcher.getUser().getUsername().equals(objective.getOwner())) {
                    isOwnerWatching = true;
                    break;
                }
            }
            // The owner watcher passes the objective's modifiedBy as the fifth Watcher argument,
            // whereas the creator watcher passes the creator's own username.
            User ownerUser = userService.findByUsername(null, objective.getOwner());
            if (objective.getSharedWith().intValue() == 1 || objective.hasViewObjectivePermission(ownerUser)) {
                if (!isOwnerWatching) {
                    Watcher watcherOwner = new Watcher(null, objective.getID(), ownerUser, 1, objective.getModifiedBy(), null);
                    watcherService.startWatching(watcherOwner);
                }
            }
            boolean isCreatorWatching = false;
            for (Watcher watcher : watchers) {
                if (watcher.getUser().getUsername().equals(objective.getCreator())) {
                    isCreatorWatching = true;
                    break;
                }
            }
            // The creator's watcher is added regardless of the sharing settings.
            if (!isCreatorWatching) {
                User user = userService.findByUsername(null, objective.getCreator());
                Watcher watcherCreator = new Watcher(null, objective.getID(), user, 1, user.getUsername(), null);
                watcherService.startWatching(watcherCreator);
            }
        } else {
            User user = userService.findByUsername(null, objective.getCreator());
            Watcher watcherCreator = new Watcher(null, objective.getID(), user, 1, user.getUsername(), null);
            watcherService.startWatching(watcherCreator);
            User ownerUser = userService.findByUsername(null, objective.getOwner());
            if (objective.getSharedWith().intValue() == 1 || objective.hasViewObjectivePermission(ownerUser)) {
                Watcher watcherOwner = new Watcher(null, objective.getID(), ownerUser, 1, user.getUsername(), null);
                watcherService.startWatching(watcherOwner);
            }
        }
    }

    /**
     * Send an email to the users tagged in the description of the Objective
     *
     * @param objective
     * @param taggedUsers
     * @throws RenderingException
     * @throws IOException
     */
    private void sendTaggedUsersMail(Objective objective, List<String> taggedUsers) throws RenderingException, IOException {
        // The sender shown in the mail is the logged-in user submitting this request, not
        // objective.getCreator().
        ApplicationUser creator = getLoggedInUser();
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());

        int mediumSize = Avatar.Size.MEDIUM.getPixels();
        // Avatar URLs are keyed by a size string built as pixels + "x" + pixels from the medium
        // size.
        String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);

        User creatorUser = userService.findByUsername(null, creator.getKey());
        Designation creatorDesignation = creatorUser.getDesignation();

        // The subject and content0 to content4 are localized strings; content2 and content4
        // receive the objective ID and base URL so the template can link back to the objective.
        final String finalTitle = i18n.getText("upraise.user.tagged.objective.description.subject", creatorDetails.getDisplayName(), objective.getTitle());

        StringWriter w = new StringWriter();
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("creatorDetails", creatorDetails);
        params.put("creatorDesignation", creatorDesignation);
        params.put("baseUrl", baseUrl);
        params.put("avatarBaseUrl", avatarSourceUrl);
        // These four flags select which variant of the shared user_tagged_body template renders;
        // only the objective-description flag is true here.
        params.put("isObjectiveDescription", true);
        params.put("isObjectiveComment", false);
        params.put("isFeedbackDescription", false);
        params.put("isFeedbackComment", false);

        params.put("content0", i18n.getText("upraise.user.tagged.objective.description.subject1", objective.getTitle()));
        params.put("content1", i18n.getText("upraise.user.tagged.objective.description.body1", creatorDetails.getDisplayName()));
        params.put("content2", i18n.getText("upraise.user.tagged.objective.description.body2", objective.getTitle(), objective.getID().toString(), baseUrl));
        // The description is passed through decryptTaggedUsersFromMessage before it is embedded as
        // content3.
        params.put("content3", userService.decryptTaggedUsersFromMessage(objective.getMessage()));
        params.put("content4", i18n.getText("upraise.user.tagged.objective.description.body3", objective.getID().toString(), baseUrl));

        // Rendering writes into w; a RenderingException or IOException propagates to the caller
        // and is not caught here.
        templateRenderer.render("/templates/upraise/mail/user_tagged_body.vm", params, w);

        EmailMessage emailMessage = new EmailMessage();
        emailMessage.setEmailType(2);

        // Tagged users go only into Bcc, deduplicated by the HashSet, so recipients don't see each
        // other; no To is set.
        Set<String> bccUser = new HashSet<String>();
        for (String user : taggedUsers) {
            bccUser.add(user);
        }
        emailMessage.setBcc(bccUser);

        emailMessage.setSubject(finalTitle);
        emailMessage.setBody(w.toString());
        MailSender sender = new MailSender();
        sender.sendEmail(emailMessage);
    }

    /**
     * Collects every error instead of stopping at the first, so one submission can report several
     * problems together. Field errors are keyed by form input IDs, and these differ between the
     * normal and cloning flows.
     */
    @Override
    protected void doValidation() {
        HttpServletRequest request = getHttpRequest();

        // A blank title gets the required error; a title of 256 characters or more gets the
        // 255-limit error.
        if (StringUtils.isBlank(objective.getTitle())) {
            addError("title", i18n.getText("upraise.title.required"));
        }else if(objective.getTitle().length() > 255){
        	addError("title", i18n.getText("upraise.max.255.char.limit"));
        }
        isChangeType = Boolean.parseBoolean(request.getParameter("isChangeType"));

        String ownerInputId = "owner";
        if (isCloning) {
            ownerInputId = "objOwner";
        }
        if (StringUtils.isBlank(objective.getOwner())) {
            addError(ownerInputId, i18n.getText("upraise.this.field.required"));
        } else {
            // Owner checks run in order: missing Jira user, inactive user, then, only with
            // multiple units enabled, membership in the objective's unit. A null unit is passed to
            // isUserInUnit as null.
            ApplicationUser ownerDetails = getUserManager().getUserByKey(objective.getOwner());
            if (null == ownerDetails) {
                addError(ownerInputId, i18n.getText("upraise.jira.user.deleted"));
            } else if (!ownerDetails.isActive()) {
                addError(ownerInputId, i18n.getText("upraise.jira.user.disabled"));
            }else if(isSupportMultipleUnits()) {
            	User owner = userService.findByUsername(null, objective.getOwner());
            	// If the owner has no Upraise user record, the unit check is skipped.
            	if(owner!=null && !unitsService.isUserInUnit(owner.getId(), objective.getUnit()!=null ? Integer.valueOf(objective.getUnit().getId()) : null)) {
            		addError(ownerInputId, i18n.getText("upraise.user.not.in.obj.unit"));
            	}
            }
        }

        String dueDateStr = request.getParameter("dueDate");
        String cycleIdStr = null;
        if(!isCloning ){
        	cycleIdStr = request.getParameter("objectiveCycle.id");
        }else{
        	cycleIdStr = request.getParameter("objectiveCycleId");
        }
        String statusStr = request.getParameter("objectiveStatus");

        Long cycleId = null;
        Integer status = null;

        Calendar currentCal = Calendar.getInstance();
        currentCal.add(Calendar.DATE, 0);
        currentCal.set(Calendar.HOUR_OF_DAY, 0);
        currentCal.set(Calendar.MINUTE, 0);
        currentCal.set(Calendar.SECOND, 0);
        currentCal.set(Calendar.MILLISECOND, 0);

        boolean isSharingObj = false;
        // isSharing marks a sharing-only submission; when true, due-date, date-order, status and
        // cycle-date checks are skipped. A missing or blank parameter means false.
        String isSharingStr = request.getParameter("isSharing");
        if (StringUtils.isNotBlank(isSharingStr)) {
            isSharingObj = Boolean.parseBoolean(isSharingStr);
        }
        
        String startDateStr = request.getParameter("startDate");
        // The raw start date is parsed only to test its format against the dd/MMM/yyyy pattern;
        // the parsed value is discarded and objective.getStartDate() is used for the later checks.
        try{
        	DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
        }catch(Exception e){
        	addError("startDate", i18n.getText("upraise.date.invalid.format"));
        }
        
        if (objective.getStartDate() == null) {
        	addError("startDate", i18n.getText("upraise.this.date.required"));
        }
        
        // Start after due is an error only when both dates are set; equal dates pass because
        // after() is strict.
        if(!isSharingObj && objective.getDueDate() != null && objective.getStartDate() != null && objective.getStartDate().after(objective.getDueDate())){
        	addError("dueDate", i18n.getText("upraise.end.date.before.start"));
        }

        // Type 2 objectives need a team whose unit matches the objective's unit. Both units null
        // passes, exactly one null fails, and otherwise the IDs are compared.
        if (objective.getType().intValue() == 2) {
            if (objective.getTeam() == null) {
                addError("team", i18n.getText("upraise.this.field.required"));
            } else {
                Unit teamUnit = objective.getTeam().getUnit();
                Unit objUnit = objective.getUnit();
                if(objUnit != null && teamUnit == null || 
              		(objUnit == null && teamUnit != null) ||
                  	(objUnit != null && teamUnit != null && objUnit.getId() != teamUnit.getId())){
                  	addError("team", i18n.getText("upraise.obj.team.diff.unit.error"));
              	}
            }
        }
        
        // NumberUtils.toLong returns 0 for a non-numeric id, which the > 0 test below treats the
        // same as a missing cycle.
        if (!StringUtils.isBlank(cycleIdStr)) {
            cycleId = NumberUtils.toLong(cycleIdStr);
        }
        ObjectiveCycle objectiveCycle = (cycleId != null && cycleId > 0) ? objectiveCycleService.findById(cycleId) : null;
        // Cycle errors are reported under the selector of whichever form is in use.
        String cycleIdSelectorId = (isCloning ? "objectiveCycleId" : "select_objective_cycle");
        if (objectiveCycle == null) {
            addError(cycleIdSelectorId, i18n.getText("upraise.this.field.required"));
        } else {
            this.objectiveCycle = objectiveCycle;
            // validateObjectiveCycle reads this.objectiveCycle, so the field is set just before
            // the call.
            validateObjectiveCycle(cycleIdSelectorId, true, isSharingObj, true);
        }

        if (!isSharingObj) {
            if (!StringUtils.isBlank(statusStr)) {
                status = NumberUtils.toInt(statusStr);
                // On an existing objective (ID > 0), a submitted status of 3 or 4 is rejected,
                // with the error attached to the title field.
                if (objective.getID() != null && objective.getID() > 0 && (status.equals(3) || status.equals(4))) {
                    addError("title", i18n.getText("upraise.invalid.objective.edit"));
                }
            }
        }
        
        // Sharing rules are skipped when cloning. With sharedWith 3, the listed usernames must be
        // active Jira users. Only if all of them are, and multiple units are enabled, are they
        // also checked for membership in the objective's unit.
        if (!isCloning) {
            if (objective.getSharedWith() == null) {
                addError("objSharedWithOptions", i18n.getText("upraise.objective.should.be.shared.with.atleast.one.user"));
            } else if (objective.getSharedWith().equals(3)) {
                if (objective.getObjectiveSharings() != null) {
                	StringBuilder sb = new StringBuilder();
                    for (ObjectiveSharing share : objective.getObjectiveSharings()) {
                        if (StringUtils.isNotBlank(share.getUsername())) {
                            ApplicationUser sDetails = getUserManager().getUserByKey(share.getUsername().trim());
                            if (null == sDetails || !sDetails.isActive()){
                            	// Names are joined with ", ", so two invalid users a and b appear
                            	// as "a, b" in the message.
                            	if(sb.toString().length()>0){
                            		sb.append(", ");
                            	}
                            	sb.append(share.getUsername());
                            }
                        }
                    }
                    
                    if(sb.toString().length() > 0){
                    	addError("objectiveSharings", i18n.getText("upraise.jira.users.disabled.or.deleted", sb.toString()));
                    }else if(isSupportMultipleUnits()){
                    	Integer objUnitId = objective.getUnit() !=null ? Integer.valueOf(objective.getUnit().getId()) : null;
                    	for (ObjectiveSharing share : objective.getObjectiveSharings()) {
                            if (StringUtils.isNotBlank(share.getUsername())) {
                            	User usr = userService.findByUsername(null, share.getUsername().trim());
                            	if(usr!=null && !unitsService.isUserInUnit(usr.getId(), objUnitId)){
                            		if(sb.toString().length()>0){
                                		sb.append(", ");
                                	}
                                	sb.append(share.getUsername());
                            	}
                            }
                        }
                    	
                    	if(sb.toString().length() > 0){
                        	addError("objectiveSharings", i18n.getText("upraise.users.not.in.obj.unit", sb.toString()));
                        }
                    }
                }
                // Team sharings are checked whenever multiple units are enabled, independently of
                // the user checks above. Each team is reloaded by ID and compared using the same
                // unit rule as type 2 objectives.
                if(isSupportMultipleUnits() && objective.getObjectiveTeamSharings()!=null) {
                	Unit objUnit = objective.getUnit();
                	StringBuilder sb = new StringBuilder();
                	for(ObjectiveTeamSharing share: objective.getObjectiveTeamSharings()) {
                		if(share.getTeam()!=null) {
                			Team t = teamService.getByIdLighter(share.getTeam().getId());
                			if(t!=null) {
                				Unit teamUnit = t.getUnit();
                				if(objUnit != null && teamUnit == null || 
                                	(objUnit == null && teamUnit != null) ||
                                	(objUnit != null && teamUnit != null && objUnit.getId() != teamUnit.getId())){
                					if(sb.toString().length()>0){
                						sb.append(", ");
                					}
                            		sb.append(t.getName());
                                }
                			}
                		}
                	}
                	
                	if(sb.toString().length() > 0){
                    	addError("objectiveTeamSharings", i18n.getText("upraise.teams.not.in.obj.unit", sb.toString()));
                    }
                }
            }
        }

        if (!isSharingObj) {
            // The due date is format-checked here and its presence is checked below, both only for
            // non-sharing submissions.
            try {
                 DateFormatter.parse(dueDateStr, "dd/MMM/yyyy");
            } catch (Exception e) {
                addError("dueDate", i18n.getText("upraise.date.invalid.format"));
            }
        }

        if (!isSharingObj && objective.getDueDate() == null) {
            addError("dueDate", i18n.getText("upraise.this.date.required"));
        }
        
        // Weightage Validation
        Long contributesToObjectiveId = NumberUtils.toLong(request.getParameter("contributesToObjId"));
        if (contributesToObjectiveId > 0) {
            String wtgStr = request.getParameter("weightage");
            if (StringUtils.isBlank(wtgStr)) {
                addError("weightage", i18n.getText("upraise.this.field.required"));
            } else {
                try {
                    int wtg = Integer.parseInt(wtgStr);
                    if (wtg < 0 || wtg > 10) {
                        addError("weightage", i18n.getText("upraise.invalid.weightage"));
                    }
                } catch (NumberFormatException e) {
                    addError("weightage", i18n.getText("upraise.invalid.weightage"));
                }
            }
        }
        
        User loggedInUpraiseUser = getLoggedInUpraiseUser();
        // The logged-in user is reloaded through findByUsername so that the permission checks use
        // that User record.
        User loggedInUser = userService.findByUsername(null, loggedInUpraiseUser.getUsername());
        // Edits re-check create permission only when a type 2 objective changes team or a type 3
        // objective changes owner compared with savedObjective. Type 1 edits, and edits without a
        // savedObjective, add no permission error here.
        if (objective.getID() != null && objective.getID() > 0) {
        	if(objective.getType().intValue() != 1 && savedObjective!=null) {
        		if(objective.getType().intValue() == 2) {
                	if(objective.getTeam() != null && savedObjective.getTeam() != null && !objective.getTeam().getId().equals(savedObjective.getTeam().getId())) {
                		if (!OkrPermission.hasCreateTeamObjectivePermission(loggedInUser, objective)) {
                			addErrorMessage(i18n.getText("upraise.objective.create.permission.error.message." + objective.getType()));
                        }
                	}
                }else if(objective.getType().intValue() == 3) {
                	if(StringUtils.isNotBlank(objective.getOwner()) && StringUtils.isNotBlank(savedObjective.getOwner()) && !objective.getOwner().equals(savedObjective.getOwner())) {
                		if (!OkrPermission.hasCreateIndividualObjectivePermission(loggedInUser, objective)) {
                			addErrorMessage(i18n.getText("upraise.objective.create.permission.error.message." + objective.getType()));
                        }
                	}
                }
        	}
        } else {
        	// New objectives need the setting for their type to be enabled: type 1 reads the
        	// company key, type 2 the team key, and any other type the individual key.
        	// Boolean.valueOf yields false for a null or unrecognized value.
        	String okrTypeEnabledKey = "";
        	if(objective.getType().intValue() == 1) {
        		okrTypeEnabledKey = "OKR_TYPE_COMPANY_ENABLED";
        	}else {
        		okrTypeEnabledKey = objective.getType().intValue() == 2 ? "OKR_TYPE_TEAM_ENABLED" : "OKR_TYPE_INDIVIDUAL_ENABLED";
        	}
        	boolean okrTypeEnabled = Boolean.valueOf(settingsService.get(okrTypeEnabledKey));
        	
        	if (!OkrPermission.hasCreateObjectivePerm(loggedInUser, objective, objective.getType(), okrTypeEnabled)) {
        		// Clone failures get a generic message; other failures get a type-specific key
        		// made by appending the type, so type 2 uses the key ending in ".2".
        		if (isCloning) {
        			addErrorMessage(i18n.getText("upraise.obj.common.permission.error", i18n.getText("upraise.clone.small.text")));
        		} else {
        			addErrorMessage(i18n.getText("upraise.objective.create.permission.error.message." + objective.getType()));
        		}
            }
        }
    }


    /**
     * Requires objectiveCycle to be non-null. Cycles with status 3 or 4 can't take objectives. The
     * due date, and the start date when validateStartDate is set, must lie within the cycle's
     * start and end dates; the bounds themselves pass because before() and after() are strict.
     * Nothing is checked for sharing submissions.
     */
    private void validateObjectiveCycle(String cycleIdSelectorId, boolean checkUserPerm, boolean isSharingObj, boolean validateStartDate) {
        if (!isSharingObj) {
            if (objectiveCycle.getStatus().equals(4) || objectiveCycle.getStatus().equals(3)) {
                addError("title", i18n.getText("upraise.cant.add.to.this.cycle"));
            }
            if (objectiveCycle.getStartDate() != null && objectiveCycle.getEndDate() != null && objective.getDueDate() != null
                    && (objective.getDueDate().before(objectiveCycle.getStartDate())
                    || (objective.getDueDate().after(objectiveCycle.getEndDate())))) {
                addError("dueDate", i18n.getText("upraise.should.be.between.start.and.end.date"));
            }
            if (validateStartDate && objectiveCycle.getStartDate() != null && objectiveCycle.getEndDate() != null && objective.getStartDate() != null
                    && (objective.getStartDate().before(objectiveCycle.getStartDate())
                    || (objective.getStartDate().after(objectiveCycle.getEndDate())))) {
	            addError("startDate", i18n.getText("upraise.should.be.between.start.and.end.date"));
        	}
        }
    }

    /**
     * Picks the type's enabled flag from the inherited okrType*Enabled fields rather than from
     * settingsService: type 1 uses the company flag, 2 the team flag, and anything else the
     * individual flag.
     */
    private boolean checkAllowAddObjectiveAction(User loggedInUser, Integer type, Objective objective) {
    	
    	Boolean okrTypeEnabled = false;
    	if(Integer.valueOf(1).equals(type)) {
    		okrTypeEnabled = okrTypeCompanyEnabled;
    	}else {
    		okrTypeEnabled = Integer.valueOf(2).equals(type) ? okrTypeTeamEnabled : okrTypeIndividualEnabled;
    	}
    	
        return OkrPermission.hasCreateObjectivePerm(loggedInUser, objective, type, okrTypeEnabled);
    }
    
    /**
     * Sends up to two mails built on one EmailMessage: first the owner, if watching, in To, then
     * every other watcher in Bcc. Watchers with no user are skipped. Any exception is logged and
     * swallowed, so a notification failure doesn't fail the caller.
     */
    private void filterUsersForEmailNotification(Objective created, boolean isEditObjective, boolean isDeleteObjective) {
    	try {
    		EmailMessage emailMessage = new EmailMessage();
			emailMessage.setFrom(getLoggedInUser().getKey());
			emailMessage.setEmailType(2);
			Set<String> allAssignedUserKeys = new HashSet<String>();
			Set<String> allSharedUserKeys = new HashSet<String>();

			List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(created.getID(), 1);
			for (Watcher watcher : allWatchers) {
				if(watcher.getUser() != null) {
					if(watcher.getUser().getUsername().equals(created.getOwner())) {
						allAssignedUserKeys.add(watcher.getUser().getUsername());
					} else {
						allSharedUserKeys.add(watcher.getUser().getUsername());
					}
				}
			}
			
			emailMessage.setTo(allAssignedUserKeys);
			// The same message object is reused, so Bcc is cleared before the owner mail and To is
			// cleared before the shared mail.
			emailMessage.setBcc(null);

			if (allAssignedUserKeys.size() > 0) {
				sendObjectiveAssignedMail(emailMessage, created, isEditObjective, isDeleteObjective, false);
			}

			emailMessage.setTo(null);
			emailMessage.setBcc(allSharedUserKeys);
			if(allSharedUserKeys.size() > 0) {
				sendObjectiveSharedMail(created, emailMessage, isEditObjective, isDeleteObjective);
			}
    	} catch(Exception ex) {
    		log.error("Exception while sending Objective email", ex);
    	}
    }

	/**
	 * Mails the assigned recipients already set on emailMessage about an objective change. The
	 * three flags choose the subject: edit wins over delete, delete over reopen, and with none set
	 * the plain "assigned" subject is used. Calling this changes the passed objective, because its
	 * message is replaced with the decrypted form before rendering.
	 */
	private void sendObjectiveAssignedMail(EmailMessage emailMessage, Objective created, boolean isEditObjective, boolean isDeleteObjective, boolean isReopenObjective) throws RenderingException, IOException {
		ApplicationUser creator;
		UserDetails creatorDetails;
		String avatarSourceUrl = "";
		// A "System" modifier has no Jira user, so its details are built by hand with the
		// localised system name, and avatarSourceUrl stays empty.
		if ("System".equals(created.getModifiedBy())) {
			creatorDetails = new UserDetails(created.getModifiedBy(), "System", "", null, i18n.getText("upraise.system.text"), true, null, false);
		} else {
			creator = getUserManager().getUserByKey(created.getModifiedBy());
			creatorDetails = userService.findJiraUser(creator, creator.getKey());
			final int mediumSize = Avatar.Size.MEDIUM.getPixels();
			// Avatar URLs are keyed by "<size>x<size>"; a medium size of 48 pixels, for instance,
			// would give the key "48x48".
			avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);
		}
		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		// Defaults to an empty Designation so the template always gets a value, even when the
		// modifier has no Upraise user record.
		Designation creatorDesignation = new Designation();
		if (null != userService.findByUsername(null, created.getModifiedBy())) {
			User creatorUser = userService.findByUsername(null, created.getModifiedBy());
			creatorDesignation = creatorUser.getDesignation();
		}
		
		// objective types: 3 individual, 2 team, 1 company
		String objectiveType = "";
		// redirectTo stays empty, like objectiveType, when the type code is not 1, 2 or 3.
		String redirectTo = "";
		if (created.getType().intValue() == 3) {
			objectiveType = getOkrTypeIndividualName();
			redirectTo = "Individual";
		} else if (created.getType().intValue() == 2) {
			objectiveType = getOkrTypeTeamName();
			// With team-type-as-level turned on, a team objective whose team has a level shows
			// that level's name, so a level named "Department" gives the label "Department";
			// without a team or level it keeps the generic team name.
			if (isTeamTypeAsObjLevelEnabled() && created.getTeam() != null && created.getTeam().getLevel() != null) {
				objectiveType = created.getTeam().getLevel().getName();
			}
			redirectTo = "Team";
		} else if (created.getType().intValue() == 1) {
			objectiveType = getOkrTypeCompanyName();
			redirectTo = "Company";
		}
		
		//decrypt tagged users msg
		created.setMessage(userService.decryptTaggedUsersFromMessage(created.getMessage()));
		
		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<>();
		bodyContext.put("creatorDetails", creatorDetails);
		bodyContext.put("creatorDesignation", creatorDesignation);
		bodyContext.put("objective", created);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("avatarBaseUrl", avatarSourceUrl);
		bodyContext.put("isEditObjective", isEditObjective);
		bodyContext.put("isDeleteObjective", isDeleteObjective);
		bodyContext.put("isReopenObjective", isReopenObjective);
		bodyContext.put("objectiveType", objectiveType);
		bodyContext.put("redirectTo", redirectTo);

		// The same objective_created_body template serves create, edit, delete and reopen; the
		// boolean flags in the context tell the template which wording to show.
		templateRenderer.render("/templates/upraise/mail/objective_created_body.vm", bodyContext, bodyWriter);

		String subject = i18n.getText("upraise.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		if (isEditObjective) {
			subject = i18n.getText("upraise.edited.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		} else if (isDeleteObjective) {
			subject = i18n.getText("upraise.deleted.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		} else if (isReopenObjective) {
			subject = i18n.getText("upraise.reopened.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		}

		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());

		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}

	/**
	 * Mails the shared recipients already set on emailMessage about an objective change, with the
	 * owner's details and label added to the context. Unlike the assigned variant it has no
	 * "System" branch, so the owner and the modifier must both resolve to Jira users. The subject
	 * prefers edit over delete, and falls back to the plain "shared" subject.
	 */
	private void sendObjectiveSharedMail(Objective created, EmailMessage emailMessage, boolean isEditObjective, boolean isDeleteObjective) throws RenderingException, IOException {

		ApplicationUser owner = getUserManager().getUserByKey(created.getOwner());
		UserDetails ownerDetails = userService.findJiraUser(owner, owner.getKey());
		ApplicationUser creator = getUserManager().getUserByKey(created.getModifiedBy());
		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

		UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());
		final int mediumSize = Avatar.Size.MEDIUM.getPixels();
		String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);
		
		Designation creatorDesignation = new Designation();
		if (null != userService.findByUsername(null, created.getModifiedBy())) {
			User creatorUser = userService.findByUsername(null, created.getModifiedBy());
			creatorDesignation = creatorUser.getDesignation();
		}
		
		String objectiveType = "";
		String ownerLabel = i18n.getText("upraise.owner.text");
		String redirectTo = "";
		if (created.getType().intValue() == 3) {
			objectiveType = getOkrTypeIndividualName();
			redirectTo = "Individual";
		} else if (created.getType().intValue() == 2) {
			objectiveType = getOkrTypeTeamName();
			if (isTeamTypeAsObjLevelEnabled() && created.getTeam() != null && created.getTeam().getLevel() != null) {
				objectiveType = created.getTeam().getLevel().getName();
			}
			redirectTo = "Team";
		} else if (created.getType().intValue() == 1) {
			objectiveType = getOkrTypeCompanyName();
			redirectTo = "Company";
		}

		//decrypt tagged users msg
		created.setMessage(userService.decryptTaggedUsersFromMessage(created.getMessage()));

		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<>();
		// The current HTTP request is exposed to the template as "req".
		bodyContext.put("req", getHttpRequest());
		bodyContext.put("creatorDetails", creatorDetails);
		bodyContext.put("creatorDesignation", creatorDesignation);
		bodyContext.put("ownerDetails", ownerDetails);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("avatarBaseUrl", avatarSourceUrl);
		bodyContext.put("isEditObjective", isEditObjective);
		bodyContext.put("isDeleteObjective", isDeleteObjective);
		bodyContext.put("objective", created);
		bodyContext.put("objectiveType", objectiveType);
		bodyContext.put("ownerLabel", ownerLabel);
		bodyContext.put("redirectTo", redirectTo);

		String subject = i18n.getText("upraise.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		if (isEditObjective) {
			subject = i18n.getText("upraise.edited.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		} else if (isDeleteObjective) {
			subject = i18n.getText("upraise.deleted.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		}


		// The subject is chosen before rendering here, which is the reverse of the assigned
		// variant; each step only reads the context and the flags, so the order has no effect on
		// the result.
		templateRenderer.render("/templates/upraise/mail/objective_shared_body.vm", bodyContext, bodyWriter);

		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());

		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}
	
	
	/**
	 * The XSRF annotation makes the framework check the request token before this action runs.
	 */
	@RequiresXsrfCheck
	public String doDeleteObjectiveKeyResult() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		getHttpResponse().setContentType("application/json");
		// The licence checker writes its own JSON error onto the response when the licence is not
		// valid, so this method only has to stop.
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		setPage("objectivedetailsview");

		String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
		String itemIdStr = getHttpRequest().getParameter("itemId");
		try {
			
			// NumberUtils.toLong gives 0 for a missing or non-numeric id, so "abc" becomes 0
			// instead of throwing, and the lookup below then decides whether the objective exists.
			final long objectiveId = NumberUtils.toLong(objectiveIdStr);
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			// A soft-deleted objective is refused in the same way as a missing one, with the
			// generic save-failure message and status 400.
			if (objective == null || objective.getIsDeleted()) {
				errors.put(i18n.getText("upraise.failed.to.save.key.result"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();
			
			// itemId stays null when the parameter is blank, and null is what the key-result
			// lookup and the feedback check then receive.
			Long itemId = null;
			if (!StringUtils.isBlank(itemIdStr)) {
				itemId = NumberUtils.toLong(itemIdStr);
			}
			
			ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(itemId);
			//check permissions
			User loggedInUpraiseUser = userService.findByUsername(null, modifiedBy);
			// Permission is decided by the objective itself, based on the caller's Upraise user
			// and the key result being removed.
			boolean canDelete = objective.canUserDeleteKeyResult(loggedInUpraiseUser, okr);
			if (!canDelete) {
				// A fresh array is created here; errors is still empty at this point, so the
				// response carries only the permission message.
				errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.delete.key.result.permission"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		
			// A key result that feedback refers to cannot be deleted, and the error message fills
			// in the localised OKR label.
			boolean isAssociatedWithFeedback = objectiveService.isAssociatedWithFeedback(itemId, true);
			if (isAssociatedWithFeedback) {
				errors.put(i18n.getText("upraise.associated.with.feedback.delete.msg", new Serializable[]{i18n.getText("upraise.okr.text")}));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			
			// Deletion is soft: the row is kept and flagged, and the modifier is recorded on it.
			okr.setIsDeleted(Boolean.TRUE);
			okr.setModifiedBy(modifiedBy);
			okr = objectiveService.updateObjectiveKeyResult(okr);
			
			// The objective is read again after the key-result update and saved with the caller as
			// modifier, so its last-modified data reflects the removal.
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			objective.setModifiedBy(modifiedBy);
			objective = objectiveService.updateObjective(objective);
			
			final String view = getHttpRequest().getParameter("view");
			// Only the details view needs re-rendered HTML; it loads the full objective with the
			// remaining key results and merges the page markup into the result.
			if ("details".equals(view)) {
				objective = objectiveService.retrieveObjective(objective.getID());
				result = createDetailsPageHtml(loggedInUser, result, objective);
			}

			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
			
			// Mail goes out after the success fields are set, and any exception from mailing is
			// caught here, so the response still reports success.
			try {
				
				// krType 0 and a null link select the key-result path in the mail helpers.
				sendKeyResultActionMail(okr, ActionsEnum.DELETE, 0, null);
				
			} catch (Exception e) {
			}
				
		} catch (Throwable e) {
			log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
			errors.put(i18n.getText("upraise.failed.to.save.key.result"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}

		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Collects recipients for a key-result or link change and sends two mails, one to assigned
	 * users and one to shared users. Callers pass exactly one of createdOKR and objectiveLink; if
	 * both or neither are given, the objective stays a new empty Objective.
	 */
	private void sendKeyResultActionMail(ObjectiveKeyResult createdOKR, ActionsEnum action, int krType, ObjectiveLink objectiveLink) throws RenderingException, IOException {
		Objective objective = new Objective();
		if (createdOKR != null && objectiveLink == null) {
			objective = createdOKR.getObjective();
		} else if (objectiveLink != null && createdOKR == null) {
			// For a link, the objective is the link's source, loaded without its children.
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveLink.getSourceId());
		}

		EmailMessage emailMessage = new EmailMessage();
		emailMessage.setFrom(getLoggedInUser().getKey());
		emailMessage.setEmailType(2);

		// Sets remove duplicates, so a user who appears both as owner and as watcher is mailed
		// once within each group.
		Set<String> allAssignedUserKeys = new HashSet<>();
		Set<String> allSharedUserKeys = new HashSet<>();

		boolean sendToObjWatchers = true;
		if (createdOKR != null) {
			// On ADD the key-result owner is assigned even without a watcher entry. EDIT mails
			// only key-result watchers. DELETE and the move actions use both watcher lists.
			if (ActionsEnum.ADD.equals(action)) {
				allAssignedUserKeys.add(createdOKR.getOwner());
			} else if (ActionsEnum.EDIT.equals(action)) {
				//do not send mail to objective watchers in case of edit key result
				sendToObjWatchers = false;
			}

			// watcher entity type 2: key result
			List<Watcher> okrWatchers = watcherService.getAllWatcherForEntity(createdOKR.getID(), 2);
			for (Watcher watcher : okrWatchers) {
				// Watchers with no resolved user are skipped; a watcher whose username matches the
				// owner counts as assigned, and every other watcher counts as shared.
				if (watcher.getUser() != null) {
					if (watcher.getUser().getUsername().equals(createdOKR.getOwner())) {
						allAssignedUserKeys.add(watcher.getUser().getUsername());
					} else {
						allSharedUserKeys.add(watcher.getUser().getUsername());

					}
				}
			}
		}
		
		if (sendToObjWatchers) {
			// watcher entity type 1: objective
			List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(objective.getID(), 1);

			for (Watcher watcher : allWatchers) {
				if (watcher.getUser() != null) {
					if (watcher.getUser().getUsername().equals(objective.getOwner())) {
						allAssignedUserKeys.add(watcher.getUser().getUsername());
					} else {
						allSharedUserKeys.add(watcher.getUser().getUsername());

					}
				}
			}
		}		

		//send mail to assigned
		emailMessage.setTo(allAssignedUserKeys);
		// The same EmailMessage is reused for both sends, so each step clears the other recipient
		// field first; the assigned mail uses To and the shared mail uses Bcc, which keeps shared
		// recipients hidden from each other.
		emailMessage.setBcc(null);
		sendOKRMail(createdOKR, objective, emailMessage, action, true, krType, objectiveLink);

		//send mail to shared
		emailMessage.setTo(null);
		emailMessage.setBcc(allSharedUserKeys);
		// This second call overwrites the subject and body set by the first.
		sendOKRMail(createdOKR, objective, emailMessage, action, false, krType, objectiveLink);

	}

	/**
	 * Renders and sends one key-result or link notification. isAssigned together with the action
	 * picks the subject, and the okr_assigned_shared_body template receives flags for each action
	 * so that it can pick its own wording.
	 */
	private void sendOKRMail(ObjectiveKeyResult created, Objective objective, EmailMessage emailMessage, ActionsEnum action, boolean isAssigned, int krType, ObjectiveLink objectiveLink) throws RenderingException, IOException {

		ApplicationUser creator = null;
		ApplicationUser owner;
		UserDetails ownerDetails;
		UserDetails creatorDetails;
		UserDetails okrOwnerDetails = null;
		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		Designation creatorDesignation = new Designation();

		String okrType = "";
		int okrIntType = 0;
		MutableIssue issue = null;
		// For a key result, type 1 is shown with the to-do text and type 2 with the KPI text; for
		// any other type okrType stays empty and okrIntType stays 0.
		if (created != null && objectiveLink == null) {
			creator = getUserManager().getUserByKey(created.getModifiedBy());
			if (null != userService.findByUsername(null, created.getModifiedBy())) {
				User creatorUser = userService.findByUsername(null, created.getModifiedBy());
				creatorDesignation = creatorUser.getDesignation();
			}
			if (created.getType().intValue() == 1) {
				okrType = i18n.getText("upraise.todo.text");
				okrIntType = 1;
			} else if (created.getType().intValue() == 2) {
				okrType = i18n.getText("upraise.kpi.text");
				okrIntType = 2;
			}
		} else if (objectiveLink != null && created == null) {
			creator = getUserManager().getUserByKey(objectiveLink.getModifiedBy());
			if (null != userService.findByUsername(null, objectiveLink.getModifiedBy())) {
				User creatorUser = userService.findByUsername(null, objectiveLink.getModifiedBy());
				creatorDesignation = creatorUser.getDesignation();
			}

			// For a link, the caller's krType is used as it is: 3 loads the linked issue for the
			// template, and every other value is labelled as JQL.
			okrIntType = krType;
			if (krType == 3) { //issue
				issue = issueManager.getIssueObject(objectiveLink.getLinkedId());
				okrType = i18n.getText("upraise.issue.singular");
			} else { //jql
				okrType = i18n.getText("upraise.jql.text");
			}

		}

		owner = getUserManager().getUserByKey(objective.getOwner());
		ownerDetails = userService.findJiraUser(owner, owner.getKey());
		// creator is set only by the two branches above, so this line depends on exactly one of
		// created and objectiveLink being given.
		creatorDetails = userService.findJiraUser(creator, creator.getKey());

		// Key-result owner details exist only for key-result mails; for links the template gets
		// null.
		if (created != null) {
			okrOwnerDetails = userService.findJiraUser(creator, created.getOwner());
		}

		final int mediumSize = Avatar.Size.MEDIUM.getPixels();
		String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);

		String objectiveType = "";
		if (objective.getType().intValue() == 3) {
			objectiveType = getOkrTypeIndividualName();
		} else if (objective.getType().intValue() == 2) {
			objectiveType = getOkrTypeTeamName();
			if (isTeamTypeAsObjLevelEnabled() && objective.getTeam() != null && objective.getTeam().getLevel() != null) {
				objectiveType = objective.getTeam().getLevel().getName();
			}
		} else if (objective.getType().intValue() == 1) {
			objectiveType = getOkrTypeCompanyName();
		}

		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<>();
		bodyContext.put("req", getHttpRequest());
		bodyContext.put("creatorDetails", creatorDetails);
		bodyContext.put("creatorDesignation", creatorDesignation);
		bodyContext.put("ownerDetails", ownerDetails);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("avatarBaseUrl", avatarSourceUrl);
		bodyContext.put("isAssigned", isAssigned);
		// The ternaries only box the comparison result; each flag is true for exactly one action,
		// and all five are false for any other action value.
		bodyContext.put("isAdd", ActionsEnum.ADD.equals(action) ? true : false);
		bodyContext.put("isEdit", ActionsEnum.EDIT.equals(action) ? true : false);
		bodyContext.put("isDelete", ActionsEnum.DELETE.equals(action) ? true : false);
		bodyContext.put("isMovedIn", ActionsEnum.MOVED_IN.equals(action) ? true : false);
		bodyContext.put("isMovedOut", ActionsEnum.MOVED_OUT.equals(action) ? true : false);
		bodyContext.put("objective", objective);
		bodyContext.put("okr", created);
		bodyContext.put("objectiveType", objectiveType);
		bodyContext.put("okrType", okrType);
		bodyContext.put("okrIntType", okrIntType);
		bodyContext.put("issueDetails", issue);
		bodyContext.put("okrOwnerDetails", okrOwnerDetails);
		bodyContext.put("link", objectiveLink);

		// This shared-objective subject is the fallback, and it stays in place only when the
		// action falls through to the default branch.
		String subject = i18n.getText("upraise.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		switch (action) {
			case ADD:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.added.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.added.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			case EDIT:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.edited.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.edited.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			case DELETE:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.deleted.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.deleted.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			case MOVED_IN:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.moved.in.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.moved.in.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			case MOVED_OUT:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.moved.out.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.moved.out.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			default:

				break;
		}

		templateRenderer.render("/templates/upraise/mail/okr_assigned_shared_body.vm", bodyContext, bodyWriter);

		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());

		// A new MailSender is made for every send, and no state is kept between mails.
		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}

	/**
	 * Save the reminder date and frequency of a key result
	 */
	@RequiresXsrfCheck
	public String doSaveOkrReminder() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		Map<String, String> errorMap = new HashMap<>();
		this.getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(this.getHttpResponse())) {
			return null;
		}
		final HttpServletRequest request = this.getHttpRequest();
		String frequencyStr = request.getParameter("frequency");
		String reminderStr = request.getParameter("reminder");
		String okrIdStr = request.getParameter("okrId");
		Date reminder = null;
		Integer frequency = NumberUtils.toInt(frequencyStr);
		Long okrId = NumberUtils.toLong(okrIdStr);
		ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(okrId);
		if (kr == null) {
			result.put("errorMessage", i18n.getText("upraise.cant.update.unknown.kr"));
			this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.getHttpResponse().getWriter().print(result.toString());
			return null;
		}
		ApplicationUser loggedInUser = getLoggedInUser();
		User user = userService.findByUsername(null, loggedInUser.getKey());
		boolean canEditOkr = kr.canUserManageKrRemainders(user);
		if (!canEditOkr) {
			result.put("errorMessage", i18n.getText("upraise.cant.manage.key.result.remainders.permission"));
			this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.getHttpResponse().getWriter().print(result.toString());
			return null;
		}
		try {
			if (StringUtils.isNotBlank(reminderStr)) {
				reminder = DateFormatter.parse(reminderStr, "dd/MMM/yyyy");
			} else {
				errorMap.put("okrReminder", i18n.getText("upraise.this.date.required"));
			}
		} catch (Exception e) {
			JSONObject error = new JSONObject();
			errorMap.put("okrReminder", i18n.getText("upraise.date.invalid.format"));
			errors.put(error);
		}
		if (reminder != null & frequency != Constants.OKR_REMINDER_NONE) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1);
			String minStr = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
			Date minDate = DateFormatter.parse(minStr, "dd/MMM/yyyy");
			cal.add(Calendar.DATE, -1);
			Date maxDate = null;
			String dateStr = "";
			String maxStr = "";
			if (frequency == Constants.OKR_REMINDER_WEEKLY) {
				cal.add(Calendar.DATE, 7);
				maxStr = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
				maxDate = DateFormatter.parse(maxStr, "dd/MMM/yyyy");
				dateStr = "7 days";
			} else if (frequency == Constants.OKR_REMINDER_BIWEEKLY) {
				cal.add(Calendar.DATE, 14);
				maxStr = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
				maxDate = DateFormatter.parse(maxStr, "dd/MMM/yyyy");
				dateStr = "14 days";
			} else if (frequency == Constants.OKR_REMINDER_MONTHLY) {
				cal.add(Calendar.MONTH, 1);
				maxStr = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
				maxDate = DateFormatter.parse(maxStr, "dd/MMM/yyyy");
				dateStr = "1 month";
			}

			if (maxDate != null && (reminder.before(minDate) || reminder.after(maxDate))) {
				JSONObject error = new JSONObject();
				errorMap.put("okrReminder", i18n.getText("upraise.reminder.date.should.be.between", new Serializable[]{dateStr}));
				errors.put(error);
			}
		}
		try {
			if (errorMap.size() > 0) {
				result.put("errors", (Object) errorMap);
				this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			} else {
				kr.setFrequency(frequency);
				kr.setReminder(reminder);
				kr = objectiveService.updateObjectiveKeyResult(kr);
				result.put("status", "success");
				result.put("successMessage", i18n.getText("upraise.reminder.updated.successfully"));
			}
		} catch (Exception e) {
			log.error(i18n.getText("upraise.failed.to.update.key.result.reminder"), e);
			result.put("errorMessage", i18n.getText("upraise.failed.to.update.key.result.reminder"));
			result.put("stackTrace", Util.getStackTraceString(e));
			this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		this.getHttpResponse().getWriter().print(result.toString());
		return null;
	}	

	/**
	 * Save Objective Key Results
	 */
	@RequiresXsrfCheck
	public String doSaveObjectiveKeyResults() throws Exception {
		this.getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(this.getHttpResponse())) {
			return null;
		}
		if (!isKrEnabled()) {
			addErrorMessage(i18n.getText("upraise.create.kr.config.disabled"));
			setErrors();
			return null;
		}
		setPage("objectivedetailsview");
		final HttpServletRequest request = this.getHttpRequest();

		this.getHttpResponse().setContentType("application/json");
		String objectiveIdStr = request.getParameter("objectiveId");
		String itemIdStr = request.getParameter("itemId");
		String okrTypeStr = request.getParameter("okrType");
		Integer okrType = NumberUtils.toInt(okrTypeStr);
		String okrOwner = null;
		Integer weightage = null;
		String message = null;
		boolean isKrDetailsView = Boolean.parseBoolean(this.getHttpRequest().getParameter("isKrDetailsView"));

		if (okrType != null && okrType.equals(1)) {
			okrOwner = request.getParameter("checklist-owner");
			weightage = NumberUtils.toInt(request.getParameter("checklist-weightage"), 5);
			message = request.getParameter("checklist-message");
		} else if (okrType != null && okrType.equals(2)) {
			okrOwner = request.getParameter("kpi-owner");
			weightage = NumberUtils.toInt(request.getParameter("kpi-weightage"), 5);
			message = request.getParameter("kpi-message");
		}

		JSONObject result = new JSONObject();
		try {
			Long objectiveId = NumberUtils.toLong(objectiveIdStr);
			Long itemId = NumberUtils.toLong(itemIdStr);
			ObjectiveKeyResult oldOkr = null;
			if (itemId > 0) {
				oldOkr = objectiveService.retrieveObjectiveKeyResult(itemId);
				if (oldOkr != null) {
					objectiveId = oldOkr.getObjective().getID();
				}
			}
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			if (objective == null || objective.getIsDeleted()) {
				addErrorMessage(i18n.getText("upraise.failed.to.save.key.result"));
				setErrors();
				return null;
			}
			ApplicationUser loggedInUser = getLoggedInUser();
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			String creator = loggedInUpraiseUser.getUsername();
			String modifiedBy = loggedInUpraiseUser.getUsername();

			if (itemId > 0 && oldOkr != null) {// edit mode: check edit permission, otherwise create permission
				boolean canEditOkr = objective.canUserEditKeyResult(loggedInUpraiseUser, oldOkr);
				if (!canEditOkr) {
					addErrorMessage(i18n.getText("upraise.cant.edit.key.result.permission"));
					setErrors();
					return null;
				}
			} else {
				boolean canCreateKR = objective.canUserCreateKeyResult(loggedInUpraiseUser);
				if (!canCreateKR) {
					addErrorMessage(i18n.getText("upraise.cant.add.key.result.to.this.objective.permission"));
					setErrors();
					return null;
				}
			}
			Date dueDate = null;
			String kpiNameStr = request.getParameter("kpi-title");
			String originalStr = request.getParameter("kpi-original");
			String targetedStr = request.getParameter("kpi-targeted");
			String nameStr = request.getParameter("checklist-title");

			if (!okrType.equals(3)) {
				String okrDueDateStr = "";
				if (okrType.equals(1)) {
					okrDueDateStr = request.getParameter("checklist-due-date");
				} else if (okrType.equals(2)) {
					okrDueDateStr = request.getParameter("kpi-due-date");
				}
				try {
					dueDate = DateFormatter.parse(okrDueDateStr, "dd/MMM/yyyy");

					if (dueDate == null || objective.getStartDate().after(dueDate) || objective.getDueDate().before(dueDate)) {
						addErrorMessage(i18n.getText("upraise.between.obj.created.and.due.date"));
						setErrors();
						return null;
					}
				} catch (Exception e) {
					addErrorMessage(i18n.getText("upraise.date.invalid.format"));
					setErrors();
					return null;
				}
				if (isSupportMultipleUnits()) {
					final User owner = userService.findByUsername(null, okrOwner);
					if (owner != null) {
						final Integer unitId = objective.getUnit() != null ? objective.getUnit().getId() : null;
						if (!unitsService.isUserInUnit(owner.getId(), unitId)) {
							if (okrType.equals(1)) {
								addError("checklist-owner", i18n.getText("upraise.user.not.in.obj.unit"));
							} else {
								addError("kpi-owner", i18n.getText("upraise.user.not.in.obj.unit"));
							}
							setErrors();
							return null;
						}
					}
				}
			}

			ObjectiveKeyResult okr = null;
			if (okrType != null && okrType.equals(1)) {
				okr = new ObjectiveKeyResult(itemId, objective, nameStr, 1, okrOwner, creator, modifiedBy, null, null, 0.00, 1.00, 0.00, dueDate, false);
			}
			if (okrType != null && okrType.equals(2)) {

				Double originalValue = NumberUtils.toDouble(originalStr);
				Double targetedValue = NumberUtils.toDouble(targetedStr);
				okr = new ObjectiveKeyResult(itemId, objective, kpiNameStr, 2, okrOwner, creator, modifiedBy, null, null, originalValue, targetedValue, originalValue, dueDate, false);
			}

			okr.setWeightage(weightage);
			okr.setMessage(message);
			if (itemId > 0 && oldOkr != null) {
				okr.setCurrentValue(oldOkr.getCurrentValue());
				okr = objectiveService.updateObjectiveKeyResult(okr);
				try {
					sendKeyResultActionMail(okr, ActionsEnum.EDIT, 0, null);
				} catch (Exception e) {
				}
			} else {
				okr = objectiveService.createObjectiveKeyResult(okr);
				try {
					sendKeyResultActionMail(okr, ActionsEnum.ADD, 0, null);
				} catch (Exception e) {
				}
			}
			List<Watcher> okrWatchers = watcherService.getAllWatcherForEntity(okr.getID(), 2);
			boolean isOkrWatched = false;
			for (Watcher watcher : okrWatchers) {
				if (watcher.getUser().getUsername().equals(okr.getOwner())) {
					isOkrWatched = true;
					break;
				}
			}

			final User okrOwnerUser = userService.findByUsername(null, okrOwner);
			if (!isOkrWatched) {
				Watcher newWatcher = new Watcher(null, okr.getID(), okrOwnerUser, 2, okr.getModifiedBy(), null);
				watcherService.startWatching(newWatcher);
			}

			boolean isNewSharingCreated = false;
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);

			if (okrOwnerUser != null && objective.getSharedWith().equals(3) && !objective.isUserPresentInSharingList(okrOwnerUser)) {
				List<ObjectiveSharing> sharings = null;
				ObjectiveSharing objSharing = new ObjectiveSharing(okrOwner);
				if (objective.getObjectiveSharings() != null) {

					sharings = objective.getObjectiveSharings();
					sharings.add(objSharing);
					objective.setObjectiveSharings(sharings);
				} else {
					sharings = new ArrayList<>();
					sharings.add(objSharing);
					objective.setObjectiveSharings(sharings);
				}
				isNewSharingCreated = true;
			}

			List<ObjectiveSharing> sharings = new ArrayList<>();
			if (objective.getSharedWith() != null && objective.getSharedWith().equals(3)) {
				String users = request.getParameter("visibleusers");
				String[] usersArray = null;
				if (!StringUtils.isBlank(users)) {
					usersArray = users.split(",");
				}
				if (!ArrayUtils.isEmpty(usersArray)) {
					for (int i = 0; i < usersArray.length; i++) {
						ObjectiveSharing objSharing = new ObjectiveSharing();
						objSharing.setUsername(usersArray[i]);
						sharings.add(objSharing);
						objective.setObjectiveSharings(sharings);
					}
				}
			}

			objective.setModifiedBy(modifiedBy);
			objective = objectiveService.updateObjective(objective);
			if (request.getParameter("isKrDetailsView") != null && Boolean.parseBoolean(request.getParameter("isKrDetailsView"))) {
				okr = objectiveService.retrieveObjectiveKeyResult(okr.getID());
				result = createKRDetailsPageHtml(loggedInUser, result, okr);
			} else if (request.getParameter("view") == null) {
				objective = objectiveService.retrieveObjective(objective.getID());
				result = createDetailsPageHtml(loggedInUser, result, objective);
			}
			result.put("status", "success");
			if (isNewSharingCreated) {
				result.put("successMessage", i18n.getText("upraise.objective.updated.shared.successfully"));
			} else if (isKrDetailsView) {
				result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));
			} else {
				result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
			}
		} catch (Throwable e) {
			log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
			addErrorMessage(i18n.getText("upraise.failed.to.save.key.result"));
			addError("stackTrace", Util.getStackTraceString(e));
			setErrors();
			return null;
		}

		this.getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	@RequiresXsrfCheck
    public String doSaveOkrIssueLinks() throws Exception {
		
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();

		getHttpResponse().setContentType("application/json");
		
		if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		
		boolean settingDisabled = false;
		String errMsg = "";
		
		if (!isKrEnabled()) {
			settingDisabled = true;
			errMsg = i18n.getText("upraise.create.kr.config.disabled");
		}
		
		if (!settingDisabled && !isIssueAsKrEnabled()) {
			settingDisabled = true;
			errMsg = i18n.getText("upraise.link.issue.as.kr.config.disabled");
		}
		
		if (settingDisabled) {
			errors.put(errMsg);
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().getWriter().print(result.toString());
			return null;
		}
		
		setPage("objectivedetailsview");
		
		HttpServletRequest request = getHttpRequest();
		getHttpResponse().setContentType("application/json");
		
		String objectiveIdStr = request.getParameter("objectiveId");
		String okrIndexStr = request.getParameter("okrIndex");
		String optionStr = request.getParameter("option");
		
		try {
			long objectiveId = NumberUtils.toLong(objectiveIdStr);
			Integer okrIndex = NumberUtils.toInt(okrIndexStr);
			int option = NumberUtils.toInt(optionStr);
					
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			
			if (objective == null || objective.getIsDeleted()) {
				errors.put(i18n.getText("upraise.failed.to.save.key.result"));
        	    result.put("errorMessages", errors);           
        	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	    getHttpResponse().getWriter().print(result.toString());
		        return  null;	
			}
			
			ApplicationUser loggedInUser = getLoggedInUser();
			String creator = loggedInUser.getKey();
			String modifiedBy = loggedInUser.getKey();
			
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			
			boolean canCreateKR = objective.canUserCreateKeyResult(loggedInUpraiseUser);
			
			if (!canCreateKR) {
				errors = new JSONArray();
			    errors.put(i18n.getText("upraise.cant.add.key.result.to.this.objective.permission"));
			    result.put("errorMessages", errors);
			    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			    getHttpResponse().getWriter().print(result.toString());
	            return null;
			}
			
			if (option == Constants.ISSUE_SEARCH_OPTION_STATIC) {
				// Check if issue is already linked
				for (int i=1; i<=okrIndex; i++) {
					String okrTypeStr = request.getParameter("okr-type-"+i);
					Integer okrType = NumberUtils.toInt(okrTypeStr);
					
					if (okrType != null && okrType.equals(3)) {
						String linkedIdStr = request.getParameter("okr-linkedId-"+i);
						Long linkedId = NumberUtils.toLong(linkedIdStr);
						
						if (linkedId > 0) {
							MutableIssue issue = issueManager.getIssueObject(linkedId);
							
							if (issue != null) {
								Project projectObject = issue.getProjectObject();
								Boolean projectRestricted = configService.isProjectRestricted(projectObject.getId(), "okr_enabled_exceptions");
								
								if (projectRestricted) {
									errors = new JSONArray();
								    errors.put(i18n.getText("upraise.objective.restricted.project", issue.getKey()));
								    result.put("errorMessages", errors);
								    getHttpResponse().getWriter().print(result.toString());
								    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
								    return null;				
								}
								
								boolean isExists = objectiveService.isObjectiveLinkExists(1, objectiveId, linkedId);
								
								if (isExists) {
									errors = new JSONArray();
								    errors.put(i18n.getText("upraise.obj.issue.link.exist.issuepanel", "OBJ-" + objectiveId));
								    result.put("errorMessages", errors);
								    getHttpResponse().getWriter().print(result.toString());
								    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
								    return null;
								}
							}
								
						}
						
					}
				}
				
				for (int i=1; i<=okrIndex; i++) {
					String okrTypeStr = request.getParameter("okr-type-"+i);
					Integer okrType = NumberUtils.toInt(okrTypeStr);
					
					if (okrType != null && okrType.equals(3)) {
						String linkedIdStr = request.getParameter("okr-linkedId-"+i);
						Long linkedId = NumberUtils.toLong(linkedIdStr);
						
						String weightageStr = request.getParameter("issue-weightage-"+i);
						Integer weightage = NumberUtils.toInt(weightageStr, 5);
						
						if (linkedId != null && linkedId > 0) {
							ObjectiveLink link = new ObjectiveLink(null, creator, null, modifiedBy, null, null,
		                                                            1, objective.getID(), linkedId, null, null);
							
		                    link.setWeightage(weightage);
		                    ObjectiveLink created = objectiveService.createObjectiveLink(link, objective.getID());
		                    
		                    try {
								sendKeyResultActionMail(null, ActionsEnum.ADD, 3, created);
							} 
					        catch (Exception e) 
					        {
					        	// Don't fail if there is any issue with sending email
								e.printStackTrace();
							}
						}
						
					}
				}
			}
			
			if (option == Constants.ISSUE_SEARCH_OPTION_DYNAMIC) {
				String jql = request.getParameter("jql");
				String title = request.getParameter("jql-title");
				
				boolean valid = true;
				String msg = "";
				String field = "";
				
				if (StringUtils.isBlank(title)) {
					msg = i18n.getText("upraise.this.field.required");
					field = "jql-title";
					valid = false;
				}
				
				if (valid) {
					if (StringUtils.isBlank(jql)) {
						msg = i18n.getText("upraise.empty.jql.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}
				}
				
				if (valid) {
					SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jql);
					
					if (!parseResult.isValid()) {
						msg = i18n.getText("upraise.invalid.jql.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}
					else if (searchService.searchCount(loggedInUser, parseResult.getQuery()) == 0) {
						msg = i18n.getText("upraise.jql.empty.result.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}					
				}
				
				if (!valid) {
					JSONObject error = new JSONObject();
					error.put(field, msg);
					result.put("errors", error);
					getHttpResponse().getWriter().print(result.toString());
		            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return null;
				}
				
				boolean isJqlExists = objectiveService.isJqlLinkExists(6, objectiveId, jql);
				
				if (isJqlExists) {
					errors = new JSONArray();
				    errors.put(i18n.getText("upraise.jql.link.exists.msg", i18n.getText("upraise.objective.small")));
				    result.put("errorMessages", errors);
				    getHttpResponse().getWriter().print(result.toString());
				    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				    return null;
				}
				
				int weightage = NumberUtils.toInt(getHttpRequest().getParameter("jql-weightage"), 5);
				
				ObjectiveLink jqlLink = new ObjectiveLink(null, creator, null, modifiedBy, null, null,
                        6, objective.getID(), (long) 0, null, null);
				jqlLink.setJql(jql);
				jqlLink.setTitle(title);
				jqlLink.setWeightage(weightage);
				jqlLink = objectiveService.createObjectiveLink(jqlLink, objective.getID());
				scheduleJqlJob(jqlLink.getId(), false);
				
                try {
					sendKeyResultActionMail(null, ActionsEnum.ADD, 4, jqlLink);
				} 
		        catch (Exception e) 
		        {
		        	// Don't fail if there is any issue with sending email
					e.printStackTrace();
				}
			}
			
			if (request.getParameter("view") == null) {
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			}
			
	        result.put("status", "success");
	        result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));			
		}
		catch(Throwable e) {
			log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
			errors.put(i18n.getText("upraise.failed.to.save.key.result"));
    	    result.put("errorMessages", errors);
    	    result.put("stackTrace", Util.getStackTraceString(e));
    	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST); 
		}
		
		getHttpResponse().getWriter().print(result.toString());
        return null;
	}
	
	@RequiresXsrfCheck
    public String doSaveKrActionLink() throws Exception
    {           
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();

		getHttpResponse().setContentType("application/json");
		
		if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		
		HttpServletRequest request = getHttpRequest();
		Long okrId = NumberUtils.toLong(request.getParameter("okrId"));
		String issueIdsStr = request.getParameter("issueIds");	
		
		try {
			ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(okrId);
			
			if (kr == null || kr.getIsDeleted()) {
				errors.put(i18n.getText("upraise.cant.update.deleted.kr"));
        	    result.put("errorMessages", errors);           
        	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	    getHttpResponse().getWriter().print(result.toString());
		        return  null;	
			}
			
			boolean settingDisabled = false;
			String errMsg = "";
			
			if (!isKrEnabled()) {
				settingDisabled = true;
				errMsg = i18n.getText("upraise.create.kr.config.disabled");
			}
			
			if (!settingDisabled && 1 == kr.getType().intValue() && !isLinkIssueAsActionTodo()) {
				settingDisabled = true;
				errMsg = i18n.getText("upraise.link.issue.as.action.config.disabled");
			}
			
			if (!settingDisabled && 2 == kr.getType().intValue() && !isLinkIssueAsActionMetric()) {
				settingDisabled = true;
				errMsg = i18n.getText("upraise.link.issue.as.action.config.disabled");
			}
			
			if (settingDisabled) {
				errors.put(errMsg);
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			ApplicationUser loggedInUser = getLoggedInUser();
			String creator = loggedInUser.getKey();
			String modifiedBy = loggedInUser.getKey();
			
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			
			boolean canAdd = kr.canUserAddDeleteAction(loggedInUpraiseUser);
			
			if (!canAdd) {
				errors = new JSONArray();
			    errors.put(i18n.getText("upraise.cant.add.key.result.action.permission"));
			    result.put("errorMessages", errors);
			    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			    getHttpResponse().getWriter().print(result.toString());
			    return null;
			}
			
			int option = NumberUtils.toInt(request.getParameter("option"), Constants.ISSUE_SEARCH_OPTION_STATIC);
			
			if (option == Constants.ISSUE_SEARCH_OPTION_STATIC) {			
				JSONArray issueIdsJson = new JSONArray(issueIdsStr);
				
				if (issueIdsJson == null || issueIdsJson.length() == 0) {
					errors.put(i18n.getText("upraise.no.issue.selected"));
	        	    result.put("errorMessages", errors);
	        	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
	        	    getHttpResponse().getWriter().print(result.toString());
			        return null;
				}

				List<Long> issueIds = new ArrayList<Long>();
				
				for (int i=0; i<issueIdsJson.length(); i++) {
					issueIds.add(NumberUtils.toLong(issueIdsJson.getString(i)));
				}
				
				// Check if issue is already linked
				for (long linkedId : issueIds) {
					if (linkedId > 0) {
						MutableIssue issue = issueManager.getIssueObject(linkedId);
						if (issue != null) {
							Project projectObject = issue.getProjectObject();
							Boolean projectRestricted = configService.isProjectRestricted(projectObject.getId(), "okr_enabled_exceptions");
							
							if (projectRestricted) {
								errors = new JSONArray();
							    errors.put(i18n.getText("upraise.objective.restricted.project", issue.getKey()));
							    result.put("errorMessages", errors);
							    getHttpResponse().getWriter().print(result.toString());
							    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
							    return null;				
							}
							
							boolean isExists = objectiveService.isObjectiveLinkExists(7, okrId, linkedId);
							
							if (isExists) {
								errors = new JSONArray();
							    errors.put(i18n.getText("upraise.kr.issue.link.exist.issuepanel", "KR-" + okrId));
							    result.put("errorMessages", errors);
							    getHttpResponse().getWriter().print(result.toString());
							    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
							    return null;
							}
						}
					}
				}
				
				for (long linkedId : issueIds) {
					if (linkedId > 0) {
						ObjectiveLink link = new ObjectiveLink(null, creator, null, modifiedBy, null, null,
                                7, kr.getID(), linkedId, null, null);
						objectiveService.createObjectiveLink(link, kr.getObjective().getID());
					}
				}
			}
			else if (option == Constants.ISSUE_SEARCH_OPTION_DYNAMIC) {
				String jql = request.getParameter("jql");
				String title = request.getParameter("title");
				
				boolean valid = true;
				String msg = "";
				String field = "";
				
				if (StringUtils.isBlank(title)) {
					msg = i18n.getText("upraise.this.field.required");
					field = "jql-title";
					valid = false;
				}
				
				if (valid) {
					if (StringUtils.isBlank(jql)) {
						msg = i18n.getText("upraise.empty.jql.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}
				}
				
				if (valid) {
					SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jql);
					
					if (!parseResult.isValid()) {
						msg = i18n.getText("upraise.invalid.jql.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}
					else if (searchService.searchCount(loggedInUser, parseResult.getQuery()) == 0) {
						msg = i18n.getText("upraise.jql.empty.result.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}					
				}
				
				if (!valid) {
					JSONObject error = new JSONObject();
					error.put(field, msg);
					result.put("errors", error);
					getHttpResponse().getWriter().print(result.toString());
		            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return null;
				}
				
				boolean isJqlExists = objectiveService.isJqlLinkExists(8, okrId, jql);
				
				if (isJqlExists) {
					errors = new JSONArray();
				    errors.put(i18n.getText("upraise.jql.link.exists.msg", i18n.getText("upraise.key.result.small")));
				    result.put("errorMessages", errors);
				    getHttpResponse().getWriter().print(result.toString());
				    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				    return null;
				}
				
				ObjectiveLink jqlLink = new ObjectiveLink(null, creator, null, modifiedBy, null, null,
                        8, kr.getID(), (long) 0, null, null);
				jqlLink.setJql(jql);
				jqlLink.setTitle(title);
				jqlLink = objectiveService.createObjectiveLink(jqlLink, kr.getObjective().getID());
			}
			
			result.put("status", "success");
	        result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));	
	        
	        int view = NumberUtils.toInt(request.getParameter("view"));
	        
			if (view == 10) {
				kr = objectiveService.retrieveObjectiveKeyResult(okrId);
				result = createKRDetailsPageHtml(loggedInUser, result, kr);
			}
		}
		catch(Exception e) {
			log.error("Error in doSaveKrActionLink", e);
			errors.put(i18n.getText("upraise.failed.to.save.key.result"));
    	    result.put("errorMessages", errors);  
    	    result.put("stackTrace", Util.getStackTraceString(e));
    	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		
		getHttpResponse().getWriter().print(result.toString());
	    return null;
	}
	
	/*
	 * Delete an action (issue) of a KR
	 */
	@RequiresXsrfCheck
    public String doDeleteKrActionLink() throws Exception
    {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();

		getHttpResponse().setContentType("application/json");
		
		if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		
		HttpServletRequest request = getHttpRequest();
		Long okrId = NumberUtils.toLong(request.getParameter("okrId"));
		long linkId = NumberUtils.toLong(request.getParameter("linkId"));
		
		try {
			
			ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(okrId);
			
			if (kr == null || kr.getIsDeleted()) {
	        	result.put("errorMessage", i18n.getText("upraise.cant.update.deleted.kr"));
	        	getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();
			
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			
			boolean canDelete = kr.canUserAddDeleteAction(loggedInUpraiseUser);
						
			if (!canDelete) {
				result.put("errorMessage", i18n.getText("upraise.cant.delete.key.result.action.permission"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			
			ObjectiveLink linkToBeDeleted = null;
			
			for (ObjectiveLink link : emptyIfNull(kr.getKrIssueLinks())) {
				if (link.getId().longValue() == linkId) {
					linkToBeDeleted = link; 
					break;
				}
			}
			
			if (linkToBeDeleted == null) {
				result.put("errorMessage", i18n.getText("upraise.kr.action.link.not.found"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			linkToBeDeleted.setModifiedBy(modifiedBy);
		    objectiveService.deleteObjectiveLink(linkToBeDeleted, kr.getObjective().getID(), modifiedBy);
		    
		    result.put("status", "success");
	        result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));	
	        
	        int view = NumberUtils.toInt(request.getParameter("view"));
	        
	        if (view == 10) {
				kr = objectiveService.retrieveObjectiveKeyResult(okrId);
				result = createKRDetailsPageHtml(loggedInUser, result, kr);
			}
	        
		}
		catch(Exception e) {
			log.error("Error in doDeleteKrActionLink", e);
			errors.put(i18n.getText("upraise.failed.to.save.key.result"));
    	    result.put("errorMessages", errors);  
    	    result.put("stackTrace", Util.getStackTraceString(e));
    	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		
	    getHttpResponse().getWriter().print(result.toString());
	    return null;
	    
	}

    public String doGetKrActionLinks() throws Exception {
        JSONObject result = new JSONObject();

        getHttpResponse().setContentType("application/json");

        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }

        HttpServletRequest request = getHttpRequest();

        Long okrId = NumberUtils.toLong(request.getParameter("okrId"));

        try {
            ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(okrId);

            if (kr == null || kr.getIsDeleted()) {
                result.put("errorMessage", i18n.getText("upraise.cant.update.unknown.kr"));
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            ApplicationUser loggedInUser = getLoggedInUser();

            User loggedInUpraiseUser = getLoggedInUpraiseUser();

            Set<String> users = new HashSet<>();
            Set<String> owners = new HashSet<>();

            for (ObjectiveLink action : emptyIfNull(kr.getKrIssueLinks())) {
                MutableIssue issue = (MutableIssue) action.getLinkedObject();
                if (issue != null) {
                    if (issue.getAssigneeId() != null) {
                        users.add(issue.getAssigneeId());
                        owners.add(issue.getAssigneeId());
                    }
                    issue.setDescription(userService.decryptTaggedUsersFromMessage(issue.getDescription()));
                }
                users.add(action.getCreator());
                users.add(action.getModifiedBy());
            }

            Map<String, List<Team>> ownerTeams = userService.getUserTeams(owners);
            UserDetails unassigned = userService.getUnassignedUserAvatar(loggedInUser);
            Map<String, UserDetails> userMap = userService.findJiraUsers(loggedInUser.getKey(), users);

            for (ObjectiveLink action : emptyIfNull(kr.getKrIssueLinks())) {
                MutableIssue issue = (MutableIssue) action.getLinkedObject();
                if (issue != null && issue.getAssigneeId() != null) {
                    action.setOwnerDetails(userMap.get(issue.getAssigneeId()));
                    action.setOwnerTeams(ownerTeams.get(issue.getAssigneeId()));
                } else {
                    action.setOwnerDetails(unassigned);
                }
                action.setCreatorDetails(userMap.get(action.getCreator()));
                action.setModifierDetails(userMap.get(action.getModifiedBy()));
            }

            Map<String, Object> context = new HashMap<>();
            context.put("kr", kr);
            context.put("constants", getConstants());
            context.put("i18n", i18n);
            int view = NumberUtils.toInt(getHttpRequest().getParameter("view"));
            context.put("view", view);
            context.put("bucket", getHttpRequest().getParameter("bucket"));
            context.put("pageType", getHttpRequest().getParameter("pageType"));
            context.put("req", getHttpRequest());
            context.put("jql-icon", Util.getJqlIcon());
            context.put("loggedIn", loggedInUpraiseUser);

            int[] selectedColumns;
            if (view == 9) {
                selectedColumns = new int[]{
                        OkrColumnsEnum.TITLE_COLUMN.getId(),
                        OkrColumnsEnum.OWNER_COLUMN.getId(),
                        OkrColumnsEnum.STATUS_COLUMN.getId(),
                        OkrColumnsEnum.DUE_DATE_COLUMN.getId(),
                        OkrColumnsEnum.PROGRESS_COLUMN.getId(),
                        OkrColumnsEnum.WEIGHT_COLUMN.getId(),
                        OkrColumnsEnum.GRADES_COLUMN.getId()};
                context.put("selectedColumns", selectedColumns);
            } else {
                String columnStr = getHttpRequest().getParameter("columns");
                selectedColumns = Util.splitToInt(columnStr, ",");
                context.put("selectedColumns", selectedColumns);
            }

            context.put("columnMap", OkrColumnsEnum.getEnummap());

            for (Integer columnId : OkrColumnsEnum.getEnummap().keySet()) {
                OkrColumnsEnum column = OkrColumnsEnum.getEnummap().get(columnId);
                context.put(column.toString(), column);
            }

            context.put("supportMultipleUnits", isSupportMultipleUnits());

            boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
            context.put("confStatusScoresEnabled", confStatusScoresEnabled);

            StringWriter writer = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/kr_issue_link_rows.vm", context, writer);
            result.put("html", writer.toString());
            result.put("actionIdCsv", kr.getKrIssueLinkIdCsv());
        } catch (Exception e) {
            log.error("Error in doGetKrActionLinks", e);
            result.put("errorMessage", i18n.getText("upraise.unknown.error"));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(result.toString());
        }

        getHttpResponse().getWriter().print(result.toString());

        return null;
    }

    public String doCheckActionsAndGetKeyResults() throws Exception {

        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();

        getHttpResponse().setContentType("application/json");

        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }

        HttpServletRequest request = getHttpRequest();

        long objId = NumberUtils.toLong(request.getParameter("objId"));
        long issueId = NumberUtils.toLong(request.getParameter("issueId"));

        Objective objective = objectiveService.retrieveObjectiveWithoutLinks(objId);

        if (objective != null) {

            JSONArray keyResults = new JSONArray();


            for (ObjectiveKeyResult kr : emptyIfNull(objective.getObjectiveKeyResults())) {

                JSONObject obj = new JSONObject();

                obj.put("id", kr.getID());
                obj.put("name", kr.getName());

                boolean isExist = objectiveService.isObjectiveLinkExists(7, kr.getID(), issueId);

                if (!isExist) {
                    if (kr.getType().intValue() == 2 && isLinkIssueAsActionMetric()) {
                        keyResults.put(obj);
                    } else if (kr.getType().intValue() == 1 && isLinkIssueAsActionTodo()) {
                        keyResults.put(obj);
                    }
                }
            }

            if (keyResults.length() > 0) {
                result.put("results", keyResults);
            } else {
                errors.put(i18n.getText("upraise.no.valid.key.result.found"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
            }

        } else {
            errors.put(i18n.getText("upraise.objective.not.found.message"));
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doObjectiveGrading() throws Exception {

        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }

        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();

        HttpServletRequest request = getHttpRequest();

        getHttpResponse().setContentType("application/json");

        String objectiveIdStr = request.getParameter("objectiveId");
        String okrIndexStr = request.getParameter("okrIndex");
        boolean isCloseObjective = Boolean.parseBoolean(request.getParameter("isCloseObjective"));
        boolean isCarryForward = Boolean.parseBoolean(request.getParameter("isCarryForward"));
        boolean isDirectObjGrading = Boolean.parseBoolean(request.getParameter("isDirectObjGrading"));

        String noOwnerConfirm = request.getParameter("no-owner-confirm");

        try {
            long objectiveId = NumberUtils.toLong(objectiveIdStr);
            Integer okrIndex = NumberUtils.toInt(okrIndexStr);

            objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
            if (objective == null || objective.getIsDeleted()) {
                errors.put(i18n.getText("upraise.failed.to.save.key.result"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            ApplicationUser loggedInUser = getLoggedInUser();
            String creator = loggedInUser.getKey();
            String modifiedBy = loggedInUser.getKey();

            if (!creator.equals(objective.getOwner()) & !"on".equals(noOwnerConfirm)) {
                errors = new JSONArray();
                errors.put(i18n.getText("upraise.cant.update.objective"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
            boolean hasPermission = true;
            String errorMsg = "";
            if (objective.getStatus().intValue() == 3 || objective.getStatus().intValue() == 6) {

                long gradeId = 0;
                if (!isDirectObjGrading) {
                    for (int i = 1; i <= okrIndex; i++) {
                        gradeId = NumberUtils.toLong(request.getParameter("okr-grade[" + i + "].gradeid"));
                        break;
                    }
                } else {
                    gradeId = NumberUtils.toLong(request.getParameter("objective-grade.gradeid"));
                }

                if (gradeId > 0) {
                    if (objective.getObjectiveGrades() != null) {
                        for (ObjectiveGrade grade : objective.getObjectiveGrades()) {
                            if (grade.getId().equals(gradeId)) {
                                if (!grade.canUserEditGrade(loggedIn)) {
                                    hasPermission = false;
                                    errorMsg = i18n.getText("upraise.cant.edit.grade.permission");
                                }
                                break;
                            }
                        }
                    }
                } else if (!objective.canUserAddGradeObjective(loggedIn)) {
                    hasPermission = false;
                    errorMsg = i18n.getText("upraise.cant.add.grade.permission");
                }

            } else if (!objective.canUserAddGradeObjective(loggedIn)) {
                hasPermission = false;
                errorMsg = i18n.getText("upraise.cant.add.grade.permission");
            } else if (isCloseObjective && !objective.canUserCloseObjective(loggedIn)) {
                hasPermission = false;
                errorMsg = i18n.getText("upraise.cant.close.objective.permission");
            }

            if (!hasPermission) {
                errors = new JSONArray();
                errors.put(errorMsg);
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            boolean isClosable = true;

            if ((isCloseObjective || isCarryForward) && okrIndex > 0) {
                for (int i = 1; i <= okrIndex; i++) {
                    Double okrGrade = NumberUtils.toDouble(request.getParameter("okr-grade[" + i + "].grade"), -1);

                    if (okrGrade.doubleValue() == -1) {
                        isClosable = false;
                        break;
                    }
                }

                if (!isClosable) {
                    errors.put(i18n.getText("upraise.grade.all.to.close"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(400);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;

                }
            }

            double total = 0;
            int count = 0;
            long gt = System.currentTimeMillis();
            if (!isDirectObjGrading) {
                for (int i = 1; i <= okrIndex; i++) {

                    Long gradeId = NumberUtils.toLong(request.getParameter("okr-grade[" + i + "].gradeid"));
                    Integer okrType = NumberUtils.toInt(request.getParameter("okr-grade[" + i + "].okrtype"));
                    Long okrId = NumberUtils.toLong(request.getParameter("okr-grade[" + i + "].okrid"));
                    Double okrGrade = NumberUtils.toDouble(request.getParameter("okr-grade[" + i + "].grade"), -1);
                    String msg = request.getParameter("okr-grade[" + i + "].comment");
                    Long okrCommentId = NumberUtils.toLong(request.getParameter("okr-grade[" + i + "].commentId"));

                    if (okrGrade.doubleValue() != -1) {

                        ObjectiveGrade objectiveGrade = new ObjectiveGrade(gradeId, objective, creator, modifiedBy, null, null, okrId, okrType, okrGrade);

                        total += okrGrade;
                        count++;


                        ObjectiveComment comment = new ObjectiveComment(okrCommentId, objective, msg, creator, Integer.valueOf(3), okrId, okrType, Integer.valueOf(1));

                        if (gradeId != null && gradeId > 0) {
                            objectiveGrade = objectiveService.updateObjectiveGrade(objectiveGrade, msg);
                        } else {
                            objectiveGrade = objectiveService.createObjectiveGrade(objectiveGrade, msg);
                        }

                        if (okrCommentId != null && okrCommentId > 0) {
                            comment = commentService.getObjectiveComment(okrCommentId.intValue());
                            if (comment != null && msg != null && msg.length() > 0) {
                                comment.setMessage(msg);
                                comment = commentService.updateObjectiveComment(comment, false);
                            }
                        } else if (msg != null && msg.length() > 0) {
                            comment = commentService.createObjectiveComment(comment, false);
                        }

                    }
                }

                Long gradeId = 0l;
                if (objective.getDirectObjectiveGrade(creator) != null) {
                    gradeId = objective.getDirectObjectiveGrade(creator).getId().longValue();
                }

                if (count <= 0) {
                    errors.put(i18n.getText("upraise.not.graded.yet"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(400);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }

                Double okrGrade = 0.0;
                if (objective.getGradingType() != null) {
                    if (1 == objective.getGradingType().intValue()) {
                        okrGrade = count > 0 ? Math.ceil(total / count) : 0;
                    } else {

                        double avggrade = total / count;
                        okrGrade = count > 0 ? Util.round(avggrade, 2) : 0;
                    }
                }

                if (objective.getObjectiveCycle() != null) {
                    if (objective.getObjectiveCycle().getGradingType() != null) {
                        if (1 == objective.getObjectiveCycle().getGradingType().intValue()) {
                            okrGrade = count > 0 ? Math.ceil(total / count) : 0;
                        } else {

                            double avggrade = total / count;
                            okrGrade = count > 0 ? Util.round(avggrade, 2) : 0;
                        }
                    }
                }

                /* Direct grade at objective level */
                ObjectiveGrade objectiveGrade = new ObjectiveGrade(gradeId, objective, creator, modifiedBy, null, null, null, null, okrGrade);
                String msg = request.getParameter("objective-grade.comment");

                if (gradeId != null && gradeId > 0) {
                    objectiveGrade = objectiveService.updateObjectiveGrade(objectiveGrade, msg);
                } else {
                    objectiveGrade = objectiveService.createObjectiveGrade(objectiveGrade, msg);
                }

                objective = objectiveService.retrieveOnlyObjectiveEntity(objective.getID());
            } else {

                /* Direct grade at objective level only */
                Long gradeId = NumberUtils.toLong(request.getParameter("objective-grade.gradeid"));
                Double okrGrade = NumberUtils.toDouble(request.getParameter("objective-grade.grade"), -1);
                String msg = request.getParameter("objective-grade.comment");

                if (okrGrade.doubleValue() == -1d) {
                    errors.put(i18n.getText("upraise.not.graded.yet"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(400);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }

                ObjectiveGrade objectiveGrade = new ObjectiveGrade(gradeId, objective, creator, modifiedBy, null, null, null, null, okrGrade);

                if (gradeId != null && gradeId > 0) {
                    objectiveGrade = objectiveService.updateObjectiveGrade(objectiveGrade, msg);
                } else {
                    objectiveGrade = objectiveService.createObjectiveGrade(objectiveGrade, msg);
                }

                objective = objectiveService.retrieveOnlyObjectiveEntity(objective.getID());

            }

            long gt1 = System.currentTimeMillis();
            log.info("Time required to grade " + count + " issues == " + (gt1 - gt));

            String msg = request.getParameter("objective-grade.comment");
            Long objCommentId = NumberUtils.toLong(request.getParameter("objective-grade.commentId"));

            ObjectiveComment comment = new ObjectiveComment(objCommentId, objective, msg, creator, Integer.valueOf(3), null, null, Integer.valueOf(1));

            if (objCommentId != null && objCommentId > 0) {
                comment = commentService.getObjectiveComment(objCommentId.intValue());
                if (comment != null && msg != null && msg.length() > 0) {
                    comment.setMessage(msg);
                    comment = commentService.updateObjectiveComment(comment, false);
                }
            } else if (msg != null && msg.length() > 0) {
                comment = commentService.createObjectiveComment(comment, false);
            }

            if (isCloseObjective && isClosable) {
                objective = objectiveService.updateStatusOfObjective(objectiveId, modifiedBy, 3, null, null, null);
                filterUsersForEmailNotification(objective, true, false);
            }

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Timestamp current = new Timestamp(cal.getTimeInMillis());
            objective.setGradedOn(current);

            List<ObjectiveSharing> newObjSharings = new ArrayList<>();
            String sharings = getHttpRequest().getParameter("sharedWithUsers");
            if (!StringUtils.isBlank(sharings)) {
                String sharedUsers[] = sharings.split(",");
                if (objective.getSharedWith().intValue() != 1 && objective.getSharedWith().intValue() != 4) {
                    objective.setSharedWith(3);
                    for (String user : sharedUsers) {
                        ObjectiveSharing fSharing = new ObjectiveSharing();
                        fSharing.setUsername(user);
                        newObjSharings.add(fSharing);
                    }
                    objective.setObjectiveSharings(newObjSharings);
                }
            }

            objective = objectiveService.updateObjective(objective);

            result.put("objectiveId", objective.getID());
            result.put("owner", objective.getOwner());
            result.put("objType", objective.getType());
            result.put("teamId", objective.getTeam() != null ? (Object) objective.getTeam().getId() : "");
            result.put("status", "success");
            result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
            errors.put(i18n.getText("upraise.failed.to.save.key.result"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doGetIssueLink() throws Exception{
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        setPage("objectivedetailsview");
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");

        String linkedIdStr = getHttpRequest().getParameter("linkedId");
        String linkTypeStr = getHttpRequest().getParameter("linkType");
        String okrIdStr = getHttpRequest().getParameter("okrId");
        String index = getHttpRequest().getParameter("index");
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");

        if(!StringUtils.isBlank(linkedIdStr)){
            int linkType = NumberUtils.toInt(linkTypeStr);
            if (linkType == 1 || linkType == 7) {
                Long linkedId = NumberUtils.toLong(linkedIdStr);
                Long okrId = NumberUtils.toLong(okrIdStr);
                Long objectiveId = NumberUtils.toLong(objectiveIdStr);
                long sourceId = linkType == 1 ? objectiveId : okrId;

                if (objectiveService.isObjectiveLinkExists(linkType, sourceId, linkedId)) {
                    errors.put(i18n.getText("upraise.obj.issue.link.exist"));
                    log.error(i18n.getText("upraise.obj.issue.link.exist"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(400);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }
                MutableIssue issue =  issueManager.getIssueObject(linkedId);
                Map<String, Object> context = new HashMap<>();
                context.put("req", getHttpRequest());
                context.put("i18n", i18n);
                context.put("index", index);
                context.put("issue", issue);
                context.put("linkType", linkType);
                context.put("constants", Constants.getConstantsMap());
                StringWriter writer = new StringWriter();
                templateRenderer.render("/templates/upraise/objectives/okr_issue_link_view.vm", context, writer);
                result.put("issueHtml",writer.toString());
                result.put("status","success");
            }
        }else{
            errors.put(i18n.getText("upraise.failed.to.save.key.result"));
            log.error(i18n.getText("upraise.failed.to.save.key.result"));
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doGetIssueLinkPagination() throws Exception{
        if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
            return null;
        }
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try{
            String pageStr = getHttpRequest().getParameter("page");
            String pageSizeStr = getHttpRequest().getParameter("pageSize");
            String totalResultsStr = getHttpRequest().getParameter("totalResults");

            int page = NumberUtils.toInt(pageStr,1);
            int pageSize = NumberUtils.toInt(pageSizeStr,25);
            int totalResults = NumberUtils.toInt(totalResultsStr);

            UpraiseSearchResults<Issue> searchResults = new UpraiseSearchResults<>(page, null, pageSize, totalResults, null);
            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("searchResults", searchResults);
            context.put("option", NumberUtils.toInt(getHttpRequest().getParameter("option"), 1));
            context.put("constants", getConstants());
            StringWriter writer = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/upraise_issue_search_results.vm", context, writer);
            String issueListPaginatorHtml = writer.toString();
            result.put("status","success");
            result.put("issueListPaginatorHtml", issueListPaginatorHtml);
        }catch (Exception e){
            JSONArray errors = new JSONArray();
            errors.put("Error in URObjectiveAction.doGetIssueLinkPagination()");
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(result.toString());
            log.error("Error in URObjectiveAction.doGetIssueLinkPagination()",e);
            return null;
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doGradeObjective() throws Exception{
        if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
            return null;
        }

        ApplicationUser loggedInUser = getLoggedInUser();
        String idStr = getHttpRequest().getParameter("objectiveId");
        String gradedBy = getHttpRequest().getParameter("gradedBy");
        if(!StringUtils.isBlank(gradedBy)) {
            User gradedByUser = userService.findByUsername(null,gradedBy);
            if(gradedByUser != null){
                setGradedByUser(gradedBy);
            }else{
                setGradedByUser(loggedInUser.getKey());
            }
        }else{
            setGradedByUser(loggedInUser.getKey());
        }

        if (!StringUtils.isBlank(idStr)) {
            long id = NumberUtils.toLong(idStr);
            objective = objectiveService.retrieveObjectiveWithoutLinks(id);
            User loggedIn = userService.findByUsername(null,loggedInUser.getKey());
            if (!objective.hasViewObjectivePermission(loggedIn)) {
                return "objectivedetailsnoaccess";
            }
        }
        if(objective == null || objective.getIsDeleted()){
            return "objectivedoesnotexist";
        }else{
            JsonNode settings = null;
            Integer gradingType = null;
            List<ObjectiveLink> links = objectiveService.findObjectiveLinks(objective.getID(), 1);
            ApplicationUser logged_InUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            for (ObjectiveLink link : links) {
                com.atlassian.jira.issue.Issue issue = issueManager.getIssueObject(link.getLinkedId());
                if (issue != null)
                    link.setJiraPermission(permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, logged_InUser));
                link.setLinkedObject(issue);
                link.setSourceObject(objective);
            }
            List<ObjectiveLink> jqlLinks = objectiveService.findObjectiveLinks(objective.getID(), 6);
            for (ObjectiveLink link : jqlLinks) {
                link.setSourceObject(objective);
            }
            links.addAll(jqlLinks);
            objective.setObjectiveIssueLinks(links);
            if(objective.getGradingSettingsJson() != null){
                gradingType = objective.getGradingType();
                settings = objective.getGradingSettingsJson();
            }else{
                settings = objective.getObjectiveCycle().getGradingSettingsJson();
                gradingType = objective.getObjectiveCycle().getGradingType();
            }
            this.loggedIn = userService.findByUsername(null,loggedInUserKey);
            this.settings = settings;
            this.gradingType = gradingType;
            jqlIcon = Util.getJqlIcon();
            return "objectivegrading";
        }
    }

    public String doGetObjectiveHistory() throws Exception{
        getHttpResponse().setContentType("application/json");
        if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())){
            return null;
        }
        setPage("objectivedetailsview");
        JSONObject result = new JSONObject();
        long id = NumberUtils.toLong(getHttpRequest().getParameter("id"));
        if (id <= 0) {
            getHttpResponse().setStatus(400);
            return null;
        }
        ObjectiveKeyResult kr = null;
        boolean isKeyResult = Boolean.valueOf(getHttpRequest().getParameter("isKeyResult"));
        if (isKeyResult) {
            kr = objectiveService.retrieveObjectiveKeyResultWithHistory(id);
            helper.setHistoryGroupUserDetails(kr.getObjectiveHistoryGroups());
            objective = kr.getObjective();
        } else {
            objective = objectiveService.retrieveObjectiveWithHistoryOnly(id);
            helper.setOwnerDetails(false, new Objective[]{objective});
            helper.setHistoryGroupUserDetails(objective.getObjectiveHistoryGroups());
        }

        JsonNode settings = null;
        Integer gradingType = null;
        if(objective.getGradingSettingsJson() != null){
            gradingType = objective.getGradingType();
            settings = objective.getGradingSettingsJson();
        }else{
            settings = objective.getObjectiveCycle().getGradingSettingsJson();
            gradingType = objective.getObjectiveCycle().getGradingType();
        }
        Map<String, Object> context = new HashMap<>();
        context.put("req", getHttpRequest());
        context.put("i18n", i18n);
        context.put("constants", Constants.getConstantsMap());
        context.put("isKr_details", isKeyResult);
        int largeSize = Avatar.Size.LARGE.getPixels();
        context.put("SS_AVATAR_KEY", largeSize + "x" + largeSize);
        context.put("settings", settings);
        context.put("gradingType", gradingType);
        List<ConfidenceStatus> list = objectiveService.getConfidenceStatuses();
        Map<Integer, ConfidenceStatus> confMap = new HashMap<>();
        for (ConfidenceStatus cs : list) {
            confMap.put(cs.getId(), cs);
        }
        context.put("confStatusMap", confMap);

        StringWriter writer = new StringWriter();
        if (isKeyResult) {
            context.put("selectedKeyResult", kr);
            templateRenderer.render("/templates/upraise/objectives/okr_history.vm", context, writer);
        } else {
            context.put("selectedObjective", objective);
            templateRenderer.render("/templates/upraise/objectives/objective_history.vm", context, writer);
        }

        result.put("historyHtml", writer.toString());
        result.put("status", "success");
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doGetAllOkrs() throws Exception{
        if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
            return null;
        }
        setPage("objectivedetailsview");
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        String idStr = getHttpRequest().getParameter("objectiveId");
        String actionPageStr = getHttpRequest().getParameter("actionPage");
        Integer actionPage = -1;
        if (!StringUtils.isBlank(actionPageStr)) {
            actionPage = NumberUtils.toInt(actionPageStr);
        }
        if (!StringUtils.isBlank(idStr)) {
            long id = NumberUtils.toLong(idStr);
            objective = objectiveService.retrieveObjective(id);
        }
        if(objective != null && !objective.getIsDeleted()){
            ApplicationUser loggedInUser = getLoggedInUser();
            String loggedInUserKey = loggedInUser.getKey();
            User loggedIn = getLoggedInUpraiseUser();
            Set<String> newUsers = new HashSet<>();
            for (ObjectiveKeyResult okr : emptyIfNull(objective.getObjectiveKeyResults())) {
                newUsers.add(okr.getOwner());
            }
            for (ObjectiveLink link : emptyIfNull(objective.getObjectiveIssueLinks())) {
                MutableIssue issue = (MutableIssue) link.getLinkedObject();
                if (issue != null && issue.getAssigneeId() != null) {
                    newUsers.add(issue.getAssigneeId());
                }
            }
            UserDetails unassigned = userService.getUnassignedUserAvatar(loggedInUser);
            Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), newUsers);
            for (ObjectiveKeyResult okr : emptyIfNull(objective.getObjectiveKeyResults())) {
                okr.setOwnerDetails(userDetails.get(okr.getOwner()));
            }
            for (ObjectiveLink link : emptyIfNull(objective.getObjectiveIssueLinks())) {
                MutableIssue issue = (MutableIssue) link.getLinkedObject();
                if (issue != null && issue.getAssigneeId() != null) {
                    link.setOwnerDetails(userDetails.get(issue.getAssigneeId()));
                } else {
                    link.setOwnerDetails(unassigned);
                }
            }

            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("constants", Constants.getConstantsMap());
            context.put("loggedIn", loggedIn);
            context.put("loggedInUserKey",loggedInUserKey);
            context.put("showAll",Boolean.TRUE);
            context.put("isHRAdmin",isHRAdmin());
            context.put("actionPage",actionPage);
            context.put("isDetailsPage",actionPage.equals(3));
            context.put("selectedObjective",objective);
            context.put("hidePunchIn",false);
            context.put("canEditObj",objective.canUserEditObjective(loggedIn));

            StringWriter writer = new StringWriter();

            templateRenderer.render("/templates/upraise/objectives/objective_key_results.vm", context, writer);
            result.put("okrHtml",writer.toString());
            result.put("status","success");
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    private void scheduleJqlJob(Long jqlId, boolean scheduleIfNotRunning) throws UpraiseJobException {
        UpraiseJob upraiseJob = upraiseJobService.findByName("jqlJob:" + jqlId);
        if (upraiseJob == null) {
            upraiseJob = upraiseJobService.create("jqlJob:" + jqlId);
        }
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.JQL_JOB);
        upraiseJob.setEntityId(jqlId);
        upraiseJob.setType(1);
        boolean schedule = true;
        if (scheduleIfNotRunning) {
            JobId id = UpraisePluginScheduleManagerImpl.toJobId(upraiseJob);
            JobDetails jobDetails = schedulerService.getJobDetails(id);
            if (jobDetails != null && jobDetails.isRunnable()) {
                schedule = false;
            }
        }
        if (schedule) {
            upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0l);
        }
    }

    private void scheduleMetricKrProgressJob(long okrId, boolean scheduleIfNotRunning) throws UpraiseJobException {
        UpraiseJob upraiseJob = upraiseJobService.findByName("jqlJobForMetricKR:" + okrId);
        if (upraiseJob == null) {
            upraiseJob = upraiseJobService.create("jqlJobForMetricKR:" + okrId);
        }
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.JQL_JOB);
        upraiseJob.setEntityId(okrId);
        upraiseJob.setType(3);
        boolean schedule = true;
        if (scheduleIfNotRunning) {
            JobId id = UpraisePluginScheduleManagerImpl.toJobId(upraiseJob);
            JobDetails jobDetails = schedulerService.getJobDetails(id);
            if (jobDetails != null && jobDetails.isRunnable()) {
                schedule = false;
            }
        }
        if (schedule) {
            upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0l);
        }
    }

    // Schedules a refresh of the given JQL link unless its job is already runnable.
    @RequiresXsrfCheck
    public String doRefreshJqlLink() throws Exception {
        getHttpResponse().setContentType("application/json");
        if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())){
            return null;
        }
        long jqlId = NumberUtils.toLong(getHttpRequest().getParameter("jqlId"));
        if(jqlId > 0) {
            try {
                scheduleJqlJob(jqlId, true);
            } catch (Exception e) {
                log.error("Error while refreshing jql link.", e);
            }
        }
        return null;
    }

    @RequiresXsrfCheck
    public String doDeleteOkrLink() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        String itemIdStr = getHttpRequest().getParameter("itemId");
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
        try {
            long objectiveId = NumberUtils.toLong(objectiveIdStr);
            objective = objectiveService.retrieveObjective(objectiveId);
            if (objective == null || objective.getIsDeleted()) {
                errors.put(i18n.getText("upraise.obj.doesnt.exist"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
            ApplicationUser loggedInUser = getLoggedInUser();
            User loggedInUpraiseUser = getLoggedInUpraiseUser();
            String loggedInUserKey = loggedInUpraiseUser.getUsername();
            Long itemId = null;
            ObjectiveLink linkToBeDeleted = null;
            if (!StringUtils.isBlank(itemIdStr)) {
                itemId = NumberUtils.toLong(itemIdStr);
            }
            int linkType = NumberUtils.toInt(getHttpRequest().getParameter("linkType"));
            if (linkType == 1 || linkType == 6) {
                for (ObjectiveLink link : objective.getObjectiveIssueLinks()) {
                    if (link.getId().equals(itemId)) {
                        linkToBeDeleted = link;
                        break;
                    }
                }
            } else if (linkType == 2) {
                for (ObjectiveLink link : objective.getParentObjectiveAlignments()) {
                    if (link.getId().equals(itemId)) {
                        linkToBeDeleted = link;
                        break;
                    }
                }
                if (linkToBeDeleted == null) {
                    for (ObjectiveLink link : objective.getChildObjectiveAlignments()) {
                        if (link.getId().equals(itemId)) {
                            linkToBeDeleted = link;
                            break;
                        }
                    }
                }
            }
            boolean canDelete = false;
            String errorMessage = "";
            if (linkType == 1 || linkType == 6) {
                if (linkToBeDeleted != null) {
                    canDelete = objective.canUserDeleteIssueOrJQLKeyResult(loggedInUpraiseUser, linkToBeDeleted);
                }
                errorMessage = "upraise.cant.delete.key.result.permission";
            } else {
                canDelete = objective.canUserEditObjective(loggedInUpraiseUser);
                errorMessage = "upraise.cant.delete.align.objective.permission";
            }
            if (canDelete && linkToBeDeleted != null) {
                linkToBeDeleted.setModifiedBy(loggedInUserKey);
                objectiveService.deleteObjectiveLink(linkToBeDeleted, objective.getID(), loggedInUserKey);
                objective = objectiveService.retrieveObjective(objectiveId);
                try {
                    if (linkType == 1) {
                        sendKeyResultActionMail(null, ActionsEnum.DELETE, 3, linkToBeDeleted);
                    } else if (linkType == 6) {
                        sendKeyResultActionMail(null, ActionsEnum.DELETE, 4, linkToBeDeleted);
                    }
                } catch(Exception e) {
                }
                result.put("status", "success");
                result.put("successMessage", i18n.getText("upraise.okr.link.deleted.successfully"));
                String view = getHttpRequest().getParameter("view");
                if ("details".equals(view)) {
                    result = createDetailsPageHtml(loggedInUser, result, objective);
                }
                result.put("status", "success");
                result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
            } else {
                errors.put(i18n.getText(errorMessage));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.cant.update.objective"), e);
            errors.put(i18n.getText("upraise.cant.update.objective"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doObjectiveKeyResultCheckIn() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        Map<String, String> fieldErrors = new HashMap<String, String>();
        getHttpResponse().setContentType("application/json");
        if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
        String itemIdStr = getHttpRequest().getParameter("itemId");
        String isCheckedStr = getHttpRequest().getParameter("isChecked");
        String actionPageStr = getHttpRequest().getParameter("actionPage");
        String msg = getHttpRequest().getParameter("message");
        String commentMsg = getHttpRequest().getParameter("message");
        String commentSharedWithStr = getHttpRequest().getParameter("commentSharedWith");
        Integer commentSharedWith = NumberUtils.toInt(commentSharedWithStr, 1);
        String users = getHttpRequest().getParameter("commentSharing");
        String confScoreStr = getHttpRequest().getParameter("confidenceScore");
        Double confScore = StringUtils.isNotBlank(confScoreStr) ? NumberUtils.toDouble(confScoreStr) : null;

        String[] usersArray = null;
        if (!StringUtils.isBlank(users)) {
            usersArray = users.split(",");
        }
        List<String> sharedUsers = (usersArray != null && usersArray.length > 0 ? Lists.newArrayList(usersArray) : null);

        Double currentValue = 0.0;
        if (Boolean.parseBoolean(isCheckedStr)) {
            currentValue = 1.0;
        }
        try {
            long objectiveId = NumberUtils.toLong(objectiveIdStr);
            ApplicationUser loggedInUser = getLoggedInUser();
            String modifiedBy = loggedInUser.getKey();

            User loggedIn = userService.findByUsername(null, modifiedBy);

            Long itemId = null;
            Integer actionPage = -1;
            if (!StringUtils.isBlank(itemIdStr)) {
                itemId = NumberUtils.toLong(itemIdStr);
            }
            if(!StringUtils.isBlank(actionPageStr)) {
                actionPage = NumberUtils.toInt(actionPageStr);
            }

            ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(itemId);

            Validator validator = ObjectiveValidatorFactory.getKRPunchInValidator(okr, 1, loggedIn, currentValue, msg, commentSharedWith, sharedUsers, confScore, settingsService);
            ErrorCollection validationErrors = validator.validate();
            if (validationErrors.hasAnyErrors()) {
                fieldErrors.putAll(validationErrors.getErrors());
                for(String err : validationErrors.getErrorMessages()){
                    errors.put(err);
                }
            }

            if (fieldErrors.size() == 0 && errors.length() == 0) {
                okr = objectiveService.punchinKeyResult(itemId, currentValue, modifiedBy, commentMsg, commentSharedWith, sharedUsers, confScore);
                result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
                if (actionPage.equals(3)) {
                    objective = objectiveService.retrieveObjective(objectiveId);
                    result = createDetailsPageHtml(loggedInUser, result, objective);
                } else if (actionPage.equals(10)) {
                    result = createKRDetailsPageHtml(loggedInUser, result, okr);
                    result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));
                }
                result.put("isChecked", okr.isChecked());
                result.put("status", "success");
            }
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
            errors.put(i18n.getText("upraise.failed.to.save.key.result"));
            result.put("stackTrace", Util.getStackTraceString(e));
        }

        if(fieldErrors.size() > 0){
            result.put("errors", (Object) fieldErrors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(errors.length() > 0){
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doPunchInKpi() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        Map<String, String> fieldErrors = new HashMap<String, String>();
        getHttpResponse().setContentType("application/json");
        if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
        String itemIdStr = getHttpRequest().getParameter("itemId");
        String currentStr = getHttpRequest().getParameter("current");
        String actionPageStr = getHttpRequest().getParameter("actionPage");
        String msg = getHttpRequest().getParameter("message");
        String commentSharedWithStr = getHttpRequest().getParameter("commentSharedWith");
        Integer commentSharedWith = NumberUtils.toInt(commentSharedWithStr, 1);
        String users = getHttpRequest().getParameter("commentSharing");
        String confScoreStr = getHttpRequest().getParameter("confidenceScore");
        Double confScore = StringUtils.isNotBlank(confScoreStr) ? NumberUtils.toDouble(confScoreStr) : null;

        String[] usersArray = null;
        if (!StringUtils.isBlank(users)) {
            usersArray = users.split(",");
        }
        List<String> sharedUsers = (usersArray != null && usersArray.length > 0 ? Lists.newArrayList(usersArray) : null);

        ApplicationUser loggedInUser = getLoggedInUser();
        String modifiedBy = loggedInUser.getKey();
        try {
            User loggedIn = userService.findByUsername(null, modifiedBy);
            long objectiveId = NumberUtils.toLong(objectiveIdStr);

            Double current = StringUtils.isNotBlank(currentStr) ? NumberUtils.toDouble(currentStr) : null;

            Long itemId = null;
            Integer actionPage = -1;
            if (!StringUtils.isBlank(itemIdStr)) {
                itemId = NumberUtils.toLong(itemIdStr);
            }
            if (!StringUtils.isBlank(actionPageStr)) {
                actionPage = NumberUtils.toInt(actionPageStr);
            }

            ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(itemId);

            Validator validator = ObjectiveValidatorFactory.getKRPunchInValidator(okr, 2, loggedIn, current, msg, commentSharedWith, sharedUsers, confScore, settingsService);
            ErrorCollection validationErrors = validator.validate();
            if (validationErrors.hasAnyErrors()) {
                fieldErrors.putAll(validationErrors.getErrors());
                for(String err : validationErrors.getErrorMessages()){
                    errors.put(err);
                }
            }

            if (fieldErrors.size() == 0 && errors.length() == 0) {
                String commentMsg = getHttpRequest().getParameter("message");
                okr = objectiveService.punchinKeyResult(itemId, current, modifiedBy, commentMsg, commentSharedWith, sharedUsers, confScore);
                result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
                if (actionPage.equals(3)) {
                    objective = objectiveService.retrieveObjective(objectiveId);
                    result = createDetailsPageHtml(loggedInUser, result, objective);
                } else if (actionPage.equals(10)) {
                    result = createKRDetailsPageHtml(loggedInUser, result, okr);
                    result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));
                }
                result.put("status", "success");
            }
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
            errors.put(i18n.getText("upraise.failed.to.save.key.result"));
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(fieldErrors.size() > 0){
            result.put("errors", (Object) fieldErrors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(errors.length() > 0){
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doSaveKrProgressConfig() throws Exception{
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        Map<String, String> fieldErrors = new HashMap<String, String>();

        getHttpResponse().setContentType("application/json");
        if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        String itemIdStr = getHttpRequest().getParameter("itemId");
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
        String okrIdStr = getHttpRequest().getParameter("okrId");
        String actionPageStr = getHttpRequest().getParameter("actionPage");
        String aggrigateFunIdStr = getHttpRequest().getParameter("aggrigateFunId");
        String fieldIdStr = getHttpRequest().getParameter("fieldId");
        String jqlStr = getHttpRequest().getParameter("jql");


        ApplicationUser loggedInUser = getLoggedInUser();
        String modifiedBy = loggedInUser.getKey();
        try {
            ObjectiveKeyResult okr = new ObjectiveKeyResult();
            long objectiveId = NumberUtils.toLong(objectiveIdStr);

            Long okrId = null;
            if (!StringUtils.isBlank(okrIdStr)) {
                okrId = NumberUtils.toLong(okrIdStr);
            }
            Long itemId = null;
            if (!StringUtils.isBlank(itemIdStr)) {
                itemId = NumberUtils.toLong(itemIdStr);
            }

            Integer actionPage = -1;
            if (!StringUtils.isBlank(actionPageStr)) {
                actionPage = NumberUtils.toInt(actionPageStr);
            }
            Integer aggrigateFunId = null;
            if (!StringUtils.isBlank(aggrigateFunIdStr)) {
                aggrigateFunId = NumberUtils.toInt(aggrigateFunIdStr);
            }
            boolean featureEnabled = Boolean.parseBoolean(settingsService.get("okr_enabled"));
            if (!featureEnabled) {
                addErrorMessage(i18n.getText("upraise.features.not.available"));
            }

            if (okrId != null) {
                okr = objectiveService.retrieveObjectiveKeyResult(okrId);
                if (okr == null) {
                    addErrorMessage(i18n.getText("upraise.cant.update.unknown.kr"));
                } else if (Boolean.TRUE.equals(okr.getIsDeleted())) {
                    addErrorMessage(i18n.getText("upraise.cant.update.deleted.kr"));
                }
            } else {
                addErrorMessage(i18n.getText("upraise.cant.update.unknown.kr"));
            }

            if (aggrigateFunId == null) {
                addError("select-aggregate-function", i18n.getText("upraise.this.field.required"));
            } else if(!aggrigateFunId.equals(Constants.KR_AGGREGATE_FUNCION_COUNT) && StringUtils.isBlank(fieldIdStr)) {
                addError("upraise-kr-progress-custom-field", i18n.getText("upraise.this.field.required"));
            }
            if (StringUtils.isBlank(jqlStr)) {
                addError("upraise-issue-search", i18n.getText("upraise.this.field.required"));
            }
            if (invalidInput()) {
                setErrors();
                return null;
            }

            List<ObjectiveKRProgressConfig> itemList = new ArrayList<ObjectiveKRProgressConfig>();

            if (itemId != null) {
                ObjectiveKRProgressConfig okrprogConfig = objectiveService.retrieveObjectiveKRProgressConfig(itemId);
                okrprogConfig.setAggrFunction(aggrigateFunId);
                okrprogConfig.setField(fieldIdStr);
                okrprogConfig.setJql(jqlStr);
                okrprogConfig.setObjectiveKeyResult(okr);
                ObjectiveKRProgressConfig upDatedProgressConfig = objectiveService.updateObjectiveKRProgressConfig(okrprogConfig, modifiedBy);
                itemList.add(upDatedProgressConfig);
                okr.setObjectiveKRProgressConfig(itemList);
                if (okr != null) {
                    scheduleMetricKrProgressJob(okr.getID(), true);
                }
            } else {
                ObjectiveKRProgressConfig okrprogConfig = new ObjectiveKRProgressConfig(okr, aggrigateFunId, fieldIdStr, jqlStr, modifiedBy, modifiedBy);
                ObjectiveKRProgressConfig createdConfig = objectiveService.createObjectiveKRProgressConfig(okrprogConfig);
                okr.setProgressCalMode(1);
                okr.setProgressCalFormula(createdConfig.getID().toString());
                okr = objectiveService.updateObjectiveKeyResult(okr);
                itemList.add(createdConfig);
                okr.setObjectiveKRProgressConfig(itemList);
                scheduleMetricKrProgressJob(okr.getID(), true);
            }

            if (actionPage.equals(3)) {
                objective = objectiveService.retrieveObjective(objectiveId);
                result = createDetailsPageHtml(loggedInUser, result, objective);
            } else if (actionPage.equals(10)) {
                result = createKRDetailsPageHtml(loggedInUser, result, okr);
            }
            result.put("successMessage", i18n.getText("upraise.okr.progress.config.updated.successfully"));
            result.put("status", "success");

        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.save.okr.progress.config"), e);
            errors.put(i18n.getText("upraise.failed.to.save.okr.progress.config"));
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(fieldErrors.size() > 0){
            result.put("errors", (Object) fieldErrors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(errors.length() > 0){
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

	@RequiresXsrfCheck
	public String doDeleteKrProgressConfig() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		Map<String, String> fieldErrors = new HashMap<String, String>();
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
			return null;
		String itemIdStr = getHttpRequest().getParameter("itemId");
		String okrIdStr = getHttpRequest().getParameter("okrId");
		String actionPageStr = getHttpRequest().getParameter("actionPage");
		String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
		ApplicationUser loggedInUser = getLoggedInUser();
		try {
			long objectiveId = NumberUtils.toLong(objectiveIdStr);
			Long okrId = null;
			if (!StringUtils.isBlank(okrIdStr))
				okrId = NumberUtils.toLong(okrIdStr);
			Long itemId = null;
			if (!StringUtils.isBlank(itemIdStr))
				itemId = NumberUtils.toLong(itemIdStr);
			Integer actionPage = -1;
			if (!StringUtils.isBlank(actionPageStr))
				actionPage = NumberUtils.toInt(actionPageStr);
			ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(okrId);
			if (itemId != null) {
				ObjectiveKRProgressConfig okrprogConfig = objectiveService.retrieveObjectiveKRProgressConfig(itemId);
				okrprogConfig.setObjectiveKeyResult(okr);
				objectiveService.deleteObjectiveKRProgressConfig(okrprogConfig);
				okr.setProgressCalMode(2);
				okr.setProgressCalFormula("");
				okr = objectiveService.updateObjectiveKeyResult(okr);
			}
			if (actionPage.equals(3)) {
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			} else if (actionPage.equals(10))
				result = createKRDetailsPageHtml(loggedInUser, result, okr);
			result.put("successMessage", i18n.getText("upraise.okr.progress.config.deleted.successfully"));
			result.put("status", "success");
		} catch (Throwable e) {
			log.error(i18n.getText("upraise.failed.to.delete.okr.progress.config"), e);
			errors.put(i18n.getText("upraise.failed.to.delete.okr.progress.config"));
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		if (fieldErrors.size() > 0) {
			result.put("errors", (Object) fieldErrors);
			getHttpResponse().setStatus(400);
		}
		if (errors.length() > 0) {
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	@SuppressWarnings("deprecation")
	public String doGetField() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		try {
			String id = getHttpRequest().getParameter("id");
			Field field = fieldManager.getField(id);
			if (field != null) {
				JSONObject json = new JSONObject();
				json.put("text", field.getName());
				json.put("id", field.getId());
				result.put("data", json);
			}
		} catch (Exception e) {
			result.put("stackTrace", Util.getStackTraceString(e));
			log.error("Error while retrieving field");
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	private Map<String, List<Objective>> getByStatus(List<Objective> objectives) {
		Map<String, List<Objective>> objMap = new HashMap<String, List<Objective>>();
		List<Objective> readyObj = new ArrayList<Objective>();
		List<Objective> inProgressObj = new ArrayList<Objective>();
		List<Objective> openObj = new ArrayList<Objective>();
		List<Objective> completeObj = new ArrayList<Objective>();
		List<Objective> defferObj = new ArrayList<Objective>();
		List<Objective> readyForGradingObj = new ArrayList<Objective>();
		List<Objective> carriedForwardObj = new ArrayList<Objective>();
		List<Objective> readyToCloseObj = new ArrayList<Objective>();
		for (Objective companyObjective : objectives)
			switch (companyObjective.getStatus()) {
			case Constants.OBJECTIVE_STATUS_READY:
				readyObj.add(companyObjective);
				break;
			case Constants.OBJECTIVE_STATUS_IN_PROGRESS:
				inProgressObj.add(companyObjective);
				break;
			case Constants.OBJECTIVE_STATUS_OPEN:
				openObj.add(companyObjective);
				break;
			case Constants.OBJECTIVE_STATUS_COMPLETED:
				completeObj.add(companyObjective);
				break;
			case Constants.OBJECTIVE_STATUS_DEFERRED:
				defferObj.add(companyObjective);
				break;
			case Constants.OBJECTIVE_STATUS_READY_FOR_GRADING:
				readyForGradingObj.add(companyObjective);
				break;
			case Constants.OBJECTIVE_STATUS_CARRIED_FORWARD:
				carriedForwardObj.add(companyObjective);
				break;
			case Constants.OBJECTIVE_STATUS_READY_TO_CLOSE:
				readyToCloseObj.add(companyObjective);
				break;
			}
		objMap.put("readyObj", readyObj);
		objMap.put("inProgressObj", inProgressObj);
		objMap.put("openObj", openObj);
		objMap.put("completeObj", completeObj);
		objMap.put("defferObj", defferObj);
		objMap.put("readyForGradingObj", readyForGradingObj);
		objMap.put("readyToCloseObj", readyToCloseObj);
		objMap.put("carriedForwardObj", carriedForwardObj);
		return objMap;
	}

	public String doGetSelectedLevel() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();
		try {
			int level = NumberUtils.toInt(getHttpRequest().getParameter("level"));
			long teamId = NumberUtils.toLong(getHttpRequest().getParameter("teamId"));
			long teamType = NumberUtils.toLong(getHttpRequest().getParameter("teamType"));
			boolean isAddObj = Boolean.valueOf(getHttpRequest().getParameter("isAddObj"));

			if (level == 1) {
				result.put("id", 1);
				result.put("text", settingsService.get("OKR_TYPE_COMPANY_NAME"));
			} else if (level == 2) {
				result.put("id", 2);
				result.put("text", settingsService.get("OKR_TYPE_TEAM_NAME"));
				if (isTeamTypeAsObjLevelEnabled()) {
					Label label = labelService.findById(teamType);
					if (label != null)
						if (label.getType().intValue() == 1)
							if (!isAddObj || labelService.isTeamLevelUsed(label.getId(),
							        isAddObj)) {
								result.put("text", label.getName());
								result.put("teamType", label.getId());
							}
					Team team = teamService.getByIdLighter(teamId);
					if (team != null && team.getLevel() != null)
						if (!isAddObj || team.getIsActive()) {
							result.put("text", team.getLevel().getName());
							result.put("teamType", team.getLevel().getId());
						}
					if (!result.has("teamType") && !teamService.isTeamWithoutTypePresent(isAddObj)) {
						List<Label> teamTypes = labelService.getTeamLevelsInUse(isAddObj);
						if (teamTypes != null && teamTypes.size() > 0) {
							Label first = teamTypes.get(0);
							result.put("text", first.getName());
							result.put("teamType", first.getId());
						}
					}
				}
			} else if (level == 3) {
				result.put("id", 3);
				result.put("text", settingsService.get("OKR_TYPE_INDIVIDUAL_NAME"));
			}
		} catch (Exception e) {
			log.error("Error in doGetSelectedLevel", e);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	public String doGetObjectiveLevels() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONArray results = new JSONArray();
		try {
			String query = getHttpRequest().getParameter("query");
			query = StringUtils.isBlank(query) ? "" : query;
			boolean isAddObj = Boolean.valueOf(getHttpRequest().getParameter("isAddObj"));
			int parentObjType = NumberUtils.toInt(getHttpRequest().getParameter("parentObjType"));
			String alignmentAction = getHttpRequest().getParameter("alignmentAction");
			boolean isChangeType = Boolean.valueOf(getHttpRequest().getParameter("isChangeType"));
			int excludeLevel = NumberUtils.toInt(getHttpRequest().getParameter("excludeLevel"));
			boolean showCompanyLevel = true;
			boolean showTeamLevel = true;
			boolean showIndividualLevel = true;
			if (isAddObj) {
				ApplicationUser loggedInUser = getLoggedInUser();
				User user = userService.findByUsername(null, loggedInUser.getKey());
				showCompanyLevel = isOkrTypeCompanyEnabled()
				        && OkrPermission.hasCreateCompanyObjective(user);
				showTeamLevel = isOkrTypeTeamEnabled()
				        && OkrPermission.hasCreateTeamObjective(user);
				showIndividualLevel = isOkrTypeIndividualEnabled()
				        && OkrPermission.hasCreateIndividualObjective(user);
				if ("contributesTo".equalsIgnoreCase(alignmentAction)) {
					if (parentObjType == 1) {
						showTeamLevel = false;
						showIndividualLevel = false;
					} else if (parentObjType == 2)
						showIndividualLevel = false;
				} else if ("dependsOn".equalsIgnoreCase(alignmentAction))
					if (parentObjType == 3) {
						showTeamLevel = false;
						showCompanyLevel = false;
					} else if (parentObjType == 2)
						showCompanyLevel = false;

			} else {
				setOkrTypeCompanyPresent(objectiveService.totalObjectives(1) > 0);
				setOkrTypeTeamPresent(objectiveService.totalObjectives(2) > 0);
				setOkrTypeIndividualPresent(objectiveService.totalObjectives(3) > 0);

				showCompanyLevel = isOkrTypeCompanyEnabled() || isOkrTypeCompanyPresent();
				showTeamLevel = isOkrTypeTeamEnabled() || isOkrTypeTeamPresent();
				showIndividualLevel = isOkrTypeIndividualEnabled() || isOkrTypeIndividualPresent();
				if ("contributesTo".equalsIgnoreCase(alignmentAction)) {
					if (parentObjType == 1) {
						showCompanyLevel = true;
						showTeamLevel = false;
						showIndividualLevel = false;
					} else if (parentObjType == 2) {
						showCompanyLevel = true;
						showTeamLevel = true;
						showIndividualLevel = false;
					} else if (parentObjType == 3) {
						showTeamLevel = true;
						showIndividualLevel = true;
						showCompanyLevel = true;
					}
				} else if ("dependsOn".equalsIgnoreCase(alignmentAction)) {
					if (parentObjType == 3) {
						showTeamLevel = false;
						showIndividualLevel = true;
						showCompanyLevel = false;
					} else if (parentObjType == 2) {
						showTeamLevel = true;
						showIndividualLevel = true;
						showCompanyLevel = false;
					} else if (parentObjType == 1) {
						showTeamLevel = true;
						showIndividualLevel = true;
						showCompanyLevel = true;
					}
				}
			}
			if (showCompanyLevel) {
				if (getOkrTypeCompanyName().toLowerCase().contains(query.toLowerCase())) {
					if (1 != excludeLevel) {
						JSONObject obj = new JSONObject();
						obj.put("id", 1);
						obj.put("text", getOkrTypeCompanyName());
						results.put(obj);
					}
				}
			}
			if (showTeamLevel) {
				if (getOkrTypeTeamName().toLowerCase().contains(query.toLowerCase()))
					if (2 != excludeLevel) {
						boolean flag = true;
						if (isTeamTypeAsObjLevelEnabled())
							flag = teamService.isTeamWithoutTypePresent(isAddObj);
						if (flag) {
							JSONObject obj = new JSONObject();
							obj.put("id", 2);
							obj.put("text", getOkrTypeTeamName());
							results.put(obj);
						}
					}
				if (isTeamTypeAsObjLevelEnabled() && !isChangeType) {
					List<Label> teamTypes = labelService.getTeamLevelsInUse(isAddObj);
					Iterator<Label> iter = emptyIfNull(teamTypes).iterator();
					while (iter.hasNext()) {
						Label type = iter.next();
						if (type.getName().toLowerCase().contains(query.toLowerCase())) {
							JSONObject obj = new JSONObject();
							obj.put("id", 2);
							obj.put("text", type.getName());
							obj.put("teamType", type.getId());
							results.put(obj);
						}
					}
				}
			}
			if (showIndividualLevel) {
				if (getOkrTypeIndividualName().toLowerCase().contains(query.toLowerCase()))
					if (3 != excludeLevel) {
						JSONObject obj = new JSONObject();
						obj.put("id", 3);
						obj.put("text", getOkrTypeIndividualName());
						results.put(obj);
					}
			}
		} catch (Exception e) {
			log.error("Error in doGetObjectiveLevels", e);
		}
		getHttpResponse().getWriter().print(results.toString());
		return null;
	}

	public String doSuggestKeyResults() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONObject results = new JSONObject();
		try {
			ApplicationUser loggedInUser = getLoggedInUser();
			String query = getHttpRequest().getParameter("query");
			int maxResults = NumberUtils.toInt(getHttpRequest().getParameter("maxResults"), 25);
			KeyResultFilter filter = new KeyResultFilter();
			filter.setSearchBy(query);
			filter.setPage(1);
			filter.setPageSize(maxResults);
			filter.setLoggedInUser(loggedInUser.getKey());
			KRSearchResult result = objectiveService.findKeyResults(filter);
			helper.setKrOwnerDetails(
					result.getResults().toArray(new ObjectiveKeyResult[result.getResults().size()]));
			JSONArray array = new JSONArray();
			for (ObjectiveKeyResult kr : result.getResults())
				array.put(kr.toJson());
			results.put("results", array);
		} catch (Exception e) {
			log.error("Error in doSuggestKeyResults", e);
		}
		getHttpResponse().getWriter().print(results.toString());
		return null;
	}

	public String doSuggestObjectives() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ObjectNode results = jsonNodeFactory.objectNode();		
		try {
			String query = getHttpRequest().getParameter("query");
			int maxResults = NumberUtils.toInt(getHttpRequest().getParameter("maxResults"), 25);
			int type = NumberUtils.toInt(getHttpRequest().getParameter("type"));
			long selObjId = NumberUtils.toLong(getHttpRequest().getParameter("objectiveId"));
			String selTeam = getHttpRequest().getParameter("teams");
			String statusFilterStr = getHttpRequest().getParameter("applyStatusFilter");
			String statuses = getHttpRequest().getParameter("statuses");
			String unit = getHttpRequest().getParameter("unit");
			Boolean checkUnit = Boolean.valueOf(getHttpRequest().getParameter("checkUnit"));
			ApplicationUser loggedInUser = getLoggedInUser();
			ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
			filter.setPage(1);
			filter.setPageSize(maxResults);
			filter.setSearchBy(query);
			filter.setUnits(Util.splitToInt(unit, ","));
			filter.setCheckUnit(checkUnit);
			if (type == 0)
				filter.setTypes(new int[] {1, 2, 3});
			else if ("contributesTo".equalsIgnoreCase(getHttpRequest().getParameter("pickerFor"))) {
				statuses = "0,1,2,5,7";
				if (type == 1)
					filter.setTypes(new int[] {1});
				else if (type == 2)
					filter.setTypes(new int[] {1, 2});
				else if (type == 3)
					filter.setTypes(new int[] {1, 2, 3});
			} else
				filter.setTypes(new int[] {type});
			filter.setLoggedInUser(loggedInUser.getKey());
			if (selObjId > 0)
				filter.setExcludedObjectives(new long[] {selObjId});
			if (StringUtils.isNotBlank(selTeam)) {
				long[] teamIds = Util.splitToLong(selTeam, ",");
				filter.setTeamIds(teamIds);
			}
			if (StringUtils.isNotBlank(statusFilterStr)) {
				boolean statusFilter = Boolean.parseBoolean(statusFilterStr);
				filter.setApplyStatusFilter(statusFilter);
			}
			if (StringUtils.isNotBlank(statuses)) {
				String[] statusesArray = statuses.split(",");
				filter.setStatuses(statusesArray);
			}				
			filter.setTransformLighterObject(true);
			ObjectiveSearchResult searchResults = objectiveService.findAllObjectives(null, filter);
			helper.setOwnerDetails(false, searchResults.getObjectives().toArray(
					new Objective[searchResults.getObjectives().size()]));
			results.put("results", Util.getObjectivesJson(searchResults.getObjectives()));
		} catch (Exception e) {
			log.error("Error in doSuggestObjectives() ", e);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(results.toString());
		return null;
	}
	
	public String doFindObjectiveById() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ObjectNode results = jsonNodeFactory.objectNode();		
		try {
			Long objId = NumberUtils.toLong(getHttpRequest().getParameter("id"));
			Objective objective = objectiveService.retrieveOnlyObjectiveEntity(objId);
			List<Objective> objectives = new ArrayList<Objective>();
			objectives.add(objective);
			if (objective.getOwner() != null) {
				ApplicationUser loggedInUser = getLoggedInUser();
				UserDetails ownerUserDetails = userService.findJiraUser(loggedInUser,
				        objective.getOwner());
				objective.setOwnerDetails(ownerUserDetails);
			}
			results.put("results", Util.getObjectivesJson(objectives));
		} catch (Exception e) {
			log.error("Error in doFindObjectiveById() ", e);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(results.toString());
		return null;
	}
	
	public String doFindKRById() throws Exception {
		JSONObject result = new JSONObject();
		try {
			Long krId = NumberUtils.toLong(getHttpRequest().getParameter("id"));
			ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(krId);
			if (kr.getOwner() != null) {
				ApplicationUser loggedInUser = getLoggedInUser();
				UserDetails ownerUserDetails = userService.findJiraUser(loggedInUser,
				        kr.getOwner());
				
				kr.setOwnerDetails(ownerUserDetails);
			}
			result.put("result", kr.toJson());
		} catch (Exception e) {
			log.error("Error in doFindKRById() ", e);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

    /**
     * Answers an AJAX check with JSON. On a normal run it sets success true and a canContribute
     * flag, plus a localized message when the service refuses. Any Throwable gives status 400 with
     * errorMessages and a stack trace but no success key. It returns null because the JSON body is
     * the whole response.
     */
    public String doCanContributeTo() throws Exception {
        JSONObject result = new JSONObject();
        try {
            // NumberUtils.toLong turns missing or non-numeric parameters into 0 instead of
            // throwing, so bad input reaches the service as id 0.
            long objId = NumberUtils.toLong(getHttpRequest().getParameter("childObjectiveId"));
            long parentObjId = NumberUtils.toLong(getHttpRequest().getParameter("parentObjectiveId"));

            // A blank or null handle means the contribution is allowed; anything else is used as
            // an i18n key for the error message.
            String errorHandle = objectiveService.canContributeTo(objId, parentObjId);
            result.put("success", true);
            if (StringUtils.isNotBlank(errorHandle)) {
                result.put("canContribute", false);
                JSONArray errors = new JSONArray();
                errors.put(i18n.getText(errorHandle));
                result.put("errorMessages", errors);
            } else {
                result.put("canContribute", true);
            }
        } catch (Throwable e) {
            log.error("Error while checking if selected objective can contribute to other objective", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.contribution.cannot.add"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            // The error JSON is still printed below, after the status has been set to 400.
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }       
        getHttpResponse().setContentType("application/json");
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }
    /**
     * Endpoint for the alignment form. The XSRF check rejects requests without a valid token
     * before this body runs.
     */
    @RequiresXsrfCheck
    public String doSaveObjectiveAlignment() throws Exception {
        setPage("objectivedetailsview");
        // When the license is invalid the checker writes its own JSON error, and the action
        // returns without touching any objective.
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
            return null;
        HttpServletRequest request = getHttpRequest();
        long objectiveId = NumberUtils.toLong(request.getParameter("objectiveId"));
        long selectedObjectiveId = NumberUtils.toLong(request.getParameter("selectedObjectiveId"));
        String actionType = request.getParameter("alignedObjectiveAction");
        // Weightage defaults to 5 when the parameter is missing or cannot be parsed.
        Integer weightage = NumberUtils.toInt(request.getParameter("weightage"), 5);
        // Form saves are never in dialog mode, so the created-objective and align-with ids are 0
        // and the dialog-only messages are skipped.
        return saveObjectiveAlignment(objectiveId, selectedObjectiveId, actionType, weightage, false, request, 0, 0);
    }
    /**
     * Validates and saves one alignment link, then returns the refreshed details HTML in the JSON
     * result. Each failed gate sets status 400, prints its own JSON and returns at once. When
     * addObjDialog is true the caller has just created objective createdObjId, and every failure
     * also adds an alignError saying the objective was created but not aligned. Any Throwable ends
     * in a generic save-failure response.
     */
    public String saveObjectiveAlignment(long objectiveId, long selectedObjectiveId, String actionType, 
            Integer weightage, boolean addObjDialog, HttpServletRequest request, long createdObjId,  long alignWith) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        try {
            User loggedInUpraiseUser = getLoggedInUpraiseUser();
            objective = this.objectiveService.retrieveOnlyObjectiveEntity(objectiveId);

            // Built before any check because every failure path in dialog mode puts this link to
            // the newly created objective into its message.
            String objLink = "<a href='"+request.getContextPath()+"/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID="+createdObjId+"'>OBJ-"+createdObjId+"</a>";
            // A soft-deleted objective is refused the same way as one that does not exist.
            if (objective == null || objective.getIsDeleted()) {
                errors.put(i18n.getText("upraise.cant.update.deleted.objective"));
                result.put("errorMessages", errors);
                if (addObjDialog) {
                    result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                }
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
         
            // Looks the user up again by username to get the User that the edit-permission check
            // takes.
            User loggedInUser = userService.findByUsername(null, loggedInUpraiseUser.getUsername());
            if (!OkrPermission.hasEditObjectivePerm(loggedInUser, objective)) {
                errors.put(i18n.getText("upraise.cant.align.objective.permission"));
                result.put("errorMessages", errors);
                if (addObjDialog) {
                    result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                }
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
            ApplicationUser loggedInUser1 = getLoggedInUser();
            String creator = loggedInUser1.getKey();
            String modifiedBy = loggedInUser1.getKey();
            
            // The error array is replaced so the view-permission message is the only one sent. The
            // wording depends on direction: under contributesTo the current objective is the
            // child, otherwise it is the parent.
            if (!objective.hasViewObjectivePermission(loggedInUpraiseUser)) {
                errors = new JSONArray();
                // If the alignedObjectiveAction parameter is missing, actionType is null here and
                // equals throws, so the outer catch sends the generic save-failure response.
                if (actionType.equals("contributesTo")) {
                    errors.put(i18n.getText("upraise.no.access.to.child.objective"));
                } else {
                    errors.put(i18n.getText("upraise.no.access.to.parent.objective"));
                }
                result.put("errorMessages", errors);
                if (addObjDialog) {
                    result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                }
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
            Objective selected = objectiveService.retrieveOnlyObjectiveEntity(selectedObjectiveId);
            // When the selected id matches no objective this view check is skipped; only an
            // objective that is found and not viewable stops the save.
            if (selected != null && !selected.hasViewObjectivePermission(loggedInUpraiseUser)) {
                errors = new JSONArray();
                // The messages are swapped compared with the check above, because here the
                // selected objective plays the other role.
                if (actionType.equals("contributesTo")) {
                    errors.put(i18n.getText("upraise.no.access.to.parent.objective"));
                } else {
                    errors.put(i18n.getText("upraise.no.access.to.child.objective"));
                }
                result.put("errorMessages", errors);
                if (addObjDialog) {
                    result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                }
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
            
            Long linkedId = null;
            Long sourceId = null;
            
            // For contributesTo, the current objective is the linked (child) side and the selected
            // one is the source (parent). For example, objective 10 contributing to 20 gives
            // source 20 and linked 10, checked as canContributeTo(10, 20).
            if (actionType.equals("contributesTo")) {
                linkedId = objective.getID();
                sourceId = selectedObjectiveId;
                String errorMsg = objectiveService.canContributeTo(linkedId, sourceId);
                if (StringUtils.isNotBlank(errorMsg)) {
                    errors = new JSONArray();
                    errors.put(i18n.getText(errorMsg));
                    result.put("errorMessages", errors);
                    if (addObjDialog) {
                        result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                    }
                    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }
            } else if (actionType.equals("dependsOn")) {
                sourceId = objective.getID();
                linkedId = selectedObjectiveId;
                String errorMsg = objectiveService.canContributeTo(linkedId, sourceId);
                if (StringUtils.isNotBlank(errorMsg)) {
                    errors = new JSONArray();
                    errors.put(i18n.getText(errorMsg));
                    result.put("errorMessages", errors);
                    if (addObjDialog) {
                        result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                    }
                    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }
            }

            
            // Creator and modifier are both the logged-in Jira user's key. Source and linked ids
            // come from the direction chosen above.
            ObjectiveLink link = new ObjectiveLink(
                    null, creator, null, modifiedBy, null, null,
                    2, sourceId, linkedId, null, null
                   );
            link.setWeightage(weightage);
            objectiveService.createObjectiveLink(link, objective.getID());

            // Reloaded after the link is created so the update below writes the current state with
            // the new modifier. The full retrieveObjective call that follows gives the details
            // renderer a completely loaded objective.
            objective = this.objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
            objective.setModifiedBy(modifiedBy);
            objectiveService.updateObjective(objective);
            objective = objectiveService.retrieveObjective(objective.getID());
            // The result is replaced by what createDetailsPageHtml returns, so the status and
            // message keys are added to that returned object.
            result = createDetailsPageHtml(loggedInUser1, result, objective);
            result.put("status", "success");
            if (addObjDialog) {
                // In dialog mode the success message links both the new objective and the one it
                // was aligned with.
                String objAlignLink = "<a href='"+request.getContextPath()+"/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID="+alignWith+"'>OBJ-"+alignWith+"</a>";
                result.put("successMessage", i18n.getText("upraise.obj.added.success.message.with.alignment", new Serializable[]{objLink, objAlignLink}));
            } else {
                result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
            }
        } catch (Throwable e) {
            // The failure message goes to the same errors array as any earlier message, and the
            // stack trace is sent to the client along with it.
            log.error(i18n.getText("upraise.failed.to.save.alignment"), e);
            errors.put(i18n.getText("upraise.failed.to.save.alignment"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }       
        // The single print for both success and caught failures; the early-return paths have
        // already printed their own JSON.
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public ObjectiveSearchFilter getFilter() {
        return filter;
    }

    public void setFilter(ObjectiveSearchFilter filter) {
        this.filter = filter;
    }

    
    public ObjectiveTreeSearchFilter getTreefilter() {
        return treefilter;
    }

    public void setTreefilter(ObjectiveTreeSearchFilter treefilter) {
        this.treefilter = treefilter;
    }
    /**
     * Returns one page of the objectives the user reviews, as JSON, together with paginator HTML.
     * The content type is set before the license check so the checker's error is also sent as
     * JSON. Results are filtered by owner, cycle, status and date range, with 10 objectives per
     * page.
     */
    public String doRevieweeObjectives() throws Exception {
        getHttpResponse().setContentType("application/json");
        JSONObject result = new JSONObject();
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
            return null;
        try {
            ApplicationUser loggedInUser = getLoggedInUser();
            String loggedInUserKey = loggedInUser.getKey();
            HttpServletRequest request = getHttpRequest();
            String pageStr = request.getParameter("page");
            String ownersCsv = request.getParameter("owner");
            String cycleIdCsv = request.getParameter("cycle");
            String[] statuses = request.getParameterValues("status");
            String statusesCsv = null;
            // Repeated status parameters are joined into one CSV; for example status=3&status=5
            // becomes "3,5". With none given, a fixed default status list is used.
            if(statuses != null && statuses.length>0){
                statusesCsv = StringUtils.join(statuses, ",");
            }else{
                statusesCsv = "3,5,6,4,7";
            }
            String fromDateStr = request.getParameter("fromdate");
            String toDateStr = request.getParameter("todate");               

            // Only the logged-in key, page, owners, cycles, statuses and date range are passed to
            // buildFilter. The other positions are null, and the last argument is 0.
            ObjectiveSearchFilter filter = Util.buildFilter(loggedInUserKey, null, pageStr, null, null, null, null, ownersCsv, cycleIdCsv, null, null, null, null, statusesCsv, fromDateStr, toDateStr, null, 0);
            filter.setPageSize(10);
           ObjectiveSearchResult filturedResult = objectiveService.findAllObjectives(null, filter);
           JSONArray objectives = new JSONArray();
            // emptyIfNull lets an empty or null objective list give an empty JSON array instead of
            // an exception.
            for (Objective objective : emptyIfNull(filturedResult.getObjectives())) {
                ObjectNode node = objective.toJsonObject();
                node.put("progressColor", objective.getConfidenceStatus().getColorCode());
                node.put("cycle", objective.getObjectiveCycle().getTitle());
                String iconTitle = "";
                // Type 1 uses the company name, 2 the team name and 3 the individual name as
                // label. Any other type leaves the title empty.
                if (objective.getType().intValue() == 1) {
                    iconTitle = getOkrTypeCompanyName() + " " + i18n.getText("upraise.okrs.text");
                } else if (objective.getType().intValue() == 2) {
                    iconTitle = getOkrTypeTeamName() + " " + i18n.getText("upraise.okrs.text");
                    if (objective.getTeam() != null) {
                        // When team types act as objective levels and the team has a level, the
                        // level name replaces the team-type prefix. The team name is always
                        // appended, giving "<level> <okrs text> - <team>".
                        if (isTeamTypeAsObjLevelEnabled() && objective.getTeam().getLevel() != null) {
                            iconTitle = objective.getTeam().getLevel().getName() + " " + i18n.getText("upraise.okrs.text");
                        }
                        iconTitle = iconTitle + " - " + objective.getTeam().getName();
                    }
                } else if (objective.getType().intValue() == 3) {
                    iconTitle = getOkrTypeIndividualName() + " " + i18n.getText("upraise.okrs.text");
                }
                node.put("iconTitle", iconTitle);
                objectives.put(node);
            } 
            Map<String, Object> context = new HashMap<String, Object>();
            StringWriter writer = new StringWriter();
            context.put("showTitle", true);
            context.put("i18n", i18n);
            context.put("entityPrefix", i18n.getText("upraise.main.dashboard.objectives"));
            context.put("filturedResult", filturedResult);
            // The template gets the whole search result so it can draw page controls from it; its
            // output goes into paginatorHtml.
            templateRenderer.render("/templates/upraise/common/profile_paginator.vm", context, writer);
            String paginatorHtml = writer.toString();
            result.put("paginatorHtml", paginatorHtml);
            result.put("objectives", objectives);
            result.put("status", "success");
            getHttpResponse().getWriter().print(result);
        } catch (Exception e) {
            log.error("Exception in doRevieweeObjectives()", e);
            JSONObject error = new JSONObject();
            JSONArray errorMessages = new JSONArray();
            errorMessages.put("Exception in doRevieweeObjectives() while retrieving team members objectives.");
            error.put("errorMessages", errorMessages);
            error.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            getHttpResponse().getWriter().print(error.toString());
        }
        return null;
    }
    /**
     * Sets up the page state that the objectives page renders from. Type 4 builds the hierarchy
     * tree filter. Every other type picks the list filter JSON, the view filter and the flags for
     * which OKR types exist. Both branches record the logged-in user details, the type and the
     * HR-admin flag.
     */
    private void setInitialObjectives(int type) throws Exception {
        ApplicationUser loggedInUser = getLoggedInUser();
        String loggedInUserKey = loggedInUser.getKey();
        setLoggedInUserDetails(userService.findJiraUser(loggedInUser, loggedInUserKey));
        setObjType(type);
        if (type == 4) { // tree representation
            HttpServletRequest request = getHttpRequest();
            
            String fromurl = getHttpRequest().getParameter("fromurl");
            String statuses = request.getParameter("statuses");
            String cyclesIds = request.getParameter("cyclesIds");
            boolean showOkr = Boolean.parseBoolean(request.getParameter("showOkr"));
            boolean setChildren = Boolean.parseBoolean(request.getParameter("setChildren"));
            boolean showActions = Boolean.parseBoolean(request.getParameter("showActions"));
            boolean showContainedIssues = Boolean.parseBoolean(request.getParameter("showContainedIssues"));
            boolean showSubTasks = Boolean.parseBoolean(request.getParameter("showSubTasks"));
            String searchBy = request.getParameter("searchBy");
            String searchEntity = request.getParameter("searchEntity");
            long objectiveId = 0;
            long teamId = 0;
            int unitId = 0;
            String owner = null;
            // searchBy decides which single criterion searchEntity fills. Any other value,
            // including a missing one, treats it as an objective id. Unparseable numbers become 0.
            if ("owner".equals(searchBy)) {
                owner = searchEntity;
            } else if ("team".equals(searchBy)) {
                teamId = NumberUtils.toLong(searchEntity);
            } else if ("unit".equals(searchBy)) {
                unitId = NumberUtils.toInt(searchEntity);
            } else {
                objectiveId = NumberUtils.toLong(searchEntity);
            }
            // Only an explicit fromurl=true builds the tree filter from the request. Otherwise the
            // user's default hierarchy filter JSON is read. If there is none, treefilter keeps its
            // current value.
            if ("true".equals(fromurl)) {
                treefilter = new ObjectiveTreeSearchFilter(statuses, objectiveId, showOkr, setChildren, cyclesIds, showActions, showContainedIssues, showSubTasks, searchBy, teamId, owner, unitId);
            } else {
                StoredFilter storedFilter = filterService.getDefaultFilter(loggedInUserKey, "OBJ_HIERARCHY");
                if (storedFilter != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    treefilter = mapper.readValue(storedFilter.getFilterJson(), ObjectiveTreeSearchFilter.class);
                }
            }
            // Applies to both sources: when multiple units are not supported, a unit search is
            // turned back into an objective search with no unit.
            if (!isSupportMultipleUnits() && treefilter != null && "unit".equals(treefilter.getSearchBy())) {
                treefilter.setSearchBy("objective");
                treefilter.setUnitId(0);
            }
            
        } else {
            
            String labelId = getHttpRequest().getParameter("labelId");
            // Starts from the built-in all-objectives filter: id 0, not editable, marked as
            // system. The branches below replace it in order of priority.
            setStoredFilterId(0);
            ObjectMapper mapper = new ObjectMapper();
            ObjectiveSearchFilter all = new ObjectiveSearchFilter();
            all.setLoggedInUser(loggedInUser.getKey());
            all.setPageSize(Constants.DEFAULT_ALL_OBJ_PAGE_SIZE);
            all.setSortBy("CREATED");
            all.setSortOrder("ASC");
            String json = mapper.writeValueAsString(all); // all objectives
            setFilterEditable(false);
            setIsSystem(true);
            // A positive labelId wins over everything else; it keeps the all-objectives settings
            // and only narrows by that label.
            if (StringUtils.isNotBlank(labelId) && NumberUtils.toInt(labelId) > 0) {
                all.setLabels(new String[]{labelId});
                json = mapper.writeValueAsString(all);
            } else {
                User loggedIn = userService.findByUsername(null, loggedInUserKey);
                String filterIdStr = getHttpRequest().getParameter("filterId");
                int filterId = NumberUtils.toInt(filterIdStr);
                boolean checkFromCookies = true;
                // An explicit filter id is used only if the filter exists, is of OBJECTIVE type
                // and is shared with the user. If not, control falls through to the cookie lookup.
                if (filterId > 0) {
                    StoredFilter storedFilter = filterService.findById(filterId);
                    if (storedFilter != null && "OBJECTIVE".equals(storedFilter.getType()) && storedFilter.isShared(loggedIn)) {
                        storedFilterId = storedFilter.getId();
                        json = storedFilter.getFilterJson();
                        setFilterEditable(loggedInUserKey.equals(storedFilter.getUser()));
                        setIsSystem(false);
                        checkFromCookies = false;
                    }
                } else if (StringUtils.isBlank(filterIdStr)) {
                    StoredFilter storedFilter = filterService.getDefaultFilter(loggedInUserKey, "OBJECTIVE");
                    if (storedFilter != null) {
                        storedFilterId = storedFilter.getId();
                        json = storedFilter.getFilterJson();
                        // A stored filter is editable only by the user who owns it.
                        setFilterEditable(loggedInUserKey.equals(storedFilter.getUser()));
                        setIsSystem(false);
                        checkFromCookies = false;
                    }
                }
                
                // The cookie name contains the user's key, so each user has a separate last view.
                // The first matching cookie is used.
                if (checkFromCookies) { // get the last visited view
                    Cookie cookies[] = getHttpRequest().getCookies();
                    int lastVisitedView = 0;
                    if (cookies != null) {
                        for (Cookie ck : cookies) {
                            if (("upraise-last-visited-view-" + loggedInUserKey).equals(ck.getName())) {
                                lastVisitedView = NumberUtils.toInt(ck.getValue());
                                break;
                            }
                        }
                    }
                    
                    // A positive cookie value is treated like an explicit filter id and passes the
                    // same type and sharing checks. When they fail, the all-objectives JSON stays
                    // in place.
                    if (lastVisitedView > 0) {
                        StoredFilter storedFilter = filterService.findById(lastVisitedView);
                        if (storedFilter != null && "OBJECTIVE".equals(storedFilter.getType()) && storedFilter.isShared(loggedIn)) {
                            storedFilterId = storedFilter.getId();
                            setFilterEditable(loggedInUserKey.equals(storedFilter.getUser()));
                            setIsSystem(false);
                            json = storedFilter.getFilterJson();
                        }
                    } else if (lastVisitedView == -1) {
                        storedFilterId = -1;
                        ObjectiveSearchFilter my = new ObjectiveSearchFilter();
                        my.setLoggedInUser(loggedInUser.getKey());
                        my.setPageSize(20);
                        my.setSortBy("CREATED");
                        my.setSortOrder("ASC");
                        my.setOwnerCondition("loggedIn");
                        json = mapper.writeValueAsString(my);
                    }
                    
                }
            }

            // Whichever branch won, this JSON is what the list page starts from.
            setStoredFilterJson(json);
            // The default view-settings filter is stored apart from the search filter and is set
            // only when the user has one.
            StoredFilter vf = filterService.getDefaultFilter(loggedInUserKey, "OBJ_VIEW");
            if (vf != null) {
                setViewFilterJson(vf.getFilterJson());
            }
            
            // Each flag is true when at least one objective of that type exists: 1 company, 2
            // team, 3 individual.
            setOkrTypeCompanyPresent((objectiveService.totalObjectives(1) > 0));
            setOkrTypeTeamPresent((objectiveService.totalObjectives(2) > 0));
            setOkrTypeIndividualPresent((objectiveService.totalObjectives(3) > 0));
        }
        setIsHRAdmin(isHRAdmin());
    }


    /**
     * Sends users to the browse tab of the OKR page. With an invalid license the checker handles
     * the redirect and the action returns null. Otherwise it asks for a redirect to the browse URL
     * and returns the objectivemainpage result.
     */
    public String doBrowseOkr() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";
        getRedirect(url);
        return "objectivemainpage";
    }

    /**
     * Full-page entry point. It resolves the requested tab against permissions and settings,
     * preloads the browse data when browse is chosen, and reads the OKR type flags.
     */
    public String doOkr() throws Exception {
    	// If the license is invalid the checker handles the response and the method returns null,
    	// so no view is rendered.
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        HRAdmin = isHRAdmin();
        ApplicationUser loggedInAppUser = getLoggedInUser();
        // The local user record is looked up by the Jira user key, with null as the first
        // argument. The permission check below and the templates both use this record.
        loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
        boolean hasManagePermission = OkrPermission.hasManageOKRSettings(loggedIn);

        // Boolean.valueOf is true only for the text "true", ignoring case. A missing setting or
        // any other value gives false, which leaves the hierarchy tab allowed.
        this.multipleAllignmentEnabled = Boolean.valueOf(settingsService.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED"));

        // Browse is the default whenever the tab parameter is absent, unknown, or not permitted.
        // For example, tab=cycles without manage permission gives browse, tab=hierarchy with
        // multiple alignment on gives browse, and tab=xyz gives browse.
        String tabName = "browse";
        if (getHttpRequest().getParameter("tab") != null) {
            tabName = getHttpRequest().getParameter("tab").toString();
            if (tabName.equals("browse") || tabName.equals("hierarchy") || tabName.equals("cycles") || tabName.equals("manage")) {
                if (tabName.equals("cycles") || tabName.equals("manage")) {
                    if (!hasManagePermission) {
                        // Without manage permission, fall back to the browse tab
                        tabName = "browse";
                    }
                } else if (tabName.equals("hierarchy") && this.multipleAllignmentEnabled) {
                    // When multiple alignment is enabled, the hierarchy tab is never opened from
                    // here and the page opens on browse instead.
                    tabName = "browse";
                }
            } else {
                tabName = "browse";
            }
        }
        this.tab = tabName;

        //Load initial objectives if the default tab is the browse tab.
        if (this.tab.equals("browse")) {
            // Object type 0 matches what doGetBrowseOkrTab uses for the same tab. Only the browse
            // tab gets this preload; the other tabs leave the objective fields untouched.
            setPage("myobjectives");
            setInitialObjectives(0);
            // The status-scores flag is read only on the browse path, so for any other tab the
            // field stays false.
            this.confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
            setObjType(0);
        }

        // These three flags are inherited fields, not declared here. They are read on every call
        // whatever tab was picked, using the same Boolean.valueOf rule as above.
        okrTypeCompanyEnabled=Boolean.valueOf(settingsService.get("OKR_TYPE_COMPANY_ENABLED"));
        okrTypeTeamEnabled=Boolean.valueOf(settingsService.get("OKR_TYPE_TEAM_ENABLED"));
        okrTypeIndividualEnabled=Boolean.valueOf(settingsService.get("OKR_TYPE_INDIVIDUAL_ENABLED"));
        // Result name also returned by the redirect handlers and doObjectiveTreeView.
        return "objectivemainpage";
    }

    /**
     * AJAX handler for the browse tab. It always answers with a JSON body holding either "html" or
     * "errorMessages" plus "stackTrace".
     */
    public String doGetBrowseOkrTab() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        // The content type is set before the license check, so a license error written by the
        // checker also goes out as JSON.
        getHttpResponse().setContentType("application/json");
        if (! licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {

            ApplicationUser loggedInUser = getLoggedInUser();
            String loggedInUserKey = loggedInUser.getKey();

            // The details and local user are resolved before setInitialObjectives, and both are
            // put into the template context below.
            setLoggedInUserDetails(userService.findJiraUser(loggedInUser, loggedInUserKey));
            loggedIn = userService.findByUsername(null, loggedInUser.getKey());

            // Fills the objective fields for object type 0 before the context map copies them.
            // Calling it after the map is built would hand the template stale values.
            setInitialObjectives(0);

            // Most entries copy instance fields that this handler never sets itself, so the
            // template sees their defaults: null for object fields, false or 0 for primitives.
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("i18n", i18n);
            context.put("page", "myobjectives");
            context.put("objective", objective);
            context.put("objectiveForEdit", objectiveForEdit);
            context.put("objectiveCycle", objectiveCycle);
            context.put("objectiveCycles", objectiveCycles);
            context.put("filter", filter);
            context.put("treefilter", treefilter);
            context.put("objectiveDetailsHtml", objectiveDetailsHtml);
            context.put("objectiveCycleHtml", objectiveCycleHtml);
            context.put("allObjectivesHtml", allObjectivesHtml);

            context.put("isEdit", isEdit);
            context.put("isCloning", isCloning);
            // Passed as a literal rather than through setObjType, pinning the browse template to
            // type 0.
            context.put("objType", 0);
            context.put("loggedInUserKey", loggedInUserKey);
            context.put("loggedInUserDisplayName", loggedInUserDisplayName);
            context.put("loggedInUserDetails", loggedInUserDetails);
            context.put("loggedIn", loggedIn);
            context.put("totalObj", totalObj);
            context.put("isHRAdmin", isHRAdmin);
            context.put("dialogMsg", dialogMsg);
            context.put("dialogTitle", dialogTitle);
            context.put("defaultSharedWith", defaultSharedWith);
            context.put("isCreateNewLabel", isCreateNewLabel);
            context.put("isSharing", isSharing);
            context.put("exportInProgress", exportInProgress);
            context.put("exportStartedAt", exportStartedAt);
            context.put("settings", settings);
            context.put("gradingType", gradingType);
            context.put("isAddObj", isAddObj);
            context.put("windowTitle", windowTitle);
            context.put("isChangeType", isChangeType);
            context.put("alignmentAction", alignmentAction);
            context.put("parentObjType", parentObjType);
            context.put("storedFilterId", storedFilterId);
            context.put("filterEditable", filterEditable);
            context.put("okrTypeCompanyPresent", okrTypeCompanyPresent);
            context.put("okrTypeTeamPresent", okrTypeTeamPresent);
            context.put("okrTypeIndividualPresent", okrTypeIndividualPresent);
            context.put("viewFilterJson", viewFilterJson);
            context.put("storedFilterJson", storedFilterJson);
            context.put("hasUserUnits", hasUserUnits);
            context.put("noOfUsersUnits", noOfUsersUnits);
            context.put("loggedInUsersUnit", loggedInUsersUnit);
            context.put("confStatusScoresEnabled", confStatusScoresEnabled);
            context.put("jqlIcon", jqlIcon);
            context.put("isSystem", isSystem);

            // Tab and page are fixed literals here, whatever the tab field holds.
            context.put("tab", "browse");

            context.put("HRAdmin", isHRAdmin());
            
            // Feature Flag For Custom OKR Types
            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("krEnabled", isKrEnabled());

            // Feature Flag for Issue linking as Action Metric
            context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());

            // Feature Flag for Issue linking as Action Todo
            context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
            
            // Gives the template access to the shared constants map under one key.
            context.put("constants", Constants.getConstantsMap());

            StringWriter htmlWriter = new StringWriter();
            // Rendering into a StringWriter keeps the HTML in memory, so a template failure lands
            // in the catch below instead of leaving a half-written response.
            templateRenderer.render("/templates/upraise/objectives/my_objectives_list.vm", context, htmlWriter);

            result.put("html", htmlWriter.toString());
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.get.browse.okt.tab"), e);
            errors.put(i18n.getText("upraise.failed.to.get.browse.okt.tab"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        // The JSON is written directly, and null is returned so no view result is rendered on top
        // of it.
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * This and the three handlers below are identical. After the license check each one redirects
     * to the Okr action on the browse tab, whatever objective type its name suggests.
     */
    public String doAllObjectives() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";   
        getRedirect(url);
        return "objectivemainpage";
    }

    public String doIndividualObjectives() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";   
        getRedirect(url);
        return "objectivemainpage";
    }

    public String doCompanyObjectives() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";   
        getRedirect(url);
        return "objectivemainpage";
    }

    public String doTeamObjectives() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";   
        getRedirect(url);
        return "objectivemainpage";
    }

    /**
     * Non-AJAX entry for the hierarchy view. It sets page, object type 4, tab and HRAdmin, then
     * renders the main page. It loads no objectives and does not consult the multiple-alignment
     * setting that doOkr applies.
     */
    public String doObjectiveTreeView() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        ApplicationUser loggedInUser = getLoggedInUser();
        String loggedInUserKey = loggedInUser.getKey();

        setLoggedInUserDetails(userService.findJiraUser(loggedInUser, loggedInUserKey));
        setPage("objectivetreeview");
        setObjType(4);
        // The local user record is stored in the loggedIn field for the view, just as doOkr stores
        // it.
        loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        this.tab = "hierarchy";
		this.HRAdmin = isHRAdmin();
        return "objectivemainpage";
    }

    /**
     * AJAX handler for the hierarchy tab. It works like doGetBrowseOkrTab but uses object type 4,
     * the tree template, and extra permission and type-setting entries.
     */
    public String doGetOkrHierarchyTab() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (! licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {

            ApplicationUser loggedInUser = getLoggedInUser();
            String loggedInUserKey = loggedInUser.getKey();

            setLoggedInUserDetails(userService.findJiraUser(loggedInUser, loggedInUserKey));
            loggedIn = userService.findByUsername(null, loggedInUser.getKey());

            // Loads objectives for type 4, the same type doObjectiveTreeView sets, before the
            // context copies the fields.
            setInitialObjectives(4);

            Map<String, Object> context = new HashMap<String, Object>();
            context.put("i18n", i18n);
            context.put("page", "objectivetreeview");
            context.put("objective", objective);
            context.put("objectiveForEdit", objectiveForEdit);
            context.put("objectiveCycle", objectiveCycle);
            context.put("objectiveCycles", objectiveCycles);
            context.put("filter", filter);
            context.put("treefilter", treefilter);
            context.put("objectiveDetailsHtml", objectiveDetailsHtml);
            context.put("objectiveCycleHtml", objectiveCycleHtml);
            context.put("allObjectivesHtml", allObjectivesHtml);

            context.put("isEdit", isEdit);
            context.put("isCloning", isCloning);
            // Fixed at 4 to match the setInitialObjectives call above.
            context.put("objType", 4);
            context.put("loggedInUserKey", loggedInUserKey);
            context.put("loggedInUserDisplayName", loggedInUserDisplayName);
            context.put("loggedInUserDetails", loggedInUserDetails);
            context.put("loggedIn", loggedIn);
            context.put("totalObj", totalObj);
            context.put("isHRAdmin", isHRAdmin);
            context.put("dialogMsg", dialogMsg);
            context.put("dialogTitle", dialogTitle);
            context.put("defaultSharedWith", defaultSharedWith);
            context.put("isCreateNewLabel", isCreateNewLabel);
            context.put("isSharing", isSharing);
            context.put("exportInProgress", exportInProgress);
            context.put("exportStartedAt", exportStartedAt);
            context.put("settings", settings);
            context.put("gradingType", gradingType);
            context.put("isAddObj", isAddObj);
            context.put("windowTitle", windowTitle);
            context.put("isChangeType", isChangeType);
            context.put("alignmentAction", alignmentAction);
            context.put("parentObjType", parentObjType);
            context.put("storedFilterId", storedFilterId);
            context.put("filterEditable", filterEditable);
            context.put("okrTypeCompanyPresent", okrTypeCompanyPresent);
            context.put("okrTypeTeamPresent", okrTypeTeamPresent);
            context.put("okrTypeIndividualPresent", okrTypeIndividualPresent);
            context.put("viewFilterJson", viewFilterJson);
            context.put("storedFilterJson", storedFilterJson);
            context.put("hasUserUnits", hasUserUnits);
            context.put("noOfUsersUnits", noOfUsersUnits);
            context.put("loggedInUsersUnit", loggedInUsersUnit);
            context.put("confStatusScoresEnabled", confStatusScoresEnabled);
            context.put("jqlIcon", jqlIcon);
            context.put("isSystem", isSystem);

            context.put("tab", "hierarchy");

            context.put("HRAdmin", isHRAdmin());

            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("krEnabled", isKrEnabled());

            // Feature Flag for Issue linking as Action Metric
            context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());

            // Feature Flag for Issue linking as Action Todo
            context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());

            context.put("constants", Constants.getConstantsMap());

            // Per-type create rights for the logged-in user, so the tree template can decide which
            // add actions to offer.
            context.put("canAddCompanyObjective", OkrPermission.hasCreateCompanyObjective(loggedIn));
            context.put("canAddTeamObjective", OkrPermission.hasCreateTeamObjective(loggedIn));
            context.put("canAddIndividualObjective", OkrPermission.hasCreateIndividualObjective(loggedIn));

            // These are read through the inherited getters. This handler never refreshes them from
            // settings itself, unlike doOkr.
            context.put("okrTypeCompanyEnabled", isOkrTypeCompanyEnabled());
            context.put("okrTypeTeamEnabled", isOkrTypeTeamEnabled());
            context.put("okrTypeIndividualEnabled", isOkrTypeIndividualEnabled());

            context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());

            // Configured display names for the team and individual types sit next to the company
            // name, which only the hierarchy template receives together.
            context.put("okrTypeTeamName", getOkrTypeTeamName());
            context.put("okrTypeIndividualName", getOkrTypeIndividualName());

            StringWriter htmlWriter = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/objective_tree_view.vm", context, htmlWriter);

            result.put("html", htmlWriter.toString());
        } catch (Throwable e) {
            // Same error contract as the browse handler: logged, localized message, stack trace,
            // and status 400.
            log.error(i18n.getText("upraise.failed.to.get.objective.hierarchy"), e);
            errors.put(i18n.getText("upraise.failed.to.get.objective.hierarchy"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * AJAX handler that renders the objective filter panel from the user's default stored filter.
     */
    public String doLoadObjectiveFilters() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        if (! licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        // The user lookup sits outside the try block, so a failure here propagates as an exception
        // instead of producing the JSON error body.
        ApplicationUser loggedInUser = getLoggedInUser();
        String loggedInUserKey = loggedInUser.getKey();

        try {
            // If the type parameter is blank or missing, nothing is added and the response is an
            // empty JSON object with status 200.
            String typeStr = getHttpRequest().getParameter("type");
            if (!StringUtils.isBlank(typeStr)) {
                // NumberUtils.toInt gives 0 for text that is not a number. For example, "3"
                // becomes 3, and "abc" or "3.5" become 0.
                Integer type = NumberUtils.toInt(typeStr);

                // Fetches the user's default filter in the OBJECTIVE category. If there is none,
                // the response is again an empty JSON object with no status field.
                StoredFilter storedFilter = filterService.getDefaultFilter(loggedInUserKey, "OBJECTIVE");
                if (storedFilter != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    // Jackson maps the stored JSON onto ObjectiveSearchFilter and also overwrites
                    // the filter field. Malformed JSON or an unknown property throws, which the
                    // catch turns into a 400.
                    filter = mapper.readValue(storedFilter.getFilterJson(), ObjectiveSearchFilter.class);
                    Map<String, Object> context = new HashMap<String, Object>();
                    // The raw request is exposed to the template as "req", so the template can
                    // read request parameters directly.
                    context.put("req", getHttpRequest());
                    context.put("i18n", i18n);
                    context.put("constants", Constants.getConstantsMap());
                    context.put("loggedInUserKey", loggedInUserKey);
                    context.put("loggedInUserDisplayName", loggedInUser.getDisplayName());
                    // The parsed type goes to the template as tabObjType, so a non-numeric value
                    // arrives there as 0.
                    context.put("tabObjType", type);
                    context.put("filter", filter);

                    StringWriter writer = new StringWriter();
                    templateRenderer.render("/templates/upraise/objectives/objective-filter.vm", context, writer);
                    String filtersHtml = writer.toString();

                    result.put("filtersHtml", filtersHtml);
                    // "status" is set only on this success path. Callers can tell a rendered panel
                    // apart from an empty answer by checking for it.
                    result.put("status", "success");
                }
            }
        } catch (Throwable e) {
            // Unlike the tab handlers, this path uses a fixed English message, does not log, and
            // still returns the stack trace with status 400.
            JSONArray errors = new JSONArray();
            errors.put("Error in doLoadObjectiveFilters");
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }

        // The JSON body is written on every path that reaches this point: empty, success or error.
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

	public String doFilterAllObjectives() throws Exception {		
		TimeLogger.logEntry("FilterAllObjectives");
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		
		// When the license check fails, the method stops without building any result, and the
		// content type is already JSON; the check's own name says it sets the JSON error.
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
            return null;

		// The user key taken here is used for saving the default and view filters, as the search's
		// logged-in user and for the user lookup that feeds the template.
		ApplicationUser loggedInUser = getLoggedInUser();
		String loggedInUserKey = loggedInUser.getKey();

		try {
			
			// Two filters come from different parameter sets: plain names such as "owner" or
			// "sortBy" feed the search filter, and "vf"-prefixed names such as "vfOwner" feed the
			// view filter.
			ObjectiveSearchFilter filter = buildFilter(getHttpRequest());
			
			// setting view filters into filter object
			ObjectiveSearchFilter viewFilter = buildViewFilter(getHttpRequest());
			filter.setViewFilter(viewFilter);
			// The sort order given to the search comes from vfSortBy and vfSortOrder, so it
			// replaces whatever buildFilter read from sortBy and sortOrder.
			filter.setSortBy(viewFilter.getSortBy());
			filter.setSortOrder(viewFilter.getSortOrder());
			
			// set default filter
			int filterId = NumberUtils.toInt(getHttpRequest().getParameter("filterId"));

			// Both filters are saved before the search runs, so they stay saved even if the search
			// or rendering throws later in this block.
			filterService.setDefaultFilter(loggedInUserKey, "OBJECTIVE", filterId);
			filterService.createOrUpdateViewObjFilter(loggedInUserKey, filter.getViewFilter());
			
			String view = viewFilter.getView();
			filter.setLoggedInUser(loggedInUserKey);
			int[] selectedColumns = filter.getColumns();
			// The result carries the filter that was applied, and the page type for the template
			// is read back from it rather than from the request.
			ObjectiveSearchResult filturedResult = objectiveService.findAllObjectives(null, filter);
			
			List<Objective> objectives = filturedResult.getObjectives();
			
			// This total depends only on the page type, not on the other criteria. With 40
			// objectives on the page type and 5 matching, totalObj is 40 while
			// totalFilteredObjectives is 5.
			int totalObj = objectiveService.totalObjectives(filter.getPageType());
		
			TimeLogger.logEntry("Build html");
			Map<String, Object> context = new HashMap<>();
			context.put("req", getHttpRequest());
			context.put("jql-icon", Util.getJqlIcon());
			context.put("i18n", i18n);
			context.put("constants", Constants.getConstantsMap());
			context.put("filturedResult", filturedResult);
			User loggedIn = userService.findByUsername(null, loggedInUserKey);
			context.put("loggedIn", loggedIn);
			context.put("loggedInUserKey", loggedInUserKey);
			context.put("loggedInUserDisplayName", loggedInUser.getDisplayName());
			context.put("pageType", filturedResult.getFilter().getPageType());
			context.put("totalObj", totalObj);
			// The same admin flag is stored under two keys, so a template that reads either name
			// gets the same value.
			context.put("isHRAdmin", isHRAdmin());
			context.put("HRAdmin", isHRAdmin());
			context.put("krEnabled", isKrEnabled());
			context.put("issueAsKrEnabled", isIssueAsKrEnabled());
			// Boolean.valueOf gives false for a null setting and for any text other than "true" in
			// any letter case.
			context.put("manualConfStatusEnabled", Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED")));
			context.put("confStatusScoresEnabled", Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")));
			context.put("defaultProjectAccessOkr", isDefaultProjectAccessOkr());
			context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());
			context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
			context.put("okrTypeCompanyName", getOkrTypeCompanyName());
			context.put("okrTypeTeamName", getOkrTypeTeamName());
			context.put("okrTypeIndividualName", getOkrTypeIndividualName());
			context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());
			context.put("selectedColumns", selectedColumns);
			context.put("supportMultipleUnits", isSupportMultipleUnits());
			context.put("columnMap", OkrColumnsEnum.getEnummap());
			context.put("metricKRProgressAutomation", isMetricKRProgressAutomation());
			
			// Each column constant is also stored under its own toString name, so templates can
			// refer to a column directly without going through columnMap.
			for (Integer columnId : OkrColumnsEnum.getEnummap().keySet()) {
				OkrColumnsEnum column = OkrColumnsEnum.getEnummap().get(columnId);
				context.put(column.toString(), column);
			}

			// The key is the small avatar's pixel size written twice with an "x" between, such as
			// "NxN".
			int smallSize = Avatar.Size.SMALL.getPixels();
			context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);
			
			StringWriter writer = new StringWriter();
			// Owner details are always loaded. Graders, comments and tagged users are loaded only
			// when the filter or view asks for them. Each call gets a fresh array, but the array
			// holds the same Objective instances as the list given to the template.
			helper.setOwnerDetails(true, true, objectives.toArray(new Objective[objectives.size()]));
			if(filter.isSetGrades())
			{
				helper.setGradersDetails(objectives.toArray(new Objective[objectives.size()]));
			}
			if(filter.isSetGradeRemarks()
					||filter.isSetLatestComment())
			{
				helper.setListViewCommentDetails(true,objectives.toArray(new Objective[objectives.size()]));
			}
			context.put("objectives", objectives);
			// The base "no records" text gets a second sentence only when a stored filter id above
			// 0 was sent.
			String noResultsMsg = i18n.getText("upraise.no.records.found");
			if(filterId>0){
				noResultsMsg += " "+ i18n.getText("upraise.all.obj.empty.msg2");
			}
		
			context.put("noResultsMsgWithHtml", noResultsMsg);
			// view comes from vfView. When that parameter is missing, view is null, this call
			// throws, and the catch block sends the 400 error response.
			if (view.equals("thumbnail")) {
				// The thumbnail template receives the objectives grouped by getByStatus under
				// "companyObj", and it also has the flat list.
				helper.setTaggedUsersMessage(false,true, objectives.toArray(new Objective[objectives.size()]));

				Map<String,List<Objective>> companyObj = getByStatus(objectives);
				context.put("companyObj", companyObj);
				templateRenderer.render("/templates/upraise/objectives/objective_thumbnail_view.vm", context, writer);
			}
			else {
				// In the list view, tagged-user text is loaded only when the description column is
				// part of the filter.
				if(filter.isSetDescription())
				{
					helper.setTaggedUsersMessage(true,true, objectives.toArray(new Objective[objectives.size()]));
				}
				templateRenderer.render("/templates/upraise/objectives/objective_list_view.vm", context, writer);
			}

			// The rendered HTML is also kept in the field, and the JSON carries both totals so the
			// page can show matched against overall counts.
			allObjectivesHtml = writer.toString();
			result.put("totalObj", totalObj);
			result.put("totalFilteredObjectives", objectives.size());
			
			result.put("allObjectivesHtml", allObjectivesHtml);
			result.put("status", "success");
			TimeLogger.logExit("Build html");
			
		} catch (Throwable e){
			
			log.error("Exception while searching objectives ", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.filter.all.objectives"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
			getHttpResponse().getWriter().print(result.toString());
			return null;
			
		}
		
		// Only the success path reaches this point. It writes the JSON, closes the outer timing
		// entry and prints the last and average timings.
		getHttpResponse().getWriter().print(result.toString());
		TimeLogger.logExit("FilterAllObjectives");
		TimeLogger.printLast();
		TimeLogger.printAverage();
		
		return null;
	}
	
	/**
	 * This endpoint saves only the view filter and runs no search. On failure it adds a stack
	 * trace and sets status 400 without logging, and it writes the body in both cases.
	 */
	@RequiresXsrfCheck
	public String doUpdateObjectiveViewFilter() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();
		
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
		
		ApplicationUser loggedInUser = getLoggedInUser();
		String loggedInUserKey = loggedInUser.getKey();
		
		try {
			
			ObjectiveSearchFilter viewFilter = buildViewFilter(getHttpRequest());
			filterService.createOrUpdateViewObjFilter(loggedInUserKey, viewFilter);
			result.put("success", i18n.getText("upraise.success.text"));
			
		} catch (Exception e) {	
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);	
		}
		
		getHttpResponse().getWriter().print(result.toString());

		return null;
	}
	
	/**
	 * Builds a filter that holds only criteria, sort and view. It passes empty search text, page
	 * and page size, page type 0, cycle condition 0 and null for every condition, so none of the
	 * condition parameters are applied here. Both callers pass getHttpRequest(), so the few
	 * parameters read from getHttpRequest() directly come from the same request.
	 */
	private ObjectiveSearchFilter buildViewFilter(HttpServletRequest request) {
		// get filter parameters from view filter params
		String creatorsCsv    = request.getParameter("vfCreator");
		String modifiersCsv   = request.getParameter("vfModifier");
		String ownersCsv  = request.getParameter("vfOwner");
		String objTypesCsv    = request.getParameter("vfType");
		String cycleIdCsv = request.getParameter("vfCycle");
		String labelsCsv      = request.getParameter("vfLabel");
		String teamLevelsCsv  = request.getParameter("vfTeamLevel");
		String teamsStr = getHttpRequest().getParameter("vfTeam");
		String ownerTeamIdsCsv = getHttpRequest().getParameter("vfOwnerTeams");
		String statusesCsv    = request.getParameter("vfStatus");
		String fromDateStr = request.getParameter("vfFromDueDate");
		String toDateStr = request.getParameter("vfToDueDate");
		ApplicationUser loggedInUser = getLoggedInUser();
		
		String fromStartDateStr = request.getParameter("vfFromStartDate");
		String toStartDateStr = request.getParameter("vfToStartDate");
		String fromCreatedDateStr = request.getParameter("vfFromCreatedDate");
		String toCreatedDateStr = request.getParameter("vfToCreatedDate");
		String fromModifiedDateStr = request.getParameter("vfFromModifiedDate");
		String toModifiedDateStr = request.getParameter("vfToModifiedDate");
		String fromPunchInDateStr = request.getParameter("vfFromPunchInDate");
		String toPunchInDateStr = request.getParameter("vfToPunchInDate");
		String minProgressStr = request.getParameter("vfMinProgress");
		String maxProgressStr = request.getParameter("vfMaxProgress");
		String confidenceStatusCsv    = request.getParameter("vfConfidenceStatus");
		String view = request.getParameter("vfView");
		String sortBy = request.getParameter("vfSortBy");
		String sortOrder = request.getParameter("vfSortOrder");
		
		ObjectiveSearchFilter searchFilter = Util.buildFilter(loggedInUser.getKey(), "", "", null, "",
				sortBy, sortOrder,
				ownersCsv, cycleIdCsv, labelsCsv, teamLevelsCsv,
				teamsStr, objTypesCsv, statusesCsv, 
				fromDateStr, toDateStr, view, 0,
				creatorsCsv, modifiersCsv, ownerTeamIdsCsv, null, 
				fromStartDateStr, toStartDateStr, null, 
				fromCreatedDateStr, toCreatedDateStr, null, 
				fromModifiedDateStr, toModifiedDateStr, null, 
				fromPunchInDateStr, toPunchInDateStr, null, 
				minProgressStr, maxProgressStr, null, 0, null, null, null, null, null,confidenceStatusCsv, null);
		
		String objLevelsWithTeamType = request.getParameter("vfObjLevelsWithTeamType");
		// StringUtils.split gives null for a null parameter and treats repeated separators as one,
		// so "1,,2" gives ["1","2"].
		searchFilter.setObjLevelsWithTeamType(StringUtils.split(objLevelsWithTeamType,","));
		String selectedFilters = getHttpRequest().getParameter("selectedFilters");
		// The char overload splits the same way as the String one above, so a missing
		// selectedFilters leaves null on the filter.
		searchFilter.setSelectedFilters(StringUtils.split(selectedFilters,','));
		// Visibility is true only when vfVisible is "true" in any letter case, and false when the
		// parameter is missing.
		searchFilter.setVisible(Boolean.valueOf(request.getParameter("vfVisible")));
		String unitsCsv = request.getParameter("vfUnit");
		searchFilter.setUnits(Util.splitToInt(unitsCsv, ","));
		
		return searchFilter;
	}
	
	/**
	 * Reads the unprefixed parameters along with every per-field condition, page and page size.
	 * doFilterAllObjectives and doSaveObjectiveFilter both use it, so a saved filter matches what
	 * a search with the same request would apply.
	 */
	private ObjectiveSearchFilter buildFilter(HttpServletRequest request) {
		// get parameters from request
		String filterSearchBy = request.getParameter("searchBy");
		String pageStr    = request.getParameter("page");
		String pageSizeStr     = request.getParameter("pageSize");
		String sortBy     = request.getParameter("sortBy");
		String sortOrder  = request.getParameter("sortOrder");
		String creatorsCsv    = request.getParameter("creator");
		String modifiersCsv   = request.getParameter("modifier");
		String ownersCsv  = request.getParameter("owner");
		String objTypesCsv    = request.getParameter("type");
		String pageTypeStr = request.getParameter("pageType");
		// A missing or non-numeric pageType becomes 0 before it is boxed to Integer.
		Integer pageType = NumberUtils.toInt(pageTypeStr);
		String cycleIdCsv = request.getParameter("cycle");
		String labelsCsv      = request.getParameter("label");
		String teamLevelsCsv  = request.getParameter("teamLevel");
		String teamCondition    = request.getParameter("teamCondition");
		String teamsStr = getHttpRequest().getParameter("team");
		String ownerTeamIdsCsv = getHttpRequest().getParameter("ownerTeams");
		String statusesCsv    = request.getParameter("status");
		String fromDateStr = request.getParameter("fromDueDate");
		String toDateStr = request.getParameter("toDueDate");
		String dueDateCondition = request.getParameter("dueDateCondition");
		String view = request.getParameter("view");
		ApplicationUser loggedInUser = getLoggedInUser();
		String columnStr = getHttpRequest().getParameter("columns");
		int[] selectedColumns = Util.splitToInt(columnStr, ",");
		
		String fromStartDateStr = request.getParameter("fromStartDate");
		String toStartDateStr = request.getParameter("toStartDate");
		String startDateCondition = request.getParameter("startDateCondition");
		String fromCreatedDateStr = request.getParameter("fromCreatedDate");
		String toCreatedDateStr = request.getParameter("toCreatedDate");
		String createdDateCondition = request.getParameter("createdDateCondition");
		String fromModifiedDateStr = request.getParameter("fromModifiedDate");
		String toModifiedDateStr = request.getParameter("toModifiedDate");
		String modifiedDateCondition = request.getParameter("modifiedDateCondition");
		String fromPunchInDateStr = request.getParameter("fromPunchInDate");
		String toPunchInDateStr = request.getParameter("toPunchInDate");
		String punchInDateCondition = request.getParameter("punchInDateCondition");
		String minProgressStr = request.getParameter("minProgress");
		String maxProgressStr = request.getParameter("maxProgress");
		String progressCondition = request.getParameter("progressCondition");
		// Unlike the view filter, which passes 0, the cycle condition defaults to -1 when the
		// parameter is missing or not numeric.
		int cycleCondition = NumberUtils.toInt(request.getParameter("cycleCondition"),-1);
		String ownerCondition = request.getParameter("ownerCondition");
		String labelCondition = request.getParameter("labelCondition");
		String statusCondition = request.getParameter("statusCondition");
		String creatorCondition = request.getParameter("creatorCondition");
		String modifierCondition = request.getParameter("modifierCondition");	
		String confidenceStatusCsv    = request.getParameter("confidenceStatus");
		String minConfScoreStr = request.getParameter("minConfScore");
		String maxConfScoreStr = request.getParameter("maxConfScore");
		String confScoreCondition = request.getParameter("confScoreCondition");
		
		ObjectiveSearchFilter searchFilter = Util.buildFilter(loggedInUser.getKey(), filterSearchBy, pageStr, null, pageSizeStr,
				sortBy, sortOrder,
				ownersCsv, cycleIdCsv, labelsCsv, teamLevelsCsv,
				teamsStr, objTypesCsv, statusesCsv, 
				fromDateStr, toDateStr, view, pageType,
				creatorsCsv, modifiersCsv, ownerTeamIdsCsv, dueDateCondition, 
				fromStartDateStr, toStartDateStr, startDateCondition, 
				fromCreatedDateStr, toCreatedDateStr, createdDateCondition, 
				fromModifiedDateStr, toModifiedDateStr, modifiedDateCondition, 
				fromPunchInDateStr, toPunchInDateStr, punchInDateCondition, 
				minProgressStr, maxProgressStr, progressCondition, 
				cycleCondition, ownerCondition, labelCondition, statusCondition, 
				creatorCondition, modifierCondition, confidenceStatusCsv, teamCondition);
		
		// Util.buildFilter takes no column argument, so the columns parsed above are set
		// afterwards. doFilterAllObjectives reads them back to decide which details to load.
		searchFilter.setColumns(selectedColumns);
		
		String objLevelsWithTeamType = request.getParameter("objLevelsWithTeamType");
		searchFilter.setObjLevelsWithTeamType(StringUtils.split(objLevelsWithTeamType,","));
		
		String unitsCsv = request.getParameter("unit");
		searchFilter.setUnits(Util.splitToInt(unitsCsv, ","));
		
		if(NumberUtils.isNumber(minConfScoreStr)) {
			searchFilter.setConfScoreMin(NumberUtils.toDouble(minConfScoreStr));
		}
		if(NumberUtils.isNumber(maxConfScoreStr)) {
			searchFilter.setConfScoreMax(NumberUtils.toDouble(maxConfScoreStr));
		}
		// The condition is copied even when it is null, unlike the score bounds, which are set
		// only when numeric.
		searchFilter.setConfScoreCondition(confScoreCondition);
				
		return searchFilter;
	}

	
	@RequiresXsrfCheck
	public String doSaveObjectiveFilter() throws Exception {
		getHttpResponse().setContentType("application/json");
		
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
            return null;
		
		HttpServletRequest request = getHttpRequest();
		ApplicationUser loggedInUser = getLoggedInUser();
		
		
		// get parameters from request
		boolean isUpdate = Boolean.valueOf(request.getParameter("isUpdate"));
		String name = request.getParameter("filterName");
		int filterId = NumberUtils.toInt(request.getParameter("filterId"));
		int sharedWith = NumberUtils.toInt(request.getParameter("filterSharedWith"), 1);
		String sharingsCsv = request.getParameter("userSharings");
		String teamSharingsCsv = request.getParameter("teamSharings");
		StoredFilter storedFilter = null;
		
		// Validation collects errors instead of returning at the first one. Every check runs, and
		// invalidInput() decides below whether to stop. An update also requires the stored filter
		// to exist and belong to the current user's key.
		if(isUpdate)
		{
			// check whether stored filter is global
			if(filterId<=0) {
				addErrorMessage(i18n.getText("upraise.cant.update.global.filters"));
            }
			
			storedFilter = filterService.findById(filterId);
			// check whether filter to update exists
			if(storedFilter==null)
			{
				addErrorMessage(i18n.getText("upraise.filter.to.update.not.found"));
			}
			// check whether filter is shared
			else if(!storedFilter.getUser().equals(loggedInUser.getKey()))
			{
				addErrorMessage(i18n.getText("upraise.cant.update.shared.filters"));
			}
		}
		// check filter name
		if(StringUtils.isBlank(name)) {
			addError("filterName", i18n.getText("upraise.this.field.required"));
        }
        else if(name.length()>255) {
			addError("filterName", i18n.getText("upraise.max.255.char.limit"));
        }
		
		
		List<SFSharing> userSharings = null;
		List<SFTeamSharing> teamSharings = null;
		
		// shared with selected users and teams
		if(2 == sharedWith)
		{
			if(StringUtils.isNotBlank(sharingsCsv)) {
				long[] arr = Util.splitToLong(sharingsCsv, ",");
				
				if(arr !=null && arr.length>0) {
					userSharings = new ArrayList<>();
					for (long id : arr) {
						userSharings.add(new SFSharing(-1L, filterId, id));
					}
				}
			}
			
			if(StringUtils.isNotBlank(teamSharingsCsv)) {
				long[] arr = Util.splitToLong(teamSharingsCsv, ",");
				
				if(arr !=null && arr.length>0) {
					teamSharings = new ArrayList<>();
					for (long id : arr) {
						teamSharings.add(new SFTeamSharing(-1L, filterId, id));
					}
				}
			}
			
			// Mode 2 needs at least one user or team. Blank or empty lists in both cases add a
			// field error under "visibilityError".
			if((userSharings == null || userSharings.isEmpty()) && (teamSharings == null || teamSharings.isEmpty())){
				addError("visibilityError", i18n.getText("upraise.validation.shared.users.teams"));
			}
		}
		
		// final validation check
		if(invalidInput())
		{
			setErrors();
			return null;
		}

		JSONObject result = new JSONObject();
		try {
			
			ObjectMapper mapper = new ObjectMapper();
			// The stored JSON is the Jackson form of the filter built from the plain parameters,
			// the same criteria doFilterAllObjectives uses, not the vf-prefixed view filter.
			ObjectiveSearchFilter searchFilter = buildFilter(request);
			
			String jsonInString = mapper.writeValueAsString(searchFilter);
			
			// The update path takes its id from the storedFilter looked up during validation, so
			// it needs that lookup to have found a filter. Both paths mark the filter as default
			// and attach the same sharing lists.
			if(isUpdate) {
				StoredFilter sf = new StoredFilter(storedFilter.getId(), loggedInUser.getKey(), Integer.valueOf(0), jsonInString, name, "OBJECTIVE");
				sf.setSharedWith(sharedWith);
				sf.setUserSharings(userSharings);
				sf.setTeamSharings(teamSharings);
				sf.setDefaultFilter(true);
				storedFilter = filterService.updateStoredFilter(sf);
			}
			else {
				storedFilter = new StoredFilter(null, loggedInUser.getKey(), Integer.valueOf(0), jsonInString, name, "OBJECTIVE");
				storedFilter.setSharedWith(sharedWith);
				storedFilter.setUserSharings(userSharings);
				storedFilter.setTeamSharings(teamSharings);
				storedFilter.setDefaultFilter(true);
				storedFilter = filterService.createStoredFilter(storedFilter);
			}
			// The reply echoes what the service returned after saving, including the generated id
			// on create and the sharing lists as CSV, rather than the request values.
			JSONObject json = new JSONObject();
			json.put("id", storedFilter.getId());
			json.put("name", storedFilter.getName());
			json.put("json", storedFilter.getFilterJson());
			json.put("userSharings", storedFilter.getUserSharingsCsv());
			json.put("teamSharings", storedFilter.getTeamSharingsCsv());
			json.put("sharedWith", storedFilter.getSharedWith());
			
			result.put("filter", json);
			
			result.put("successMessage", i18n.getText("upraise.success.text"));
			
		} catch(Exception e){	
			
			log.error("Exception while saving objective filter", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.error.text"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
			
		}

		// The JSON is written for both success and failure. Only the earlier license and
		// validation exits skip this write.
		getHttpResponse().getWriter().print(result.toString());

		return null;
		
	}

    public String doGetObjectiveFilters() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }

        JSONArray result = new JSONArray();
        ObjectMapper mapper = new ObjectMapper();
        ApplicationUser loggedInUser = getLoggedInUser();
        ObjectiveSearchFilter all = new ObjectiveSearchFilter();
        all.setLoggedInUser(loggedInUser.getKey());
        all.setPageSize(Constants.DEFAULT_ALL_OBJ_PAGE_SIZE);
        all.setSortBy("CREATED");
        all.setSortOrder("ASC");
        String name = i18n.getText("upraise.pr.menu.all") + " " + i18n.getText("upraise.main.dashboard.objectives");
        String json = mapper.writeValueAsString(all);
        StoredFilter sf = new StoredFilter(0, "System", 0, json, name, "OBJECTIVE");
        result.put(sf.toJson().put("canEdit", false).put("ownerName", "System"));

        ObjectiveSearchFilter my = new ObjectiveSearchFilter();
        my.setLoggedInUser(loggedInUser.getKey());
        my.setPageSize(20);
        my.setSortBy("CREATED");
        my.setSortOrder("ASC");
        my.setOwnerCondition("loggedIn");
        name = i18n.getText("upraise.my.text") + " " + i18n.getText("upraise.main.dashboard.objectives");
        json = mapper.writeValueAsString(my);
        sf = new StoredFilter(-1, "System", 0, json, name, "OBJECTIVE");
        result.put(sf.toJson().put("canEdit", false).put("ownerName", "System"));

        JSONArray ownedList = new JSONArray();
        JSONArray sharedList = new JSONArray();
        List<StoredFilter> sfList = filterService.findStoredFilter(loggedInUserKey, "OBJECTIVE");
        for (StoredFilter f : emptyIfNull(sfList)) {
            User filterOwner = userService.findByUsername(null, f.getUser());
            if (loggedInUser.getKey().equals(f.getUser())) {
                ownedList.put(f.toJson().put("canEdit", true).put("ownerName", filterOwner.getFullName()));
            } else {
                sharedList.put(f.toJson().put("canEdit", false).put("ownerName", filterOwner.getFullName()));
            }
        }

        if (ownedList.length() > 0) {
            JSONObject owned = new JSONObject();
            owned.put("grpId", "owned");
            owned.put("name", i18n.getText("upraise.owned.by.me.text"));
            owned.put("children", ownedList);
            result.put(owned);
        }
        if (sharedList.length() > 0) {
            JSONObject shared = new JSONObject();
            shared.put("grpId", "shared");
            shared.put("name", i18n.getText("upraise.shared.with.me.text"));
            shared.put("children", sharedList);
            result.put(shared);
        }

        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doDeleteObjectiveFilter() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        HttpServletRequest request = getHttpRequest();
        int filterId = NumberUtils.toInt(request.getParameter("filterId"));
        JSONObject result = new JSONObject();
        try {
            filterService.deleteStoredFilter(filterId);
            result.put("successMessage", i18n.getText("upraise.success.text"));
        } catch (Exception e) {
            log.error("Exception while deleting objective filter", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.error.text"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doWatchObjective() throws Exception {
        try {
            String entityIdStr = getHttpRequest().getParameter("entityId");
            String isStartWatchStr = getHttpRequest().getParameter("isStartWatch");
            String userStr = getHttpRequest().getParameter("user");
            String isSharedStr = getHttpRequest().getParameter("isShared");
            String typeStr = getHttpRequest().getParameter("type");

            long entityId = NumberUtils.toLong(entityIdStr);
            boolean isStartWatch = Boolean.valueOf(isStartWatchStr);
            boolean isShared = true;
            int type = NumberUtils.toInt(typeStr);

            if (!StringUtils.isBlank(isSharedStr)) {
                isShared = Boolean.valueOf(isSharedStr);
            }

            ApplicationUser loggedInUser = getLoggedInUser();
            User user;
            if (StringUtils.isBlank(userStr)) {
                user = userService.findByUsername(null, loggedInUser.getKey());
            } else {
                user = userService.findByUsername(null, userStr);
            }

            if (isStartWatch) {
                Watcher watcher = new Watcher(null, entityId, user, type, user.getUsername(), null);
                watcherService.startWatching(watcher);
            } else {
                Watcher watcher = watcherService.retrieveWatcher(entityId, user.getId(), type);
                if (watcher != null) {
                    watcherService.stopWatching(watcher);
                }
            }

            // type 2 is a key result, anything else an objective
            ObjectiveKeyResult okr = null;
            if (type == 2) {
                okr = objectiveService.retrieveObjectiveKeyResult(entityId);
                objective = okr.getObjective();
            } else {
                objective = objectiveService.retrieveObjective(entityId);
            }

            List<ObjectiveSharing> objectiveSharing = new ArrayList<>();

            // a new watcher of an objective shared with specific users is added to its sharing list
            if (objective.getSharedWith().intValue() == 3 && !isShared && isStartWatch) {
                objectiveSharing = objective.getObjectiveSharings();
                ObjectiveSharing sharing = new ObjectiveSharing();
                sharing.setUsername(user.getUsername());
                objectiveSharing.add(sharing);
                objective.setObjectiveSharings(objectiveSharing);
                objectiveService.updateObjective(objective);
            }

            JSONArray sharingArray = new JSONArray();
            for (ObjectiveSharing newSharing : objective.getObjectiveSharings()) {
                sharingArray.put(newSharing.getUsername());
            }

            List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(entityId, type);
            JSONObject results = new JSONObject();
            results = createWatcherHtml(allWatchers, entityId, results, type);
            if (type == 2) {
                results = createKRDetailsPageHtml(loggedInUser, results, okr);
            } else {
                results = createDetailsPageHtml(loggedInUser, results, objective);
            }
            results.put("watchersSize", allWatchers.size());
            results.put("sharing", sharingArray.toString());
            boolean isMe = loggedInUser.getKey().equals(userStr);
            results.put("isMe", isMe);

            getHttpResponse().setContentType("application/json");
            getHttpResponse().getWriter().print(results.toString());

            filterUsersForEmailNotification(objective, true, false);
        } catch (Exception e) {
            log.error("Error in doWatchObjective() ", e);
        }

        return null;
    }

    public String doGetObjectiveWatchers() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
            long objectiveId = NumberUtils.toLong(objectiveIdStr);

            List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(objectiveId, 1);
            result = createWatcherHtml(allWatchers, objectiveId, result, 1);
        } catch (Exception e) {
            log.error("Error in doGetObjectiveWatchers ", e);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String getLoggedInUserKey() {
        return loggedInUserKey;
    }

    public String getLoggedInUserDisplayName() {
        return loggedInUserDisplayName;
    }

    public UserDetails getLoggedInUserDetails() {
        return loggedInUserDetails;
    }

    public void setLoggedInUserDetails(UserDetails loggedInUserDetails) {
        this.loggedInUserDetails = loggedInUserDetails;
    }

    @RequiresXsrfCheck
    public String doUpdateWeightage() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {
            String currentObjectiveStr = getHttpRequest().getParameter("currentObjectiveId");
            String srcObjectiveStr = getHttpRequest().getParameter("objectiveId");
            String idStr = getHttpRequest().getParameter("id");
            String linkTypeStr = getHttpRequest().getParameter("linkType");
            String weightageStr = getHttpRequest().getParameter("weightage");

            if (StringUtils.isBlank(srcObjectiveStr) || StringUtils.isBlank(idStr)
                || StringUtils.isBlank(srcObjectiveStr) || StringUtils.isBlank(srcObjectiveStr)) {
                errors.put(i18n.getText("upraise.validation.update.weightage.invalid.inputs"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }

            long currentObjectiveId = NumberUtils.toLong(currentObjectiveStr);
            long srcObjId = NumberUtils.toLong(srcObjectiveStr);
            long linkId = NumberUtils.toLong(idStr);
            int linkType = NumberUtils.toInt(linkTypeStr, -1);
            int weightage = NumberUtils.toInt(weightageStr, -1);

            if (linkType == -1) {
                errors.put(i18n.getText("upraise.validation.update.weightage.invalid.inputs"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }

            if (weightage < 0 || weightage > 10) {
                errors.put(i18n.getText("upraise.validation.update.weightage.invalid.value"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }

            Objective oldObjective = objectiveService.retrieveOnlyObjectiveEntity(srcObjId);
            if (oldObjective == null || oldObjective.getIsDeleted()) {
                errors.put(i18n.getText("upraise.cant.update.deleted.objective"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            objective = objectiveService.retrieveObjective(currentObjectiveId);

            if (errors.length() == 0) {
                ApplicationUser loggedInUser = getLoggedInUser();
                User loggedInUpraiseUser = getLoggedInUpraiseUser();
                String modifiedBy = loggedInUser.getKey();
                ObjectiveLink oldLnk = null;
                boolean canEdit = false;
                ObjectiveKeyResult oldOkr = null;
                // link type 0 is a manual key result, the others are links
                if (linkType == 0) {
                    oldOkr = objectiveService.retrieveObjectiveKeyResult(linkId);
                    canEdit = oldObjective.canUserEditKeyResult(loggedInUpraiseUser, oldOkr);
                } else {
                    oldLnk = objectiveService.retrieveObjectiveLink(linkId);
                    // a link of type 2 needs edit rights on the current objective
                    if (linkType == 2) {
                        canEdit = objective.canUserEditObjective(loggedInUpraiseUser);
                    } else {
                        canEdit = oldObjective.canUserEditIssueOrJQLKeyResult(loggedInUpraiseUser, oldLnk);
                    }
                }
                if (!canEdit) {
                    errors.put(i18n.getText("upraise.cant.update.key.result.weightage.permission"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                } else {
                    if (linkType == 0) {
                        oldOkr.setWeightage(weightage);
                        oldOkr.setModifiedBy(modifiedBy);
                        objectiveService.updateObjectiveKeyResult(oldOkr);
                    } else if (linkType == 1 || linkType == 2
                        || linkType == 6) {
                        oldLnk.setWeightage(weightage);
                        oldLnk.setModifiedBy(modifiedBy);
                        objectiveService.updateObjectiveLink(oldLnk);
                    }

                    String view = getHttpRequest().getParameter("view");
                    if ("details".equals(view)) {
                        objective = objectiveService.retrieveObjective(currentObjectiveId);
                        result = createDetailsPageHtml(loggedInUser, result, objective);
                    } else if ("unit".equals(view)) {
                        if (objective.getOwner() != null) {
                            UserDetails ownerUserDetails = userService.findJiraUser(loggedInUser, objective.getOwner());
                            objective.setOwnerDetails(ownerUserDetails);
                        }
                        Map<String, Object> context = new HashMap<String, Object>();
                        context.put("req", getHttpRequest());
                        context.put("i18n", i18n);
                        context.put("objective", objective);
                        context.put("creator", loggedInUser.getKey());
                        context.put("constants", Constants.getConstantsMap());
                        context.put("isHRAdmin", isHRAdmin());
                        context.put("loggedInUserKey", loggedInUser.getKey());
                        User loggedIn = userService.findByUsername(null, loggedInUserKey);
                        context.put("loggedIn", loggedIn);
                        StringWriter allDetailsWriter = new StringWriter();

                        templateRenderer.render("/templates/upraise/objectives/company_obj_unit.vm", context,
                            allDetailsWriter);
                        try {
                            result.put("allDetailsHtml", allDetailsWriter.toString());
                        } catch (Exception ignore) {
                            // ignore
                        }
                    } else if ("issuePanel".equals(view)) {
                        // no html need to add here
                    }

                    result.put("status", "success");
                    result.put("successMessage", i18n.getText("upraise.weightage.updated.successfully"));
                }
            }
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.update.weightage"), e);
            errors.put(i18n.getText("upraise.failed.to.update.weightage"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doGetObjectiveHierarchy() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {
            String objectiveStr = getHttpRequest().getParameter("objectiveId");
            long objectiveId = NumberUtils.toLong(objectiveStr);
            boolean multipleAlignmentEnabled = Boolean.valueOf(settingsService.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED"));
            Objective root = null;
            List<Objective> otherParentObjectices = null;
            if (objectiveId > 0) {
                Objective obj = objectiveService.retrieveObjectiveHierarchy(objectiveId, true);
                root = obj;
                if (root != null) {
                    if (multipleAlignmentEnabled) {
                        if (root.getParentObjective() != null) {
                            otherParentObjectices = root.getParentObjectives();
                            List<Objective> children = new ArrayList<Objective>();
                            children.add(root);
                            root.getParentObjective().setChildObjectives(children);
                            root = root.getParentObjective();
                        }
                    } else {
                        // walk up to the top objective, keeping only the chain as children
                        while (root.getParentObjective() != null) {
                            List<Objective> children = new ArrayList<Objective>();
                            children.add(root);
                            root.getParentObjective().setChildObjectives(children);
                            root = root.getParentObjective();
                        }
                    }
                }
            }
            User loggedIn = userService.findByUsername(null, getLoggedInUser().getKey());
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("objective", root);
            context.put("otherParentObjectices", otherParentObjectices);
            context.put("loggedInUser", loggedIn);
            context.put("constants", Constants.getConstantsMap());
            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("okrTypeTeamName", getOkrTypeTeamName());
            context.put("okrTypeIndividualName", getOkrTypeIndividualName());
            context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());
            context.put("metricKRProgressAutomation", isMetricKRProgressAutomation());
            context.put("multipleAlignmentEnabled", multipleAlignmentEnabled);
            StringWriter htmlWriter = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/objective_alignment_view.vm", context, htmlWriter);
            result.put("html", htmlWriter.toString());
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.get.objective.hierarchy"), e);
            errors.put(i18n.getText("upraise.failed.to.get.objective.hierarchy"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doCanAddToWatcher() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            String userStr = getHttpRequest().getParameter("user");
            String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
            boolean sharedWithUser = false;

            if (objectiveIdStr != null) {
                Long objectiveId = Long.parseLong(objectiveIdStr);
                Objective objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);

                if (userStr != null) {
                    User user = userService.findByUsername(null, userStr);
                    result.put("fullname", user.getFullName());
                    if (objective.getSharedWith().intValue() == 1) {
                        sharedWithUser = true;
                    } else {
                        sharedWithUser = objective.isUserPresentInSharingList(user);
                    }
                }
            }
            result.put("canBeAdded", sharedWithUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    private JSONObject createWatcherHtml(List<Watcher> allWatchers, Long entityId, JSONObject result, int type) {
        StringWriter writer;
        List<UserDetails> allWatchersDetails = new ArrayList<>();
        for (Watcher watcher : allWatchers) {
            User user = watcher.getUser();
            ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByKey(user.getUsername());
            UserDetails userDetails = userService.findJiraUser(appUser, appUser.getKey());
            allWatchersDetails.add(userDetails);
            watcher.setUserDetails(userDetails);
        }
        Objective objective;
        if (type == 2) {
            ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(entityId);
            objective = okr.getObjective();
        } else {
            objective = objectiveService.retrieveOnlyObjectiveEntity(entityId);
        }

        Map<String, Object> context = new HashMap<String, Object>();
        context.put("allWatchersDetails", allWatchersDetails);
        context.put("allWatchers", allWatchers);
        User loggedInUpraiseUser = getLoggedInUpraiseUser();
        boolean canAddWatcher = objective.canUserEditObjective(loggedInUpraiseUser);
        context.put("canAddWatcher", canAddWatcher);

        writer = new StringWriter();
        try {
            templateRenderer.render("/templates/upraise/common/watchers_list.vm", context, writer);
            result.put("html", writer.toString());
        } catch (Exception ignore) {
            //ignore
        }

        return result;
    }

    @RequiresXsrfCheck
    public String doDeleteWatcher() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            final ApplicationUser loggedInUser = getLoggedInUser();

            final String watcherIdStr = getHttpRequest().getParameter("watcherId");
            final Long watcherId = Long.parseLong(watcherIdStr);

            final String entityIdStr = getHttpRequest().getParameter("entityId");
            final Long entityId = Long.parseLong(entityIdStr);

            final String typeStr = getHttpRequest().getParameter("type");
            final int type = NumberUtils.toInt(typeStr);

            Watcher watcher = watcherService.retrieveById(watcherId);
            if (watcher != null ) {
                watcherService.stopWatching(watcher);
                List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(entityId, type);
                result = createWatcherHtml(allWatchers, entityId, result, type);
                User user = watcher.getUser();
                boolean isMe = loggedInUser.getKey().equals(user.getUsername());
                result.put("isMe", isMe);
                result.put("watchersSize", allWatchers.size());
            }
        } catch( Exception e ) {
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doObjQuickAction() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        final ApplicationUser loggedInUser = getLoggedInUser();
        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        final String query = getHttpRequest().getParameter("query");
        final int maxResults = NumberUtils.toInt(getHttpRequest().getParameter("maxResults"), 5);
        int type = NumberUtils.toInt(getHttpRequest().getParameter("type"));
        final long selObjId = NumberUtils.toLong(getHttpRequest().getParameter("objId"));
        final String statusFilterStr = getHttpRequest().getParameter("applyStatusFilter");

        List<Objective> objectives = new ArrayList<>();
        if (selObjId > 0) {
            Objective objective = objectiveService.retrieveObjective(selObjId);
            objectives.add(objective);
        } else {
            ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
            filter.setPage(1);
            filter.setPageSize(maxResults);
            filter.setSearchBy(query);
            if (type == 0) {
                filter.setTypes(new int[]{1, 2, 3});
            } else {
                filter.setTypes(new int[]{type});
            }
            filter.setLoggedInUser(loggedInUser.getKey());

            if (StringUtils.isNotBlank(statusFilterStr)) {
                boolean statusFilter = Boolean.parseBoolean(statusFilterStr);
                filter.setApplyStatusFilter(statusFilter);
            }

            ObjectiveSearchResult searchResults = objectiveService.findAllObjectives(null, filter);
            objectives = searchResults.getObjectives();
        }

        int objSize = objectives != null ? objectives.size() : 0;
        Map<String, Object> context = new HashMap<>();
        context.put("req", getHttpRequest());
        context.put("i18n", i18n);

        context.put("loggedIn", loggedIn);
        context.put("loggedInUserKey", getLoggedInUser().getKey());

        context.put("objectives", objectives);
        context.put("objSize", objSize);

        context.put("jql-icon", Util.getJqlIcon());
        context.put("isHRAdmin", isHRAdmin());
        context.put("actionPage", 12);
        result.put("objSize", objSize);

        context.put("constants", Constants.getConstantsMap());

        final StringWriter htmlWriter = new StringWriter();
        templateRenderer.render("/templates/upraise/objectives/search_objective_view.vm", context, htmlWriter);
        result.put("html", htmlWriter.toString());

        getHttpResponse().getWriter().print(result.toString());

        return null;
    }

    @RequiresXsrfCheck
    public String doChangeKRIndex() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            final ApplicationUser loggedInUser = getLoggedInUser();
            final User user = userService.findByUsername(null, loggedInUser.getKey());

            final String krIdStr = getHttpRequest().getParameter("krid");
            final String typeIdStr = getHttpRequest().getParameter("krtype");
            final String objId = getHttpRequest().getParameter("objId");

            Objective objective = objectiveService.retrieveObjective(Long.parseLong(objId));

            boolean isNoPermission = false;

            if ( typeIdStr.equals(String.valueOf(1)) || typeIdStr.equals(String.valueOf(2))) {
                ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(Long.parseLong(krIdStr));
                isNoPermission = objective.canUserEditKeyResult(user, okr);
            } else if (typeIdStr.equals(String.valueOf(3)) || typeIdStr.equals(String.valueOf(4)) ) {
                ObjectiveLink link = objectiveService.retrieveObjectiveLink(Long.parseLong(krIdStr));
                isNoPermission = objective.canUserEditIssueOrJQLKeyResult(user, link);
            }

            if( !isNoPermission ) {
                JSONObject error = new JSONObject();
                error.put("errorMessages", i18n.getText("upraise.cant.edit.key.result.permission"));
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(error.toString());
                return null;
            }

            final String krObjects = getHttpRequest().getParameter("krObject");
            final String isDetailsPage = getHttpRequest().getParameter("isDetailspage");

            final JSONArray array = new JSONArray(krObjects);
            List<KeyResults> krs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                KeyResults kr = new KeyResults();
                kr.setIndexNo(array.getJSONObject(i).getInt("index"));
                kr.setKrType(array.getJSONObject(i).getInt("krType"));
                kr.setKrId(array.getJSONObject(i).getInt("krId"));
                krs.add(kr);
            }
            objectiveService.changeKrIndex(krs, user, Long.parseLong(objId));
            if (Boolean.parseBoolean(isDetailsPage)) {
                result.put("showAllOkrs", true);
                Objective updatedObjective = objectiveService.retrieveObjective(Long.parseLong(objId));
                result = createDetailsPageHtml(loggedInUser, result, updatedObjective);
            }

        } catch (Exception e) {
            log.error("Error in doChangeKRIndex", e);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }

        getHttpResponse().getWriter().print(result.toString());

        return null;
    }

    public String doExportObjective() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }

        final ObjectiveSearchFilter filter = buildFilter(getHttpRequest());
        ObjectiveSearchFilter viewFilter = buildViewFilter(getHttpRequest());
        filter.setViewFilter(viewFilter);

        final ApplicationUser loggedInUser = getLoggedInUser();
        filter.setLoggedInUser(loggedInUser.getKey());

        Workbook workbook = null;
        final HttpServletResponse response = getHttpResponse();
        final String exportTokenValue = getHttpRequest().getParameter("exportToken");
        final Cookie exportCookie = new Cookie("upraise-export-token", exportTokenValue);
        exportCookie.setPath("/");
        response.addCookie(exportCookie);

        if (exportInProgress) {
            long current = System.currentTimeMillis();
            if (exportStartedAt > 0 && current - exportStartedAt > 600000) { // 10 min
                exportInProgress = false;
                exportStartedAt = 0;
            }
        }

        if (!exportInProgress) {
            try {
                exportInProgress = true;
                exportStartedAt = System.currentTimeMillis();
                workbook = objectiveService.exportObjective(filter, i18n, userService, objectiveService, helper, settingsService);
                response.setHeader("Content-Type", "application/vnd.ms-excel");

                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String name = loggedInUser.getDisplayName() + "-" + dateFormat.format(date);
                name = StringUtils.replace(name, " ", "_");
                name = StringUtils.replace(name, ",", "_");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + name + ".xls\"");
                workbook.write(response.getOutputStream());
            } catch (Exception e) {
                log.error("Exception in export objectives", e);
                return "exporterror";
            } finally {
                exportInProgress = false;
                if (workbook != null) {
                    workbook.close();
                }
            }
            return null;
        }
        return "exportinprogress";
    }

    public String doObjectiveKRDetails() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        setPage("krdetailsview");

        JSONObject result = new JSONObject();

        final String idStr = getHttpRequest().getParameter("ID");

        ObjectiveKeyResult okr = null;
        if (!StringUtils.isBlank(idStr)) {
            long id = NumberUtils.toLong(idStr);
            okr = objectiveService.retrieveObjectiveKeyResult(id);
        }

        if (okr == null || okr.getIsDeleted()) {
            return "krnoaccess";
        }

        objective = okr.getObjective();

        final ApplicationUser loggedInUser = getLoggedInUser();
        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        boolean canView = objective.hasViewObjectivePermission(loggedIn);

        if (!canView) {
            return "krnoaccess";
        }
        result = createKRDetailsPageHtml(loggedInUser, result, okr);
        objectiveDetailsHtml = result.get("allDetailsHtml").toString();

        setWindowTitle(okr.getName());
        return "krdetailsview";
    }

    public String doGetOkrHierarchy() throws Exception {

        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {
            final String okrStr = getHttpRequest().getParameter("okrId");
            long okrId = NumberUtils.toLong(okrStr);
            Objective root = null;
            ObjectiveKeyResult okr = null;
            boolean multipleAlignmentEnabled = Boolean.valueOf(settingsService.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED"));
            if (okrId > 0) {
                okr = objectiveService.retrieveObjectiveKeyResult(okrId);
                Objective obj = objectiveService.retrieveObjectiveHierarchy(okr.getObjective().getID(), false);
                root = obj;
                // Walk up to the top objective, keeping only the current branch as each parent's children
                if (root != null && !multipleAlignmentEnabled) {
                    while (root.getParentObjective() != null) {
                        List<Objective> children = new ArrayList<>();
                        children.add(root);
                        root.getParentObjective().setChildObjectives(children);
                        root = root.getParentObjective();
                    }
                }
            }

            User loggedIn = userService.findByUsername(null, getLoggedInUser().getKey());

            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("objective", root);
            context.put("loggedInUser", loggedIn);
            context.put("okr", okr);
            context.put("constants", Constants.getConstantsMap());
            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("okrTypeTeamName", getOkrTypeTeamName());
            context.put("okrTypeIndividualName", getOkrTypeIndividualName());
			context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());
            context.put("metricKRProgressAutomation", isMetricKRProgressAutomation());
            
            final StringWriter htmlWriter = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/kr_alignment_view.vm", context, htmlWriter);
            result.put("html", htmlWriter.toString());

        } catch (Throwable e) {
            e.printStackTrace();
            log.error(i18n.getText("upraise.failed.to.get.objective.hierarchy"), e);
            errors.put(i18n.getText("upraise.failed.to.get.objective.hierarchy"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }

        getHttpResponse().getWriter().print(result.toString());

        return null;
    }

    public String doLoadObjective() throws Exception {
        getHttpResponse().setContentType("application/json");
        final ApplicationUser loggedInUser = getLoggedInUser();

        final String username = getHttpRequest().getParameter("name");
        final String teamIdStr = getHttpRequest().getParameter("teamId");
        JSONObject result = new JSONObject();
        try {
            final User user = userService.findByUsername(null, username);
            ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
            final String pageStr = getHttpRequest().getParameter("page");
            final String view = getHttpRequest().getParameter("view");
            final String[] owner = new String[1];
            final long[] teamId = new long[1];

            if (StringUtils.isNotBlank(username)) {
                owner[0] = user.getId().toString();
                filter.setOwners(owner);
            }

            if (StringUtils.isNotBlank(teamIdStr)) {
                teamId[0] = NumberUtils.toLong(teamIdStr);
                filter.setTeamIds(teamId);
                int[] type = new int[1];
                type[0] = 2;
                filter.setTypes(type);
            }

            filter.setLoggedInUser(loggedInUser.getKey());
            filter.setPage(NumberUtils.toInt(pageStr) > 0 ? NumberUtils.toInt(pageStr) : 1);
            filter.setPageSize(5);
            filter.setView(view);

            ObjectiveSearchResult filturedResult = objectiveService.findAllObjectives(null, filter);
            List<Objective> objectives = filturedResult.getObjectives();

            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("jql-icon", Util.getJqlIcon());
            context.put("i18n", i18n);
            context.put("constants", Constants.getConstantsMap());
            context.put("results", filturedResult);
            final User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
            context.put("loggedIn", loggedIn);

            context.put("loggedInUserKey", loggedInUser.getKey());
            context.put("loggedInUserDisplayName", loggedInUser.getDisplayName());
            context.put("isHRAdmin", isHRAdmin());
            context.put("HRAdmin", isHRAdmin());

            context.put("filter", filter);

            context.put("manualConfStatusEnabled", Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED")));
            context.put("confStatusScoresEnabled", Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")));
            context.put("metricKRProgressAutomation", isMetricKRProgressAutomation());
            context.put("defaultProjectAccessOkr", isDefaultProjectAccessOkr());
            context.put("krEnabled", isKrEnabled());
            context.put("issueAsKrEnabled", isIssueAsKrEnabled());
            context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());
            context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("okrTypeTeamName", getOkrTypeTeamName());
            context.put("okrTypeIndividualName", getOkrTypeIndividualName());
            context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());

            int smallSize = Avatar.Size.SMALL.getPixels();
            context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);

            StringWriter writer = new StringWriter();
            helper.setOwnerDetails(true, objectives.toArray(new Objective[objectives.size()]));
            if (objectives != null && "past".equals(view)) {
                helper.setGradersDetails(objectives.toArray(new Objective[objectives.size()]));
            }
            context.put("objectives", objectives);
            context.put("noResultsMsgWithHtml", i18n.getText("upraise.no.records.available"));
            templateRenderer.render("/templates/upraise/objectives/profile_objective_list.vm", context, writer);
            allObjectivesHtml = writer.toString();

            context.put("entityPrefix",i18n.getText("upraise.main.dashboard.objectives"));
            StringWriter writer1 = new StringWriter();
            templateRenderer.render("/templates/upraise/common/profile_paginator.vm", context, writer1);
            String paginatorHtml = writer1.toString();

            result.put("allObjectivesHtml", allObjectivesHtml);
            result.put("paginatorHtml", paginatorHtml);
            result.put("status", "success");
            getHttpResponse().getWriter().print(result);
        } catch( Exception e) {
            log.error("Exception in doLoadObjective()", e);
            JSONObject error = new JSONObject();
            error.put("errorMessages", "Exception in doLoadObjective()");
            error.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(error.toString());
        }

        return null;
    }

	public void doPrintObjective() throws RenderingException, IOException {
		ApplicationUser loggedInUser = getLoggedInUser();
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());

		JSONObject result = new JSONObject();
		String objIdStr = getHttpRequest().getParameter("objId");
		try {
			if (!StringUtils.isBlank(objIdStr)) {
				Long objId = NumberUtils.toLong(objIdStr);

				Objective obj = objectiveService.retrieveObjective(objId);
				setAllRelatedUsersDetails(obj, loggedInUser);
				UserDetails ownerdetails = userService.findJiraUser(loggedInUser.getKey(), obj.getOwner());
				UserDetails creator = userService.findJiraUser(loggedInUser.getKey(), obj.getCreator());
				UserDetails modifier = userService.findJiraUser(loggedInUser.getKey(), obj.getModifiedBy());

				final JsonNode settings;
				final Integer gradingType;
				if (obj.getGradingSettingsJson() != null) {
					gradingType = obj.getGradingType();
					settings = obj.getGradingSettingsJson();
				} else {
					settings = obj.getObjectiveCycle().getGradingSettingsJson();
					gradingType = obj.getObjectiveCycle().getGradingType();
				}

				List<ObjectiveComment> allComments = obj.getObjectiveComments();
				if (allComments != null && allComments.size() > 0) {
					for (ObjectiveComment comment : allComments) {
						comment.setMessage(userService.decryptTaggedUsersFromMessage(comment.getMessage()));
						comment.setCanUserView(comment.canView(loggedIn));

						if (comment.getObjectiveKeyResultId() != null) {
							ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(comment.getObjectiveKeyResultId());
							if (okr != null) {
								comment.setParentTitle(okr.getName());
							} else {
								comment.setParentTitle(comment.getObjective().getTitle());
							}
						} else {
							comment.setParentTitle(comment.getObjective().getTitle());
						}
					}
				}

				final StringWriter resourcesWriter = new StringWriter();
				webResourceManager.requireResource("lantetia-upraise:upraise-objective-details-resources", resourcesWriter);

				getHttpResponse().setContentType("application/json");
				StringWriter writer = new StringWriter();
				Map<String, Object> context = new HashMap<>();
				context.put("selectedObjective", obj);
				context.put("resources", resourcesWriter.toString());
				context.put("constants", Constants.getConstantsMap());
				context.put("ownerdetails", ownerdetails);
				context.put("settings", settings);
				context.put("gradingType", gradingType);
				context.put("creator", creator);
				context.put("modifier", modifier);

				if (obj.getPunchedIn() != null && (obj.getStatus().intValue() == 0 || obj.getStatus().intValue() == 1 ||
						obj.getStatus().intValue() == 5)) {
					String punchInStr = DateFormatter.getPrettyTimeFormattedDate(obj.getPunchedIn());
					context.put("lastPunchedIn", punchInStr + ", " + obj.getPunchedInFormatted());
					context.put("showCue", true);

					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					long diff = cal.getTime().getTime() - obj.getPunchedIn().getTime();
					context.put("days", TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
				}

				obj = objectiveService.retrieveObjectiveHierarchy(obj.getID(), true);
				Objective root = obj;
				if (obj != null) {
					while (root.getParentObjective() != null) {
						List<Objective> children = new ArrayList<>();
						children.add(root);
						root.getParentObjective().setChildObjectives(children);
						root = root.getParentObjective();
					}
				}
				context.put("root", root);
				context.put("loggedInUserKey", loggedInUser.getKey());
				context.put("loggedIn", loggedIn);
				context.put("req", getHttpRequest());
				List<Attachment> attachments = attachmentService.getAllAttachements("OBJ", obj.getID());
				context.put("attachments", attachments);
				templateRenderer.render("/templates/upraise/objectives/obj-print-view.vm", context, writer);

				objectiveService.retrieveObjectiveWithHistoryOnly(obj.getID());

				String html = writer.toString();
				result.put("html", html);
				result.put("resources", resourcesWriter.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getHttpResponse().getWriter().print(result.toString());
	}

	@RequiresXsrfCheck
	public String doWatchKR() throws Exception {
		try {
			String okrIdStr = getHttpRequest().getParameter("okrId");
			String isStartWatchStr = getHttpRequest().getParameter("isStartWatch");
			String userStr = getHttpRequest().getParameter("user");
			long okrId = NumberUtils.toLong(okrIdStr);
			boolean isStartWatch = Boolean.valueOf(isStartWatchStr);

			ApplicationUser loggedInUser = getLoggedInUser();
			User user;
			if (StringUtils.isBlank(userStr)) {
				user = userService.findByUsername(null, loggedInUser.getKey());
			} else {
				user = userService.findByUsername(null, userStr);
			}

			ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(okrId);

			if (isStartWatch) {
				Watcher watcher = new Watcher(null, okr.getID(), user, 2, user.getUsername(), null);
				watcherService.startWatching(watcher);
			} else {
				Watcher watcher = watcherService.retrieveWatcher(okrId, user.getId(), 2);
				if (watcher != null) {
					watcherService.stopWatching(watcher);
				}
			}
			okr = objectiveService.retrieveObjectiveKeyResult(okrId);
			List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(okrId, 2);
			JSONObject results = new JSONObject();
			results = createWatcherHtml(allWatchers, okr.getID(), results, 2);
			results = createKRDetailsPageHtml(loggedInUser, results, okr);
			results.put("watchersSize", allWatchers.size());
			boolean isMe = (loggedInUser.getKey().equals(userStr));
			results.put("isMe", isMe);

			getHttpResponse().setContentType("application/json");
			getHttpResponse().getWriter().print(results.toString());
			filterUsersForEmailNotification(okr.getObjective(), true, false);

		} catch (Exception e) {
			log.error("Error in doWatchObjective() ", e);
		}
		return null;
	}

	public String doGetOKRWatchers() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		try {
			String okrIdStr = getHttpRequest().getParameter("okrId");
			long okrId = NumberUtils.toLong(okrIdStr);
			List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(okrId, 2);
			result = createWatcherHtml(allWatchers, okrId, result, 2);
		} catch (Exception e) {
			log.error("Error in doGetObjectiveWatchers ", e);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	@RequiresXsrfCheck
	public String doReopenObjective() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		String idStr = getHttpRequest().getParameter("objectiveId");
		String actionPageStr = getHttpRequest().getParameter("actionPage");
		String action = getHttpRequest().getParameter("actionName");
		String statusId = getHttpRequest().getParameter("statusId");
		long objectiveId = 0;
		Integer actionPage = -1;
		boolean isReopenObjective = false;

		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils.toLong(idStr);
		}

		if (!StringUtils.isBlank(actionPageStr)) {
			actionPage = NumberUtils.toInt(actionPageStr);
		}

		try {
			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();
			Objective obj = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			if (obj.getIsDeleted()) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.update.deleted.objective"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			// Object parameters check :
			if (obj.getObjectiveCycle().getStatus().equals(3)) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.reopen.objective.because.cycle.is.closed"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			//Permission check :
			loggedIn = userService.findByUsername(null, loggedInUserKey);
			if(!((obj.canUserReopenObjective(loggedIn)))) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.reopen.objective.permission"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			} 
			
			Integer oldStatus = Integer.parseInt(statusId);
			if (action == null || oldStatus.intValue() != 3 || !(action.equalsIgnoreCase("reopen"))) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.update.objective"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			// get objective or objective cycle's grading type to decide OKR
			// status
			Integer gradingType = null;
			if (obj.getGradingSettings() != null && obj.getGradingSettings().length() > 0) {
				gradingType = obj.getGradingType();
			} else { // use objective cycle's grading type
				gradingType = obj.getObjectiveCycle().getGradingType();
			}
			int status = 5;
			
			if (gradingType.intValue() == 3) {
				status = 7;
			}
			isReopenObjective = true;
			objectiveService.updateStatusOfObjective(objectiveId, modifiedBy, status, null,
					1, null);

			if (actionPage.equals(3)) {
				this.objective = objectiveService.retrieveObjective(obj.getID());
				result = createDetailsPageHtml(loggedInUser, result, this.objective);
			}
			result.put("objectiveId", obj.getID());
			result.put("objectiveCycleId", obj.getObjectiveCycle().getId());
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
			emailNotificationToOwner(obj, isReopenObjective);

		} catch (Throwable e) {
			log.error("Exception while saving objective", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.update.objective"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	
	public String doOkrPunchInReportView() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		ApplicationUser loggedInJiraUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());
		if (!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
			return "unauthorisedaccess";
		}

		return "okrpunchinreport";
	}

	public String doOkrPunchInReportData() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		final HttpServletRequest request = getHttpRequest();
		final int page = NumberUtils.toInt(request.getParameter("page"), 1);
		final int frequency = NumberUtils.toInt(request.getParameter("frequency"), 1);
		final String userIdCsv = request.getParameter("user");
		final String fromDateStr = request.getParameter("fromDate");
		final String toDateStr = request.getParameter("toDate");

		Date fromDate = null, toDate = null;
		try {
			fromDate = DateFormatter.parse(fromDateStr, "dd/MMM/yyyy");
		} catch (Exception e) {
		}
		try {
			toDate = DateFormatter.parse(toDateStr, "dd/MMM/yyyy");
		} catch (Exception e) {
		}

		Calendar cal = Calendar.getInstance();
		if (fromDate == null && toDate == null) { // no date, take last 6 months data
			toDate = cal.getTime();
			cal.add(Calendar.MONTH, -6);
			fromDate = cal.getTime();
		} else if (fromDate == null) { // only toDate given, take 6 months before toDate
			cal.setTime(toDate);
			cal.add(Calendar.MONTH, -6);
			fromDate = cal.getTime();
		} else if (toDate == null) { // only fromDate given, take 6 months after fromDate
			cal.setTime(fromDate);
			cal.add(Calendar.MONTH, 6);
			toDate = cal.getTime();
		}

		ApplicationUser loggedIn = getLoggedInUser();
		long[] userIds = Util.splitToLong(userIdCsv, ",");
		UserFilter filter = new UserFilter(page, 20);
		filter.setUserIds(userIds);
		if (userIds == null || userIds.length == 0) {
			filter.setGetActiveUsersOnly(true);
		}
		filter.setSortBy("FULL_NAME");
		filter.setSortOrder("ASC");

		UpraiseSearchResults<User> userResult = userService.findUsers(null, filter);
		List<User> users = userResult.getResults();

		Map<String, Object> context = new HashMap<>();
		context.put("userResult", userResult);

		if (users.size() > 0) { // if there are any users
			// get user details for the filtered users
			Set<String> userKeys = new HashSet<>();
			long[] filteredUserIds = new long[users.size()];
			int i = 0;
			for (User usr : users) {
				filteredUserIds[i++] = usr.getId();
				userKeys.add(usr.getUsername());
			}
			Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedIn.getKey(), userKeys);

			Map<String, Object> data = objectiveService.getOkrPunchInReportData(filteredUserIds, fromDate, toDate, frequency);

			context.put("userDetails", userDetails);
			context.put("rangeList", data.get("rangeList"));
			context.put("data", data.get("data"));
		}

		context.put("i18n", i18n);
		context.put("req", request);
		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/objectives/okr_punchin_report_table.vm", context, writer);

		result.put("html", writer.toString());
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	public String doOkrProgressReportView() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		ApplicationUser loggedInJiraUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());
		if (!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
			return "unauthorisedaccess";
		}
		setOkrTypeCompanyPresent(objectiveService.totalObjectives(1) > 0 ? true : false);
		setOkrTypeTeamPresent(objectiveService.totalObjectives(2)> 0? true : false);
		setOkrTypeIndividualPresent(objectiveService.totalObjectives(3) > 0? true : false);
		
		return "okrprogresscharts";
	}
	
	public String doGetObjectiveOwners() throws Exception {
		JSONObject result = new JSONObject();

		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		if (StringUtils.isBlank(getHttpRequest().getParameter("cycle"))) {
			addError("objectiveCycleId", i18n.getText("upraise.this.field.required"));
			setErrors();
			return null;
		}

		ObjectiveSearchFilter searchFilter = buildFilter(getHttpRequest());
		UserSearchResult owners = objectiveService.getObjectiveOwners(searchFilter);
		try {
			result.put("startAt", owners.getStartAt());
			result.put("maxResults", owners.getPageSize());
			result.put("total", owners.getTotalRows());

			JSONArray list = new JSONArray();
			for (User user : owners.getUsers()) {
				JSONObject o = new JSONObject();
				o.put("id", user.getId());
				o.put("username", user.getUsername());
				o.put("fullName", user.getFullName());
				list.put(o);
			}

			result.put("list", list);
		} catch (Exception e) {
			log.error("Exception in doGetObjectiveOwners", e);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());

		return null;
	}

	public String doGetObjectiveTeams() throws Exception {
		JSONObject result = new JSONObject();

		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		if (StringUtils.isBlank(getHttpRequest().getParameter("cycle"))) {
			addError("objectiveCycleId", i18n.getText("upraise.this.field.required"));
			setErrors();
			return null;
		}

		ObjectiveSearchFilter searchFilter = buildFilter(getHttpRequest());
		searchFilter.setObjWithoutTeamType(Boolean.valueOf(getHttpRequest().getParameter("objWithoutTeamType")));

		UpraiseSearchResults<Team> teams = objectiveService.getObjectiveTeams(searchFilter);
		try {
			result.put("startAt", teams.getStartAt());
			result.put("maxResults", teams.getPageSize());
			result.put("total", teams.getTotalRows());

			JSONArray list = new JSONArray();
			for (Team team : teams.getResults()) {
				JSONObject o = new JSONObject();
				o.put("id", team.getId());
				o.put("name", team.getName());
				o.put("isActive", team.getIsActive());
				list.put(o);
			}

			result.put("list", list);
		} catch (Exception e) {
			log.error("Exception in doGetObjectiveTeams", e);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());

		return null;
	}

	/**
	 * Always returns null, because the body is written to the response here rather than through a
	 * view. The content type is set before the license and cycle checks, so their early exits also
	 * go out as JSON.
	 */
	public String doOkrProgressReportData() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");

		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		// A blank or missing cycle parameter ends the call with a field error and no body from
		// this method, so the checks below can count on a cycle being present.
		if (StringUtils.isBlank(getHttpRequest().getParameter("cycle"))) {
			addError("objectiveCycleId", i18n.getText("upraise.this.field.required"));
			setErrors();
			return null;
		}

		// Built outside the try, so a failure while parsing the filter leaves the method instead
		// of producing the 400 JSON reply below.
		ObjectiveSearchFilter searchFilter = buildFilter(getHttpRequest());
		try {
			// NumberUtils.toInt gives 0 for a missing or non-numeric value, so a request with no
			// chartView still gets chart data, grouped monthly.
			int chartView = NumberUtils.toInt(getHttpRequest().getParameter("chartView"));

			ObjectiveSearchResult searchResults = objectiveService.getOkrProgressChartData(searchFilter);

			List<Objective> objectives = searchResults.getObjectives();
			// Owner details must be filled before the loop, because the loop reads getOwnerDetails
			// to add ownerName.
			helper.setOwnerDetails(false, false, objectives.toArray(new Objective[objectives.size()]));

			// The paging values come back as the search returned them, so the client can ask for
			// the next page.
			result.put("startAt", searchResults.getStartAt());
			result.put("maxResults", searchResults.getPageSize());
			result.put("total", searchResults.getTotalRows());

			JSONArray list = new JSONArray();
			for (Objective obj : objectives) {
				JSONObject o = new JSONObject();
				o.put("id", obj.getID());
				o.put("title", obj.getTitle());
				o.put("progress", obj.getProgressPercent());
				o.put("confidenceStatus", obj.getConfidenceStatus().toJson());
				// A null due or start date throws here, and the whole request then falls to the
				// catch below with status 400.
				o.put("dueDate", obj.getDueDate().getTime());
				o.put("dueDateFormatted", obj.getDueDateFormatted());
				o.put("startDate", obj.getStartDate().getTime());
				o.put("startDateFormatted", obj.getStartDateFormatted());
				o.put("owner", obj.getOwner());
				// When no owner details were found, the entry has no ownerName key at all rather
				// than an empty one.
				if (obj.getOwnerDetails() != null)
					o.put("ownerName", obj.getOwnerDetails().getDisplayName());
				o.put("status", obj.getStatus());
				list.put(o);
			}

			// chartView 1 returns only the list; any other value adds a chart, but only when at
			// least one objective matched.
			if (chartView != 1 && list.length() > 0) {

				// Both ends default to the current time, so a failed cycle lookup gives a chart
				// range of a single instant.
				Date startDate = new Date();
				Date lastDate = new Date();

				try {
					// Only the first selected cycle sets the range. An empty id array or a cycle
					// that isn't found throws, and that throw is swallowed just below.
					long cycleId = searchFilter.getObjectiveCycleId()[0];
					ObjectiveCycle cycle = objectiveCycleService.findById(cycleId);
					startDate = cycle.getStartDate();
					lastDate = cycle.getEndDate();
				} catch (Exception e) {
					// keep the current date as the chart range when the cycle cannot be read
				}

				// chartView 2 gives weekly buckets; 0, 3 or any other value except 1 gives
				// monthly.
				String frequency = (chartView == 2) ? "weekly" : "monthly";
				// The chart is derived from the JSON entries built above, so it uses the same
				// progress, dates and status values the list shows.
				Map<String, Object> chartData = objectiveService.progressOverTimeChartData(list, startDate, lastDate,
						frequency);
				result.put("chartData", chartData);
			}
			result.put("list", list);
		} catch (Exception e) {
			log.error("Exception in doOkrProgressReportData", e);
			result.put("errorMessages", "Exception in doOkrProgressReportData");
			getHttpResponse().setStatus(400);

		}

		// One write serves both the success reply and the 400 error reply.
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Renders the option menu for an objective, key result, linked issue or action as HTML inside
	 * a JSON object under html. Unlike the report, it checks the license before the content type
	 * is set.
	 */
	public String doGetObjectiveOptions() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
			return null;
		getHttpResponse().setContentType("application/json");

		ApplicationUser loggedIn = getLoggedInUser();
		// Runs outside the try, so a failed user lookup leaves the method instead of producing the
		// 400 JSON error.
		User loggedInUser = userService.findByUsername(null, loggedIn.getKey());
		JSONObject result = new JSONObject();
		try {
			String objId = getHttpRequest().getParameter("objId");
			String isObjectiveOptionStr = getHttpRequest().getParameter("isObjectiveOption");
			String isKrOptionStr = getHttpRequest().getParameter("isTodoMetricOptions");
			String isIssueKrOptionsStr = getHttpRequest().getParameter("isIssueKrOptions");
			String isJqlKrOptionsStr = getHttpRequest().getParameter("isJqlKrOptions");
			String isActionOptionsStr = getHttpRequest().getParameter("isActionOptions");
			String krIdStr = getHttpRequest().getParameter("krId");
			String actionPage = getHttpRequest().getParameter("actionPage");

			// Each flag stays false unless its parameter is present. Boolean.valueOf is true only
			// for "true" in any letter case, so "yes" or "1" count as false.
			boolean isObjectiveOption = false, isTodoMetricOptions = false, isIssueKrOptions = false,
					isJqlKrOptions = false, isActionOptions = false, isListView = false, hidePunchIn = false;

			if (!StringUtils.isBlank(objId)) {
				// A non-numeric objId becomes 0 through toLong, and the objective with id 0 is
				// then requested.
				long id = NumberUtils.toLong(objId);
				objective = objectiveService.retrieveObjective(id);
			}
			if (!StringUtils.isBlank(isObjectiveOptionStr)) {
				isObjectiveOption = Boolean.valueOf(isObjectiveOptionStr);
			}
			if (!StringUtils.isBlank(isKrOptionStr)) {
				isTodoMetricOptions = Boolean.valueOf(isKrOptionStr);
			}

			if (!StringUtils.isBlank(isIssueKrOptionsStr)) {
				isIssueKrOptions = Boolean.valueOf(isIssueKrOptionsStr);
			}

			if (!StringUtils.isBlank(isJqlKrOptionsStr)) {
				isJqlKrOptions = Boolean.valueOf(isJqlKrOptionsStr);
			}
			if (!StringUtils.isBlank(isActionOptionsStr)) {
				isActionOptions = Boolean.valueOf(isActionOptionsStr);
			}
			if (!StringUtils.isBlank(getHttpRequest().getParameter("isListView"))) {
				isListView = Boolean.valueOf(getHttpRequest().getParameter("isListView"));
			}

			if (!StringUtils.isBlank(getHttpRequest().getParameter("hidePunchIn"))) {
				hidePunchIn = Boolean.valueOf(getHttpRequest().getParameter("hidePunchIn"));
			}

			// Boolean.valueOf gives false for a null setting, so an unset option counts as
			// disabled.
			boolean manualConfStatusEnabled = Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED"));
			boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
			// This local copy, like the confStatusScoresEnabled local above, only feeds the
			// template context; the fields of the same names are left unchanged.
			String loggedInUserKey = loggedIn.getKey();

			Map<String, Object> context = new HashMap<>();
			context.put("req", getHttpRequest());
			context.put("i18n", i18n);
			context.put("selectedObjective", objective);
			context.put("loggedIn", loggedInUser);
			context.put("isObjectiveOption", isObjectiveOption);
			context.put("isTodoMetricOptions", isTodoMetricOptions);
			context.put("isIssueKrOptions", isIssueKrOptions);
			context.put("isJqlKrOptions", isJqlKrOptions);
			context.put("isActionOptions", isActionOptions);
			context.put("defaultProjectAccessOkr", isDefaultProjectAccessOkr());
			context.put("constants", getConstants());
			context.put("actionPage", actionPage);
			context.put("isListView", isListView);
			context.put("hidePunchIn", hidePunchIn);

			// The flags are not exclusive: each true flag adds its own entries, so several menus'
			// data can reach the template in one request.
			if (isObjectiveOption) {
				context.put("manualConfStatusEnabled", manualConfStatusEnabled);
				context.put("confStatusScoresEnabled", confStatusScoresEnabled);
				context.put("loggedInUserKey", loggedInUserKey);
				context.put("krEnabled", isKrEnabled());
			}
			if (isTodoMetricOptions) {
				ObjectiveKeyResult okr = null;
				if (!StringUtils.isBlank(krIdStr)) {
					long krId = NumberUtils.toLong(krIdStr);
					okr = objectiveService.retrieveObjectiveKeyResult(krId);
				}

				context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());
				context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
				context.put("keyResult", okr);
			}

			if (isIssueKrOptions || isJqlKrOptions) {
				context.put("confStatusScoresEnabled", confStatusScoresEnabled);

				ObjectiveLink link = null;
				// krId doubles as the link id here, so issue and JQL menus send a link id in the
				// krId parameter.
				if (!StringUtils.isBlank(krIdStr)) {
					long linkId = NumberUtils.toLong(krIdStr);
					link = objectiveService.retrieveObjectiveLink(linkId);
				}
				context.put("link", link);
			}

			if (isActionOptions) {

				ObjectiveKeyResult okr = null;
				if (!StringUtils.isBlank(krIdStr)) {
					long krId = NumberUtils.toLong(krIdStr);
					okr = objectiveService.retrieveObjectiveKeyResult(krId);
				}
				context.put("kr", okr);
				// These values reach the template as the raw request strings, without parsing or
				// checks.
				context.put("linkId", getHttpRequest().getParameter("linkId"));
				context.put("view", getHttpRequest().getParameter("view"));
				context.put("bucket", getHttpRequest().getParameter("bucket"));
			}

			StringWriter htmlWriter = new StringWriter();
			templateRenderer.render("/templates/upraise/objectives/objective_list_obj_options.vm", context, htmlWriter);
			result.put("html", htmlWriter.toString());
			getHttpResponse().getWriter().print(result.toString());

		} catch (Exception e) {
			// The error reply holds only errorMessages; no partial html is sent.
			log.error("Exception in doGetObjectiveOptions()", e);
			JSONObject error = new JSONObject();
			error.put("errorMessages", "Exception in doGetObjectiveOptions()");
			getHttpResponse().setStatus(400);
			getHttpResponse().getWriter().print(error.toString());
		}
		return null;
	}

	/**
	 * The recipient set always holds exactly one entry, the objective's creator, so the size check
	 * is always true and a send is always attempted. Any failure is logged and swallowed, so the
	 * caller never learns whether mail went out.
	 */
	private void emailNotificationToOwner(Objective created, boolean isReopenObjective) {
		try {
			EmailMessage emailMessage = new EmailMessage();
			emailMessage.setFrom(getLoggedInUser().getKey());
			emailMessage.setEmailType(2);

			Set<String> objectiveOwner = new HashSet<>();
			objectiveOwner.add(created.getCreator());
			emailMessage.setTo(objectiveOwner);

			emailMessage.setBcc(null);
			if (objectiveOwner.size() > 0) {
				sendObjectiveAssignedMail(emailMessage, created, false, false, isReopenObjective);
			}
		} catch (Exception ex) {
			log.error("Exception while sending Objective email", ex);
		}

	}

	/**
	 * The accessors from here on only read and write their fields, with no checks or copies. A
	 * field that isn't set keeps its Java default of false, 0 or null.
	 */
	public String getAlignmentAction() {
		return alignmentAction;
	}

	public void setAlignmentAction(String alignmentAction) {
		this.alignmentAction = alignmentAction;
	}

	public int getParentObjType() {
		return parentObjType;
	}

	public void setParentObjType(int parentObjType) {
		this.parentObjType = parentObjType;
	}

	public int getStoredFilterId() {
		return storedFilterId;
	}

	public void setStoredFilterId(int storedFilterId) {
		this.storedFilterId = storedFilterId;
	}

	public boolean isOkrTypeCompanyPresent() {
		return okrTypeCompanyPresent;
	}

	public void setOkrTypeCompanyPresent(boolean okrTypeCompanyPresent) {
		this.okrTypeCompanyPresent = okrTypeCompanyPresent;
	}

	public boolean isOkrTypeTeamPresent() {
		return okrTypeTeamPresent;
	}

	public void setOkrTypeTeamPresent(boolean okrTypeTeamPresent) {
		this.okrTypeTeamPresent = okrTypeTeamPresent;
	}

	public boolean isOkrTypeIndividualPresent() {
		return okrTypeIndividualPresent;
	}

	public void setOkrTypeIndividualPresent(boolean okrTypeIndividualPresent) {
		this.okrTypeIndividualPresent = okrTypeIndividualPresent;
	}

	public String getViewFilterJson() {
		return viewFilterJson;
	}

	public void setViewFilterJson(String viewFilterJson) {
		this.viewFilterJson = viewFilterJson;
	}

	public String getStoredFilterJson() {
		return storedFilterJson;
	}

	public void setStoredFilterJson(String storedFilterJson) {
		this.storedFilterJson = storedFilterJson;
	}

	public boolean isFilterEditable() {
		return filterEditable;
	}

	public void setFilterEditable(boolean filterEditable) {
		this.filterEditable = filterEditable;
	}

	/**
	 * The get prefix on this boolean means the property reads as isSystem.
	 */
	public boolean getIsSystem() {
		return isSystem;
	}

	public void setIsSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public boolean getHasUserUnits() {
		return hasUserUnits;
	}

	public void setHasUserUnits(boolean hasUserUnits) {
		this.hasUserUnits = hasUserUnits;
	}

	public int getNoOfUsersUnits() {
		return noOfUsersUnits;
	}

	public void setNoOfUsersUnits(int noOfUsersUnits) {
		this.noOfUsersUnits = noOfUsersUnits;
	}

	public Unit getLoggedInUsersUnit() {
		return loggedInUsersUnit;
	}

	public void setLoggedInUsersUnit(Unit loggedInUsersUnit) {
		this.loggedInUsersUnit = loggedInUsersUnit;
	}

	public boolean isConfStatusScoresEnabled() {
		return confStatusScoresEnabled;
	}

	public void setConfStatusScoresEnabled(boolean confStatusScoresEnabled) {
		this.confStatusScoresEnabled = confStatusScoresEnabled;
	}

	public String getJqlIcon() {
		return jqlIcon;
	}

	public void setJqlIcon(String jqlIcon) {
		this.jqlIcon = jqlIcon;
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getGradedByUser() {
		return gradedByUser;
	}

	public void setGradedByUser(String gradedByUser) {
		this.gradedByUser = gradedByUser;
	}

	/**
	 * Nothing in the code above sets this flag, so it stays false until its setter is called.
	 */
	public boolean isMultipleAllignmentEnabled() {
		return multipleAllignmentEnabled;
	}

	public void setMultipleAllignmentEnabled(boolean multipleAllignmentEnabled) {
		this.multipleAllignmentEnabled = multipleAllignmentEnabled;
	}
}
