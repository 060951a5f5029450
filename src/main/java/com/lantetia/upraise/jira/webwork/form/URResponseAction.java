/*
 * Serves the Jira pages and AJAX endpoints for appraisal form responses: the response list, one
 * response with previous/next navigation, report pages, per-field report data, workflow actions on
 * a response, and the print and history views. Nearly every do* method first checks the license.
 * It then either returns a result name for a view or writes JSON to the servlet response and
 * returns null. Single-response state (form, response, showSections, actions, editableSections,
 * currentUser, is360Report, userManager) is filled by formResponseHtml and read afterwards by
 * templates and by the navigation code. doExecuteAction rebuilds a Response from request
 * parameters and scores it with calculateSectionAndGroupScores. It then checks the requested
 * action against those setActions offers before handing everything to the OSWorkflow engine.
 */
package com.lantetia.upraise.jira.webwork.form;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.FormSettingsEnum;
import com.lantetia.upraise.models.form.GroupScore;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseAnswer;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.models.form.SectionScore;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.FormResponse;
import com.lantetia.upraise.vos.FormResponseFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.WorkflowAction;
import com.lantetia.upraise.workflow.UpraiseWorkflow;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @category Upraise Webwork
 * @desc Actions for response on appraisal forms.
 */
public class URResponseAction extends FormBaseAction {

	private static final Logger log = LoggerFactory.getLogger(URResponseAction.class);

	/**
	 * Result names returned by the do* methods; the action mapping resolves each name to a view,
	 * so a name changed here must be changed there too.
	 */
	public static final String LIST_VIEW = "listview";
	public static final String VIEW_FORM_RESPONSE = "viewformresponse";
	public static final String VIEW_FORM_RESPONSE_ANONYMOUS = "viewformresponseanonymous";
	public static final String FORM_RESPONSE_NOT_EXISTS = "formresponsenotexists";
	public static final String FORM_REPORTS_VIEW = "formreportsview";
	public static final String COMPARE_REPORTS_VIEW = "comparereportsview";
	public static final String PRINT_FORM_RESPONSE = "printformresponse";


	private static final long serialVersionUID = 1L;

	private final I18nResolver i18n;
	private final LicenseChecker licenseChecker;
	private final UserService userService;
	private final ResponseService responseService;
	private final FormService formService;
	private final TemplateRenderer templateRenderer;

	/**
	 * Of these result holders, myFormResponses is the one this class fills (in doListFormsHtml);
	 * setAllRelatedUsersDetails reads it.
	 */
	private UpraiseSearchResults<FormResponse> myForms;
	private UpraiseSearchResults<FormResponse> teamForms;
	private UpraiseSearchResults<FormResponse> sharedForms;
	private UpraiseSearchResults<FormResponse> myFormResponses;
	// for single response
	private Form form;
	/**
	 * The distribution user whose response is shown; doViewFormResponse and doPrintForm set it
	 * before calling formResponseHtml, which dereferences it without a null check.
	 */
	private DistributionUser distributionUser;
	private Response response;
	/**
	 * Workflow actions the current user may take now; setActions replaces the list on each call,
	 * and doExecuteAction searches it to validate the requested action id.
	 */
	private List<WorkflowAction> actions;
	private boolean editable = false;
	/**
	 * Key of the form '<pixels>x<pixels>' built from the small avatar size and exposed to
	 * templates through its getter.
	 */
	private String SS_AVATAR_KEY = Avatar.Size.SMALL.getPixels() + "x" + Avatar.Size.SMALL.getPixels();
	private String source;
	/**
	 * Sections shown on the response page; formResponseHtml appends to this list rather than
	 * replacing it, while doSetForm assigns a fresh list.
	 */
	private List<FormQuestionSectionsEnum> showSections = new ArrayList<FormQuestionSectionsEnum>();
	/**
	 * Filled by findEditableSections, which adds to this set and returns the same instance.
	 */
	private Set<FormQuestionSectionsEnum> editableSections = new HashSet<FormQuestionSectionsEnum>();
	/**
	 * Extra tabs (objectives, feedback, issues, notes) that formResponseHtml adds when the form's
	 * settings enable them.
	 */
	List<FormSettingsEnum> showOtherSettingsTabs = new ArrayList<FormSettingsEnum>();


	/**
	 * Integer-keyed lookup tables taken from the enums in the constructor; passed to templates,
	 * and formResponseHtml selects sections from the first one by key.
	 */
	Map<Integer, FormQuestionSectionsEnum> formQuestionSectionsEnumMap;
	Map<Integer, DistributionUserStatusEnum> distributionUserStatusEnumMap;
	/**
	 * Upraise user of the current request, set in formResponseHtml; findEditableSections and the
	 * navigation queries read it, so they depend on formResponseHtml having run first.
	 */
	private User currentUser;
	private String informationMessage;
	private final WebResourceManager webResourceManager;
	private DistributionUserWrapper distributionUserWrapper;
	private User loggedInAppUser;
	private FormResponseFilter formResponseFilter;
	private final FilterService filterService;
	
	/**
	 * Set in formResponseHtml for 360 forms from the distribution's manager check; the navigation
	 * queries and the print template receive it.
	 */
	private boolean userManager = false;
	
	private URI defaultAvatarUrl;
	private final AvatarService avatarService;
	/**
	 * Set by setActions when one of the draft-saving actions is offered; draftAction then holds
	 * the last such action met.
	 */
	private boolean draftAllowed = false;
	private WorkflowAction draftAction;
	/**
	 * Defaults that formResponseHtml replaces with the Jira look-and-feel formats.
	 */
	private String dateFormat = "dd/MMM/yyyy";
	private String datetimeFormat = "dd/MMM/yy h:mm a";
	private final ObjectiveService objectiveService;
	/**
	 * Set from the request by doReportsView, or from the form template by formResponseHtml; the
	 * navigation block in doViewFormResponse branches on it.
	 */
	private Boolean is360Report = false;
	private Util util;
	private String navigationHtml;
	/**
	 * Navigation window (from, to, page size, total rows) built in doViewFormResponse and exposed
	 * to the page.
	 */
	private ResponseFilter responseFilter;
	/**
	 * Comma-separated ids of the distribution users in the current navigation window, in order;
	 * sent back so the next step can reuse them instead of querying again.
	 */
	private String navigationUsers;

	/**
	 * Upraise user loaded by the report views for their permission check; overrides the base class
	 * accessors.
	 */
	private User loggedIn;
	public String errorMessage;
	
	public String getDateFormat() {
		return dateFormat;
	}
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	public String getDatetimeFormat() {
		return datetimeFormat;
	}
	public void setDatetimeFormat(String datetimeFormat) {
		this.datetimeFormat = datetimeFormat;
	}
	public String getNavigationHtml() {
		return navigationHtml;
	}
	public void setNavigationHtml(String navigationHtml) {
		this.navigationHtml = navigationHtml;
	}
	public ResponseFilter getResponseFilter() {
		return responseFilter;
	}
	public void setResponseFilter(ResponseFilter responseFilter) {
		this.responseFilter = responseFilter;
	}
	public String getNavigationUsers() {
		return navigationUsers;
	}
	public void setNavigationUsers(String navigationUsers) {
		this.navigationUsers = navigationUsers;
	}
	public boolean isUserManager() {
		return userManager;
	}
	public void setUserManager(boolean userManager) {
		this.userManager = userManager;
	}
	public URI getDefaultAvatarUrl() {
		return defaultAvatarUrl;
	}
	public void setDefaultAvatarUrl(URI defaultAvatarUrl) {
		this.defaultAvatarUrl = defaultAvatarUrl;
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
	 * Collaborators are injected by the container; the license checker is handed this action
	 * before any of its checks run.
	 */
	public URResponseAction(LicenseChecker licenseChecker, UserService userService, ResponseService responseService, I18nResolver i18n,
			FormService formService, final TemplateRenderer templateRenderer, WebResourceManager webResourceManager,
			FilterService filterService, final AvatarService  avatarService, ObjectiveService objectiveService) {
		this.licenseChecker = licenseChecker;
		this.licenseChecker.setAction(this);
		this.userService = userService;
		this.responseService = responseService;
		this.i18n = i18n;
		this.templateRenderer = templateRenderer;
		this.formService = formService;
		this.webResourceManager = webResourceManager;
		this.filterService = filterService;
		this.avatarService = avatarService;
		this.objectiveService = objectiveService;
		// The lookup maps are built once per action instance and shared by every template this
		// action renders.
		formQuestionSectionsEnumMap = FormQuestionSectionsEnum.ABOUT_ONLY.getEnumMap();
		distributionUserStatusEnumMap = DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getEnumMap();
	}
	
	public Boolean getIs360Report() {
		return is360Report;
	}
	public void setIs360Report(Boolean is360Report) {
		this.is360Report = is360Report;
	}

	public boolean isDraftAllowed() {
		return draftAllowed;
	}
	public void setDraftAllowed(boolean draftAllowed) {
		this.draftAllowed = draftAllowed;
	}
	
	public WorkflowAction getDraftAction() {
		return draftAction;
	}
	public void setDraftAction(WorkflowAction draftAction) {
		this.draftAction = draftAction;
	}
	public Util getUtil() {
		return util;
	}
	public void setUtil(Util util) {
		this.util = util;
	}
	public Form getForm() {
		return form;
	}
	public void setForm(Form form) {
		this.form = form;
	}
	public DistributionUser getDistributionUser() {
		return distributionUser;
	}
	public Response getResponse() {
		return response;
	}
	public List<WorkflowAction> getActions() {
		return actions;
	}
	public boolean isEditable() {
		return editable;
	}

	public UpraiseSearchResults<FormResponse> getMyForms() {
		return myForms;
	}
	public UpraiseSearchResults<FormResponse> getTeamForms() {
		return teamForms;
	}
	public UpraiseSearchResults<FormResponse> getSharedForms() {
		return sharedForms;
	}
	public UpraiseSearchResults<FormResponse> getMyFormResponses() {
		return myFormResponses;
	}
	public void setMyFormResponses(
			UpraiseSearchResults<FormResponse> myFormResponses) {
		this.myFormResponses = myFormResponses;
	}
	public String getSS_AVATAR_KEY() {
		return SS_AVATAR_KEY;
	}
	public void setSS_AVATAR_KEY(String sS_AVATAR_KEY) {
		SS_AVATAR_KEY = sS_AVATAR_KEY;
	}

	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public List<FormQuestionSectionsEnum> getShowSections() {
		return showSections;
	}
	public void setShowSections(List<FormQuestionSectionsEnum> showSections) {
		this.showSections = showSections;
	}
	public List<FormSettingsEnum> getShowOtherSettingsTabs() {
		return showOtherSettingsTabs;
	}
	public void setShowOtherSettingsTabs(
			List<FormSettingsEnum> showOtherSettingsTabs) {
		this.showOtherSettingsTabs = showOtherSettingsTabs;
	}
	public Map<Integer, FormQuestionSectionsEnum> getFormQuestionSectionsEnumMap() {
		return formQuestionSectionsEnumMap;
	}
	public void setFormQuestionSectionsEnumMap(
			Map<Integer, FormQuestionSectionsEnum> formQuestionSectionsEnumMap) {
		this.formQuestionSectionsEnumMap = formQuestionSectionsEnumMap;
	}
	public Map<Integer, DistributionUserStatusEnum> getDistributionUserStatusEnumMap() {
		return distributionUserStatusEnumMap;
	}
	public void setDistributionUserStatusEnumMap(
			Map<Integer, DistributionUserStatusEnum> distributionUserStatusEnumMap) {
		this.distributionUserStatusEnumMap = distributionUserStatusEnumMap;
	}
	public Set<FormQuestionSectionsEnum> getEditableSections() {
		return editableSections;
	}
	public void setEditableSections(
			Set<FormQuestionSectionsEnum> editableSections) {
		this.editableSections = editableSections;
	}
	
	public User getCurrentUser() {
		return currentUser;
	}
	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public DistributionUserWrapper getDistributionUserWrapper() {
		return distributionUserWrapper;
	}
	public void setDistributionUserWrapper(
			DistributionUserWrapper distributionUserWrapper) {
		this.distributionUserWrapper = distributionUserWrapper;
	}
	public User getLoggedInAppUser() {
		return loggedInAppUser;
	}
	public void setLoggedInAppUser(User loggedInAppUser) {
		this.loggedInAppUser = loggedInAppUser;
	}
	public FormResponseFilter getFormResponseFilter() {
		return formResponseFilter;
	}
	public void setFormResponseFilter(FormResponseFilter formResponseFilter) {
		this.formResponseFilter = formResponseFilter;
	}
	/**
	 * Redirects to the form list action through the base class helper and returns LIST_VIEW.
	 */
	public String doListForms()throws IOException {
		String url = "/secure/upraise/form/URFormAction!listAll.jspa";
		getRedirect(url);
		return LIST_VIEW;
	}
	/**
	 * Builds the response list filter and keeps the user's default stored filter in sync with it.
	 */
	private FormResponseFilter buildFilter(HttpServletRequest req, boolean firstLoadCall)
	{
		// Missing or non-numeric parameters fall back: page to 1, formType to 3, filterId and
		// startIndex to 0, and isHistorical to false.
		int page = NumberUtils.toInt(req.getParameter("page"), 1);
		int pageSize = 10;
		int pageType = NumberUtils.toInt(req.getParameter("formType"), 3);
		int filterId = NumberUtils.toInt(getHttpRequest().getParameter("filterId"));
		int startIndex = NumberUtils.toInt(getHttpRequest().getParameter("startIndex"));
		boolean isHistorical = BooleanUtils.toBoolean(getHttpRequest().getParameter("isHistorical"));
		String sortOrder = req.getParameter("sortOrder");
		ApplicationUser loggedInUser = this.getLoggedInUser();
		// Built first so that, when no stored filter applies, this request-based filter is the one
		// saved and returned.
		FormResponseFilter searchFilter = new FormResponseFilter(null,page,pageSize,null,sortOrder,false,loggedInUser.getKey(),pageType,startIndex);
		searchFilter.setHistorical(isHistorical);
		ObjectMapper mapper = new ObjectMapper();
		try {
			String fromurl = req.getParameter("fromurl");
			StoredFilter filterPassedById = new StoredFilter();
			String jsonInString = "";
			// The user's default stored filter of kind FORM; null when the user has none yet.
			StoredFilter userStoredFilter = filterService.getDefaultFilter(loggedInUser.getKey(),"FORM");
			// fromurl=true means a filter id came in a link. The referenced stored filter then
			// updates the user's stored filters, or is created as one when no default exists. An
			// unknown id, or a filter equal to the current default, changes nothing.
			if ("true".equals(fromurl)){
				if(filterId>0){
					filterPassedById = filterService.findById(filterId);
					if(filterPassedById!=null && !filterPassedById.equals(userStoredFilter)){
						if(userStoredFilter!=null){
							userStoredFilter  = filterService.updateStoredFilter(filterPassedById);
						}else{
							userStoredFilter = filterService.createStoredFilter(filterPassedById);
						}
						jsonInString = userStoredFilter.getFilterJson();
						searchFilter = mapper.readValue(jsonInString, FormResponseFilter.class);
					}
				}
			}
			else
			{
				// Otherwise the request's own filter is serialized. With no default yet, a new
				// default stored filter is created from it. With one, its JSON is overwritten,
				// except on the first load, which keeps the saved filter instead of replacing it
				// with request defaults.
				jsonInString = mapper.writeValueAsString(searchFilter);
				if(userStoredFilter==null)
				{
					// The new record carries the user key, the serialized filter and FORM as both
					// kind values, and is flagged as default before it is created.
					userStoredFilter = new StoredFilter(null, loggedInUser.getKey(),Integer.valueOf(6), jsonInString,"FORM","FORM");
					userStoredFilter.setDefaultFilter(true);
					userStoredFilter  = filterService.createStoredFilter(userStoredFilter);
				}else if(firstLoadCall== false){
					userStoredFilter.setFilterJson(jsonInString);
					userStoredFilter  = filterService.updateStoredFilter(userStoredFilter);
				}
			}
			// Whichever stored filter survives wins: its JSON is parsed back, so the returned
			// filter reflects stored values rather than the raw request, and it carries the stored
			// id for the client.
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
	 * AJAX endpoint for one page of the response list: writes JSON with rendered rows and paging
	 * data, and returns null so no view renders.
	 */
	public String doListFormsHtml()throws IOException{
		// An invalid license redirects and ends the request with no body.
		if (!licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
			return null;
		}
		final ApplicationUser loggedInUser = this.getLoggedInUser();
		// Without an Upraise user record for the Jira user, nothing is written and the body stays
		// empty.
		this.loggedInAppUser = userService.findByUsername(null, loggedInUser.getKey());
		// firstLoadCall is false here, so the user's default stored filter is overwritten with
		// this request's values.
		formResponseFilter = this.buildFilter(this.getHttpRequest(),false);
		if(this.loggedInAppUser != null)
		{
			this.myFormResponses = this.responseService.findFormResponses(this.loggedInAppUser.getId(),formResponseFilter);
			int startIndex = 0;
			// When the results carry a filter, it replaces the local one, and its start index is
			// echoed to the client for paging.
			if(this.myFormResponses.getFilter()!=null){
				formResponseFilter = (FormResponseFilter)this.myFormResponses.getFilter();
				startIndex = formResponseFilter.getStartIndex();
			}
			URI defaultAvatarUrl = this.avatarService.getAvatarURL(loggedInUser, (ApplicationUser) null, Avatar.Size.MEDIUM);
			// showScores turns true once any listed form with scoring fields has a distribution
			// user whose status value is 3. After that the outer check skips the scan; the break
			// leaves only the innermost loop.
			boolean showScores = false;
			for(final FormResponse fr : this.myFormResponses.getResults())
			{
				if(fr.getForm().hasScoringFields())
				{
					if(!showScores)
					{
						for(DistributionUserWrapper wrapper : fr.getDistributionUserWrappers()){
							for(DistributionUser du : wrapper.getDistributionUsers()){
								if(du.getStatus().intValue() == 3){
									showScores = true;
									break;
								}
							}
						}
					}
				}
				// Manager flag per listed response, stored on it for the template and used just
				// below in the anonymity test.
				boolean userManager = formService.isUserManagerInDistribution(fr.getDistribution().getId(),loggedInAppUser.getId());
				fr.setUserManager(userManager);
				// making selective reviewers anonymous for 360
				for(DistributionUserWrapper wrapper : fr.getDistributionUserWrappers()){
					if(wrapper.isType360wrapper()){
						List<DistributionUser> anonymousUsers = new ArrayList<DistributionUser>();
						for(DistributionUser user : wrapper.getDistributionUsers()){
							if(user.isReviewerTypeAnonymous(userManager,loggedInAppUser,fr.getDistribution(),true)){
								user.setResponderType(6);
								anonymousUsers.add(user);
							}
						}
						// Users flagged anonymous have responder type 6 and are moved out of the
						// self, manager, peer and direct-report lists into the anonymous list.
						wrapper.setAnonymousDistributionUsers(anonymousUsers);
						wrapper.getSelfDistributionUsers().removeAll(anonymousUsers);
						wrapper.getManagersDistributionUsers().removeAll(anonymousUsers);
						wrapper.getPeersDistributionUsers().removeAll(anonymousUsers);
						wrapper.getDirectReportsDistributionUsers().removeAll(anonymousUsers);
					}
				}
			}	
			// User details for every listed person are fetched in one batch before rendering,
			// since the row template reads them from the wrappers.
			this.setAllRelatedUsersDetails(loggedInUser.getKey());
			final JSONObject result = new JSONObject();
			this.getHttpResponse().setContentType("application/json");
			StringWriter writer = new StringWriter();
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("myFormResponses", this.myFormResponses);
			context.put("showScores", showScores);
			context.put("defaultAvatarUrl",defaultAvatarUrl);
			context.put("util", new Util());
			context.put("req", getHttpRequest());
			context.put("distributionUserStatusEnumMap", this.distributionUserStatusEnumMap);
			context.put("formQuestionSectionsEnumMap", this.formQuestionSectionsEnumMap);
			context.put("constants",Constants.getConstantsMap());
			context.put("loggedInAppUser", loggedInAppUser);
			// Rows are rendered on the server into a string and shipped inside the JSON under
			// 'html'.
			this.templateRenderer.render("/templates/upraise/form/response_list_view_rows.vm", context, writer);
			try {
				result.put("html", writer.toString()); 
				result.put("showScores", showScores); 
				result.put("filterId", this.formResponseFilter.getFilterId());
				result.put("showMore", this.myFormResponses.isShowMore());
				result.put("startIndex", startIndex);
				// resultsReturned counts only this page; showMore tells the client whether another
				// page exists.
				result.put("resultsReturned", this.myFormResponses.getResults().size());
			} catch (JSONException e) {
			}
			this.getHttpResponse().getWriter().print(result.toString());
		}
		return null;
	}
	
	/**
	 * Full-page view of one distribution user's response. FORM_RESPONSE_NOT_EXISTS results when
	 * the id is blank, when the lookup by id and current user key finds nothing, or when the
	 * distribution is deleted.
	 */
	public String doViewFormResponse()throws IOException {
		if (!licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
			return null;
		}
		this.setPage("my_review_forms");
		final ApplicationUser loggedInUser = this.getLoggedInUser();
		final String dUserIdStr = this.getHttpRequest().getParameter("dUserId");
		this.source = this.getHttpRequest().getParameter("source");
		
		
		// Arriving from the responses list highlights the configure-forms menu entry instead of my
		// review forms.
		if(this.source!=null && this.source.equals("view_responses"))
		{
			this.setPage("configure_forms");
		}
		
		if (!StringUtils.isBlank(dUserIdStr))
		{
			// A non-numeric id becomes 0 and is looked up as such.
			final Long dUserId = NumberUtils.toLong(dUserIdStr);
			this.distributionUser = this.responseService.findDistributionUser(dUserId, loggedInUser.getKey(),true);
			if (this.distributionUser != null)
			{
				
				final Distribution dist = this.distributionUser.getDistribution();
				if (dist != null)
				{
					if (dist.getIsDeleted())
					{
						return FORM_RESPONSE_NOT_EXISTS;
					}
				}
				// Must run before the navigation block: it sets is360Report, userManager and
				// currentUser, which the navigation queries use.
				this.formResponseHtml();
				// previous / next navigation between responses
				if(Boolean.valueOf(getHttpRequest().getParameter("navigateForm"))){
					String aboutCsv = getHttpRequest().getParameter("about");
					String reviewerCsv = getHttpRequest().getParameter("responseBy");
					String assignedToCsv = getHttpRequest().getParameter("assignedTo");
					String statusIdsCsv = getHttpRequest().getParameter("status");
					// status is a comma-separated list of status ids; when absent, the array stays
					// empty.
					String[] statusIds= new String[0];
					if(StringUtils.isNotBlank(statusIdsCsv)){
						statusIds = statusIdsCsv.split(",");
					}
					int index =NumberUtils.toInt(getHttpRequest().getParameter("index"));
					int totalForms =NumberUtils.toInt(getHttpRequest().getParameter("totalForms"));
					int pageSize = 10;
					ResponseFilter filter = Util.buildFilter(null, null, null, String.valueOf(pageSize),null, String.valueOf(dist.getId()), aboutCsv, reviewerCsv, assignedToCsv, statusIds, null);
					String navigationUsers = getHttpRequest().getParameter("navigationUsers");
					int from =NumberUtils.toInt(getHttpRequest().getParameter("from"));
					int to =NumberUtils.toInt(getHttpRequest().getParameter("to"));
					// Last zero-based position among totalForms, 0 when there are none; totalForms
					// 25 gives 24.
					int endIndex = (totalForms == 0)?0:totalForms-1;
					String previous = null,next=null;
					List<String> userList = new ArrayList<String>();
					// navigationUsers is the window of ids the client already holds. When the
					// current index sits on an edge of that window (index equals from or to), more
					// ids are fetched; otherwise the cached list is reused.
					if(StringUtils.isNotBlank(navigationUsers))
					{
						String[] users = navigationUsers.split(",");
						if(is360Report)
						{
							// For 360 reports the window is rebuilt around the index rather than
							// extended. With index 10, page size 10 and endIndex 30, from is 0 and
							// to is 20, so 21 ids are requested; to is then recomputed from how
							// many came back.
							if(index>0&& index == from){
								from = (index-filter.getPageSize()<0)?0:index-filter.getPageSize();
								to = (index+filter.getPageSize()>endIndex)?endIndex: index+filter.getPageSize();
								filter.setPageSize(to-from+1);
								filter.setFrom(from);
								List<String> navUsers = formService.getNavigationUsers(filter,is360Report,userManager,dist,currentUser);
								userList.addAll(navUsers);
								to = from+navUsers.size();
							}else if(index<endIndex&& index == to){
								from = (index-filter.getPageSize()<0)?0:index-filter.getPageSize();
								to = (index+filter.getPageSize()>endIndex)?endIndex: index+filter.getPageSize();
								filter.setPageSize(to-from+1);
								filter.setFrom(from);
								List<String> navUsers = formService.getNavigationUsers(filter,is360Report,userManager,dist,currentUser);
								userList.addAll(navUsers);
								to = from+navUsers.size();
							}
							else
							{
								userList.addAll(Arrays.asList(users));
							}
						}else{
							userList.addAll(Arrays.asList(users));
							// Outside 360 reports the cached ids are kept and extended. At the
							// left edge the preceding page is fetched and put in front; at the
							// right edge the page after the index is appended. With fewer than a
							// page before the index, the page size shrinks to index.
							if(index>0&& index == from){
								from = (index-filter.getPageSize()<0)?0:index-filter.getPageSize();
								filter.setFrom(from-1);
								if(index-filter.getPageSize()<0){
									filter.setPageSize(index);
								}
								List<String> prevUsers = formService.getNavigationUsers(filter,is360Report,userManager,dist,currentUser);
								userList.addAll(0,prevUsers);
							}
							if(index<endIndex&& index == to){
								filter.setFrom(index+1);
								List<String> nextUsers = formService.getNavigationUsers(filter,is360Report,userManager,dist,currentUser);
								userList.addAll(nextUsers);
							}	
						}
					}
					else
					{
						// With no cached list, a window of 21 ids starting up to one page before
						// the index is fetched, provided there is at least one form.
						if(totalForms>=1){
							from = (index-filter.getPageSize()<0)?0:index-filter.getPageSize();
							filter.setPageSize(21);
							filter.setFrom(from);
							userList = formService.getNavigationUsers(filter,is360Report,userManager,dist,currentUser);	 
						}
					}
					// The window bounds are derived from where the current id sits in the list:
					// index 12 with the id at position 10 of 21 ids gives from 2 and to 22. If the
					// id is absent, i is -1 and neither previous nor next is set.
					int i = userList.indexOf(dUserIdStr);
					from= index-i;
					to= userList.size()-1-i+index;
					filter.setFrom(from);
					filter.setTo(to);
					if(i>0)
						previous = userList.get(i-1);
					if(i>=0 && i<userList.size()-1)
						next = userList.get(i+1);
					// rank is the 1-based position shown to the user; prevIndex and nextIndex go
					// to the navigator template with the neighbouring ids.
					Map<String, Object> context = new HashMap<String, Object>();
					context.put("previous", previous);
					context.put("next", next);
					context.put("prevIndex", index-1);
					context.put("nextIndex", index+1);
					context.put("rank", index+1);
					context.put("totalRows", totalForms);
					context.put("isResponsePage", "true");
					StringWriter htmlWriter = new StringWriter();					
					templateRenderer.render("/templates/upraise/common/navigator.vm", context, htmlWriter);
					this.navigationHtml = htmlWriter.toString();
					// The window's ids go back to the page so the next navigation step can reuse
					// them.
					this.navigationUsers = Util.joinList(userList, ",");
					filter.setTotalRows(totalForms);
					this.responseFilter = filter;
				}
				return VIEW_FORM_RESPONSE;
			}
			else
			{
				return FORM_RESPONSE_NOT_EXISTS;
			}
		}
		else
		{
			return FORM_RESPONSE_NOT_EXISTS;
		}
	}
	/**
	 * Report view of one user's 360 review; open to HR, super admins, the user and the user's managers.
	 */
	public String doViewFormResponseAnonymous()throws IOException {
		if (!licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
			return null;
		}
		this.setPage("my_review_forms");
		final ApplicationUser loggedInUser = this.getLoggedInApplicationUser();
		final User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
		final String distStr = this.getHttpRequest().getParameter("distributionId");
		final String userIdStr = this.getHttpRequest().getParameter("userId");
		this.source = this.getHttpRequest().getParameter("source");
		
		
		if(this.source!=null && this.source.equals("view_responses"))
		{
			this.setPage("configure_forms");
		}
		// validUser stays false unless both ids are present and both the user and the distribution
		// resolve.
		boolean validUser =false;
		if(StringUtils.isNotBlank(distStr) && StringUtils.isNotBlank(userIdStr))
		{
			Long distributionId = NumberUtils.toLong(distStr);
			Long userId =  NumberUtils.toLong(userIdStr);
			final User user = userService.findById(userId);
			final Distribution distribution = formService.findDistribution(distributionId);
			if (user != null && distribution != null)
			{
				// Jira details are attached to the reviewed user, and the wrapper stays on the
				// action for the report view to read.
				user.setUserDetails(userService.findJiraUser(loggedInUser, user.getUsername()));
				distributionUserWrapper = new DistributionUserWrapper();
				distributionUserWrapper.setUser(user);
				distributionUserWrapper.setDistribution(distribution);
				// Respondents fetched with type argument 1; a viewer who is the reviewer on any of
				// them counts as valid.
				List<DistributionUser> distributionUsers_managers = formService.findRespondentsOfForm360(distributionId,userId,1);
				if (!loggedInUpraiseUser.hasHRRole() && !loggedInUpraiseUser.isSuperAdmin())
				{
					if(loggedInUpraiseUser.getId().equals(user.getId()))
					{
						validUser = true;
					}	
					else if(distributionUsers_managers!=null && distributionUsers_managers.size()>0)
					{
						for(final DistributionUser du : distributionUsers_managers)
						{
							if(loggedInUpraiseUser.getId().equals(du.getReviewer().getId()))
							{
								validUser = true;
								break;
							}	
						}
					}
				}
				else
				{
					// HR users and super admins pass without the per-user checks.
					validUser = true;
				}
			}
		}
		if(validUser)
		{
			// Valid access returns the same FORM_REPORTS_VIEW result as doReportsView, here with
			// distributionUserWrapper populated.
			return FORM_REPORTS_VIEW;
		}
		else
		{
			return FORM_RESPONSE_NOT_EXISTS;
		}
	}
	
	
	/**
	 * Reports page.
	 */
	public String doReportsView()throws IOException
	{
		if (!licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
			return null;
		}
		final ApplicationUser loggedInJiraUser = this.getLoggedInUser();
		this.loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());
		// Without report permission, the error message is set and the 'unauthorisedaccess' result
		// is returned; that result name is not one of the constants above.
		if(!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn))
		{
			this.setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
			return "unauthorisedaccess";
		}
		final String is360ReportStr = this.getHttpRequest().getParameter("is360Report");
		// Any value other than 'true' (case-insensitive), including a missing one, gives false.
		this.setIs360Report(Boolean.parseBoolean(is360ReportStr));
		this.setPage("formreportsview");
		return FORM_REPORTS_VIEW;
	}
	
	
	
	/**
	 * Same permission gate as doReportsView, but without the 360 flag, leading to the comparison
	 * view.
	 */
	public String doCompareReportsView()throws IOException
	{
		if (!licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
			return null;
		}
		final ApplicationUser loggedInJiraUser = this.getLoggedInUser();
		this.loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());
		if(!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn))
		{
			this.setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
			return "unauthorisedaccess";
		}
		
		this.setPage("formreportsview");
		return COMPARE_REPORTS_VIEW;
	}
	
	
	
	/**
	 * AJAX endpoint that renders the report page body for the chosen form and distributions into
	 * JSON; every path returns null.
	 */
	public String doSetForm()throws IOException, JSONException {
		if (!licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
			return null;
		}
		this.setPage("formreportsview");
		this.getHttpResponse().setContentType("application/json");
		final JSONObject result = new JSONObject();
		final String formIdStr = this.getHttpRequest().getParameter("formId_reports");
		final String distributionIdStr = this.getHttpRequest().getParameter("distributionId_reports");
		final String window = this.getHttpRequest().getParameter("window");
		final boolean isCompareView = Boolean.parseBoolean(this.getHttpRequest().getParameter("isCompareView"));
		final String filterBy =  this.getHttpRequest().getParameter("distri-user-filter-selected");
		final String userStr = this.getHttpRequest().getParameter("userId_reports");
		try
		{
			// Both a form id and a distribution id are required; otherwise the reply is a 400 with
			// a localised message.
			if (StringUtils.isBlank(formIdStr)||StringUtils.isBlank(distributionIdStr)) {
				result.put("errorMessage", i18n.getText("upraise.please.select.the.form.and.atleast.one.distribution"));
				this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				this.getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			else
			{
				final Long formId = NumberUtils.toLong(formIdStr);
				this.form = this.formService.findById(formId);				
				String distri = "";
				if(StringUtils.isNotBlank(distributionIdStr))
				{
					// distributionIdStr is a comma-separated id list. Titles are joined with ', '
					// and the trailing separator stripped, so 'Q1, Q2, ' becomes 'Q1, Q2'.
					String[] distributions = distributionIdStr.split(",");
					for (String dist : distributions) {
						Long distributionId =  NumberUtils.toLong(dist);
						Distribution distribution = formService.findDistribution(distributionId);
						distri += distribution.getTitle()+", ";
					}
					distri = distri.replaceAll(", $", "");
				}
				
				// Replaced, not appended: it ends up holding only the sections that have at least
				// one field in this form.
				this.showSections = new ArrayList<FormQuestionSectionsEnum>();
				FormQuestionSectionsEnum[] allSections = FormQuestionSectionsEnum.values();
				for (FormQuestionSectionsEnum s : allSections) {
					List<Field> sFields = this.form.getSectionFields(s.getId());
					if (sFields.size() > 0)
					{
						this.showSections.add(s);
					}
				}
				String userName = "";
				if(StringUtils.isNotBlank(userStr))
				{
					// Selected user ids resolve to full names joined the same way; ids with no
					// user are skipped.
					long[] users = Util.splitToLong(userStr, ",");
					for (long usr : users) {
						User user =  this.userService.findById(usr);
						if(user!=null)
							userName += user.getFullName()+", ";
					}
					userName = userName.replaceAll(", $", "");
				}
				String searchBy = "";
				// Maps the filter choice to a heading. Any other non-blank value falls through to
				// the self section title, and a blank one leaves the heading empty.
				if(StringUtils.isNotBlank(filterBy))
				{
					if(filterBy.equalsIgnoreCase("reviewer"))
						searchBy = i18n.getText("upraise.form.section.title.manager");
					else if(filterBy.equalsIgnoreCase("admin"))
						searchBy = i18n.getText("upraise.form.section.title.hr");
					else if(filterBy.equalsIgnoreCase("self"))
						searchBy = i18n.getText("upraise.self.vs.others.text");
					else if(filterBy.equalsIgnoreCase("group"))
						searchBy = i18n.getText("upraise.group.by.reviewer.type");
					else
						searchBy = i18n.getText("upraise.form.section.title.self");
				}

				
				final StringWriter writer = new StringWriter();
				final Map<String, Object> context = new HashMap<String, Object>();
				context.put("form", this.form);
				context.put("showSections", this.showSections);
				context.put("formQuestionSectionsEnumMap", this.formQuestionSectionsEnumMap);
				context.put("constants",Constants.getConstantsMap());
				context.put("window", window);
				// is360 is true when the form template's internal name is upraise_360_review, the
				// same test used throughout this class.
				context.put("is360","upraise_360_review".equals(this.form.getFormTemplate().getInternalName()));
				context.put("filterBy", filterBy);
				context.put("searchBy", searchBy);
				context.put("distributionTitle", distri);
				context.put("users",userName);
				// The compare and normal views share the context and differ only in template.
				if (isCompareView) {
					this.templateRenderer.render("/templates/upraise/form/form_reports_compare_view.vm", context, writer);
				} else {
					this.templateRenderer.render("/templates/upraise/form/form_reports_view.vm", context, writer);
				}
				try
				{
					result.put("html", writer.toString());
				}
				catch (JSONException e)
				{}
				this.getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		} catch (Exception e)
		{
			final JSONArray errors = new JSONArray();
			errors.put("Exception in doSetForm");
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.getHttpResponse().getWriter().print(result.toString());
			return null;
		}
	}
	/**
	 * Builds the report data (chart data or answer lists) for a single field.
	 */
	public String doFieldReport() throws IOException, JSONException
	{
		if (!licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
			return null;
		}
		
		// Besides a valid license, the caller must pass the admin check through the user service;
		// others get the unauthorisedaccess result.
		if (!this.isAuthorizedAdmin(userService)) {
			return "unauthorisedaccess";
		}
			this.getHttpResponse().setContentType("application/json");
			final Map<String, Object> parametersMap = new HashMap<String, Object>();
			// Splits on commas followed by an even number of double quotes, which are the commas
			// outside quoted segments, so a quoted value containing a comma stays whole.
			String regEx = ",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))";
			final ApplicationUser loggedInJiraUser = this.getLoggedInUser();
			final User loggedInUser = userService.findByUsername(null, loggedInJiraUser.getKey());
			//Parameters
			final String formIdStr = this.getHttpRequest().getParameter("formId_reports");
			final String distIdStr = this.getHttpRequest().getParameter("distributionId_reports");
			final String userIdStr = this.getHttpRequest().getParameter("userId_reports");
			final String fieldIdStr = this.getHttpRequest().getParameter("fieldId");
			final String sectionIdStr = this.getHttpRequest().getParameter("sectionId");
			final String filterBy =  this.getHttpRequest().getParameter("distri-user-filter-selected");
			//Native Parameters
			final Long formId = NumberUtils.toLong(formIdStr);
			final Long fieldId = NumberUtils.toLong(fieldIdStr);
			final Integer sectionId = NumberUtils.toInt(sectionIdStr);
			//Parameter Arrays
			String[] distIds = null;
			final long[] userIds = Util.splitToLong(userIdStr, ",");
			if (!StringUtils.isBlank(distIdStr)) 
				distIds = distIdStr.split(regEx);
			//Setting variables for field report page
			parametersMap.put("loggedInUser",loggedInUser);
			parametersMap.put("formId",formId);
			parametersMap.put("distIds",distIds);
			parametersMap.put("userIds",userIds);
			parametersMap.put("fieldId",fieldId);
			parametersMap.put("sectionId",sectionId);
			parametersMap.put("filterBy",filterBy);
			// The returned field carries the report answers read below, overall and per responder
			// kind; the rest of the method only reshapes them.
			final Field field = this.formService.generateFieldReportsData(parametersMap);
			this.form = this.formService.findById(formId);
			//Variable for chart
			 Map<String, List<Object>> chartData = new LinkedHashMap<String, List<Object>>();
			 Map<String, Object> teamMemberData =  new HashMap<String, Object>();
			 Map<String, Object> reviewerData =  new HashMap<String, Object>();
			 Map<String, Object> peerData =  new HashMap<String, Object>();
			 Map<String, Object> directReportData =  new HashMap<String, Object>();
			 Map<String, Object> allAnswersData = new HashMap<String, Object>();		
			 ArrayNode choices = field.getChoices();
			 // Star-rating choices are keyed by their id rather than their name.
			 boolean isStarRatings = field.getType().equals("StarRatings");
			 if (field.getType().equals("MultipleChoice") ||
					 field.getType().equals("YesNo") ||
					 field.getType().equals("OpinionScale") ||
					 field.getType().equals("StarRatings") ||
					 field.getType().equals("CheckBox") ||
					 field.getType().equals("DropDown")
					
					)
			 {
				 if (choices != null) {
					 // Answers are split by responder kind when the field is in the
					 // about-and-manager section or the form is a 360 review; otherwise all
					 // answers are pooled.
					 if (FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId() == field.getSection()
								|| "upraise_360_review".equals(form.getFormTemplate().getInternalName())) {
						 	teamMemberData = field.getReportAnswersChartData(field.getReportAnswersForTeamMember());
							reviewerData = field.getReportAnswersChartData(field.getReportAnswersForReviewer());
							// The 'group' filter adds peer and direct-report series to the two
							// base series.
							if(filterBy.equals("group"))
							{
								peerData = field.getReportAnswersChartData(field.getReportAnswersForPeer());
								directReportData = field.getReportAnswersChartData(field.getReportAnswersForDirectReport());
							}
							for (JsonNode choice : choices) {
								// JsonNode.toString() renders a text node with its quotes, so they
								// are stripped before the name is used as a key; a choice lacking
								// the key becomes an empty name.
								String choiceName = (choice.get("name")!=null)? choice.get("name").toString():"";
								if(isStarRatings)
								{
									choiceName = (choice.get("id")!=null)? choice.get("id").toString():"";
								}
								choiceName = choiceName.replaceAll("^\"|\"$", "");
								// Each chart entry lists values in fixed series order: team
								// member, reviewer, then peer and direct report when grouping. A
								// choice missing from a series contributes null.
								List<Object> subList = new ArrayList<Object>();  
								subList.add(teamMemberData.get(choiceName));
								subList.add(reviewerData.get(choiceName));
								if(filterBy.equals("group"))
								{
									subList.add(peerData.get(choiceName));
									subList.add(directReportData.get(choiceName));
								}
								chartData.put(choiceName, subList);
							}
						}else{
							//For the other sections
							allAnswersData = field.getReportAnswersChartData(field.getReportAnswers());
							for (JsonNode choice : choices) {
								String choiceName = (choice.get("name")!=null)? choice.get("name").toString():"";
								if(isStarRatings)
								{
									choiceName = (choice.get("id")!=null)? choice.get("id").toString():"";
								}
								choiceName = choiceName.replaceAll("^\"|\"$", "");
								ArrayList<Object> subList = new ArrayList<Object>();  
								subList.add(allAnswersData.get(choiceName));
								chartData.put(choiceName, subList);
							}
						}
				 }
			 }
			 else if(field.getType().equals("SingleLineText") 
					 || field.getType().equals("ParagraphText")
					 || field.getType().equals("Date"))
			 {
				 if(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId() == field.getSection()
							|| "upraise_360_review".equals(form.getFormTemplate().getInternalName()))
				 	{
					 int responsesCount_tm = (field.getReportAnswersForTeamMember()!=null)?field.getReportAnswersForTeamMember().size():0;
					 int responsesCount_r = (field.getReportAnswersForReviewer()!=null)?field.getReportAnswersForReviewer().size():0;
					 int responseCount_p = (field.getReportAnswersForPeer()!=null)?field.getReportAnswersForPeer().size():0;
					 int responseCount_d = (field.getReportAnswersForDirectReport()!=null)?field.getReportAnswersForDirectReport().size():0;
					 teamMemberData.put("responsesCount", responsesCount_tm);					 
					 teamMemberData.put("answersHtml", getAnswersHtml(field.getReportAnswersForTeamMember() ));
					 reviewerData.put("responsesCount", responsesCount_r);
					 reviewerData.put("answersHtml", getAnswersHtml(field.getReportAnswersForReviewer()));
					 if(filterBy.equals("group"))
					 {
						 peerData.put("responsesCount", responseCount_p);
						 peerData.put("answersHtml", getAnswersHtml(field.getReportAnswersForPeer()));
						 directReportData.put("responsesCount", responseCount_d);
						 directReportData.put("answersHtml", getAnswersHtml(field.getReportAnswersForDirectReport()));
					 }
				 	}
				 	else
				 	{
				 		int responsesCount_a = (field.getReportAnswers()!=null)?field.getReportAnswers().size():0;				 		
				 		allAnswersData.put("responsesCount", responsesCount_a);
				 		allAnswersData.put("answersHtml", getAnswersHtml(field.getReportAnswers()));
				 	}
			 }
			 
			// Fields of any other type fall through with every map empty.
			final JSONObject result = new JSONObject();
			try {
				result.put("chartData", chartData);
				result.put("teamMemberData", teamMemberData);
				result.put("reviewerData", reviewerData);
				result.put("allAnswersData", allAnswersData);
				// Peer and direct-report data are added only for the 'group' filter, matching how
				// they were filled above.
				if(filterBy.equals("group"))
				{
					result.put("peerData", peerData);
					result.put("directReportData", directReportData);
				}
				
				result.put("status", "success");
				result.put("is360","upraise_360_review".equals(form.getFormTemplate().getInternalName()));
				result.put("filterBy", filterBy);
			} catch (Exception e) {								
				final JSONArray errors = new JSONArray();
				errors.put("Exception in doFieldReport for field id = " + fieldId + "");
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				this.getHttpResponse().getWriter().print(result.toString());
				return null;
			}		
			this.getHttpResponse().getWriter().print(result.toString());
			return null;
	}
	
	
	/**
	 * A rendering failure is logged, and whatever was written before it, possibly nothing, is
	 * returned.
	 */
	private String getAnswersHtml(List<ResponseAnswer> answers) {
		final StringWriter writer = new StringWriter();
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("answers", answers);
		try {
			this.templateRenderer.render("/templates/upraise/form/form_report_question_answers.vm", context, writer);
		} catch (Exception e) {
			log.error("Exception in getAnswersHtml()",e);
		}
		return writer.toString();
	}
	

	/**
	 * Adds to the editableSections field and returns that same set, so entries from earlier calls
	 * on this action remain. Nothing is added when no workflow action is available, so a user
	 * without actions gets an empty set. ABOUT_AND_MANAGER joins when either the self or the
	 * manager part is editable.
	 */
	private Set<FormQuestionSectionsEnum> findEditableSections(List<WorkflowAction> actions,
			DistributionUser distributionUser)
	{
		if (actions != null && actions.size() > 0)
		{
			if (distributionUser.isSelfAnsEditable(this.currentUser))
			{
				this.editableSections.add(FormQuestionSectionsEnum.ABOUT_ONLY);
				this.editableSections.add(FormQuestionSectionsEnum.ABOUT_AND_MANAGER);
			}
			if (distributionUser.isManagerAnsEditable(this.currentUser))
			{
				this.editableSections.add(FormQuestionSectionsEnum.MANAGER_ONLY);
				this.editableSections.add(FormQuestionSectionsEnum.ABOUT_AND_MANAGER);
			}
			// HR_AND_MANAGER also requires the current user to be this distribution user's
			// reviewer.
			if (distributionUser.isHRManagerAnsEditable(this.currentUser)
					&& distributionUser.getReviewer() != null
					&& distributionUser.getReviewer().getId().equals(this.currentUser.getId()))
			{
				this.editableSections.add(FormQuestionSectionsEnum.HR_AND_MANAGER);
			}
			
			if (distributionUser.isHRAnsEditable(this.currentUser))
			{
				this.editableSections.add(FormQuestionSectionsEnum.HR_ONLY);
			}

		}
		return this.editableSections;

	}

	/**
	 * Rebuilds actions from the distribution user's OSWorkflow entry. No entry (id 0), no
	 * available action, or an archived distribution leaves the list empty.
	 */
	private void setActions(DistributionUser du, ApplicationUser loggedInUser , List<FormQuestionSectionsEnum> showSections)
	{
		this.actions = new ArrayList<WorkflowAction>();
		if (du != null)
		{
			final long workflowId = (du.getWorkflowEntry() != null) ? du.getWorkflowEntry().getId() : 0l;
			if (workflowId > 0)
			{
				final Workflow workflow = new UpraiseWorkflow(loggedInUser.getKey());
				final Map inputs = new HashMap<String, Object>();
				inputs.put("distributionUser", du);
				// The distribution user and visible sections are passed as inputs to the
				// availability check, so what is offered can depend on the sections given.
				inputs.put("editableSections", showSections);
				int[] actions = workflow.getAvailableActions(workflowId, inputs);
				if (actions != null && actions.length > 0 && du.getDistribution().getStatus() != Constants.DISTRIBUTION_ARCHIVED)
				{
					final WorkflowDescriptor wd = workflow.getWorkflowDescriptor(workflow.getWorkflowName(workflowId));
					boolean is360Review = "upraise_360_review".equals(du.getDistribution().getForm().getFormTemplate().getInternalName());
					// Reset only when actions exist; on the empty paths the previous value is
					// kept.
					draftAllowed = false;
					for (final int actionId : actions)
					{
						final ActionDescriptor ad = wd.getAction(actionId);
						final int id = ad.getId();
						final String name = ad.getName();
						final String view = ad.getView();
						
						// Label, description and title keys fall back to the action name when the
						// descriptor lacks the matching meta attribute.
						String  labelKey = name, descKey = name, titleKey = name;
						final Map attr = ad.getMetaAttributes();
						if (attr != null)
						{
							String lKey = (String) attr.get("upraise.i18n.submit");
							labelKey = (lKey != null) ? lKey : labelKey;
							String dKey =  (String) attr.get("upraise.description");
							descKey = (dKey != null) ? dKey : descKey;
							String tKey = (String) attr.get("upraise.i18n.title");
							titleKey = (tKey != null) ? tKey : titleKey;
						}
						final WorkflowAction ac = new WorkflowAction(id, name, view, labelKey, descKey, titleKey);
						// For open distribution users every action is kept (except Share on 360
						// reviews); once closed, only Share is kept.
						if (!du.getIsClosed()) {
							// 360 reviews have no Share action
							if(!is360Review || !"Share".equals(name))
								this.actions.add(ac);
							// Any of these save-style action names marks drafts as allowed; with
							// several, the last one met becomes draftAction.
							if(name.equals("Draft") || name.equals("Save Self Appraisal Draft") || name.equals("Save Manager Appraisal Draft") || name.equals("Save Manager Remarks") || name.equals("Save HR comments"))
							{
								draftAllowed = true;
								setDraftAllowed(true);
								draftAction = ac;
							}
						} else if("Share".equals(name))
						{
							this.actions.add(ac);
						}

					}
				}
			}
		}
	}

	/**
	 * Jira checks the XSRF token of the request before this method runs and rejects the call if it
	 * is missing or wrong.
	 */
	@RequiresXsrfCheck
	public String doExecuteAction() throws IOException, JSONException
	{	
		// The content type is set first so that even the license error reply goes out as JSON.
		this.getHttpResponse().setContentType("application/json");
		if (!this.licenseChecker.checkValidLicenseSetJsonError(this.getHttpResponse())) {
			return null;
		}
		final HttpServletRequest request = this.getHttpRequest();
		final ApplicationUser loggedInUser = this.getLoggedInUser();
		final String dUserIdStr = request.getParameter("dUserId");
		final String actionIdStr = request.getParameter("actionId");
		final JSONObject result = new JSONObject();
		// Both dUserId and actionId must be present; otherwise the reply is a 400 with the
		// 'response not exists' message.
		if (!StringUtils.isBlank(dUserIdStr) && !StringUtils.isBlank(actionIdStr))
		{
			final Long dUserId = NumberUtils.toLong(dUserIdStr);
			final int actionId = NumberUtils.toInt(actionIdStr);
			DistributionUser distributionUser = this.responseService.findDistributionUser(dUserId, loggedInUser.getKey(),true);
			Form form = null;
			Response response = null;
			Map<Integer,Double> imported_objectives = new HashMap<Integer, Double>();
			if (distributionUser != null)
			{
				String editorRole = "";
				List<FormQuestionSectionsEnum> showSections = new ArrayList<FormQuestionSectionsEnum>();				
					// There are two request shapes. An ordinary save rebuilds the Response from
					// form parameters and scores it; the import-objectives step only reads
					// objective weightages.
					if(distributionUser.getStatus()!=DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus())
					{
						/**** start normal feedback response ******/
						form = distributionUser.getDistribution().getForm();
						response = distributionUser.getResponse();
						// A first save has no stored response, so a new one is tied to the form
						// and distribution user.
						if(response==null)
						{
							response = new Response();
							response.setForm(form);
							response.setDistributionUser(distributionUser);
						}
						
						
						final String users = request.getParameter("responseSharings");
						// responseSharings is a comma-separated user id list. Ids with no user are
						// skipped, and the resulting list replaces the response's sharings.
						final long[] usersArray = Util.splitToLong(users, ",");
						final List<ResponseShare> sharings = new ArrayList<ResponseShare>();
						if(usersArray != null)
						{
							for(int i = 0; i < usersArray.length; i++)
							{
								User user = this.userService.findById(usersArray[i]);
								if(user != null)
								{
									ResponseShare responseShare = new ResponseShare(null, response, user);
									sharings.add(responseShare);
								}
								
								
							}
						}
						response.setSharings(sharings);
						
						final User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
						// The role decides which request parameter prefix is read. The reviewer
						// match is tested first, so a user who is both reviewer and subject edits
						// as manager; a user with none of the roles gets an empty prefix.
						if (loggedInUpraiseUser.getId().equals(distributionUser.getReviewer().getId()))
						{
							editorRole = "manager";
						} else if (loggedInUpraiseUser.getId().equals(distributionUser.getUser().getId()))
						{
							editorRole = "self";
						} else if (loggedInUpraiseUser.hasHRRole())
						{
							editorRole = "hr";
						}
						// Visible sections are computed as in formResponseHtml: the combined
						// about-and-manager section hides the separate about and manager ones, and
						// the HR sections depend on visibility.
						FormQuestionSectionsEnum[] allSections = FormQuestionSectionsEnum.values();
						for (FormQuestionSectionsEnum s : allSections) {
							final List<Field> sFields = form.getSectionFields(s.getId());
							if (sFields.size() > 0)
							{
								showSections.add(s);
							}
						}
						if (showSections.contains(FormQuestionSectionsEnum.ABOUT_AND_MANAGER))
						{
							showSections.remove(FormQuestionSectionsEnum.ABOUT_ONLY);
							showSections.remove(FormQuestionSectionsEnum.MANAGER_ONLY);
						}
						
						if (!distributionUser.isSectionVisible(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), loggedInUpraiseUser))
						{
							showSections.remove(FormQuestionSectionsEnum.HR_AND_MANAGER);
						}
						if (!distributionUser.isSectionVisible(FormQuestionSectionsEnum.HR_ONLY.getId(), loggedInUpraiseUser))
						{
							showSections.remove(FormQuestionSectionsEnum.HR_ONLY);
						}
						// On raw appraisal forms, the single ImportObjectives field is replaced in
						// place by one copy per imported objective. Each copy carries its
						// objective and weightage in the 'en' settings, so parameters with the
						// objective id suffix can be matched. The form's own field list is
						// modified.
						if(showSections.contains(FormQuestionSectionsEnum.ABOUT_AND_MANAGER) && "raw_appraisal_template".equals(form.getFormTemplate().getInternalName()))
						{
							boolean isImportObjective = false;
							int index = 0;
							Field impObjField = null;
							for(Field field : form.getFields())
							{
								if("ImportObjectives".equals(field.getType()))
								{
									isImportObjective = true;
									impObjField = field;
									break;
								}
								// index counts the fields before the first ImportObjectives field,
								// giving its position for the splice below.
								index++;
							}
							if(isImportObjective && impObjField!=null)
							{
								List<Field> importObjFields = new ArrayList<Field>();
								if(distributionUser.getImportedObjectives()!=null)
								{
									for(ImportedObjective obj : distributionUser.getImportedObjectives())
									{
										Field field = new Field(impObjField);
										field.setImportedObjective(obj);
										JSONObject settingsJson = new JSONObject(field.getSettings());
										JSONObject settingsData = settingsJson.getJSONObject("en");
										settingsData.put("weightage", obj.getWeightage());
										settingsJson.put("en", settingsData);
										field.setSettings(settingsJson.toString());
										importObjFields.add(field);
									}
								}
								form.getFields().remove(index);
								form.getFields().addAll(index, importObjFields);
							}
						}
				/****** get scoring fields details ******/
						Map<Integer,Map<Integer,Double>> sectionGroupWeightages = new HashMap<Integer, Map<Integer,Double>>();
						for (final Field field : form.getFields())
						{
							if("SectionStart".equals(field.getType())){
							final JSONObject settingsJson = new JSONObject(field.getSettings());
							final JSONObject settingsData = settingsJson.getJSONObject("en");
							if(settingsData.has("groupId") && settingsData.getInt("groupId")>0){
								boolean flag = (settingsData.has("score"))? settingsData.getBoolean("score") :true;
								if(flag){
									double value = (settingsData.has("weightage"))? settingsData.getDouble("weightage"):5;
									if(1 == field.getSection()){
										//for self
										Map<Integer,Double> map1;
										if(sectionGroupWeightages.containsKey(Integer.valueOf(2))){
											map1 = sectionGroupWeightages.get(Integer.valueOf(2));
										}else{
											map1 = new HashMap<Integer,Double>();
										}
										map1.put(settingsData.getInt("groupId"), value);	
										sectionGroupWeightages.put(2, map1);
										//for reviewer
										Map<Integer,Double> map2;
										if(sectionGroupWeightages.containsKey(Integer.valueOf(3))){
											map2 = sectionGroupWeightages.get(Integer.valueOf(3));
										}else{
											map2 = new HashMap<Integer,Double>();
										}
										map2.put(settingsData.getInt("groupId"), value);	
										sectionGroupWeightages.put(3,map2);
									}else{
										Map<Integer,Double> map1;
										if(sectionGroupWeightages.containsKey(field.getSection())){
											map1 = sectionGroupWeightages.get(field.getSection());
										}else{
											map1 = new HashMap<Integer,Double>();
										}
										map1.put(settingsData.getInt("groupId"), value);	
										sectionGroupWeightages.put(field.getSection(), map1);
									}
								}
							}	
						  }
						}
						/****** end scoring fields details ******/
						this.populateResponseFromRequest(form, distributionUser, response, loggedInUpraiseUser, editorRole);
						calculateSectionAndGroupScores(distributionUser,response,sectionGroupWeightages);
						/**** end normal feedback response ******/
					}else{
						/**** start import objectives ******/
						try
						{
							String importedObjStr = request.getParameter("imported_objectives");
							// Each entry supplies an id and a weightage. Entries with id 0 or
							// below, or weightage outside 0 to 10, are dropped; a malformed array
							// is logged, and entries read before the error are kept.
							if(StringUtils.isNotBlank(importedObjStr))
							{
								JSONArray arr = new JSONArray(importedObjStr);
								for(int i=0;i<arr.length();i++)
								{
									JSONObject json = arr.getJSONObject(i);
									int objID = NumberUtils.toInt(json.getString("id"));
									double weightage = NumberUtils.toDouble(json.getString("weightage"));
									if(objID > 0 && weightage>=0 && weightage<=10)
										imported_objectives.put(objID, weightage);
								}
							}
						}
						catch(Exception e) {
							log.error("Error in import objective : "+Util.getStackTraceString(e));
						}
						/**** end import objectives ******/
					}
				
				
				// The requested action must be one that setActions offers for this user and state;
				// a request for any other id is refused with the invalid-action message.
				final long workflowId = (distributionUser.getWorkflowEntry() != null) ? distributionUser.getWorkflowEntry().getId() : 0l;
				boolean actionValid = false;
				// Receives showSections, which stays empty on the import-objectives path.
				setActions(distributionUser, loggedInUser, showSections);
				if (this.actions != null)
				{
					for (final WorkflowAction a : this.actions)
					{
						if (a.getId() == actionId)
						{
							actionValid = true;
						}
					}
				}
				if (workflowId > 0 && actionValid)
				{

					final Workflow workflow = new UpraiseWorkflow(loggedInUser.getKey());
					final Map inputs = new HashMap<String, Object>();
					inputs.put("distributionUser", distributionUser);
					inputs.put("loggedInUser", loggedInUser);
					// An ordinary save passes the rebuilt response, form and sections; the import
					// step passes only the parsed objective weightages.
					if(distributionUser.getStatus()!=DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus())
					{
						inputs.put("response", response);
						inputs.put("form", form);
						inputs.put("editableSections", showSections);
					}else{
						inputs.put("imported_objectives", imported_objectives);
					}
					try
					{
						workflow.doAction(workflowId, actionId, inputs);
						result.put("success", true);
						
						if(distributionUser.getStatus()!=DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus())
						{
							// Reloaded so the reply shows the status after the transition.
							distributionUser = this.responseService.findDistributionUser(distributionUser.getId(), loggedInUser.getKey(),true);
							
							// Status lozenge HTML with a CSS class per status number and the
							// localised label.
							final String status = "<span class='aui-lozenge upraise-lozenge-status-" + distributionUser.getStatus() + "'>"
									+ this.i18n.getText(DistributionUserStatusEnum.getStatusLabel(distributionUser.getStatus())) + "</span>";
							
							Calendar currentCal = Calendar.getInstance();
							Date current = currentCal.getTime();
							result.put("autosaveTime", DateFormatter.formatTime(current));
							result.put("status", status);
							if(distributionUser.getResponse()!=null)
								result.put("responseId",distributionUser.getResponse().getId());
						}
						
					} catch (InvalidInputException e)
					{
						// Validation errors arrive keyed by Field. Each is renamed to the input
						// name the page uses, built the same way populateResponseFromRequest reads
						// it, such as 'self-editable-field-value-42', with '-7' appended for
						// imported objective 7.
						this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						if (e.getErrors() != null && e.getErrors().size() > 0)
						{
							
							final Map<Field, String> errors = e.getErrors();
							JSONObject jsonErrors = new JSONObject();
							for (final Map.Entry<Field, String> mapEntry : errors.entrySet())
							{
								final Field fld = mapEntry.getKey();
								String fldPrefix = editorRole;
								if(fld.getSection() == FormQuestionSectionsEnum.HR_ONLY.getId())
									fldPrefix = "hr";
								String fldsuffix = String.valueOf(fld.getId());
								if("ImportObjectives".equals(fld.getType()) && fld.getImportedObjective()!=null)
									fldsuffix += "-"+String.valueOf(fld.getImportedObjective().getId());
								final String name = fldPrefix+"-editable-field-value-" + fldsuffix;
								final String error = mapEntry.getValue();
								jsonErrors.put(name, this.i18n.getText(error));
							}
							result.put("errors", jsonErrors);
						} else
						{
							result.put("errorMessage", this.i18n.getText("upraise.failed.to.execute.action"));
						}
					} catch (WorkflowException e)
					{
						e.printStackTrace();
						this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						result.put("errorMessage", this.i18n.getText("upraise.failed.to.execute.action"));
					}

				} else
				{
					// Reached when there is no workflow entry (message: failed) or the action was
					// not offered (message: invalid action).
					this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					if(actionValid){
						result.put("errorMessage", this.i18n.getText("upraise.failed.to.execute.action"));
					}else
						result.put("errorMessage", this.i18n.getText("upraise.failed.to.execute.invalid.action"));
				}
			} else
			{
				// No distribution user was found for the id and current user key.
				this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				result.put("errorMessage", this.i18n.getText("upraise.failed.to.execute.invalid.action"));
			}
		} else
		{
			this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			result.put("errorMessage", this.i18n.getText("upraise.form.response.not.exists"));
		}
		this.getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Computes weighted section and group scores from the response's answers and stores them on
	 * it. Each scored answer gives weightage (default 5) × integer value, and a non-numeric value
	 * counts as 0. Answers are bucketed by section and group. Groups with an id above 0 average
	 * their answers by weight and are scaled by the group's weightage from sectionGroupWeightages.
	 * Group 0 answers add their raw score and weightage straight to the section.
	 */
	public static void calculateSectionAndGroupScores(DistributionUser du, Response response, Map<Integer,Map<Integer,Double>> sectionGroupWeightages) {		
		try {
			final List<ResponseAnswer> answers = response.getAnswers();
			if(answers!=null)
			{
				List<JSONObject> groupScores = new ArrayList<JSONObject>();
				Set<Integer> sectionIds = new HashSet<Integer>();
				for (final ResponseAnswer ans : answers)
				{
					final Field field = ans.getField();
					final JSONObject settingsJson = new JSONObject(field.getSettings());
					final JSONObject settingsData = settingsJson.getJSONObject("en");
					if(settingsData.has("score") && settingsData.getBoolean("score"))
					{
						int weightage = (settingsData.has("weightage"))? settingsData.getInt("weightage"):5;					
						JSONObject gs = new JSONObject();
						gs.put("groupId", (settingsData.has("groupId"))? settingsData.getInt("groupId"):0);
						gs.put("score", weightage*NumberUtils.toInt(ans.getValue()));
						gs.put("weightage", weightage);
						gs.put("sectionId", field.getSection());
						// Section 1 answers are filed under 2 when given by the reviewed user and
						// under 3 when given by the reviewer. Answers there from anyone else keep
						// section 1, which is not added to sectionIds, so they are not scored.
						if(1 == field.getSection()){
							if(ans.getResponseBy().getId().longValue()==du.getUser().getId().longValue()){
								gs.put("sectionId",2);
								sectionIds.add(Integer.valueOf(2));
							}else if(ans.getResponseBy().getId().longValue()==du.getReviewer().getId().longValue()){
								gs.put("sectionId",3);
								sectionIds.add(Integer.valueOf(3));
							}
						}else{
							sectionIds.add(field.getSection());
						}		
						groupScores.add(gs);				
					}
				}
				if(sectionIds.size()>0)
				{
					List<SectionScore>  scores = new ArrayList<SectionScore>();
					for (int sectionId : sectionIds) {
						// Groups this section's scored answers by groupId.
						Map<Integer,List<JSONObject>> map = new HashMap<Integer,List<JSONObject>>();
						List<JSONObject> list;
						for(JSONObject json : groupScores){
							if(sectionId==json.getInt("sectionId")){
								if(map.containsKey(json.getInt("groupId"))){
									list = map.get(json.getInt("groupId"));
									list.add(json);
								}else{
									list = new ArrayList<JSONObject>();
									list.add(json);
								}
								map.put(json.getInt("groupId"), list);
							}
						}
						if(map.size()>0)
						{
							List<GroupScore> gScores;
							Map<Integer,Double> groupWeightages = sectionGroupWeightages.get(sectionId);
							double gScore,gWeightage,sScore = 0.0,sWeightage=0.0;
							gScores = new ArrayList<GroupScore>();
							for(Map.Entry<Integer,List<JSONObject>> entry : map.entrySet()){
								if(entry.getKey()>0){
									gScore = 0.0;
									gWeightage = 0.0;
									for(JSONObject json : entry.getValue()){
										gScore += json.getDouble("score");
										gWeightage += json.getInt("weightage");
									}
									gScore = (gWeightage>0)?(gScore/gWeightage):0;
									// Groups with no weightage entry for this section are left out
									// of both the group list and the section total.
									if(groupWeightages!=null && groupWeightages.containsKey(entry.getKey())){
										gScore = gScore*groupWeightages.get(entry.getKey());
										sScore +=gScore;
										// The group score is rounded to two decimals for storage,
										// but its unrounded value was already added to the section
										// total.
										gScore = new BigDecimal(gScore).setScale(2, RoundingMode.HALF_UP).doubleValue();
										GroupScore gs = new GroupScore(null, null, entry.getKey(), gScore);
										gScores.add(gs);
									}
								}else{
									for(JSONObject json : entry.getValue()){
										sScore += json.getDouble("score");
										sWeightage += json.getInt("weightage");
									}
								}	
							}
							// The divisor adds every configured group weightage for the section,
							// including groups with no scored answers. Group 4 with weightage 2
							// and answers 4 (weight 5) and 2 (weight 3) gives scores 20 and 6,
							// group average 26/8 = 3.25, scaled to 6.5; the section score is 6.5/2
							// = 3.25.
							if(groupWeightages!=null){
								for(Map.Entry<Integer,Double> entry : groupWeightages.entrySet()){
									sWeightage += entry.getValue();
								}
							}
							sScore = (sWeightage>0)?(sScore/sWeightage):0;
							sScore = new BigDecimal(sScore).setScale(2, RoundingMode.HALF_UP).doubleValue();
							SectionScore ss = new SectionScore(null, null, sectionId, sScore);
							if(gScores.size()>0)
								ss.setGroupScores(gScores);
							scores.add(ss);	
						}					
					}
					// Existing section scores are replaced only when at least one section produced
					// a score.
					if(scores.size()>0)
						response.setSectionScores(scores);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Builds the answer list from the request and replaces all of the response's answers with it;
	 * fields with neither a value nor a comment parameter are absent from the new list.
	 */
	private void populateResponseFromRequest(Form form, DistributionUser du, Response response,
			User loggedInUpraiseUser, String editorRole)
	{
		final HttpServletRequest request = this.getHttpRequest();
		final List<ResponseAnswer> answers = new ArrayList<ResponseAnswer>();
		final List<Field> fields = form.getFields();
		for (final Field field : fields)
		{
			// Parameter names are '<role>-editable-field-...-<fieldId>', with 'hr' as the role for
			// HR-only fields and '-<objectiveId>' added for imported objectives.
			String fldPrefix = editorRole;
			if(field.getSection() == FormQuestionSectionsEnum.HR_ONLY.getId())
				fldPrefix = "hr";
			String fldsuffix = String.valueOf(field.getId());
			if("ImportObjectives".equals(field.getType()) && field.getImportedObjective()!=null)
				fldsuffix += "-"+String.valueOf(field.getImportedObjective().getId());
			String value = request.getParameter(fldPrefix +"-editable-field-value-" + fldsuffix);
			
			// Checkboxes send several values under one name; they are joined with commas, and none
			// sent gives null.
			if(field.getType().equals("CheckBox")){
				String[] values = request.getParameterValues(fldPrefix +"-editable-field-value-" + fldsuffix);
				if(values!=null){
					value = StringUtils.join(values, ",");
				}else{
					value = null;
				}
		    }
			
			
			
			final String comment = request.getParameter(fldPrefix +"-editable-field-comment-" + fldsuffix);
			final String responseAnsIdStr = request.getParameter(fldPrefix +"-editable-field-response-id-" + fldsuffix);
			// An answer is created when either a value or a comment parameter is present, even an
			// empty one.
			if (value != null || comment != null)
			{
				Long responseAnsId = null;
				// A response-id parameter links the answer to its stored row; without it the
				// answer is new.
				if (!StringUtils.isBlank(responseAnsIdStr))
				{
					responseAnsId = Long.valueOf(responseAnsIdStr);
				}
				final ResponseAnswer ans = new ResponseAnswer();
				if (responseAnsId != null)
				{
					ans.setId(responseAnsId);
				}
				ans.setField(field);
				ans.setValue(value);
				ans.setComment(comment);
				ans.setResponseBy(loggedInUpraiseUser);
				if("ImportObjectives".equals(field.getType()) && field.getImportedObjective()!=null)
					ans.setImportedObjectiveId(field.getImportedObjective().getId());
				
				answers.add(ans);
			}
		}
		response.setAnswers(answers);
	}
	
	/**
	 * Loads the JIRA user details of everyone related to the listed responses.
	 */
	public void setAllRelatedUsersDetails(String loggedInUserKey)
	{
		// Two passes over the same results. First all usernames (subjects and related 360 users)
		// go into a set, so each is looked up once in a single batch call; then the details are
		// written back.
		Set<String> usersSet = new HashSet<String>();
		if(myFormResponses!=null && myFormResponses.getResults()!=null && myFormResponses.getResults().size()>0){
			for(FormResponse f : myFormResponses.getResults()){
				for(DistributionUserWrapper wrapper : f.getDistributionUserWrappers())
				{
					usersSet.add(wrapper.getUser().getUsername());
					usersSet = Util.collectAllRelatedUsernames360(wrapper.getDistributionUsers(),usersSet);
				}
			}
		}
		Map<String,UserDetails> userDetails = userService.findJiraUsers(loggedInUserKey, usersSet);
		if(myFormResponses!=null && myFormResponses.getResults()!=null && myFormResponses.getResults().size()>0){
			for(FormResponse f : myFormResponses.getResults()){
				for(DistributionUserWrapper wrapper : f.getDistributionUserWrappers())
				{
					wrapper.getUser().setUserDetails(userDetails.get(wrapper.getUser().getUsername()));
					Util.setCollectedUserDetails360(wrapper.getDistributionUsers(),userDetails);
				}
			}
		}
	}
	
	public String getInformationMessage() {
		return informationMessage;
	}
	public void setInformationMessage(String informationMessage) {
		this.informationMessage = informationMessage;
	}
	/**
	 * Prepares what the response page needs from distributionUser. It attaches user details and
	 * answers, computes visible sections, actions and editable sections, expands imported
	 * objectives, reads date formats and builds the status hint. doViewFormResponse and
	 * doPrintForm call it after setting distributionUser.
	 */
	private void formResponseHtml()
	{
		final ApplicationUser loggedInUser = this.getLoggedInUser();
		this.form = this.distributionUser.getDistribution().getForm();
		this.response = this.distributionUser.getResponse();
		this.util = new Util();
		// Usernames of the subject, reviewer, HR person (when set) and every sharer are gathered
		// for one batch lookup.
		final Set<String> users = new HashSet<String>();
		users.add(this.distributionUser.getUser().getUsername());
		users.add(this.distributionUser.getReviewer().getUsername());
		if(this.distributionUser.getHr()!=null)
			users.add(this.distributionUser.getHr().getUsername());
		List<ResponseShare> sharingsList = (this.response!=null)?this.response.getSharings():null;
		if(sharingsList!=null){
			for(final ResponseShare os : sharingsList)
			{
				users.add(os.getUser().getUsername());
			}
		}
		final Map<String,UserDetails> userDetails = this.userService.findJiraUsers(loggedInUser.getKey(),users);
		List<ResponseShare> sharings = (this.response!=null)? this.response.getSharings():null;
		if(sharings != null)
		{
			for(final ResponseShare os : sharings)
			{
				os.setUserDetails(userDetails.get(os.getUser().getUsername()));
			}
		}
		this.distributionUser.setUserDetails(userDetails.get(this.distributionUser.getUser().getUsername()));
		this.distributionUser.setReviewerDetails(userDetails.get(this.distributionUser.getReviewer().getUsername()));
		if(this.distributionUser.getHr()!=null)
			this.distributionUser.setHrDetails(userDetails.get(this.distributionUser.getHr().getUsername()));
		if(this.response != null)
		{
			// Answers keyed by field id are attached to each field, so the templates read answers
			// from the fields.
			final Map<Long, Map<String, ResponseAnswer>> responseMap = this.distributionUser.getFieldUserResponses();
			for (final Field field : this.form.getFields())
			{
				field.setResponseAnswers(responseMap.get(field.getId()));
			}
		}
		// Appends to showSections; the combined about-and-manager section then hides the separate
		// about and manager ones.
		final FormQuestionSectionsEnum[] allSections = FormQuestionSectionsEnum.values();
		for(FormQuestionSectionsEnum s : allSections)
		{
			final List<Field> sFields = this.form.getSectionFields(s.getId());
			if (sFields.size() > 0)
			{
				this.showSections.add(s);
			}
		}
		if (this.showSections.contains(FormQuestionSectionsEnum.ABOUT_AND_MANAGER))
		{
			this.showSections.remove(FormQuestionSectionsEnum.ABOUT_ONLY);
			this.showSections.remove(FormQuestionSectionsEnum.MANAGER_ONLY);
		}
		this.currentUser = this.userService.findByUsername(null, loggedInUser.getKey());
		boolean is360Review = "upraise_360_review".equals(form.getFormTemplate().getInternalName());
		setIs360Report(is360Review);
		if(is360Review)
		{
			// Manager status and the default avatar are loaded only for 360 reviews.
			userManager = formService.isUserManagerInDistribution(distributionUser.getDistribution().getId(),currentUser.getId());
			defaultAvatarUrl = this.avatarService.getAvatarURL(loggedInUser, (ApplicationUser) null, Avatar.Size.MEDIUM);
		}
		// HR sections stay only when the distribution user reports them visible to the current
		// user.
		if (!this.distributionUser.isSectionVisible(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), this.currentUser))
		{
			this.showSections.remove(FormQuestionSectionsEnum.HR_AND_MANAGER);
		}
		if (!this.distributionUser.isSectionVisible(FormQuestionSectionsEnum.HR_ONLY.getId(), this.currentUser))
		{
			this.showSections.remove(FormQuestionSectionsEnum.HR_ONLY);
		}
		// Other Settings tabs shown on the response page
		if(form.showObjectivesTab())
		{
			showOtherSettingsTabs.add(FormSettingsEnum.INCLUDE_OBJECTIVES);
		}
		if(form.showFeedbackTab())
		{
			showOtherSettingsTabs.add(FormSettingsEnum.SHOW_FEEDBACK_TAB);
		}
		if(form.showIssuesTab())
		{
			showOtherSettingsTabs.add(FormSettingsEnum.SHOW_ISSUES_TAB);
		}
		if(form.showNotesTab())
		{
			showOtherSettingsTabs.add(FormSettingsEnum.SHOW_NOTES_TAB);
		}
		// Actions come after the section list because the list is passed to the workflow; editable
		// sections come after actions because they depend on them.
		this.setActions(distributionUser, loggedInUser, this.showSections);
		this.editableSections = this.findEditableSections(this.actions,this.distributionUser);
		
		// expand the import objectives field into one field per imported objective
		try
		{
			// Per-audience field lists: the section at map key 1 feeds both the about and reviewer
			// lists, which also take keys 2 and 3 respectively; key 4 feeds remarks and key 5 HR.
			List<Field> aboutFields = new ArrayList<Field>();
			List<Field> reviewerFields = new ArrayList<Field>();
			List<Field> remarkFields = new ArrayList<Field>();
			List<Field> hrFields = new ArrayList<Field>();
		    for(FormQuestionSectionsEnum s : this.showSections)
		    {
		    	final List<Field> sFields = this.form.getSectionFields(s.getId());
			    if (sFields!=null && sFields.size() > 0)
			    {
			    	 if(s.equals(formQuestionSectionsEnumMap.get(1)))
					 {
						aboutFields.addAll(this.form.getSectionFields(s.getId()));
						reviewerFields.addAll(this.form.getSectionFields(s.getId()));
						aboutFields.addAll(this.form.getSectionFields(formQuestionSectionsEnumMap.get(2).getId()));
						reviewerFields.addAll(this.form.getSectionFields(formQuestionSectionsEnumMap.get(3).getId()));
					} else if(s.equals(formQuestionSectionsEnumMap.get(4)))
					 {
						remarkFields.addAll(this.form.getSectionFields(formQuestionSectionsEnumMap.get(4).getId()));
					} else if(s.equals(formQuestionSectionsEnumMap.get(2)))
					 {
						aboutFields.addAll(this.form.getSectionFields(s.getId()));
					} else if(s.equals(formQuestionSectionsEnumMap.get(3)))
					 {
						reviewerFields.addAll(this.form.getSectionFields(s.getId()));
					} else if(s.equals(formQuestionSectionsEnumMap.get(5)))
					 {
						hrFields.addAll(this.form.getSectionFields(s.getId()));
					}
			    }
			 }
		    // The ImportObjectives position is found in the about list and used to splice both the
		    // about and reviewer lists. The form's own list is then spliced where the original
		    // field sits. Each copy gets its objective loaded and shares the original field's
		    // answers.
		    if(this.showSections.contains(FormQuestionSectionsEnum.ABOUT_AND_MANAGER) && "raw_appraisal_template".equals(form.getFormTemplate().getInternalName()))
			{
				boolean isImportObjective = false;
				int index = 0;
				Field impObjField = null;
				for(Field field : aboutFields)
				{
					if("ImportObjectives".equals(field.getType()))
					{
						isImportObjective = true;
						impObjField = field;
						break;
					}
					index++;
				}
				if(isImportObjective && impObjField!=null)
				{
					List<Field> importObjFields = new ArrayList<Field>();
					if(this.distributionUser.getImportedObjectives()!=null)
					{
						for(ImportedObjective obj : this.distributionUser.getImportedObjectives())
						{
							Field field = new Field(impObjField);
							obj.setObjective(this.objectiveService.retrieveObjective((long)obj.getObjectiveId()));
							field.setImportedObjective(obj);
							JSONObject settingsJson = new JSONObject(field.getSettings());
							JSONObject settingsData = settingsJson.getJSONObject("en");
							settingsData.put("weightage", obj.getWeightage());
							settingsJson.put("en", settingsData);
							field.setSettings(settingsJson.toString());
							field.setResponseAnswers(impObjField.getResponseAnswers());
							importObjFields.add(field);
						}
					}
					aboutFields.remove(index);
					aboutFields.addAll(index, importObjFields);
					reviewerFields.remove(index);
					reviewerFields.addAll(index, importObjFields);
	
					int idx = form.getFields().indexOf(impObjField);
					if(idx != -1)
					{
						form.getFields().remove(idx);
						form.getFields().addAll(idx, importObjFields);
					}
					
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// date formats configured in JIRA
		dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
		datetimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
		
		// The hint is built only for the reviewed user or the reviewer, on raw appraisal forms
		// with a known status. Its text depends on the status and the workflow name: the
		// one-on-one workflow suppresses most hints, and the self/manager parallel workflow uses a
		// shared message.
		final boolean isTeamMember = distributionUser.getUser().getId().equals(currentUser.getId());
		final boolean isReviewer = distributionUser.getReviewer().getId().equals(currentUser.getId());
		this.informationMessage = "";
		
		if((isTeamMember || isReviewer)&& DistributionUserStatusEnum.getByStatus(distributionUser.getStatus()) != null && 
				form.getFormTemplate() != null && form.getFormTemplate().getInternalName().equals("raw_appraisal_template"))
		{
			// Message keys end in 'self' or 'reviewer' and take the other party's name; the
			// reviewed user sees the reviewer's name.
			String msgSuffix = (isTeamMember)? "self":"reviewer";
			String userName = (isTeamMember)? distributionUser.getReviewer().getFullName() : distributionUser.getUser().getFullName();
			switch(DistributionUserStatusEnum.getByStatus(distributionUser.getStatus()))
			{
				case DISTRIBUTION_RESPONSE_OPEN:
						if(this.form.getWorkflow().getName().equals("performance_review_self_manager_parallel")){
							informationMessage = i18n.getText("upraise.response.form.info.self.reviewer.must.shared");
						}
						else if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.not.started.for."+msgSuffix,userName);
						break;
				case DISTRIBUTION_RESPONSE_REOPEN:
						if(this.form.getWorkflow().getName().equals("performance_review_self_manager_parallel")){
							informationMessage = i18n.getText("upraise.response.form.info.self.reviewer.must.shared");
						}else if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.not.started.for."+msgSuffix,userName);
						break;
				case DISTRIBUTION_RESPONSE_ABOUT_DRAFT:
						if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.self.in.progress.for."+msgSuffix,userName);
						break;
				case DISTRIBUTION_RESPONSE_ABOUT_SHARED:
						if(this.form.getWorkflow().getName().equals("performance_review_self_manager_parallel")){
							informationMessage = i18n.getText("upraise.response.form.info.self.reviewer.must.shared");
						}else if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.self.shared.for."+msgSuffix,userName);
						break;
				case DISTRIBUTION_RESPONSE_REVIEWER_DRAFT:
						if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.reviewer.in.progress.for."+msgSuffix,userName);
						break;
				case DISTRIBUTION_RESPONSE_REVIEWER_SHARED:
						if(this.form.getWorkflow().getName().equals("performance_review_self_manager_parallel")){
							informationMessage = i18n.getText("upraise.response.form.info.self.reviewer.must.shared");
						}else if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.reviewer.shared.for."+msgSuffix,userName);
						break;
				case DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF:
						if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.self.signed.for."+msgSuffix,userName);
						break;
				case DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED:
						if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.self.reviewer.must.shared");
						break;
				case DISTRIBUTION_RESPONSE_REVIEWER_STARTED:
						if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.self.reviewer.must.shared");
						break;
				case DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF:
						if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.reviewer.shared.for."+msgSuffix,userName);
						break;
				// In the one-on-one workflow a submitted response shows the sign-off message;
				// otherwise it shows the shared message.
				case DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED:
						if(this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.one.on.one.sign.off",userName);
						else
							informationMessage = i18n.getText("upraise.response.form.info.self.reviewer.must.shared");
						break;
				case DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED:
						if(this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
							informationMessage = i18n.getText("upraise.response.form.info.one.on.one.sign.off",userName);
						else
							informationMessage = i18n.getText("upraise.response.form.info.self.reviewer.must.shared");
						break;
				case DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED:
					if(!this.form.getWorkflow().getName().equals("performance_review_one_on_one_discussions"))
						informationMessage = i18n.getText("upraise.response.form.info.self.reviewer.must.shared");
					break;
				// The import-objectives hint does not depend on the workflow name.
				case DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES:
						informationMessage = i18n.getText("upraise.response.form.info.import.objectives");
						break;
				default:
						informationMessage = "";
			}
			this.setInformationMessage(informationMessage);
		}
		
	}
	/**
	 * Renders the printable view of a response as JSON.
	 */
	public void doPrintForm()throws RenderingException, IOException {
		final ApplicationUser loggedInUser = this.getLoggedInUser();
		final JSONObject result = new JSONObject();
		final String dUserIdStr = this.getHttpRequest().getParameter("dUserId");
		try
		{
			// A blank id writes an empty JSON object.
			if (!StringUtils.isBlank(dUserIdStr))
			{
				final Long dUserId = NumberUtils.toLong(dUserIdStr);
				this.distributionUser = this.responseService.findDistributionUser(dUserId, loggedInUser.getKey(),true);
				// An unknown distribution user yields a 400 with the permission message.
				if (this.distributionUser == null)
				{
					this.getHttpResponse().setContentType("application/json");
					this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					result.put("errorMessages", this.i18n.getText("upraise.cant.view.form.distribution.responses.permission"));
				}
				else
				{
					// Runs first so that showSections, currentUser and userManager are filled for
					// the print template.
					this.formResponseHtml();
					final List<ActivityLog> activityLogs = this.responseService
							.getDistributionUserHistory(this.distributionUser.getId());
					for (final ActivityLog activity : activityLogs)
					{
						final UserDetails creatorDetails = this.userService.findJiraUser(loggedInUser.getKey(),
								activity.getCreator());
						activity.setCreatorDetails(creatorDetails);
						final String baseUrl = ComponentAccessor.getApplicationProperties()
								.getString("jira.baseurl");
						
						// For sharing-update entries, the message is a comma-separated list of
						// user ids or usernames. Numeric tokens are looked up by id and others by
						// username; unknown ones are dropped. Each user found becomes a profile
						// link with a URL-encoded username and HTML-escaped full name.
						if(activity.getActivity().equals("UpdatedSharing") && StringUtils.isNotBlank(activity.getMessage()))
						{
							final String[] users = activity.getMessage().split(",");
							String sharingUsers = "";
							for(String user : users)
							{
								User userD;
								if(NumberUtils.isNumber(user))
									userD = userService.findById(NumberUtils.toLong(user));
								else
									userD = userService.findByUsername(null, user);
								if(userD != null)
								{
									sharingUsers += "<a href='" + baseUrl
											+ "/secure/upraise/admin/URUserAction!UserProfile.jspa?name=" + URLEncoder.encode(userD.getUsername(), "UTF-8")
											+ "&tab=0' target='_top' class='upraise-username'>" + StringEscapeUtils.escapeHtml4(userD.getFullName()) + "</a>";
									 sharingUsers += ",";
								}
							}	
							activity.setMessage(StringUtils.removeEnd(sharingUsers, ","));
						}
					}
					final StringWriter resourcesWriter = new StringWriter();
					// The required web resources are written as markup into a string, which goes
					// into both the template context and the JSON reply.
					this.webResourceManager.requireResource(
							"lantetia-upraise:upraise-form-view-responses-resources", resourcesWriter);
					this.getHttpResponse().setContentType("application/json");
					final StringWriter writer = new StringWriter();
					final Map<String, Object> context = new HashMap<String, Object>();
					context.put("distributionUser", this.distributionUser);
					context.put("form", this.distributionUser.getDistribution().getForm());
					context.put("req", this.getHttpRequest());
					context.put("distributionUserStatusEnumMap", this.distributionUserStatusEnumMap);
					context.put("showSections", this.showSections);
					context.put("formQuestionSectionsEnumMap", this.formQuestionSectionsEnumMap);
					context.put("constants",Constants.getConstantsMap());
					context.put("print", true);
					context.put("resources", resourcesWriter.toString());
					context.put("activityLogs", activityLogs);
					context.put("currentUser", this.currentUser);
					context.put("userManager", userManager);
					context.put("util", new Util());
					context.put("jql-icon", Util.getJqlIcon());
					this.templateRenderer.render("/templates/upraise/form/printable_view.vm", context, writer);
					final String html = writer.toString();
					result.put("html", html);
					result.put("resources", resourcesWriter.toString());
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		this.getHttpResponse().getWriter().print(result.toString());
	}
	/**
	 * Renders the activity history of a distribution user as JSON.
	 */
	public void doDistributionUserHistory() throws RenderingException, IOException, JSONException {
		final ApplicationUser loggedInUser = this.getLoggedInUser();
		final JSONObject result = new JSONObject();
		final String dUserIdStr = this.getHttpRequest().getParameter("dUserId");
		final String reviewer = this.getHttpRequest().getParameter("reviewer");
		// anonymity is false unless the parameter is 'true'.
		final boolean anonymity = Boolean.valueOf(this.getHttpRequest().getParameter("anonymity"));
		this.getHttpResponse().setContentType("application/json");
		if(!StringUtils.isBlank(dUserIdStr))
		{
			final Long dUserId = NumberUtils.toLong(dUserIdStr);
			// A null lookup ends with a 400 before any history is read.
			final DistributionUser historyDistributionUser = this.responseService.findDistributionUser(dUserId, loggedInUser.getKey(), true);
			if (historyDistributionUser == null)
			{
				this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				result.put("errorMessages", this.i18n.getText("upraise.cant.view.form.distribution.responses.permission"));
				this.getHttpResponse().getWriter().print(result.toString());
				return;
			}
			final List<ActivityLog> list = this.responseService.getDistributionUserHistory(dUserId);
			for(final ActivityLog activity : list)
			{
				final UserDetails creatorDetails = this.userService.findJiraUser(loggedInUser.getKey(),
						activity.getCreator());
				activity.setCreatorDetails(creatorDetails);
				final String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
				// Same link rewriting as in doPrintForm: numeric tokens by id, others by username,
				// unknown users dropped.
				if(activity.getActivity().equals("UpdatedSharing") && StringUtils.isNotBlank(activity.getMessage()))
				{
					final String[] users = activity.getMessage().split(",");
					String sharingUsers = "";
					for(String user : users)
					{
						User userD;
						if(NumberUtils.isNumber(user))
							userD = userService.findById(NumberUtils.toLong(user));
						else
							userD = userService.findByUsername(null, user);
						if(userD != null)
						{
							sharingUsers += "<a href='" + baseUrl
									+ "/secure/upraise/admin/URUserAction!UserProfile.jspa?name=" + URLEncoder.encode(userD.getUsername(), "UTF-8")
									+ "&tab=0' target='_top' class='upraise-username'>" + StringEscapeUtils.escapeHtml4(userD.getFullName()) + "</a>";
							 sharingUsers += ",";
						}
					}	
					activity.setMessage(StringUtils.removeEnd(sharingUsers, ","));
				}
			}
			// reviewer and anonymity go to the template unchanged, which uses them to render the
			// history.
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("req", this.getHttpRequest());
			context.put("i18n", i18n);
			context.put("activityLogs", list);
			context.put("constants",Constants.getConstantsMap());
			context.put("reviewer", reviewer);
			context.put("isAnonymous", anonymity);
			context.put("distributionUserStatusEnumMap", this.distributionUserStatusEnumMap);
			final StringWriter writer = new StringWriter();
			this.templateRenderer.render("/templates/upraise/form/distribution_user_history.vm", context, writer);
			final String html = writer.toString();
			result.put("html", html);
		}
		// A blank id writes an empty JSON object.
		this.getHttpResponse().getWriter().print(result.toString());
	}
	public String getErrorMessage()
	{
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage= errorMessage;
	}
}
