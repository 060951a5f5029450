/*
 * Serves the continuous-feedback screens of a Jira add-on: the full feedback page, JSON fragments
 * for the filtered list, the profile list, feedback linked to an issue, objective or key result, a
 * per-user insight view, and an .xls export. Most handlers start with buildFilter, which turns
 * request parameters into a FeedbackSearchFilter and, when fromurl is "true", reconciles that
 * filter with the user's stored "INSIGHT_VIEW" default and saves it. Search results are enriched
 * through FeedbackHelper in setFeedbackInfo or setUserFeedbackDetails, placed in a context map and
 * rendered by TemplateRenderer from .vm templates. JSON handlers write their own response and
 * return null. doFeedbacks instead fills fields that the page template reads through the getters.
 */
package com.lantetia.upraise.jira.webwork.cf;

import com.lantetia.upraise.jira.helpers.feedback.FeedbackHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.ExportUtil;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.IssueFeedbacks;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFeedback;
import com.lantetia.upraise.vos.UserFeedbackResult;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields are filled by the do* handlers while a request runs and are read back through the
 * getters, so a handler that returns a view name must set what that view reads before it returns.
 */
public class URDashboardAction extends FeedbackBaseAction {

	private static final long serialVersionUID = -1430796855196186667L;
	private final FeedbackService feedbackService;
	private final FeedbackTagService feedbackTagService;
	private final UserService userService;
	private LabelService labelService;
	private SettingsService settingsService;
	private final LicenseChecker licenseChecker;
	/**
	 * Set to "feedbacks-team" by the insight view, taken from the request by the profile list, and
	 * set to "feedbacks-received" by doFeedbacks after rendering; the search filters themselves
	 * read searchBy from the request, not from this field.
	 */
	private String searchBy;
	private List<FeedbackTag> tags;
	private List<UserFeedback> userfeedbacks;
	private List<User> reporters;
	/**
	 * Holds the small avatar size as "WxH"; for a size of n pixels it becomes "nxn".
	 */
	private String SS_AVATAR_KEY;
	private String loggedInUsername;
	private List<FeedbackTag> externalTags;
	/**
	 * In doFeedbacks this is the sum of six counts from the statistics map.
	 */
	private int totalCount;
	private final TemplateRenderer templateRenderer;
	/**
	 * Pre-rendered list HTML; it is filled only by doFeedbacks, and the page view reads it through
	 * its getter.
	 */
	public String feedbackHtml;
	/**
	 * Pre-rendered filter panel HTML, written by doFeedbacks and doFilterFeedbacks from the same
	 * context as the list.
	 */
	public String filterHtml;
	private final I18nResolver i18n;
	/**
	 * Statistic name to count, as returned by getContinuousFeedbackStatistics; doFilterFeedbacks
	 * refreshes it on each call.
	 */
	private Map<String, Integer> stats;
	/**
	 * The list section the page opens on; it comes from the "active" parameter, or is
	 * "feedbacks-received" when that parameter is absent.
	 */
	public String active;
	private UserFeedbackResult userFeedbackResult;
	/**
	 * In doFeedbacks this holds the filter built from the request when fromurl is "true",
	 * otherwise the stored default; it stays null when neither exists.
	 */
	FeedbackSearchFilter filter;
	public UserFeedbackResult getUserFeedbackResult() {
		return userFeedbackResult;
	}

	public void setUserFeedbackResult(UserFeedbackResult userFeedbackResult) {
		this.userFeedbackResult = userFeedbackResult;
	}

	/**
	 * Usernames, each followed by a comma, for example "u1,u2,"; doFeedbacks fills it only when no
	 * stored filter with an id applies.
	 */
	private String receivers = "";
	private final FilterService filterService;
	/**
	 * True when a stored filter says myTeam "checked", or when the user has at least one reporter
	 * besides themselves.
	 */
	private Boolean isMyTeam = false;
	/**
	 * Set from the user record in createFeedbackContext before each search.
	 */
	private boolean superAdmin = false;
	/**
	 * Overwritten by every handler that loads the current user, so it always reflects the most
	 * recent lookup.
	 */
	private UserDetails loggedInUserDetails;
	
	private FeedbackHelper feedbackHelper;
	
	/**
	 * Parsed with Boolean.valueOf, so it is true only when the setting is "true", ignoring case.
	 */
	private boolean createFeedbackLabel;
	private List<Label> labels;
	/**
	 * Parsed with NumberUtils.toInt, so a missing or non-numeric setting gives 0.
	 */
	private int feedbackSharedWith;
	/**
	 * Always ends up as one of the three tab constants once doFeedbacks has validated the request
	 * value.
	 */
	public int tab;
	/**
	 * The current user's add-on record, loaded in doFeedbacks; it stays null until then.
	 */
	public User loggedIn;
	
	private static final Logger log = LoggerFactory.getLogger(URDashboardAction.class);

	/**
	 * All collaborators are passed in by the caller. The license checker is told about this action
	 * before any handler runs a license check.
	 */
	public URDashboardAction(FeedbackService feedbackService, I18nResolver i18n, FeedbackTagService feedbackTagService
			,UserService userService,LabelService labelService,SettingsService settingsService
			,LicenseChecker licenseChecker, TemplateRenderer templateRenderer,FilterService filterService
			,FeedbackHelper feedbackHelper) {
		this.feedbackService = feedbackService;
		this.feedbackTagService = feedbackTagService;
		this.userService = userService;
		this.labelService = labelService;
		this.settingsService = settingsService;
		this.licenseChecker = licenseChecker;
		// Hands this action to the license checker so the checks in the handlers work against it.
		this.licenseChecker.setAction(this);
		this.templateRenderer = templateRenderer;
		this.i18n = i18n;
		this.filterService = filterService;
		this.feedbackHelper = feedbackHelper;
	}

	public Boolean getIsMyTeam() {
		return isMyTeam;
	}

	public void setIsMyTeam(Boolean isMyTeam) {
		this.isMyTeam = isMyTeam;
	}

	public String getReceivers() {
		return receivers;
	}

	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}


	public boolean isSuperAdmin() {
		return superAdmin;
	}

	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}

	public String getSS_AVATAR_KEY() {
		return SS_AVATAR_KEY;
	}


	public void setSS_AVATAR_KEY(String sS_AVATAR_KEY) {
		SS_AVATAR_KEY = sS_AVATAR_KEY;
	}

	public List<UserFeedback> getUserfeedbacks() {
		return userfeedbacks;
	}

	public void setUserfeedbacks(List<UserFeedback> userfeedbacks) {
		this.userfeedbacks = userfeedbacks;
	}

	public List<FeedbackTag> getTags() {
		return tags;
	}

	public void setTags(List<FeedbackTag> tags) {
		this.tags = tags;
	}

	public List<FeedbackTag> getExternalTags() {
		return externalTags;
	}

	public void setExternalTags(List<FeedbackTag> externalTags) {
		this.externalTags = externalTags;
	}

	public String getSearchBy() {
		return searchBy;
	}

	public void setSearchBy(String searchBy) {
		this.searchBy = searchBy;
	}

	public List<User> getReporters() {
		return reporters;
	}

	public void setReporters(List<User> reporters) {
		this.reporters = reporters;
	}

	public String getLoggedInUsername() {
		return loggedInUsername;
	}

	public void setLoggedInUsername(String loggedInUsername) {
		this.loggedInUsername = loggedInUsername;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}


	public String getFeedbackHtml() {
		return feedbackHtml;
	}

	public void setFeedbackHtml(String feedbackHtml) {
		this.feedbackHtml = feedbackHtml;
	}

	public String getFilterHtml() {
		return filterHtml;
	}

	public void setFilterHtml(String filterHtml) {
		this.filterHtml = filterHtml;
	}

	public Map<String, Integer> getStats() {
		return stats;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public FeedbackSearchFilter getFilter() {
		return filter;
	}

	public void setFilter(FeedbackSearchFilter filter) {
		this.filter = filter;
	}

	public boolean isCreateFeedbackLabel() {
		return createFeedbackLabel;
	}

	public void setCreateFeedbackLabel(boolean createFeedbackLabel) {
		this.createFeedbackLabel = createFeedbackLabel;
	}
	
	public List<Label> getLabels() {
		return labels;
	}

	public void setLabels(List<Label> labels) {
		this.labels = labels;
	}
	
	public int getFeedbackSharedWith() {
		return feedbackSharedWith;
	}

	public void setFeedbackSharedWith(int feedbackSharedWith) {
		this.feedbackSharedWith = feedbackSharedWith;
	}
	
	public int getTab() {
		return tab;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}

	/**
	 * Returns the record loaded by doFeedbacks; other handlers use their own local copy and leave
	 * this field unchanged.
	 */
	@Override
	public User getLoggedIn() {
		return loggedIn;
	}

	@Override
	public void setLoggedIn(User loggedIn) {
		this.loggedIn = loggedIn;
	}

	
	/**
	 * JSON endpoint for the insight view. It builds a filter from the request with five rows per
	 * page, removes blank and duplicate receivers and creators, fetches grouped feedback per user,
	 * enriches it, and renders insight_view_details.vm. The HTML goes out together with the filter
	 * state and the validated tab. Any exception becomes a 400 response with an error message and
	 * a stack trace.
	 */
	public String doInsightViewDetails() throws Exception{
			try {
				this.getHttpResponse().setContentType("application/json");

				JSONObject result = new JSONObject();
				// Only sets the field for the getters; buildFilter still takes searchBy from the
				// request parameter.
				this.setSearchBy("feedbacks-team");
				FeedbackSearchFilter feedbackSearchFilter = buildFilter(this.getHttpRequest());
				// Replaces any pageSize the request asked for, so this view always pages five
				// users at a time.
				feedbackSearchFilter.setPageSize(5);
				String isAllReceiverStr = this.getHttpRequest().getParameter("isAllReceiver");
				String isAllCreatorStr = this.getHttpRequest().getParameter("isAllCreator");

				Set<String> receiversSet = new HashSet<>();
				// The raw arrays are kept before de-duplication because the JSON reply later
				// echoes them back as they arrived.
				String receiversList[] = feedbackSearchFilter.getReceivers();

				ApplicationUser loggedInAppUser = this.getLoggedInUser();
				// May be null when the user has no add-on record; the reporters block and the tab
				// check below depend on this value.
				User loggedUser = this.userService.findByUsername(null,loggedInAppUser.getKey());
				loggedInUserDetails = this.userService.findJiraUser(loggedInAppUser,loggedInAppUser.getKey());

				// Blank names are dropped and duplicates are merged through a HashSet, so
				// ["u1","","u1"] becomes "u1"; the order of names is not preserved.
				if(feedbackSearchFilter.getReceivers()!=null && feedbackSearchFilter.getReceivers().length>0){
					for (String user : feedbackSearchFilter.getReceivers()) {
		              if (!StringUtils.isBlank(user)){
		            	  receiversSet.add(user); 
					  }
				    }
					
					String receiversStr = StringUtils.join(receiversSet, ",");
					feedbackSearchFilter.setReceivers(receiversStr);
				}

				Set<String> creatorsSet = new HashSet<>();
				String creatorsList[] = feedbackSearchFilter.getCreators();
				
				// Creators get the same blank and duplicate removal as receivers.
				if(creatorsList!=null && creatorsList.length>0){
					for (String user : feedbackSearchFilter.getCreators()) {
			              if (!StringUtils.isBlank(user)){
			            	  creatorsSet.add(user); 
						  }
			        }

					String creatorsStr = StringUtils.join(creatorsSet, ",");
					feedbackSearchFilter.setCreators(creatorsStr);
				}

				boolean isAllReceiver = false;
				// Boolean.parseBoolean accepts only "true", ignoring case, so "yes" or "1" leave
				// the flag false.
				if (!StringUtils.isBlank(isAllReceiverStr)) {
					isAllReceiver = Boolean.parseBoolean(isAllReceiverStr);
					

				}
				// The filter is touched only when the flag is true, so a false value leaves the
				// filter's own default in place.
				if (isAllReceiver) {

					feedbackSearchFilter.setAllReceivers(isAllReceiver);

				}

				boolean isAllCreator = false;
				if (!StringUtils.isBlank(isAllCreatorStr)) {
					isAllCreator = Boolean.parseBoolean(isAllCreatorStr);
					

				}
				if (isAllCreator) {

					feedbackSearchFilter.setAllCreators(isAllCreator);

				}

				// The time zone and date pattern are set on the action before rendering so dates
				// in the output follow the viewer's zone, for example "05/Mar/21 3:07 PM".
				this.setTz(loggedInUserDetails.getTimeZone());
				this.setDatePattern("dd/MMM/yy h:mm a");
				userFeedbackResult = feedbackService.getInsightViewDetails(null,loggedInAppUser.getKey(),feedbackSearchFilter);
				userfeedbacks = userFeedbackResult.getUserFeedbacks();
				// Passes true so the messages are converted for HTML display, unlike the export,
				// which passes false.
				setUserFeedbackDetails(userfeedbacks,true);
				this.setUserfeedbacks(userfeedbacks);

				// Rebuilt from the raw arrays with a trailing comma after each entry, so
				// ["u1","u1"] gives "u1,u1,"; this local hides the receivers field.
				String receivers = "";
				String creators = "";

				if(receiversList!=null && receiversList.length>0){
					for (int i = 0; i < receiversList.length; i++) {
						receivers += receiversList[i] + ",";
					}
				}

				// Counts the raw entries, including blanks and duplicates, so ["u1",""] gives
				// totalCreators 2.
				int creatorCount = 0;
				if(creatorsList!=null && creatorsList.length>0){
					for (int i = 0; i < creatorsList.length; i++) {
						creators += creatorsList[i] + ",";
						creatorCount+=1;
					}	
				}

				List<FeedbackTag> allTags = feedbackTagService.findAll(null);

				int smallSize = Avatar.Size.SMALL.getPixels();
				
				this.setSS_AVATAR_KEY(smallSize+"x"+smallSize); 

				
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("req", this.getHttpRequest());
				context.put("i18n", i18n);
				context.put("userFeedbackResult", userFeedbackResult);
				context.put("userfeedbacks", userfeedbacks);
				context.put("constants", Constants.getConstantsMap());
				context.put("SS_AVATAR_KEY", smallSize+"x"+smallSize);
				context.put("receivers", receivers);
				context.put("allTags", allTags);
				context.put("loggedIn", loggedUser);
				context.put("loggedInUserDetails", loggedInUserDetails);
				context.put("searchBy", "feedbacks-team");
				
				// Pads the tags to the next multiple of four: 6 tags gives 6 % 4 = 2, so emptyTags
				// has length 2 and there are 8 slots in all. When the count is already a multiple
				// of four, no key is added.
				if(allTags.size()%4>0){
					int size = allTags.size()%4;
					int emptyTags[] = new int[4-size];
					context.put("emptyTags", emptyTags);
				}

				// The user is inserted at index 0 so they come first in the reporters list. If the
				// record is missing, the reporters field keeps whatever value it had.
				if(loggedUser!=null){
					reporters = userService.findAllReporters(loggedUser);
					reporters.add(0,loggedUser);
				}


				

				// Render from the template
				StringWriter htmlWriter = new StringWriter();
				templateRenderer.render("/templates/upraise/cf/insight_view_details.vm", context, htmlWriter);

				result.put("html", htmlWriter.toString());
				result.put("totalReceivers",userFeedbackResult.getTotalRows());
				result.put("receivers", receivers);
				result.put("filter_id", feedbackSearchFilter.getFilter_id());
				result.put("creators", creators);
				result.put("isAllReceiver", isAllReceiver);
				result.put("isAllCreator", isAllCreator);
				result.put("loggedInUsername", loggedInUserDetails.getKey());
				result.put("reporters", reporters);
				result.put("totalCreators", creatorCount);
				
				// A tab outside the three known constants falls back to the My Feedback tab, and
				// so does the manage tab for a user without manage permission. A non-numeric value
				// throws NumberFormatException, which the catch below turns into a 400 response.
				Integer tab = Constants.TAB_MY_FEEDBACK;
				if(this.getHttpRequest().getParameter("tab") != null){
					tab = Integer.parseInt(this.getHttpRequest().getParameter("tab"));
					if(tab != Constants.TAB_MY_FEEDBACK && tab != Constants.TAB_INSIGHT_VIEW && tab != Constants.TAB_FEEDBACK_MANAGE)
						tab = Constants.TAB_MY_FEEDBACK;
					else if(tab == Constants.TAB_FEEDBACK_MANAGE && !FeedbackPermission.hasManageFeedback(loggedUser))
						tab = Constants.TAB_MY_FEEDBACK;
				}
				
				result.put("tab",tab);

				this.getHttpResponse().getWriter().print(result.toString());
				
			} catch (Exception e) {
				log.error("Exception in doInsightViewDetails()", e);

				JSONObject error = new JSONObject();
				error.put("errorMessages", "Exception in doInsightViewDetails()");
				error.put("stackTrace", Util.getStackTraceString(e));
				this.getHttpResponse().setStatus(400);
				this.getHttpResponse().getWriter().print(error.toString());
			}
			// Returns null because the response body has already been written.
			return null;
	}

	/**
	 * Reads the shared search parameters and hands them to Util.buildFilter. When fromurl is
	 * "true", the result may instead be replaced by stored JSON, and the user's default
	 * "INSIGHT_VIEW" filter is created or updated so that it matches what is in use. JSON errors
	 * are only logged, and the filter built so far is returned.
	 */
	private FeedbackSearchFilter buildFilter(final HttpServletRequest request) {

		final String filterSearchBy = request.getParameter("searchBy");
		final String pageStr = request.getParameter("page");
		final String pageSizeStr = request.getParameter("pageSize");
		final String sortBy = request.getParameter("sortBy");
		final String sortOrder = request.getParameter("sortOrder");
		final String receiverCsv = request.getParameter("receiver");
		final String creatorCsv = request.getParameter("creator");
		final String sharedWithCsv = request.getParameter("sharedWith");
		final String resourceIdCsv = request.getParameter("resourceId");
		final String[] selTags = request.getParameterValues("feedbackTag");
		final String fromDateStr = request.getParameter("dateFrom");
		final String toDateStr = request.getParameter("dateTo");
		final String[] reqTypes = request.getParameterValues("reqType");
		final String isSuperAdminView = request.getParameter("isSuperAdminView");
		// Read from the action's own request rather than the request argument; every caller in
		// this class passes that same request.
		final String labels = this.getHttpRequest().getParameter("labels");
		
		FeedbackSearchFilter searchFilter = Util.buildFilter(filterSearchBy, pageStr, pageSizeStr, sortBy, sortOrder, receiverCsv,
				creatorCsv, sharedWithCsv, selTags, resourceIdCsv, fromDateStr, toDateStr, reqTypes);
		
		// Boolean.valueOf on a missing parameter gives false.
		searchFilter.setSuperAdminView(Boolean.valueOf(isSuperAdminView));
		
		if(labels!=null && labels.length()>0){
			searchFilter.setLables(labels);
		}

	    ApplicationUser loggedInUser = this.getLoggedInUser();
		ObjectMapper mapper = new ObjectMapper();
		try {
		      String fromurl = request.getParameter("fromurl");
		      if("true".equals(fromurl)){

		        String myTeam = request.getParameter("myTeam");
		        // Only the exact value "on" maps to "checked"; anything else, including absence,
		        // maps to "unchecked".
		        searchFilter.setMyTeam("on".equals(myTeam) ? "checked" : "unchecked");
		        String filter = request.getParameter("filter");
		        // A missing or non-numeric value defaults to 90.
		        int quick_date_filter = NumberUtils.toInt(request.getParameter("quick_date_filter"),90);
		        searchFilter.setQuick_date_filter(quick_date_filter);

		        int filter_id = 0;
		        // A missing or non-numeric filterId leaves filter_id at 0, which can never equal a
		        // stored filter's id.
		        try {
		          filter_id = Integer.parseInt(request.getParameter("filterId"));
				} catch (NumberFormatException e) {}

		        StoredFilter storedFilter = filterService.getDefaultFilter(loggedInUser.getKey(), "INSIGHT_VIEW");

		        String jsonInString = "";

		        // With filter=true the request parameters win and the built filter is serialized
		        // as-is. Otherwise the JSON comes from the filter named by filterId, then from the
		        // default filter, and finally from the built filter if both are blank. The filter
		        // is then rebuilt from that JSON, so the request values set above are replaced by
		        // the stored ones.
		        if("true".equals(filter)){
		          jsonInString = mapper.writeValueAsString(searchFilter);
		        }else{
		          StoredFilter storedFilter2 = filterService.findById(filter_id);

		          if(storedFilter2!=null){
		                jsonInString = storedFilter2.getFilterJson();
		          }else{
		                if(storedFilter!=null){
		                    jsonInString = storedFilter.getFilterJson();
		                  }
		          }
		          if(StringUtils.isBlank(jsonInString)){
		            jsonInString = mapper.writeValueAsString(searchFilter);
		          }
		          searchFilter = mapper.readValue(jsonInString,FeedbackSearchFilter.class);
		        }


		        // The default filter is rewritten with the JSON in use, keeping its id. It is
		        // written only when the rebuilt object differs from the stored one or when the
		        // request named a different filter id; this avoids a write on every unchanged
		        // request.
		        if(storedFilter!=null){
		            StoredFilter sf = new StoredFilter(storedFilter.getId(),loggedInUser.getKey(),5, jsonInString,"INSIGHT_VIEW","INSIGHT_VIEW");
		                sf.setDefaultFilter(true);
		                if(!storedFilter.equals(sf) || storedFilter.getId()!=filter_id){
		                  storedFilter= filterService.updateStoredFilter(sf);      
		                }
		        }else{
		            // With no default yet, a new default filter is created from the current JSON.
		            storedFilter= new StoredFilter(null,loggedInUser.getKey(),5, jsonInString,"INSIGHT_VIEW","INSIGHT_VIEW");
		            storedFilter.setDefaultFilter(true);
		            storedFilter = filterService.createStoredFilter(storedFilter);
		        }
		        // Tells the client which stored filter now holds this state.
		        searchFilter.setFilter_id(storedFilter.getId());
		      }

		    } catch (JsonGenerationException e) {
		        log.error("JsonGenerationException in buildFilter",e);
		    } catch (JsonMappingException e) {
		        log.error("JsonMappingException in buildFilter",e);
		    } catch (IOException e) {
		        log.error("IOException in buildFilter",e);
		    }

		return searchFilter;
	}
	
	/**
	 * Renders the full feedback page. After the license and permission checks, it sums the
	 * statistics, renders the filter panel and the list into fields, restores the filter, and
	 * works out the team receivers, the label settings and the tab. It returns the "feedbacks"
	 * view, or "unauthoriseduser" when the permission check fails.
	 */
	public String doFeedbacks() throws Exception {	    
	    // On an invalid license the checker redirects the response, and null stops further
	    // processing.
	    if (!this.licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
	      return null;
	    }
	    
	    JSONObject result = new JSONObject();
	    ApplicationUser loggedInAppUser = this.getLoggedInUser();
	    loggedIn = this.userService.findByUsername(null,loggedInAppUser.getKey());
	    
	    if(!FeedbackPermission.hasShowFeedbackMenu(loggedIn))
	    	return "unauthoriseduser";
	    
	    this.setPage("feedbacks");
		try {

			// Each stats.get value is unboxed, so a missing key throws NullPointerException; the
			// catch below only logs it, and the view still returns with the fields set so far.
			int totalCount = 0;
			stats = this.feedbackService.getContinuousFeedbackStatistics();
			totalCount += stats.get("feedbacksGivenCount");
			totalCount += stats.get("feedbacksReceivedCount");
			totalCount += stats.get("feedbackRequestsReceivedCount");
			totalCount += stats.get("feedbacksSharedCount");
			totalCount += stats.get("feedbackRequestsSentCount");
			totalCount += stats.get("personalNotesCount");
			this.setTotalCount(totalCount);

			// One context feeds both templates, so the filter panel and the list reflect the same
			// search.
			Map<String, Object> context = createFeedbackContext(this.getHttpRequest());

			// Render from the template
			StringWriter writer = new StringWriter();
			StringWriter filterWriter = new StringWriter();
			templateRenderer.render("/templates/upraise/cf/feedback_view_filter.vm", context, filterWriter);
			this.filterHtml = filterWriter.toString();
			
			templateRenderer.render("/templates/upraise/cf/feedback_view.vm", context, writer);
			// Set after rendering, so it affects only the page view, not the two templates just
			// rendered.
			this.setSearchBy("feedbacks-received");
			this.feedbackHtml = writer.toString();
			
			if(this.getHttpRequest().getParameter("active") != null)
				this.active = this.getHttpRequest().getParameter("active");
			else
				this.active= "feedbacks-received";
			
			List<User> reporters = null; 
			if(loggedIn!=null){
				reporters = this.userService.findAllReporters(loggedIn);
				reporters.add(0,loggedIn);
			}

			this.loggedInUsername = loggedInAppUser.getKey();
			this.tags = this.feedbackTagService.findAll(null);
			this.reporters = reporters;
			
			
		    // A URL-driven load goes through buildFilter, which also saves the default; otherwise
		    // the stored default is read as-is and its id copied in.
		    String fromurl = this.getHttpRequest().getParameter("fromurl");

		    if("true".equals(fromurl)){
			       this.filter = this.buildFilter(this.getHttpRequest());
			  }else{
				    StoredFilter storedFilter = filterService.getDefaultFilter(loggedInAppUser.getKey(),"INSIGHT_VIEW");

			        if(storedFilter!=null){
			          ObjectMapper mapper = new ObjectMapper();
			          this.filter = mapper.readValue(storedFilter.getFilterJson(),FeedbackSearchFilter.class);	
			          this.filter.setFilter_id(storedFilter.getId());
			        }

			    }

			// A restored filter with a non-zero id takes its team flag from the stored myTeam
			// value. Without one, the receivers become every reporter's username plus a comma, for
			// example "me,r1,r2,". The team flag is set when there is anyone besides the user,
			// meaning size greater than 1.
			if(filter!=null && filter.getFilter_id()!=0){
				if("checked".equalsIgnoreCase(filter.getMyTeam())){
					this.isMyTeam = true;
				}
			}else{
				

				String receivers = "";

				if(reporters!=null){
					for (User user : reporters) {
			            receivers+=user.getUsername()+",";
			        }
					if(reporters.size()>1)
						this.isMyTeam = true;
				}
				this.receivers = receivers; 	
				
			}
			
			this.createFeedbackLabel = Boolean.valueOf(this.settingsService.get("create_feedback_label"));
		    this.labels = this.labelService.getAll(Constants.LABEL_FOR_FEEDBACK);
		    this.feedbackSharedWith = NumberUtils.toInt(this.settingsService.get("feedback_default_visibility"));
		    
		    // Same tab validation as in the insight view; here a NumberFormatException is only
		    // logged by the catch.
		    this.tab = Constants.TAB_MY_FEEDBACK;
			if(this.getHttpRequest().getParameter("tab") != null){
				this.tab = Integer.parseInt(this.getHttpRequest().getParameter("tab"));
				if(this.tab != Constants.TAB_MY_FEEDBACK && this.tab != Constants.TAB_INSIGHT_VIEW && this.tab != Constants.TAB_FEEDBACK_MANAGE)
					this.tab = Constants.TAB_MY_FEEDBACK;
				else if(this.tab == Constants.TAB_FEEDBACK_MANAGE && !FeedbackPermission.hasManageFeedback(loggedIn))
					this.tab = Constants.TAB_MY_FEEDBACK;
			}

			// Writes the empty JSON object "{}" to the response before the view is returned.
			this.getHttpResponse().getWriter().print(result.toString());
			
		} catch (Exception e) {
			log.error("Exception in doFeedbacks()", e);
		}
		
		return "feedbacks";
	  }

	/**
	 * JSON endpoint that re-renders both the filter panel and the list for the current request
	 * parameters. It also returns the unfiltered and filtered counts and fresh statistics so the
	 * page can update its counters. It returns null because it writes the response itself.
	 */
	public String doFilterFeedbacks() throws Exception {

		if (!this.licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
			return null;
		}

		this.getHttpResponse().setContentType("application/json");

		String feedbacksHtml = "";
		JSONObject result = new JSONObject();

		try {
			Map<String, Object> context = createFeedbackContext(this.getHttpRequest());
			
			// Render from the template
			StringWriter writer = new StringWriter();
			StringWriter filterWriter = new StringWriter();
			templateRenderer.render("/templates/upraise/cf/feedback_view_filter.vm", context, filterWriter);
			this.filterHtml = filterWriter.toString();
			
			templateRenderer.render("/templates/upraise/cf/feedback_view.vm", context, writer);
			feedbacksHtml = writer.toString();
			
			//To show updated data for count
			result.put("totalResult", context.get("totalResult"));
			result.put("filteredResult", context.get("filteredResult"));
			this.stats = this.feedbackService.getContinuousFeedbackStatistics();
			// The cast makes put store the map as an Object value.
			result.put("stats", (Object) this.stats);
			
			result.put("filter", this.filterHtml);
			result.put("feedbacks", feedbacksHtml);

		} catch (RenderingException e) {
			log.error("RenderingException in doFilterFeedbacks()", e);
			this.getHttpResponse().setStatus(400);
		} catch (IOException e) {
			log.error("IOException in doFilterFeedbacks()", e);
			this.getHttpResponse().setStatus(400);
		} catch (JSONException e) {
			log.error("JSONException in doFilterFeedbacks()", e);
			this.getHttpResponse().setStatus(400);
		}
		this.getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * JSON endpoint for the feedback list on a user profile page. It shows five items per page for
	 * the user named in the "name" parameter, and renders the list plus a paginator.
	 */
	public String doProfileFeedbacks() throws Exception {

		if (!this.licenseChecker.checkValidLicenseAndRedirect(this.getHttpResponse())) {
			return null;
		}

		this.getHttpResponse().setContentType("application/json");

		String feedbacksHtml = "";
		JSONObject result = new JSONObject();
		 
		try {
			Map<String, Object> context = new HashMap<String, Object>();
			ApplicationUser user = this.getLoggedInUser();
			// A local variable that hides the loggedIn field, which this handler leaves unchanged.
			User loggedIn = userService.findByUsername(null,user.getKey());
			loggedInUserDetails = this.userService.findJiraUser(user, user.getKey());
			
			String username = this.getHttpRequest().getParameter("name");

			
			// Defaults to "feedbacks-received" when the request does not say which list to show.
			if (this.getHttpRequest().getParameter("searchBy") != null)
				this.searchBy = this.getHttpRequest().getParameter("searchBy");
			else
				this.searchBy = "feedbacks-received";

			FeedbackSearchFilter filter = buildFilter(this.getHttpRequest());
			
			//this filter for feedback from profile page
			filter.setNotFromProfile(false);
			filter.setPageSize(5);
				
			// Narrows the search to the profile owner named by the "name" parameter.
			filter.setFeedbackForUser(username);

			FeedbackSearchResults results = this.feedbackService.searchFeedback(filter);

			setFeedbackInfo(results);

			context.put("feedbacks", results.getFeedbacks());
			context.put("results", results);
			context.put("totalResult", results.getTotalRows());
			context.put("req", this.getHttpRequest());
			context.put("userId", user.getKey());
			context.put("constants", Constants.getConstantsMap());
			context.put("searchBy", this.searchBy);
			context.put("loggedIn", loggedIn);
			context.put("loggedInUserDetails", loggedInUserDetails);
			int smallSize = Avatar.Size.SMALL.getPixels();
			context.put("SS_AVATAR_KEY", smallSize+"x"+smallSize);
			context.put("noResultsMsgWithHtml", i18n.getText("upraise.no.records.available"));

			// Render from the template
			StringWriter writer = new StringWriter();
			templateRenderer.render("/templates/upraise/cf/profile_feedback_view.vm", context, writer);
			feedbacksHtml = writer.toString();
			// Added only after the list is rendered, so only the paginator template sees
			// entityPrefix.
			context.put("entityPrefix", i18n.getText("upraise.feedback"));
			
			StringWriter writer1 = new StringWriter();
			templateRenderer.render("/templates/upraise/common/profile_paginator.vm", context, writer1);
			String paginatorHtml = writer1.toString();
			result.put("paginatorHtml", paginatorHtml);
			
			result.put("totalResult", context.get("totalResult"));
			result.put("feedbacks", feedbacksHtml);

		} catch (RenderingException e) {
			log.error("RenderingException in doProfileFeedbacks()", e);
			this.getHttpResponse().setStatus(400);
		} catch (IOException e) {
			log.error("IOException in doProfileFeedbacks()", e);
			this.getHttpResponse().setStatus(400);
		} catch (JSONException e) {
			log.error("JSONException in doProfileFeedbacks()", e);
			this.getHttpResponse().setStatus(400);
		} catch (Exception e) {
			log.error("Exception in doProfileFeedbacks()", e);
			this.getHttpResponse().setStatus(400);
		}
		this.getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Enriches both parts of a search result through the helper: user details, tagged messages and
	 * linked resources. A null or empty list is skipped. Both the feedback list and the feedback
	 * request list go through the same three helper steps.
	 */
	private void setFeedbackInfo(FeedbackSearchResults results) {
		
		
		if (results.getFeedbacks() != null && results.getFeedbacks().size() > 0) {
			feedbackHelper.setFeedbackUserDetails(true, true, results.getFeedbacks());
			feedbackHelper.setTaggedFeedbackMessages(true, true, results.getFeedbacks());
			feedbackHelper.setResourceObject(results.getFeedbacks());
		}
		
		if (results.getFeedbackRequests() != null && results.getFeedbackRequests().size() > 0) {
			feedbackHelper.setFeedbackRequestUserDetails(true, true, results.getFeedbackRequests());
			feedbackHelper.setTaggedFeedbackRequestMessages(true, true, results.getFeedbackRequests());
			feedbackHelper.setRequestResourceObject(results.getFeedbackRequests());
		}

	}

	/**
	 * Builds the template context shared by doFeedbacks and doFilterFeedbacks. As side effects it
	 * sets superAdmin and loggedInUserDetails. It searches with 20 rows per page, counts the
	 * unfiltered total separately, and wraps any search failure in a RuntimeException.
	 */
	Map<String, Object> createFeedbackContext(final HttpServletRequest request) {

		Map<String, Object> context = new HashMap<String, Object>();

		ApplicationUser user = this.getLoggedInUser();
		User loggedInUser = userService.findByUsername(null,user.getKey());
		loggedInUserDetails = this.userService.findJiraUser(user, user.getKey());
		this.setSuperAdmin(loggedInUser.isSuperAdmin());
		
	    FeedbackSearchFilter filter = buildFilter(this.getHttpRequest());
	    long filteredResult = 0;
		String searchBy;
		// "active" takes precedence over "searchBy": active=X with searchBy=Y gives X. With
		// neither present the value is "feedbacks-received".
		if (this.getHttpRequest().getParameter("active") != null)
			searchBy = this.getHttpRequest().getParameter("active");
		else if (this.getHttpRequest().getParameter("searchBy") != null)
			searchBy = this.getHttpRequest().getParameter("searchBy");
		else
			searchBy = "feedbacks-received";
		try {

			
			filter.setSearchBy(searchBy);
			filter.setPageSize(20);
			String labels = this.getHttpRequest().getParameter("labels");
			
			if(labels!=null && labels.length()>0){
				filter.setLables(labels);
			}

			FeedbackSearchResults results = this.feedbackService.searchFeedback(filter);
			int totalResult = 0;
			// The count filter carries only searchBy and the super-admin flag, so totalResult is
			// the size of the whole list. filteredResult is the number of matches for the request,
			// for example 40 and 7.
			FeedbackSearchFilter countFilter =  new FeedbackSearchFilter(searchBy);
			countFilter.setSuperAdminView(filter.isSuperAdminView());
			totalResult =  this.feedbackService.searchFeedbackCount(countFilter);
			setFeedbackInfo(results);
			// The row count is narrowed to int, then widened back into the long local.
			filteredResult = results.getTotalRows().intValue();
			context.put("results", results);
			context.put("feedbacks", results.getFeedbacks());
			context.put("totalResult", totalResult);
			context.put("filteredResult", filteredResult);
			context.put("req", this.getHttpRequest());
			context.put("userId", user.getKey());
			context.put("constants", Constants.getConstantsMap());
			context.put("searchBy", searchBy);
			context.put("isSuperAdmin", loggedInUser.isSuperAdmin());
			context.put("loggedIn", loggedInUser);
			context.put("loggedInUserDetails", loggedInUserDetails);
			context.put("dummyFeedbackObj", new Feedback());
			List<FeedbackTag> feedbackTags = this.feedbackTagService.findAll(null);
			context.put("allTags", feedbackTags);
			context.put("active", this.getHttpRequest().getParameter("active"));
			int smallSize = Avatar.Size.SMALL.getPixels();
			context.put("SS_AVATAR_KEY", smallSize+"x"+smallSize);

		} catch (Exception e) {
			log.error("Exception in search feedback", e);
			throw new RuntimeException(e);
		} 

		return context;
	}

	/**
	 * JSON endpoint that renders the feedback and the feedback requests attached to one resource.
	 * It needs both resourceType and resourceId, and answers 400 with a localized message when
	 * either is blank or when the search fails.
	 */
	public String doLinkedFeedbacks() throws Exception {
	    
	    JSONObject result = new JSONObject();
	    this.getHttpResponse().setContentType("application/json");
	    // Unlike the page handlers, this check writes a JSON error instead of redirecting, since
	    // the caller expects JSON.
	    if (!this.licenseChecker.checkValidLicenseSetJsonError(this.getHttpResponse())) {
	      return null;
	    }
	    
	    String resourceType = this.getHttpRequest().getParameter("resourceType");
	    String resourceId = this.getHttpRequest().getParameter("resourceId");
	    
	    if (!StringUtils.isBlank(resourceId) && !StringUtils.isBlank(resourceType)) {
	      try {
	        ApplicationUser loggedInAppUser = this.getLoggedInUser();
		    User loggedIn = userService.findByUsername(null,loggedInAppUser.getKey());
		    loggedInUserDetails = this.userService.findJiraUser(loggedInAppUser, loggedInAppUser.getKey());
	        // The filter is created with the "linked-feedbacks" search and the resource id; the
	        // resource type is then set separately.
	        FeedbackSearchFilter filter = new FeedbackSearchFilter("linked-feedbacks",true, "MODIFIED", "DESC",null,null,resourceId,null,null, null, null);
	        filter.setResourceType(resourceType);
	        
	        FeedbackSearchResults feedbacks = this.feedbackService.searchFeedback(filter);
	        setFeedbackInfo(feedbacks);
	        
	        // The same filter object is reused, with only searchBy changed, so the requests are
	        // searched with the same resource, type and sort.
	        filter.setSearchBy("feedbacks-requests");
	        FeedbackSearchResults feedbackRequests = this.feedbackService.searchFeedback(filter);
	        setFeedbackInfo(feedbackRequests);
	        
	        // The feedback list and the whole request result are passed in; the first argument is
	        // null.
	        IssueFeedbacks results = new IssueFeedbacks(null, feedbacks.getFeedbacks(), feedbackRequests);

	        Map<String, Object> context = new HashMap<String, Object>();
	        context.put("results", results);
	        context.put("req", this.getHttpRequest());
	        context.put("userId", loggedInAppUser.getKey());
			context.put("loggedInUserDetails", loggedInUserDetails);
			context.put("loggedIn", loggedIn);
	        context.put("searchBy", "feedbacks-shared");
	        context.put("constants", this.getConstants());
	        context.put("dummyFeedbackObj", new Feedback());
	        context.put("resourceType", resourceType);

	        // Render from the template
	        StringWriter writer = new StringWriter();
	        templateRenderer.render("/templates/upraise/common/linked_feedbacks.vm", context, writer);

	        result.put("html", writer.toString());
	      } catch (Exception e) {
	        log.error("Exception in doLinkedFeedbacks ", e);

	        

	        result.put("errorMessage", i18n.getText("upraise.feedback.error.while.finding.linked.feedbacks"));
	        result.put("stackTrace", Util.getStackTraceString(e));
	        this.getHttpResponse().setStatus(400);
	        this.getHttpResponse().getWriter().print(result.toString());
	        return null;
	      }
	    } else {
	      result.put("errorMessage", i18n.getText("upraise.feedback.invalid.input.text"));
	      this.getHttpResponse().setStatus(400);
	      this.getHttpResponse().getWriter().print(result.toString());
	      return null;
	    }
	    
	    // Reached only on success; both error branches print their own body and return early.
	    this.getHttpResponse().getWriter().print(result.toString());
	    return null;
	  }
	
	/**
	 * Works in two passes over the rows. The first pass starts a name set with each row's
	 * username, hands that set and each non-empty list to setUsers, and converts messages and
	 * resources. Then one findJiraUsers call resolves the whole set, and the second pass attaches
	 * each row's own user and applies the resolved map to each list. The map must be complete
	 * before the second pass.
	 */
	private void setUserFeedbackDetails(List<UserFeedback> userFeedbacksList,boolean covertMsgHtml) {

		ApplicationUser loggedInAppUser = this.getLoggedInUser();
		
		Set<String> users = new HashSet<String>();
	    // The order of lists here (manager, regular, personal notes, external) does not matter,
	    // because only the shared set passes between them.
	    for (UserFeedback userFeedback : userFeedbacksList) {
	      users.add(userFeedback.getUsername());

	      if (userFeedback.getManagerFeedbacks().size() > 0) {
	    	feedbackHelper.setUsers(true, true, userFeedback.getManagerFeedbacks(), users);
	    	feedbackHelper.setTaggedFeedbackMessages(covertMsgHtml, true, userFeedback.getManagerFeedbacks());
	    	feedbackHelper.setResourceObject(userFeedback.getManagerFeedbacks());
	        

	      }

	      if (userFeedback.getFeedbacks().size() > 0) {
		    feedbackHelper.setUsers(true, true, userFeedback.getFeedbacks(), users);
		    feedbackHelper.setTaggedFeedbackMessages(covertMsgHtml, true, userFeedback.getFeedbacks());
		    feedbackHelper.setResourceObject(userFeedback.getFeedbacks());
	        

	      }

	      if (userFeedback.getPersonalNotes().size() > 0) {
			feedbackHelper.setUsers(true, true, userFeedback.getPersonalNotes(), users);
			feedbackHelper.setTaggedFeedbackMessages(covertMsgHtml, true, userFeedback.getPersonalNotes());
			feedbackHelper.setResourceObject(userFeedback.getPersonalNotes());
		    

	      }
	      
	      if (userFeedback.getExternalFeedback().size() > 0) {
			feedbackHelper.setUsers(true, true, userFeedback.getExternalFeedback(), users);
			feedbackHelper.setTaggedFeedbackMessages(covertMsgHtml, true, userFeedback.getExternalFeedback());
			feedbackHelper.setResourceObject(userFeedback.getExternalFeedback());
		    

	      }
	    }
	    
	    // One batch lookup for every name gathered, instead of one lookup per feedback item.
	    Map<String, UserDetails> userDetails = this.userService.findJiraUsers(loggedInAppUser.getKey(),users);
	    for (UserFeedback userFeedback : userFeedbacksList) {
	        // The row's own user is still looked up individually and stored on the row.
	        UserDetails jiraUser = this.userService.findJiraUser(loggedInAppUser, userFeedback.getUsername());
	        userFeedback.setJiraUser(jiraUser);

	        if (userFeedback.getManagerFeedbacks().size() > 0) {
	        	feedbackHelper.setUserDetails(true, true, userFeedback.getManagerFeedbacks(), userDetails);
	        }

	        if (userFeedback.getFeedbacks().size() > 0) {
	          feedbackHelper.setUserDetails(true, true, userFeedback.getFeedbacks(), userDetails);
	        }

	        if (userFeedback.getPersonalNotes().size() > 0) {
		      feedbackHelper.setUserDetails(true, true, userFeedback.getPersonalNotes(), userDetails);
		    }
	        if (userFeedback.getExternalFeedback().size() > 0) {
			      feedbackHelper.setUserDetails(true, true, userFeedback.getExternalFeedback(), userDetails);

			    }
	    }
	}

	/**
	 * Streams an .xls workbook of the insight data to the response as an attachment. It builds the
	 * filter as the insight view does, fetches the per-user groups, writes a ten-column header,
	 * and writes one row per feedback item grouped by kind. The workbook is closed whether or not
	 * the export succeeds.
	 */
	public String doExportFeedback() throws Exception {

		Workbook workbook = new HSSFWorkbook();
		try {
			ApplicationUser loggedInAppUser = this.getLoggedInUser();
			FeedbackSearchFilter feedbackSearchFilter = buildFilter(this.getHttpRequest());
			
			Date date= new Date();
  	      	// The timestamp pattern has no colons or slashes, so it can be used in both the sheet
  	      	// name and the file name.
  	      	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String name=loggedInAppUser.getDisplayName() + "-" + dateFormat.format(date);
			// POI's createSafeSheetName replaces characters that are not allowed in sheet names
			// and cuts the name to 31 characters, so a long display name still gives a valid
			// sheet.
			Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
			// Both counters start at -1 and are pre-incremented, so the first row and the first
			// column are index 0.
			int rowCount = -1;
			int columnCount = -1;
			

			// Passes -1 as the page size, unlike the 5 used by the insight view.
			feedbackSearchFilter.setPageSize(-1);
			String isAllStr = this.getHttpRequest().getParameter("isAll");

			Set<String> receiversSet = new HashSet<>();
			// Receivers are cleaned the same way as in the insight view; creators and the creator
			// flag are not handled here.
			if(feedbackSearchFilter.getReceivers()!=null && feedbackSearchFilter.getReceivers().length>0){
				for (String user : feedbackSearchFilter.getReceivers()) {
	              if (!StringUtils.isBlank(user)){
	            	  receiversSet.add(user); 
				  }
			    }
				
				String receiversStr = StringUtils.join(receiversSet, ",");
				feedbackSearchFilter.setReceivers(receiversStr);
			}
			
			boolean isAll = false;
			if (!StringUtils.isBlank(isAllStr)) {
				isAll = Boolean.parseBoolean(isAllStr);
				

			}
			// Only the single "isAll" parameter is read, and it maps to the all-receivers flag.
			if (isAll) {

				feedbackSearchFilter.setAllReceivers(isAll);

			}

			UserFeedbackResult result = feedbackService.getInsightViewDetails(null,loggedInAppUser.getKey(),feedbackSearchFilter);
			
			// Passes false so the messages are not converted for HTML, which keeps spreadsheet
			// cells readable.
			setUserFeedbackDetails(result.getUserFeedbacks(),false);
			this.userfeedbacks = result.getUserFeedbacks();

			// The cast is needed because ExportUtil takes the HSSF workbook type.
			CellStyle headerStyle = ExportUtil.getHeaderCellStyle((HSSFWorkbook) workbook);
			CellStyle cellStyle = ExportUtil.getCellStyle((HSSFWorkbook) workbook);
	  	    
			// The header is row 0, 25 points high. Its ten columns must stay in the same order as
			// the cells written by createFeedbackRow.
			Row row = sheet.createRow(++rowCount);
			row.setHeightInPoints(25);
			
  	        Cell cell = row.createCell(++columnCount);
  	        cell.setCellValue(i18n.getText("upraise.type.label"));
  	        cell.setCellStyle(headerStyle);
  	      
  	        
  	        cell = row.createCell(++columnCount);
  	        cell.setCellValue(i18n.getText("upraise.feedback.tag"));
  	        cell.setCellStyle(headerStyle);
  	       
  	      cell = row.createCell(++columnCount);
	        cell.setCellValue(i18n.getText("upraise.feedback.message"));
	        cell.setCellStyle(headerStyle);
	       
  	       
  	      cell = row.createCell(++columnCount);
	        cell.setCellValue(i18n.getText("upraise.feedback.reviewer"));
	        cell.setCellStyle(headerStyle);
	       
  	       
  	     cell = row.createCell(++columnCount);
	        cell.setCellValue(i18n.getText("upraise.feedback.for"));
	        cell.setCellStyle(headerStyle);
	       
  	       cell = row.createCell(++columnCount);
	        cell.setCellValue(i18n.getText("upraise.feedback.date"));
	        cell.setCellStyle(headerStyle);
	       
  	       cell = row.createCell(++columnCount);
	      	cell.setCellValue(i18n.getText("upraise.labels.text"));
	      	cell.setCellStyle(headerStyle);
	      	
	      	cell = row.createCell(++columnCount);
	        cell.setCellValue(i18n.getText("upraise.resource.type.text"));
	        cell.setCellStyle(headerStyle);
  	       
	        cell = row.createCell(++columnCount);
	        cell.setCellValue(i18n.getText("upraise.resource.id.text"));
	        cell.setCellStyle(headerStyle);
	       
  	      cell = row.createCell(++columnCount);
	      	cell.setCellValue(i18n.getText("upraise.feedback.description"));
	      	cell.setCellStyle(headerStyle);

			  // For each user, rows are written in this order: manager feedback, external
			  // feedback, personal notes, then other feedback. External and other feedback share
			  // the same type label.
			  for (UserFeedback userFeedback : userfeedbacks) {

		        if (userFeedback.getManagerFeedbacks().size() != 0) {

		          for (Feedback feedback : userFeedback.getManagerFeedbacks()) {

		            createFeedbackRow(feedback, sheet, cellStyle, i18n.getText("upraise.feedbacks.from.manager"), ++rowCount);
		            
		          }
		        }
		        
		        if (userFeedback.getExternalFeedback().size() != 0) {

			          for (Feedback feedback : userFeedback.getExternalFeedback()) {

			            createFeedbackRow(feedback, sheet, cellStyle, i18n.getText("upraise.feedbacks.from.others"), ++rowCount);
			            
			          }
			        }
		        
		        if (userFeedback.getPersonalNotes().size() != 0) {

			          for (Feedback feedback : userFeedback.getPersonalNotes()) {

			            createFeedbackRow(feedback, sheet, cellStyle, i18n.getText("upraise.feedbacks.notes"), ++rowCount);
			            
			          }
			        }

		        if (userFeedback.getFeedbacks().size() != 0) {

		          for (Feedback feedback : userFeedback.getFeedbacks()) {
		        	  createFeedbackRow(feedback, sheet, cellStyle, i18n.getText("upraise.feedbacks.from.others"), ++rowCount);
		            

		          }
		        }


		      }
		      
		      // Sized after all rows are written so the widths take the data into account.
		      ExportUtil.setColumnAutoSize(sheet);
		      HttpServletResponse response = this.getHttpResponse();
		      response.setHeader("Content-Type", "application/vnd.ms-excel");
		      // The display name is used unquoted in the header, with ".xls" appended.
		      response.setHeader("Content-Disposition", "attachment; filename=" + name + ".xls");
		      workbook.write(response.getOutputStream());
		      
		} catch (Exception e) {
			log.error("Exception in doExportFeedback()", e);
			throw e;
		}

		finally{
			workbook.close();
		}
		return null;
	}

	/**
	 * Writes one data row in header order: type, tag, message, reviewer, receiver, date, labels,
	 * then three resource columns chosen by the resource type. A non-blank resource id with a type
	 * that is none of the four known values gets no resource cells, so the row ends after the
	 * labels.
	 */
	private void createFeedbackRow(Feedback feedback ,Sheet sheet ,CellStyle cellStyle,String type,int rowCount) {
		
		int columnCount = -1;
		Row row = sheet.createRow(rowCount);

        Cell cell = row.createCell(++columnCount);
		cell.setCellValue(type);
		cell.setCellStyle(cellStyle);
 	        
		cell = row.createCell(++columnCount);
		cell.setCellValue(feedback.getFeedbackTag().getText());
		cell.setCellStyle(cellStyle);
		
		cell = row.createCell(++columnCount);
		cell.setCellValue(feedback.getMessage());
		cell.setCellStyle(cellStyle);
		
		cell = row.createCell(++columnCount);
		cell.setCellValue(feedback.getCreatorDetails().getDisplayName());
		cell.setCellStyle(cellStyle);
		
		cell = row.createCell(++columnCount);
        cell.setCellValue(feedback.getReceiverDetails().getDisplayName());
        cell.setCellStyle(cellStyle);
        
   	 	cell = row.createCell(++columnCount);
        // Dates use the Jira property "jira.lf.date.dmy" as the format, looked up again for each
        // row.
        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        cell.setCellValue(DateFormatter.format(feedback.getCreated(), format));
        cell.setCellStyle(cellStyle);
        
        cell = row.createCell(++columnCount);
      	cell.setCellValue(feedback.getLabelsCSV());
      	cell.setCellStyle(cellStyle);
        
      	// A blank resource id is always exported as independent, with empty id and description
      	// cells.
      	if(!StringUtils.isBlank(feedback.getResourceId())){
      		
      		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
      		if ("ISSUE".equals(feedback.getResourceType())) {
      			
      			
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				cell.setCellValue(i18n.getText("upraise.issue.singular"));
				
				// An issue key such as ABC-1 links to <base>/browse/ABC-1, and the cell shows the
				// key.
				String url = baseUrl + "/browse/" + feedback.getResourceId();

				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				cell.setCellValue(feedback.getResourceId());
				ExportUtil.addHyperlink(url, cell, cellStyle, sheet.getWorkbook());
				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				// The summary is shown only when the issue was loaded and the user has Jira
				// permission to see it; otherwise the cell is empty.
				cell.setCellValue(feedback.getResourceObject() != null && feedback.isJiraPermission() ? ((MutableIssue) feedback.getResourceObject()).getSummary()  : "");
				
			} else if ("OBJECTIVE".equals(feedback.getResourceType())) {
				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				cell.setCellValue(i18n.getText("upraise.objective.text"));
				
				String url = baseUrl + "/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID=" + feedback.getResourceId();
				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				// An objective id of 12 shows as "OBJ-12" and links to the objective details
				// action.
				cell.setCellValue("OBJ-" + feedback.getResourceId());
				ExportUtil.addHyperlink(url, cell, cellStyle, sheet.getWorkbook());
				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				// The title is shown when the objective was loaded; otherwise the cell is empty.
				cell.setCellValue(feedback.getResourceObject() != null ? ((Objective) feedback.getResourceObject()).getTitle() : "");
				
			} else if ("KEY_RESULT".equals(feedback.getResourceType())) {
				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				cell.setCellValue(i18n.getText("upraise.okr.text"));
				
				String url = baseUrl + "/secure/upraise/objectives/URObjectiveAction!ObjectiveKRDetails.jspa?ID=" + feedback.getResourceId();
				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				// A key result id of 7 shows as "KR-7" and links to the key result details action.
				cell.setCellValue("KR-" + feedback.getResourceId());
				ExportUtil.addHyperlink(url, cell, cellStyle, sheet.getWorkbook());
				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				// The key result name is shown only when the object was loaded; otherwise the cell
				// is empty.
				cell.setCellValue(feedback.getResourceObject() != null ? ((ObjectiveKeyResult) feedback.getResourceObject()).getName() : "");
				
			} else if ("INDEPENDENT".equals(feedback.getResourceType())) {
				
				// An explicit independent type writes the same three cells as a blank resource id,
				// so both cases look the same in the sheet.
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				cell.setCellValue(i18n.getText("upraise.feedback.type.independent"));
				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				cell.setCellValue("");
				
				cell = row.createCell(++columnCount);
				cell.setCellStyle(cellStyle);
				cell.setCellValue("");
				
			}
      		
      	}else{
      		cell = row.createCell(++columnCount);
			cell.setCellStyle(cellStyle);
			cell.setCellValue(i18n.getText("upraise.feedback.type.independent"));
			
			cell = row.createCell(++columnCount);
			cell.setCellStyle(cellStyle);
			cell.setCellValue("");
			
			cell = row.createCell(++columnCount);
			cell.setCellStyle(cellStyle);
			cell.setCellValue("");
      	}
        
      				
	}
	
	public UserDetails getLoggedInUserDetails() {
		return loggedInUserDetails;
	}

	public void setLoggedInUserDetails(UserDetails loggedInUserDetails) {
		this.loggedInUserDetails = loggedInUserDetails;
	}

}
