/*
 * Answers JSON lookups for objective labels. The suggestion endpoint lists labels that match typed
 * text and may append a new-label entry whose id is that text; for team-level labels this entry
 * needs a directory edit permission. The other two endpoints return one label, found by name or by
 * numeric id. Each endpoint catches its own exceptions and logs them, writing no body, and returns
 * null because any response is written directly.
 */
package com.lantetia.upraise.jira.webwork.common;

import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * File               : URLabelAction.java<br>
 * Description   : Web action layer for Label, Handles all label based actions<br>
 */

public class URLabelAction extends BaseWebAction {
    private static final long serialVersionUID = 7083309897343531131L;

    private static final Logger log = LoggerFactory.getLogger(URLabelAction.class);
    /*Services*/
    private final LabelService labelService;
    private final UserService userService;
    /*Message Manager*/
    private final I18nResolver i18n;

    /**
     * Constructor injection to initialize local objects
     *
     * @param i18n
     * @param labelService
     * @param userService
     */
    public URLabelAction(final I18nResolver i18n, final LabelService labelService, final UserService userService) {
        this.labelService = labelService;
        this.i18n = i18n;
        this.userService = userService;
    }

    /**
     * JSON, Suggests Labels based on the entered query
     *
     * @return
     * @throws Exception
     */
    public String doSuggestObjectiveLabels() throws Exception {
        // Boolean.valueOf makes suggestNew true only for the text true in any case; a missing
        // parameter means false.
        String suggestNewStr = getHttpRequest().getParameter("suggestNew");
        boolean suggestNew = Boolean.valueOf(suggestNewStr);
        boolean showTypedSuggestion = true;
        try {
            // A missing query, maxResults or type, or a non-numeric number, throws here. The catch
            // below logs it and the response stays empty.
            final String query = getHttpRequest().getParameter("query").trim();
            final int maxResults = Integer.parseInt(getHttpRequest().getParameter("maxResults"));
            final int type = Integer.parseInt(getHttpRequest().getParameter("type"));
            final List<Label> objectiveLabels = labelService.findObjectiveLabels(null, query, maxResults, type);
            JSONArray objs = new JSONArray();
            JSONObject obj;
            boolean addLabel = true;

            ApplicationUser loggedInAppUser = getLoggedInUser();
            User loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
            //New team level
            String suffix = (type == 1 ? i18n.getText("upraise.new.team.level.suffix"):i18n.getText("upraise.new.objectiveLabel.suffix"));

            if (objectiveLabels != null && objectiveLabels.size() > 0) {
                for (Label objectiveLabel : objectiveLabels) {
                    obj = new JSONObject();
                    obj.put("id", objectiveLabel.getId());
                    obj.put("name", objectiveLabel.getName());
                    objs.put(obj);

                    // A case-insensitive exact match means the typed text already exists as a
                    // label, so no new-label entry is offered. For example, query sales matching
                    // the label Sales hides the suggestion.
                    if (query.equalsIgnoreCase(objectiveLabel.getName())) {
                        showTypedSuggestion = false;
                    }
                }

                //Doesn't show exact linked suggestion
                if (showTypedSuggestion && suggestNew && !StringUtils.isBlank(query)) {
                    // The new entry uses the raw query as its id and the query plus suffix as its
                    // display name, whereas the entries from stored labels carry their stored ids.
                    String suggested = query + " " + suffix;
                    // Only team-level suggestions need permission; for other types addLabel stays
                    // true.
                    if (type == 1) {
                        addLabel = hasPermission(loggedIn, type);
                    }

                    if (addLabel) {
                        obj = new JSONObject();
                        obj.put("id", query);
                        obj.put("name", suggested);
                        objs.put(obj);
                    }
                }

            } else {
                // With no matching labels, the same new-entry logic applies, but without the
                // duplicate check.
                if (suggestNew && !StringUtils.isBlank(query)) {
                    String suggested = query + " " + suffix;
                    if (type == 1) {
                        addLabel = hasPermission(loggedIn, type);;
                    }

                    if (addLabel) {
                        obj = new JSONObject();
                        obj.put("id", query);
                        obj.put("name", suggested);
                        objs.put(obj);
                    }
                }
            }

            getHttpResponse().setContentType("application/json");
            getHttpResponse().getWriter().print(objs.toString());

        } catch (Exception e) {
            log.error("Error in LabelAction.doSuggestObjectiveLabels()", e);
        }
        return null;
    }

    /**
     * Check's for Permission
     * @param loggedInUser
     * @param type
     * @return
     */
    private boolean hasPermission(User loggedInUser, int type) {
        // Returns false for every type other than 1. Callers invoke it only for type 1.
        boolean hasPermission = false;
        if (type == 1) {
            hasPermission = CompanyDirectoryPermission.hasEditTeamForAny(loggedInUser);
        }
        return hasPermission;
    }

    /**
     * Finds the label by labelname and the type
     *
     * @return
     * @throws Exception
     */
    public String doFindByLabelname() throws Exception {

        String labelName = getHttpRequest().getParameter("key");

        try {

            // The lookup is limited to the objective label kind through
            // Constants.LABEL_FOR_OBJECTIVE, with null passed as the first argument.
            final Label objectiveLabel = labelService.findByLabelname(null, labelName, Constants.LABEL_FOR_OBJECTIVE);

            // When no label matches, nothing is written and no content type is set.
            if (objectiveLabel != null) {
                JSONObject obj = new JSONObject();
                obj.put("id", objectiveLabel.getId());
                obj.put("name", objectiveLabel.getName());
                getHttpResponse().setContentType("application/json");
                getHttpResponse().getWriter().print(obj.toString());
            }
        } catch (Exception e) {
            log.error("Error in LabelAction.dofindByLabelname() ", e);
        }

        return null;
    }


    /**
     * JSON, Finds an Label using it's id
     *
     * @return
     * @throws Exception
     */
    public String doFindById() throws Exception {

        getHttpResponse().setContentType("application/json");
        String idStr = getHttpRequest().getParameter("id");
        // NumberUtils.toLong gives 0 for a missing or non-numeric id, so such requests look up id
        // 0. Because the content type is already set, an unmatched id gets JSON type with an empty
        // body.
        long id = NumberUtils.toLong(idStr);
        try {
            final Label objectiveLabel = labelService.findById(id);

            if (objectiveLabel != null) {
                JSONObject obj = new JSONObject();
                obj.put("id", objectiveLabel.getId());
                obj.put("name", objectiveLabel.getName());
                getHttpResponse().getWriter().print(obj.toString());
            }
        } catch (Exception e) {
            log.error("Error in LabelAction.doFindById() ", e);
        }

        return null;
    }

}
