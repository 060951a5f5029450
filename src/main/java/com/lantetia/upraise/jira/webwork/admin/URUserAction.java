/*
 * Serves the admin user-directory pages and their JSON endpoints. These cover user lookup and
 * suggestions, directory search and paging, profile navigation, the OKR user report, the
 * background sync and import jobs, and role permission editing. Most handlers follow one path:
 * check the license through licenseChecker, check the caller's permission, read request
 * parameters, query userService, then either print JSON or template html to the response and
 * return null, or return a result name for a view. On failure the JSON handlers log, set status
 * 400 and usually add a stack trace. View handlers leave their output in fields such as
 * reportHtml, user, profileTab, userGroups, navigationUsers and userFilter, which pages read
 * through getters, so a field's value depends on which handler ran on this instance. The caller's
 * Upraise record is found by passing the Jira user key to findByUsername.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.dao.user.activeobjects.UserDAOImpl;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.common.JsonSearchResults;
import com.lantetia.upraise.models.permission.PermissionModules;
import com.lantetia.upraise.models.permission.PermissionOption;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.Permission.PermissionModulesService;
import com.lantetia.upraise.services.tx.Permission.PermissionsService;
import com.lantetia.upraise.services.tx.common.SearchService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserSearchResult;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each do-method is a separate entry point. They share only the injected services and the view
 * fields, and a view reads only the fields its own handler filled.
 */
public class URUserAction extends BaseWebAction {

	private static final long serialVersionUID = -6433292105966771485L;
	/**
	 * Read only by doGetManager, through getUsername, to pick the user whose manager is reported;
	 * in this class it is assigned only through setUsername.
	 */
	private String username;
	/**
	 * Holds the logged-in Jira user's key after doListAll or doUserProfile runs, and stays null
	 * before that.
	 */
	private String loggedInUserName;
	private final UserManager userManager;
	private final UserService userService;
	private final DesignationService desService;
	private final TeamService teamService;
	private final TemplateRenderer templateRenderer;
	private final LicenseChecker licenseChecker;
	private final PluginSettingsFactory pluginSettingsFactory;
	private static final Logger log = LoggerFactory.getLogger(URUserAction.class);
	List<User> hrAdmins;
	private Boolean externalFeedbackSetting;
	private final I18nResolver i18n;
	/**
	 * Starts as TRUE and is never changed by the handlers here, only through its setter.
	 */
	private Boolean showDashboardLink = Boolean.TRUE;
	private final SettingsService settingsService;
	private final UserUtil userUtil;
	/**
	 * Group names of the Jira user named by the username parameter, filled by doShowGroupsOfUser;
	 * a blank parameter leaves it as it was.
	 */
	private Collection<String> userGroups;
	/**
	 * Shared output slot: doUserOkrReport and generateReportHtml put the OKR report html here,
	 * while doUserProfile puts the previous/next navigator html here when navigateUser is true.
	 */
	private String reportHtml;
	/**
	 * Profile shown by doUserProfile; when it is still null after the lookup, that handler returns
	 * userdoesnotexist.
	 */
	private User user;
	List<UserDetails> reporters;
	/**
	 * Tab chosen by doUserProfile after it checks the tab parameter, so it never holds 3 or more.
	 */
	private Integer profileTab;
	/**
	 * Avatar size key in width-x-height form built from Jira's avatar pixel size; for a size of n
	 * pixels it holds "nxn".
	 */
	private String SS_AVATAR_KEY;
	private SearchService searchService;
	/**
	 * Filter carrying the navigation window (from, to, total rows) that doUserProfile used; set
	 * only when navigateUser is true.
	 */
	private UserFilter userFilter;
	/**
	 * Comma-joined usernames of the current navigation window, written back by doUserProfile so
	 * the page can send them on the next step.
	 */
	private String navigationUsers;
	private final UpraisePluginScheduleManager upraisePluginScheduleManager;
	private final UpraiseJobService upraiseJobService;
	private final SchedulerService schedulerService;
	private final RoleService roleService;
	private final PermissionModulesService permissionModulesService;
	private final PermissionsService permissionsService;
  /**
   * Set to true only when doUpraiseAdmins turns away a non-administrator, so the unauthorised page
   * is drawn without the sidebar.
   */
  private boolean hideSidebar = Boolean.FALSE;
  /**
   * Upraise record of the current Jira user as loaded by doUserProfile; the other handlers use
   * their own local lookups instead of this field.
   */
  public User loggedIn;

  public boolean isHideSidebar() {
		return hideSidebar;
	}

	public void setHideSidebar(boolean hideSidebar) {
		this.hideSidebar = hideSidebar;
	}

	public String getReportHtml() {
		return reportHtml;
	}

	public void setReportHtml(String reportHtml) {
		this.reportHtml = reportHtml;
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
     * Stores the injected services and calls licenseChecker.setAction(this), so the checker holds
     * this action before any handler asks it to check the license.
     */
    public URUserAction(UserService userService,DesignationService desService,
			TemplateRenderer templateRenderer,
			LicenseChecker licenseChecker,
			PluginSettingsFactory pluginSettingsFactory,
			I18nResolver i18n,
			SettingsService settingsService,
			UserManager userManager,
			UserUtil userUtil,
			SearchService searchService,
			TeamService teamService,
			UpraiseJobService upraiseJobService,
			UpraisePluginScheduleManager upraisePluginScheduleManager,
			SchedulerService schedulerService,
			RoleService roleService,
			PermissionModulesService permissionModulesService,
			PermissionsService permissionsService) {
		this.userService = userService;
		this.desService=desService;
		this.templateRenderer=templateRenderer;
		this.licenseChecker=licenseChecker;
		this.licenseChecker.setAction(this);
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.i18n = i18n;
		this.settingsService = settingsService;
		this.userManager = userManager;
		this.userUtil = userUtil;
		this.searchService =  searchService;
		this.teamService = teamService;
		this.upraiseJobService = upraiseJobService;
		this.upraisePluginScheduleManager = upraisePluginScheduleManager;
		this.schedulerService = schedulerService;		
		this.roleService = roleService;
		this.permissionModulesService = permissionModulesService;
		this.permissionsService = permissionsService;
	}

	public String getLoggedInUserName() {
		return loggedInUserName;
	}

	public void setLoggedInUserName(String loggedInUserName) {
		this.loggedInUserName = loggedInUserName;
	}

	public void setUsername(String username){
		this.username=username;
	}

	public String getUsername() {
		return username;
	}

	public List<User> getHrAdmins() {
		return hrAdmins;
	}

	public void setHrAdmins(List<User> hrAdmins) {
		this.hrAdmins = hrAdmins;
	}

	public UserFilter getUserFilter() {
		return userFilter;
	}

	public void setUserFilter(UserFilter userFilter) {
		this.userFilter = userFilter;
	}

	public String getNavigationUsers() {
		return navigationUsers;
	}

	public void setNavigationUsers(String navigationUsers) {
		this.navigationUsers = navigationUsers;
	}

	public Boolean getExternalFeedbackSetting() {
		return externalFeedbackSetting;
	}
	public void setExternalFeedbackSetting(Boolean externalFeedbackSetting) {
		this.externalFeedbackSetting = externalFeedbackSetting;
	}

	/**
	 * Opens the admin-list page for Jira global administrators only. It uses
	 * checkOnlyLicenseAndRedirect, while the other handlers use the checkValidLicense variants,
	 * and it returns null when that check fails so no view is chosen. Administrators get
	 * HR_ADMIN_ROLE and SUPER_ADMIN_ROLE added to the map from BaseWebAction.getConstants() before
	 * the upraiseadmins view. Everyone else gets unauthoriseduser with the sidebar hidden.
	 */
	public String doUpraiseAdmins() throws IOException{
		if(!licenseChecker.checkOnlyLicenseAndRedirect(getHttpResponse()))
			return null;
		ApplicationUser loggedInJiraUser = getLoggedInUser();
		GlobalPermissionManager gpMgr = ComponentAccessor.getGlobalPermissionManager();
		if(gpMgr.hasPermission(GlobalPermissionKey.ADMINISTER,loggedInJiraUser))
		{
			BaseWebAction.getConstants().put("HR_ADMIN_ROLE", Role.ROLE_HR);
			BaseWebAction.getConstants().put("SUPER_ADMIN_ROLE", "SUPER_ADMIN");
			return "upraiseadmins";
		}
		else
		{
          setHideSidebar(Boolean.TRUE);
          return "unauthoriseduser";
		}
	}

	/**
	 * Shows the user list view. A failed license check returns null after its redirect. A caller
	 * that passes it but fails isAuthorizedAdmin gets unauthorisedaccess. Only after both checks
	 * pass are the page marker and loggedInUserName set.
	 */
	public String doListAll() throws IOException{

  		if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
  			return null;
      if(!isAuthorizedAdmin(userService)){
          return "unauthorisedaccess";
      }
  		setPage("configure_users");
  		ApplicationUser loggedInJiraUser = getLoggedInUser();
  		// Stores the Jira key, not the display username, because the key is what the userService
  		// lookups in this class receive.
  		this.loggedInUserName=loggedInJiraUser.getKey();
  		return "listview";
    }

    /**
     * Writes the logged-in user's Upraise record as JSON. When no record matches the Jira key, the
     * body stays empty with status 200. Any exception produces status 400 and a JSON object that
     * holds only a stackTrace field.
     */
    public String doGetUser() throws Exception {
    		getHttpResponse().setContentType("application/json");
    		if(!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}
      	try {
      		ApplicationUser loggedInJiraUser = getLoggedInUser();
      		User loggedInUser = this.userService.findByUsername(null,loggedInJiraUser.getKey());
      		getHttpResponse().setContentType("application/json");
  			if (loggedInUser != null) {
  				getHttpResponse().getWriter().print(loggedInUser.toJsonObject());
  			}
      	} catch (Exception e) {
      		log.error("Error in UserAction.doGetUser() ", e);
    			JSONObject jsonObj = new JSONObject();
    			jsonObj.put("stackTrace", Util.getStackTraceString(e));
    			getHttpResponse().setStatus(400);
    			getHttpResponse().getWriter().print(jsonObj.toString());
    		}
  		return null;
  	}

	/**
	 * Returns managerId, managerUserName, managerName and loggedInuserId for the user named by the
	 * username field. If that user or its manager is missing, the body is just {}. On an exception
	 * the partly filled object gets a stackTrace and status 400, and the single print after the
	 * try serves both outcomes.
	 */
	public String doGetManager() throws Exception{
		getHttpResponse().setContentType("application/json");
		if(!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}
		JSONObject jsonObj = new JSONObject();
    	try {
    		ApplicationUser loggedInJiraUser = getLoggedInUser();
    		User loggedInUser = this.userService.findByUsername(null,loggedInJiraUser.getKey());
    		User user  = this.userService.findByUsername(null, getUsername());
			if(user!=null){
				User manager = user.getManager();
				if(manager!=null){
					jsonObj.put("managerId", manager.getId());
					jsonObj.put("managerUserName", manager.getUsername());
					jsonObj.put("managerName", manager.getFullName());
					// Written only when a manager exists; the caller's record is looked up by Jira
					// key and its id may be absent.
					jsonObj.put("loggedInuserId", loggedInUser!=null ? loggedInUser.getId() : null);
				}
			}
			
    	} catch (Exception e) {
    		log.error("Error in UserAction.doGetManager() ", e);
    		jsonObj.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
	
		getHttpResponse().getWriter().print(jsonObj.toString());
		return null;
	}

    /**
     * Returns users for a picker as {"results":[...]}. Distribution users are searched when
     * searchDistriUsers is true; otherwise the general findUsers search runs with access, activity
     * and unit options. A missing or non-numeric maxResults makes Integer.parseInt throw, which
     * lands in the catch and gives status 400 with a stackTrace.
     */
    @SuppressWarnings("deprecation")
	public String doSuggestUsers() throws Exception {
    	getHttpResponse().setContentType("application/json");
    	if(!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}
    	ObjectMapper mapper = new ObjectMapper();
    	JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
    	ObjectNode results=jsonNodeFactory.objectNode();
    	try {
    		List<User> users = new ArrayList<User>();
    		String query = getHttpRequest().getParameter("query");
    		int maxResults = Integer.parseInt(getHttpRequest().getParameter("maxResults"));
    		// Boolean.valueOf is true only for a case-insensitive "true", so a missing parameter
    		// gives false and selects the general search.
    		boolean searchDistriUsers = Boolean.valueOf(getHttpRequest().getParameter("searchDistriUsers"));
    		if(searchDistriUsers){
    			String distIdsStr = getHttpRequest().getParameter("distIds");
    			// StringUtils.split drops empty tokens, so "3,,5" gives ["3","5"], and a missing
    			// distIds gives null.
    			String [] distIds = StringUtils.split(distIdsStr, ",");	    
    			String searchFrom = getHttpRequest().getParameter("searchFrom");
    			// group and self searches are handled as team-member searches
    			if("group".equals(searchFrom) || "self".equals(searchFrom))
    				searchFrom = "team-member";
				users = userService.findFromDistributionUsers(query, maxResults, distIds, searchFrom);
    		}else{
    			// checkAccess and isActive default to true and change only for a non-blank
    			// parameter; then any value other than "true" turns them off, so isOnlyActive=yes
    			// gives false.
    			boolean checkAccess = true;
    			String checkAccessStr = getHttpRequest().getParameter("checkAccess"); 
    			if(StringUtils.isNotBlank(checkAccessStr)){
    				checkAccess = Boolean.valueOf(checkAccessStr);
    			}
    			
    			boolean isActive = true;
    			String isActiveStr = getHttpRequest().getParameter("isOnlyActive"); 
    			if(StringUtils.isNotBlank(isActiveStr)){
    				isActive = Boolean.valueOf(isActiveStr);
    			}
    			
    			// checkUnit defaults to false when the parameter is absent.
    			boolean checkUnit = Boolean.valueOf(getHttpRequest().getParameter("checkUnit"));
    			Integer unitId = null;
    			String unitIdStr = getHttpRequest().getParameter("unitId");
    			// unitId stays null only when the parameter is blank; a non-numeric value such as
    			// "x" becomes 0 through NumberUtils.toInt, not null.
    			if(StringUtils.isNotBlank(unitIdStr)){
    				unitId  =  NumberUtils.toInt(unitIdStr);
    			}
    			
        		users = this.userService.findUsers(null,query,maxResults,checkAccess, isActive, checkUnit,unitId);
    		}
    		results.put("results", Util.getUsersJson(users));
    	} catch (Exception e) {
    		log.error("Error in UserAction.doSuggestUsers() ", e);
    		results.put("stackTrace", Util.getStackTraceString(e));
    		getHttpResponse().setStatus(400);
    	}
    	getHttpResponse().getWriter().print(results.toString());
        return null;
    }
    
    /**
     * Splits a comma list into trimmed strings, returning null rather than an empty list for null
     * or blank input. Empty pieces are kept: " a, b,,c" gives ["a","b","","c"].
     */
    public static ArrayList<String> splitToList(String seq) {
    	if(StringUtils.isBlank(seq))
    		return null ;
    	
    	ArrayList<String> result =  new ArrayList<String>();
    	
    	Iterable<String> split = Splitter.on(",").trimResults().split(seq);
    	for(String val : split) {
    		result.add(val.trim());
    	}
    	return result ;
    }

    /**
     * Suggests watchers for the entity given by entityId and type, with the same unit options as
     * doSuggestUsers. maxResults, entityId and type are all required numbers; a missing or
     * malformed one throws inside the try and gives status 400 with a stackTrace.
     */
    public String doSuggestWatchers() throws Exception {
  		getHttpResponse().setContentType("application/json");
  		if(!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}
    	ObjectMapper mapper = new ObjectMapper();
    	JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
    	ObjectNode results=jsonNodeFactory.objectNode();
    	try {
    		String query = getHttpRequest().getParameter("query");
    		int maxResults = Integer.parseInt(getHttpRequest().getParameter("maxResults"));
    		Long entityId = Long.parseLong(getHttpRequest().getParameter("entityId"));
    		int type = Integer.parseInt(getHttpRequest().getParameter("type"));
    		boolean checkUnit = Boolean.valueOf(getHttpRequest().getParameter("checkUnit"));
			Integer unitId = null;
			String unitIdStr = getHttpRequest().getParameter("unitId");
			if(StringUtils.isNotBlank(unitIdStr)){
				unitId  =  NumberUtils.toInt(unitIdStr);
			}
    		
    		List<User> users = this.userService.findWatchers(null,query,maxResults,entityId,type,checkUnit,unitId );
    		results.put("results", Util.getUsersJson(users));
    	} catch (Exception e) {
    		log.error("Error in UserAction.doSuggestWatchers() ", e);
    		results.put("stackTrace", Util.getStackTraceString(e));
    		getHttpResponse().setStatus(400);
    	}
    	getHttpResponse().getWriter().print(results.toString());
        return null;
    }

    /**
     * Looks up one user by the query parameter and returns it in a results array. A blank query
     * returns {} with no results key.
     */
    public String doGetUserByUserName() throws Exception {
    	getHttpResponse().setContentType("application/json");
    	// if isFromJiraAdminPage parameter is given and if it is true, we do not check license
    	String isFromJiraAdminPage = getHttpRequest().getParameter("isFromJiraAdminPage");
    	Boolean checkLicense = true;
    	if(isFromJiraAdminPage != null){
    		// Only the exact string "true" skips the license check; "TRUE", "1" or a missing
    		// parameter keep it on.
    		checkLicense = "true".equals(isFromJiraAdminPage) ? false : checkLicense;
    	}
    	if(checkLicense && !this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}
    	ObjectMapper mapper = new ObjectMapper();
    	JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
    	ObjectNode results=jsonNodeFactory.objectNode();
    	try {
    		String userName = getHttpRequest().getParameter("query");
    		if(!StringUtils.isBlank(userName)){
    			User user = this.userService.findByUsername(null,userName);
	    		List<User> users = new ArrayList<User>();
	    		users.add(user);
	    		results.put("results", Util.getUsersJson(users));
    		}
    	} catch (Exception e) {
    		log.error("Error in UserAction.doGetUserByUserName() ", e);
    		results.put("stackTrace", Util.getStackTraceString(e));
    		getHttpResponse().setStatus(400);
    	}
    	getHttpResponse().getWriter().print(results.toString());
        return null;
	}

    /**
     * Resolves a comma list from the query parameter. Each numeric token is treated as an Upraise
     * id and any other token as a username, so "42,jdoe" calls findById(42) then
     * findByUsername("jdoe"). Unknown users are skipped, request order is kept and repeated tokens
     * appear twice. Each found user gets Jira details as seen by the caller before it is
     * serialised.
     */
    public String doGetUsers() throws Exception {
    	getHttpResponse().setContentType("application/json");
    	if(!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}
    	ObjectMapper mapper = new ObjectMapper();
    	JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
    	ObjectNode results=jsonNodeFactory.objectNode();
    	try {
    		String usersStr = getHttpRequest().getParameter("query");
    		String [] usersArray = StringUtils.split(usersStr, ",");
    		List<User> users = new ArrayList<User>();
    		ApplicationUser loggedInJiraUser = getLoggedInUser();
    		if(usersArray!=null && usersArray.length > 0){
    			User user = null;
    			for(String userName : usersArray){
    				// StringUtils.split already drops empty tokens, but a token of spaces such as
    				// " " survives the split and is skipped here.
    				if(!StringUtils.isBlank(userName)){
    					// Reset on each token so a token that matches nothing cannot reuse the
    					// previous token's user.
    					user = null;
    					if(NumberUtils.isNumber(userName.trim())){
    						user = userService.findById(NumberUtils.toLong(userName.trim()));
    					}else{
    						user = userService.findByUsername(null, userName.trim());
    					}
    					if(user!=null){
    						user.setUserDetails(userService.findJiraUser(loggedInJiraUser, user.getUsername()));
    						users.add(user);
    					}
    				}
    			}
    		}
    		results.put("results", Util.getUsersJson(users));
    	} catch (Exception e) {
    		log.error("Error in UserAction.doGetUsers() ", e);
    		results.put("stackTrace", Util.getStackTraceString(e));
    		getHttpResponse().setStatus(400);
    	}
    	getHttpResponse().getWriter().print(results.toString());
        return null;
	}
    
    /**
     * Works like doGetUsers, but the query holds only numeric ids, parsed by Util.splitToLong. Ids
     * with no user are skipped and order is kept.
     */
    public String doGetUsersById() throws Exception {
    	getHttpResponse().setContentType("application/json"); 
    	if(!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}
    	ObjectMapper mapper = new ObjectMapper();
    	JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
    	ObjectNode results=jsonNodeFactory.objectNode();
    	try {
    		String usersStr = getHttpRequest().getParameter("query");
    		long [] usersArray = Util.splitToLong(usersStr, ",");
    		List<User> users = new ArrayList<User>();
    		ApplicationUser loggedInJiraUser = getLoggedInUser();
    		if(usersArray!=null && usersArray.length > 0){
    			User user = null;
    			for(long userId : usersArray){
					user = userService.findById(userId);
					
					if(user!=null){
						user.setUserDetails(userService.findJiraUser(loggedInJiraUser, user.getUsername()));
						users.add(user);
					}
    			}
    		}
    		results.put("results", Util.getUsersJson(users));
    	} catch (Exception e) {
    		log.error("Error in UserAction.doGetUsersById() ", e);
    		results.put("stackTrace", Util.getStackTraceString(e));
    		getHttpResponse().setStatus(400);
    	}
    	getHttpResponse().getWriter().print(results.toString());
        return null;
	}
    
    /**
     * Returns peers for the team member given by teamMember and passes the reviewers list through.
     * The id must parse to a positive long: a missing value, or one like "abc", gives 0 and a 400
     * with a localised errorMessages array. There is no catch here, so a service exception leaves
     * the method. A null list from getPeerUsers gives {} with status 200.
     */
    public String doGetPeerUsers() throws Exception {
    	getHttpResponse().setContentType("application/json");
    	if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}   	
    	ObjectMapper mapper = new ObjectMapper();
    	JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
    	ObjectNode result = jsonNodeFactory.objectNode();
    	
    	String teamMember = getHttpRequest().getParameter("teamMember");
    	String reviewerStr = getHttpRequest().getParameter("reviewers");
    	long teamMemberId = NumberUtils.toLong(teamMember);
    	if (StringUtils.isNotBlank(teamMember) && teamMemberId > 0) {
    		long [] reviewers = Util.splitToLong(reviewerStr, ",");
    		List<User> users = this.userService.getPeerUsers(teamMemberId, reviewers);
    		if(users!=null){
    			result.put("results", Util.getUsersJson(users));
    		}
    	} else {
			getHttpResponse().setStatus(400);
			ArrayNode errors = mapper.createArrayNode();
			errors.add(this.i18n.getText("upraise.team.member.is.required"));
			result.put("errorMessages", errors);
    	}
    	getHttpResponse().getWriter().print(result.toString());
    	return null;
    }
    
    /**
     * Lists the users reporting to the managers in the query CSV. It builds one page of up to
     * 10000 users, sorted by full name ascending, with the status id filter "0", and returns only
     * that page's users.
     */
    public String doGetAllDirectReports() throws Exception{
    	getHttpResponse().setContentType("application/json");
    	if(!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}
    	ObjectMapper mapper = new ObjectMapper();
    	JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
    	ObjectNode results=jsonNodeFactory.objectNode();
    	try {
    		
    		String managersCsv = getHttpRequest().getParameter("query");
    		String statusIdsCsv = "0";
            int page = 1;
            int pageSize = 10000;
            UserFilter userFilter = new UserFilter(null,null, null, managersCsv,statusIdsCsv, page, pageSize, "FULL_NAME", "ASC");
            
            UpraiseSearchResults<User> searchResults = userService.findUsers(null, userFilter);
            results.put("results", Util.getUsersJson(searchResults.getResults()));
    		
    	} catch (Exception e) {
    		log.error("Error in UserAction.doGetAllDirectReports() ", e);
    		results.put("stackTrace", Util.getStackTraceString(e));
    		getHttpResponse().setStatus(400);
    	}
    	getHttpResponse().getWriter().print(results.toString());
        return null;
		
	}

    /**
     * Suggests users with the access and unit checks turned off, unlike doSuggestUsers.
     * isOnlyActive defaults to true only when the parameter is absent; an empty value gives
     * Boolean.valueOf(""), which is false.
     */
    public String doSuggestAdminUsers() throws Exception {
      	getHttpResponse().setContentType("application/json");
      	if(!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {return null;}
      	ObjectMapper mapper = new ObjectMapper();
      	JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
      	ObjectNode results=jsonNodeFactory.objectNode();
      	try {
      		String query = getHttpRequest().getParameter("query");
      		int maxResults = Integer.parseInt(getHttpRequest().getParameter("maxResults"));
      		String isOnlyActiveStr = getHttpRequest().getParameter("isOnlyActive");
      		boolean isOnlyActive = true;
      		if(isOnlyActiveStr != null){
      			isOnlyActive = Boolean.valueOf(isOnlyActiveStr);
      		}
      		
      		List<User> users = this.userService.findUsers(null,query,maxResults,false,isOnlyActive,false,null);
      		results.put("results", Util.getUsersJson(users));
      	} catch (Exception e) {
      		log.error("Error in UserAction.doSuggestAdminUsers() ", e);
      		results.put("stackTrace", Util.getStackTraceString(e));
      		getHttpResponse().setStatus(400);
      	}
      	getHttpResponse().getWriter().print(results.toString());
          return null;
      }

    /**
     * Runs the directory search and returns the page of users as JSON plus paginator html. Access
     * needs the view-users permission, or fromJiraAdminPage set to "true" together with Jira
     * global administrator rights. There is no license check. Errors give status 400 with a fixed
     * message and no stack trace.
     */
    public String doFindUsers() throws Exception {
		// The && short-circuits, so the Jira permission is queried only when the flag is set.
		boolean fromJiraAdminPage = Boolean.valueOf(getHttpRequest().getParameter("fromJiraAdminPage"))
				&& ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser());
    	ApplicationUser loggedIn = getLoggedInUser();
    	User loggedInUser = this.userService.findByUsername(null, loggedIn.getKey());
		// On refusal this returns a view name even though the success path writes JSON, and the
		// reason goes into errorMessage.
		if(!CompanyDirectoryPermission.hasViewUsersPermission(loggedInUser) && !fromJiraAdminPage) {
			setErrorMessage(i18n.getText("upraise.cant.view.users.permission"));
			return "unauthorisedaccess";
		}    		
    	try {
    		UserFilter userFilter = buildUserFilter(loggedInUser);

            UpraiseSearchResults<User> searchResults =userService.findUsers(null, userFilter);
            List<User> users = searchResults.getResults();
            ApplicationUser loggedInJiraUser = getLoggedInUser();
    		// Adds Jira details to each result with one call per user; doSearchUsers does the same
    		// work with one batched findJiraUsers call.
    		for(User user : users){
                user.setUserDetails(userService.findJiraUser(loggedInJiraUser, user.getUsername()));
    		}

    		getHttpResponse().setContentType("application/json");
            ArrayNode usersJson = Util.getUsersJson(users);
            // index numbers rows across pages: page 3 with pageSize 20 starts at (3-1)*20 = 40, so
            // rows get 40, 41 and so on.
            int index = (userFilter.getPage() - 1) * userFilter.getPageSize();
            for (JsonNode user : usersJson) {
                ((ObjectNode)user).put("index", index++);
            }

            ObjectNode result = searchResults.toJson(usersJson);

            Map<String,Object> context = new HashMap<String,Object>();
            context.put("searchResults", searchResults);
            StringWriter writer = new StringWriter();
            // The paginator template gets the search results object itself, while the JSON also
            // carries its toString under searchResults.
            templateRenderer.render("/templates/upraise/admin/company_paginator.vm", context, writer);
            result.put("html",writer.toString());
            result.put("searchResults",searchResults.toString());

            getHttpResponse().getWriter().print(result);

    	} catch (Exception e) {
    		log.error("Error in UserAction.doFindUsers() ", e);
    		JSONObject error = new JSONObject();
    		error.put("errorMessages", "Error in UserAction.doFindUsers()");
    		getHttpResponse().setContentType("application/json");
    		getHttpResponse().setStatus(400);
    		getHttpResponse().getWriter().print(error.toString());
      	}
      	return null;
      }

    /**
     * Builds the directory filter shared by doFindUsers and doSearchUsers from request parameters,
     * sorted by full name ascending, so both endpoints apply the same defaults.
     */
    private UserFilter buildUserFilter(User loggedIn) {
        String usernamesCsv = getHttpRequest().getParameter("usernames");
        String managersCsv = getHttpRequest().getParameter("managers");
        String designationsCsv = getHttpRequest().getParameter("designations");
        String statusIdsCsv = getHttpRequest().getParameter("statusIds");
        String role = getHttpRequest().getParameter("role");

        boolean hasEditAnyUserPermissions = CompanyDirectoryPermission.hasEditUsersForAny(loggedIn);
        // statusIds defaults to "0" only when the parameter is absent and the caller lacks
        // edit-any-user permission. An empty string is passed through unchanged, and an editor
        // with no parameter gets null.
        if(statusIdsCsv==null && !hasEditAnyUserPermissions){
        	statusIdsCsv = "0";
        }
        int page = 1;
        // A missing or non-numeric page or pageSize keeps the defaults 1 and 20, so pageSize=abc
        // gives 20. Zero or negative numbers pass through as given.
        try{
        	page = Integer.parseInt(getHttpRequest().getParameter("page"));
        }catch(Exception ex){

        }

        int pageSize = 20;
        try{
        	pageSize = Integer.parseInt(getHttpRequest().getParameter("pageSize"));
        }catch(Exception ex){

        }
        UserFilter userFilter;
        String userTeams = getHttpRequest().getParameter("teams");
        userFilter = new UserFilter(null,designationsCsv, usernamesCsv, managersCsv,statusIdsCsv, page, pageSize, "FULL_NAME", "ASC",role);
        // Teams are set only for a non-blank teams parameter; otherwise the filter keeps its own
        // default.
        if(StringUtils.isNotBlank(userTeams)) {
            userFilter.setTeams(Util.splitToLong(userTeams, ","));
        }
        // Copies the caller's edit-any-user permission onto the filter in both branches, so the
        // flag is always set explicitly.
        if(hasEditAnyUserPermissions) {
            userFilter.setHasEditAnyUserPermission(true);
        } else {
        	userFilter.setHasEditAnyUserPermission(false);    
        }
        return userFilter;
    }
    
    /**
     * Re-reads one Upraise user's name and state from Jira and returns the updated record as JSON.
     * Only callers with edit-any-user permission get past the first check; others get status 400
     * with a localised message. A missing or bad id, or an id with no record, fails inside the try
     * and gives 400 with the localised refresh error and a stack trace.
     */
    public String doRefreshJIRAUser() throws Exception {
        getHttpResponse().setContentType("application/json");
        ApplicationUser loggedIn = getLoggedInUser();
    	User loggedInUser = this.userService.findByUsername(null, loggedIn.getKey());
		if(!CompanyDirectoryPermission.hasEditUsersForAny(loggedInUser)) {
			JSONObject error = new JSONObject();
			error.put("errorMessages", i18n.getText("upraise.cant.manage.user.permission"));
			getHttpResponse().setStatus(400);
    		getHttpResponse().getWriter().print(error.toString());
			return null;
		}    		
    	try {
			// Logs through UserDAOImpl's static logger at debug level, not through this class's
			// logger.
			UserDAOImpl.log.debug("In doRefreshJIRAUser");
			String id = getHttpRequest().getParameter("id");
			Long userId = Long.parseLong(id);
			User usrToRefresh = userService.findById(userId);
			String userName = usrToRefresh.getUsername();

			// The stored username is passed to getUserByKey, so it is treated as the Jira user
			// key.
			ApplicationUser jiraUser = userManager.getUserByKey(userName);
			// Found in Jira: the display name, username and active flag are copied, and the record
			// is undeleted if it was marked deleted.
			if(jiraUser != null){
				String displayName = jiraUser.getDisplayName();
				String username = jiraUser.getUsername();
				boolean isActive = jiraUser.isActive();
				userService.updateJIRAUserDetails(userId,displayName,username,isActive,loggedIn.getKey());
				if(usrToRefresh.isDeleted()){
					userService.updateIsDeletedFlag(userId,false,loggedIn.getKey());
				}
			}else{
				// Missing from Jira: the first refresh only sets deleted. A later refresh of a
				// record that is already deleted but still active clears active. A record that is
				// both deleted and inactive is left unchanged.
				if(!usrToRefresh.isDeleted()){
					userService.updateIsDeletedFlag(userId, true, loggedIn.getKey());
				}else if (usrToRefresh.isActive()){
					userService.updateIsActiveFlag(userId, false, loggedIn.getKey());
				}
			}
			// Reloads after the updates so the response shows the stored state, not the object
			// read before them.
			User usr = userService.findById(userId);
    		getHttpResponse().getWriter().print(usr.toJsonObject().toString());
    	} catch (Exception e) {
    		log.error("Error in UserAction.doRefreshJIRAUser() ", e);
    		JSONObject error = new JSONObject();
			error.put("errorMessages", i18n.getText("upraise.failed.to.refresh.jira.user"));
			error.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
    		getHttpResponse().getWriter().print(error.toString());
      	}
      	return null;
      }

	public Boolean getShowDashboardLink() {
		return showDashboardLink;
	}
	public void setShowDashboardLink(Boolean showDashboardLink) {
		this.showDashboardLink = showDashboardLink;
	}

	/**
	 * Suggests admin users for the query. No license check is made, and the content type is set on
	 * each path just before writing.
	 */
	public String doSuggestAdmins() throws Exception {
      	try {
      		String query = getHttpRequest().getParameter("query");
      		int maxResults = Integer.parseInt(getHttpRequest().getParameter("maxResults"));
      		List<User> users = this.userService.findAdmins(query,maxResults);
      		ObjectMapper mapper = new ObjectMapper();
      		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
      		ObjectNode results=jsonNodeFactory.objectNode();
      		results.put("results", Util.getUsersJson(users));
      		getHttpResponse().setContentType("application/json");
      		getHttpResponse().getWriter().print(results.toString());
      	} catch (Exception e) {
      		log.error("Error in UserAction.doSuggestUsers() ", e);
      		JSONObject error = new JSONObject();
      		error.put("errorMessages", "Error in UserAction.doSuggestAdmins()");
      		getHttpResponse().setContentType("application/json");
      		getHttpResponse().setStatus(400);
      		getHttpResponse().getWriter().print(error.toString());
      	}
      	return null;
      }

	/**
	 * Opens the OKR user report page with its first page already rendered into reportHtml. After
	 * the license and admin checks it builds a filter with page 1, 20 rows, statuses "0,1" and
	 * type values 1 and 1, in the argument order doUserOkrReportView uses. A query or rendering
	 * failure is logged, and the view is still returned with reportHtml left as it was.
	 */
	public String doUserOkrReport() throws IOException {
		if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
			return null;
        if(!isAuthorizedAdmin(userService)){
          return "unauthorisedaccess";
        }
    	setPage("formreportsview");
  		try {
  			String statusIdsCsv = "0,1";
  			UserFilter filter = new UserFilter(1,20, statusIdsCsv, 1, 1);
  			UserSearchResult result = this.userService.getUserObjReport(filter);
  			Map<String,Object> context = new HashMap<String,Object>();
  			context.put("req", getHttpRequest());
  			context.put("result",result);
  			StringWriter writer=new StringWriter();
  			templateRenderer.render("/templates/upraise/objectives/okr_user_report_view.vm", context, writer);
  			reportHtml = writer.toString();
  		} catch (Exception e) {
  			log.error("Error in doUserOkrReport ", e);
  		}
      	return "objectiveuserreport";
  	}

    /**
     * Renders the OKR report for the given filter into reportHtml and returns it. On failure it
     * logs and returns whatever reportHtml already held, which is null on a fresh action.
     */
    private String generateReportHtml(UserFilter filter){
    	try {
    		UserSearchResult result = this.userService.getUserObjReport(filter);
  			Map<String,Object> context = new HashMap<String,Object>();
  			context.put("req", getHttpRequest());
  			context.put("result",result);
  			StringWriter writer = new StringWriter();
  			templateRenderer.render("/templates/upraise/objectives/okr_user_report_view.vm", context, writer);
  			reportHtml = writer.toString();
    	} catch(Exception e){
    		log.error("Error in generateReportHtml",e);
   		}
    	return reportHtml;
    }

    /**
     * Re-renders the OKR report for the requested page and filters and returns it as {"html":...}.
     * There is no license check, and a non-admin gets a view name instead of JSON.
     */
    public String doUserOkrReportView() throws Exception{
        if(!isAuthorizedAdmin(userService)){
          return "unauthorisedaccess";
        }
  		getHttpResponse().setContentType("application/json");
  		String userTypeStr = getHttpRequest().getParameter("userType");
  		String pageStr = getHttpRequest().getParameter("page");
  		String objTypeStr = getHttpRequest().getParameter("objType");
  		String [] objStatuses = getHttpRequest().getParameterValues("objectiveStatus");
  		String objStatusStr = "";
  		// Joins every objectiveStatus value with a trailing comma, so 0 and 2 give "0,2,"; with no
  		// values the string stays empty.
  		for(int i=0;objStatuses!=null && i<objStatuses.length;i++){
  			objStatusStr += objStatuses[i] +",";
  		}
  		int objType = 0;
  		int userType = 0;
  		int page = 0;
  		// page, userType and objType default to 0 when blank, and NumberUtils.toInt also turns
  		// non-numeric text into 0. A request without page therefore passes 0, whereas
  		// doUserOkrReport passes 1.
  		if(!StringUtils.isBlank(pageStr)){
  			page = NumberUtils.toInt(pageStr);
  		}
  		if(!StringUtils.isBlank(userTypeStr)){
  			userType = NumberUtils.toInt(userTypeStr);
  		}
  		if(!StringUtils.isBlank(objTypeStr)){
  			objType = NumberUtils.toInt(objTypeStr);
  		}
  		UserFilter filter = new UserFilter(page,20, objStatusStr, userType, objType);
  		String html = generateReportHtml(filter);
  		JSONObject  object = new JSONObject();
  		object.put("html", html);
  		getHttpResponse().getWriter().print(object.toString());
  		return null;
  	}

    /**
     * Returns every active user as {"results":[...]}. Failures are only logged, so the response
     * keeps status 200 with an empty body.
     */
    public String doGetAllUsers() throws Exception {
      	try {
      		List<User> users = new ArrayList<User>();
      		users = this.userService.findAllActiveUsers();
      		ObjectMapper mapper = new ObjectMapper();
      		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
      		ObjectNode results=jsonNodeFactory.objectNode();
      		results.put("results", Util.getUsersJson(users));
      		getHttpResponse().setContentType("application/json");
      		getHttpResponse().getWriter().print(results.toString());
      	} catch (Exception e) {
      		log.error("Error in UserAction.doGetUserByUserName() ", e);
      	}
      	return null;
	}

    /**
     * Returns users for the repeated ids parameter in request order. Nothing is caught: a missing
     * ids parameter leaves ids null and throws, as does a non-numeric id. An id with no user is
     * added as null rather than skipped, unlike doGetUsers.
     */
    public String doGetUsersDetails() throws Exception {
    	String [] ids = getHttpRequest().getParameterValues("ids");
    	List<User> users = new ArrayList<User>();
    	for(int i=0;i<ids.length;i++){
    		Long id = Long.parseLong(ids[i]);
    		User user = userService.findById(id);
    		users.add(user);
    	}
    	ObjectMapper mapper = new ObjectMapper();
  	  	JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
  	  	ObjectNode results=jsonNodeFactory.objectNode();
  	  	results.put("results", Util.getUsersJson(users));
  	  	getHttpResponse().setContentType("application/json");
  	  	getHttpResponse().getWriter().print(results.toString());
  	  	return null;
	}

    /**
     * Loads the Jira group names for the username parameter into userGroups and always returns the
     * usergroups view. A blank parameter leaves userGroups unchanged.
     */
    public String doShowGroupsOfUser() throws Exception {
    	String jiraUsername = getHttpRequest().getParameter("username");
    	if(StringUtils.isNotBlank(jiraUsername)){
    		this.userGroups = this.userUtil.getGroupNamesForUser(jiraUsername);
    	}
    	return "usergroups";
    }

    public Collection<String> getUserGroups() {
		return userGroups;
	}
	public void setUserGroups(Collection<String> userGroups) {
		this.userGroups = userGroups;
	}

	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}

	public List<UserDetails> getReporters() {
		return reporters;
	}
	public void setReporters(List<UserDetails> reporters) {
		this.reporters = reporters;
	}

	public Integer getProfileTab() {
		return profileTab;
	}

	public void setProfileTab(Integer profileTab) {
		this.profileTab = profileTab;
	}

	public String getSS_AVATAR_KEY() {
		return SS_AVATAR_KEY;
	}

	public void setSS_AVATAR_KEY(String sS_AVATAR_KEY) {
		SS_AVATAR_KEY = sS_AVATAR_KEY;
	}

	/**
	 * Sends the caller to its own profile on tab 0. It builds a UserProfile URL with the caller's
	 * Jira key as name, calls getRedirect, and returns the profile view name.
	 */
	public String doMenuUserProfile() throws IOException{
		ApplicationUser loggedInUser = getLoggedInUser();
		String url = "/secure/upraise/admin/URUserAction!UserProfile.jspa?name=" + loggedInUser.getKey() + "&tab=0";
		getRedirect(url);
		return "userprofilemainpage";
	}

    /**
     * Shows a user's profile page. The steps run in this order: license check, loading the
     * caller's record into loggedIn, the view-users permission check, page and avatar setup, the
     * optional previous/next navigation window, tab selection, and loading the user named by the
     * name parameter. Only that last lookup decides between userprofilemainpage and
     * userdoesnotexist.
     */
    public String doUserProfile() throws Exception {
		if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
			return null;
		ApplicationUser loggedInUser = getLoggedInUser();
    	loggedIn = this.userService.findByUsername(null,loggedInUser.getKey());
		if(!CompanyDirectoryPermission.hasViewUsersPermission(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.view.user.permission"));
			return "unauthorisedaccess";
		}    				
    	
		setPage("my_profile");
		this.loggedInUserName=loggedInUser.getKey();
		String username = getHttpRequest().getParameter("name");
		String tabStr = getHttpRequest().getParameter("tab");
		// The avatar key is built as "nxn" from Jira's LARGE avatar pixel size.
		int largeSize = Avatar.Size.LARGE.getPixels();
		setSS_AVATAR_KEY(largeSize+"x"+largeSize);
		
		// Navigation runs only when navigateUser is "true". It works out which usernames lie
		// before and after the shown user in the filtered directory list.
		if(Boolean.valueOf(getHttpRequest().getParameter("navigateUser"))){
			
    		String usernamesCsv = getHttpRequest().getParameter("usernames");
	    	String managersCsv = getHttpRequest().getParameter("managers");
	        String designationsCsv = getHttpRequest().getParameter("designations");
	        String statusIdsCsv = getHttpRequest().getParameter("statusIds");
	        String role = getHttpRequest().getParameter("role");
        
	        // Unlike buildUserFilter, this defaults statusIds to "0" whatever the caller's
	        // permissions.
	        if(statusIdsCsv==null){
	        	statusIdsCsv = "0";
	        }
	            
	        // index is the shown user's zero-based position in the full list and totalUsers is the
	        // list's size; both become 0 when missing or non-numeric.
	        int index = NumberUtils.toInt(getHttpRequest().getParameter("index"));
	        int totalUsers = NumberUtils.toInt(getHttpRequest().getParameter("totalUsers"));
	        
	        int page = 1;
	        // Window step: up to 10 users are fetched on each side of index.
	        int pageSize = 10;
	        
	        String userTeams = getHttpRequest().getParameter("teams");
	        UserFilter userFilter = new UserFilter(null,designationsCsv, usernamesCsv, managersCsv,statusIdsCsv, page, pageSize, "FULL_NAME", "ASC",role);
	        if(StringUtils.isNotBlank(userTeams)) {
	        	userFilter.setTeams(Util.splitToLong(userTeams, ","));
	        }
	        if(CompanyDirectoryPermission.hasEditUsersForAny(loggedIn)) {
	            userFilter.setHasEditAnyUserPermission(true);
	        } else {
	        	userFilter.setHasEditAnyUserPermission(false);    
	        }
	        userFilter.setTotalRows(totalUsers);
	        
	        String navigationUsers = getHttpRequest().getParameter("navigationUsers");
	        int from = NumberUtils.toInt(getHttpRequest().getParameter("from"));
	    	int to = NumberUtils.toInt(getHttpRequest().getParameter("to"));
	        
	        
	        // endIndex is the last valid position, so 100 users give 99; an empty list gives 0.
	        int endIndex = totalUsers == 0 ? 0 : (totalUsers-1);  
        	String previous = null;
            String next = null;
            List<String> userList = new ArrayList<String>();
            // When a window has already been loaded, it is extended only when the user has reached
            // one of its edges.
            if(StringUtils.isNotBlank(navigationUsers)) {
            	String[] users = navigationUsers.split(",");
            	userList.addAll(Arrays.asList(users));
            	
            	// At the left edge (index equals from and is above 0) the window grows backwards
            	// by up to 10 users. For index 25 with from 25, from becomes 15, the filter's from
            	// becomes 14, and the fetched names go in front. For index 4, from becomes 0, the
            	// filter's from becomes -1, and pageSize becomes 4, so only the four earlier users
            	// are requested.
            	if(index > 0 && index == from ) {
            		from = (index - userFilter.getPageSize()) < 0 ? 0 : index - userFilter.getPageSize();
            		userFilter.setFrom(from-1);
            		if((index - userFilter.getPageSize()) < 0) {
            			userFilter.setPageSize(index);
            		}
            		List<String> prevUsers = this.userService.getNavigationUsers(userFilter);
            		userList.addAll(0, prevUsers);
            	}
            	
            	// At the right edge the window grows forwards from index + 1; index 50 with to 50
            	// and endIndex 99 gives to 60. The pageSize used is whatever the left-edge step
            	// left, so it can be below 10 when both edges are hit in one request.
            	if(index < endIndex && index == to ) {
            		to = (index + userFilter.getPageSize()) > endIndex ? endIndex : index + userFilter.getPageSize();
            		userFilter.setFrom(index + 1);
            		List<String> nextUsers = this.userService.getNavigationUsers(userFilter);
            		userList.addAll(nextUsers);
            	}
            } else if(totalUsers >= 1){
            	from = (index - userFilter.getPageSize()) < 0 ? 0 : index - userFilter.getPageSize();
	    		to = (index + userFilter.getPageSize()) > endIndex ? endIndex : index + userFilter.getPageSize();
	    		
	    		// Near the start, the window is widened to the right by the shortfall so it still
	    		// spans 21 positions. With index 3 and 100 users: from 0, to 13, shortfall |3-10|
	    		// = 7, so to becomes 20 and positions 0 to 20 are covered.
	    		if(from == 0 && to!=endIndex) {
	    			int temp = Math.abs(index - userFilter.getPageSize());
	    			to = (to + temp) > endIndex ? endIndex : to + temp;
	    		}
	    		
	    		userFilter.setPageSize(21);
	    		userFilter.setFrom(from);
		    	userList = this.userService.getNavigationUsers(userFilter);
			}
            
            // The final window bounds go onto the filter, which the page reads through
            // getUserFilter.
            userFilter.setFrom(from);
	    	userFilter.setTo(to);

            // previous and next are the neighbours of the shown username in userList. If the name
            // is absent, indexOf gives -1 and both stay null; the first entry has no previous and
            // the last has no next.
            int i = userList.indexOf(username);
            if(i > 0){
            	previous = userList.get(i - 1);
            }
            
            if(i >= 0 && i < (userList.size() - 1)){
            	next = userList.get(i + 1);
            }
            
            Map<String,Object> context = new HashMap<String,Object>();
            context.put("previous", previous);
            context.put("next",next);
            // rank is index + 1 so the template shows 1-based positions, so index 0 is rank 1.
            context.put("prevIndex",index - 1);
            context.put("nextIndex",index + 1);
            context.put("rank",index + 1);
            context.put("totalRows",totalUsers);
            context.put("isResponsePage", "false");
            
            StringWriter htmlWriter = new StringWriter();
            templateRenderer.render("/templates/upraise/common/navigator.vm", context, htmlWriter);
            // The navigator html overwrites reportHtml, and the extended name list is joined back
            // so the page can send it on the next step.
            this.reportHtml = htmlWriter.toString();
            this.navigationUsers = Util.joinList(userList, ",");
            this.userFilter = userFilter;
			
		}
		
		// A missing or non-numeric tab gives 0. Values below 3, negatives included, are kept,
		// while 3 and above fall back to the user tab. The feedback tab is replaced by the user
		// tab when the caller may not see the feedback menu.
		int tab = NumberUtils.toInt(tabStr);
		if(tab < 3){
			if (tab == Constants.USER_PROFILE_FEEDBACK_TAB) {
				User loggedInUserInfo = this.userService.findByUsername(null, loggedInUser.getKey());
				if(!FeedbackPermission.hasShowFeedbackMenu(loggedInUserInfo)) {
					tab = Constants.USER_PROFILE_USER_TAB;
				}
			}
			setProfileTab(tab);
		}else{
			setProfileTab(Constants.USER_PROFILE_USER_TAB);
		}
        ApplicationUser loggedInAppUser = getLoggedInUser();
        loggedIn = this.userService.findByUsername(null,loggedInAppUser.getKey());
        // A blank name leaves user as it was, null on a fresh action, which ends in
        // userdoesnotexist.
        if(!StringUtils.isBlank(username)){
			this.user = this.userService.findByUsername(null, username);
		}
		if(this.user!=null){
			// Jira details are added to the user and, when there is one, to its manager, both as
			// seen by the caller.
			this.user.setUserDetails(userService.findJiraUser( loggedInUser, this.user.getUsername()));
			if(this.user.getManager()!=null)
				this.user.getManager().setUserDetails(userService.findJiraUser( loggedInUser, this.user.getManager().getUsername()));
			return "userprofilemainpage";
		}
        else{
			return "userdoesnotexist";
		}
	}

    /**
     * Runs the global search for the query and returns the rendered results inside {"html":...}.
     * showHeading becomes true once any result group has at least one item, so an empty list, or
     * only empty groups, gives false. No license check is made, and errors give 400 with a stack
     * trace.
     */
    public String doSearch() throws Exception {
      	getHttpResponse().setContentType("application/json");
      	try {
      		ApplicationUser loggedInUser = getLoggedInUser();
      		String query = getHttpRequest().getParameter("query");
      		JSONObject result = new JSONObject();
          List<JsonSearchResults> list = searchService.findResults(query,loggedInUser);
        	boolean showHeading = false;
        	for(JsonSearchResults json : list){
            if(json.getItems().size()>0){
            	showHeading = true;
            	break;
            }
        	}
  			Map<String,Object> context = new HashMap<String,Object>();
  			context.put("req", getHttpRequest());
  			context.put("i18n", this.i18n);
  			context.put("list", list);
  			context.put("showHeading", showHeading);
  			context.put("constants", Constants.getConstantsMap());

  			StringWriter htmlWriter = new StringWriter();
          templateRenderer.render("/templates/upraise/common/upraise_search_results.vm", context, htmlWriter);
          result.put("html", htmlWriter.toString());
          getHttpResponse().getWriter().print(result.toString());
          return null;
      	} catch (Exception e) {
          log.error("Exception in doSearch()", e);
          JSONObject error = new JSONObject();
          error.put("errorMessages", "Exception in doSearch()");
          error.put("stackTrace", Util.getStackTraceString(e));
          getHttpResponse().setStatus(400);
          getHttpResponse().getWriter().print(error.toString());
      	}
		return null;

	}

    /**
     * Returns one page of active users for the bulk-select dialog as a count, rendered html and a
     * users array. page and pageSize default to 1 and 25 when missing or non-numeric. The license
     * check redirects rather than writing a JSON error. On failure the error JSON is printed in
     * the catch and the method returns there, so only one body is ever written.
     */
    @SuppressWarnings("unchecked")
	public String doGetUsersForBulkDialog() throws IOException, JSONException {
    	if(!this.licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
    		return null;
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        ApplicationUser loggedInUser = getLoggedInUser();
        String loggedInUserKey = loggedInUser.getKey();
        try {
        	String usernameQuery = getHttpRequest().getParameter("userquery");
        	String designationsCsv = getHttpRequest().getParameter("designations");
        	String managersCsv = getHttpRequest().getParameter("managers");
        	String teamsCsv = getHttpRequest().getParameter("teams");
	        String pageStr = getHttpRequest().getParameter("page");
	        String pageSizeStr = getHttpRequest().getParameter("pageSize");
	        String isAllStr = getHttpRequest().getParameter("isAll");
	        String searchDistriUsers = getHttpRequest().getParameter("searchDistriUsers");
	        
	        int page = NumberUtils.toInt(pageStr, 1);
	        int pageSize = NumberUtils.toInt(pageSizeStr, 25);
	        
	        // The filter combines the userquery text with designation, manager and team lists, and
	        // then turns on limited-rollout checking and active-only.
	        UserFilter userFilter = new UserFilter(usernameQuery ,designationsCsv, null, managersCsv, null, teamsCsv, page, pageSize, "FULL_NAME", "ASC");
	        userFilter.setCheckLimitedRollout(true);
	        userFilter.setGetActiveUsersOnly(true);
	        // use only for distribution users
	        if(StringUtils.isNotBlank(searchDistriUsers) && Boolean.parseBoolean(searchDistriUsers)){
	        	// Reached only when searchDistriUsers is "true" in any case. distIds are split as
	        	// in doSuggestUsers, but searchFrom is passed unchanged, without the group and
	        	// self rewrite that doSuggestUsers applies.
	        	String distIdsStr = getHttpRequest().getParameter("distIds");
	        	String [] distIds = StringUtils.split(distIdsStr, ",");
	        	String searchFrom = getHttpRequest().getParameter("searchFrom");
	        	userFilter.setDistIds(distIds);
	        	userFilter.setSearchFrom(searchFrom);
	        	userFilter.setSearchDistriUsers(true);
	        }
            UpraiseSearchResults<User> searchResults = this.userService.findUsers(null, userFilter);
            List<User> usersList = searchResults.getResults();
            // Usernames of the results and of their managers go into a set so one findJiraUsers
            // call covers them all; three users sharing one manager give four names.
            Set<String> usersSet = new HashSet<String>();
            for(User user : usersList){
            	usersSet.add(user.getUsername());
            	if(user.getManager()!=null)
            		usersSet.add(user.getManager().getUsername());
            }
            Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUserKey,usersSet);
            User loggedInUpraiseUser = userService.findByUsername(null, loggedInUserKey);
            UserDetails loggedInUserDetails = userService.findJiraUser(loggedInUser, loggedInUser.getKey());
            Map<String,Object> context = new HashMap<String,Object>();
			context.put("req", getHttpRequest());
			context.put("i18n", this.i18n);
			context.put("searchResults", searchResults);
			context.put("jiraUserDetailsMap", userDetails);
			context.put("loggedInUpraiseUser" , loggedInUpraiseUser);
			context.put("loggedInUserDetails", loggedInUserDetails);
			// isAll is false unless the parameter is present and equals "true" in any case.
			context.put("isAll", isAllStr !=null ? Boolean.parseBoolean(isAllStr) : false);
			context.put("totalUser", searchResults.getTotalRows());
			int smallSize = Avatar.Size.SMALL.getPixels();
			context.put("SS_AVATAR_KEY", smallSize+"x"+smallSize);
			StringWriter writer = new StringWriter();
	        templateRenderer.render("/templates/upraise/cf/search_insight_view_users_result.vm", context, writer);
	        String usersListHtml = writer.toString();
	        
	        result.put("userCount", searchResults.getTotalRows());
	        result.put("status", "success");
	        result.put("usersListHtml", usersListHtml);
	        result.put("users", Util.getUsersJson(searchResults.getResults()));
        } catch (Exception e) {
        	JSONArray errors = new JSONArray();
        	errors.put("Error in UserAction.doGetUsersForBulkDialog()");
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(result.toString());
            log.error("Error in UserAction.doGetUsersForBulkDialog()", e);
            return null;
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Schedules the background job that syncs users for the given status value. The checks run in
     * this order: license, a required status parameter, then edit-any-user permission; each
     * failure writes a 400 with an errors object keyed status. The job record named syncUsersJob
     * is created on first use and reused after that.
     */
    @RequiresXsrfCheck
    public String doSyncUsers() throws IOException, JSONException {
    	if(!this.licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
    		return null;
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        String statusStr = getHttpRequest().getParameter("status");
        if(StringUtils.isBlank(statusStr)){
        	JSONObject error = new JSONObject();
        	error.put("status", this.i18n.getText("upraise.this.field.required"));
        	result.put("errors", error);
        	getHttpResponse().setStatus(400);
        	getHttpResponse().getWriter().print(result.toString());
        	return null;
        }
        
        ApplicationUser loggedInJiraUser = getLoggedInUser();
        User loggedInUser = this.userService.findByUsername(null, loggedInJiraUser.getKey());
        if(!CompanyDirectoryPermission.hasEditUsersForAny(loggedInUser)) {
        	JSONObject error = new JSONObject();
        	error.put("status", this.i18n.getText("upraise.cant.manage.user.permission"));
        	result.put("errors", error);
        	getHttpResponse().setStatus(400);
        	getHttpResponse().getWriter().print(result.toString());
        	return null;
        }
        // A non-numeric status becomes 0, and the number goes to the job as its info string.
        int status = NumberUtils.toInt(statusStr);
		try {
			UpraiseJob upraiseJob = this.upraiseJobService.findByName("syncUsersJob");
			if(upraiseJob==null){
				upraiseJob = this.upraiseJobService.create("syncUsersJob");
			}else{
				// If the scheduler has details for the job's id and reports them runnable, a new
				// run is refused with the already-running message and status 400.
				JobId id = UpraisePluginScheduleManagerImpl.toJobId(upraiseJob);
				JobDetails  jobDetails = this.schedulerService.getJobDetails(id);
				if(jobDetails!=null && jobDetails.isRunnable()){
					JSONArray error = new JSONArray();
					error.put(this.i18n.getText("upraise.users.job.already.running.msg", new Serializable[]{"sync"}));
		        	result.put("errorMessages", error);
		        	getHttpResponse().setStatus(400);
		        	getHttpResponse().getWriter().print(result.toString());
		        	return null;
				}
			}
			upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.SYNC_USERS_JOB);
			upraiseJob.setInfoString(String.valueOf(status));
			this.upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0L);
			
			result.put("successMessage", this.i18n.getText("upraise.users.job.scheduled.success.msg", new Serializable[]{"sync"}));
			getHttpResponse().getWriter().print(result.toString());
        }catch(Exception e){
			log.error("Exception in doSyncUsers()", e);
            JSONObject error = new JSONObject();
            error.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(error.toString());
		}
		return null;
    }

    /**
     * Schedules the import job for the given Jira groups in the same way as doSyncUsers. The
     * checks are license, a required jiraGroups parameter, then the add-users permission, and each
     * refusal is a 400 with errors keyed jiraGroups. The raw jiraGroups string becomes the job's
     * info string. importUsersJob is created on first use, or refused while the scheduler reports
     * it runnable.
     */
    @RequiresXsrfCheck
    public String doImportUsers() throws IOException, JSONException {
    	if(!this.licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
    		return null;
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        String jiraGroupsStr = getHttpRequest().getParameter("jiraGroups");
        if(StringUtils.isBlank(jiraGroupsStr)){
        	JSONObject error = new JSONObject();
        	error.put("jiraGroups", this.i18n.getText("upraise.import.users.select.group.error"));
        	result.put("errors", error);
        	getHttpResponse().setStatus(400);
        	getHttpResponse().getWriter().print(result.toString());
        	return null;
        }
        ApplicationUser loggedInJiraUser = getLoggedInUser();
        User loggedInUser = this.userService.findByUsername(null, loggedInJiraUser.getKey());
        if(!CompanyDirectoryPermission.hasAddUsersPermission(loggedInUser)) {
        	JSONObject error = new JSONObject();
        	error.put("jiraGroups", this.i18n.getText("upraise.cant.manage.user.permission"));
        	result.put("errors", error);
        	getHttpResponse().setStatus(400);
        	getHttpResponse().getWriter().print(result.toString());
        	return null;
        }
		try {
			UpraiseJob upraiseJob = this.upraiseJobService.findByName("importUsersJob");
			if(upraiseJob==null){
				upraiseJob = this.upraiseJobService.create("importUsersJob");
			}else{
				JobId id = UpraisePluginScheduleManagerImpl.toJobId(upraiseJob);
				JobDetails  jobDetails = this.schedulerService.getJobDetails(id);
				if(jobDetails!=null && jobDetails.isRunnable()){
					JSONArray error = new JSONArray();
					error.put(this.i18n.getText("upraise.users.job.already.running.msg", new Serializable[]{"import"}));
		        	result.put("errorMessages", error);
		        	getHttpResponse().setStatus(400);
		        	getHttpResponse().getWriter().print(result.toString());
		        	return null;
				}
			}
			upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.IMPORT_USERS_JOB);
			upraiseJob.setInfoString(jiraGroupsStr);
			this.upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0L);
			
			result.put("successMessage", this.i18n.getText("upraise.users.job.scheduled.success.msg", new Serializable[]{"import"}));
			getHttpResponse().getWriter().print(result.toString());
        }catch(Exception e){
			log.error("Exception in doImportUsers()", e);
            JSONObject error = new JSONObject();
            error.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(error.toString());
		}
		return null;
    }

    /**
     * Renders the directory list html for the filter built by buildUserFilter. Jira details for
     * every result and its manager come from one batched call. The designation, team and manager
     * column flags are true only when their parameters equal "true". No license or permission
     * check is made here.
     */
    public String doSearchUsers() throws Exception {
      	getHttpResponse().setContentType("application/json");
    		try {
    			ApplicationUser loggedInUser = getLoggedInUser();
    			User loggedIn = this.userService.findByUsername(null, loggedInUser.getKey());
    			UserFilter userFilter = buildUserFilter(loggedIn);

		    	UpraiseSearchResults<User> users = userService.findUsers(null, userFilter);
          		
          	Set<String> usersSet = new HashSet<String>();
           	for(User user : users.getResults()){
          		usersSet.add(user.getUsername());
          		if(user.getManager()!=null) {
          			usersSet.add(user.getManager().getUsername());
          		}
          	}

          	Map<String, UserDetails> userDetails  = this.userService.findJiraUsers(loggedInUser.getKey(), usersSet);

          	int largeSize = Avatar.Size.LARGE.getPixels();
		// Sets both the field and the template variable to the large avatar size.
		setSS_AVATAR_KEY(largeSize+"x"+largeSize);

	    	Map<String,Object> context = new HashMap<String,Object>();
    			context.put("req", getHttpRequest());
    			context.put("i18n", this.i18n);
    			context.put("SS_AVATAR_KEY", largeSize+"x"+largeSize);
    			context.put("searchResults", users);
    			context.put("jiraUserDetailsMap", userDetails);
			String showDesignationColumnStr = getHttpRequest().getParameter("showDesignationColumn"); 
			String showTeamColumnStr = getHttpRequest().getParameter("showTeamColumn");
			String showManagerColumnStr = getHttpRequest().getParameter("showManagerColumn"); 
    			context.put("showDesignationColumn", Boolean.valueOf(showDesignationColumnStr));
    			context.put("showTeamColumn", Boolean.valueOf(showTeamColumnStr));
    			context.put("showManagerColumn", Boolean.valueOf(showManagerColumnStr));

			String isTeamProfileStr = getHttpRequest().getParameter("isTeamProfile");
			boolean isTeamProfile = Boolean.valueOf(isTeamProfileStr);
			String jiraGroups = "";
			// For a team profile, the Jira groups of each team in the filter are joined into one
			// label. Teams with "a,b" and "c" give "a,b,c", which is shown as the localised label
			// followed by ": a, b, c". If getByIdLighter returns null, the call on it throws and
			// the 400 branch runs.
			if(isTeamProfile) {
				long[] teams = userFilter.getTeams();
				if(teams != null && teams.length > 0) {
					for(int i = 0;i < teams.length;i++) {
						long tid = teams[i];
						Team t = teamService.getByIdLighter(tid);
						if(StringUtils.isNotBlank(t.getJiraGroups())) {
							if(jiraGroups.length() > 0) {
								jiraGroups += ",";
							}
							jiraGroups += t.getJiraGroups();
						}
					}
					if(StringUtils.isNotBlank(jiraGroups)) {
						jiraGroups = i18n.getText("upraise.teams.jira.group.label")+": "+jiraGroups.replace(",",", ");
					}
				}
			}
			
			context.put("isTeamProfile", isTeamProfile);
			context.put("jiraGroups", jiraGroups);			
			StringWriter htmlWriter = new StringWriter();
				templateRenderer.render("/templates/upraise/common/users_list_view.vm", context, htmlWriter);
				JSONObject result = new JSONObject();
				result.put("html", htmlWriter.toString());
				getHttpResponse().getWriter().print(result.toString());
    		} catch (Exception e) {
        		 log.error("Exception in doMyProfile()", e);
        		 JSONObject error = new JSONObject();
        		 error.put("errorMessages", "Exception in doMyProfile()");
        		 error.put("stackTrace", Util.getStackTraceString(e));
        		 getHttpResponse().setStatus(400);
        		 getHttpResponse().getWriter().print(error.toString());
    		}
    		return null;
      	}

    /**
     * Renders the list of permission module names to html for the role-permissions screen. It
     * checks the license by redirect but checks no role permission, unlike doGetRolePermissions.
     */
    public String doGetRolePermissionsModule() throws Exception {
        if(!this.licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
            return null;
        getHttpResponse().setContentType("application/json");
        try {
        	List<String> permissionModules = permissionModulesService.getPermissionModules();
            Map<String,Object> context = new HashMap<String,Object>();
            context.put("req", getHttpRequest());
            context.put("i18n", this.i18n);
            context.put("permissionModules", permissionModules);

            StringWriter htmlWriter = new StringWriter();
            templateRenderer.render("/templates/upraise/admin/role_permissions_module_list.vm", context, htmlWriter);
            JSONObject result = new JSONObject();
            result.put("html", htmlWriter.toString());
            getHttpResponse().getWriter().print(result.toString());
        } catch (Exception e) {
        	log.error("Exception in doGetRolePermissions()", e);
        	JSONObject error = new JSONObject();
        	error.put("errorMessages", "Exception in doGetRolePermissions()");
        	error.put("stackTrace", Util.getStackTraceString(e));
        	getHttpResponse().setStatus(400);
        	getHttpResponse().getWriter().print(error.toString());
        }
        return null;
    }

    /**
     * Renders the role-by-permission grid for one module. Callers without the manage-roles
     * permission tab get 400 with a localised message.
     */
    public String doGetRolePermissions() throws Exception {
    	if(!this.licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
    		return null;
    	getHttpResponse().setContentType("application/json");
    	ApplicationUser loggedIn = getLoggedInUser();
    	User loggedInUser = this.userService.findByUsername(null, loggedIn.getKey());
  		JSONObject result = new JSONObject();
  		if(!CompanyDirectoryPermission.hasManageRolesPermissionTab(loggedInUser)) {
  			result.put("errorMessages", i18n.getText("upraise.cant.manage.roles.permissions.permission"));
			getHttpResponse().setStatus(400);
			getHttpResponse().getWriter().print(result.toString());
			return null;
  		}
		try {
			String moduleName = getHttpRequest().getParameter("moduleName");

			List<Role> roles = this.roleService.findAllRoles();

			List<PermissionModules> permissionModules = permissionModulesService.getAllPermissionModules(moduleName);
			Map<String, List<PermissionModules>> myMaps = new LinkedHashMap<String, List<PermissionModules>>();
			List<String> subModuleList=new ArrayList<String>();
			// Groups the modules by sub-module name, with subModuleList recording each name once
			// in first-seen order.
			for (PermissionModules item : permissionModules) {
			    if (!myMaps.containsKey(item.getSubModuleName()))
			    {
			        myMaps.put(item.getSubModuleName(), new ArrayList<PermissionModules>());
			        subModuleList.add(item.getSubModuleName());
			    }
			    myMaps.get(item.getSubModuleName()).add(item);
			}
			
			// The names are then put into the fixed display order, and a LinkedHashMap keeps that
			// order for the template.
			List<String> finalSubModuleList= sortPermissionSubModules(subModuleList);
			Map<String, List<PermissionModules>> outputMaps = new LinkedHashMap<String, List<PermissionModules>>();
			for(String string :finalSubModuleList){
				outputMaps.put(string, myMaps.get(string));
			}
			
			Map<String,Object> context = new HashMap<String,Object>();
			context.put("req", getHttpRequest());
			context.put("i18n", this.i18n);
			context.put("roles", roles);
			context.put("permissionModuleMap", outputMaps);

			StringWriter htmlWriter = new StringWriter();
			templateRenderer.render("/templates/upraise/admin/role_permissions_list.vm", context, htmlWriter);
			result.put("html", htmlWriter.toString());
			getHttpResponse().getWriter().print(result.toString());
		} catch (Exception e) {
			log.error("Exception in doGetRolePermissions()", e);
			JSONObject error = new JSONObject();
			error.put("errorMessages", "Exception in doGetRolePermissions()");
			error.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
			getHttpResponse().getWriter().print(error.toString());
		}
    	return null;
    }

	/**
	 * Sorts inputModules in place by each name's position in moduleOrder and returns the same
	 * list. A name not in moduleOrder has position -1, so it sorts before every known name.
	 * Collections.sort is stable, so unknown names keep their relative order. For example,
	 * [upraise.feedback, x, upraise.distributions] becomes [x, upraise.feedback,
	 * upraise.distributions].
	 */
	public List<String> sortPermissionSubModules(List<String> inputModules) {
        final List<String> moduleOrder = Arrays.asList("upraise.sub.module.generic.text", "upraise.sub.module.company.level.text", "upraise.sub.module.team.level.text", "upraise.sub.module.individual.level.text", "upraise.feedback", 
				"upraise.sub.module.feedback.requests.text", "upraise.sub.module.templates.text", "upraise.distributions",
        		"upraise.sub.module.user.management.text","upraise.sub.module.team.management.text");
        Collections.sort(inputModules, new Comparator<String>() {
        	@Override
        	public int compare(String module1, String module2) {
        		return Integer.valueOf(moduleOrder.indexOf(module1)).compareTo(moduleOrder.indexOf(module2));
        	}
        });
        return inputModules;
    }

    /**
     * Saves one role's permission for one module and returns the refreshed grid-cell html. All
     * validation problems are collected into errors before a single 400 reply, so a caller without
     * the manage-roles tab also gets any other messages. Saving takes one of three paths:
     * module-level when the module has no options, clearing every option when permission is false,
     * or writing each submitted option with its own flag.
     */
    @RequiresXsrfCheck
	public String doSaveRolePermissions() throws Exception{

		JSONObject result = new JSONObject();

		JSONArray errors = new JSONArray();
		Map<String, String> fieldErrors = new HashMap<String, String>();
		getHttpResponse().setContentType("application/json");

		if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		String moduleId = getHttpRequest().getParameter("moduleId");
		String roleIdStr = getHttpRequest().getParameter("roleId");
		String isPermissionStr = getHttpRequest().getParameter("permission");
		String optionDataStr = getHttpRequest().getParameter("optionData");
		ApplicationUser loggedInUser = getLoggedInUser();
    	User loggedIn = this.userService.findByUsername(null, loggedInUser.getKey());

    	try {
    		if(!CompanyDirectoryPermission.hasManageRolesPermissionTab(loggedIn)) {
    			errors.put(this.i18n.getText("upraise.cant.manage.roles.permissions.permission"));
    		}

	   		// The empty placeholder is used only when moduleId is blank, and that case always adds
	   		// an error, so the save never runs with it.
	   		PermissionModules permisionModule =  new PermissionModules();
	   		if(!StringUtils.isBlank(moduleId)) {
	   			permisionModule = this.permissionModulesService.getById(moduleId);
	   			if(permisionModule==null) {
	   				errors.put(this.i18n.getText("upraise.permission.doesnt.exist"));
	   			}
			}else 
				{
	   				errors.put(this.i18n.getText("upraise.invalid.permission.text"));
	   			}

    	   		Long roleId = null;
    	   		if(!StringUtils.isBlank(roleIdStr)) {
    	   			// A non-numeric roleId becomes 0.
    	   			roleId = NumberUtils.toLong(roleIdStr);
    	   		} else {
    	   			errors.put(this.i18n.getText("upraise.invalid.role.text"));
    	   		}

    	   		boolean permission = false;
    	   		if(!StringUtils.isBlank(isPermissionStr)) {
    	   			permission = Boolean.parseBoolean(isPermissionStr);
    	   		}

    	   		// optionData must be a JSON array of objects with id and permission; a missing
    	   		// value makes the JSONArray constructor throw, which is caught below as a 400.
    	   		boolean isAtLeastOneCheck = false;
    	   		JSONArray array = new JSONArray(optionDataStr);
    	   		if(array.length()>0){

	    	   		// The scan stops at the first blank id, adding an error, or at the first
	    	   		// checked option. An array with no checked option adds the select-an-option
	    	   		// error, and an empty array skips this check entirely.
	    	   		for(int i=0;i<array.length();i++) {
	    	   			String optionId = array.getJSONObject(i).getString("id");
	    	   			boolean perm = array.getJSONObject(i).getBoolean("permission");

	    	   			if(StringUtils.isBlank(optionId)) {
	    	   				errors.put(this.i18n.getText("upraise.invalid.permission.option.text"));
	    	   				break;
	    	   			}
	    	   			if(perm) {
	    	   				isAtLeastOneCheck = true;
	    	   				break;
	    	   			}
	    	   		}
	    	   		if(!isAtLeastOneCheck) {
	    	   			errors.put(this.i18n.getText("upraise.validation.select.permission.option"));
	    	   		}
    	   		}

    	   		if(errors.length()>0) {
    	   			result.put("errorMessages", errors);
    				getHttpResponse().setStatus(400);
    				getHttpResponse().getWriter().print(result.toString());
    	   			return null;
    	   		}

    	   		// A module without options gets one module-level row with a null option id.
    	   		if(permisionModule!=null && permisionModule.getPermissionOptions()==null) {

    	   			this.permissionsService.createUpdatePermissions(permisionModule.getId(), null, roleId, permission, loggedInUser.getUsername());
    	   		} else {
    	   			// Unchecked: every option of the module is switched off, whatever optionData
    	   			// held.
    	   			if(!permission) {
    	   				if(permisionModule!=null && permisionModule.getPermissionOptions()!=null && permisionModule.getPermissionOptions().size()>0) {
	    	   				for(PermissionOption option : permisionModule.getPermissionOptions()) {
	    	   					this.permissionsService.createUpdatePermissions(permisionModule.getId(), option.getId(), roleId, false, loggedInUser.getUsername());
	    	   				}
    	   				}
    	   			}else {
	    	   			// Checked: each submitted option is written with its own flag, so
	    	   			// unchecked ones are stored as false as well.
	    	   			for(int i=0;i<array.length();i++) {
		    	   			String optionId = array.getJSONObject(i).getString("id");
		    	   			boolean is_Perm = array.getJSONObject(i).getBoolean("permission");
		    	   			this.permissionsService.createUpdatePermissions(permisionModule.getId(), optionId, roleId, is_Perm, loggedInUser.getUsername());
		    	   		}
	    	   		}
    	   		}

    	   		// The role name selects a localised label for the template; any other name leaves
    	   		// the label empty.
    	   		Role role = this.roleService.getRoleById(roleId);
				String roleName = "";
				if(role.getName().equals("HR_ADMIN")){
					roleName = i18n.getText("upraise.admin.role.text");
				} else if(role.getName().equals("SUPER_ADMIN")){
					roleName = i18n.getText("upraise.super.admin.role.text");
				} else if(role.getName().equals("USER")){
					roleName = i18n.getText("upraise.user.role.text");
				}else if(role.getName().equals("COMPANY_OKR")){
					roleName = i18n.getText("upraise.settings.role.COMPANY_OKR");
				}else if(role.getName().equals("NO_ACCESS")){
					roleName = i18n.getText("upraise.no.access.role.text");
				}

    	   		Map<String,Object> context = new HashMap<String,Object>();
    			context.put("req", getHttpRequest());
    			context.put("i18n", this.i18n);
    			context.put("module", permisionModule);
    			context.put("role", role);
				context.put("roleName", roleName);
    			StringWriter htmlWriter = new StringWriter();
    			templateRenderer.render("/templates/upraise/admin/role_permissions_td.vm", context, htmlWriter);
    	   		result.put("html", htmlWriter.toString());

    	   		// The cache is cleared only on the success path, after the rows are written and
    	   		// the cell is rendered.
    	   		userService.clearCache();
    	   		result.put("successMessage", i18n.getText("upraise.permission.success.text"));
    	   		result.put("status", "success");
	        } catch (Throwable  e) {
	            log.error(this.i18n.getText("upraise.failed.to.save.permission.message"), e);
	            errors.put(this.i18n.getText("upraise.failed.to.save.permission.message"));
	            result.put("stackTrace", Util.getStackTraceString(e));
	            getHttpResponse().setStatus(400);
	        }

		if(fieldErrors.size() > 0){
			result.put("errors", (Object) fieldErrors);
			getHttpResponse().setStatus(400);
		}

		// After a caught failure, the collected errors are added here, and one print covers both
		// success and failure.
		if(errors.length() > 0){
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}


	/**
	 * Set by doFindUsers and doUserProfile before they return unauthorisedaccess; the view reads
	 * it through getErrorMessage.
	 */
	public String errorMessage;

	/**
	 * @return Returns the errorMessage.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage The errorMessage to set.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
