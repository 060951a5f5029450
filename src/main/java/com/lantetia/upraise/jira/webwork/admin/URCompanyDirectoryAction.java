/*
 * Backs the company directory admin page. doListCompanyDirectory checks the license and resolves
 * the logged-in user. It then either returns the unauthorisedaccess result with a localized
 * message, or fills the fields that the listview page reads through the getters. Those fields are
 * the selected tab, one flag per directory permission from CompanyDirectoryPermission, two values
 * parsed from stored settings, and the SFTP settings. The constructor registers this action with
 * the LicenseChecker so the checker holds the action instance.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.SftpSettings;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.IOException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URCompanyDirectoryAction extends BaseWebAction{


	private static final long serialVersionUID = 8535423107669164092L;

	private static final Logger log = LoggerFactory.getLogger(URCompanyDirectoryAction.class);
	private final UserService userService;
	private final LicenseChecker licenseChecker;
	private final PluginSettingsFactory pluginSettingsFactory;
	private final SettingsService settingsService;
	/**
	 * Stays TRUE unless the IS_LIMITED_ROLLOUT setting is non-blank.
	 */
	private Boolean limitedRollout = Boolean.TRUE;
	private final I18nResolver i18n;
	private String username;
	private String loggedInUserName;
	private SftpSettings sftpSettings;
	private Integer tab;
	private User loggedIn;
	/**
	 * Each permission flag starts false and is overwritten only after the view-permission check in
	 * doListCompanyDirectory passes.
	 */
	private boolean hasAddUserPermission = Boolean.FALSE;
	private boolean hasViewUserPermission = Boolean.FALSE;
	private boolean hasManageDesigPermission = Boolean.FALSE;
	private boolean hasManageRolesPermission = Boolean.FALSE;
	private boolean hasManageHrmsSynchPermission = Boolean.FALSE;
	private boolean hasEditUserAnyPermission = Boolean.FALSE;
	private boolean hasCreateTeamPermission = Boolean.FALSE;
	private boolean hasOnlyEditUserPermission = Boolean.FALSE;	
	public String errorMessage;
	/**
	 * Kept when the UPRAISE_ACCESS setting is blank, and also used as the fallback when it is not
	 * numeric.
	 */
	private int upraiseAccess = 2;
	
	public URCompanyDirectoryAction(UserService userService, PluginSettingsFactory pluginSettingsFactory, LicenseChecker licenseChecker, SettingsService settingsService, I18nResolver i18n) {
		this.userService = userService;
		this.licenseChecker = licenseChecker;
		this.licenseChecker.setAction(this);
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.settingsService = settingsService;
		this.i18n = i18n;
	}

	public String doListCompanyDirectory() throws IOException {
		// If the license check fails the method returns null, so no result view is chosen; the
		// checker is given the HTTP response to act on.
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) return null;
		ApplicationUser loggedInJiraUser = getLoggedInUser();
		loggedInUserName = loggedInJiraUser.getKey();
		loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());
		// Users without view permission stop here, so tab, the permission flags and the settings
		// keep their defaults, while loggedIn and loggedInUserName are already set.
		if(!CompanyDirectoryPermission.hasViewComoanyDirPermission(loggedIn)){
			this.setErrorMessage(i18n.getText("upraise.cant.view.company.directory.permission"));
			return "unauthorisedaccess";
		}
		setPage("company_directory");
		// NumberUtils.toInt yields 0 for a missing or non-numeric parameter, and anything above 1
		// is reset to 0. So tab=1 stays 1, tab=5 and tab=abc give 0, and a negative value such as
		// -1 passes through unchanged.
		int tab = NumberUtils.toInt(getHttpRequest().getParameter("tab"));
		if(tab > 1){
			tab = 0;
		}
		setTab(tab);
		setHasAddUserPermission(CompanyDirectoryPermission.hasAddUsersPermission(loggedIn));
		setHasViewUserPermission(CompanyDirectoryPermission.hasViewUsersPermission(loggedIn));
		setHasManageDesigPermission(CompanyDirectoryPermission.hasManageDesignationPermission(loggedIn));
		setHasManageRolesPermission(CompanyDirectoryPermission.hasManageRolesPermissionTab(loggedIn));
		setHasManageHrmsSynchPermission(CompanyDirectoryPermission.hasManageHrmsSynchPermission(loggedIn));
		setHasEditUserAnyPermission(CompanyDirectoryPermission.hasEditUsersForAny(loggedIn));
		setHasCreateTeamPermission(CompanyDirectoryPermission.hasCreateTeamPermission(loggedIn));	 	
		setHasOnlyEditUserPermission(CompanyDirectoryPermission.hasOnlyEditUsersPermission(loggedIn));
		String upraiseAccessStr = settingsService.get("UPRAISE_ACCESS");
		// toInt falls back to 2 on a non-numeric value, so "x" gives 2 while "0" gives 0.
		if(!StringUtils.isBlank(upraiseAccessStr)){
			upraiseAccess = NumberUtils.toInt(upraiseAccessStr, 2);
		}
		String limitedRolloutStr = settingsService.get("IS_LIMITED_ROLLOUT");
		if(!StringUtils.isBlank(limitedRolloutStr)){
			// Boolean.valueOf is true only for "true" in any letter case, so a stored "yes" or "1"
			// turns limited rollout off.
			limitedRollout = Boolean.valueOf(limitedRolloutStr);
		}
		setSftpSettings(settingsService.getSftpSettings());
		return "listview";       
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLoggedInUserName() {
		return loggedInUserName;
	}

	public void setLoggedInUserName(String loggedInUserName) {
		this.loggedInUserName = loggedInUserName;
	}

	public Boolean getLimitedRollout() {
		return limitedRollout;
	}

	public void setLimitedRollout(Boolean limitedRollout) {
		this.limitedRollout = limitedRollout;
	}

	public SftpSettings getSftpSettings() {
		return sftpSettings;
	}
	
	public void setSftpSettings(SftpSettings sftpSettings) {
		this.sftpSettings = sftpSettings;
	}

	/**
	 * Tab index chosen in doListCompanyDirectory, boxed from its local int; null until that method
	 * or setTab runs.
	 */
	public Integer getTab() {
		return tab;
	}

	public void setTab(Integer tab) {
		this.tab = tab;
	}

	/**
	 * Returns the User resolved in doListCompanyDirectory, or whatever setLoggedIn last stored.
	 */
	@Override
	public User getLoggedIn() {
		return loggedIn;
	}

	@Override
	public void setLoggedIn(User loggedIn) {
		this.loggedIn = loggedIn;
	}
	
	public boolean isHasCreateTeamPermission() {
		return hasCreateTeamPermission;
	}

	public void setHasCreateTeamPermission(boolean hasCreateTeamPermission) {
		this.hasCreateTeamPermission = hasCreateTeamPermission;
	}
	
	public boolean isHasViewUserPermission() {
		return hasViewUserPermission;
	}

	public void setHasViewUserPermission(boolean hasViewUserPermission) {
		this.hasViewUserPermission = hasViewUserPermission;
	}

	public boolean isHasManageDesigPermission() {
		return hasManageDesigPermission;
	}

	public void setHasManageDesigPermission(boolean hasManageDesigPermission) {
		this.hasManageDesigPermission = hasManageDesigPermission;
	}

	public boolean isHasManageRolesPermission() {
		return hasManageRolesPermission;
	}

	public void setHasManageRolesPermission(boolean hasManageRolesPermission) {
		this.hasManageRolesPermission = hasManageRolesPermission;
	}

	public boolean isHasManageHrmsSynchPermission() {
		return hasManageHrmsSynchPermission;
	}

	public void setHasManageHrmsSynchPermission(boolean hasManageHrmsSynchPermission) {
		this.hasManageHrmsSynchPermission = hasManageHrmsSynchPermission;
	}
	
	public boolean isHasEditUserAnyPermission() {
		return hasEditUserAnyPermission;
	}

	public void setHasEditUserAnyPermission(boolean hasEditUserAnyPermission) {
		this.hasEditUserAnyPermission = hasEditUserAnyPermission;
	}
	
	public boolean isHasAddUserPermission() {
		return hasAddUserPermission;
	}

	public void setHasAddUserPermission(boolean hasAddUserPermission) {
		this.hasAddUserPermission = hasAddUserPermission;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean hasOnlyEditUserPermission() {
		return hasOnlyEditUserPermission;
	}

	public void setHasOnlyEditUserPermission(boolean hasOnlyEditUserPermission) {
		this.hasOnlyEditUserPermission = hasOnlyEditUserPermission;
	}

	/**
	 * Returns the UPRAISE_ACCESS value read during doListCompanyDirectory, or 2 if the setting was
	 * blank or not numeric.
	 */
	public int getUpraiseAccess() {
		return upraiseAccess;
	}
	
	public void setUpraiseAccess(int upraiseAccess) {
		this.upraiseAccess = upraiseAccess;
	}
}
