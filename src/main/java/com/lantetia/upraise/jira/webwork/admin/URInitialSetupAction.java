/*
 * Runs the first-run setup flow for the plugin. doInitialSetup shows the setup page with values
 * taken from stored settings, or redirects to the main dashboard once the INITIAL_SETUP_DONE
 * setting is true. Three XSRF-checked handlers then save the company name, the feature toggles,
 * and the admins and invited users. Each handler writes its own JSON body and returns null. The
 * public Boolean fields start at true and are overridden only by stored values. doSaveUsers is the
 * step that sets INITIAL_SETUP_DONE, and after that it answers 403 while doInitialSetup redirects.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.email.MailSender;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URInitialSetupAction extends BaseWebAction {

	private static final long serialVersionUID = -4132707422814810025L;

	private static final Logger log = LoggerFactory.getLogger(URInitialSetupAction.class);

	private final LicenseChecker licenseChecker;
	private PluginLicense pluginLicense;
	private SettingsService settingsService;
	private final I18nResolver i18n;
	private final UserService userService;
	private final DesignationService desService;
	
	/**
	 * Filled in by doInitialSetup so the setup page can show the current user.
	 */
	public UserDetails loggedInUserDetails;
	
	/**
	 * Starts empty. The constructor replaces it with the licence organisation name, and
	 * doInitialSetup replaces it again when organisation_name is stored and not blank.
	 */
	public String companyName = "";

	// Configurations
	// Feature Configurations
	public Boolean okrsEnabled = true;
	public Boolean feedbacksEnabled = true;
	/**
	 * Set from the same feedback_enabled setting as feedbacksEnabled, and exposed through its own
	 * getter and setter.
	 */
	public Boolean feedbacks_Enabled = true;
	public Boolean formsEnabled = true;
	
	// Users Configurations
	public Boolean limitedRollout = true;
	

	/**
	 * The licence is read only when one is defined; otherwise companyName stays empty. The action
	 * also registers itself with licenseChecker.
	 */
	public URInitialSetupAction(PluginLicenseManager licenseManager, LicenseChecker licenseChecker,
			 SettingsService settingsService, 
			I18nResolver i18n, UserService userService, DesignationService desService) {
		if (licenseManager.getLicense().isDefined()) {
			pluginLicense = (PluginLicense) licenseManager.getLicense().get();
			this.setCompanyName(pluginLicense.getOrganization().getName());
		}
		this.licenseChecker = licenseChecker;
		this.licenseChecker.setAction(this);
		this.settingsService = settingsService;
		this.i18n = i18n;
		this.userService = userService;
		this.desService = desService;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public PluginLicense getPluginLicense() {
		return pluginLicense;
	}

	public void setPluginLicense(PluginLicense pluginLicense) {
		this.pluginLicense = pluginLicense;
	}

	public SettingsService getSettingsService() {
		return settingsService;
	}

	public void setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
	}

	public Boolean getOkrsEnabled() {
		return okrsEnabled;
	}

	public void setOkrsEnabled(Boolean okrsEnabled) {
		this.okrsEnabled = okrsEnabled;
	}

	public Boolean getFeedbacksEnabled() {
		return feedbacksEnabled;
	}

	public void setFeedbacksEnabled(Boolean feedbacksEnabled) {
		this.feedbacksEnabled = feedbacksEnabled;
	}

	public Boolean getFormsEnabled() {
		return formsEnabled;
	}

	public void setFormsEnabled(Boolean formsEnabled) {
		this.formsEnabled = formsEnabled;
	}

	public Boolean getLimitedRollout() {
		return limitedRollout;
	}

	public void setLimitedRollout(Boolean limitedRollout) {
		this.limitedRollout = limitedRollout;
	}
	
	public String doInitialSetup() throws Exception {
		String initialSetupDoneStr = settingsService.get("INITIAL_SETUP_DONE");
		// parseBoolean gives true only for "true" in any case, so a missing or null setting counts
		// as setup not done.
		Boolean initialSetupDone = Boolean.parseBoolean(initialSetupDoneStr);

		// If initial setup is already done, then no need to show initial setup page,
		// redirect to main dashboard page instead.
		if (initialSetupDone) {

			// The path is built from the context path so the redirect also works when Jira runs
			// under a sub-path. Returning null means no view is rendered.
			getHttpResponse().sendRedirect(getHttpRequest().getContextPath()
					+ "/secure/upraise/dashboard/URMainDashboardAction!MainDashboard.jspa");
			
			return null;
		}
		
		final ApplicationUser loggedInUser = getLoggedInUser();
		loggedInUserDetails = userService.findJiraUser(loggedInUser.getKey(), loggedInUser.getKey());
		
		// Show existing company values if exists in settings table.
		String companyName = settingsService.get("organisation_name");
		// A blank stored name keeps the name taken from the licence.
		if (StringUtils.isNotBlank(companyName)) {
			this.setCompanyName(companyName);
		}
				
		// Show existing feature values if exists in settings table.
		String okrsEnabledStr = settingsService.get("okr_enabled");
		// A flag is overridden only when its setting is present: "false" gives false, and any
		// non-"true" text such as "yes" also gives false.
		if (StringUtils.isNotBlank(okrsEnabledStr)) {
			okrsEnabled = Boolean.parseBoolean(okrsEnabledStr);
		}
		
		String feedbacksEnabledStr = settingsService.get("feedback_enabled");
		if (StringUtils.isNotBlank(feedbacksEnabledStr)) {
			feedbacksEnabled = Boolean.parseBoolean(feedbacksEnabledStr);
			feedbacks_Enabled = Boolean.parseBoolean(feedbacksEnabledStr);
		}
		
		String formsEnabledStr = settingsService.get("form_enabled");
		if (StringUtils.isNotBlank(formsEnabledStr)) {
			formsEnabled = Boolean.parseBoolean(formsEnabledStr);
		}
		
		// Show existing users's values if exists in settings table.
		String limitedRolloutStr = settingsService.get("IS_LIMITED_ROLLOUT");
		if (StringUtils.isNotBlank(limitedRolloutStr)) {
			limitedRollout = Boolean.parseBoolean(limitedRolloutStr);
		}

		// This result name selects the setup view. It is reached only while setup is still open.
		return "initialsetup";
	}
	
	@RequiresXsrfCheck
	public String doSaveCompanyName() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		Map<String, String> fieldErrors = new HashMap<String, String>();
		getHttpResponse().setContentType("application/json");
		
		String companyName = getHttpRequest().getParameter("companyName");
		if(StringUtils.isBlank(companyName)) {
			fieldErrors.put("companyName", i18n.getText("upraise.company.name.required"));
		}else {
			settingsService.put("organisation_name", companyName);
			
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.company.name.saved.successfully"));
		}
		
		if(fieldErrors.size() > 0) {
			result.put("errors", (Object) fieldErrors);
			// The status is set before the body is printed, so it is still applied to the
			// response.
			getHttpResponse().setStatus(400);
		}
		if (errors.length() > 0) {
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(400);
		}
		// The JSON is written straight to the response, and the null return tells the framework to
		// render no view.
		getHttpResponse().getWriter().print(result.toString());
		
		return null;
		
	}

	@RequiresXsrfCheck
	public String doSaveFeatures() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		Map<String, String> fieldErrors = new HashMap<String, String>();
		getHttpResponse().setContentType("application/json");
		
		String okrsEnabledStr = getHttpRequest().getParameter("okrsEnabled");
		String feedbacksEnabledStr = getHttpRequest().getParameter("feedbacksEnabled");
		String formsEnabledStr = getHttpRequest().getParameter("formsEnabled");
		
		// Missing parameters parse as false, so an unchecked checkbox that is left out of the
		// request counts as disabled.
		Boolean okrsEnabled = Boolean.parseBoolean(okrsEnabledStr);
		Boolean feedbacksEnabled = Boolean.parseBoolean(feedbacksEnabledStr);
		Boolean formsEnabled = Boolean.parseBoolean(formsEnabledStr);
		
		// If all three are false, show error messages.
		if (!okrsEnabled && !feedbacksEnabled && !formsEnabled) {
			errors.put( i18n.getText("upraise.select.features.error"));
		}else {
			// toString stores "true" or "false", which doInitialSetup parses back.
			settingsService.put("okr_enabled", okrsEnabled.toString());
			settingsService.put("feedback_enabled", feedbacksEnabled.toString());
			settingsService.put("form_enabled", formsEnabled.toString());
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.select.features.saved.successfully"));
		}

		if(fieldErrors.size() > 0) {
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
	
	@RequiresXsrfCheck
	public String doSaveUsers() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		Map<String, String> fieldErrors = new HashMap<String, String>();
		getHttpResponse().setContentType("application/json");
		
		// Admins and user access are only assigned here while the initial setup is still open.
		if (Boolean.parseBoolean(settingsService.get("INITIAL_SETUP_DONE"))) {
			// Once setup is done the response is a bare 403 with no JSON body, and nothing is
			// changed.
			getHttpResponse().sendError(403);
			return null;
		}
		
		String limitedRolloutStr = getHttpRequest().getParameter("limitedRollout");
		// Only the presence of the parameter matters: any value, even "false" or an empty string,
		// gives true, and only an absent parameter gives false.
		Boolean limitedRollout = limitedRolloutStr != null ? true : false;
		String upraiseAdminsStr = getHttpRequest().getParameter("upraiseAdmin");
		String inviteUsersStr = getHttpRequest().getParameter("inviteUsers");
		
		// Check that upraise admins are not blank.
		if(StringUtils.isBlank(upraiseAdminsStr)) {
			fieldErrors.put("upraiseAdmin", i18n.getText("upraise.upraise.admin.required"));
		}
		else {
			try {
				final ApplicationUser loggedInUser = getLoggedInUser();
				MailSender mailSender = new MailSender();			
				// Save the value of whether the company wants to do a limited roll out or not.
				settingsService.put("IS_LIMITED_ROLLOUT", limitedRollout.toString());
				
				// Admin keys arrive comma-separated. They are not trimmed, so surrounding spaces
				// stay part of each key.
				String[] upraiseAdminsArr = upraiseAdminsStr.split(",");
				for (String adminKey : upraiseAdminsArr) {
					User u = userService.findByUsername(null, adminKey);
					// If user already exists in uR DB,
					if (u != null) {
						// and user is not admin, then assign admin to user.
						if (!u.hasHRRole()) {
							userService.updateHRRole(u.getId(), true, loggedInUser.getKey());
							// The user is re-read after the role change so that u reflects the
							// stored record used for the email.
							u = userService.findById(u.getId());
						}
					}
					// If user does not exists in uR DB, then create new uR
					// user and assign admin to user.
					else {
						UserDetails jiraUser = userService.findJiraUser(loggedInUser, adminKey);

						User adminUser = new User(adminKey);
						adminUser.setFullName(jiraUser.getDisplayName());
						adminUser.setCreator(loggedInUser.getKey());
						adminUser.setModifiedBy(loggedInUser.getKey());
						adminUser.setJiraUsername(jiraUser.getName());
						// The first of up to 10 designations found for "HR Manager" is used. When
						// none is found, the user gets no designation.
						List<Designation> des = desService.findDesignations(null, "HR Manager", 10);
						if (des != null && des.size() > 0)
							adminUser.setDesignation(des.get(0));

						// The new user is created first, then given the HR role, then re-read so u
						// holds the stored state.
						User created = userService.createUser(adminUser, true);
						userService.updateHRRole(created.getId(), true, loggedInUser.getKey());
						u = userService.findById(created.getId());
					}
					// Send Email notification to user.
					if (!loggedInUser.getKey().equals(u.getUsername())) {
						try {
							mailSender.sendHrRoleUpdateMail(loggedInUser, u);
						} catch (Throwable ex) {
							log.error("Failed to send email notification on doUpdateHrRole()");
						}
					}
				}
				
				// Invited users are optional: a blank inviteUsers parameter skips this block.
				if (StringUtils.isNotBlank(inviteUsersStr)) {
					String[] inviteUsersArr = inviteUsersStr.split(",");
					for (String userKey : inviteUsersArr) {
						User u = userService.findByUsername(null, userKey);
						// Grant access to an existing uR user, otherwise
						// create the user in DB with access.
						if (u != null) {
							// set canAccess to be true and update.
							u.setCanAccess(true);
							// The local flag mirrors what updateUpraiseAccess stores, so u matches
							// the stored access before it is used for the email.
							userService.updateUpraiseAccess(u.getId(), true, loggedInUser.getKey());
						} else {
							UserDetails jiraUser = userService.findJiraUser(loggedInUser, userKey);
						
							u = new User(userKey);
							u.setFullName(jiraUser.getDisplayName());
							u.setCreator(loggedInUser.getKey());
							u.setModifiedBy(loggedInUser.getKey());
							u.setJiraUsername(jiraUser.getName());
							u.setCanAccess(true);
						
							// u is replaced by the created record, so the username check below
							// uses the stored values.
							u = userService.createUser(u, true);
						}

						// Send Email notification to user.
						if (!loggedInUser.getKey().equals(u.getUsername())) {
							try {
								mailSender.sendUpRaiseAccessMail(loggedInUser, u);
							} catch (Throwable ex) {
								log.error("Failed to send email notification on doUpdateHrRole()");
							}
						}
					}
				}
				// Mark initial setup as done.
				settingsService.put("INITIAL_SETUP_DONE", "true");
			
				User loggedInUpraiseUser = userService.findByUsername(null, loggedInUser.getKey());
				result.put("status", "success");
				// isAdmin tells the caller whether the current user now has the HR role, for
				// example after listing themselves as an admin.
				result.put("isAdmin", loggedInUpraiseUser.hasHRRole());
				result.put("successMessage", i18n.getText("upraise.select.features.saved.successfully"));
			}
			catch (Exception e) {
				// Any failure is turned into an errorMessages entry plus a stack trace string,
				// which leads to a 400 below.
				log.error("Error in InitialSetupAction.doSaveUsers() ", e);
				errors.put(i18n.getText("upraise.unknown.error.in", new Serializable[]{"SaveUsers()"}));
				result.put("stackTrace", Util.getStackTraceString(e));
			}

		}
		
		if(fieldErrors.size() > 0) {
			// fieldErrors is filled only when the admin list is blank, in which case no settings
			// are written.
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
	
	public UserDetails getLoggedInUserDetails() {
		return loggedInUserDetails;
	}

	public void setLoggedInUserDetails(UserDetails loggedInUserDetails) {
		this.loggedInUserDetails = loggedInUserDetails;
	}

	public Boolean getFeedbacks_Enabled() {
		return feedbacks_Enabled;
	}

	public void setFeedbacks_Enabled(Boolean feedbacks_Enabled) {
		this.feedbacks_Enabled = feedbacks_Enabled;
	}
	
}
