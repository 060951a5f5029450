/*
 * Admin action for designations: doListAll opens the designation list page only for users with
 * manage-designation permission, and doSuggestDesignations answers autocomplete queries with a
 * JSON array. Both resolve the app's User from the logged-in Jira user's key before checking that
 * permission, and the suggester can offer a new designation only when the search finds none.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URDesignationAction extends BaseWebAction {

    private static final long serialVersionUID = 8535423107669164092L;
    private Long designationId;
    private Designation designation;

    private static final Logger log = LoggerFactory.getLogger(URDesignationAction.class);
    private final DesignationService designationService;
    private final UserService userService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    /**
     * Set on the unauthorised path so the "unauthorisedaccess" view can show the reason.
     */
    public String errorMessage;

    public URDesignationAction(DesignationService designationService, UserService userService, LicenseChecker licenseChecker, I18nResolver i18n) {
        this.designationService = designationService;
        this.userService = userService;
        this.licenseChecker = licenseChecker;
        this.licenseChecker.setAction(this);
        this.i18n = i18n;
    }

    public Designation getDesignation() {
        return designation;
    }

    public void setDesignation(Designation designation) {
        this.designation = designation;
    }

    public Long getDesignationId() {
        return designationId;
    }

    public void setDesignationId(Long designationId) {
        this.designationId = designationId;
    }

    /**
     * The license check runs before the permission check; without permission the handler returns
     * "unauthorisedaccess" with a translated message, otherwise it selects the
     * configure_designations page and the "listview" result.
     */
    public String doListAll() throws IOException {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
            return null;
        ApplicationUser loggedInUser = getLoggedInUser();
        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        if (!CompanyDirectoryPermission.hasManageDesignationPermission(loggedIn)) {
            this.setErrorMessage(i18n.getText("upraise.cant.manage.designation.permission"));
            return "unauthorisedaccess";
        }

        setPage("configure_designations");
        return "listview";
    }

    public String doSuggestDesignations() throws Exception {
        String suggestNewStr = getHttpRequest().getParameter("suggestNew");
        // Parsed outside the try, so a missing suggestNew parameter is simply false.
        boolean suggestNew = Boolean.valueOf(suggestNewStr);
        try {
            String query = getHttpRequest().getParameter("query");
            // A missing query or a non-numeric maxResults throws here, is caught below, and leaves
            // the response without a body.
            query = query.trim();
            int maxResults = Integer.parseInt(getHttpRequest().getParameter("maxResults"));
            ApplicationUser loggedInAppUser = getLoggedInUser();
            User loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
            List<Designation> designations = designationService.findDesignations(null, query, maxResults);
            JSONArray objs = new JSONArray();
            // Existing matches are always listed; a new-entry suggestion is offered only when
            // there are none, suggestNew is true, the trimmed query is not blank and the user may
            // manage designations.
            if (designations != null && designations.size() > 0) {
                for (Designation designation : designations) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", designation.getId());
                    obj.put("name", designation.getName());
                    obj.put("userCount", designation.getUserCount());
                    objs.put(obj);
                }
            } else if (suggestNew) {
                if (!StringUtils.isBlank(query)) {
                    // For example, query "Lead" with no matches yields one entry whose id and name
                    // are "Lead " followed by the translated suffix, with userCount 0; the id is
                    // this string rather than a numeric id.
                    String suggested = query + " " + i18n.getText("upraise.new.designation.suffix");
                    if ((CompanyDirectoryPermission.hasManageDesignationPermission(loggedIn))) {
                        JSONObject obj = new JSONObject();
                        obj.put("id", suggested);
                        obj.put("name", suggested);
                        obj.put("userCount", 0);
                        objs.put(obj);
                    }
                }
            }
            // The content type is set only on the success path, after the array is fully built.
            getHttpResponse().setContentType("application/json");
            getHttpResponse().getWriter().print(objs.toString());
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller gets null either way.
            log.error("Error in DesignationAction.doSuggestDesignations() ", e);
        }
        return null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
