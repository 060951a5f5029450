package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.objectives.OkrColumnsEnum;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCommentService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {
    private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);
    private final ObjectiveService objectiveService;
    private final TemplateRenderer templateRenderer;
    private final ObjectiveCommentService commentService;
    private final UserService userService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    private final SettingsService settingsService;

    private Objective objective;
    private User loggedIn;
    private boolean confStatusScoresEnabled;

    public String doGetKrActionLinks() throws Exception {
        JSONObject result = new JSONObject();

        getHttpResponse().setContentType("application/json");

        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }

        HttpServletRequest request = getHttpRequest();

        Long okrId = NumberUtils.toLong(request.getParameter("okrId"));

        try {
            ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(okrId);

            if (kr == null || kr.getIsDeleted()) {
                result.put("errorMessage", i18n.getText("upraise.cant.update.unknown.kr"));
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            ApplicationUser loggedInUser = getLoggedInUser();

            User loggedInUpraiseUser = getLoggedInUpraiseUser();

            Set<String> users = new HashSet<>();
            Set<String> owners = new HashSet<>();

            for (ObjectiveLink action : emptyIfNull(kr.getKrIssueLinks())) {
                MutableIssue issue = (MutableIssue) action.getLinkedObject();
                if (issue != null) {
                    if (issue.getAssigneeId() != null) {
                        users.add(issue.getAssigneeId());
                        owners.add(issue.getAssigneeId());
                    }
                    issue.setDescription(userService.decryptTaggedUsersFromMessage(issue.getDescription()));
                }
                users.add(action.getCreator());
                users.add(action.getModifiedBy());
            }

            Map<String, List<Team>> ownerTeams = userService.getUserTeams(owners);
            UserDetails unassigned = userService.getUnassignedUserAvatar(loggedInUser);
            Map<String, UserDetails> userMap = userService.findJiraUsers(loggedInUser.getKey(), users);

            for (ObjectiveLink action : emptyIfNull(kr.getKrIssueLinks())) {
                MutableIssue issue = (MutableIssue) action.getLinkedObject();
                if (issue != null && issue.getAssigneeId() != null) {
                    action.setOwnerDetails(userMap.get(issue.getAssigneeId()));
                    action.setOwnerTeams(ownerTeams.get(issue.getAssigneeId()));
                } else {
                    action.setOwnerDetails(unassigned);
                }
                action.setCreatorDetails(userMap.get(action.getCreator()));
                action.setModifierDetails(userMap.get(action.getModifiedBy()));
            }

            Map<String, Object> context = new HashMap<>();
            context.put("kr", kr);
            context.put("constants", getConstants());
            context.put("i18n", i18n);
            int view = NumberUtils.toInt(getHttpRequest().getParameter("view"));
            context.put("view", view);
            context.put("bucket", getHttpRequest().getParameter("bucket"));
            context.put("pageType", getHttpRequest().getParameter("pageType"));
            context.put("req", getHttpRequest());
            context.put("jql-icon", Util.getJqlIcon());
            context.put("loggedIn", loggedInUpraiseUser);

            int[] selectedColumns;
            if (view == 9) {
                selectedColumns = new int[]{
                        OkrColumnsEnum.TITLE_COLUMN.getId(),
                        OkrColumnsEnum.OWNER_COLUMN.getId(),
                        OkrColumnsEnum.STATUS_COLUMN.getId(),
                        OkrColumnsEnum.DUE_DATE_COLUMN.getId(),
                        OkrColumnsEnum.PROGRESS_COLUMN.getId(),
                        OkrColumnsEnum.WEIGHT_COLUMN.getId(),
                        OkrColumnsEnum.GRADES_COLUMN.getId()};
                context.put("selectedColumns", selectedColumns);
            } else {
                String columnStr = getHttpRequest().getParameter("columns");
                selectedColumns = Util.splitToInt(columnStr, ",");
                context.put("selectedColumns", selectedColumns);
            }

            context.put("columnMap", OkrColumnsEnum.getEnummap());

            for (Integer columnId : OkrColumnsEnum.getEnummap().keySet()) {
                OkrColumnsEnum column = (OkrColumnsEnum) OkrColumnsEnum.getEnummap().get(columnId);
                context.put(column.toString(), column);
            }

            context.put("supportMultipleUnits", isSupportMultipleUnits());

            boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
            context.put("confStatusScoresEnabled", confStatusScoresEnabled);

            StringWriter writer = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/kr_issue_link_rows.vm", context, writer);
            result.put("html", writer.toString());
            result.put("actionIdCsv", kr.getKrIssueLinkIdCsv());
        } catch (Exception e) {
            log.error("Error in doGetKrActionLinks", e);
            result.put("errorMessage", i18n.getText("upraise.unknown.error"));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(result.toString());
        }

        getHttpResponse().getWriter().print(result.toString());

        return null;
    }

    public String doCheckActionsAndGetKeyResults() throws Exception {

        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();

        getHttpResponse().setContentType("application/json");

        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }

        HttpServletRequest request = getHttpRequest();

        long objId = NumberUtils.toLong(request.getParameter("objId"));
        long issueId = NumberUtils.toLong(request.getParameter("issueId"));

        Objective objective = objectiveService.retrieveObjectiveWithoutLinks(objId);

        if (objective != null) {

            JSONArray keyResults = new JSONArray();


            for (ObjectiveKeyResult kr : emptyIfNull(objective.getObjectiveKeyResults())) {

                JSONObject obj = new JSONObject();

                obj.put("id", kr.getID());
                obj.put("name", kr.getName());

                boolean isExist = objectiveService.isObjectiveLinkExists(7, kr.getID(), issueId);

                if (!isExist) {
                    if (kr.getType().intValue() == 2 && isLinkIssueAsActionMetric()) {
                        keyResults.put(obj);
                    } else if (kr.getType().intValue() == 1 && isLinkIssueAsActionTodo()) {
                        keyResults.put(obj);
                    }
                }
            }

            if (keyResults.length() > 0) {
                result.put("results", keyResults);
            } else {
                errors.put(i18n.getText("upraise.no.valid.key.result.found"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
            }

        } else {
            errors.put(i18n.getText("upraise.objective.not.found.message"));
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doObjectiveGrading() throws Exception {

        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }

        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();

        HttpServletRequest request = getHttpRequest();

        getHttpResponse().setContentType("application/json");

        String objectiveIdStr = request.getParameter("objectiveId");
        String okrIndexStr = request.getParameter("okrIndex");
        boolean isCloseObjective = Boolean.parseBoolean(request.getParameter("isCloseObjective"));
        boolean isCarryForward = Boolean.parseBoolean(request.getParameter("isCarryForward"));
        boolean isDirectObjGrading = Boolean.parseBoolean(request.getParameter("isDirectObjGrading"));

        String noOwnerConfirm = request.getParameter("no-owner-confirm");

        try {
            long objectiveId = NumberUtils.toLong(objectiveIdStr);
            Integer okrIndex = NumberUtils.toInt(okrIndexStr);

            objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
            if (objective == null || objective.getIsDeleted()) {
                errors.put(i18n.getText("upraise.failed.to.save.key.result"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            ApplicationUser loggedInUser = getLoggedInUser();
            String creator = loggedInUser.getKey();
            String modifiedBy = loggedInUser.getKey();

            if (!creator.equals(objective.getOwner()) & !"on".equals(noOwnerConfirm)) {
                errors = new JSONArray();
                errors.put(i18n.getText("upraise.cant.update.objective"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
            boolean hasPermission = true;
            String errorMsg = "";
            if (objective.getStatus().intValue() == 3 || objective.getStatus().intValue() == 6) {

                long gradeId = 0;
                if (!isDirectObjGrading) {
                    for (int i = 1; i <= okrIndex; i++) {
                        gradeId = NumberUtils.toLong(request.getParameter("okr-grade[" + i + "].gradeid"));
                        break;
                    }
                } else {
                    gradeId = NumberUtils.toLong(request.getParameter("objective-grade.gradeid"));
                }

                if (gradeId > 0) {
                    if (objective.getObjectiveGrades() != null) {
                        for (ObjectiveGrade grade : objective.getObjectiveGrades()) {
                            if (grade.getId().equals(gradeId)) {
                                if (!grade.canUserEditGrade(loggedIn)) {
                                    hasPermission = false;
                                    errorMsg = i18n.getText("upraise.cant.edit.grade.permission");
                                }
                                break;
                            }
                        }
                    }
                } else if (!objective.canUserAddGradeObjective(loggedIn)) {
                    hasPermission = false;
                    errorMsg = i18n.getText("upraise.cant.add.grade.permission");
                }

            } else if (!objective.canUserAddGradeObjective(loggedIn)) {
                hasPermission = false;
                errorMsg = i18n.getText("upraise.cant.add.grade.permission");
            } else if (isCloseObjective && !objective.canUserCloseObjective(loggedIn)) {
                hasPermission = false;
                errorMsg = i18n.getText("upraise.cant.close.objective.permission");
            }

            if (!hasPermission) {
                errors = new JSONArray();
                errors.put(errorMsg);
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            boolean isClosable = true;

            if ((isCloseObjective || isCarryForward) && okrIndex > 0) {
                for (int i = 1; i <= okrIndex; i++) {
                    Double okrGrade = NumberUtils.toDouble(request.getParameter("okr-grade[" + i + "].grade"), -1);

                    if (okrGrade.doubleValue() == -1) {
                        isClosable = false;
                        break;
                    }
                }

                if (!isClosable) {
                    errors.put(i18n.getText("upraise.grade.all.to.close"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(400);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;

                }
            }

            double total = 0;
            int count = 0;
            long gt = System.currentTimeMillis();
            if (!isDirectObjGrading) {
                for (int i = 1; i <= okrIndex; i++) {

                    Long gradeId = NumberUtils.toLong(request.getParameter("okr-grade[" + i + "].gradeid"));
                    Integer okrType = NumberUtils.toInt(request.getParameter("okr-grade[" + i + "].okrtype"));
                    Long okrId = NumberUtils.toLong(request.getParameter("okr-grade[" + i + "].okrid"));
                    Double okrGrade = NumberUtils.toDouble(request.getParameter("okr-grade[" + i + "].grade"), -1);
                    String msg = request.getParameter("okr-grade[" + i + "].comment");
                    Long okrCommentId = NumberUtils.toLong(request.getParameter("okr-grade[" + i + "].commentId"));

                    if (okrGrade.doubleValue() != -1) {

                        ObjectiveGrade objectiveGrade = new ObjectiveGrade(gradeId, objective, creator, modifiedBy, null, null, okrId, okrType, okrGrade);

                        total += okrGrade;
                        count++;


                        ObjectiveComment comment = new ObjectiveComment(okrCommentId, objective, msg, creator, Integer.valueOf(3), okrId, okrType, Integer.valueOf(1));

                        if (gradeId != null && gradeId > 0) {
                            objectiveGrade = objectiveService.updateObjectiveGrade(objectiveGrade, msg);
                        } else {
                            objectiveGrade = objectiveService.createObjectiveGrade(objectiveGrade, msg);
                        }

                        if (okrCommentId != null && okrCommentId > 0) {
                            comment = commentService.getObjectiveComment(okrCommentId.intValue());
                            if (comment != null && msg != null && msg.length() > 0) {
                                comment.setMessage(msg);
                                comment = commentService.updateObjectiveComment(comment, false);
                            }
                        } else if (msg != null && msg.length() > 0) {
                            comment = commentService.createObjectiveComment(comment, false);
                        }

                    }
                }

                Long gradeId = 0l;
                if (objective.getDirectObjectiveGrade(creator) != null) {
                    gradeId = objective.getDirectObjectiveGrade(creator).getId().longValue();
                }

                if (count <= 0) {
                    errors.put(i18n.getText("upraise.not.graded.yet"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(400);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }

                Double okrGrade = 0.0;
                if (objective.getGradingType() != null) {
                    if (1 == objective.getGradingType().intValue()) {
                        okrGrade = count > 0 ? Math.ceil(total / count) : 0;
                    } else {

                        double avggrade = (double) total / (double) count;
                        okrGrade = count > 0 ? Util.round(avggrade, 2) : 0;
                    }
                }

                if (objective.getObjectiveCycle() != null) {
                    if (objective.getObjectiveCycle().getGradingType() != null) {
                        if (1 == objective.getObjectiveCycle().getGradingType().intValue()) {
                            okrGrade = count > 0 ? Math.ceil(total / count) : 0;
                        } else {

                            double avggrade = (double) total / (double) count;
                            okrGrade = count > 0 ? Util.round(avggrade, 2) : 0;
                        }
                    }
                }

                /* Direct grade at objective level */
                ObjectiveGrade objectiveGrade = new ObjectiveGrade(gradeId, objective, creator, modifiedBy, null, null, null, null, okrGrade);
                String msg = request.getParameter("objective-grade.comment");

                if (gradeId != null && gradeId > 0) {
                    objectiveGrade = objectiveService.updateObjectiveGrade(objectiveGrade, msg);
                } else {
                    objectiveGrade = objectiveService.createObjectiveGrade(objectiveGrade, msg);
                }

                objective = objectiveService.retrieveOnlyObjectiveEntity(objective.getID());
            } else {

                /* Direct grade at objective level only */
                Long gradeId = NumberUtils.toLong(request.getParameter("objective-grade.gradeid"));
                Double okrGrade = NumberUtils.toDouble(request.getParameter("objective-grade.grade"), -1);
                String msg = request.getParameter("objective-grade.comment");

                if (okrGrade.doubleValue() == -1d) {
                    errors.put(i18n.getText("upraise.not.graded.yet"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(400);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }

                ObjectiveGrade objectiveGrade = new ObjectiveGrade(gradeId, objective, creator, modifiedBy, null, null, null, null, okrGrade);

                if (gradeId != null && gradeId > 0) {
                    objectiveGrade = objectiveService.updateObjectiveGrade(objectiveGrade, msg);
                } else {
                    objectiveGrade = objectiveService.createObjectiveGrade(objectiveGrade, msg);
                }

                objective = objectiveService.retrieveOnlyObjectiveEntity(objective.getID());

            }

            long gt1 = System.currentTimeMillis();
            log.info("Time required to grade " + count + " issues == " + (gt1 - gt));

            String msg = request.getParameter("objective-grade.comment");
            Long objCommentId = NumberUtils.toLong(request.getParameter("objective-grade.commentId"));

            ObjectiveComment comment = new ObjectiveComment(objCommentId, objective, msg, creator, Integer.valueOf(3), null, null, Integer.valueOf(1));

            if (objCommentId != null && objCommentId > 0) {
                comment = commentService.getObjectiveComment(objCommentId.intValue());
                if (comment != null && msg != null && msg.length() > 0) {
                    comment.setMessage(msg);
                    comment = commentService.updateObjectiveComment(comment, false);
                }
            } else if (msg != null && msg.length() > 0) {
                comment = commentService.createObjectiveComment(comment, false);
            }

            if (isCloseObjective && isClosable) {
                objective = objectiveService.updateStatusOfObjective(objectiveId, modifiedBy, 3, null, null, null);
                filterUsersForEmailNotification(objective, true, false);
            }

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Timestamp current = new Timestamp(cal.getTimeInMillis());
            objective.setGradedOn(current);

            List<ObjectiveSharing> newObjSharings = new ArrayList<>();
            String sharings = getHttpRequest().getParameter("sharedWithUsers");
            if (!StringUtils.isBlank(sharings)) {
                String sharedUsers[] = sharings.split(",");
                if (objective.getSharedWith().intValue() != 1 && objective.getSharedWith().intValue() != 4) {
                    objective.setSharedWith(3);
                    for (String user : sharedUsers) {
                        ObjectiveSharing fSharing = new ObjectiveSharing();
                        fSharing.setUsername(user);
                        newObjSharings.add(fSharing);
                    }
                    objective.setObjectiveSharings(newObjSharings);
                }
            }

            objective = objectiveService.updateObjective(objective);

            result.put("objectiveId", objective.getID());
            result.put("owner", objective.getOwner());
            result.put("objType", objective.getType());
            result.put("teamId", objective.getTeam() != null ? (Object) objective.getTeam().getId() : "");
            result.put("status", "success");
            result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
            errors.put(i18n.getText("upraise.failed.to.save.key.result"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

}
