package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.ActionsEnum;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKRProgressConfig;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.validators.ObjectiveValidatorFactory;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {

    private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

    private final ObjectiveService objectiveService;
    private final UserService userService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    private final SettingsService settingsService;

    public String errorMessage;
    private Objective objective;
    private String loggedInUserKey;
    private User loggedIn;

    @RequiresXsrfCheck
    public String doDeleteOkrLink() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        String itemIdStr = getHttpRequest().getParameter("itemId");
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
        try {
            long objectiveId = NumberUtils.toLong(objectiveIdStr);
            objective = objectiveService.retrieveObjective(objectiveId);
            if (objective == null || objective.getIsDeleted()) {
                errors.put(i18n.getText("upraise.obj.doesnt.exist"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
            ApplicationUser loggedInUser = getLoggedInUser();
            User loggedInUpraiseUser = getLoggedInUpraiseUser();
            String loggedInUserKey = loggedInUpraiseUser.getUsername();
            Long itemId = null;
            ObjectiveLink linkToBeDeleted = null;
            if (!StringUtils.isBlank(itemIdStr)) {
                itemId = NumberUtils.toLong(itemIdStr);
            }
            int linkType = NumberUtils.toInt(getHttpRequest().getParameter("linkType"));
            if (linkType == 1 || linkType == 6) {
                for (ObjectiveLink link : objective.getObjectiveIssueLinks()) {
                    if (link.getId().equals(itemId)) {
                        linkToBeDeleted = link;
                        break;
                    }
                }
            } else if (linkType == 2) {
                for (ObjectiveLink link : objective.getParentObjectiveAlignments()) {
                    if (link.getId().equals(itemId)) {
                        linkToBeDeleted = link;
                        break;
                    }
                }
                if (linkToBeDeleted == null) {
                    for (ObjectiveLink link : objective.getChildObjectiveAlignments()) {
                        if (link.getId().equals(itemId)) {
                            linkToBeDeleted = link;
                            break;
                        }
                    }
                }
            }
            boolean canDelete = false;
            String errorMessage = "";
            if (linkType == 1 || linkType == 6) {
                if (linkToBeDeleted != null) {
                    canDelete = objective.canUserDeleteIssueOrJQLKeyResult(loggedInUpraiseUser, linkToBeDeleted);
                }
                errorMessage = "upraise.cant.delete.key.result.permission";
            } else {
                canDelete = objective.canUserEditObjective(loggedInUpraiseUser);
                errorMessage = "upraise.cant.delete.align.objective.permission";
            }
            if (canDelete && linkToBeDeleted != null) {
                linkToBeDeleted.setModifiedBy(loggedInUserKey);
                objectiveService.deleteObjectiveLink(linkToBeDeleted, objective.getID(), loggedInUserKey);
                objective = objectiveService.retrieveObjective(objectiveId);
                try {
                    if (linkType == 1) {
                        sendKeyResultActionMail(null, ActionsEnum.DELETE, 3, linkToBeDeleted);
                    } else if (linkType == 6) {
                        sendKeyResultActionMail(null, ActionsEnum.DELETE, 4, linkToBeDeleted);
                    }
                } catch(Exception e) {
                }
                result.put("status", "success");
                result.put("successMessage", i18n.getText("upraise.okr.link.deleted.successfully"));
                String view = getHttpRequest().getParameter("view");
                if ("details".equals(view)) {
                    result = createDetailsPageHtml(loggedInUser, result, objective);
                }
                result.put("status", "success");
                result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
            } else {
                errors.put(i18n.getText(errorMessage));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.cant.update.objective"), e);
            errors.put(i18n.getText("upraise.cant.update.objective"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doObjectiveKeyResultCheckIn() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        Map<String, String> fieldErrors = new HashMap<String, String>();
        getHttpResponse().setContentType("application/json");
        if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
        String itemIdStr = getHttpRequest().getParameter("itemId");
        String isCheckedStr = getHttpRequest().getParameter("isChecked");
        String actionPageStr = getHttpRequest().getParameter("actionPage");
        String msg = getHttpRequest().getParameter("message");
        String commentMsg = getHttpRequest().getParameter("message");
        String commentSharedWithStr = getHttpRequest().getParameter("commentSharedWith");
        Integer commentSharedWith = NumberUtils.toInt(commentSharedWithStr, 1);
        String users = getHttpRequest().getParameter("commentSharing");
        String confScoreStr = getHttpRequest().getParameter("confidenceScore");
        Double confScore = StringUtils.isNotBlank(confScoreStr) ? NumberUtils.toDouble(confScoreStr) : null;

        String[] usersArray = null;
        if (!StringUtils.isBlank(users)) {
            usersArray = users.split(",");
        }
        List<String> sharedUsers = (usersArray != null && usersArray.length > 0 ? Lists.newArrayList(usersArray) : null);

        Double currentValue = 0.0;
        if (Boolean.parseBoolean(isCheckedStr)) {
            currentValue = 1.0;
        }
        try {
            long objectiveId = NumberUtils.toLong(objectiveIdStr);
            ApplicationUser loggedInUser = getLoggedInUser();
            String modifiedBy = loggedInUser.getKey();

            User loggedIn = userService.findByUsername(null, modifiedBy);

            Long itemId = null;
            Integer actionPage = -1;
            if (!StringUtils.isBlank(itemIdStr)) {
                itemId = NumberUtils.toLong(itemIdStr);
            }
            if(!StringUtils.isBlank(actionPageStr)) {
                actionPage = NumberUtils.toInt(actionPageStr);
            }

            ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(itemId);

            Validator validator = ObjectiveValidatorFactory.getKRPunchInValidator(okr, 1, loggedIn, currentValue, msg, commentSharedWith, sharedUsers, confScore, settingsService);
            ErrorCollection validationErrors = validator.validate();
            if (validationErrors.hasAnyErrors()) {
                fieldErrors.putAll(validationErrors.getErrors());
                for(String err : validationErrors.getErrorMessages()){
                    errors.put(err);
                }
            }

            if (fieldErrors.size() == 0 && errors.length() == 0) {
                okr = objectiveService.punchinKeyResult(itemId, currentValue, modifiedBy, commentMsg, commentSharedWith, sharedUsers, confScore);
                result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
                if (actionPage.equals(3)) {
                    objective = objectiveService.retrieveObjective(objectiveId);
                    result = createDetailsPageHtml(loggedInUser, result, objective);
                } else if (actionPage.equals(10)) {
                    result = createKRDetailsPageHtml(loggedInUser, result, okr);
                    result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));
                }
                result.put("isChecked", okr.isChecked());
                result.put("status", "success");
            }
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
            errors.put(i18n.getText("upraise.failed.to.save.key.result"));
            result.put("stackTrace", Util.getStackTraceString(e));
        }

        if(fieldErrors.size() > 0){
            result.put("errors", (Object) fieldErrors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(errors.length() > 0){
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doPunchInKpi() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        Map<String, String> fieldErrors = new HashMap<String, String>();
        getHttpResponse().setContentType("application/json");
        if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
        String itemIdStr = getHttpRequest().getParameter("itemId");
        String currentStr = getHttpRequest().getParameter("current");
        String actionPageStr = getHttpRequest().getParameter("actionPage");
        String msg = getHttpRequest().getParameter("message");
        String commentSharedWithStr = getHttpRequest().getParameter("commentSharedWith");
        Integer commentSharedWith = NumberUtils.toInt(commentSharedWithStr, 1);
        String users = getHttpRequest().getParameter("commentSharing");
        String confScoreStr = getHttpRequest().getParameter("confidenceScore");
        Double confScore = StringUtils.isNotBlank(confScoreStr) ? NumberUtils.toDouble(confScoreStr) : null;

        String[] usersArray = null;
        if (!StringUtils.isBlank(users)) {
            usersArray = users.split(",");
        }
        List<String> sharedUsers = (usersArray != null && usersArray.length > 0 ? Lists.newArrayList(usersArray) : null);

        ApplicationUser loggedInUser = getLoggedInUser();
        String modifiedBy = loggedInUser.getKey();
        try {
            User loggedIn = userService.findByUsername(null, modifiedBy);
            long objectiveId = NumberUtils.toLong(objectiveIdStr);

            Double current = StringUtils.isNotBlank(currentStr) ? NumberUtils.toDouble(currentStr) : null;

            Long itemId = null;
            Integer actionPage = -1;
            if (!StringUtils.isBlank(itemIdStr)) {
                itemId = NumberUtils.toLong(itemIdStr);
            }
            if (!StringUtils.isBlank(actionPageStr)) {
                actionPage = NumberUtils.toInt(actionPageStr);
            }

            ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(itemId);

            Validator validator = ObjectiveValidatorFactory.getKRPunchInValidator(okr, 2, loggedIn, current, msg, commentSharedWith, sharedUsers, confScore, settingsService);
            ErrorCollection validationErrors = validator.validate();
            if (validationErrors.hasAnyErrors()) {
                fieldErrors.putAll(validationErrors.getErrors());
                for(String err : validationErrors.getErrorMessages()){
                    errors.put(err);
                }
            }

            if (fieldErrors.size() == 0 && errors.length() == 0) {
                String commentMsg = getHttpRequest().getParameter("message");
                okr = objectiveService.punchinKeyResult(itemId, current, modifiedBy, commentMsg, commentSharedWith, sharedUsers, confScore);
                result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
                if (actionPage.equals(3)) {
                    objective = objectiveService.retrieveObjective(objectiveId);
                    result = createDetailsPageHtml(loggedInUser, result, objective);
                } else if (actionPage.equals(10)) {
                    result = createKRDetailsPageHtml(loggedInUser, result, okr);
                    result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));
                }
                result.put("status", "success");
            }
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
            errors.put(i18n.getText("upraise.failed.to.save.key.result"));
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(fieldErrors.size() > 0){
            result.put("errors", (Object) fieldErrors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(errors.length() > 0){
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doSaveKrProgressConfig() throws Exception{
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        Map<String, String> fieldErrors = new HashMap<String, String>();

        getHttpResponse().setContentType("application/json");
        if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        String itemIdStr = getHttpRequest().getParameter("itemId");
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
        String okrIdStr = getHttpRequest().getParameter("okrId");
        String actionPageStr = getHttpRequest().getParameter("actionPage");
        String aggrigateFunIdStr = getHttpRequest().getParameter("aggrigateFunId");
        String fieldIdStr = getHttpRequest().getParameter("fieldId");
        String jqlStr = getHttpRequest().getParameter("jql");


        ApplicationUser loggedInUser = getLoggedInUser();
        String modifiedBy = loggedInUser.getKey();
        try {
            ObjectiveKeyResult okr = new ObjectiveKeyResult();
            long objectiveId = NumberUtils.toLong(objectiveIdStr);

            Long okrId = null;
            if (!StringUtils.isBlank(okrIdStr)) {
                okrId = NumberUtils.toLong(okrIdStr);
            }
            Long itemId = null;
            if (!StringUtils.isBlank(itemIdStr)) {
                itemId = NumberUtils.toLong(itemIdStr);
            }

            Integer actionPage = -1;
            if (!StringUtils.isBlank(actionPageStr)) {
                actionPage = NumberUtils.toInt(actionPageStr);
            }
            Integer aggrigateFunId = null;
            if (!StringUtils.isBlank(aggrigateFunIdStr)) {
                aggrigateFunId = NumberUtils.toInt(aggrigateFunIdStr);
            }
            boolean featureEnabled = Boolean.parseBoolean(settingsService.get("okr_enabled"));
            if (!featureEnabled) {
                addErrorMessage(i18n.getText("upraise.features.not.available"));
            }

            if (okrId != null) {
                okr = objectiveService.retrieveObjectiveKeyResult(okrId);
                if (okr == null) {
                    addErrorMessage(i18n.getText("upraise.cant.update.unknown.kr"));
                } else if (Boolean.TRUE.equals(okr.getIsDeleted())) {
                    addErrorMessage(i18n.getText("upraise.cant.update.deleted.kr"));
                }
            } else {
                addErrorMessage(i18n.getText("upraise.cant.update.unknown.kr"));
            }

            if (aggrigateFunId == null) {
                addError("select-aggregate-function", i18n.getText("upraise.this.field.required"));
            } else if(!aggrigateFunId.equals(Constants.KR_AGGREGATE_FUNCION_COUNT) && StringUtils.isBlank(fieldIdStr)) {
                addError("upraise-kr-progress-custom-field", i18n.getText("upraise.this.field.required"));
            }
            if (StringUtils.isBlank(jqlStr)) {
                addError("upraise-issue-search", i18n.getText("upraise.this.field.required"));
            }
            if (invalidInput()) {
                setErrors();
                return null;
            }

            List<ObjectiveKRProgressConfig> itemList = new ArrayList<ObjectiveKRProgressConfig>();

            if (itemId != null) {
                ObjectiveKRProgressConfig okrprogConfig = objectiveService.retrieveObjectiveKRProgressConfig(itemId);
                okrprogConfig.setAggrFunction(aggrigateFunId);
                okrprogConfig.setField(fieldIdStr);
                okrprogConfig.setJql(jqlStr);
                okrprogConfig.setObjectiveKeyResult(okr);
                ObjectiveKRProgressConfig upDatedProgressConfig = objectiveService.updateObjectiveKRProgressConfig(okrprogConfig, modifiedBy);
                itemList.add(upDatedProgressConfig);
                okr.setObjectiveKRProgressConfig(itemList);
                if (okr != null) {
                    scheduleMetricKrProgressJob(okr.getID(), true);
                }
            } else {
                ObjectiveKRProgressConfig okrprogConfig = new ObjectiveKRProgressConfig(okr, aggrigateFunId, fieldIdStr, jqlStr, modifiedBy, modifiedBy);
                ObjectiveKRProgressConfig createdConfig = objectiveService.createObjectiveKRProgressConfig(okrprogConfig);
                okr.setProgressCalMode(1);
                okr.setProgressCalFormula(createdConfig.getID().toString());
                okr = objectiveService.updateObjectiveKeyResult(okr);
                itemList.add(createdConfig);
                okr.setObjectiveKRProgressConfig(itemList);
                scheduleMetricKrProgressJob(okr.getID(), true);
            }

            if (actionPage.equals(3)) {
                objective = objectiveService.retrieveObjective(objectiveId);
                result = createDetailsPageHtml(loggedInUser, result, objective);
            } else if (actionPage.equals(10)) {
                result = createKRDetailsPageHtml(loggedInUser, result, okr);
            }
            result.put("successMessage", i18n.getText("upraise.okr.progress.config.updated.successfully"));
            result.put("status", "success");

        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.save.okr.progress.config"), e);
            errors.put(i18n.getText("upraise.failed.to.save.okr.progress.config"));
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(fieldErrors.size() > 0){
            result.put("errors", (Object) fieldErrors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        if(errors.length() > 0){
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

}
