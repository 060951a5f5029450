/*
 * Serves the admin settings page and a set of AJAX endpoints that read and write named string
 * settings through SettingsService. doListAll turns the stored strings into this action's fields,
 * and the page reads them through the getters. Each save endpoint checks the license first, then
 * looks up the caller's user record by Jira key and checks a CompanyDirectoryPermission rule
 * before it writes anything. Most endpoints print a JSON body and return null, but
 * doSaveFeatureSettings ends by calling doListAll so the page is rendered again. The endpoints
 * that start background work look up or create a named UpraiseJob, refuse while the scheduler
 * reports that job as runnable, and then schedule it through UpraisePluginScheduleManager.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.exception.UpraiseJobException;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.AjaxWebAction;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.sftp.SftpClientService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.CryptoUtil;
import com.lantetia.upraise.utils.SftpClientUtil;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.SftpSettings;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the admin settings
 */
public class URSettingsAction extends AjaxWebAction {
	

    private static final Logger log = LoggerFactory.getLogger(URSettingsAction.class);
    
	/**
	 * Services are injected once through the constructor and shared by every endpoint; only the
	 * per-request fields below change between calls.
	 */
	private final UserService userService;    
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    private final TemplateRenderer templateRenderer;
    private final SettingsService settingsService;
    private final UnitsService unitsService;
    /**
     * These three feature flags start true but doListAll overwrites them from storage, where a
     * missing value also counts as enabled.
     */
    private boolean feedbackEnabled = true;
    private boolean okrsEnabled = true;
    private boolean formsEnabled = true;
    /**
     * These start false, but doListAll treats a never-saved notification setting as true, so the
     * page shows them on until someone saves them.
     */
    private boolean notificationForCreateUser = false;
    private boolean notificationForUpdateUser = false;
    private boolean notificationForDeleteUser = false;
    
    /**
     * The scheduler and the plugin schedule manager are used together: SchedulerService answers
     * whether a job is already runnable, and the manager schedules a new run.
     */
    private final SchedulerService schedulerService;
    private final UpraisePluginScheduleManager upraisePluginScheduleManager;
    private final UpraiseJobService upraiseJobService;
    
	/**
	 * The true initializers never reach the page, because doListAll overwrites these with
	 * Boolean.parseBoolean, which gives false when a setting is missing.
	 */
	private boolean defaultAccessForProjectsIssuePanel = true;
	private boolean defaultAccessForProjectsContiFeedback = true;
	private boolean defaultAccessForProjectsOkr = true;
	/**
	 * Stays empty unless a non-blank organisation name is stored.
	 */
	private String companyName = "";
	/**
	 * Null until doSaveFeatureSettings saves successfully and sets it to true; doListAll never
	 * resets it, so the re-rendered page can tell that a save happened.
	 */
	private Boolean savedGeneralSettings = null;
	
	/**
	 * Only doListAll and doSaveFeatureSettings fill this field; the JSON endpoints keep the
	 * looked-up user in local variables.
	 */
	private User loggedIn;
	
	/**
	 * Read from storage only when the access mode is 3; otherwise it keeps 1.
	 */
	private int groupAccessDefault = 1;
	/**
	 * Recomputed by doListAll as upraiseAccess == 2, so it is true only for access mode 2.
	 */
	private Boolean isAllowedToChangeAccess = true;
	/**
	 * Access mode, 2 when the stored value is blank or not numeric.
	 */
	private int upraiseAccess = 2;
	/**
	 * Group exceptions string, loaded only in access mode 3 and never null after doListAll.
	 */
	private String groupAccessExceptions = "";
	

	
	/**
	 * Message shown by the "unauthorisedaccess" view; doListAll and doSaveFeatureSettings set it
	 * before returning that view.
	 */
	public String errorMessage;

	public boolean getDriftAccessNonAdmin() {
		return driftAccessNonAdmin;
	}

	public void setDriftAccessNonAdmin(boolean driftAccessNonAdmin) {
		this.driftAccessNonAdmin = driftAccessNonAdmin;
	}

	/**
	 * Defaults to true; doListAll sets it from storage with the rule that blank means true.
	 */
	private boolean driftAccessNonAdmin = true;
	private boolean driftEnable = true;

	public boolean isDriftEnable() {
		return driftEnable;
	}

	public void setDriftEnable(boolean driftEnable) {
		this.driftEnable = driftEnable;
	}
	/**
	 * Follows the same blank-means-true loading rule as driftAccessNonAdmin.
	 */
	private boolean supportAccessNonAdmin = true;

	public boolean getSupportAccessNonAdmin() {
		return supportAccessNonAdmin;
	}
	public void setSupportAccessNonAdmin(boolean supportAccessNonAdmin) {
		this.supportAccessNonAdmin = supportAccessNonAdmin;
	}

	private static final long serialVersionUID = -1028346116586721509L;
	
	
	public User getLoggedIn() {
		return loggedIn;
	}
	public void setLoggedIn(User loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
     * Constructor
     *
     */
    public URSettingsAction( UserService userService,LicenseChecker licenseChecker,I18nResolver i18n, SettingsService settingsService, TemplateRenderer templateRenderer, 
    		SchedulerService schedulerService, UpraisePluginScheduleManager upraisePluginScheduleManager,  UpraiseJobService upraiseJobService, UnitsService unitsService) {
    	this.userService = userService;    	
    	this.licenseChecker = licenseChecker;
    	// Hands this action to the license checker before any endpoint runs; each do* method then
    	// calls a license check method on this same checker.
    	this.licenseChecker.setAction(this);
    	this.i18n = i18n;
    	this.settingsService = settingsService;
    	this.templateRenderer = templateRenderer;
    	this.schedulerService = schedulerService;
    	this.upraisePluginScheduleManager = upraisePluginScheduleManager;
    	this.upraiseJobService = upraiseJobService;
    	this.unitsService = unitsService;
    }
    
    /**
     * Loads the current settings for the settings page
     */
    public String doListAll() throws IOException
    {    		
    	// When the license check fails, the method returns null, so no view is chosen and the
    	// response is left as the checker set it.
    	if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
    		return null;
    	}
		//Only users allowed to manage settings can access this
		ApplicationUser loggedInJiraUser = this.getLoggedInUser();
		// The Jira user's key is used to load the plugin's own User record, and the permission
		// checks run against that record.
		this.loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());	
		
		// Without the manage-settings permission, the page is replaced by the "unauthorisedaccess"
		// view with a localized message.
		if(!CompanyDirectoryPermission.hasManageSettingsPermission(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.manage.settings.permission"));
			return "unauthorisedaccess";
		}
		// This local variable hides the field; the field is replaced only when the stored name has
		// non-whitespace text.
		String companyName = settingsService.get("organisation_name");
		if (StringUtils.isNotBlank(companyName)) {
			setCompanyName(companyName);
		}
		String feedbacksEnableStr = settingsService.get("feedback_enabled");
		String okrsEnableStr = settingsService.get("okr_enabled");
		String formsEnableStr = settingsService.get("form_enabled");
		String driftAccessAdminNonStr = settingsService.get("DRIFT_ACCESS_NON_ADMIN");
		String supportAccessAdminNonStr = settingsService.get("SUPPORT_ACCESS_NON_ADMIN");
		String driftEnableStr = settingsService.get("ENABLE_DRIFT");

		// Blank-means-true rule: a setting that was never saved counts as enabled, and otherwise
		// only a case-insensitive "true" enables it. For example, null gives true, "TRUE" gives
		// true, "false" gives false and "yes" gives false.
		setFeedbackEnabled(StringUtils.isBlank(feedbacksEnableStr) || Boolean.TRUE.toString().equalsIgnoreCase(feedbacksEnableStr));
		setOkrsEnabled(StringUtils.isBlank(okrsEnableStr) || Boolean.TRUE.toString().equalsIgnoreCase(okrsEnableStr));
		setFormsEnabled(StringUtils.isBlank(formsEnableStr) || Boolean.TRUE.toString().equalsIgnoreCase(formsEnableStr));

		setDriftEnable(StringUtils.isBlank(driftEnableStr) || Boolean.TRUE.toString().equalsIgnoreCase(driftEnableStr));
		setDriftAccessNonAdmin(StringUtils.isBlank(driftAccessAdminNonStr) ||  Boolean.TRUE.toString().equalsIgnoreCase(driftAccessAdminNonStr));
		setSupportAccessNonAdmin(StringUtils.isBlank(supportAccessAdminNonStr) ||  Boolean.TRUE.toString().equalsIgnoreCase(supportAccessAdminNonStr));
	    
	    
	    // Unlike the flags above, these three use Boolean.parseBoolean, so a missing setting reads
	    // as false.
	    defaultAccessForProjectsIssuePanel = Boolean.parseBoolean(settingsService.get("default_issue_panel_enabled"));
	    defaultAccessForProjectsContiFeedback = Boolean.parseBoolean(settingsService.get("default_cf_enabled"));
	    defaultAccessForProjectsOkr = Boolean.parseBoolean(settingsService.get("default_okr_enabled"));	    
	    
	    ApplicationUser loggedInAppUser = this.getLoggedInUser();
		this.loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
		
		String notifiCreate = settingsService.get("ADMIN_NOTI_IF_ADMIN_ROLE_ASSIGN_TO_USER");
		String notifiUpdate = settingsService.get("ADMIN_NOTI_IF_ADMIN_ROLE_UPDATE_TO_USER");
		String notifiDelete = settingsService.get("ADMIN_NOTI_IF_ADMIN_ROLE_USER_DELETED");
		
		// The same blank-means-true rule applies; once doSaveEmailNotificationSettings has run,
		// each key holds an explicit "true" or "false".
		setNotificationForCreateUser(StringUtils.isBlank(notifiCreate) || Boolean.TRUE.toString().equalsIgnoreCase(notifiCreate));
		setNotificationForUpdateUser(StringUtils.isBlank(notifiUpdate) || Boolean.TRUE.toString().equalsIgnoreCase(notifiUpdate));
		setNotificationForDeleteUser(StringUtils.isBlank(notifiDelete) || Boolean.TRUE.toString().equalsIgnoreCase(notifiDelete));	
		
	    setPage("configure_settings");
	    // A blank value keeps the default of 2. Otherwise NumberUtils.toInt falls back to 2 when
	    // the value doesn't parse, so "3" gives 3, "abc" gives 2 and "03" gives 3.
	    String upraiseAccessStr = settingsService.get("UPRAISE_ACCESS");
	    if(!StringUtils.isBlank(upraiseAccessStr)) {
	    	upraiseAccess =  NumberUtils.toInt(upraiseAccessStr, 2);
	    }
	    
	    // The group default and exceptions matter only in mode 3, so the other modes leave them at
	    // their initial 1 and "".
	    if(upraiseAccess == 3) {
	    	String groupAccessStr =  settingsService.get("GROUP_ACCESS_DEFAULT");
	    	groupAccessDefault = NumberUtils.toInt(groupAccessStr, 1);
	    	groupAccessExceptions = settingsService.get("GROUP_ACCESS_EXCEPTIONS");
			// A missing exceptions setting becomes "" so the page always gets a string.
			groupAccessExceptions = groupAccessExceptions == null ? "" : groupAccessExceptions;
	    }
	    

	    // The page may change access only when mode 2 is stored or assumed.
	    isAllowedToChangeAccess = upraiseAccess == 2;
		// "listview" is the view name the settings page is rendered with.
		return "listview";   
    }	  
    
	/**
	 * Turns SUPPORT_MULTIPLE_UNITS on or off and schedules a unit data job when the value actually
	 * flips. The steps are: JSON content type, license check, edit-any-team permission, unit name
	 * validation, and a refusal while either unit job is runnable. Only then is the setting
	 * written. Going from true to false schedules the SUPPORT_DISABLED job (type 2). Going from
	 * false to true without skip finds or creates the named unit and schedules the SUPPORT_ENABLED
	 * job (type 4) with that unit's id.
	 */
	@RequiresXsrfCheck
	public String doSaveSupportMultipleUnits() throws Exception{		
		getHttpResponse().setContentType("application/json");
    	// This JSON variant of the license check reports the failure in the response instead of
    	// choosing a view.
    	if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())){
    		return null;
    	}

    	ApplicationUser loggedIn = getLoggedInUser();
		User loggedInUser = userService.findByUsername(null, loggedIn.getKey());
		
		// Errors go through the inherited addErrorMessage and setErrors, and the method returns
		// null without building its own JSON body.
		if (!CompanyDirectoryPermission.hasEditTeamForAny(loggedInUser)) {
			addErrorMessage(i18n.getText("upraise.cant.edit.any.team.permission"));			
			setErrors();
			return null;
		}

		// Boolean.valueOf never returns null and gives false for a missing parameter, so an absent
		// supportMultipleUnits means disable and an absent skip means don't skip.
		Boolean supportMultipleUnits = Boolean.valueOf(getHttpRequest().getParameter("supportMultipleUnits"));
		boolean skip = Boolean.valueOf(getHttpRequest().getParameter("skip"));
		String unitName = getHttpRequest().getParameter("unitName");
		
        // The unit name is checked only when enabling without skip. A blank name reports
        // "required", and a 256-character name fails the 255-character limit.
        if (supportMultipleUnits && !skip) {
            if(StringUtils.isBlank(unitName)) {
				addError("unit", i18n.getText("upraise.this.field.required"));
            } else if(unitName.length() > 255) {
				addError("unit", i18n.getText("upraise.max.255.char.limit"));
            }
            // invalidInput() decides whether the errors added above stop the request before any
            // job or setting is touched.
            if(invalidInput()){		
    			setErrors();
    			return null;	
            }
        }

        JSONObject result = new JSONObject();
        
        try {
			// The job is looked up by a fixed name and created only when absent, so repeated
			// requests reuse one job record.
			UpraiseJob unitDisabledJob = upraiseJobService.findByName("unitDataJob:SUPPORT_DISABLED");
			if (unitDisabledJob == null) {
				unitDisabledJob = upraiseJobService.create("unitDataJob:SUPPORT_DISABLED");
			}
			
			// The runner key and type are set on every call, whether the job was found or just
			// created, before it becomes a scheduler JobId and before it is scheduled.
			unitDisabledJob.setJobRunnerKey(UpraisePluginJobRunner.UNIT_DATA_JOB);
    		unitDisabledJob.setType(2);
    		
            JobId unitDisabledJobId = UpraisePluginScheduleManagerImpl.toJobId(unitDisabledJob);
            JobDetails unitDisabledJobDetails = schedulerService.getJobDetails(unitDisabledJobId);
            // A job whose details exist and report runnable blocks the save. Both unit jobs are
            // checked before the setting is written, so nothing changes while either one is
            // pending.
            if (unitDisabledJobDetails != null) {
                if (unitDisabledJobDetails.isRunnable()) {  
		    		addErrorMessage(i18n.getText("upraise.unit.data.clear.job.running.msg"));			
					setErrors();
					return null;
                }
            }
			
			UpraiseJob unitEnabledJob = upraiseJobService.findByName("unitDataJob:SUPPORT_ENABLED");
			if (unitEnabledJob == null) {
				unitEnabledJob = upraiseJobService.create("unitDataJob:SUPPORT_ENABLED");
			}
			
			unitEnabledJob.setJobRunnerKey(UpraisePluginJobRunner.UNIT_DATA_JOB);
    		unitEnabledJob.setType(4);
    		
            JobId unitEnabledJobId = UpraisePluginScheduleManagerImpl.toJobId(unitEnabledJob);
            JobDetails unitEnabledJobDetails = schedulerService.getJobDetails(unitEnabledJobId);
            if (unitEnabledJobDetails != null) {
                if (unitEnabledJobDetails.isRunnable()) {  
		    		addErrorMessage(i18n.getText("upraise.unit.data.move.job.running.msg"));			
					setErrors();
					return null;
                }
            }
		    // The old value is read before the new one is written so the code can detect the
		    // change; a never-saved setting reads as false.
		    boolean oldSetting = Boolean.valueOf(settingsService.get("SUPPORT_MULTIPLE_UNITS"));
		    settingsService.put("SUPPORT_MULTIPLE_UNITS",  supportMultipleUnits.toString());		
		    
		    // Only a true-to-false change schedules the disable job. A scheduling failure is only
		    // logged: the new setting stays saved and the success message is still returned.
		    if (oldSetting && !supportMultipleUnits) {
		    	try {
		    		upraisePluginScheduleManager.createUpraiseJobSchedule(unitDisabledJob, 0);
		    	} catch (UpraiseJobException e) {
		    		log.error("Exception in doSaveSupportMultipleUnits unitDisabledJob", e);
		    	}
		    } 

		    // With skip=true, enabling only stores the setting. For example, with old false, new
		    // true, skip false and unitName "Sales", an existing "Sales" unit is reused, or a new
		    // one is created, and its id becomes the job's entity id.
		    if (!oldSetting && supportMultipleUnits && !skip) {
		    	
		    	Unit unit = unitsService.findByName(unitName);
		    	if (unit != null) {
		    		unitEnabledJob.setEntityId(unit.getId());
		    	} else {
		    		Unit u = new Unit();
		    		u.setName(unitName);
		    		// Here loggedIn is the Jira ApplicationUser, so the creator and modifier are
		    		// Jira user keys.
		    		u.setCreator(loggedIn.getKey());
		    		u.setModifiedBy(loggedIn.getKey());
		    		u = unitsService.create(u);
		    		unitEnabledJob.setEntityId(u.getId());
		    	}
		    	
		    	try {
		    		upraisePluginScheduleManager.createUpraiseJobSchedule(unitEnabledJob, 0);
		    	} catch (UpraiseJobException e) {
		    		log.error("Exception in doSaveSupportMultipleUnits unitEnabledJob", e);
		    	}
	    	}
		    
		    result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
		
		} catch (Throwable e) {
			log.error("Exception in save supportMultipleUnits settings ", e);			
			addErrorMessage(i18n.getText("upraise.allow.user.to.edit.profile.failed"));	
			addError("stackTrace", Util.getStackTraceString(e));			
			setErrors();			
			return null;
		}

		// The success body with successMessage is printed only when every step above completed.
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Stores UNIT_OKR_VISIBILITY under the same edit-any-team permission as unit support. When the
	 * value goes from true to false, it schedules the UNIT_OKR_VISIBILITY unit data job (type 3).
	 * The runnable check runs before the request parameter is read, so while the job is pending
	 * nothing is stored. Turning visibility on schedules no job.
	 */
	@RequiresXsrfCheck
	public String doSaveUnitOkrVisibility() throws Exception{		
		getHttpResponse().setContentType("application/json");
    	if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())){
    		return null;
    	}

    	JSONObject result = new JSONObject();
    	ApplicationUser loggedIn = getLoggedInUser();
		User loggedInUser = userService.findByUsername(null, loggedIn.getKey());
		
		if (!CompanyDirectoryPermission.hasEditTeamForAny(loggedInUser)) {
			addErrorMessage(i18n.getText("upraise.cant.edit.any.team.permission"));			
			setErrors();
			return null;
		}
		
        try {
        	UpraiseJob unitJob = upraiseJobService.findByName("unitDataJob:UNIT_OKR_VISIBILITY");
			if (unitJob == null) {
				unitJob = upraiseJobService.create("unitDataJob:UNIT_OKR_VISIBILITY");
			}
			
			unitJob.setJobRunnerKey(UpraisePluginJobRunner.UNIT_DATA_JOB);
			unitJob.setType(3);
    		
            JobId unitJobId = UpraisePluginScheduleManagerImpl.toJobId(unitJob);
            JobDetails unitJobDetails = schedulerService.getJobDetails(unitJobId);
            if (unitJobDetails != null) {
                if (unitJobDetails.isRunnable()) {  
		    		addErrorMessage(i18n.getText("upraise.unit.visibility.data.clear.job.running.msg"));			
					setErrors();
					return null;
                }
            }
			String unitOkrVisibilityEnabledStr = getHttpRequest().getParameter("unitOkrVisibilityEnabled");
		    // The previous value is captured before the put so that only a real true-to-false
		    // change schedules the job; a missing parameter saves "false".
		    boolean oldSetting = Boolean.valueOf(settingsService.get("UNIT_OKR_VISIBILITY"));
		    Boolean unitOkrVisibilityEnabled = Boolean.valueOf(unitOkrVisibilityEnabledStr);
		    settingsService.put("UNIT_OKR_VISIBILITY",  unitOkrVisibilityEnabled.toString());		
		    
		    // A scheduling failure is logged and the saved setting and success message stand.
		    if (oldSetting && !unitOkrVisibilityEnabled) {
		    	try {
		    		upraisePluginScheduleManager.createUpraiseJobSchedule(unitJob, 0);
		    	} catch (UpraiseJobException e) {
		    		log.error("Exception in doSaveUnitOkrVisibility unitJob", e);
		    	}
		    } 

        
		    
		    result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
		
		} catch (Throwable e) {
			log.error("Exception in save SaveUnitOkrVisibility settings ", e);			
			addErrorMessage(i18n.getText("upraise.allow.user.to.edit.profile.failed"));	
			addError("stackTrace", Util.getStackTraceString(e));			
			setErrors();			
			return null;
		}

		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Saves the access mode. A positive mode is stored as sent and then applied to users. Mode 3
	 * stores the group default and exceptions, sets IS_LIMITED_ROLLOUT to true and calls
	 * updateUsersGroupAccess. Mode 2 sets IS_LIMITED_ROLLOUT to true and removes access from all
	 * users. Any other positive mode, such as 1, sets it to false and gives access to all users. A
	 * permission failure answers 400 with a single errorMessages string.
	 */
	@RequiresXsrfCheck
	public String doSaveUpraiseAccessSetting() throws Exception{		
		if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
    		return null;
		}
		JSONObject result = new JSONObject();
		
		ApplicationUser loggedIn = getLoggedInUser();
		User loggedInUser = userService.findByUsername(null, loggedIn.getKey());
		
		if (!CompanyDirectoryPermission.hasManageSettingsPermission(loggedInUser)) {
			result.put("errorMessages", i18n.getText("upraise.cant.manage.settings.permission"));
			getHttpResponse().setStatus(400);
			getHttpResponse().setContentType("application/json");
			getHttpResponse().getWriter().print(result.toString());
			return null;
		}
		
		try {
			String upraiseAccess = getHttpRequest().getParameter("upraiseAccess");
			if (!StringUtils.isBlank(upraiseAccess)) {
				
				// A non-numeric or non-positive value parses to 0, so nothing is stored, yet
				// "success": true is still added. A blank parameter skips everything and prints an
				// empty JSON object with the default status.
				int upraiseAccessInt = NumberUtils.toInt(upraiseAccess,0);
				if(upraiseAccessInt > 0) {
					// The raw string is stored rather than the parsed number; "03" is stored as is
					// and doListAll reads it back as 3.
					settingsService.put("UPRAISE_ACCESS", upraiseAccess);	
					
					if(upraiseAccessInt == 3) {
						String upraiseAccessGroupsDefault = getHttpRequest().getParameter("upraiseAccessGroupsDefault");
						// A missing or non-numeric group default parses as 1. With 1 the
						// exceptions come from "upraiseAccessGroupsAllExceptions", and with any
						// other number they come from "upraiseAccessGroupsNoneExceptions".
						int upraiseAccessGroupsDefaultInt = NumberUtils.toInt(upraiseAccessGroupsDefault,1);
						String upraiseAccessGroupsExceptions = "";
						if(upraiseAccessGroupsDefaultInt == 1) {
							upraiseAccessGroupsExceptions = getHttpRequest().getParameter("upraiseAccessGroupsAllExceptions");
						}else {
							upraiseAccessGroupsExceptions = getHttpRequest().getParameter("upraiseAccessGroupsNoneExceptions");
						}
						
						settingsService.put("GROUP_ACCESS_DEFAULT", upraiseAccessGroupsDefault);
						
						// Blank exceptions remove the key, and doListAll then shows them as "".
						if(StringUtils.isNotBlank(upraiseAccessGroupsExceptions)) {
							settingsService.put("GROUP_ACCESS_EXCEPTIONS", upraiseAccessGroupsExceptions);
						}else {
							settingsService.remove("GROUP_ACCESS_EXCEPTIONS");
						}	
						// The rollout flag is written before the user update call. If that call
						// throws, the settings written so far remain and the catch below answers
						// 400.
						settingsService.put("IS_LIMITED_ROLLOUT", "true");
						userService.updateUsersGroupAccess();
					}else if(upraiseAccessInt == 2) {		
						settingsService.put("IS_LIMITED_ROLLOUT", "true");	
						userService.removeUpRaiseAccessFromAll();						
					}else { 
						settingsService.put("IS_LIMITED_ROLLOUT", "false");	
						userService.giveUpraiseAccessToAll();
					}
				}				
				result.put("success",true);
			}
		} catch (Throwable e) {			
		    log.error("Exception in save upraise setting", e);
		    result.put("errorMessages", i18n.getText("upraise.save.setting.failed"));
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}		
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(result.toString());
		return null;		
	}
	
	/**
	 * Generic setter that stores any settingKey whose settingValue is not blank, then runs side
	 * effects for a few keys. A blank value stores nothing and prints an empty object with the
	 * default status. Permission and license checks match doSaveUpraiseAccessSetting.
	 */
	@RequiresXsrfCheck
	public String doSaveUpraiseSetting() throws Exception{	
		if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
    		return null;
		}
		
		JSONObject result = new JSONObject();
		
		ApplicationUser loggedIn = getLoggedInUser();
		User loggedInUser = userService.findByUsername(null, loggedIn.getKey());
		
		if (!CompanyDirectoryPermission.hasManageSettingsPermission(loggedInUser)) {
			result.put("errorMessages", i18n.getText("upraise.cant.manage.settings.permission"));
			getHttpResponse().setStatus(400);
			getHttpResponse().setContentType("application/json");
			getHttpResponse().getWriter().print(result.toString());
			return null;
		}
		try {
			String settingKey = getHttpRequest().getParameter("settingKey");
			String settingValue = getHttpRequest().getParameter("settingValue");
			if (!StringUtils.isBlank(settingValue)) {
				settingsService.put(settingKey, settingValue);	
				result.put("success",true);
				// For IS_LIMITED_ROLLOUT, "true" in any case removes access from all users, and
				// any other value gives access to all.
				if(settingKey.equals("IS_LIMITED_ROLLOUT")) {
					Boolean settingValueBool = Boolean.parseBoolean(settingValue);
					if (settingValueBool)
						userService.removeUpRaiseAccessFromAll();
					else
						userService.giveUpraiseAccessToAll();
				}
				// Saving one of the three per-project defaults also sets its matching
				// "_exceptions" setting to an empty string.
				if(settingKey.equals("default_cf_enabled")) {
					settingsService.put("cf_enabled_exceptions",  "");
				}
				if(settingKey.equals("default_issue_panel_enabled")) {
					settingsService.put("issue_panel_enabled_exceptions",  "");
				}
				if(settingKey.equals("default_okr_enabled")) {
					settingsService.put("okr_enabled_exceptions",  "");
				}
			} 
		} catch (Throwable e) {
			
		    log.error("Exception in save upraise setting", e);
		    result.put("errorMessages", i18n.getText("upraise.save.setting.failed"));
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(result.toString());
		return null;		
	}
	
	/**
	 * Stores only organisation_name. The permission error and the missing-name error go into one
	 * array, so a single 400 reply can report both, and nothing is written when either is present.
	 * The name is stored as sent, surrounding whitespace included.
	 */
	@RequiresXsrfCheck
	public String doSaveGeneralSettings() throws Exception{	
		
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		
		if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
    		return null;
		}
		
		ApplicationUser loggedIn = getLoggedInUser();
		User loggedInUser = userService.findByUsername(null, loggedIn.getKey());
		
		if (!CompanyDirectoryPermission.hasManageSettingsPermission(loggedInUser)) {
			errors.put(i18n.getText("upraise.cant.manage.settings.permission"));
		}
		
		String companyName = getHttpRequest().getParameter("COMPANY_NAME");
		if(StringUtils.isBlank(companyName)) {
			errors.put(i18n.getText("upraise.company.name.required"));
		}

		if (errors.length() > 0) {
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(400);
			getHttpResponse().getWriter().print(result.toString());
			return null;						
		}

		settingsService.put("organisation_name", companyName);
				
		result.put("successMessage", i18n.getText("upraise.access.settings.saved.success"));
		result.put("status", "success");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Form endpoint that stores the feature flags and then renders the settings page through
	 * doListAll, which repeats the license and permission checks and reloads every field from
	 * storage. A parameter absent from the request saves "false". For example, okr_enabled=true
	 * alone stores okr true and feedback and form false. When all three are absent, the error is
	 * added and nothing is stored.
	 */
	@RequiresXsrfCheck
    public String doSaveFeatureSettings() throws Exception {   		
    	if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
    		return null;
    	}
    	
		//Only users allowed to manage settings can access this
		ApplicationUser loggedInJiraUser = this.getLoggedInUser();
		this.loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());	
		
		if(!CompanyDirectoryPermission.hasManageSettingsPermission(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.manage.settings.permission"));
			return "unauthorisedaccess";
		}
		
    	String okrsEnabledStr = getHttpRequest().getParameter("okr_enabled");
    	String feedbacksEnabledStr = getHttpRequest().getParameter("feedback_enabled");
    	String formsEnabledStr = getHttpRequest().getParameter("form_enabled");
		String driftAccessNonAdminStr = getHttpRequest().getParameter("DRIFT_ACCESS_NON_ADMIN");
		String supportAccessNonAdminStr = getHttpRequest().getParameter("SUPPORT_ACCESS_NON_ADMIN");
		String driftEnableStr = getHttpRequest().getParameter("ENABLE_DRIFT");

		Boolean okrsEnabled = Boolean.valueOf(okrsEnabledStr);
		Boolean feedbacksEnabled = Boolean.valueOf(feedbacksEnabledStr);
		Boolean formsEnabled = Boolean.valueOf(formsEnabledStr);
    	Boolean driftAccessNonAdmin=Boolean.valueOf(driftAccessNonAdminStr);
    	Boolean 	supportAccessNonAdmin=Boolean.valueOf(supportAccessNonAdminStr);
    	Boolean 	driftEnable=Boolean.valueOf(driftEnableStr);

    	// On the error branch the drift and support flags are not saved either, even if they were
    	// sent.
    	if(!okrsEnabled && !feedbacksEnabled && !formsEnabled) {
    		// at least one feature must stay enabled
    		addError("enableFeatures", i18n.getText("upraise.select.features.error"));
    	} else {
    		
    		settingsService.put("okr_enabled", okrsEnabled.toString());
   			settingsService.put("feedback_enabled", feedbacksEnabled.toString());
   			settingsService.put("form_enabled", formsEnabled.toString());
   			settingsService.put("DRIFT_ACCESS_NON_ADMIN", driftAccessNonAdmin.toString());
			settingsService.put("ENABLE_DRIFT", driftEnable.toString());
   			settingsService.put("SUPPORT_ACCESS_NON_ADMIN", supportAccessNonAdmin.toString());
   			// The setters below are followed by doListAll, which sets the same fields again from
   			// the values just stored.
   			savedGeneralSettings = true;   			
   			setOkrsEnabled(okrsEnabled);
   			setFeedbacksEnabled(feedbacksEnabled);
   			setFormsEnabled(formsEnabled);
   			setDriftEnabled(driftEnable);
   			setDriftAccessNonAdmin(driftAccessNonAdmin);
			setSupportAccessNonAdmin(supportAccessNonAdmin);
    	}
    	
    	//Return the settings list view page
    	return doListAll();
    }
	

	/**
	 * Stores the three admin-role notification flags as explicit "true" or "false" after the same
	 * permission check used for general settings. From then on, doListAll's blank-means-true
	 * default no longer applies to these keys. A permission failure answers 400 with an
	 * errorMessages array.
	 */
	@RequiresXsrfCheck
	public String doSaveEmailNotificationSettings() throws Exception{	
		
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		
		if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
    		return null;
		}
		
		ApplicationUser loggedIn = getLoggedInUser();
		User loggedInUser = userService.findByUsername(null, loggedIn.getKey());
		
		if (!CompanyDirectoryPermission.hasManageSettingsPermission(loggedInUser)) {
			errors.put(i18n.getText("upraise.cant.manage.settings.permission"));
		}

		if (errors.length() > 0) {
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(400);
			getHttpResponse().getWriter().print(result.toString());
			return null;						
		}
		
    	String notifiCreateStr = getHttpRequest().getParameter("ADMIN_NOTI_IF_ADMIN_ROLE_ASSIGN_TO_USER");
    	String notifiUpdateStr = getHttpRequest().getParameter("ADMIN_NOTI_IF_ADMIN_ROLE_UPDATE_TO_USER");
    	String notifiDeleteStr = getHttpRequest().getParameter("ADMIN_NOTI_IF_ADMIN_ROLE_USER_DELETED");

		Boolean notifiCreate = Boolean.valueOf(notifiCreateStr);
		Boolean notifiUpdate = Boolean.valueOf(notifiUpdateStr);
		Boolean notifiDelete = Boolean.valueOf(notifiDeleteStr);
		
		settingsService.put("ADMIN_NOTI_IF_ADMIN_ROLE_ASSIGN_TO_USER", notifiCreate.toString());
		settingsService.put("ADMIN_NOTI_IF_ADMIN_ROLE_UPDATE_TO_USER", notifiUpdate.toString());
   		settingsService.put("ADMIN_NOTI_IF_ADMIN_ROLE_USER_DELETED", notifiDelete.toString());
		
   		// These update this action's fields only; the JSON reply carries just the success message
   		// and status.
   		setNotificationForCreateUser(notifiCreate);
    	setNotificationForUpdateUser(notifiUpdate);
    	setNotificationForDeleteUser(notifiDelete);   
				
		result.put("successMessage", i18n.getText("upraise.access.settings.saved.success"));
		result.put("status", "success");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Saves SFTP connection settings for HRMS sync, with the whole body inside one try. When sync
	 * is disabled, only SFTP_ENABLED=false is written. When it is enabled, host, port and username
	 * are validated, plus the password when changePassword is set. Field errors are returned as an
	 * object keyed by field name with status 400. Valid settings are saved first and then tested
	 * with a connection check.
	 */
	@RequiresXsrfCheck
	public String doSaveSftpSettings() throws Exception {
		JSONObject result = new JSONObject();
		try {
			getHttpResponse().setContentType("application/json");
			if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
				return null;
			}

			ApplicationUser loggedIn = getLoggedInUser();
			User loggedInUser = userService.findByUsername(null, loggedIn.getKey());

			if (!CompanyDirectoryPermission.hasManageHrmsSynchPermission(loggedInUser)) {
				getHttpResponse().setStatus(400);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.manage.hrms.synch.permission"));
				result.put("errorMessages", errors);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			HttpServletRequest request = getHttpRequest();
			String enableHrmsSyncStr = request.getParameter("enableHrmsSync");
			boolean enableHrmsSync = false;
			// Blank or missing enableHrmsSync counts as disabled.
			if (StringUtils.isNotBlank(enableHrmsSyncStr)) {
				enableHrmsSync = Boolean.valueOf(enableHrmsSyncStr);
			}
			if (!enableHrmsSync) {
				settingsService.put("SFTP_ENABLED", Boolean.toString(enableHrmsSync));
				result.put("status", "success");
				result.put("successMessage", i18n.getText("upraise.sftp.settings.saved.successfully"));
			} else {
				SftpSettings settings = new SftpSettings();
				settings.setEnableHrmsSync(true);

				String hostName = request.getParameter("hostName");
				String portStr = request.getParameter("port");
				// NumberUtils.toInt returns 0 for text that doesn't parse. So "abc" and "-5" both
				// fail as an invalid number, "22" passes, and there is no upper bound check.
				int port = NumberUtils.toInt(portStr);
				String username = request.getParameter("username");
				String changePasswordStr = request.getParameter("changePassword");
				boolean changePassword = Boolean.valueOf(changePasswordStr);
				String password = request.getParameter("password");
				String directory = request.getParameter("directory");

				JSONObject errorsJson = new JSONObject();
				if (StringUtils.isBlank(hostName)) {
					errorsJson.put("hostName", i18n.getText("upraise.this.field.required"));
				}
				if (StringUtils.isBlank(portStr)) {
					errorsJson.put("port", i18n.getText("upraise.this.field.required"));
				} else if (port <= 0) {
					errorsJson.put("port", i18n.getText("upraise.invalid.number"));
				}
				if (StringUtils.isBlank(username)) {
					errorsJson.put("username", i18n.getText("upraise.this.field.required"));
				}

				// A new password is required only when changePassword is true; otherwise any sent
				// password is ignored and not encrypted.
				if (changePassword && StringUtils.isBlank(password)) {
					errorsJson.put("password", i18n.getText("upraise.this.field.required"));
				}
				if (errorsJson.length() > 0) {
					result.put("errors", errorsJson);
					getHttpResponse().setStatus(400);
				} else {
					settings.setHostName(hostName);
					settings.setPort(port);
					settings.setUsername(username);
					if(changePassword) {
						settings.setPassword(CryptoUtil.encrypt(password));
					}
					settings.setDirectory(directory);
					// The settings are stored before the connection test, so a failed test still
					// leaves them saved.
					settingsService.saveSftpSettings(settings);
					try {
						// On success the reply includes the HRMS sync tab re-rendered from the
						// stored settings, with the XSRF token, under the "html" key.
						SftpClientUtil.checkSftpSettings();
						result.put("status", "success");
						result.put("successMessage", i18n.getText("upraise.sftp.settings.saved.successfully"));
						StringWriter bodyWriter = new StringWriter();
						Map<String, Object> bodyContext = new HashMap<String, Object>();
						SftpSettings savedSettings = settingsService.getSftpSettings();
						bodyContext.put("sftpSettings", savedSettings);
						bodyContext.put("atl_token", this.getXsrfToken());
						templateRenderer.render("/templates/upraise/admin/hrms_sync_tab.vm", bodyContext, bodyWriter);
						String html = bodyWriter.toString();
						result.put("html", html);
					} catch (Throwable e) {
						log.error("Error connecting sftp server", e);
						result.put("status", "warning");
						result.put("warningMessage", i18n.getText("upraise.sftp.settings.saved.successfully.could.not.connect"));
						result.put("showErrorLink", "yes");
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText("upraise.error.message.text"));
						result.put("errorMessages", errors);
						result.put("stackTrace", Util.getStackTraceString(e));
					}
				}
			}

		} catch (Exception e) {
			log.error("Exception in SaveSftpSettings method", e);				
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.error.message.text"));
			result.put("showErrorLink", "yes");									
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Validates the input file name, finds or creates the "hrmsSynchronizationJob:2" job (HRMS
	 * runner, type 2) and refuses while it is runnable. It then picks an SFTP client and reads the
	 * HRMS files through it. The job is scheduled only when a users file or a teams file was
	 * found. Every failure answers 400 with an errorMessages array.
	 */
	@RequiresXsrfCheck
	public String doTriggerHrmsSync() throws Exception {
		JSONObject result = new JSONObject();
		try {
			getHttpResponse().setContentType("application/json");
			if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
				return null;
			}

			ApplicationUser loggedIn = getLoggedInUser();
			User loggedInUser = userService.findByUsername(null, loggedIn.getKey());
			if (!CompanyDirectoryPermission.hasManageHrmsSynchPermission(loggedInUser)) {
				getHttpResponse().setStatus(400);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.manage.hrms.synch.permission"));
				result.put("errorMessages", errors);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			String inputFileName = getHttpRequest().getParameter("hrms-input-filename");
			if (StringUtils.isBlank(inputFileName)) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.valid.json.required"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(400);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			UpraiseJob upraiseJob = upraiseJobService.findByName("hrmsSynchronizationJob:2");
			if (upraiseJob == null) {
				upraiseJob = upraiseJobService.create("hrmsSynchronizationJob:2");
			}

			upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.HRMS_SYNCHRONIZATION_JOB);
			upraiseJob.setType(2);

			JobId id = UpraisePluginScheduleManagerImpl.toJobId(upraiseJob);
			JobDetails jobDetails = schedulerService.getJobDetails(id);
			if (jobDetails != null) {
				if (jobDetails.isRunnable()) {
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText("upraise.job.already.running.msg"));
					result.put("errorMessages", errors);
					getHttpResponse().setStatus(400);
					getHttpResponse().getWriter().print(result.toString());
					return null;
				}
			}			
			// The first client's check decides the client unless it throws. A false result without
			// an exception keeps the first client and leads to the connection-failure reply below.
			boolean isSftpSettingsReady = false;
			SftpClientService sftpClientService = null;
			
			SftpClientService sCHSftpClientService = StaticAccessor.getjSCHSftpClientService();
			SftpClientService sSHJSftpClientService = StaticAccessor.getsSHJSftpClientService();
			
			// fall back to the second SFTP client if the first one fails
			try {
				isSftpSettingsReady = sCHSftpClientService.checkSftpSettings();
				sftpClientService = sCHSftpClientService;
			} catch (Exception e) {

				// When the first check throws, the second client is used instead; if that check
				// throws too, the outer catch reports a generic error.
				isSftpSettingsReady = sSHJSftpClientService.checkSftpSettings();
				sftpClientService = sSHJSftpClientService;
			}
			
			try {
				if (isSftpSettingsReady) {

					Map<String, File> resultMap = null;
					if (sftpClientService != null) {
						// The second argument, 2, matches the job type set above.
						resultMap = sftpClientService.readHrmsFiles(inputFileName, 2);
					}
					// The job is scheduled when the returned map holds a UsersData or
					// UsersDataExcel file, or a TeamsData file.
					if ((resultMap != null && (resultMap.get("UsersData") != null
							|| resultMap.get("UsersDataExcel") != null))
							|| resultMap.get("TeamsData") != null) {

						// The file name travels with the job as its info string, so the scheduled
						// run gets the same name that was checked here.
						upraiseJob.setInfoString(inputFileName);
						upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0);
						result.put("status", "success");
						result.put("successMessage", i18n.getText("upraise.hrms.sync.job.scheduled.msg"));
					} else {
						log.error(i18n.getText("upraise.file.not.found"));	
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText("upraise.file.not.found"));
						result.put("errorMessages", errors);
						getHttpResponse().setStatus(400);
					}
				} else {
					log.error("failed to connect to SFTP server - in TriggerHrmsSync method");	
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText("upraise.sftp.settings.failed.message"));
					result.put("errorMessages", errors);
					getHttpResponse().setStatus(400);
				}
			} catch (JSONException e) {
				log.error("JSONException in TriggerHrmsSync method", e);	
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.sftp.settings.json.error.message"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				getHttpResponse().setStatus(400);
			} catch (Exception e) {
				log.error("Exception in TriggerHrmsSync method, try to connect", e);
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.sftp.settings.reading.error.message"));
				result.put("errorMessages", errors);
				result.put("stackTrace", Util.getStackTraceString(e));
				getHttpResponse().setStatus(400);
			}

		} catch (Exception e) {
			log.error("Exception in TriggerHrmsSync method", e);				
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.error.message.text"));									
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	public boolean isFeedbackEnabled() {
		return feedbackEnabled;
	}

	public void setFeedbackEnabled(boolean feedbackEnabled) {
		this.feedbackEnabled = feedbackEnabled;
	}
	
	public boolean isOkrsEnabled() {
		return okrsEnabled;
	}

	public void setOkrsEnabled(boolean okrsEnabled) {
		this.okrsEnabled = okrsEnabled;
	}
	
	public boolean isFormsEnabled() {
		return formsEnabled;
	}

	public void setFormsEnabled(boolean formsEnabled) {
		this.formsEnabled = formsEnabled;
	}
	
	public String getCompanyName() {
		return companyName;
	}
	
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	
	/**
	 * Null means no save has happened in this request; only a successful doSaveFeatureSettings
	 * sets it to true.
	 */
	public Boolean getSavedGeneralSettings() {
		return savedGeneralSettings;
	}
	
	public void setSavedGeneralSettings(Boolean savedGeneralSettings) {
		this.savedGeneralSettings = savedGeneralSettings;
	}
	
	public boolean isDefaultAccessForProjectsIssuePanel() {
		return defaultAccessForProjectsIssuePanel;
	}
	
	public void setDefaultAccessForProjectsIssuePanel(boolean defaultAccessForProjectsIssuePanel) {
		this.defaultAccessForProjectsIssuePanel = defaultAccessForProjectsIssuePanel;
	}
	
	public boolean isDefaultAccessForProjectsContiFeedback() {
		return defaultAccessForProjectsContiFeedback;
	}
	
	public void setDefaultAccessForProjectsContiFeedback(boolean defaultAccessForProjectsContiFeedback) {
		this.defaultAccessForProjectsContiFeedback = defaultAccessForProjectsContiFeedback;
	}
	
	public boolean isDefaultAccessForProjectsOkr() {
		return defaultAccessForProjectsOkr;
	}
	
	public void setDefaultAccessForProjectsOkr(boolean defaultAccessForProjectsOkr) {
		this.defaultAccessForProjectsOkr = defaultAccessForProjectsOkr;
	}

	public boolean isNotificationForCreateUser() {
		return notificationForCreateUser;
	}

	public void setNotificationForCreateUser(boolean notificationForCreateUser) {
		this.notificationForCreateUser = notificationForCreateUser;
	}

	public boolean isNotificationForUpdateUser() {
		return notificationForUpdateUser;
	}

	public void setNotificationForUpdateUser(boolean notificationForUpdateUser) {
		this.notificationForUpdateUser = notificationForUpdateUser;
	}

	public boolean isNotificationForDeleteUser() {
		return notificationForDeleteUser;
	}

	public void setNotificationForDeleteUser(boolean notificationForDeleteUser) {
		this.notificationForDeleteUser = notificationForDeleteUser;
	}
	
	/**
	 * Meaningful only when getUpraiseAccess() returns 3, since doListAll loads it only then.
	 */
	public int getGroupAccessDefault() {
		return groupAccessDefault;
	}

	public void setGroupAccessDefault(int groupAccessDefault) {
		this.groupAccessDefault = groupAccessDefault;
	}
	
	/**
	 * Returns the mode doListAll parsed from storage, or 2 when none was stored or it didn't
	 * parse.
	 */
	public int getUpraiseAccess() {
		return upraiseAccess;
	}

	public void setUpraiseAccess(int upraiseAccess) {
		this.upraiseAccess = upraiseAccess;
	}
	
	/**
	 * Returns true only for access mode 2, as computed at the end of doListAll.
	 */
	public Boolean getIsAllowedToChangeAccess() {
		return isAllowedToChangeAccess;
	}

	public void setIsAllowedToChangeAccess(Boolean isAllowedToChangeAccess) {
		this.isAllowedToChangeAccess = isAllowedToChangeAccess;
	}

	/**
	 * Returns the exceptions string loaded in mode 3; after doListAll it is never null.
	 */
	public String getGroupAccessExceptions() {
		return groupAccessExceptions;
	}

	public void setGroupAccessExceptions(String groupAccessExceptions) {
		this.groupAccessExceptions = groupAccessExceptions;
	}

	/**
	 * Returns the message the "unauthorisedaccess" view displays; it stays null on requests that
	 * pass the permission check.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
