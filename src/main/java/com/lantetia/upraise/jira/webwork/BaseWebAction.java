/*
 * Provides a base Jira web action that, before running an action's command method, checks the
 * caller against a permission annotation on that method and loads plugin settings into fields for
 * the view to read. In execute, the command name is mapped by reflection to a do-method, and any
 * HasAccess annotation on it is checked through PermissionUtils. If the check fails, execute
 * writes a JSON error directly to the response and returns null. Otherwise it caches the caller's
 * admin status, copies feature flags from SettingsService into public fields, and delegates to the
 * superclass. Last, it makes sure a user record exists for the caller.
 */
package com.lantetia.upraise.jira.webwork;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.jira.filter.HasAccess;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.utils.permissions.PermissionUtils;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply do-methods whose names match their command names, and views read the flags set
 * here through the getters below. Every request runs execute, so flags come from SettingsService
 * fresh each time rather than being kept between requests.
 */
public class BaseWebAction extends JiraWebActionSupport {
	
	private static final long serialVersionUID = 6481637160439362587L;

	public static final String MAIN_DASHBOARD = "maindashboard";
	public static final String DEFAULT_ALL_OBJECTIVES_VIEW = "myobjectives";
	public static final String OBJECTIVE_DETAILS_VIEW = "objectivedetailsview";
	public static final String OBJECTIVE_COMMENT_VIEW = "objectivecomments";
	public static final String OBJECTIVE_DETAILS_NO_ACCESS = "objectivedetailsnoaccess";
	public static final String OBJECTIVE_DOES_NOT_EXIST = "objectivedoesnotexist";
	public static final String USER_DOES_NOT_EXIST = "userdoesnotexist";
	public static final String TEAM_DOES_NOT_EXIST = "teamdoesnotexist";
	public static final String USER_NOT_AUTHORISED = "unauthoriseduser";
	public static final String ADD_NEW_OBJECTIVE_FORM_VIEW = "addnewobjectiveform";
	public static final String ADD_NEW_OBJECTIVE_CYCLE_FORM_VIEW = "addnewobjectivecycleform";
	public static final String ADD_NEW_OBJECTIVE_CYCLE_VIEW = "addnewobjectivecycle";
	public static final String MY_FEEDBACKS_VIEW = "myfeedbacks";
	public static final String GENERAL_FEEDBACKS_VIEW = "generalfeedbacks";
	public static final String INSIGHT_VIEW = "insightview";
	public static final String INSIGHT_VIEW_DETAILS = "insightviewdetails";
	public static final String LISTVEIW = "listview";
	public static final String LISTTEAM = "listteam";
	public static final String REVIEW_FORM_BUILDER = "reviewformbuilder";
	public static final String CONFIGURE_REVIEW_FORM = "configurereviewform";
	public static final String DISTRIBUTE_REVIEW_FORM = "destributereviewform";
	public static final String LISTTEAM_MY_VIEW = "listteammyview";
	public static final String PERFORMANCE_REVIEW_FORM = "performancereviewform";
	public static final String CONFIGURE_ADMIN = "configureadmin";
	public static final String VIEW_ISSUE_FEEDBACKS = "viewissuefeedbacks";
	public static final String UNAUTHORISED_ACCESS = "unauthorisedaccess";
	public static final String HR_VIEW = "hr_view";
	public static final String HR_ALL_REVIEWS="hrallreviews";
	public static final String HR_VIEW_NAV = "hrviewnav";
	/**
	 * Filled lazily by getConstants and shared by every instance and thread, which is why
	 * getConstants is synchronized.
	 */
	private static Map<String, Object> constants = new HashMap<String, Object>();
    public static final String LICENSE_ADMIN = "license_admin";
    public static final String LICENSE_ERROR = "license_error";
    public static final String OBJECTIVE_USER_REPORT="objectiveuserreport";
    public static final String OBJECTIVE_GRADING="objectivegrading";
    public static final String UPRAISE_ADMINS = "upraiseadmins";
    
	private String page;
	private String tz;
	private String datePattern;
    /**
     * Three states: null means not yet worked out for this action, and true or false is the cached
     * result of isAuthorizedAdmin.
     */
    private Boolean isHRAdmin = null;
    private String licenseError = "";
	
	public static final String ADD_NEW_COMPNAY_OBJECTIVE_VIEW = "addnewcompanyobjective";
	private boolean isCompanyObjective;
	public static final String ALL_OBJECTIVE_LIST = "allobjectivelist";
	public static final String OBJECTIVE_MAIN_PAGE = "objectivemainpage";
	public static final String USER_PROFILE_MAIN_PAGE = "userprofilemainpage";
	public static final String FEEDBACKS_VIEW = "feedbacks";
	public static final String COMPANY_DASHBOARD = "companydashboard";
	public static final String OBJECTIVE_TREE_VIEW = "objectivetreeview";
	
	/**
	 * Built as "width x height" from the Jira avatar size. For example, a size of 16 pixels would
	 * give the key "16x16". The same pattern applies to the three constants below.
	 */
	public static final String USER_ICON_SMALL = Avatar.Size.SMALL.getPixels() + "x"
			+ Avatar.Size.SMALL.getPixels();

	public static final String USER_ICON_MEDIUM = Avatar.Size.MEDIUM.getPixels() + "x"
			+ Avatar.Size.MEDIUM.getPixels();

	public static final String USER_ICON_LARGE = Avatar.Size.LARGE.getPixels() + "x"
			+ Avatar.Size.LARGE.getPixels();
	
	public static final String USER_ICON_NORMAL = Avatar.Size.NORMAL.getPixels() + "x"
			+ Avatar.Size.NORMAL.getPixels();
	
	public static final String KR_DETAILS_VIEW = "krdetailsview";
	
	public static final String MIGRATION_CHECK_PAGE = "migrationcheckpage";
	
	private static final Logger log = LoggerFactory.getLogger(BaseWebAction.class);
	public static final String TEAM_PROFILE_MAIN_PAGE = "teamprofilemainpage";
	/**
	 * These public flags are defaults only. execute overwrites each of them before the superclass
	 * runs, except when the access check fails and execute returns early.
	 */
	public boolean okrsEnabled = true;
	public boolean feedbacksEnabled = true;
	public boolean formsEnabled = true;
	public boolean driftEnabled = true;
	public boolean defaultProjectAccessCf = false;
	public boolean defaultProjectAccessOkr = false;
	public static final String KR_NO_ACCESS = "krnoaccess";
	public boolean driftAccessNonAdmin = true;
	public boolean supportAccessNonAdmin = true;
    public boolean krEnabled = false;
    public boolean issueAsKrEnabled = false;
    public boolean linkIssueAsActionTodo;
    public boolean linkIssueAsActionMetric;
    public boolean linkIssueToFeedback;
    public boolean linkObjectiveToFeedback;
    public boolean linkKRToFeedback;
    public boolean okrTypeCompanyEnabled;
    public boolean okrTypeTeamEnabled;
    public boolean okrTypeIndividualEnabled;
    public String okrTypeCompanyName;
    public String okrTypeTeamName;
    public String okrTypeIndividualName;
    public boolean teamTypeAsObjLevelEnabled;
    public boolean supportMultipleUnits;
    public boolean unitOkrVisibilityEnabled;
    public boolean multipleReceivers;
    public boolean metricKRProgressAutomation;
	
	/**
	 * Set as a side effect of isAuthorizedAdmin, so it stays null until that method has found the
	 * caller's record.
	 */
	private User loggedInUserInfo;

	/**
	 * Set in execute after the access check, from a fresh lookup, so it picks up a record that
	 * checkNotifications may have just created.
	 */
	public User loggedIn;
	
	public BaseWebAction() {
		
	}
	
	/**
	 * Fills the map only on the first call, while it is empty. Entries are put in order, so a key
	 * from Constants.getConstantsMap replaces a view-name entry with the same key. The five
	 * cycle-status numbers are put last and win over any such key. Callers get the shared map
	 * itself, so anything they add persists for all later callers.
	 */
	public static synchronized Map<String, Object> getConstants() {
		if (constants.size() == 0) {
			constants.put("MAIN_DASHBOARD", MAIN_DASHBOARD);
			constants.put("DEFAULT_ALL_OBJECTIVES_VIEW", DEFAULT_ALL_OBJECTIVES_VIEW);
			constants.put("ADD_NEW_OBJECTIVE_FORM_VIEW", ADD_NEW_OBJECTIVE_FORM_VIEW);
			constants.put("MY_FEEDBACKS_VIEW", MY_FEEDBACKS_VIEW);
			constants.put("GENERAL_FEEDBACKS_VIEW", GENERAL_FEEDBACKS_VIEW);
			constants.put("INSIGHT_VIEW", INSIGHT_VIEW);
			constants.put("ALL_OBJECTIVE_LIST", ALL_OBJECTIVE_LIST);
			constants.put("OBJECTIVE_MAIN_PAGE", OBJECTIVE_MAIN_PAGE);
			constants.put("FEEDBACKS", FEEDBACKS_VIEW);
			constants.put("COMPANY_DASHBOARD",COMPANY_DASHBOARD);
			constants.put("OBJECTIVE_TREE_VIEW",OBJECTIVE_TREE_VIEW);
			constants.put("USER_ICON_SMALL",USER_ICON_SMALL);
			constants.put("USER_ICON_MEDIUM",USER_ICON_MEDIUM);
			constants.put("USER_ICON_LARGE",USER_ICON_LARGE);
			constants.put("USER_ICON_NORMAL",USER_ICON_NORMAL);
			
			constants.putAll(Constants.getConstantsMap());
			
			constants.put("OBJECTIVE_CYCLE_ACTIVE",1);
			constants.put("OBJECTIVE_CYCLE_SCHEDULED",2);
			constants.put("OBJECTIVE_CYCLE_READY_FOR_GRADING",0);
			constants.put("OBJECTIVE_CYCLE_READY_TO_CLOSE",5);
			constants.put("OBJECTIVE_CYCLE_CLOSED",3);
		}
		return constants;
	}


	public String getLicenseError() {
		return licenseError;
	}



	public void setLicenseError(String licenseError) {
		this.licenseError = licenseError;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}
	
    public boolean hasHRRole() {
        return true;
    }

	public String getTz() {
		return tz;
	}

	public void setTz(String tz) {
		this.tz = tz;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}
	
	/**
	 * Reads false while the status is still unknown (null), so a view that asks before execute has
	 * run sees a non-admin.
	 */
	public boolean isHRAdmin() {
        return isHRAdmin != null ? isHRAdmin : false;
    }

	private void setHRAdmin(boolean isHRAdmin) {
        this.isHRAdmin = isHRAdmin;
    }

	public void setIsCompanyObjective(boolean value) {
		this.isCompanyObjective = value;
	}

	public boolean getIsCompanyObjective() {
		return isCompanyObjective;
	}
	
	/**
	 * Returns the cached answer when one exists, so the user lookup happens at most once per
	 * action instance. A caller counts as authorized if the record grants the HR role or
	 * super-admin. Any exception, such as a missing Jira user or record, is swallowed and yields
	 * false without filling the cache. Note that execute still stores that false through
	 * setHRAdmin.
	 */
	protected boolean isAuthorizedAdmin(UserService userService) {
	    if (isHRAdmin != null) {
	        return isHRAdmin;
	    }
	    
        boolean isAuthorized = false;
        try {
            ApplicationUser loggedInJiraUser = getLoggedInUser();
            User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());
            
            if (loggedInUserInfo.isHrRoleGranted() || loggedInUserInfo.isSuperAdmin()) {
                isAuthorized = true;
            }
            // The cache and the user record are set only when the lookup succeeds.
            setHRAdmin(isAuthorized);
            setLoggedInUpraiseUser(loggedInUserInfo);
        } catch (Exception e) {
            
        }
        return isAuthorized;
    }
	
	protected User getLoggedInUpraiseUser() {
	    return loggedInUserInfo;
	}
	
	protected void setLoggedInUpraiseUser(User loggedInUserInfo) {
	    this.loggedInUserInfo = loggedInUserInfo;
	}
	
	/**
	 * Creates a user record from the Jira user's key, display name and username when none exists
	 * yet, with the key recorded as both creator and modifier. An anonymous request does nothing.
	 * A failed create is logged rather than thrown, so the request goes on.
	 */
	private void checkNotifications(UserService userService) {
		ApplicationUser loggedInAppUser = getLoggedInUser();
		if (loggedInAppUser != null) {
			User user = userService.findByUsername(null, loggedInAppUser.getKey());
			if (user == null) {
				User create = new com.lantetia.upraise.models.user.User(loggedInAppUser.getKey());
				create.setFullName(loggedInAppUser.getDisplayName());
				create.setJiraUsername(loggedInAppUser.getUsername());
				create.setCreator(loggedInAppUser.getKey());
				create.setModifiedBy(loggedInAppUser.getKey());
				try {
					userService.createUser(create, true);
				} catch (Exception e) {
					log.error("Exception in creating default user ",e);
				}
			}
		}
	}
	
	/**
	 * Order matters here: access check, early error response, admin status, settings, then the
	 * superclass, with record creation always run afterwards.
	 */
	@Override
	public String execute() throws Exception {
		boolean hasAccess = true;
		UserService userService = StaticAccessor.getUserService();
		I18nResolver i18n = StaticAccessor.getI18n();
		ApplicationUser loggedInJiraUser = getLoggedInUser();
		// Expects a logged-in Jira user, since its key is read here before any check. The record
		// may still be null at this point for a first-time user.
		User loggedinUser = userService.findByUsername(null, loggedInJiraUser.getKey());
		String methodName = getCommandName();
		// Capitalises the first letter to build the do-method name. For example, command "default"
		// becomes "doDefault" and "view" becomes "doView". getMethod finds only public methods,
		// including ones inherited from superclasses.
		methodName = methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
		Method method = getClass().getMethod("do" + methodName);
		// Generic denial text, used unless one of the module and type cases below picks a more
		// specific message.
		String msg = i18n.getText("upraise.unauthorised.user.update.msg");
		// Methods without HasAccess skip every permission check, so hasAccess stays true for them.
		if ( method != null && method.isAnnotationPresent(HasAccess.class))
		{
			Annotation annotation= method.getAnnotation(HasAccess.class);
			HasAccess accessData = (HasAccess) annotation;
			
			// A first-time user gets a record created before the check, so they are judged on that
			// new record rather than refused for lacking one.
			if (loggedinUser == null) {
				checkNotifications(userService);
				loggedinUser = userService.findByUsername(null, loggedInJiraUser.getKey());
			}
			
			if (loggedinUser == null) {
				hasAccess = false;
			} else if (accessData != null && accessData.module() != null && accessData.type() != null) {
				// An empty subType means "no subtype", so it is passed to PermissionUtils as null.
				// For example, subType "" with type "prm_okr_create_comment" checks only that
				// type.
				String subType = accessData.subType() != null && !accessData.subType().equals("") ? accessData.subType() : null;
				hasAccess = PermissionUtils.hasPermission(loggedinUser, accessData.type(), subType);
				// For the feedback module, passing the type check is not enough: the caller must
				// also hold "prm_feed_show_menu". If that second check fails, the generic message
				// is kept.
				if (accessData.module().equals("feedback") && hasAccess) {
					hasAccess = PermissionUtils.hasPermission(loggedinUser, "prm_feed_show_menu", null);
				} else if (accessData.module().equals("okr") && !hasAccess) {
					if (accessData.type().equals("prm_okr_create_comment")) {
						msg = i18n.getText("upraise.cant.add.comment.permission");
					} else if (accessData.type().equals("prm_okr_manage_settings")) {
						msg = i18n.getText("upraise.cant.manage.okr.settings.action.permission");
					}
				} else if (accessData.module().equals("feedback") && !hasAccess) {
					if (accessData.type().equals("prm_feed_manage")) {
						msg =i18n.getText("upraise.cant.manage.feedback.settings.permission");
					}
				}
			}  
		}
		
		// A denied caller gets status 400 and the body {"errorMessages":{"access":msg}}. Returning
		// null stops execute before the settings are loaded or the superclass runs.
		if (!hasAccess) {
			JSONObject result = new JSONObject();
			getHttpResponse().setStatus(400);
			try {
				result.put("errorMessages", new JSONObject().put("access",msg));
				getHttpResponse().setContentType("application/json");
				getHttpResponse().getWriter().print(result.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		SettingsService settingsService = StaticAccessor.getSettingsService();
		// isAuthorizedAdmin caches its own result, and storing it again here also caches false
		// when the lookup failed.
		setHRAdmin(isAuthorizedAdmin(userService));
		
		IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
		setOkrsEnabled(featureEnabled.shouldDisplay("okr_enabled"));
		// Feedback shows only when the setting is on and the caller's record allows the feedback
		// menu. Both parts must be true.
		setFeedbacksEnabled(featureEnabled.shouldDisplay("feedback_enabled") && FeedbackPermission.hasShowFeedbackMenu(loggedinUser));
		setFormsEnabled(featureEnabled.shouldDisplay("form_enabled"));
		setSupportMultipleUnits(featureEnabled.shouldDisplay("SUPPORT_MULTIPLE_UNITS"));
		setDriftEnabled(featureEnabled.shouldDisplay("ENABLE_DRIFT"));
		setDriftAccessNonAdmin(featureEnabled.shouldDisplay("DRIFT_ACCESS_NON_ADMIN"));
		setSupportAccessNonAdmin(featureEnabled.shouldDisplay("SUPPORT_ACCESS_NON_ADMIN"));
		// Boolean.valueOf gives true only for "true" in any letter case. A missing setting (null)
		// or a value like "1" or "yes" gives false.
		setDefaultProjectAccessCf(Boolean.valueOf(settingsService.get("default_cf_enabled")));
		setDefaultProjectAccessOkr(Boolean.valueOf(settingsService.get("default_okr_enabled")));
        setKrEnabled(Boolean.valueOf(settingsService.get("KR_ENABLED")));
        setIssueAsKrEnabled(Boolean.valueOf(settingsService.get("ISSUE_AS_KR_ENABLED")));
        setLinkIssueAsActionMetric(Boolean.valueOf(settingsService.get("LINK_ISSUE_ACTION_METRIC")));
        setLinkIssueAsActionTodo(Boolean.valueOf(settingsService.get("LINK_ISSUE_ACTION_TODO")));
        setLinkIssueToFeedback(Boolean.valueOf(settingsService.get("link_issue_to_feedback")));
        setLinkObjectiveToFeedback(Boolean.valueOf(settingsService.get("link_objective_to_feedback")));
        setLinkKRToFeedback(Boolean.valueOf(settingsService.get("link_kr_to_feedback")));
        setOkrTypeCompanyEnabled(Boolean.valueOf(settingsService.get("OKR_TYPE_COMPANY_ENABLED")));
        setOkrTypeTeamEnabled(Boolean.valueOf(settingsService.get("OKR_TYPE_TEAM_ENABLED")));
        setOkrTypeIndividualEnabled(Boolean.valueOf(settingsService.get("OKR_TYPE_INDIVIDUAL_ENABLED")));
        // The three type names are copied as stored, so they may be null when the setting is
        // absent.
        setOkrTypeCompanyName(settingsService.get("OKR_TYPE_COMPANY_NAME"));
        setOkrTypeTeamName(settingsService.get("OKR_TYPE_TEAM_NAME"));
        setOkrTypeIndividualName(settingsService.get("OKR_TYPE_INDIVIDUAL_NAME"));
        setTeamTypeAsObjLevelEnabled(Boolean.valueOf(settingsService.get("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED")));
        setUnitOkrVisibilityEnabled(Boolean.valueOf(settingsService.get("UNIT_OKR_VISIBILITY")));
        setMultipleReceivers(Boolean.valueOf(settingsService.get("MULTIPLE_RECEIVERS")));

	    setLoggedIn(userService.findByUsername(null, loggedInJiraUser.getKey()));

        // Starts empty so that a missing or unparsable setting leaves no "allowProgressSetting"
        // key and the flag ends false. For example, the value {"allowProgressSetting":true} sets
        // it true, while "{bad" is dropped by the empty catch.
        JSONObject metricSettings = new JSONObject();
        try {
            String value = settingsService.get("PROGRESS_CALCULATION_METRIC");
            if (value != null) {
                metricSettings = new JSONObject(value);
            }
        } catch (JSONException e) {
        }
        setMetricKRProgressAutomation(metricSettings != null && metricSettings.has("allowProgressSetting") ? metricSettings.getBoolean("allowProgressSetting") : false);

        // The finally block runs checkNotifications even when the superclass or the do-method
        // throws, so the caller's record is created either way.
        try {
		    return super.execute();
		} finally {
		    checkNotifications(userService);
		} 
	}

	public boolean isDefaultProjectAccessCf() {
		return defaultProjectAccessCf;
	}

	public void setDefaultProjectAccessCf(boolean defaultProjectAccessCf) {
		this.defaultProjectAccessCf = defaultProjectAccessCf;
	}

	public boolean isDefaultProjectAccessOkr() {
		return defaultProjectAccessOkr;
	}

	public void setDefaultProjectAccessOkr(boolean defaultProjectAccessOkr) {
		this.defaultProjectAccessOkr = defaultProjectAccessOkr;
	}

	public boolean isOkrsEnabled() {
		return okrsEnabled;
	}

	public void setOkrsEnabled(boolean okrsEnabled) {
		this.okrsEnabled = okrsEnabled;
	}

	public boolean isFeedbacksEnabled() {
		return feedbacksEnabled;
	}

	public void setFeedbacksEnabled(boolean feedbacksEnabled) {
		this.feedbacksEnabled = feedbacksEnabled;
	}

	public boolean isFormsEnabled() {
		return formsEnabled;
	}

	public void setFormsEnabled(boolean formsEnabled) {
		this.formsEnabled = formsEnabled;
	}

	/**
	 * Uses a "get" prefix rather than "is", unlike most boolean getters here, so views must refer
	 * to it by that name. The two non-admin access getters below follow the same pattern.
	 */
	public boolean getDriftEnabled() {
		return driftEnabled;
	}

	public void setDriftEnabled(boolean driftEnabled) {
		this.driftEnabled = driftEnabled;
	}

	public boolean getDriftAccessNonAdmin() {
		return driftAccessNonAdmin;
	}

	public void setDriftAccessNonAdmin(boolean driftAccessNonAdmin) {
		this.driftAccessNonAdmin = driftAccessNonAdmin;
	}

	public boolean getSupportAccessNonAdmin() {
		return supportAccessNonAdmin;
	}

	public void setSupportAccessNonAdmin(boolean supportAccessNonAdmin) {
		this.supportAccessNonAdmin = supportAccessNonAdmin;
	}

	public boolean isLinkIssueAsActionTodo() {
		return linkIssueAsActionTodo;
	}

	public void setLinkIssueAsActionTodo(boolean linkIssueAsActionTodo) {
		this.linkIssueAsActionTodo = linkIssueAsActionTodo;
	}

	public boolean isLinkIssueAsActionMetric() {
		return linkIssueAsActionMetric;
	}

	public void setLinkIssueAsActionMetric(boolean linkIssueAsActionMetric) {
		this.linkIssueAsActionMetric = linkIssueAsActionMetric;
	}

	/**
	 * Reflects the KR_ENABLED setting, which is false unless the stored value reads "true".
	 */
	public boolean isKrEnabled() {
		return krEnabled;
	}

	public void setKrEnabled(boolean krEnabled) {
		this.krEnabled = krEnabled;
	}

	public boolean isIssueAsKrEnabled() {
		return issueAsKrEnabled;
	}

	public void setIssueAsKrEnabled(boolean issueAsKrEnabled) {
		this.issueAsKrEnabled = issueAsKrEnabled;
	}

	public boolean isLinkIssueToFeedback() {
		return linkIssueToFeedback;
	}

	public void setLinkIssueToFeedback(boolean linkIssueToFeedback) {
		this.linkIssueToFeedback = linkIssueToFeedback;
	}

	public boolean isLinkObjectiveToFeedback() {
		return linkObjectiveToFeedback;
	}

	public void setLinkObjectiveToFeedback(boolean linkObjectiveToFeedback) {
		this.linkObjectiveToFeedback = linkObjectiveToFeedback;
	}

    public boolean isLinkKRToFeedback() {
        return linkKRToFeedback;
    }

    public void setLinkKRToFeedback(boolean linkKRToFeedback) {
        this.linkKRToFeedback = linkKRToFeedback;
    }

    public boolean isOkrTypeCompanyEnabled() {
        return okrTypeCompanyEnabled;
    }

    public void setOkrTypeCompanyEnabled(boolean okrTypeCompanyEnabled) {
        this.okrTypeCompanyEnabled = okrTypeCompanyEnabled;
    }

    public boolean isOkrTypeTeamEnabled() {
        return okrTypeTeamEnabled;
    }

    public void setOkrTypeTeamEnabled(boolean okrTypeTeamEnabled) {
        this.okrTypeTeamEnabled = okrTypeTeamEnabled;
    }

    public boolean isOkrTypeIndividualEnabled() {
        return okrTypeIndividualEnabled;
    }

    public void setOkrTypeIndividualEnabled(boolean okrTypeIndividualEnabled) {
        this.okrTypeIndividualEnabled = okrTypeIndividualEnabled;
    }

    /**
     * May return null when OKR_TYPE_COMPANY_NAME is not stored. The team and individual name
     * getters below behave the same way.
     */
    public String getOkrTypeCompanyName() {
        return okrTypeCompanyName;
    }

    public void setOkrTypeCompanyName(String okrTypeCompanyName) {
        this.okrTypeCompanyName = okrTypeCompanyName;
    }

    public String getOkrTypeTeamName() {
        return okrTypeTeamName;
    }

    public void setOkrTypeTeamName(String okrTypeTeamName) {
        this.okrTypeTeamName = okrTypeTeamName;
    }

    public String getOkrTypeIndividualName() {
        return okrTypeIndividualName;
    }

    public void setOkrTypeIndividualName(String okrTypeIndividualName) {
        this.okrTypeIndividualName = okrTypeIndividualName;
    }

    public boolean isTeamTypeAsObjLevelEnabled() {
        return teamTypeAsObjLevelEnabled;
    }

    public void setTeamTypeAsObjLevelEnabled(boolean teamTypeAsObjLevelEnabled) {
        this.teamTypeAsObjLevelEnabled = teamTypeAsObjLevelEnabled;
    }

    public boolean isSupportMultipleUnits() {
        return supportMultipleUnits;
    }

    public void setSupportMultipleUnits(boolean supportMultipleUnits) {
        this.supportMultipleUnits = supportMultipleUnits;
    }

    public boolean isUnitOkrVisibilityEnabled() {
        return unitOkrVisibilityEnabled;
    }

    public void setUnitOkrVisibilityEnabled(boolean unitOkrVisibilityEnabled) {
        this.unitOkrVisibilityEnabled = unitOkrVisibilityEnabled;
    }

    public boolean isMultipleReceivers() {
        return multipleReceivers;
    }

    public void setMultipleReceivers(boolean multipleReceivers) {
        this.multipleReceivers = multipleReceivers;
    }

    /**
     * True only when the PROGRESS_CALCULATION_METRIC JSON holds "allowProgressSetting" set to
     * true.
     */
    public boolean isMetricKRProgressAutomation() {
        return metricKRProgressAutomation;
    }


    public void setMetricKRProgressAutomation(boolean metricKRProgressAutomation) {
        this.metricKRProgressAutomation = metricKRProgressAutomation;
    }


    /**
     * Null until execute passes the access check, and also null if the caller's record could not
     * be found or created.
     */
    public User getLoggedIn() {
        return loggedIn;
    }


    public void setLoggedIn(User loggedIn) {
        this.loggedIn = loggedIn;
    }
}
