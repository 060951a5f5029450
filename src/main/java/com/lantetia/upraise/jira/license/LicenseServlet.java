/*
 * Serves the plugin's license page at the servlet path that LicenseChecker redirects to. GET
 * renders the feature-disabled page when featureDisabled=true is passed, even without login.
 * Otherwise GET sends anonymous users to login and renders the license-admin template. POST
 * requires an admin and renders the same template. initVelocityContext builds the shared template
 * context from the license state and the user's access. hasAdminPermission decides who may see the
 * license admin controls.
 */
package com.lantetia.upraise.jira.license;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to handle a plugin's license-storage requirements.
 */
public class LicenseServlet extends HttpServlet {
  private static final long serialVersionUID = -1332514424609813634L;
  /**
   * Both templates are rendered through TemplateRenderer straight into the response writer.
   */
  private static final String TEMPLATE = "/templates/upraise/common/license-admin.vm";
  private static final String TEMPLATE_FEATURE_DISABLED = "/templates/upraise/common/feature-disabled.vm";
  private final PluginLicenseManager licenseManager;
  private final ApplicationProperties applicationProperties;
  private final TemplateRenderer renderer;
  private final LoginUriProvider loginUriProvider;
  private final UserManager userManager;
  private final I18nResolver i18nResolver;
  private final UserService userService;
  private final SettingsService settingsService;

  public LicenseServlet(PluginLicenseManager licenseManager, ApplicationProperties applicationProperties, TemplateRenderer renderer, LoginUriProvider loginUriProvider, UserManager userManager, I18nResolver i18nResolver, UserService userService, SettingsService settingsService ) {
    // dependencies to connect with the UPM's license infrastructure
    this.licenseManager = licenseManager;
    this.applicationProperties = applicationProperties;

    // dependencies to support our little license-administration UI
    this.renderer = renderer;
    this.loginUriProvider = loginUriProvider;
    this.userManager = userManager;
    this.i18nResolver = i18nResolver;
    this.userService=userService;
    this.settingsService=settingsService;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    // check if the featureDisabled query parameter is present
    String featureDisabled = req.getParameter("featureDisabled");
    // This branch runs before the login check. equalsIgnoreCase returns false for a missing
    // parameter, so only "true" in any case selects it.
    if ("true".equalsIgnoreCase(featureDisabled)) {
      // render the feature disabled page
      final Map<String, Object> context = new HashMap<>();
      context.put("contextPath", req.getContextPath());
      context.put("pageTitle", i18nResolver.getText("upraise.features.feature.disabled"));
      context.put("pageMsg", i18nResolver.getText("upraise.features.not.available"));

      renderer.render(TEMPLATE_FEATURE_DISABLED, context, resp.getWriter());
      return;
    }

    // if no user is present, navigate him to the login page
    if (userManager.getRemoteUser(req) == null) {
      redirectToLogin(req, resp);
      return;
    }

    // prepare the context for the license-admin template
    final Map<String, Object> context = initVelocityContext(req, resp);

    // only authorized user should get access to this license admin page.
    if (!hasAdminPermission(req) && context.get("licenseMsg").equals(true)) {
      context.put("errorMessages", i18nResolver.getText("upraise.plugin.license.storage.admin.unpermitted"));
      context.put("displayLicenseAdminUi", false);
      context.put("noAction", true);
    }

    renderer.render(TEMPLATE, context, resp.getWriter());
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    // if no user is present, navigate him to the login page
    if (userManager.getRemoteUser(req) == null) {
      redirectToLogin(req, resp);
      return;
    }

    // if user is not a SysAdmin or an Admin then return with error message
    if (!hasAdminPermission(req)) {
      // Non-admins get the license template with only the error fields set, so no license state is
      // shown.
      handleUnpermittedUser(req, resp);
      return;
    }

    // prepare the context for the license-admin template
    final Map<String, Object> context = initVelocityContext(req, resp);
    renderer.render(TEMPLATE, context, resp.getWriter());
  }

  /**
   * Sets the HTML content type, then fills the context from two inputs: the user's access under
   * limited rollout and the installed license. Example: a valid license, rollout on, and a stored
   * user whose canAccess is false gives the invalid-user title, noAction true and licenseMsg
   * false.
   */
  private Map<String, Object> initVelocityContext(HttpServletRequest req, HttpServletResponse resp) {
    resp.setContentType("text/html;charset=utf-8");
    URI servletUri = URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/lantetia-upraise-license");

    final Map<String, Object> context = new HashMap<>();
    context.put("servletUri", servletUri);
    context.put("displayLicenseAdminUi", true);
    context.put("contextPath", req.getContextPath());

    // check if the user can access the Upraise plugin or not
    boolean canAccess = true;
    ApplicationUser loggedInJiraUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
    // Both callers reach this only after userManager.getRemoteUser returned non-null. Unlike
    // LicenseChecker, this access check ignores group access and uses the per-user flag alone.
    User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());

    if (Boolean.parseBoolean(settingsService.get("IS_LIMITED_ROLLOUT"))) {
      if (loggedInUserInfo != null) {
        if (!loggedInUserInfo.isCanAccess()) {
          canAccess = false;
        }
      } else {
        canAccess = false;
      }
    } else {
      canAccess = true;
    }

    // get the upraise plugin license
    try {
      // A context-relative link to this plugin's page in the UPM management screen.
      final String licenseManagerURL = req.getContextPath() + "/plugins/servlet/upm#manage/" + licenseManager.getPluginKey();
      context.put("pluginManageUrl", licenseManagerURL);
      // The raw license option is passed to the template as is, next to the derived title and
      // message.
      context.put("license", licenseManager.getLicense());
      if (licenseManager.getLicense().isDefined()) {
        final PluginLicense license = licenseManager.getLicense().get();
        // Every invalid license shares the same pageMsg and licenseMsg true. Only an EXPIRED error
        // gets its own title, and any other error, or none, gets the generic invalid title.
        if (!license.isValid()) {
          if (license.getError().isDefined()) {
            final LicenseError error = license.getError().get();
            if (error.equals(LicenseError.EXPIRED)) {
              context.put("pageTitle", i18nResolver.getText("upraise.plugin.license.storage.admin.upm.licensing.aware.license.expired"));
            } else {
              context.put("pageTitle", i18nResolver.getText("upraise.plugin.license.storage.admin.upm.licensing.aware.invalid.title"));
            }
          } else {
            context.put("pageTitle", i18nResolver.getText("upraise.plugin.license.storage.admin.upm.licensing.aware.invalid.title"));
          }
          context.put("pageMsg", i18nResolver.getText("upraise.plugin.license.storage.admin.upm.licensing.aware.invalid.msg"));
          context.put("licenseMsg", true);
        } else {
          // canAccess is only consulted once the license is valid, so license problems are shown
          // even to users without access.
          if (!canAccess) {
            context.put("pageTitle", i18nResolver.getText("upraise.invalid.user.large"));
            context.put("pageMsg", i18nResolver.getText("upraise.unauthorised.user.msg"));
            context.put("noAction", true);
            context.put("licenseMsg", false);
          } else {
            context.put("pageTitle", i18nResolver.getText("upraise.plugin.license.storage.admin.upm.licensing.aware.valid.title"));
            context.put("pageMsg", i18nResolver.getText("upraise.plugin.license.storage.admin.upm.licensing.aware.valid.msg"));
            context.put("licenseMsg", true);
          }
        }
      } else {
        context.put("pageTitle", i18nResolver.getText("upraise.plugin.license.storage.admin.upm.licensing.aware.nolicense.title"));
        context.put("pageMsg", i18nResolver.getText("upraise.plugin.license.storage.admin.upm.licensing.aware.nolicense.msg"));
        context.put("licenseMsg", true);
      }
      context.put("upmLicensingAware", true);
      context.put("pluginKey", licenseManager.getPluginKey());
    } catch (Exception e) {
      context.put("errorMessages", i18nResolver.getText("upraise.plugin.license.storage.admin.plugin.unavailable"));
      context.put("displayLicenseAdminUi", false);
    }
    return context;
  }

  /**
   * Short-circuits, so isSystemAdmin runs only when isAdmin is false. If either call throws
   * NoSuchMethodError, the check falls back to isSystemAdmin alone.
   */
  private boolean hasAdminPermission(HttpServletRequest req) {
    UserProfile user = userManager.getRemoteUser(req);
    try {
      return user != null && user.getUserKey() != null && (userManager.isAdmin(user.getUserKey()) || userManager.isSystemAdmin(user.getUserKey()));
    } catch (java.lang.NoSuchMethodError e) {
      return user != null && user.getUserKey() != null && userManager.isSystemAdmin(user.getUserKey());
    }
  }

  private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // getRequestURL leaves out the query string, so the login page returns the user to the servlet
    // path without any parameters.
    resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
  }

  /**
   * Renders the license template with only the error fields set, so no license details reach a
   * non-admin.
   */
  private void handleUnpermittedUser(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    final Map<String, Object> context = new HashMap<>();
    context.put("errorMessages", i18nResolver.getText("upraise.plugin.license.storage.admin.unpermitted"));
    context.put("displayLicenseAdminUi", false);
    context.put("noAction", true);

    renderer.render(TEMPLATE, context, resp.getWriter());
  }

}
