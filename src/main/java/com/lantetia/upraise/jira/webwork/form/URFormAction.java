/*
 * Serves the form template and distribution pages as one webwork action. Page actions return a
 * view name after filling HTML fields that the views read through getters. AJAX actions write a
 * JSON object to the response themselves and return null, so no view is rendered. Almost every
 * action first passes licenseChecker, then looks up the logged-in user record by key through
 * userService, and then asks FormPermission before reading or changing anything. HTML is built by
 * putting request, i18n and domain objects into a context map and rendering a Velocity template
 * through templateRenderer. The two distribution save actions build the shared distribution field
 * first, then call validate() so that doValidation can check that field, and only then persist it
 * and schedule its jobs.
 */
package com.lantetia.upraise.jira.webwork.form;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.form.FormTemplateResponderTypeEnum;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.services.tx.workflow.WorkflowService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.FormPermission;
import com.lantetia.upraise.vos.DistributionFilter;
import com.lantetia.upraise.vos.Filter;
import com.lantetia.upraise.vos.FormFilter;
import com.lantetia.upraise.vos.FormResponseFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.ResponseResult;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * Holds per-request state. The fields written by one do-method (formForEdit, distribution,
 * loggedIn and the HTML strings) are read later in the same request by private helpers, by
 * doValidation or by the view, so the order in which an action sets them matters.
 */
public class URFormAction extends FormBaseAction {
	private static final long serialVersionUID = 3194206971100888789L;
	private static final Logger log = LoggerFactory.getLogger(URFormAction.class);

	/**
	 * Result names returned by the page actions. Each value must match a view mapping for this
	 * action, or webwork cannot render the result.
	 */
	public static final String FORM_VIEW = "formview";
	public static final String FORMS_LIST_VIEW = "listview";
	public static final String DIST_SETTINGS_VIEW = "distribution_settings";
	public static final String LICENSE_EVAL_DIST_LIMIT_EXCEEDED_ERROR = "evaldistlimitexceedederror";
	public static final String VIEW_RESPONSES = "viewresponses";
	public static final String FORM_DOES_NOT_EXIST = "formdoesnotexist";
	public static final String DISTRIBUTION_DOES_NOT_EXIST = "distributiondoesnotexist";
	public static final String ARCHIVE_FORM_LIST_VIEW = "archiveformlistview";
	public static final String FORM_CAN_NOT_BE_EDITED = "formcannotbeedited";

	/**
	 * Collaborators injected through the constructor and used by the actions below.
	 */
	private final I18nResolver i18n;
	private final TemplateRenderer templateRenderer;
	private final LicenseChecker licenseChecker;
	private final UserService userService;
	private final FormService formService;
	private final ResponseService responseService;
	private final WorkflowService workflowService;

	/**
	 * Rendered HTML fragments. Each is filled by a template render in one of the actions and
	 * exposed to the page view through its getter.
	 */
	private String formListHtml;
	private String formEditHtml;
	private String formDistributionHtml;
	private String viewResponsesHtml;
	/**
	 * The form in play for the current request. It is set by the edit, copy and
	 * distribution-settings actions and is put into the context of the distribution settings
	 * template.
	 */
	private Form formForEdit;
	/**
	 * The distribution being saved or exported. The save actions assign it before calling
	 * validate(), and doValidation reads it from here rather than from the request.
	 */
	private Distribution distribution;
	/**
	 * Becomes true in doEditForm only when the callfromConfigure parameter is exactly "true".
	 */
	private boolean callfromConfigure = false;
	/**
	 * Set to true by doCopyAndCreateForm so the view can tell a copy from an edit of the same
	 * form.
	 */
	private boolean isCopyForm = false;
	private List<Distribution> archivedDistributions;
	private Workflow selectedWorkflow;
	private FormTemplate selectedTemplate;

	/**
	 * Lookup maps taken once, in the constructor, from an enum constant's getEnumMap. The status
	 * map is passed to the status chart template in doFilterAllDistributionUser.
	 */
	Map<Integer, FormQuestionSectionsEnum> formQuestionSectionsEnumMap;
	Map<Integer, DistributionUserStatusEnum> distributionUserStatusEnumMap;

	private final TimeZoneManager tzManager;
	private final UpraisePluginScheduleManager upraisePluginScheduleManager;
	private final UpraiseJobService upraiseJobService;
	private final AvatarService avatarService;
	private String distributionHtml;
	private boolean hasForms = false;
	private String distributionName;
	private boolean superAdmin = false;

	private LabelService labelService;
	/**
	 * Reassigned by most actions to the user record found by the Jira user key. It is the subject
	 * of the FormPermission checks and is passed to templates as "loggedIn".
	 */
	private User loggedIn;
	private FormResponseFilter formResponseFilter;
	private final FilterService filterService;

	/**
	 * Public fields that the view reads: the chosen list tab, a permission error message, and
	 * whether the user may create or update the form shown.
	 */
	public String tab;
	public String errorMessage;
	public boolean hasCreateUpdatePermission;

	/**
	 * Receives every service through the constructor. The constructor registers this action with
	 * the license checker and sets the default page marker.
	 */
	public URFormAction(final I18nResolver i18n, final LicenseChecker licenseChecker, final UserService userService,
			final FormService formService, final TemplateRenderer templateRenderer, final WorkflowService workflowService,
			final ResponseService responseService, final TimeZoneManager tzManager,
			final UpraisePluginScheduleManager upraisePluginScheduleManager, final UpraiseJobService upraiseJobService,
			AvatarService avatarService, LabelService labelService, FilterService filterService) {
		super();
		this.i18n = i18n;
		this.licenseChecker = licenseChecker;
		// Gives the checker this action before any checkValidLicenseAndRedirect call. The checker
		// is handed this instance so the later checks can work with it.
		this.licenseChecker.setAction(this);
		this.userService = userService;
		this.formService = formService;
		this.templateRenderer = templateRenderer;
		this.workflowService = workflowService;
		this.responseService = responseService;
		this.tzManager = tzManager;
		this.upraisePluginScheduleManager = upraisePluginScheduleManager;
		this.upraiseJobService = upraiseJobService;
		this.avatarService = avatarService;
		this.labelService = labelService;
		this.filterService = filterService;
		// Default page marker for this action; doListAll replaces it with "my_review_forms".
		this.setPage("configure_forms");
		// The enum maps are read once per action instance. Request handling never rebuilds them.
		formQuestionSectionsEnumMap = FormQuestionSectionsEnum.ABOUT_ONLY.getEnumMap();
		distributionUserStatusEnumMap = DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getEnumMap();
	}

	public List<Distribution> getArchivedDistributions() {
		return archivedDistributions;
	}

	public void setArchivedDistributions(List<Distribution> archivedDistributions) {
		this.archivedDistributions = archivedDistributions;
	}

	public String getFormListHtml() {
		return formListHtml;
	}

	public void setFormListHtml(final String formListHtml) {
		this.formListHtml = formListHtml;
	}

	public String getFormEditHtml() {
		return formEditHtml;
	}

	public void setFormEditHtml(final String formEditHtml) {
		this.formEditHtml = formEditHtml;
	}

	public String getFormDistributionHtml() {
		return formDistributionHtml;
	}

	public void setFormDistributionHtml(final String formDistributionHtml) {
		this.formDistributionHtml = formDistributionHtml;
	}

	public String getViewResponsesHtml() {
		return viewResponsesHtml;
	}

	public void setViewResponsesHtml(final String viewResponsesHtml) {
		this.viewResponsesHtml = viewResponsesHtml;
	}

	public Form getFormForEdit() {
		return formForEdit;
	}

	public void setFormForEdit(final Form formForEdit) {
		this.formForEdit = formForEdit;
	}

	public boolean getCallfromConfigure() {
		return callfromConfigure;
	}

	public void setCallfromConfigure(boolean callfromConfigure) {
		this.callfromConfigure = callfromConfigure;
	}

	public boolean getIsCopyForm() {
		return isCopyForm;
	}

	public void setIsCopyForm(boolean isCopyForm) {
		this.isCopyForm = isCopyForm;
	}

	public Distribution getDistribution() {
		return distribution;
	}

	public void setDistribution(final Distribution distribution) {
		this.distribution = distribution;
	}

	public Workflow getSelectedWorkflow() {
		return selectedWorkflow;
	}

	public void setSelectedWorkflow(final Workflow selectedWorkflow) {
		this.selectedWorkflow = selectedWorkflow;
	}

	public FormTemplate getSelectedTemplate() {
		return selectedTemplate;
	}

	public void setSelectedTemplate(final FormTemplate selectedTemplate) {
		this.selectedTemplate = selectedTemplate;
	}

	public String getDistributionName() {
		return distributionName;
	}

	public void setDistributionName(final String distributionName) {
		this.distributionName = distributionName;
	}

	/**
	 * Filled in by setDistributionHtml from the user record, so it is only meaningful after the
	 * distribution list has been rendered.
	 */
	public boolean isSuperAdmin() {
		return superAdmin;
	}

	public void setSuperAdmin(boolean isSuperAdmin) {
		superAdmin = isSuperAdmin;
	}

	@Override
	public User getLoggedIn() {
		return loggedIn;
	}

	@Override
	public void setLoggedIn(User loggedIn) {
		this.loggedIn = loggedIn;
	}

	public String getDistributionHtml() {
		return distributionHtml;
	}

	public void setDistributionHtml(final String distributionHtml) {
		this.distributionHtml = distributionHtml;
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

	public boolean isHasCreateUpdatePermission() {
		return hasCreateUpdatePermission;
	}

	public void setHasCreateUpdatePermission(boolean hasCreateUpdatePermission) {
		this.hasCreateUpdatePermission = hasCreateUpdatePermission;
	}

	/**
	 * AJAX refresh of the form list. It renders the list through setFormsHtml and returns
	 * {formListHtml, status:"success"}. Any exception, including a bad number in the formId or
	 * formCategory parameter, is turned into status "error" with the stack trace instead of an
	 * HTTP error code.
	 */
	public String doFilterForms() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		try {
			setFormsHtml();
			result.put("formListHtml", formListHtml);
			result.put("status", "success");
		} catch (Exception e) {
			result.put("status", "error");
			result.put("stackTrace", Util.getStackTraceString(e));
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Entry page for the forms area. It picks the tab, pre-renders the data that tab needs, and
	 * returns the list view. The tab parameter is accepted only as "myforms", "distributions" or
	 * "templates". Any other value, or a tab the user lacks permission for, falls back to
	 * "myforms". For example, tab=templates from a user with neither prm_frm_create_temp nor
	 * prm_frm_view_temp shows "myforms".
	 */
	public String doListAll() throws IOException {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		ApplicationUser loggedInAppUser = getLoggedInUser();
		// The user record has to be loaded before the tab checks, because those checks call
		// hasPermission on it.
		loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());

		String tabName = "myforms";
		if (getHttpRequest().getParameter("tab") != null) {
			tabName = getHttpRequest().getParameter("tab").toString();
			if (!tabName.equals("myforms") && !tabName.equals("distributions") && !tabName.equals("templates")) {
				tabName = "myforms";
			} else {
				if (tabName.equals("distributions")) {
					if (!(loggedIn.hasPermission("prm_frm_create_dist")
							|| loggedIn.hasPermission("prm_frm_view_dist"))) {
						tabName = "myforms";
					}
				} else if (tabName.equals("templates")) {
					if (!(loggedIn.hasPermission("prm_frm_create_temp")
							|| loggedIn.hasPermission("prm_frm_view_temp"))) {
						tabName = "myforms";
					}
				}
			}
		}
		setTab(tabName);
		// Only the distributions tab renders its list on the server here. The other tabs receive
		// no pre-rendered HTML from this method.
		if (tab.equals("distributions")) {
			setDistributionHtml();
		}
		if (tab.equals("myforms")) {
			// The "myforms" tab gets its search filter from the user's stored default filter; see
			// buildFilter.
			setFormResponseFilter(buildFilter(getHttpRequest(), true));
		}
		setPage("my_review_forms");

		return FORMS_LIST_VIEW;
	}

	/**
	 * Builds the "my forms" response filter from request parameters and keeps it in sync with the
	 * user's stored default filter of type "FORM". Defaults are page 1, formType 3, filterId 0 and
	 * startIndex 0, and the page size is fixed at 10. Whenever a stored default exists at the end,
	 * its JSON wins over the request values. On a first load, a stored filter therefore overrides
	 * page=3 from the URL. The firstLoadCall flag only decides whether the request values are
	 * written into the stored filter. Every call in this class passes true.
	 */
	private FormResponseFilter buildFilter(HttpServletRequest request, boolean firstLoadCall) {
		int page = NumberUtils.toInt(request.getParameter("page"), 1);
		int pageSize = 10;
		int pageType = NumberUtils.toInt(request.getParameter("formType"), 3);
		int filterId = NumberUtils.toInt(getHttpRequest().getParameter("filterId"));
		int startIndex = NumberUtils.toInt(getHttpRequest().getParameter("startIndex"));
		boolean isHistorical = BooleanUtils.toBoolean(getHttpRequest().getParameter("isHistorical"));
		String sortOrder = request.getParameter("sortOrder");
		ApplicationUser loggedInUser = getLoggedInUser();
		FormResponseFilter searchFilter = new FormResponseFilter(null, page, pageSize, null, sortOrder, false,
				loggedInUser.getKey(), pageType, startIndex);
		searchFilter.setHistorical(isHistorical);
		ObjectMapper mapper = new ObjectMapper();
		try {
			String fromurl = request.getParameter("fromurl");

			StoredFilter filterPassedById = new StoredFilter();
			String jsonInString = "";
			// May be null when the user has never saved a form filter; the branches below create
			// one in that case.
			StoredFilter userStoredFilter = filterService.getDefaultFilter(loggedInUser.getKey(), "FORM");
			// The fromurl=true path adopts a filter chosen by id, for example from a shared link.
			// It happens only when filterId is positive, the filter exists, and it differs from
			// the current default. The adopted filter then either updates the user's default or is
			// created as it. Otherwise the current default stays as it is.
			if ("true".equals(fromurl)) {
				if (filterId > 0) {
					filterPassedById = filterService.findById(filterId);
					if (filterPassedById != null && !filterPassedById.equals(userStoredFilter)) {
						if (userStoredFilter != null) {
							userStoredFilter = filterService.updateStoredFilter(filterPassedById);
						} else {
							userStoredFilter = filterService.createStoredFilter(filterPassedById);
						}
						jsonInString = userStoredFilter.getFilterJson();
						searchFilter = mapper.readValue(jsonInString, FormResponseFilter.class);
					}
				}
			} else {
				// Outside the URL path, the filter is serialised from the request values so it can
				// be stored.
				jsonInString = mapper.writeValueAsString(searchFilter);
				if (userStoredFilter != null) {
					// On a first load an existing stored filter is left untouched, so the saved
					// state survives a plain page visit.
					if (!firstLoadCall) {
						userStoredFilter.setFilterJson(jsonInString);
						userStoredFilter = filterService.updateStoredFilter(userStoredFilter);

					}
				} else {
					// With no stored filter yet, one is created from the request values and
					// flagged as default, so the next getDefaultFilter call finds it.
					userStoredFilter = new StoredFilter(null, loggedInUser.getKey(), 6, jsonInString, "FORM",
							"FORM");
					userStoredFilter.setDefaultFilter(true);
					userStoredFilter = filterService.createStoredFilter(userStoredFilter);
				}
			}
			// Reloads the filter from the stored JSON and copies the stored id in. The filter
			// returned always reflects what is persisted, and the page knows which stored filter
			// it shows.
			if(userStoredFilter!=null){
				jsonInString = userStoredFilter.getFilterJson();
				searchFilter = mapper.readValue(jsonInString, FormResponseFilter.class);
				searchFilter.setFilterId(userStoredFilter.getId());
			}
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return searchFilter;
	}

	/**
	 * Searches forms with the filter from buildFormFilter and enriches each result with the
	 * modifier's Jira user details. The list is rendered into formListHtml. Modifier keys go into
	 * a set, so ten forms edited by two people cost one batch findJiraUsers call for two keys. An
	 * empty or null result list skips the lookup, and the template still renders.
	 */
	private void setFormsHtml() throws RenderingException, IOException {
		FormFilter filter = buildFormFilter(getHttpRequest());
		UpraiseSearchResults<Form> searchResults = formService.search(null, filter);
		//
		// loop through forms and get the modified by users
		// call user api to get user details
		//
		ApplicationUser loggedInUser = getLoggedInApplicationUser();
		Set<String> users = new HashSet<String>();
		if (searchResults.getResults() != null && searchResults.getResults().size() > 0) {
			for (Form form : searchResults.getResults()) {
				users.add(form.getModifiedBy());
			}
			Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), users);
			for (Form form : searchResults.getResults()) {
				// A key that findJiraUsers does not return leaves the form's modifiedByDetails
				// null; the template receives it as is.
				form.setModifiedByDetails(userDetails.get(form.getModifiedBy()));
			}
		}

		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("constants", Constants.getConstantsMap());
		context.put("searchResults", searchResults);
		context.put("showDefault", filter.isShowDefault());
		ApplicationUser loggedInAppUser = getLoggedInUser();
		// Refreshes loggedIn for the template, which receives it as "loggedIn".
		loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
		context.put("loggedIn", loggedIn);
		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/form/form_list_view.vm", context, writer);
		formListHtml = writer.toString();
	}

	/**
	 * Lists archived distributions for administrators only; isAuthorizedAdmin is inherited from
	 * the base action.
	 */
	public String doArchiveFormListAll() throws IOException {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		if (!isAuthorizedAdmin(userService)) {
			return "unauthorisedaccess";
		}
		archivedDistributions = formService.findAllArchivedDistributions();
		return ARCHIVE_FORM_LIST_VIEW;
	}

	/**
	 * Opens the responses page of one distribution. Both id and distId must be non-blank, but the
	 * form is taken from the distribution, not from id. The checks run in order: a missing or
	 * deleted distribution gives DISTRIBUTION_DOES_NOT_EXIST, a missing or deleted form gives
	 * FORM_DOES_NOT_EXIST, and a user without view permission gets the unauthorised view with a
	 * message. The page shell is rendered into viewResponsesHtml. The table itself is loaded later
	 * through doFilterAllDistributionUser.
	 */
	public String doViewResponses() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		String idStr = getHttpRequest().getParameter("id");
		String distIdStr = getHttpRequest().getParameter("distId");
		if (StringUtils.isBlank(idStr) || StringUtils.isBlank(distIdStr)) {
			return FORM_DOES_NOT_EXIST;
		}
		// NumberUtils.toLong yields 0 for a non-numeric value, so a bad distId ends up at the
		// lookup of distribution 0.
		Long distributionId = NumberUtils.toLong(distIdStr);
		Distribution distribution = formService.findDistribution(distributionId);
		if (distribution == null || distribution.getIsDeleted()) {
			return DISTRIBUTION_DOES_NOT_EXIST;
		}
		Form form = distribution.getForm();
		if (form == null || form.getIsDeleted()) {
			return FORM_DOES_NOT_EXIST;
		}
		ApplicationUser loggedInUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		if (!FormPermission.hasViewDistributionPermission(loggedIn, distribution)) {
			setErrorMessage(i18n.getText("upraise.cant.view.form.distribution.permission"));
			return "unauthorisedaccess";
		}

		// The template's internal name "upraise_360_review" marks a 360 review. The same string
		// picks the 360 paths in the filter, save and list actions.
		boolean is360Review = "upraise_360_review".equals(form.getFormTemplate().getInternalName());
		boolean isSelfAppraisal = false;
		// A form counts as self-appraisal when its template's responder type equals the
		// SELF_REVIEWER key.
		if (form.getFormTemplate() != null
				&& FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(
						form.getFormTemplate().getResponderType())) {
			isSelfAppraisal = true;
		}

		FormTemplate template = form.getFormTemplate();

		String templateName = null;
		if (template != null && template.getTemplateSettings() != null) {
			templateName = template.getTemplateSettings().getNameKey();
		}
		// Status options for the response filter come from Util.createFilterStatus using both the
		// template and the distribution, so they can differ between distributions of the same
		// form.
		Map<Integer, DistributionUserStatusEnum> filterEnumMap = Util.createFilterStatus(template, distribution);
		setDistributionName(distribution.getTitle());
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("form", form);
		context.put("isSelfAppraisal", isSelfAppraisal);
		context.put("templateName", templateName);
		context.put("distribution", distribution);
		context.put("distributionId", distributionId);
		context.put("constants", Constants.getConstantsMap());
		context.put("status", "success");
		// Velocity templates call methods on objects, so Util and StringUtils instances are placed
		// in the context to give the template access to their helpers.
		context.put("util", new Util());
		context.put("is360Review", is360Review);
		context.put("distributionUserStatusEnumMap", filterEnumMap);
		context.put("loggedInUpraiseUser", loggedIn);
		context.put("StringUtils", new StringUtils());

		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/form/view_responses_view.vm", context, writer);
		viewResponsesHtml = writer.toString();
		return VIEW_RESPONSES;
	}

	/**
	 * Opens the empty form builder for a chosen template and workflow. Missing ids become 0
	 * through NumberUtils.toLong, and whatever the lookups return is exposed through the selected
	 * getters. The create-template permission decides hasCreateUpdatePermission for the view.
	 */
	public String doCreateForm() throws IOException {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		Long formTemplateId = NumberUtils.toLong(getHttpRequest().getParameter("formTemplateId"));
		Long workflowId = NumberUtils.toLong(getHttpRequest().getParameter("workflowId"));

		selectedWorkflow = workflowService.findById(workflowId);
		selectedTemplate = formService.findFormTemplate(formTemplateId);
		ApplicationUser loggedInAppUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());

		setHasCreateUpdatePermission(FormPermission.hasCreateTemlate(loggedIn));
		return FORM_VIEW;
	}

	/**
	 * Returns the "create form" dialog as HTML inside JSON. Every template from
	 * getAllFormTemplates goes to the dialog as "rawTemplates".
	 */
	public String doCreateFormDialog() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		ApplicationUser loggedInUser = getLoggedInApplicationUser();
		String loggedInUserKey = loggedInUser.getKey();
		List<FormTemplate> allTemplates = formService.getAllFormTemplates();
		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("constants", Constants.getConstantsMap());
		context.put("loggedInUserKey", loggedInUserKey);
		context.put("rawTemplates", allTemplates);
		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/form/create_form_dialog.vm", context, writer);
		result.put("dialogHtml", writer.toString());
		result.put("status", "success");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Renders the workflow picker dialog for a comma-separated list of workflow ids. Entries that
	 * NumberUtils.isNumber rejects are skipped, so "3,7,x" looks up workflows 3 and 7. The
	 * template parameter is passed to the dialog unchanged.
	 */
	public String doWorkFlowSelectorDialog() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String workflowCsv = getHttpRequest().getParameter("workflows");
		String template = getHttpRequest().getParameter("template");
		String workFlowArray[] = null;
		if (!StringUtils.isBlank(workflowCsv)) {
			workFlowArray = workflowCsv.split(",");
		}
		List<Workflow> workFlows = new ArrayList<Workflow>();
		if (!ArrayUtils.isEmpty(workFlowArray)) {
			for (String w : workFlowArray) {
				if (NumberUtils.isNumber(w)) {
					Workflow workFlow = workflowService.findById(NumberUtils.toLong(w));
					workFlows.add(workFlow);
				}
			}
		}
		ApplicationUser loggedInUser = getLoggedInUser();
		String loggedInUserKey = loggedInUser.getKey();
		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("constants", Constants.getConstantsMap());
		context.put("loggedInUserKey", loggedInUserKey);
		context.put("workFlows", workFlows);
		context.put("template", template);
		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/form/workflow_selector_dialog.vm", context, writer);
		result.put("dialogHtml", writer.toString());
		result.put("status", "success");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Archives a distribution with an optional message, for administrators only. A blank
	 * distributionId gives HTTP 400 with errorMessages as a one-element array. On success the JSON
	 * carries status and successMessage.
	 */
	@RequiresXsrfCheck
	public String doArchiveForm() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		if (!isAuthorizedAdmin(userService)) {
			return "unauthorisedaccess";
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String msg = getHttpRequest().getParameter("msg");
		String distributionIdStr = getHttpRequest().getParameter("distributionId");
		if (StringUtils.isBlank(distributionIdStr)) {
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.archive.distribution"));
			result.put("errorMessages", errors);
		} else {
			Long distributionId = NumberUtils.toLong(distributionIdStr);
			formService.archiveDistribution(distributionId, msg);
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.success.text"));
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Deletes a distribution after a delete-permission check. Every failure branch sets HTTP 400.
	 * The permission and not-deleted branches print and return at once, while exceptions are
	 * collected in the catch and printed at the end, together with the stack trace.
	 */
	@RequiresXsrfCheck
	public String doDeleteDistribution() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String distributionIdStr = getHttpRequest().getParameter("distributionId");
		if (StringUtils.isBlank(distributionIdStr)) {
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.delete.distribution"));
			result.put("errorMessages", errors);
		} else {
			try {
				Long distributionId = NumberUtils.toLong(distributionIdStr);
				ApplicationUser loggedInUser = getLoggedInUser();
				User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
				Distribution distribution = formService.findDistribution(distributionId);
				if (!FormPermission.hasDeleteDistributionPermission(loggedInUpraiseUser, distribution)) {
					getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					result.put("errorMessages", i18n.getText("upraise.cant.delete.form.distribution.permission"));
					getHttpResponse().getWriter().print(result.toString());
					return null;
				}
				// deleteDistribution reports false when it does not delete. That case is answered
				// with the same message as a blank id.
				boolean deleted = formService.deleteDistribution(distributionId);
				if (!deleted) {
					getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText("upraise.failed.to.delete.distribution"));
					result.put("errorMessages", errors);
					getHttpResponse().getWriter().print(result.toString());
					return null;
				}
				result.put("status", "success");
				result.put("successMessage", i18n.getText("upraise.success.text"));
			} catch (Exception e) {
				log.error(i18n.getText("upraise.failed.to.delete.distribution"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.delete.distribution"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
			}
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Closes a distribution and returns the re-rendered list row, so the client can swap that row
	 * in place. It needs both the form id and the distribution id. If no form has that id, nothing
	 * is closed and an empty JSON object is written with status 200. The permission checked here
	 * is view permission on the distribution.
	 */
	@RequiresXsrfCheck
	public String doCloseDistribution() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String idStr = getHttpRequest().getParameter("id");
		String distributionIdStr = getHttpRequest().getParameter("distributionId");
		if (StringUtils.isBlank(idStr) || StringUtils.isBlank(distributionIdStr)) {
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.close.distribution"));
			result.put("errorMessages", errors);
		} else {
			try {
				Long formId = NumberUtils.toLong(idStr);
				Long distributionId = NumberUtils.toLong(distributionIdStr);
				Form form = formService.findFormById(formId);
				if (form != null) {
					String rowHtml = "";
					final Map<String, Object> context = new HashMap<String, Object>();
					ApplicationUser loggedInUser = getLoggedInUser();
					String loggedInUserKey = loggedInUser.getKey();
					User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
					Distribution distribution = formService.findDistribution(distributionId);
					if (!FormPermission.hasViewDistributionPermission(loggedInUpraiseUser, distribution)) {
						getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						result.put("errorMessages", i18n.getText("upraise.cant.view.form.distribution.permission"));
						getHttpResponse().getWriter().print(result.toString());
						return null;
					}
					// closeDistribution returns the updated distribution. Its creator, scheduler
					// and modifier details are fetched one by one, because the row template shows
					// them and the returned object does not carry them.
					Distribution d = formService.closeDistribution(distributionId, loggedInUserKey);
					d.setCreatedByDetails(userService.findJiraUser(loggedInUser.getKey(), d.getCreatedBy()));
					d.setScheduledByDetails(userService.findJiraUser(loggedInUser.getKey(), d.getScheduledBy()));
					d.setModifiedByDetails(userService.findJiraUser(loggedInUser.getKey(), d.getModifiedBy()));
					context.put("req", getHttpRequest());
					context.put("i18n", i18n);
					context.put("constants", Constants.getConstantsMap());
					context.put("form", form);
					context.put("distribution", d);
					context.put("loggedIn", loggedInUpraiseUser);
					StringWriter writer = new StringWriter();
					templateRenderer.render("/templates/upraise/form/form_list_distribution_row.vm", context,
							writer);
					rowHtml = writer.toString();
					result.put("rowHtml", rowHtml);
					result.put("status", "success");
					result.put("successMessage", i18n.getText("upraise.success.text"));
				}

			} catch (Exception e) {
				log.error(i18n.getText("upraise.failed.to.close.distribution"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.close.distribution"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Reopens a distribution until a computed date and returns the re-rendered row.
	 * selectedDuration 1 means now plus one day and 2 means now plus seven days, keeping the
	 * current time of day. For example, called at 14:00 with 2, it stays open until 14:00 seven
	 * days later. With 3, the openTillDate parameter is used and must fall after today's midnight.
	 * Any other value, including a missing one read as 0, and 3 without a date, leave the
	 * open-till moment at the current time.
	 */
	@RequiresXsrfCheck
	public String doOpenDistribution() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String idStr = getHttpRequest().getParameter("formId");
		String distributionIdStr = getHttpRequest().getParameter("distributionId");
		String selectedDurationStr = getHttpRequest().getParameter("selectedDuration");
		String openTillDateStr = getHttpRequest().getParameter("openTillDate");
		if (StringUtils.isBlank(idStr) || StringUtils.isBlank(distributionIdStr)) {
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.open.distribution"));
			result.put("errorMessages", errors);
		} else {
			try {
				Long formId = NumberUtils.toLong(idStr);
				Long distributionId = NumberUtils.toLong(distributionIdStr);
				// NumberUtils.toInt turns a missing or non-numeric duration into 0, which matches
				// none of the branches.
				Integer selectedDuration = NumberUtils.toInt(selectedDurationStr);
				Calendar cal = Calendar.getInstance();
				if (selectedDuration.equals(1)) {
					cal.add(Calendar.DATE, 1);
				} else if (selectedDuration.equals(2)) {
					cal.add(Calendar.DATE, 7);
				} else if (selectedDuration.equals(3)) {
					if (!StringUtils.isBlank(openTillDateStr)) {
						Date openTillDate = DateFormatter.parse(openTillDateStr, "dd/MMM/yyyy");
						// Adding zero days leaves the calendar on today; only the time fields set
						// below change it, to midnight.
						cal.add(Calendar.DATE, 0);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						Date currentDate = cal.getTime();
						// The chosen date must be strictly after today's midnight. A date that
						// parses to today's midnight is rejected, so the earliest day accepted is
						// tomorrow, provided both values are read in the same time zone.
						if (!currentDate.before(openTillDate)) {
							getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
							JSONArray errors = new JSONArray();
							errors.put(i18n.getText("upraise.invalid.past.start.date"));
							result.put("errorMessages", errors);
							getHttpResponse().getWriter().print(result.toString());
							return null;
						}
						// The calendar takes the parsed date exactly, time included, as the new
						// open-till moment.
						cal.setTime(openTillDate);
					}
				}
				// Despite its name, current holds the open-till moment worked out above, which is
				// passed to openDistribution.
				Date current = new Date(cal.getTimeInMillis());
				Form form = formService.findFormById(formId);
				if (form != null) {
					String rowHtml = "";
					final Map<String, Object> context = new HashMap<String, Object>();
					ApplicationUser loggedInUser = getLoggedInUser();
					String loggedInUserKey = loggedInUser.getKey();
					User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
					Distribution distribution = formService.findDistribution(distributionId);
					if (!FormPermission.hasViewDistributionPermission(loggedInUpraiseUser, distribution)) {
						getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						result.put("errorMessages", i18n.getText("upraise.cant.view.form.distribution.permission"));
						getHttpResponse().getWriter().print(result.toString());
						return null;
					}
					Distribution d = formService.openDistribution(distributionId, current, loggedInUserKey);
					d.setCreatedByDetails(userService.findJiraUser(loggedInUser.getKey(), d.getCreatedBy()));
					d.setScheduledByDetails(userService.findJiraUser(loggedInUser.getKey(), d.getScheduledBy()));
					d.setModifiedByDetails(userService.findJiraUser(loggedInUser.getKey(), d.getModifiedBy()));
					context.put("req", getHttpRequest());
					context.put("i18n", i18n);
					context.put("constants", Constants.getConstantsMap());
					context.put("form", form);
					context.put("distribution", d);
					context.put("loggedIn", loggedInUpraiseUser);
					StringWriter writer = new StringWriter();
					templateRenderer.render("/templates/upraise/form/form_list_distribution_row.vm", context,
							writer);
					rowHtml = writer.toString();
					result.put("rowHtml", rowHtml);
					result.put("status", "success");
					result.put("successMessage", i18n.getText("upraise.success.text"));
				}
			} catch (Exception e) {
				log.error(i18n.getText("upraise.failed.to.open.distribution"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.open.distribution"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Moves a distribution's due date to openTillDate and returns the re-rendered row. All three
	 * parameters are required. The date rule is the one used when reopening: it must be strictly
	 * after today's midnight. The view-distribution permission is checked after the date, so a
	 * past date is reported even to a user who lacks permission.
	 */
	@RequiresXsrfCheck
	public String doExtendDuedate() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String idStr = getHttpRequest().getParameter("formId");
		String distributionIdStr = getHttpRequest().getParameter("distributionId");
		String openTillDateStr = getHttpRequest().getParameter("openTillDate");
		if (StringUtils.isBlank(idStr) || StringUtils.isBlank(distributionIdStr) || StringUtils.isBlank(openTillDateStr)) {
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.extend.duedate"));
			result.put("errorMessages", errors);
		} else {
			try {
				Long formId = NumberUtils.toLong(idStr);
				Long distributionId = NumberUtils.toLong(distributionIdStr);
				Calendar cal = Calendar.getInstance();
				Date openTillDate = DateFormatter.parse(openTillDateStr, "dd/MMM/yyyy");
				cal.add(Calendar.DATE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				Date currentDate = cal.getTime();
				if (!currentDate.before(openTillDate)) {
					getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText("upraise.invalid.past.start.date"));
					result.put("errorMessages", errors);
					getHttpResponse().getWriter().print(result.toString());
					return null;
				}
				cal.setTime(openTillDate);
				Date current = new Date(cal.getTimeInMillis());
				Form form = formService.findFormById(formId);
				if (form != null) {
					String rowHtml = "";
					final Map<String, Object> context = new HashMap<String, Object>();
					ApplicationUser loggedInUser = getLoggedInUser();
					String loggedInUserKey = loggedInUser.getKey();

					User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
					Distribution distribution = formService.findDistribution(distributionId);
					if (!FormPermission.hasViewDistributionPermission(loggedInUpraiseUser, distribution)) {
						getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText("upraise.cant.view.form.distribution.permission"));
						result.put("errorMessages", errors);
						getHttpResponse().getWriter().print(result.toString());
						return null;
					}
					Distribution d = formService.extendDistribution(distributionId, current, loggedInUserKey);
					d.setCreatedByDetails(userService.findJiraUser(loggedInUser.getKey(), d.getCreatedBy()));
					d.setScheduledByDetails(userService.findJiraUser(loggedInUser.getKey(), d.getScheduledBy()));
					d.setModifiedByDetails(userService.findJiraUser(loggedInUser.getKey(), d.getModifiedBy()));

					context.put("req", getHttpRequest());
					context.put("i18n", i18n);
					context.put("constants", Constants.getConstantsMap());
					context.put("form", form);
					context.put("distribution", d);
					// Reloads loggedIn so the row template gets the user record under "loggedIn",
					// just as the other row renders do.
					ApplicationUser loggedInAppUser = getLoggedInUser();
					loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
					context.put("loggedIn", loggedIn);
					StringWriter writer = new StringWriter();
					templateRenderer.render("/templates/upraise/form/form_list_distribution_row.vm", context,
							writer);
					rowHtml = writer.toString();
					result.put("rowHtml", rowHtml);
					result.put("status", "success");
					result.put("successMessage", i18n.getText("upraise.success.text"));
				}
			} catch (Exception e) {
				log.error(i18n.getText("upraise.failed.to.extend.duedate"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.open.distribution"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Closes one or more distribution users given as comma-separated ids. Each id is loaded,
	 * checked and saved in turn, so the work is not all-or-nothing. With "4,5,6" and no permission
	 * on the distribution of 6, users 4 and 5 are already closed when the permission error is
	 * returned. An exception part-way leaves the earlier rows changed in the same way.
	 */
	@RequiresXsrfCheck
	public String doCloseDistributionUser() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		ApplicationUser loggedInUser = getLoggedInUser();
		String dUserIdStrArray = getHttpRequest().getParameter("dUserId");
		if (StringUtils.isBlank(dUserIdStrArray)) {
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.close.distribution.user"));
			result.put("errorMessages", errors);
		} else {
			try {
				for (String dUserIdStr : dUserIdStrArray.split(",")) {
					Long dUserId = NumberUtils.toLong(dUserIdStr);
					// Looks each row up with the logged-in key; a null result makes the next line
					// throw, and the catch turns that into the HTTP 400 error answer.
					DistributionUser dUser = responseService.findDistributionUser(dUserId, loggedInUser.getKey(), false);
					User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
					if (!FormPermission.hasViewDistributionPermission(loggedInUpraiseUser, dUser.getDistribution())) {
						getHttpResponse().setContentType("application/json");
						getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						result.put("errorMessages", i18n.getText("upraise.cant.view.form.distribution.permission"));
						getHttpResponse().getWriter().print(result.toString());
						return null;
					}
					dUser.setIsClosed(true);
					dUser.setModifiedBy(loggedInUser.getKey());
					formService.updateDistributionUser(dUser);
				}
				result.put("status", "success");
				result.put("successMessage", i18n.getText("upraise.success.text"));
			} catch (Exception e) {
				log.error(i18n.getText("upraise.failed.to.close.distribution.user"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.close.distribution.user"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Reopens one or more distribution users until a computed date and records the modifier. The
	 * duration codes and the date rule are the ones used in doOpenDistribution, but both dUserId
	 * and selectedDuration are required here. The date is computed once before the loop, so every
	 * listed row gets the same open-till moment.
	 */
	@RequiresXsrfCheck
	public String doOpenDistributionUser() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		ApplicationUser loggedInUser = getLoggedInUser();
		String dUserIdStrArray = getHttpRequest().getParameter("dUserId");
		String selectedDurationStr = getHttpRequest().getParameter("selectedDuration");
		String openTillDateStr = getHttpRequest().getParameter("openTillDate");
		if (StringUtils.isBlank(dUserIdStrArray) || StringUtils.isBlank(selectedDurationStr)) {
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.open.distribution.user"));
			result.put("errorMessages", errors);
		} else {
			try {
				Integer selectedDuration = NumberUtils.toInt(selectedDurationStr);
				Calendar cal = Calendar.getInstance();
				if (selectedDuration.equals(1)) {
					cal.add(Calendar.DATE, 1);
				} else if (selectedDuration.equals(2)) {
					cal.add(Calendar.DATE, 7);
				} else if (selectedDuration.equals(3)) {
					if (!StringUtils.isBlank(openTillDateStr)) {
						Date openTillDate = DateFormatter.parse(openTillDateStr, "dd/MMM/yyyy");
						cal.add(Calendar.DATE, 0);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						Date currentDate = cal.getTime();
						if (!currentDate.before(openTillDate)) {
							getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
							JSONArray errors = new JSONArray();
							errors.put(i18n.getText("upraise.invalid.past.start.date"));
							result.put("errorMessages", errors);
							getHttpResponse().getWriter().print(result.toString());
							return null;
						}
						cal.setTime(openTillDate);
					}
				}
				for (String dUserIdStr : dUserIdStrArray.split(",")) {
					Long dUserId = NumberUtils.toLong(dUserIdStr);
					DistributionUser dUser = responseService.findDistributionUser(dUserId, loggedInUser.getKey(), false);
					User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
					if (!FormPermission.hasViewDistributionPermission(loggedInUpraiseUser, dUser.getDistribution())) {
						getHttpResponse().setContentType("application/json");
						getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText("upraise.cant.view.form.distribution.permission"));
						result.put("errorMessages", errors);
						getHttpResponse().getWriter().print(result.toString());
						return null;
					}
					dUser.setIsClosed(false);
					// A new Date is built for each row from the shared calendar, so no two rows
					// share one Date instance.
					Date current = new Date(cal.getTimeInMillis());
					dUser.setFormOpenTill(current);
					dUser.setModifiedBy(loggedInUser.getKey());
					formService.updateDistributionUser(dUser);
				}
				result.put("status", "success");
				result.put("successMessage", i18n.getText("upraise.success.text"));
			} catch (Exception e) {
				log.error(i18n.getText("upraise.failed.to.open.distribution.user"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.open.distribution.user"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Deletes a form template after the delete-template permission check. deleteForm returns false
	 * when it does not delete, which is answered with HTTP 400 and the failed-to-delete message.
	 * Both id failures and permission failures use status 400 and an errorMessages array.
	 */
	@RequiresXsrfCheck
	public String doDeleteForm() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String idStr = getHttpRequest().getParameter("id");
		if (StringUtils.isBlank(idStr)) {
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.delete.form"));
			result.put("errorMessages", errors);
		} else {
			Long formId = NumberUtils.toLong(idStr);
			Form form = formService.findFormById(formId);
			ApplicationUser loggedInAppUser = getLoggedInUser();
			loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
			if (!FormPermission.hasDeleteTemlatePermission(loggedIn, form)) {
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.delete.form.template.permission"));
				result.put("errorMessages", errors);
			} else {
				boolean deletable = formService.deleteForm(formId);
				if (deletable) {
					result.put("status", "success");
					result.put("successMessage", i18n.getText("upraise.form.delete.success"));
				} else {
					getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText("upraise.failed.to.delete.form"));
					result.put("errorMessages", errors);
				}
			}
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Opens an existing form in the builder. A blank id or a deleted form gives
	 * FORM_DOES_NOT_EXIST. A user who may not view the template gets the unauthorised view with a
	 * message. Edit permission only sets hasCreateUpdatePermission for the view, so users with
	 * view but not edit rights still reach the builder.
	 */
	public String doEditForm() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		String idStr = getHttpRequest().getParameter("id");
		String isCalledFromConfigurePageStr = getHttpRequest().getParameter("callfromConfigure");
		if ("true".equals(isCalledFromConfigurePageStr)) {
			callfromConfigure = true;
		}
		if (StringUtils.isBlank(idStr)) {
			return FORM_DOES_NOT_EXIST;
		}
		Long formId = NumberUtils.toLong(idStr);
		// findById is expected to return a form here; getIsDeleted is called on the result without
		// a null check.
		formForEdit = formService.findById(formId);
		if (formForEdit.getIsDeleted()) {
			return FORM_DOES_NOT_EXIST;
		}
		ApplicationUser loggedInAppUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
		if (!formForEdit.canUserViewTemplate(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.view.form.template.permission"));
			return "unauthorisedaccess";
		}
		selectedWorkflow = formForEdit.getWorkflow();
		selectedTemplate = formForEdit.getFormTemplate();
		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("form", formForEdit);
		context.put("selectedWorkflow", selectedWorkflow);
		context.put("constants", Constants.getConstantsMap());
		setHasCreateUpdatePermission(FormPermission.hasEditTemlatePermission(loggedIn, formForEdit));
		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/form/form_builder_view.vm", context, writer);
		formEditHtml = writer.toString();
		return FORM_VIEW;
	}

	/**
	 * Loads a form and prepares it as a new copy in the builder. The name inside the settings JSON
	 * and the form's name both get the localised "copy of" prefix. For example, "Q1 Review"
	 * becomes the prefix text, a space, and "Q1 Review". Clearing the id makes the later
	 * doSaveForm take its create path. The settings must hold an "en" object with a "name", or the
	 * JSON calls throw out of the action.
	 */
	public String doCopyAndCreateForm() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		String idStr = getHttpRequest().getParameter("id");
		if (StringUtils.isBlank(idStr)) {
			return FORM_DOES_NOT_EXIST;
		}
		isCopyForm = true;
		Long formId = NumberUtils.toLong(idStr);
		Form copyThis = formService.findById(formId);
		if (copyThis.getIsDeleted()) {
			return FORM_DOES_NOT_EXIST;
		}
		ApplicationUser loggedInAppUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
		if (!copyThis.canUserViewTemplate(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.view.form.template.permission"));
			return "unauthorisedaccess";
		}

		JSONObject settingsJson = new JSONObject(copyThis.getSettings());
		JSONObject settingsData = settingsJson.getJSONObject("en");
		String name = settingsData.getString("name");
		settingsData.put("name", i18n.getText("upraise.copy.of.text") + " " + name);
		settingsJson.put("en", settingsData);

		copyThis.setSettings(settingsJson.toString());
		copyThis.setName(i18n.getText("upraise.copy.of.text") + " " + name);
		// With a null id, the builder posts no formId, and doSaveForm then treats the save as a
		// new form that needs a template and a workflow.
		copyThis.setId(null);

		selectedWorkflow = copyThis.getWorkflow();
		selectedTemplate = copyThis.getFormTemplate();
		formForEdit = copyThis;

		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("form", formForEdit);
		context.put("selectedWorkflow", selectedWorkflow);
		context.put("constants", Constants.getConstantsMap());
		// A copy is judged by create permission, not by edit permission on the source form.
		setHasCreateUpdatePermission(FormPermission.hasCreateTemlate(loggedIn));
		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/form/form_builder_view.vm", context, writer);
		formEditHtml = writer.toString();
		return FORM_VIEW;
	}

	/**
	 * Saves a form built in the form builder, creating it or updating it, and answers in JSON.
	 * Fields arrive as indexed parameters fields[i].type, .id, .sequence, .section, .group and
	 * .settings for i from 0 up to maxFieldId inclusive. New forms are checked for template,
	 * workflow and their match. Forms of the raw appraisal template need questions for both sides.
	 * Any other template needs a non-zero maxFieldId. Permission is then checked as edit or create
	 * before the service call.
	 */
	@RequiresXsrfCheck
	public String doSaveForm() throws IOException, JSONException {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		HttpServletRequest request = getHttpRequest();
		Long id = null;
		Integer fieldCount = null;
		int status = 0;
		String idStr = request.getParameter("formId");
		String name = request.getParameter("name");
		String settings = request.getParameter("settings");
		String fieldCountStr = request.getParameter("maxFieldId");
		String actionTypeStr = request.getParameter("actionType");
		Long formTemplateId = NumberUtils.toLong(request.getParameter("formTemplateId"));
		Long workflowId = NumberUtils.toLong(request.getParameter("workflowId"));

		if (!StringUtils.isBlank(idStr)) {
			id = NumberUtils.toLong(idStr);
		}

		if (!StringUtils.isBlank(fieldCountStr)) {
			fieldCount = NumberUtils.toInt(fieldCountStr);
		}
		// The action type "save_rf_and_gotoNext" stores the form with status 2; any other action
		// type stores status 0.
		if (actionTypeStr.equals("save_rf_and_gotoNext")) {
			status = 2;
		}
		JSONObject settingsJson = null;
		JSONObject settingsData = null;
		String description = "";
		// Name and description come from the "en" block of the settings JSON, and that name
		// replaces the name request parameter. If the settings are not valid JSON, the parameter
		// name stays and the description stays empty, and only a log entry records the failure.
		try {
			settingsJson = new JSONObject(settings);
			settingsData = settingsJson.getJSONObject("en");
			description = settingsData.getString("description");
			name = settingsData.getString("name");
		} catch (JSONException e) {
			log.error("Json Exception in FormAction.doSaveForm() ", e);
		}
		ApplicationUser loggedInUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInUser.getKey());

		String createdBy = loggedInUser.getKey();
		String modifiedBy = loggedInUser.getKey();

		Form form = new Form(id, name, description, status, createdBy, null, modifiedBy, null, settings, null, null,
				false);
		List<Field> fields = new ArrayList<Field>();
		// Indexes with a blank type are skipped, so gaps in the numbering are tolerated. A missing
		// id, sequence or section becomes 0 through NumberUtils.
		for (int i = 0; i <= fieldCount; i++) {

			Field field = new Field();
			if (StringUtils.isBlank((request.getParameter("fields[" + i + "].type")))) {
				continue;
			}
			Long fieldId = null;
			String fieldIdStr = request.getParameter("fields[" + i + "].id");
			fieldId = NumberUtils.toLong(fieldIdStr);
			Integer sequence = null;
			String sequenceStr = request.getParameter("fields[" + i + "].sequence");
			sequence = NumberUtils.toInt(sequenceStr);
			Integer section = NumberUtils.toInt(request.getParameter("fields[" + i + "].section"));
			field.setId(fieldId);
			field.setName(request.getParameter("fields[" + i + "].name"));
			field.setType(request.getParameter("fields[" + i + "].type"));
			field.setSequenceNo(sequence);
			field.setSection(section);
			// add group id to field configs
			Integer group = NumberUtils.toInt(request.getParameter("fields[" + i + "].group"));
			String setting = request.getParameter("fields[" + i + "].settings");
			try {
				JSONObject json = new JSONObject(setting);
				if (json.has("en")) {
					json.getJSONObject("en").put("groupId", group);
				}
				setting = json.toString();
			} catch (Exception e) {
			}
			field.setSettings(setting);
			fields.add(field);
		}
		form.setFields(fields);

		Workflow workflow = workflowService.findById(workflowId);
		FormTemplate formTemplate = formService.findFormTemplate(formTemplateId);

		// Only new forms, with no positive id, are validated against template and workflow. The
		// checks run in order: the template must exist, the workflow must exist, and when the
		// template lists workflowIds, the chosen workflow must be one of them. Errors go through
		// the inherited addErrorMessage, invalidInput and setErrors, and the action then returns
		// without printing JSON.
		if (id != null && id > 0) {
			form.setId(id);
		} else {
			if (formTemplate == null) {
				addErrorMessage(i18n.getText("upraise.save.form.template.error"));
			} else if (workflow == null) {
				addErrorMessage(i18n.getText("upraise.save.form.workflow.error"));
			} else if (formTemplate.getTemplateSettings() != null) {
				Long[] workflowIds = formTemplate.getTemplateSettings().getWorkflowIds();
				if (workflowIds != null) {
					boolean validWf = false;
					for (long wid : workflowIds) {
						if (wid == workflow.getId()) {
							validWf = true;
							break;
						}
					}
					if (!validWf) {
						addErrorMessage(i18n.getText("upraise.save.form.template.workflow.mismatch"));
					}

				}
			}
			if (invalidInput()) {
				setErrors();
				return null;
			}
		}
		// For the raw appraisal template, every field except SectionStart and SectionEnd markers
		// is counted by section. The save needs at least one ABOUT_AND_MANAGER field, or at least
		// one ABOUT_ONLY plus one MANAGER_ONLY field. For example, 2 about-only, 0 manager-only
		// and 0 shared fields is rejected, while 1 about-only and 1 manager-only passes.
		if (formTemplate != null && formTemplate.getInternalName().equals("raw_appraisal_template")) {
			// validate more than 0 fields in about and manager section
			int aboutOnlyCnt = 0;
			int aboutAndManagerCnt = 0;
			int managerOnlyCnt = 0;
			for (Field field : form.getFields()) {
				if (field.getType().equals("SectionStart") || field.getType().equals("SectionEnd")) {
					// ignored
				} else {
					if (FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId() == field.getSection()) {
						aboutAndManagerCnt++;
					} else if (FormQuestionSectionsEnum.ABOUT_ONLY.getId() == field.getSection()) {
						aboutOnlyCnt++;
					} else if (FormQuestionSectionsEnum.MANAGER_ONLY.getId() == field.getSection()) {
						managerOnlyCnt++;
					}
				}
			}
			if (aboutAndManagerCnt <= 0 && (aboutOnlyCnt <= 0 || managerOnlyCnt <= 0)) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.save.form.field.validation.msg"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		}
		// The field-count rule uses maxFieldId, not the number of fields collected. Templates
		// other than the raw appraisal template are rejected when it is 0.
		if ((fieldCount == 0 || fieldCount == null)
				&& !formTemplate.getInternalName().equals("raw_appraisal_template")) {
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.save.form.field.validation"));
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().getWriter().print(result.toString());
			return null;
		} else {
			try {
				// An update needs edit permission on the form; a create needs create-template
				// permission. Only a create attaches the workflow and the template, so an update
				// never changes them.
				if (form.getId() != null && form.getId() > 0) {
					if (!FormPermission.hasEditTemlatePermission(loggedIn, form)) {
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText("upraise.cant.edit.form.template.permission"));
						result.put("errorMessages", errors);
						getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						getHttpResponse().getWriter().print(result.toString());
						return null;
					}
					form = formService.updateForm(form);
				} else {
					if (!FormPermission.hasCreateTemlate(loggedIn)) {
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText("upraise.cant.create.form.template.permission"));
						result.put("errorMessages", errors);
						getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						getHttpResponse().getWriter().print(result.toString());
						return null;
					}
					form.setWorkflow(workflow);
					form.setFormTemplate(formTemplate);
					form = formService.createForm(form);
				}
				// The saved form id is returned, which lets the builder switch from creating to
				// updating on later saves.
				result.put("formId", form.getId());
				result.put("status", "success");
				result.put("successMessage", i18n.getText("upraise.form.saved.success"));
			} catch (Exception e) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.save.form"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				log.error("Exception while saving form in FormAction.doSaveForm()", e);
				return null;
			}
			getHttpResponse().getWriter().print(result.toString());
		}
		return null;
	}

	/**
	 * Opens the distribution settings page, either empty or for an existing distribution. Under an
	 * evaluation licence, two or more existing distributions send the user to the limit-exceeded
	 * view before anything else runs. The id parameter picks the form and sets the self-appraisal
	 * flag. Creating needs create permission, and opening an existing distribution needs view
	 * permission. Distributions that are neither draft nor scheduled get a redirect to their
	 * responses page, after which the settings HTML is still rendered.
	 */
	public String doDistributionSettings() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		if (licenseChecker.isEvaluationLicence()) {
			int count = formService.dashboardDistributionCount();
			if (count >= 2) {
				return LICENSE_EVAL_DIST_LIMIT_EXCEEDED_ERROR;
			}
		}
		String idStr = getHttpRequest().getParameter("id");
		String distributionIdStr = getHttpRequest().getParameter("distId");
		Long distId = null;
		boolean isSelfAppraisal = false;
		if (!StringUtils.isBlank(idStr)) {
			Long formId = NumberUtils.toLong(idStr);
			formForEdit = formService.findById(formId);
			// The form is loaded only when id is given. Without it, formForEdit keeps its earlier
			// value, which is null on a fresh action.
			if (formForEdit == null || formForEdit.getIsDeleted()) {
				return FORM_DOES_NOT_EXIST;
			} else if (formForEdit != null && formForEdit.getFormTemplate() != null
					&& FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(
							formForEdit.getFormTemplate().getResponderType())) {
				isSelfAppraisal = true;
			}
		}
		if (!StringUtils.isBlank(distributionIdStr)) {
			distId = NumberUtils.toLong(distributionIdStr);
		}
		Distribution distribution = (distId != null) ? formService.findDistribution(distId) : null;
		ApplicationUser loggedInAppUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
		if (distribution == null) {
			if (!FormPermission.hasCreateDistribution(loggedIn)) {
				setErrorMessage(i18n.getText("upraise.cant.create.form.distribution.permission"));
				return "unauthorisedaccess";
			}
		} else {
			if (!FormPermission.hasViewDistributionPermission(loggedIn, distribution)) {
				setErrorMessage(i18n.getText("upraise.cant.view.form.distribution.permission"));
				return "unauthorisedaccess";
			}
		}
		if (distribution != null && distribution.getStatus() != Constants.DISTRIBUTION_DRAFT && distribution.getStatus() != Constants.DISTRIBUTION_SCHEDULED) {
			// The redirect target is built from the raw id parameter and the parsed distribution
			// id.
			String url = "/secure/upraise/form/URFormAction!ViewResponses.jspa?id=" + idStr + "&distId=" + distId;
			getRedirect(url);
		}
		setDistributionSettingHtml(distribution, isSelfAppraisal, false);
		return DIST_SETTINGS_VIEW;
	}

	/**
	 * Opens the settings page pre-filled from an existing distribution as a clone. It applies the
	 * same evaluation limit as the settings page and requires create permission. The source
	 * distribution must exist, and its form must exist and not be deleted. The loaded distribution
	 * is reset by setCloneDistributionData, and the page is rendered with isClone true.
	 */
	public String doCloneDistribution() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		if (licenseChecker.isEvaluationLicence()) {
			int count = formService.dashboardDistributionCount();
			if (count >= 2) {
				return LICENSE_EVAL_DIST_LIMIT_EXCEEDED_ERROR;
			}
		}
		ApplicationUser loggedInUser = getLoggedInUser();
		User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
		if (!FormPermission.hasCreateDistribution(loggedInUpraiseUser)) {
			setErrorMessage(i18n.getText("upraise.cant.create.form.distribution.permission"));
			return "unauthorisedaccess";
		}

		String distributionIdStr = getHttpRequest().getParameter("distId");
		Long distId = null;
		boolean isSelfAppraisal = false;
		if (!StringUtils.isBlank(distributionIdStr)) {
			distId = NumberUtils.toLong(distributionIdStr);
		}
		Distribution distribution = (distId != null) ? formService.findDistribution(distId) : null;
		if (distribution == null) {
			return DISTRIBUTION_DOES_NOT_EXIST;
		} else {
			formForEdit = distribution.getForm();
			if (formForEdit == null || formForEdit.getIsDeleted()) {
				return FORM_DOES_NOT_EXIST;
			} else if (formForEdit != null && formForEdit.getFormTemplate() != null
					&& FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(
							formForEdit.getFormTemplate().getResponderType())) {
				isSelfAppraisal = true;
			}
		}
		setCloneDistributionData(distribution);
		setDistributionSettingHtml(distribution, isSelfAppraisal, true);
		return DIST_SETTINGS_VIEW;
	}

	/**
	 * Resets a loaded distribution for use as a clone template. It prefixes the title with the
	 * localised copy text and a dash, clears every date, reminder and scheduling value, and sets
	 * status 0. The id, form, workflow and users are left as loaded, and the settings view
	 * receives isClone alongside them.
	 */
	private void setCloneDistributionData(Distribution distribution) {
		String title = i18n.getText("upraise.copy.text") + " - " + distribution.getTitle();
		distribution.setTitle(title);
		distribution.setEndDate(null);
		distribution.setOpenTill(null);
		distribution.setReminderCsv(null);
		distribution.setReviewPeriodStart(null);
		distribution.setReviewPeriodEnd(null);
		distribution.setScheduled(null);
		distribution.setScheduledBy(null);
		distribution.setStartDate(null);
		distribution.setStatus(0);
	}

	/**
	 * JSON form of the settings page, returning {html}. An isClone value of "true", ignoring case,
	 * applies setCloneDistributionData before rendering. It uses the same form lookup,
	 * self-appraisal flag and responses-page redirect as doDistributionSettings, but returns no
	 * error view for a missing distribution.
	 */
	public String doConfigDistribution() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String idStr = getHttpRequest().getParameter("id");
		String distributionIdStr = getHttpRequest().getParameter("distId");
		boolean isClone = Boolean.valueOf(getHttpRequest().getParameter("isClone"));
		Long distId = null;
		boolean isSelfAppraisal = false;
		if (!StringUtils.isBlank(idStr)) {
			Long formId = NumberUtils.toLong(idStr);
			formForEdit = formService.findById(formId);
			if (formForEdit == null || formForEdit.getIsDeleted()) {
				return FORM_DOES_NOT_EXIST;
			} else if (formForEdit != null && formForEdit.getFormTemplate() != null
					&& FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(
							formForEdit.getFormTemplate().getResponderType())) {
				isSelfAppraisal = true;
			}
		}
		if (!StringUtils.isBlank(distributionIdStr)) {
			distId = NumberUtils.toLong(distributionIdStr);
		}
		Distribution distribution = (distId != null) ? formService.findDistribution(distId) : null;
		if (distribution != null && isClone) {
			setCloneDistributionData(distribution);
		}
		if (distribution != null && distribution.getStatus() != Constants.DISTRIBUTION_DRAFT && distribution.getStatus() != Constants.DISTRIBUTION_SCHEDULED) {
			String url = "/secure/upraise/form/URFormAction!ViewResponses.jspa?id=" + idStr + "&distId=" + distId;
			getRedirect(url);
		}
		String distributionHtml = setDistributionSettingHtml(distribution, isSelfAppraisal, isClone);
		try {
			result.put("html", distributionHtml);
		} catch (JSONException e) {
			log.error("Error in doConfigDistribution ", e);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Renders distribution_settings_view.vm for the given distribution, or for null on a new one,
	 * and stores the HTML in formDistributionHtml as well as returning it. The form comes from
	 * formForEdit, so callers must set that field first.
	 */
	private String setDistributionSettingHtml(Distribution distribution, boolean isSelfAppraisal, boolean isClone)
			throws Exception, RenderingException, IOException {
		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("form", formForEdit);
		context.put("formTemplateResponderEnumOther", FormTemplateResponderTypeEnum.OTHER_REVIEWER);

		context.put("isSelfAppraisal", isSelfAppraisal);
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("constants", Constants.getConstantsMap());
		// The display date format comes from the Jira application property jira.lf.date.dmy. The
		// picker format stays dd/MMM/yyyy because the save actions and doValidation parse dates
		// with that pattern.
		final String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
		context.put("dateFormat", format);
		context.put("pickerFormat", "dd/MMM/yyyy");
		int smallSize = Avatar.Size.SMALL.getPixels();
		// Avatar size key written as "NxN" from the small avatar's pixel size N.
		context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);
		context.put("distribution", distribution);
		context.put("isClone", isClone);
		// The XSRF token is passed to the page so its posts can reach the @RequiresXsrfCheck save
		// actions.
		context.put("atl_token", getXsrfToken());
		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/form/distribution_settings_view.vm", context, writer);
		formDistributionHtml = writer.toString();
		return formDistributionHtml;
	}

	/**
	 * Builds the JSON for one editable row of a standard distribution without saving anything. The
	 * user, reviewer and hr ids go through userService.findById, and the rowId is echoed back. A
	 * role whose user is not found gets no details, and buildDistUserJson then leaves that role
	 * out of the JSON.
	 */
	public String doAddEditDistributionUser() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		ApplicationUser loggedInUser = getLoggedInUser();
		long userId = NumberUtils.toLong(getHttpRequest().getParameter("user"));
		long reviewerId = NumberUtils.toLong(getHttpRequest().getParameter("reviewer"));
		long hrId = NumberUtils.toLong(getHttpRequest().getParameter("hr"));
		String distriUserIdStr = getHttpRequest().getParameter("distriUserId");
		String rowIdStr = getHttpRequest().getParameter("rowId");
		long distriUserId = NumberUtils.toLong(distriUserIdStr, 0);
		int rowId = NumberUtils.toInt(rowIdStr, 0);
		User user = userService.findById(userId);
		User reviewer = userService.findById(reviewerId);
		User hr = userService.findById(hrId);
		DistributionUser dUser = new DistributionUser();
		dUser.setId(distriUserId);
		if (user != null) {
			dUser.setUser(user);
			dUser.setUserDetails(userService.findJiraUser(loggedInUser, user.getUsername()));
		}
		if (reviewer != null) {
			dUser.setReviewer(reviewer);
			dUser.setReviewerDetails(userService.findJiraUser(loggedInUser, reviewer.getUsername()));
		}
		if (hr != null) {
			dUser.setHr(hr);
			dUser.setHrDetails(userService.findJiraUser(loggedInUser, hr.getUsername()));
		}
		JSONObject duJson = buildDistUserJson(dUser, rowId);
		result.put("status", "success");
		result.put("distUser", duJson);
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Builds the JSON for one 360 row without saving anything. It takes a reviewee plus
	 * comma-separated id lists of reviewers, peers and direct reports. Ids that do not resolve to
	 * users are dropped from their lists, and a list parameter left blank leaves that list unset.
	 * The selfAssessment360 parameter enables self appraisal only when it is "on".
	 */
	public String doAddEditDistributionUserFor360() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}

		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		ApplicationUser loggedInUser = getLoggedInUser();
		long userId = NumberUtils.toLong(getHttpRequest().getParameter("reviewee"));
		String reviewersStr = getHttpRequest().getParameter("reviewer360");
		String peersStr = getHttpRequest().getParameter("peers360");
		String directReportsStr = getHttpRequest().getParameter("directreports360");
		String isSelfAssesssment = getHttpRequest().getParameter("selfAssessment360");
		String rowIdStr = getHttpRequest().getParameter("rowId");
		int rowId = NumberUtils.toInt(rowIdStr, 0);
		DistributionUserWrapper wrapper = new DistributionUserWrapper();

		User reviewee = userService.findById(userId);
		if (reviewee != null) {
			reviewee.setUserDetails(userService.findJiraUser(loggedInUser, reviewee.getUsername()));
			wrapper.setUser(reviewee);
		}
		List<User> usersList;
		long users[];
		if (!StringUtils.isBlank(reviewersStr)) {
			users = Util.splitToLong(reviewersStr, ",");
			usersList = new ArrayList<User>();
			for (long id : users) {
				User user = userService.findById(id);
				if (user != null) {
					user.setUserDetails(userService.findJiraUser(loggedInUser, user.getUsername()));
					usersList.add(user);
				}
			}
			wrapper.setAllReviewers(usersList);
		}
		if (!StringUtils.isBlank(peersStr)) {
			users = Util.splitToLong(peersStr, ",");
			usersList = new ArrayList<User>();
			for (long id : users) {
				User user = userService.findById(id);
				if (user != null) {
					user.setUserDetails(userService.findJiraUser(loggedInUser, user.getUsername()));
					usersList.add(user);
				}
			}
			wrapper.setPeers(usersList);
		}
		if (!StringUtils.isBlank(directReportsStr)) {
			users = Util.splitToLong(directReportsStr, ",");
			usersList = new ArrayList<User>();
			for (long id : users) {
				User user = userService.findById(id);
				if (user != null) {
					user.setUserDetails(userService.findJiraUser(loggedInUser, user.getUsername()));
					usersList.add(user);
				}
			}
			wrapper.setDirectReports(usersList);
		}

		if ("on".equals(isSelfAssesssment)) {
			wrapper.setSelfApraisalAllowed(true);
		}

		JSONObject duJson = buildDistUserJson360(wrapper, rowId);
		result.put("status", "success");
		result.put("distUser", duJson);
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Saves a standard distribution and, when it is distributed or scheduled, schedules its
	 * distribution job and reminder jobs. The request is first turned into the shared distribution
	 * field, with its rows, so that validate() can check it through doValidation. It is then
	 * created or updated. Job and reminder records are keyed by name, so saving again reuses them
	 * rather than piling up duplicates.
	 */
	@RequiresXsrfCheck
	public String doSaveDistribution() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String formIdStr = getHttpRequest().getParameter("formId");
		String workflowStr = getHttpRequest().getParameter("rf_workflow_value");
		String distributionIdStr = getHttpRequest().getParameter("distributionId");
		String reviewPeriodStartStr = getHttpRequest().getParameter("reviewPeriodStart");
		String reviewPeriodEndStr = getHttpRequest().getParameter("reviewPeriodEnd");
		String endDateStr = getHttpRequest().getParameter("endDate");
		String distriUserCountStr = getHttpRequest().getParameter("distriUserCount");
		String distributeStr = getHttpRequest().getParameter("distribute");
		String distributionName = getHttpRequest().getParameter("distributionName");
		String distributionMsg = getHttpRequest().getParameter("distributionMsg");
		String isScheduledStr = getHttpRequest().getParameter("isScheduled");
		String distributionScheduledDateStr = getHttpRequest().getParameter("distributionScheduledDate");
		// Boolean.valueOf is true only for "true", ignoring case; a missing distribute or
		// isScheduled parameter reads as false.
		Boolean distribute = Boolean.valueOf(distributeStr);
		Boolean isScheduled = Boolean.valueOf(isScheduledStr);
		String reminders = getHttpRequest().getParameter("reminder");
		String oldReminders = getHttpRequest().getParameter("oldReminders");
		int distriUserCount = 0;
		Boolean autoClose = true;
		boolean isSelfAppraisal = false;
		boolean shareWithAboutUser = false;
		Long formId = null;
		Form form = null;
		Workflow workflow = null;
		Long distributionId = null;

		if (!StringUtils.isBlank(formIdStr)) {
			formId = NumberUtils.toLong(formIdStr);
		}
		if (!StringUtils.isBlank(workflowStr)) {
		}
		if (!StringUtils.isBlank(distributionIdStr)) {
			distributionId = NumberUtils.toLong(distributionIdStr);
		}
		if (!StringUtils.isBlank(distriUserCountStr)) {
			distriUserCount = NumberUtils.toInt(distriUserCountStr);
		}
		// Self-appraisal changes which person becomes the row's about-user. shareWithAboutUser is
		// set for self-appraisal forms and for the raw appraisal template alike.
		if (formId != null) {
			form = formService.findById(formId);
			if (form != null && form.getFormTemplate() != null
					&& FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(
							form.getFormTemplate().getResponderType())) {
				isSelfAppraisal = true;
			}
			if ((form != null && form.getFormTemplate() != null)
					&& (FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(
							form.getFormTemplate().getResponderType()) || form.getFormTemplate().getInternalName()
							.equals("raw_appraisal_template"))) {
				shareWithAboutUser = true;
			}
		}
		// The workflow saved with the distribution always comes from the form; the
		// rf_workflow_value parameter is only checked for presence in doValidation.
		if (form != null) {
			workflow = form.getWorkflow();
		}

		Date startDate = null;
		Date endDate = null;
		Date reviewPeriodStart = null;
		Date reviewPeriodEnd = null;
		Date scheduledDate = null;
		// The four parses share one try block. A failure skips the parses after it, so a bad
		// endDate also leaves the review period and scheduled dates null. The failure itself is
		// reported by doValidation, which parses each date on its own.
		try {
			endDate = DateFormatter.parse(endDateStr, "dd/MMM/yyyy");
			reviewPeriodStart = DateFormatter.parse(reviewPeriodStartStr, "dd/MMM/yyyy");
			reviewPeriodEnd = DateFormatter.parse(reviewPeriodEndStr, "dd/MMM/yyyy");
			scheduledDate = DateFormatter.parse(distributionScheduledDateStr, "dd/MMM/yyyy",
					tzManager.getUserTimeZone());
		} catch (Exception e) {

		}
		ApplicationUser loggedInUser = getLoggedInUser();
		String createdBy = loggedInUser.getKey();
		String modifiedBy = loggedInUser.getKey();
		String scheduledBy = loggedInUser.getKey();

		// A scheduled date is kept only when isScheduled is true.
		if (!isScheduled) {
			scheduledDate = null;
		}

		// startDate is now when distributing and null otherwise. Status starts at 1 when
		// distributing and 0 otherwise, and isScheduled overrides it with 4. With distribute and
		// isScheduled both true, the status is 4 and startDate is still set.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		startDate = distribute ? cal.getTime() : null;
		int status = distribute ? 1 : 0;
		status = isScheduled ? 4 : status;
		distribution = new Distribution(null, distributionName, distributionMsg, form, workflow, startDate, endDate,
				reviewPeriodStart, reviewPeriodEnd, status, createdBy, null, modifiedBy, null, null, autoClose,
				scheduledBy, scheduledDate, false);
		distribution.setReminderCsv(reminders);
		// autoClose is always true here, so the distribution stays open until the end date.
		if (autoClose) {
			distribution.setOpenTill(endDate);
		} else {
			distribution.setOpenTill(null);
		}
		List<DistributionUser> dUserList = new ArrayList<DistributionUser>();
		// Rows arrive as distriUser[i].user, .reviewer and .hr for i from 0 to distriUserCount -
		// 1. A row with neither a user nor a reviewer is skipped. In self-appraisal forms, the
		// reviewer chosen in the row is also stored as the row's about-user.
		for (int i = 0; i < distriUserCount; i++) {
			long userId = NumberUtils.toLong(getHttpRequest().getParameter("distriUser[" + i + "].user"));
			long reviewerId = NumberUtils.toLong(getHttpRequest().getParameter("distriUser[" + i + "].reviewer"));
			long hrId = NumberUtils.toLong(getHttpRequest().getParameter("distriUser[" + i + "].hr"));
			User user = userService.findById(userId);
			User reviewer = userService.findById(reviewerId);
			User hr = userService.findById(hrId);
			if (user != null || reviewer != null) {
				DistributionUser dUser = new DistributionUser();
				if (isSelfAppraisal) {
					dUser.setUser(reviewer);
				} else {
					dUser.setUser(user);
				}
				dUser.setReviewer(reviewer);
				dUser.setShareWithAbout(shareWithAboutUser);
				dUser.setHr(hr);
				dUser.setDistribution(distribution);
				dUserList.add(dUser);
			}
		}
		distribution.setDistributionUsers(dUserList);
		// The id is set only after the rows are built. A positive id makes this save an update,
		// both in doValidation's permission rule and in the persist branch below.
		if (distributionId != null && distributionId > 0) {
			distribution.setId(distributionId);
		}
		try {
			// validate() runs doValidation against the distribution built above. A ResultException
			// from it ends the action without writing JSON.
			validate();
		} catch (ResultException e) {
			log.error("Validation failed for save distribution", e);
			return null;
		}
		try {
			if (form == null) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.distribute.error"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			// The persisted distribution replaces the field, so the job names below use its
			// database id.
			if (distribution.getId() != null && distribution.getId() > 0) {
				distribution = formService.updateDistribution(distribution);
			} else {
				distribution = formService.createDistribution(distribution);
			}
			// Jobs are set up when distributing now, or when scheduled with a parsed date. The job
			// record named "distributeFormsJob:<id>" is found or created, pointed at the
			// distribution, and handed to the schedule manager.
			if (distribute || (isScheduled && scheduledDate != null)) {
				UpraiseJob upraiseJob = upraiseJobService.findByName("distributeFormsJob:" + distribution.getId());
				if (upraiseJob == null) {
					upraiseJob = upraiseJobService.create("distributeFormsJob:" + distribution.getId());
				}
				upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.DISTRIBUTE_FORMS_JOB);
				upraiseJob.setDistribution(distribution);
				upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0L);

				// remList comes from the new reminder CSV. When oldReminders is given, the old CSV
				// is loaded temporarily to find the dates that were removed, and their
				// "formRemindersJob:<id>:<ddMMyyyy>" jobs are unscheduled and deleted. For
				// example, old "a,b" and new "b,c" remove the job for a, then schedule b and c.
				// Failures in this clean-up are only logged.
				List<Date> remList = distribution.getReminders();
				if (StringUtils.isNotBlank(oldReminders)) {
					distribution.setReminderCsv(oldReminders);
					List<Date> oldList = distribution.getReminders();
					// remove old dates which have been deleted
					try {
						oldList.removeAll(remList);
						for (Date dt : oldList) {
							String d = DateFormatter.formatWithoutTz(dt, "ddMMyyyy");
							UpraiseJob upraiseReminderJob = upraiseJobService.findByName("formRemindersJob:"
									+ distribution.getId() + ":" + d);
							if (upraiseReminderJob != null) {
								upraisePluginScheduleManager.deleteUpraiseJobSchedule(upraiseReminderJob.getId());
								upraiseJobService.remove(upraiseReminderJob);
							}
						}
					} catch (Exception e) {
						log.error("Error in doSaveDistribution ", e);
					}
				}

				for (Date dt : remList) {
					String d = DateFormatter.formatWithoutTz(dt, "ddMMyyyy");
					UpraiseJob upraiseReminderJob = upraiseJobService.findByName("formRemindersJob:"
							+ distribution.getId() + ":" + d);
					if (upraiseReminderJob == null) {
						upraiseReminderJob = upraiseJobService.create("formRemindersJob:"
								+ distribution.getId() + ":" + d);
					}
					// The reminder date is set on the distribution just before that reminder's job
					// is given the distribution and scheduled.
					distribution.setReminder(dt);
					upraiseReminderJob.setJobRunnerKey(UpraisePluginJobRunner.FORM_REMINDERS_JOB);
					upraiseReminderJob.setDistribution(distribution);
					upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseReminderJob, 0L);
				}
			}
			result.put("formId", formId);
			result.put("distriId", distribution.getId());
			result.put("status", "success");
			if (distribute) {
				result.put("successMessage", i18n.getText("upraise.distribution.distributed.success"));
			} else {
				result.put("successMessage", i18n.getText("upraise.distribution.saved.success"));
			}
		} catch (Throwable e) {
			log.error("Exception while saving distribution", e);
			JSONArray errors = new JSONArray();
			errors.put("Exception while saving distribution");
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Saves a 360 distribution. It follows the same flow as doSaveDistribution, but rows are built
	 * per reviewee through DistributionUserWrapper. Each wrapper becomes one DistributionUser per
	 * reviewer: responder type 0 for self assessment, 1 for the reviewer list, 2 for peers and 3
	 * for direct reports. Every such row is also added to the flat user list. Anonymity settings
	 * from the formAnonymity checkboxes are folded into one number.
	 */
	@RequiresXsrfCheck
	public String doSaveDistribution360() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String formIdStr = getHttpRequest().getParameter("formId");
		String workflowStr = getHttpRequest().getParameter("rf_workflow_value");
		String distributionIdStr = getHttpRequest().getParameter("distributionId");
		String reviewPeriodStartStr = getHttpRequest().getParameter("reviewPeriodStart");
		String reviewPeriodEndStr = getHttpRequest().getParameter("reviewPeriodEnd");
		String endDateStr = getHttpRequest().getParameter("endDate");
		String distriUserCountStr = getHttpRequest().getParameter("distriUserCount");
		String distributeStr = getHttpRequest().getParameter("distribute");
		String distributionName = getHttpRequest().getParameter("distributionName");
		String distributionMsg = getHttpRequest().getParameter("distributionMsg");
		String isScheduledStr = getHttpRequest().getParameter("isScheduled");
		String distributionScheduledDateStr = getHttpRequest().getParameter("distributionScheduledDate");
		Boolean distribute = Boolean.valueOf(distributeStr);
		Boolean isScheduled = Boolean.valueOf(isScheduledStr);
		String[] formAnonymitySettings = getHttpRequest().getParameterValues("formAnonymity");
		String reminders = getHttpRequest().getParameter("reminder");
		String oldReminders = getHttpRequest().getParameter("oldReminders");
		int distriUserCount = 0;
		Boolean autoClose = true;
		boolean shareWithAboutUser = false;
		int formAnonymity = 0;
		Long formId = null;
		Form form = null;
		Workflow workflow = null;
		Long distributionId = null;

		if (!StringUtils.isBlank(formIdStr)) {
			formId = NumberUtils.toLong(formIdStr);
		}
		if (!StringUtils.isBlank(workflowStr)) {
		}
		if (!StringUtils.isBlank(distributionIdStr)) {
			distributionId = NumberUtils.toLong(distributionIdStr);
		}
		if (!StringUtils.isBlank(distriUserCountStr)) {
			distriUserCount = NumberUtils.toInt(distriUserCountStr);
		}
		// Each formAnonymity value v adds 2 to the power v. Values "1" and "3" give 2 + 8 = 10. A
		// value sent twice is added twice, so "1" twice gives 4. Blank values are ignored, and
		// non-numeric ones read as 0 and add 1.
		if (formAnonymitySettings != null) {
			for (String string : formAnonymitySettings) {
				if (!StringUtils.isBlank(string)) {
					int val = NumberUtils.toInt(string);
					formAnonymity += Math.pow(2, val);
				}
			}
		}
		if (formId != null) {
			form = formService.findById(formId);
			// Only the about-user sharing flag depends on the template here; there is no
			// self-appraisal user swap in the 360 save.
			if ((form != null && form.getFormTemplate() != null)
					&& (FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(
							form.getFormTemplate().getResponderType()) || form.getFormTemplate().getInternalName()
							.equals("raw_appraisal_template"))) {
				shareWithAboutUser = true;
			}
		}
		if (form != null) {
			workflow = form.getWorkflow();
		}

		Date startDate = null;
		Date endDate = null;
		Date reviewPeriodStart = null;
		Date reviewPeriodEnd = null;
		Date scheduledDate = null;
		try {
			endDate = DateFormatter.parse(endDateStr, "dd/MMM/yyyy");
			reviewPeriodStart = DateFormatter.parse(reviewPeriodStartStr, "dd/MMM/yyyy");
			reviewPeriodEnd = DateFormatter.parse(reviewPeriodEndStr, "dd/MMM/yyyy");
			scheduledDate = DateFormatter.parse(distributionScheduledDateStr, "dd/MMM/yyyy",
					tzManager.getUserTimeZone());
		} catch (Exception e) {

		}
		ApplicationUser loggedInUser = getLoggedInUser();
		String createdBy = loggedInUser.getKey();
		String modifiedBy = loggedInUser.getKey();
		String scheduledBy = loggedInUser.getKey();

		if (!isScheduled) {
			scheduledDate = null;
		}

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		startDate = distribute ? cal.getTime() : null;
		int status = distribute ? 1 : 0;
		status = isScheduled ? 4 : status;
		distribution = new Distribution(null, distributionName, distributionMsg, form, workflow, startDate, endDate,
				reviewPeriodStart, reviewPeriodEnd, status, createdBy, null, modifiedBy, null, null, autoClose,
				scheduledBy, scheduledDate, false);
		distribution.setAnonymity(formAnonymity);
		distribution.setReminderCsv(reminders);
		if (autoClose) {
			distribution.setOpenTill(endDate);
		} else {
			distribution.setOpenTill(null);
		}
		List<DistributionUser> dUserList = new ArrayList<DistributionUser>();
		List<DistributionUserWrapper> wrappersList = new ArrayList<DistributionUserWrapper>();
		// Each index i reads the reviewee and the three id lists for that row. A wrapper is added
		// for every index, even when the reviewee is not found. Such a wrapper has no user and no
		// rows, so doValidation reports it for having fewer than three reviewers.
		for (int i = 0; i < distriUserCount; i++) {
			long userId = NumberUtils.toLong(getHttpRequest().getParameter("distriUser[" + i + "].user"));
			String reviewerStr = getHttpRequest().getParameter("distriUser[" + i + "].reviewer");
			String peersStr = getHttpRequest().getParameter("distriUser[" + i + "].peers");
			String directReportsStr = getHttpRequest().getParameter("distriUser[" + i + "].directReports");
			String isSelfAssesssment = getHttpRequest().getParameter("distriUser[" + i + "].selfAssessment");
			User user = userService.findById(userId);
			DistributionUserWrapper wrapper = new DistributionUserWrapper();
			List<DistributionUser> wrapper_dUserList = new ArrayList<DistributionUser>();
			if (user != null) {
				wrapper.setUser(user);
				DistributionUser dUser = new DistributionUser();
				// A self assessment is a row where the reviewee reviews themselves, with responder
				// type 0.
				if ("on".equals(isSelfAssesssment)) {
					dUser.setUser(user);
					dUser.setReviewer(user);
					dUser.setShareWithAbout(shareWithAboutUser);
					dUser.setDistribution(distribution);
					dUser.setResponderType(0);
					wrapper_dUserList.add(dUser);
				}
				if (!StringUtils.isBlank(reviewerStr)) {
					// Removes one trailing ", " before splitting. For example, "5,9, " becomes
					// "5,9". Ids that do not resolve to users are skipped.
					reviewerStr = reviewerStr.replaceAll(", $", "");
					long reviewersArray[] = Util.splitToLong(reviewerStr, ",");
					for (long r : reviewersArray) {
						User reviewer = userService.findById(r);
						if (reviewer != null) {
							dUser = new DistributionUser();
							dUser.setUser(user);
							dUser.setReviewer(reviewer);
							dUser.setShareWithAbout(shareWithAboutUser);
							dUser.setDistribution(distribution);
							dUser.setResponderType(1);
							wrapper_dUserList.add(dUser);
						}
					}
				}
				if (!StringUtils.isBlank(peersStr)) {
					peersStr = peersStr.replaceAll(", $", "");
					long reviewersArray[] = Util.splitToLong(peersStr, ",");
					for (long r : reviewersArray) {
						User reviewer = userService.findById(r);
						if (reviewer != null) {
							dUser = new DistributionUser();
							dUser.setUser(user);
							dUser.setReviewer(reviewer);
							dUser.setShareWithAbout(shareWithAboutUser);
							dUser.setDistribution(distribution);
							dUser.setResponderType(2);
							wrapper_dUserList.add(dUser);
						}
					}
				}
				if (!StringUtils.isBlank(directReportsStr)) {
					directReportsStr = directReportsStr.replaceAll(", $", "");
					long reviewersArray[] = Util.splitToLong(directReportsStr, ",");
					for (long r : reviewersArray) {
						User reviewer = userService.findById(r);
						if (reviewer != null) {
							dUser = new DistributionUser();
							dUser.setUser(user);
							dUser.setReviewer(reviewer);
							dUser.setShareWithAbout(shareWithAboutUser);
							dUser.setDistribution(distribution);
							dUser.setResponderType(3);
							wrapper_dUserList.add(dUser);
						}
					}
				}
			}
			wrapper.setDistributionUsers(wrapper_dUserList);
			dUserList.addAll(wrapper_dUserList);
			wrappersList.add(wrapper);
		}
		distribution.setDistributionUsers(dUserList);
		// Both the flat rows and the wrappers are kept. doValidation checks the wrappers when
		// formTemplateInternalName says 360 and the flat list otherwise.
		distribution.setDistributionUserWrappers(wrappersList);
		if (distributionId != null && distributionId > 0) {
			distribution.setId(distributionId);
		}
		try {
			validate();
		} catch (ResultException e) {
			log.error("Validation failed for save distribution", e);
			return null;
		}
		try {
			if (form == null) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.distribute.error"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			if (distribution.getId() != null && distribution.getId() > 0) {
				distribution = formService.updateDistribution(distribution);
			} else {
				distribution = formService.createDistribution(distribution);
			}
			if (distribute || (isScheduled && scheduledDate != null)) {
				UpraiseJob upraiseJob = upraiseJobService.findByName("distributeFormsJob:" + distribution.getId());
				if (upraiseJob == null) {
					upraiseJob = upraiseJobService.create("distributeFormsJob:" + distribution.getId());
				}
				upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.DISTRIBUTE_FORMS_JOB);
				upraiseJob.setDistribution(distribution);
				upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0L);

				List<Date> remList = distribution.getReminders();
				if (StringUtils.isNotBlank(oldReminders)) {
					distribution.setReminderCsv(oldReminders);
					List<Date> oldList = distribution.getReminders();
					// remove old dates which have been deleted
					try {
						oldList.removeAll(remList);
						for (Date dt : oldList) {
							String d = DateFormatter.formatWithoutTz(dt, "ddMMyyyy");
							UpraiseJob upraiseReminderJob = upraiseJobService.findByName("formRemindersJob:"
									+ distribution.getId() + ":" + d);
							if (upraiseReminderJob != null) {
								upraisePluginScheduleManager.deleteUpraiseJobSchedule(upraiseReminderJob.getId());
								upraiseJobService.remove(upraiseReminderJob);
							}
						}
					} catch (Exception e) {
						log.error("Error in doSaveDistribution360 ", e);
					}
				}

				for (Date dt : remList) {
					String d = DateFormatter.formatWithoutTz(dt, "ddMMyyyy");
					UpraiseJob upraiseReminderJob = upraiseJobService.findByName("formRemindersJob:"
							+ distribution.getId() + ":" + d);
					if (upraiseReminderJob == null) {
						upraiseReminderJob = upraiseJobService.create("formRemindersJob:"
								+ distribution.getId() + ":" + d);

					}
					distribution.setReminder(dt);
					upraiseReminderJob.setJobRunnerKey(UpraisePluginJobRunner.FORM_REMINDERS_JOB);
					upraiseReminderJob.setDistribution(distribution);
					upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseReminderJob, 0L);
				}
			}
			result.put("formId", formId);
			result.put("distriId", distribution.getId());
			result.put("status", "success");
			if (distribute) {
				result.put("successMessage", i18n.getText("upraise.distribution.distributed.success"));
			} else {
				result.put("successMessage", i18n.getText("upraise.distribution.saved.success"));
			}
		} catch (Throwable e) {
			log.error("Exception while saving distribution", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.exception.while.saving.distribution"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Webwork validation hook. It checks the request's date strings and the distribution field
	 * that the save actions built, and each failure is recorded by addError under the key of the
	 * field the client highlights. The distribution field must already be assigned when this runs.
	 * isValidationError only decides whether the scheduling checks near the end run. The
	 * inactive-user, reminder and permission errors are added without setting it.
	 */
	@Override
	protected void doValidation() {
		final HttpServletRequest request = getHttpRequest();
		String reviewPeriodStartStr = request.getParameter("reviewPeriodStart");
		String reviewPeriodEndStr = request.getParameter("reviewPeriodEnd");
		String endDateStr = request.getParameter("endDate");
		String formResponderType = getHttpRequest().getParameter("formTemplateResponserType");
		boolean isValidationError = false;
		String formIdStr = request.getParameter("formId");
		String workFlow = request.getParameter("rf_workflow_value");
		String formTemplateInternalName = request.getParameter("formTemplateInternalName");
		String reminders = request.getParameter("reminder");
		// The form id and workflow parameters only need to be present; their values are not looked
		// up here.
		if (StringUtils.isBlank(formIdStr)) {
			isValidationError = true;
			addError("formId", i18n.getText("upraise.form.required"));
		}
		if (StringUtils.isBlank(workFlow)) {
			isValidationError = true;
			addError("rf_workflow_value", i18n.getText("upraise.workflow.required"));
		}
		// Each date string is parsed separately, so one bad date does not hide errors in the
		// others.
		try {
			DateFormatter.parse(reviewPeriodStartStr, "dd/MMM/yyyy");
		} catch (Exception e) {
			isValidationError = true;
			addError("reviewPeriodStart", i18n.getText("upraise.date.invalid.format"));
		}
		try {
			DateFormatter.parse(reviewPeriodEndStr, "dd/MMM/yyyy");
		} catch (Exception e) {
			isValidationError = true;
			addError("reviewPeriodEnd", i18n.getText("upraise.date.invalid.format"));
		}
		try {
			DateFormatter.parse(endDateStr, "dd/MMM/yyyy");
		} catch (Exception e) {
			isValidationError = true;
			addError("endDate", i18n.getText("upraise.date.invalid.format"));
		}
		// Titles must be non-blank and at most 100 characters; the length limit is checked only
		// when the title is not blank.
		if (StringUtils.isBlank(distribution.getTitle())) {
			isValidationError = true;
			addError("distributionName", i18n.getText("upraise.title.required"));
		} else if (distribution.getTitle().length() > 100) {
			isValidationError = true;
			addError("distributionName", i18n.getText("upraise.review.cycle.title.maxlength"));
		}
		if (distribution.getEndDate() == null) {
			isValidationError = true;
			addError("endDate", i18n.getText("upraise.this.date.required"));
		}

		// 360 distributions are checked per wrapper and allow at most 250 reviewees. Errors are
		// keyed "pair_error_div" followed by the wrapper's position.
		if (StringUtils.isNotBlank(formTemplateInternalName)
				&& "upraise_360_review".equals(formTemplateInternalName)) {
			List<DistributionUserWrapper> WrapperList = distribution.getDistributionUserWrappers();
			// check max users
			if (WrapperList.size() > 250) {
				isValidationError = true;
				addError("no_users_error", i18n.getText("upraise.distribution.max.users.error"));
			}
			int index = 0;
			for (DistributionUserWrapper wrapper : WrapperList) {
				List<User> wrapper_reviewersList = new ArrayList<User>();
				boolean invalidUserPresent = false;
				// Collects every reviewer of the wrapper, the self row included. A reviewer that
				// is neither active nor deleted marks the wrapper invalid; a deleted reviewer does
				// not.
				for (DistributionUser d : wrapper.getDistributionUsers()) {
					wrapper_reviewersList.add(d.getReviewer());
					if (d.getReviewer() != null && !d.getReviewer().isActive() && !d.getReviewer().isDeleted()) {
						invalidUserPresent = true;
					}
				}
				boolean pair_error = false;
				// Validation for minimum 3 reviewers
				Set<User> wrapper_reviewersSet = new HashSet<User>();
				wrapper_reviewersSet.addAll(wrapper_reviewersList);
				// At least three distinct reviewers are required. Self, one manager and one peer
				// make three. If the peer is the same person as the manager, the list holds 3 but
				// the set holds 2, so the wrapper gets both the minimum error and the
				// repeated-reviewer error.
				if(wrapper_reviewersSet.size() < 3){
					isValidationError = true;
					pair_error = true;
					addError("pair_error_div" + index, i18n.getText("upraise.distribution.360.atleast.3.user.validation"));
				}
				//Validation for repeated reviewers
				if (wrapper_reviewersList.size() != wrapper_reviewersSet.size()) {
					isValidationError = true;
					pair_error = true;
					addError("pair_error_div" + index, i18n.getText("upraise.distribution.repeated.users.error"));
				}
				
				//User can't be included more than once in the team member (Check user uniqueness) 
				if (!pair_error) {
					// Each reviewee is compared only with later wrappers, so a duplicate reviewee
					// is reported on its first occurrence. Wrappers that already have an error
					// skip this check.
					for (DistributionUserWrapper element : WrapperList.subList(index + 1, WrapperList.size())) {
						if ((wrapper.getUser() != null) && (wrapper.getUser().equals(element.getUser()))) {
							isValidationError = true;
							pair_error = true;
							addError("pair_error_div" + index, i18n.getText("upraise.distribution.team.member.exists"));
							break;
						}
					}
				}
				
				// The inactive-user message is added only when no earlier error hit this wrapper,
				// and it does not set isValidationError.
				if (!pair_error
						&& (invalidUserPresent || (wrapper.getUser() != null && !wrapper.getUser().isActive() && !wrapper
								.getUser().isDeleted()))) {
					addError("pair_error_div" + index, i18n.getText("upraise.distribution.user.inactive.deleted.error"));
				}
				index++;
			}
		} else {
			// Standard distributions allow at most 250 rows. Each row needs both a user and a
			// reviewer. When the formTemplateResponserType parameter equals the OTHER_REVIEWER
			// key, the two must differ.
			List<DistributionUser> dList = distribution.getDistributionUsers();
			// check max users
			if (dList.size() > 250) {
				isValidationError = true;
				addError("no_users_error", i18n.getText("upraise.distribution.max.users.error"));
			}
			if (dList != null && dList.size() > 0) {
				int index = 0;
				for (DistributionUser d : dList) {
					boolean pair_error = false;
					if (d.getUser() != null && d.getReviewer() != null) {
						if (FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey().equals(formResponderType)) {
							// validate if user and reviewer are same
							if (d.getUser().equals(d.getReviewer())) {
								isValidationError = true;
								pair_error = true;
								addError("pair_error_div" + index, i18n.getText("upraise.user.reviewer.cant.be.same"));
							}
						}
					} else {
						isValidationError = true;
						pair_error = true;
						addError("pair_error_div" + index, i18n.getText("upraise.distribution.pair.incomplete"));
					}

					if (!pair_error) {
						// Each row is compared with DistributionUser.equals only against later
						// rows, so the duplicate error lands on the first of the pair.
						for (DistributionUser element : dList.subList(index + 1, dList.size())) {
							if (d.equals(element)) {
								isValidationError = true;
								pair_error = true;
								addError("pair_error_div" + index, i18n.getText("upraise.distribution.pair.exists"));
								break;
							}
						}
					}
					// An inactive but not deleted user, reviewer or hr adds a message without
					// blocking the save, and only when the row had no other error.
					if (!pair_error
							&& ((d.getUser() != null && !d.getUser().isActive() && !d.getUser().isDeleted())
									|| (d.getReviewer() != null && !d.getReviewer().isActive() && !d.getReviewer()
											.isDeleted()) || (d.getHr() != null && !d.getHr().isActive() && !d.getHr()
									.isDeleted()))) {
						addError("pair_error_div" + index,
								i18n.getText("upraise.distribution.user.inactive.deleted.error"));
					}
					index++;
				}
			}

		}

		// Today's midnight in the server's default time zone. An end date earlier than this is
		// rejected, while an end date of today is allowed.
		Calendar currentCal = Calendar.getInstance();
		currentCal.add(Calendar.DATE, 0);
		currentCal.set(Calendar.HOUR_OF_DAY, 0);
		currentCal.set(Calendar.MINUTE, 0);
		currentCal.set(Calendar.SECOND, 0);
		currentCal.set(Calendar.MILLISECOND, 0);
		Date current = currentCal.getTime();

		if (distribution.getEndDate() != null && current.after(distribution.getEndDate())) {
			isValidationError = true;
			addError("endDate", i18n.getText("upraise.invalid.past.start.date"));
		}
		// The review period is optional, but it must be complete and ordered. Start alone or end
		// alone is an error, and so is an end before the start.
		if (distribution.getReviewPeriodStart() != null && distribution.getReviewPeriodEnd() != null) {
			if (distribution.getReviewPeriodEnd().before(distribution.getReviewPeriodStart())) {
				isValidationError = true;
				addError("reviewPeriodEnd", i18n.getText("upraise.end.date.before.start"));
			}
		} else {
			if (distribution.getReviewPeriodEnd() != null && distribution.getReviewPeriodStart() == null) {
				isValidationError = true;
				addError("reviewPeriodStart", i18n.getText("upraise.review.cycle.start.date.required"));
			}
			if (distribution.getReviewPeriodStart() != null && distribution.getReviewPeriodEnd() == null) {
				isValidationError = true;
				addError("reviewPeriodEnd", i18n.getText("upraise.review.cycle.end.date.required"));
			}
		}
		// Active and scheduled distributions need at least one row and a workflow; drafts may be
		// saved without either.
		if (distribution.getStatus() == Constants.DISTRIBUTION_ACTIVE || distribution.getStatus() == Constants.DISTRIBUTION_SCHEDULED) {
			if (distribution.getDistributionUsers() == null || distribution.getDistributionUsers().size() == 0) {
				isValidationError = true;
				addError("no_users_error", i18n.getText("upraise.form.users.required.to.distribute"));
			}
			if (distribution.getWorkflow() == null) {
				isValidationError = true;
				addError("workflow_not_selected_error", i18n.getText("upraise.form.workflow.required.to.distribute"));
			}
		}

		// Reminders are checked only for active distributions, starting from today's midnight, and
		// for scheduled ones, starting from the scheduled date, and only when an end date exists.
		// Each reminder must fall strictly after the start and strictly before the end date.
		// Rejected reminders are sent back as their epoch milliseconds joined by commas, with the
		// last comma removed, for example "t1,t2". Reminder strings that fail to parse are
		// ignored.
		if (StringUtils.isNotBlank(reminders)) {
			Date distributionStart = null;
			if (distribution.getStatus() == Constants.DISTRIBUTION_ACTIVE) {
				distributionStart = current;
			} else if (distribution.getStatus() == Constants.DISTRIBUTION_SCHEDULED) {
				distributionStart = distribution.getScheduled();
			}

			if (distributionStart != null && distribution.getEndDate() != null) {
				String[] reminderArr = reminders.split(",");
				String invalidIds = "";
				for (String rem : reminderArr) {
					Date reminder = null;
					try {
						reminder = DateFormatter.parse(rem, "dd/MMM/yyyy");
						if (reminder.before(distributionStart) || reminder.equals(distributionStart)
								|| reminder.after(distribution.getEndDate()) || reminder.equals(distribution.getEndDate())) {
							invalidIds = invalidIds + reminder.getTime() + ",";
						}
					} catch (Exception e) {

					}
				}
				if (StringUtils.isNotBlank(invalidIds)) {
					addError("reminderDatePicker", i18n.getText("upraise.invalid.reminder.date.msg"));
					addError("invalidReminders", invalidIds.substring(0, invalidIds.length() - 1));
				}
			}
		}

		// Runs only when no blocking error was found. It works from tomorrow's midnight in the
		// user's time zone, so a scheduled distribution must start no earlier than tomorrow and no
		// later than its end date, and it must have a date at all.
		if (!isValidationError) {
			Calendar cal = Calendar.getInstance(tzManager.getUserTimeZone(), Locale.US);
			cal.add(Calendar.DATE, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date tomorrowsDate = cal.getTime();

			if (distribution.getStatus() == Constants.DISTRIBUTION_SCHEDULED && distribution.getScheduled() != null
					&& tomorrowsDate.after(distribution.getScheduled())) {
				addError("scheduledDate", i18n.getText("upraise.invalid.scheduled.date"));
			}
			if (distribution.getStatus() == Constants.DISTRIBUTION_SCHEDULED && distribution.getScheduled() != null && distribution.getEndDate() != null
					&& distribution.getScheduled().after(distribution.getEndDate())) {
				addError("scheduledDate", i18n.getText("upraise.invalid.scheduled.date"));
			}
			if (distribution.getStatus() == Constants.DISTRIBUTION_SCHEDULED && distribution.getScheduled() == null) {
				addError("scheduledDate", i18n.getText("upraise.schedule.date.required"));
			}
		}
		ApplicationUser loggedInAppUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());

		// Create permission is required for a new distribution and for updating an existing one
		// whose status is draft. Updates in any other status get no permission check here.
		if (distribution.getId() != null && distribution.getId() > 0) {
			if (distribution.getStatus() == Constants.DISTRIBUTION_DRAFT) {
				if (!FormPermission.hasCreateDistribution(loggedIn)) {
					addError("no_users_error", i18n.getText("upraise.cant.create.form.distribution.permission"));
				}
			}
		} else {
			if (!FormPermission.hasCreateDistribution(loggedIn)) {
				addError("no_users_error", i18n.getText("upraise.cant.create.form.distribution.permission"));
			}
		}
	}

	/**
	 * Fills the Jira user details of every user, reviewer, assignee and hr on the given rows with
	 * one batch lookup. Usernames are collected into a set first, so a person who appears in
	 * several roles is fetched once. A null or empty list does nothing.
	 */
	private void setAllRelatedUsersDetails(List<DistributionUser> distriUsers, String loggedInUserKey) {
		Set<String> usersSet = new HashSet<String>();
		if (distriUsers != null && distriUsers.size() > 0) {
			for (DistributionUser dUser : distriUsers) {
				if (dUser.getUser() != null) {
					usersSet.add(dUser.getUser().getUsername());
				}
				if (dUser.getReviewer() != null) {
					usersSet.add(dUser.getReviewer().getUsername());
				}
				if (dUser.getAssignedTo() != null) {
					usersSet.add(dUser.getAssignedTo().getUsername());
				}
				if (dUser.getHr() != null) {
					usersSet.add(dUser.getHr().getUsername());
				}
			}
			Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUserKey, usersSet);
			for (DistributionUser dUser : distriUsers) {
				if (dUser.getUser() != null) {
					dUser.setUserDetails(userDetails.get(dUser.getUser().getUsername()));
				}
				if (dUser.getReviewer() != null) {
					dUser.setReviewerDetails(userDetails.get(dUser.getReviewer().getUsername()));
				}
				if (dUser.getAssignedTo() != null) {
					dUser.setAssignedToDetails(userDetails.get(dUser.getAssignedTo().getUsername()));
				}
				if (dUser.getHr() != null) {
					dUser.setHrDetails(userDetails.get(dUser.getHr().getUsername()));
				}
			}
		}
	}

	/**
	 * 360 version of the details fill. Each wrapper's reviewee and all related usernames go into
	 * one set, the details are fetched once, and they are written back through the Util helpers.
	 * Every wrapper must have a user, because its username is read without a check.
	 */
	private void setAllRelatedUsersDetails360(List<DistributionUserWrapper> wrappers, String loggedInUserKey) {
		Set<String> usersSet = new HashSet<String>();
		if (wrappers != null && wrappers.size() > 0) {
			for (DistributionUserWrapper wrapper : wrappers) {
				usersSet.add(wrapper.getUser().getUsername());
				// collect all related users into set
				usersSet.addAll(Util.collectAllRelatedUsernames360(wrapper.getDistributionUsers(), usersSet));
			}
			Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUserKey, usersSet);
			for (DistributionUserWrapper wrapper : wrappers) {
				wrapper.getUser().setUserDetails(userDetails.get(wrapper.getUser().getUsername()));
				// set all user details to related user objects
				Util.setCollectedUserDetails360(wrapper.getDistributionUsers(), userDetails);
			}
		}
	}

	/**
	 * Builds the response-table filter from the paging, sort, form, distribution, user-list,
	 * status and designation parameters, with all parsing done by Util.buildFilter. The caller
	 * skips all work, and writes an empty JSON object, when this returns null.
	 */
	private ResponseFilter buildFilter(HttpServletRequest request) {
		String pageStr = request.getParameter("page");
		String pageSizeStr = request.getParameter("pageSize");
		String sortBy = request.getParameter("sortBy");
		String sortOrder = request.getParameter("sortOrder");
		String formId = request.getParameter("id");
		String distributionId = request.getParameter("distId");
		String ownersIdCsv = request.getParameter("about");
		String responseByIdCsv = request.getParameter("responseBy");
		String assignedToIdCsv = request.getParameter("assignedTo");
		String[] statuses = request.getParameterValues("status");
		String designations[] = request.getParameterValues("designations");
		return Util.buildFilter(sortBy, sortOrder, pageStr, pageSizeStr, formId, distributionId,
				ownersIdCsv, responseByIdCsv, assignedToIdCsv, statuses, designations);
	}

	/**
	 * AJAX for the responses page. It filters the distribution's rows and returns the table HTML,
	 * the status chart HTML and the totals as JSON. The 360 path groups rows per reviewee, hides
	 * the rows the viewer may not see by reviewer type, and numbers the rows. The standard path
	 * numbers rows from the page offset and fills user details in one batch. Any failure,
	 * including an empty 360 result, becomes HTTP 400 with the stack trace.
	 */
	public String doFilterAllDistributionUser() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		ApplicationUser loggedInUser = getLoggedInUser();
		String loggedInUserKey = loggedInUser.getKey();
		User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
		try {
			ResponseFilter filter = buildFilter(getHttpRequest());
			if (filter != null) {
				filter.setLoggedInUser(loggedInUserKey);
				String distIdStr = getHttpRequest().getParameter("distId");
				Long distributionId = NumberUtils.toLong(distIdStr);
				Distribution distribution = formService.findDistribution(distributionId);
				String formTemplateInternalName = getHttpRequest().getParameter("formTemplateInternalName");

				ResponseResult filturedResult = null;
				boolean isUserManager = false;

				int allDistributionUsersCount = 0;
				boolean is360Review = "upraise_360_review".equals(formTemplateInternalName);
				String firstDistUser = "";
				if (is360Review) {
					filturedResult = formService.findFilterDistributionUsers360(null, filter);
					List<DistributionUserWrapper> wrappers = filturedResult.getResults();
					setAllRelatedUsersDetails360(wrappers, loggedInUser.getKey());
					// Reads the first row of the first wrapper. An empty result throws here and
					// lands in the error answer.
					firstDistUser = wrappers.get(0).getDistributionUsers().get(0).getUser().getUsername();
					isUserManager = formService
							.isUserManagerInDistribution(distribution.getId(), loggedInUpraiseUser.getId());

					int index = filturedResult.getFilter().getIndex();

					// Rows that isReviewerTypeAnonymous flags for this viewer get responder type 6
					// and are moved from the self, manager, peer and direct-report lists into the
					// anonymous list. Their count still goes into allDistributionUsersCount.
					for (DistributionUserWrapper wrapper : wrappers) {
						List<DistributionUser> anonymousUsers = new ArrayList<DistributionUser>();
						for (DistributionUser user : wrapper.getDistributionUsers()) {
							if (user.isReviewerTypeAnonymous(isUserManager, loggedInUpraiseUser, distribution,
									is360Review)) {
								user.setResponderType(6);
								anonymousUsers.add(user);
							}
						}
						wrapper.setAnonymousDistributionUsers(anonymousUsers);
						wrapper.getSelfDistributionUsers().removeAll(anonymousUsers);
						wrapper.getManagersDistributionUsers().removeAll(anonymousUsers);
						wrapper.getPeersDistributionUsers().removeAll(anonymousUsers);
						wrapper.getDirectReportsDistributionUsers().removeAll(anonymousUsers);

						allDistributionUsersCount += wrapper.getDistributionUsers().size();

						// Numbering continues across wrappers from the filter's index, in the
						// order self, managers, peers, direct reports, anonymous. Starting at 20,
						// a wrapper with one self row and two peers gives 20, 21 and 22, and the
						// next wrapper starts at 23.
						for (DistributionUser du : wrapper.getSelfDistributionUsers()) {
							du.setIndex(index++);
						}
						for (DistributionUser du : wrapper.getManagersDistributionUsers()) {
							du.setIndex(index++);
						}
						for (DistributionUser du : wrapper.getPeersDistributionUsers()) {
							du.setIndex(index++);
						}
						for (DistributionUser du : wrapper.getDirectReportsDistributionUsers()) {
							du.setIndex(index++);
						}
						for (DistributionUser du : wrapper.getAnonymousDistributionUsers()) {
							du.setIndex(index++);
						}
					}
				} else {
					// for non 360 Review
					filturedResult = formService.findFilterDistributionUsers(null, filter);
					List<DistributionUser> distributionUsers = filturedResult.getResults();
					Set<String> usersSet = new HashSet<String>();
					// Standard rows are numbered from the page offset: page 3 with page size 10
					// starts at 20.
					int index = (filter.getPage() - 1) * filter.getPageSize();
					for (DistributionUser dUser : distributionUsers) {
						if (dUser.getUser() != null) {
							usersSet.add(dUser.getUser().getUsername());
						}
						if (dUser.getReviewer() != null) {
							usersSet.add(dUser.getReviewer().getUsername());
						}
						if (dUser.getAssignedTo() != null) {
							usersSet.add(dUser.getAssignedTo().getUsername());
						}
						if (dUser.getHr() != null) {
							usersSet.add(dUser.getHr().getUsername());
						}
						dUser.setIndex(index++);
					}
					Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUserKey, usersSet);
					for (DistributionUser dUser : distributionUsers) {
						if (dUser.getUser() != null) {
							dUser.setUserDetails(userDetails.get(dUser.getUser().getUsername()));
						}
						if (dUser.getReviewer() != null) {
							dUser.setReviewerDetails(userDetails.get(dUser.getReviewer().getUsername()));
						}
						if (dUser.getAssignedTo() != null) {
							dUser.setAssignedToDetails(userDetails.get(dUser.getAssignedTo().getUsername()));
						}
						if (dUser.getHr() != null) {
							dUser.setHrDetails(userDetails.get(dUser.getHr().getUsername()));
						}
					}
					allDistributionUsersCount += distributionUsers.size();
				}

				// The form comes from the filter's form id, not from the distribution, so the id
				// parameter must name the distribution's form.
				Form form = formService.findFormById(filter.getFormId());
				boolean isSelfAppraisal = false;
				if (form.getFormTemplate() != null
						&& FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(
								form.getFormTemplate().getResponderType())) {
					isSelfAppraisal = true;
				}

				FormTemplate template = form.getFormTemplate();

				String templateName = null;
				if (template != null && template.getTemplateSettings() != null) {
					templateName = template.getTemplateSettings().getNameKey();
				}
				// Passing a null user asks the avatar service for its default avatar URL at medium
				// size.
				URI defaultAvatarUrl = avatarService.getAvatarURL(loggedInUser,
						(ApplicationUser) null, Avatar.Size.MEDIUM);
				Map<Integer, DistributionUserStatusEnum> filterEnumMap = Util.createFilterStatus(template, distribution);
				final Map<String, Object> context = new HashMap<String, Object>();
				context.put("req", getHttpRequest());
				context.put("i18n", i18n);
				context.put("form", form);
				context.put("distribution", distribution);
				context.put("isSelfAppraisal", isSelfAppraisal);
				context.put("isUserManager", isUserManager);
				context.put("defaultAvatarUrl", defaultAvatarUrl);
				context.put("templateName", templateName);
				context.put("distributionId", distributionId);
				context.put("constants", Constants.getConstantsMap());
				context.put("filturedResult", filturedResult);
				context.put("status", "success");
				context.put("util", new Util());
				context.put("nextPage", filturedResult.getFilter().getPage() + 1);
				context.put("page", filturedResult.getFilter().getPage());
				context.put("showMore", filturedResult.hasNext());
				context.put("endIndex", filturedResult.getEndIndex());
				context.put("allCount", filturedResult.getTotalRows());
				context.put("is360Review", is360Review);
				// The page count rounds up: 41 rows at 10 per page give 5 pages.
				context.put("totalPage", ((int) Math.ceil(filturedResult.getTotalRows().floatValue()
						/ filturedResult.getFilter().getPageSize().floatValue())));
				context.put("prevPage", filturedResult.getFilter().getPage() - 1);
				context.put("distributionUserStatusEnumMap", filterEnumMap);
				context.put("loggedInUpraiseUser", loggedInUpraiseUser);
				int smallSize = Avatar.Size.SMALL.getPixels();
				context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);
				StringWriter writer = new StringWriter();
				if (is360Review) {
					templateRenderer.render("/templates/upraise/form/view_response_table_view_360.vm",
							context, writer);
				} else {
					templateRenderer.render("/templates/upraise/form/view_response_table_view.vm", context,
							writer);
				}
				// The status chart gets the status map built in the constructor and the total row
				// count, which includes the anonymous rows on 360 forms.
				Map<String, Object> chartContext = new HashMap<String, Object>();
				chartContext.put("distribution", distribution);
				chartContext.put("chartStatusEnum", distributionUserStatusEnumMap);
				chartContext.put("allDistributionUsersCount", allDistributionUsersCount);
				StringWriter chartWriter = new StringWriter();
				templateRenderer.render("/templates/upraise/form/view_responses_status_chart.vm", chartContext,
						chartWriter);
				result.put("tableViewHtml", writer.toString());
				result.put("chartHtml", chartWriter.toString());
				result.put("status", "success");
				result.put("allCount", filturedResult.getTotalRows());
				result.put("noOfForms", filturedResult.getTotalNoOfForms());
				result.put("firstDistUser", firstDistUser);
			}
		} catch (Throwable e) {
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.filter.distribution.users"));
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
	 * Builds the form-list filter. The defaults are page 1, 10 per page, newest first. formId is a
	 * comma list of integers, and a non-numeric entry throws NumberFormatException to the caller.
	 * formCategory entries look like "id:name", and only the part before the first colon is used,
	 * so "12:Eng,7:Sales" gives [12, 7]. Each entry must contain a colon. modifiedBy is a user id
	 * turned into a username, showDefault counts only as "1", and a bad page or pageSize value
	 * keeps its default.
	 */
	private FormFilter buildFormFilter(HttpServletRequest request) {
		String pageStr = request.getParameter("page");
		String pageSizeStr = request.getParameter("pageSize");
		String formIdsStr = request.getParameter("formId");
		String labelsCsv = request.getParameter("formCategory");
		String modifiedBy = request.getParameter("modifiedBy");
		String showDefault = request.getParameter("showDefault");
		List<Integer> formIdsList = new ArrayList<Integer>();
		if (!StringUtils.isBlank(formIdsStr)) {
			String formIds[] = formIdsStr.split(",");
			if (formIds.length > 0) {
				for (String formIdStr : formIds) {
					formIdsList.add(Integer.parseInt(formIdStr));
				}
			}
		}
		List<Integer> categoryId = new ArrayList<Integer>();
		if (!StringUtils.isBlank(labelsCsv)) {
			String formCategory[] = labelsCsv.split(",");
			if (formCategory.length > 0) {
				for (String label : formCategory) {
					String labelId = label.substring(0, label.indexOf(":"));
					categoryId.add(Integer.parseInt(labelId));
				}
			}
		}
		FormFilter filter = new FormFilter();
		filter.setPage(1);
		filter.setPageSize(10);
		filter.setSortBy("CREATED");
		filter.setSortOrder("DESC");
		filter.setFormIds(formIdsList);
		filter.setCategoryId(categoryId);
		if (!StringUtils.isBlank(modifiedBy)) {
			User distributedUser = userService.findById(Long.parseLong(modifiedBy));
			if (distributedUser != null) {
				filter.setModifiedBy(distributedUser.getUsername());
			}
		}
		if (!StringUtils.isBlank(showDefault)) {
			if (showDefault.equals("1")) {
				filter.setShowDefault(true);
			}
		}
		if (StringUtils.isNotBlank(pageStr)) {
			try {
				int page = Integer.parseInt(pageStr);
				filter.setPage(page);
			} catch (NumberFormatException nfe) {
			}
		}
		if (StringUtils.isNotBlank(pageSizeStr)) {
			try {
				int pageSize = Integer.parseInt(pageSizeStr);
				filter.setPageSize(pageSize);
			} catch (NumberFormatException nfe) {
			}
		}
		return filter;
	}

	/**
	 * Builds the distribution-list filter. The defaults are page 1, 10 per page, newest first.
	 * formId is a comma list of integers, and distributedBy is a user id turned into a username.
	 * The due-date bounds are parsed as dd/MMM/yyyy in UTC, and an unparseable bound becomes null
	 * rather than an error. The selected statuses are passed through as raw strings.
	 */
	private DistributionFilter buildDistributionFilter(HttpServletRequest request) {
		String pageStr = request.getParameter("page");
		String pageSizeStr = request.getParameter("pageSize");
		DistributionFilter filter = new DistributionFilter();
		filter.setPage(NumberUtils.toInt(pageStr, 1));
		filter.setPageSize(NumberUtils.toInt(pageSizeStr, 10));
		filter.setSortBy("CREATED");
		filter.setSortOrder("DESC");

		String formIdsStr = request.getParameter("formId");
		String distributedBy = request.getParameter("distributedBy");
		String[] statuses = request.getParameterValues("distributionStatus");
		String fromDateStr = request.getParameter("dueDate_from");
		String toDateStr = request.getParameter("dueDate_to");

		List<Integer> formIdsList = new ArrayList<Integer>();
		if (!StringUtils.isBlank(formIdsStr)) {
			String formIds[] = formIdsStr.split(",");
			if (formIds.length > 0) {
				for (String formIdStr : formIds) {
					formIdsList.add(Integer.parseInt(formIdStr));
				}
			}
		}
		filter.setFormIds(formIdsList);
		if (!StringUtils.isBlank(distributedBy)) {
			User distributedUser = userService.findById(Long.parseLong(distributedBy));
			if (distributedUser != null) {
				filter.setDistributedBy(distributedUser.getUsername());
			}
		}
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MMM/yyyy");
		DateTimeFormatter formatterUtc = formatter.withZoneUTC();
		DateTime fromDate = null;
		DateTime toDate = null;
		try {
			if (fromDateStr != null && fromDateStr.length() > 0) {
				fromDate = formatterUtc.parseDateTime(fromDateStr);
			}
		} catch (Throwable e) {
			fromDate = null;
		}
		try {
			if (toDateStr != null && toDateStr.length() > 0) {
				toDate = formatterUtc.parseDateTime(toDateStr);
			}
		} catch (Throwable e) {
			toDate = null;
		}
		filter.setFromDate(fromDate);
		filter.setToDate(toDate);
		filter.setStatuses(statuses);
		return filter;
	}

	/**
	 * JSON wrapper around setDistributionHtml, returning {html}.
	 */
	public String doListDistribution() throws IOException {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String distributionHtml = setDistributionHtml();
		try {
			result.put("html", distributionHtml);
		} catch (JSONException e) {
			log.error("Error in doListDistribution ", e);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Searches distributions for the logged-in user and renders distribution_list_view.vm. The
	 * superAdmin flag is updated on the way. The creator, modifier and scheduler keys of all
	 * results are gathered into one set and resolved with one batch lookup. An exception from
	 * filterDistributions is only logged. The total distribution count is passed to the template
	 * next to the page of results.
	 */
	private String setDistributionHtml() throws RenderingException, IOException {
		DistributionFilter filter = buildDistributionFilter(getHttpRequest());
		ApplicationUser loggedInUser = getLoggedInUser();
		User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
		filter.setLoggedInUser(loggedInUser.getKey());
		setSuperAdmin(loggedInUpraiseUser.isSuperAdmin());
		UpraiseSearchResults<Distribution> searchResults = null;
		try {
			searchResults = formService.filterDistributions(filter);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Set<String> users = new HashSet<String>();
		if (searchResults.getResults() != null && searchResults.getResults().size() > 0) {
			for (Distribution distribution : searchResults.getResults()) {
				users.add(distribution.getScheduledBy());
				users.add(distribution.getCreatedBy());
				users.add(distribution.getModifiedBy());
			}
			Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), users);
			for (Distribution distribution : searchResults.getResults()) {
				distribution.setScheduledByDetails(userDetails.get(distribution.getScheduledBy()));
				distribution.setCreatedByDetails(userDetails.get(distribution.getCreatedBy()));
				distribution.setModifiedByDetails(userDetails.get(distribution.getModifiedBy()));
			}
		}
		int totalDistributions = formService.dashboardDistributionCount();
		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("constants", Constants.getConstantsMap());
		context.put("searchResults", searchResults);
		context.put("totalDistributions", totalDistributions);
		context.put("loggedIn", loggedInUpraiseUser);
		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/form/distribution_list_view.vm", context, writer);
		distributionHtml = writer.toString();
		setDistributionHtml(distributionHtml);
		return distributionHtml;
	}

	/**
	 * Autocomplete for forms. It returns {results: [...]} from suggestForm with page 1 and up to
	 * maxResults entries; a missing maxResults gives a page size of 0. The reportsPage and
	 * is360Report flags narrow the search. Errors are logged, and an empty JSON object is written
	 * in their place. There is no license check on this path.
	 */
	public String doSuggestForms() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ObjectNode results = jsonNodeFactory.objectNode();
		try {
			String query = getHttpRequest().getParameter("query");
			int maxResults = NumberUtils.toInt(getHttpRequest().getParameter("maxResults"));
			ApplicationUser loggedInUser = getLoggedInUser();
			boolean reportsPage = Boolean.valueOf(getHttpRequest().getParameter("reportsPage"));
			boolean is360Report = Boolean.parseBoolean(getHttpRequest().getParameter("is360Report"));
			FormFilter filter = new FormFilter();
			filter.setPage(1);
			filter.setPageSize(maxResults);
			filter.setSearchBy(query);
			filter.setLoggedInUser(loggedInUser.getKey());
			filter.setReportPage(reportsPage);
			filter.setIs360Forms(is360Report);
			List<Form> forms = formService.suggestForm(filter);
			results.put("results", Util.getFormsJson(forms));
		} catch (Exception e) {
			log.error("Error in doSuggestForms() ", e);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(results.toString());
		return null;
	}

	/**
	 * Autocomplete for distributions of one form. It returns id, title and isNotAnonymous, taken
	 * from checkNotAnonymous(5), for each match found for the logged-in user. JSON and write
	 * errors are only logged.
	 */
	public String doSuggestDistributions() {
		String query = getHttpRequest().getParameter("query");
		int maxResults = NumberUtils.toInt(getHttpRequest().getParameter("maxResults"));
		String formIdStr = getHttpRequest().getParameter("formId");
		boolean is360Report = Boolean.parseBoolean(getHttpRequest().getParameter("is360Report"));
		Long formId = NumberUtils.toLong(formIdStr);
		ApplicationUser user = getLoggedInUser();
		User loggedIn = userService.findByUsername(null, user.getKey());
		List<Distribution> distributions = formService.findDistributions(query, formId, maxResults, loggedIn,
				is360Report);
		JSONObject results = new JSONObject();
		try {
			JSONArray jsonarr = new JSONArray();
			for (Distribution distribution : distributions) {
				JSONObject obj = new JSONObject();
				obj.put("id", distribution.getId());
				obj.put("title", distribution.getTitle());
				obj.put("isNotAnonymous", distribution.checkNotAnonymous(5));
				jsonarr.put(obj);
			}
			results.put("results", jsonarr);
		} catch (JSONException e) {
			log.error("error in doGetDistributions", e);
		}
		getHttpResponse().setContentType("application/json");
		try {
			getHttpResponse().getWriter().print(results.toString());
		} catch (IOException e) {
			log.error("error in doGetDistributions", e);
		}
		return null;
	}

	/**
	 * Returns a form's id, name, status and whether its design can be edited. A blank id returns
	 * an empty JSON object.
	 */
	public String doGetForm() throws Exception {
		String id = getHttpRequest().getParameter("id");
		getHttpResponse().setContentType("application/json");
		JSONObject results = new JSONObject();
		if (!StringUtils.isBlank(id)) {
			Form form = formService.findById(NumberUtils.toLong(id));
			try {
				JSONObject json = new JSONObject();
				json.put("id", form.getId());
				json.put("name", form.getName());
				json.put("status", form.getStatus());
				json.put("isCanEdit", form.isCanEditDesign());
				results.put("form", json);
			} catch (JSONException e) {
				log.error("error in doGetForm", e);
			}
		}
		try {
			getHttpResponse().getWriter().print(results.toString());
		} catch (IOException e) {
			log.error("error in doGetForm", e);
		}
		return null;
	}

	/**
	 * Replaces the hr user of one distribution row with the user named by hrUser and returns
	 * display data for the new hr and for the current assignee. When the row's status is
	 * reviewer-signed-off or complete, the assignment moves to the new hr as well. Users marked
	 * deleted get the packaged deleted-profile image under the request's context path instead of
	 * their avatar.
	 */
	@RequiresXsrfCheck
	public String doUpdateHrUser() throws Exception {
		String dUserIdStr = getHttpRequest().getParameter("id");
		String hrUser = getHttpRequest().getParameter("hrUser");
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();
		ApplicationUser loggedInUser = getLoggedInUser();
		if (!StringUtils.isBlank(dUserIdStr)) {
			try {
				Long dUserId = NumberUtils.toLong(dUserIdStr);
				DistributionUser dUser = responseService.searchDistributionUser(dUserId);
				User hr = userService.findByUsername(null, hrUser);

				// The status is compared with the status values of the two enum constants; rows in
				// any other status keep their assignee.
				if (dUser.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF
						.getStatus()
						|| dUser.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE
								.getStatus()) {
					dUser.setAssignedTo(hr);
				}

				dUser.setHr(hr);
				dUser.setModifiedBy(loggedInUser.getKey());
				formService.updateDistributionUser(dUser);
				UserDetails hrDetails = userService.findJiraUser(loggedInUser, hrUser);
				UserDetails assignedDetails = userService.findJiraUser(loggedInUser, dUser.getAssignedTo()
						.getUsername());
				result.put("status", "success");
				result.put("successMessage", i18n.getText("upraise.success.text"));
				result.put("username", hrDetails.getName());
				result.put("displayName", hrDetails.getDisplayName());
				result.put("isHr", hr.isHrRoleGranted());
				String avatarUrl;
				if (hrDetails.isDeleted()) {
					avatarUrl = getHttpRequest().getContextPath()
							+ "/download/resources/lantetia-upraise:upraise-resources/deleted-profile.jpg";
				} else {
					avatarUrl = hrDetails.getAvatarUrls().get(USER_ICON_LARGE);
				}

				result.put("avatarUrl", avatarUrl);

				result.put("assignedUsername", assignedDetails.getName());
				result.put("assignedDisplayName", assignedDetails.getDisplayName());
				String assignedAvatarUrl;
				if (dUser.getAssignedTo().isDeleted()) {
					assignedAvatarUrl = getHttpRequest().getContextPath()
							+ "/download/resources/lantetia-upraise:upraise-resources/deleted-profile.jpg";
				} else {
					assignedAvatarUrl = assignedDetails.getAvatarUrls().get(USER_ICON_LARGE);
				}
				result.put("assignedAvatarUrl", assignedAvatarUrl);

				result.put("req", getHttpRequest());
				result.put(
						"href",
						getHttpRequest().getContextPath() + "/secure/ViewProfile.jspa?name="
								+ hrDetails.getName());
				result.put(
						"assignedHref",
						getHttpRequest().getContextPath() + "/secure/ViewProfile.jspa?name="
								+ assignedDetails.getName());
			} catch (Exception e) {
				log.error(i18n.getText("upraise.failed.to.close.distribution.user"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.close.distribution.user"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			getHttpResponse().getWriter().print(result.toString());
			return null;
		}
		getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		JSONArray errors = new JSONArray();
		errors.put(i18n.getText("upraise.failed.to.close.distribution.user"));
		result.put("errorMessages", errors);
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Returns one page of a distribution's rows as editable-row JSON along with paging totals.
	 * page defaults to 1, and 0 is also treated as 1; pageSize defaults to 25. A distributionId
	 * that is missing or not positive returns an empty object. rowId starts at the page offset, so
	 * page 2 with 25 per page numbers rows from 25.
	 */
	public String doGetDistributionUsers() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String distributionIdStr = getHttpRequest().getParameter("distributionId");
		String formTemplateInternalName = getHttpRequest().getParameter("formTemplateInternalName");

		Long distId = NumberUtils.toLong(distributionIdStr, 0);
		String pageStr = getHttpRequest().getParameter("page");
		String pageSizeStr = getHttpRequest().getParameter("pageSize");
		int page = NumberUtils.toInt(pageStr, 1);
		page = (page == 0) ? 1 : page;
		int pageSize = NumberUtils.toInt(pageSizeStr, 25);
		ApplicationUser loggedInUser = getLoggedInUser();
		if (distId > 0) {
			try {
				Filter filter = new Filter(page, pageSize, null, null);
				if ("upraise_360_review".equals(formTemplateInternalName)) {
					UpraiseSearchResults<DistributionUserWrapper> results = formService.findDistributionUsers360(
							distId, filter);
					List<DistributionUserWrapper> wrappersList = results.getResults();
					if (wrappersList != null) {
						// For 360 forms, the user details are filled first. The reviewer, peer and
						// direct-report lists are then rebuilt from the linked rows, because
						// buildDistUserJson360 reads those lists.
						setAllRelatedUsersDetails360(wrappersList, loggedInUser.getKey());
						setUsersFromLinkedDistributionUsers360(wrappersList);
						JSONArray usersJson = new JSONArray();
						JSONObject duJson;
						int rowId = (page - 1) * pageSize;
						for (DistributionUserWrapper wrapper : wrappersList) {
							duJson = buildDistUserJson360(wrapper, rowId);
							usersJson.put(duJson);
							rowId++;
						}
						result.put("users", usersJson);
						result.put("page", results.getPage());
						result.put("pageSize", results.getPageSize());
						result.put("totalPages", results.getPages());
						result.put("total", results.getTotalRows());
					}
				} else {
					UpraiseSearchResults<DistributionUser> results = formService.findDistributionUsers(distId,
							filter);
					List<DistributionUser> dusersList = results.getResults();
					if (dusersList != null) {
						setAllRelatedUsersDetails(dusersList, loggedInUser.getKey());
						JSONArray usersJson = new JSONArray();
						JSONObject duJson;
						int rowId = (page - 1) * pageSize;
						for (DistributionUser du : dusersList) {
							duJson = buildDistUserJson(du, rowId);
							usersJson.put(duJson);
							rowId++;
						}
						result.put("users", usersJson);
						result.put("page", results.getPage());
						result.put("pageSize", results.getPageSize());
						result.put("totalPages", results.getPages());
						result.put("total", results.getTotalRows());
					}
				}
			} catch (JSONException e) {
				log.error("Exception while getting distribution users", e);
			}
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Row JSON for a standard distribution. The about, reviewer and hr users each appear only when
	 * their details were loaded.
	 */
	private JSONObject buildDistUserJson(final DistributionUser du, int rowId) throws JSONException {
		JSONObject duJson = new JSONObject();
		duJson.put("rowId", rowId);
		duJson.put("distUserId", du.getId());
		if (du.getUserDetails() != null) {
			JSONObject userJson = buildUserJson(du.getUserDetails(), du.getUser());
			duJson.put("aboutUser", userJson);
		}
		if (du.getReviewerDetails() != null) {
			JSONObject userJson = buildUserJson(du.getReviewerDetails(), du.getReviewer());
			duJson.put("reviewerUser", userJson);
		}
		if (du.getHrDetails() != null) {
			JSONObject userJson = buildUserJson(du.getHrDetails(), du.getHr());
			duJson.put("hrUser", userJson);
		}
		return duJson;
	}

	/**
	 * Row JSON for a 360 reviewee. Besides the user objects, it carries the reviewer, peer and
	 * direct-report ids as comma lists, for example ids 4 and 9 as "4,9", in the form that
	 * doAddEditDistributionUserFor360 and the 360 save read back. distUserId is always an empty
	 * string, because a wrapper has no single row id.
	 */
	private JSONObject buildDistUserJson360(final DistributionUserWrapper wrapper, int rowId) throws JSONException {
		JSONObject duJson = new JSONObject();
		String reviewersStr = "";
		String peersStr = "";
		String directReportsStr = "";
		duJson.put("rowId", rowId);
		duJson.put("distUserId", "");
		if (wrapper.getUser() != null) {
			JSONObject userJson = buildUserJson(wrapper.getUser().getUserDetails(), wrapper.getUser());
			duJson.put("aboutUser", userJson);
		}

		if (wrapper.getAllReviewers() != null) {
			JSONArray userJsonArray = new JSONArray();
			for (User u : wrapper.getAllReviewers()) {
				JSONObject userJson = buildUserJson(u.getUserDetails(), u);
				userJsonArray.put(userJson);
				reviewersStr = reviewersStr.concat(u.getId() + ",");
			}
			duJson.put("reviewers", userJsonArray);
		}
		if (wrapper.getPeers() != null) {
			JSONArray userJsonArray = new JSONArray();
			for (User u : wrapper.getPeers()) {
				JSONObject userJson = buildUserJson(u.getUserDetails(), u);
				userJsonArray.put(userJson);
				peersStr = peersStr.concat(u.getId() + ",");
			}
			duJson.put("peers", userJsonArray);
		}
		if (wrapper.getDirectReports() != null) {
			JSONArray userJsonArray = new JSONArray();
			for (User u : wrapper.getDirectReports()) {
				JSONObject userJson = buildUserJson(u.getUserDetails(), u);
				userJsonArray.put(userJson);
				directReportsStr = directReportsStr.concat(u.getId() + ",");
			}
			duJson.put("directReports", userJsonArray);
		}
		duJson.put("reviewersStr", StringUtils.removeEnd(reviewersStr, ","));
		duJson.put("peersStr", StringUtils.removeEnd(peersStr, ","));
		duJson.put("directReportsStr", StringUtils.removeEnd(directReportsStr, ","));
		duJson.put("selfAppraisalAllowed", wrapper.isSelfApraisalAllowed());

		return duJson;
	}

	/**
	 * Turns each wrapper's typed row lists back into plain user lists, with managers becoming
	 * reviewers, and takes the reviewer of each row. Self appraisal is enabled when the wrapper
	 * has at least one self row.
	 */
	private void setUsersFromLinkedDistributionUsers360(List<DistributionUserWrapper> wrappers) {
		List<User> usersList;
		for (DistributionUserWrapper wrapper : wrappers) {
			if (wrapper.getManagersDistributionUsers() != null) {
				usersList = new ArrayList<User>();
				for (DistributionUser du : wrapper.getManagersDistributionUsers()) {
					usersList.add(du.getReviewer());
				}
				wrapper.setAllReviewers(usersList);
			}
			if (wrapper.getPeersDistributionUsers() != null) {
				usersList = new ArrayList<User>();
				for (DistributionUser du : wrapper.getPeersDistributionUsers()) {
					usersList.add(du.getReviewer());
				}
				wrapper.setPeers(usersList);
			}
			if (wrapper.getDirectReportsDistributionUsers() != null) {
				usersList = new ArrayList<User>();
				for (DistributionUser du : wrapper.getDirectReportsDistributionUsers()) {
					usersList.add(du.getReviewer());
				}
				wrapper.setDirectReports(usersList);
			}
			if (wrapper.getSelfDistributionUsers() != null && wrapper.getSelfDistributionUsers().size() > 0) {
				wrapper.setSelfApraisalAllowed(true);
			}

		}
	}

	/**
	 * JSON for one user: app id, Jira key, display name, the large avatar URL or "" when no avatar
	 * map exists, and an optional designation name. When jiraUser is null, it returns null.
	 */
	private JSONObject buildUserJson(UserDetails jiraUser, User appUsr) throws JSONException {
		if (jiraUser != null) {
			JSONObject userJson = new JSONObject();
			userJson.put("id", appUsr.getId());
			userJson.put("key", jiraUser.getKey());
			userJson.put("displayName", jiraUser.getDisplayName());
			userJson.put("avatarUrl", (jiraUser.getAvatarUrls() != null ? jiraUser.getAvatarUrls().get(USER_ICON_LARGE) : ""));
			if (appUsr != null && appUsr.getDesignation() != null) {
				JSONObject aboutUserDesJson = new JSONObject();
				aboutUserDesJson.put("name", appUsr.getDesignation().getName());
				userJson.put("designation", aboutUserDesJson);
			}
			return userJson;
		}
		return null;
	}

	public boolean isHasForms() {
		return hasForms;
	}

	public void setHasForms(boolean hasForms) {
		this.hasForms = hasForms;
	}

	/**
	 * Queues an export of one distribution's data as a job and answers at once with a message. The
	 * user needs permission to view the distribution's responses. The job record
	 * "exportDistributionJob:<id>" is reused across exports. The scheduled date is cleared on the
	 * loaded distribution object before it is attached to the job. The success answer has
	 * successMessage but no status key.
	 */
	public String doExportDistribution() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		try {
			String distributionIdStr = getHttpRequest().getParameter("distributionId");
			Long distributionId = NumberUtils.toLong(distributionIdStr, 0);
			distribution = formService.findDistribution(distributionId);
			ApplicationUser loggedInUser = getLoggedInUser();
			User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
			if (!FormPermission.hasViewDistributionResponsePermission(loggedInUpraiseUser, distribution)) {
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				result.put("errorMessages", i18n.getText("upraise.cant.view.form.distribution.responses.permission"));
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			distribution.setScheduled(null);
			UpraiseJob upraiseJob = upraiseJobService.findByName("exportDistributionJob:" + distribution.getId());
			if (upraiseJob == null) {
				upraiseJob = upraiseJobService.create("exportDistributionJob:" + distribution.getId());
			}
			upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.EXPORT_DISTRIBUTION_JOB);
			upraiseJob.setDistribution(distribution);
			upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0L);
			result.put("successMessage", i18n.getText("upraise.export.distribution.data.msg"));
		} catch (Exception e) {
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;

	}

	/**
	 * Replaces a form's categories with the labels sent as a comma list. An entry "id:name" keeps
	 * the existing label only if its name matches ignoring case; otherwise a new form label is
	 * created with that name, or with the id text when there is no name. Entries that are not
	 * numeric create new labels. For example, "12:sales,Team" with label 12 named "Sales" keeps 12
	 * and creates "Team". The form is then updated with setCategoryUpdate(true).
	 */
	@RequiresXsrfCheck
	public String doCreateCategory() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		HttpServletRequest request = getHttpRequest();
		String labels = request.getParameter("upraiseFormLabels");
		String id = request.getParameter("id");
		// Long.parseLong needs a numeric id; a missing or non-numeric id throws out of the action.
		Long formId = Long.parseLong(id);
		Form form = null;

		if (formId != null) {
			form = formService.findById(formId);
			ApplicationUser loggedInUser = getLoggedInUser();
			User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
			if (!FormPermission.hasViewTemlatePermission(loggedInUpraiseUser, form)) {
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				result.put("errorMessages", i18n.getText("upraise.cant.view.form.template.permission"));
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		}

		String[] labelsArray = null;
		String[] labelValue = null;
		if (!StringUtils.isBlank(labels)) {
			labelsArray = labels.split(",");
		}
		Set<Label> labelsSet = new HashSet<Label>();
		if (!ArrayUtils.isEmpty(labelsArray)) {
			for (int i = 0; i < labelsArray.length; i++) {
				labelValue = null;
				labelValue = labelsArray[i].split(":");
				if (NumberUtils.isNumber(labelValue[0])) {
					Label formLabel = labelService.findById(Long.parseLong(labelValue[0]));
					if (formLabel != null && labelValue.length > 1 && formLabel.getName().equalsIgnoreCase(labelValue[1])) {
						labelsSet.add(formLabel);
					} else {
						Label newFormLabel = new Label();
						newFormLabel.setName(labelValue.length > 1 ? labelValue[1] : labelValue[0]);
						newFormLabel.setType(Constants.LABEL_FOR_FORM);
						formLabel = labelService.createLabel(newFormLabel);
						labelsSet.add(formLabel);
					}
				} else {
					Label newFormLabel = new Label();
					newFormLabel.setName(labelValue[0]);
					newFormLabel.setType(Constants.LABEL_FOR_FORM);
					Label formLabel = labelService.createLabel(newFormLabel);
					labelsSet.add(formLabel);
				}
			}
		}
		List<Label> labelsList = new ArrayList<Label>();
		labelsList.addAll(labelsSet);
		form.setLabels(labelsList);
		form.setCategoryUpdate(true);
		formService.updateForm(form);
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	public FormResponseFilter getFormResponseFilter() {
		return formResponseFilter;
	}

	public void setFormResponseFilter(FormResponseFilter formResponseFilter) {
		this.formResponseFilter = formResponseFilter;
	}

}
