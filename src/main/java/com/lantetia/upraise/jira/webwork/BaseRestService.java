/*
 * Helpers for REST resources: two builders of error JSON bodies, and an admin check that looks up
 * the logged-in user's roles through the given UserService.
 */
package com.lantetia.upraise.jira.webwork;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseRestService
{
	private final static Logger log = LoggerFactory.getLogger(BaseRestService.class);

	public String getErrorJson(String key, String message)
	{
		try
		{
			// For example, key "name" and message "required" give {"errors":{"name":"required"}}.
			// If building the JSON fails, the error is logged and an empty string is returned.
			return new JSONObject().put("errors", new JSONObject().put(key, message)).toString();
		}
		catch (JSONException e)
		{
			log.error("Error while converting to json", e);
		}
		return "";
	}

	public String getErrorJson(String key, String message, Throwable err)
	{
		try
		{
			JSONObject object = new JSONObject();
			object.put("errors", new JSONObject().put(key, message));
			// Same shape as the two-argument form, plus a stackTrace string built from err.
			object.put("stackTrace", Util.getStackTraceString(err));
			return object.toString();
		}
		catch (JSONException e)
		{
			log.error("Error while converting to json", e);
		}
		return "";
	}

	protected boolean isAuthorizedAdmin(UserService userService)
	{
		boolean isAuthorized = false;
		try
		{
			// A null logged-in user or a null lookup result raises a NullPointerException inside
			// the try, which lands in the catch.
			ApplicationUser loggedInJiraUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			// Passes the Jira user key as the lookup value and null as the first argument.
			User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());
			// Either the HR role or super admin is enough to grant access.
			if (loggedInUserInfo.isHrRoleGranted() || loggedInUserInfo.isSuperAdmin())
			{
				isAuthorized = true;
			}
		}
		catch (Exception e)
		{
			// any failure to resolve the user counts as not authorized
		}
		return isAuthorized;
	}
}
