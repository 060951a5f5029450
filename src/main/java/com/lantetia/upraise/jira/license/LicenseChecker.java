/*
 * Gates plugin pages and calls on the UPM plugin license, on the logged-in user's access when
 * limited rollout is switched on, and on per-area feature switches. checkOnlyLicense looks at the
 * license alone, and checkValidLicense adds the user-access rules on top of it. The public check
 * methods then either redirect to the license servlet or write a 400 JSON error body. Several
 * failure paths store a localized message in the shared errorMessage field, which the JSON variant
 * reads back. The feature check depends on setAction having been called with the current web
 * action.
 */
package com.lantetia.upraise.jira.license;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.jira.webwork.cf.FeedbackBaseAction;
import com.lantetia.upraise.jira.webwork.form.FormBaseAction;
import com.lantetia.upraise.jira.webwork.objectives.ObjectiveBaseAction;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletResponse;

public class LicenseChecker {
    private final PluginLicenseManager licenseManager;
    private final ApplicationProperties applicationProperties;
    private final I18nResolver i18n;
    private final SettingsService settingsService;
    private final UserService userService;
    /**
     * Holds the text of the most recent failure that set one; a later passing check does not clear
     * it.
     */
    private String errorMessage;
    /**
     * Stays null unless setAction is called; checkFeatureEnabled treats null as "no feature to
     * check".
     */
    private BaseWebAction action = null;

    public LicenseChecker(PluginLicenseManager licenseManager, ApplicationProperties applicationProperties, I18nResolver i18n, SettingsService settingsService, UserService userService) {
        this.licenseManager = licenseManager;
        this.applicationProperties = applicationProperties;
        this.i18n = i18n;
        this.settingsService = settingsService;
        this.userService = userService;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Stores the given text as the message later returned by getErrorMessage and written by
     * checkValidLicenseSetJsonError.
     */
    public void setErrorMessage(String isValidUser) {
        this.errorMessage = isValidUser;
    }

    /**
     * Runs the license-and-user check before the feature check, and stops at the first failure. On
     * failure it sends a redirect and returns false, so the caller must not write to the response
     * any more.
     */
    public boolean checkValidLicenseAndRedirect(HttpServletResponse resp) throws IOException {

        URI servletUri = URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/lantetia-upraise-license");

        boolean isValid = checkValidLicense();

        if (!isValid) {
            resp.sendRedirect(servletUri.toString());
            return false;
        }

        if (!checkFeatureEnabled()) {
            // The featureDisabled=true query makes LicenseServlet.doGet render the
            // feature-disabled page instead of the license page.
            servletUri = URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/lantetia-upraise-license?featureDisabled=true");
            resp.sendRedirect(servletUri.toString());
            return false;
        }

        return true;
    }

    /**
     * Checks the license only, skipping both user access and feature switches, and redirects to
     * the license servlet when that check fails.
     */
    public boolean checkOnlyLicenseAndRedirect(HttpServletResponse resp) throws IOException {

        URI servletUri = URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/lantetia-upraise-license");

        boolean isValid = checkOnlyLicense();

        if (!isValid) {
            resp.sendRedirect(servletUri.toString());
            return false;
        }

        return true;
    }

    /**
     * Chooses the setting name from the action's type, testing the types in order, so an action
     * matching several uses the first match. A null or unmatched action fails every instanceof and
     * the method returns true.
     */
    private boolean checkFeatureEnabled() {
        IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
        if (action instanceof ObjectiveBaseAction)
            return featureEnabled.shouldDisplay("okr_enabled");

        if (action instanceof FeedbackBaseAction)
            return featureEnabled.shouldDisplay("feedback_enabled");

        if (action instanceof FormBaseAction)
            return featureEnabled.shouldDisplay("form_enabled");

        return true;
    }

    /**
     * On failure it sets status 400 and writes a body of the form {"errorMessages":[text]}, then
     * returns false. JSONException or IOException while building or writing is printed and the
     * method returns true.
     */
    public boolean checkValidLicenseSetJsonError(HttpServletResponse resp) throws IOException {
        boolean valid = this.checkValidLicense();
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        try {
            if (!valid) {
                // The text here is whatever checkValidLicense or checkOnlyLicense last stored in
                // errorMessage.
                errors.put(this.getErrorMessage());
                result.put("errorMessages", errors);
                resp.setStatus(400);
                resp.setContentType("application/json");
                resp.getWriter().print(result.toString());
                return false;
            }

            if (!checkFeatureEnabled()) {
                errors.put(i18n.getText("upraise.features.not.available"));
                result.put("errorMessages", errors);
                resp.setStatus(400);
                resp.setContentType("application/json");
                resp.getWriter().print(result.toString());
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Returns false when no license is installed, without consulting the license's error state.
     */
    public boolean isEvaluationLicence(){
        if (licenseManager.getLicense().isDefined()) {
            final PluginLicense pluginLicense = licenseManager.getLicense().get();
            return pluginLicense.isEvaluation();
        }
        return false;
    }

    /**
     * Runs only when checkOnlyLicense passed. The outcomes are: no logged-in Jira user gives
     * false, rollout off gives true, and rollout on with no stored user record gives false.
     * Otherwise group access decides, then the user's own canAccess flag. Any exception inside
     * gives false with the unauthorised-user message.
     */
    public boolean checkValidLicense() throws IOException {
        boolean valid = this.checkOnlyLicense();

        if (valid) {
            // check if the user is valid
            try {
                ApplicationUser loggedInJiraUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
                if (loggedInJiraUser != null) {
                    User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());
                    // Boolean.parseBoolean returns false for null and for anything but "true" in
                    // any case, so an unset setting means rollout is off.
                    if (Boolean.parseBoolean(settingsService.get("IS_LIMITED_ROLLOUT"))) {
                        if (loggedInUserInfo != null) {
                            // A non-null group result wins outright. Only a null result falls
                            // through to the per-user canAccess flag.
                            Boolean groupAccess = userService.checkGroupAccess(loggedInJiraUser.getUsername());
                            if (groupAccess != null) {
                                valid = groupAccess;
                            } else if (loggedInUserInfo.isCanAccess()) {
                                valid = true;
                            } else {
                                valid = false;
                                setErrorMessage(i18n.getText("upraise.unauthorised.user.update.msg"));
                            }
                        } else {
                            valid = false;
                        }
                    } else {
                        valid = true;
                    }
                } else {
                    valid = false;
                }
            } catch (Exception e) {
                valid = false;
                setErrorMessage(i18n.getText("upraise.unauthorised.user.update.msg"));
            }
        }
        return valid;
    }

    /**
     * Starts from true and fails in three ways: no license installed, a license that reports an
     * error, or an exception from the license manager. All three store the same invalid-license
     * message.
     */
    private boolean checkOnlyLicense() {
        boolean valid = true;
        try {
            if (licenseManager.getLicense().isDefined()) {
                final PluginLicense pluginLicense = licenseManager.getLicense().get();
                if (pluginLicense.getError().isDefined()) {
                    valid = false;
                    setErrorMessage(i18n.getText("upraise.plugin.license.invalid"));
                }
            } else {
                valid = false;
                setErrorMessage(i18n.getText("upraise.plugin.license.invalid"));
            }
        } catch (Exception e) {
            valid = false;
            setErrorMessage(i18n.getText("upraise.plugin.license.invalid"));
        }
        return valid;
    }


    public BaseWebAction getAction() {
        return action;
    }

    /**
     * Must be called before checkValidLicenseAndRedirect or checkValidLicenseSetJsonError for the
     * feature switch check to apply to the action.
     */
    public void setAction(BaseWebAction action) {
        this.action = action;
    }

}
