/*
 * Answers an AJAX request with a JSON object saying whether the logged-in user may open Drift and
 * which UpRaise version is installed. Access depends on two settings and, when non-admin access is
 * off, on the user's HR or super-admin role.
 */
package com.lantetia.upraise.jira.webwork.common;

import com.lantetia.upraise.jira.webwork.AjaxWebAction;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.Plugin;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URDriftAction extends AjaxWebAction {
	private static final long serialVersionUID = 3539820423571169008L;

	/**
	 * The settings service is obtained statically when the action is constructed.
	 */
	SettingsService settingsService = StaticAccessor.getSettingsService();
	private final static Logger log = LoggerFactory.getLogger(URDriftAction.class);
	private final UserService userService;
	private Plugin pluginInfo;

	public URDriftAction(UserService userService) {
		this.userService = userService;
		this.pluginInfo = ComponentAccessor.getPluginAccessor().getPlugin("lantetia-upraise");

	}


	//Writes whether the logged-in user can access Drift, plus the UpRaise version, as JSON
	public String doAccessDrift() throws Exception {
		try {
			ApplicationUser loggedInAppUser = getLoggedInUser();
			// For an anonymous request nothing is written, and the method still returns null.
			if(loggedInAppUser != null) {
				User user = userService.findByUsername(null, loggedInAppUser.getKey());
				boolean canAccess = false;
				String driftAccessNonAdmin = settingsService.get("DRIFT_ACCESS_NON_ADMIN");
				String enableDrift = settingsService.get("ENABLE_DRIFT");
				// Both settings are strings; a blank value, or any value Boolean.parseBoolean does
				// not read as true, counts as off. For example, ENABLE_DRIFT=true with
				// DRIFT_ACCESS_NON_ADMIN=false grants access only to HR or super-admin users.
				if(!StringUtils.isBlank(enableDrift) && Boolean.parseBoolean(enableDrift)) { 
					if(!StringUtils.isBlank(driftAccessNonAdmin) && Boolean.parseBoolean(driftAccessNonAdmin)) {
						canAccess = true;
					} else {
						if(user.hasHRRole() || user.isSuperAdmin()) {
							canAccess = true;
						}
					}
				}
				
				JSONObject result = new JSONObject();
				result.put("canAccess", canAccess);
				result.put("upraiseVersion",  pluginInfo.getPluginInformation().getVersion());				
				getHttpResponse().setContentType("application/json");
				// The JSON body is written straight to the response, and the method then returns
				// null instead of a view name.
				getHttpResponse().getWriter().print(result.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Error in LabelAction.dofindByLabelname() ", e);
			// The exception is rethrown after logging, so the caller still sees the failure.
			throw e;
		}
		return null;
	}
}
