package com.lantetia.upraise.jira.webwork.objectives;
import com.lantetia.upraise.exception.InvalidInputException;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.ObjectiveCloneOptions;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public class URObjectiveAction extends ObjectiveBaseAction {
    private final static Logger log = LoggerFactory.getLogger(URObjectiveAction.class);
	private final ObjectiveService objectiveService;
	private final ObjectiveCycleService objectiveCycleService;
    private final UserService userService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    private final TeamService teamService;
    private final SettingsService settingsService;

	private Objective objective;
	private Objective objectiveForEdit;
	private ObjectiveCycle objectiveCycle;
	private Boolean isEdit;
	private boolean isCloning;
	private Integer objType;
    private int  defaultSharedWith;
	private Boolean isCreateNewLabel;
	private boolean isSharing = false;
	private final UnitsService unitsService;
	private Boolean isAddObj;
	private String windowTitle;
	private boolean isChangeType = false;

	public String doAssociatedWithForms() throws Exception {
		JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		result.put("isAssociated", false);
		long objId = NumberUtils.toLong(getHttpRequest().getParameter("objId"));
		if (objId > 0) {
			boolean isAssociated = objectiveService.isAssociatedWithForms(objId);
			result.put("isAssociated", isAssociated);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

    public String doAssociatedWithFeedback() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        boolean isAssociated = false;
        boolean isKeyResult = Boolean.valueOf(getHttpRequest().getParameter("isKeyResult"));
        long id = NumberUtils.toLong(getHttpRequest().getParameter("id"));
        if (id > 0) {
        	isAssociated = objectiveService.isAssociatedWithFeedback(id, isKeyResult);
        }
        result.put("isAssociated", isAssociated);
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

	public String doChildKrAssociatedWithFeedback() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		boolean isAssociated = false;
		long id = NumberUtils.toLong(getHttpRequest().getParameter("id"));
		if (id > 0) {
			isAssociated = objectiveService.isChildKrAssociatedWithFeedback(id);
		}
		result.put("isAssociated", isAssociated);
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}


	@RequiresXsrfCheck
	public String doCloneObjective() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
        if (licenseChecker.isEvaluationLicence()) {
            int objCount = objectiveService.totalObjectives(0);
            if (objCount >= 100) {
                JSONArray errors = new JSONArray();
                errors.put(i18n.getText("upraise.plugin.license.eval.obj.limit.msg"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
        }
		isCloning = true;
		ApplicationUser loggedInUser = getLoggedInUser();
		String loggedInUserKey = loggedInUser.getKey();
        Long objectiveId = null;
		ObjectiveCycle objectiveCycle = null;
		String idStr = getHttpRequest().getParameter("objId");
		String cycleIdStr = getHttpRequest().getParameter("objectiveCycleId");
		Long cycleId = NumberUtils.toLong(cycleIdStr);
		String title = getHttpRequest().getParameter("title");
		String startDateStr = getHttpRequest().getParameter("startDate");
		String dueDateStr = getHttpRequest().getParameter("dueDate");
		String teamStr = getHttpRequest().getParameter("team");
		String typeStr = getHttpRequest().getParameter("objType");
		String ownerStr = getHttpRequest().getParameter("owner");
		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils.toLong(idStr);
			if (objectiveId > 0) {
				objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
				if (objective != null && !objective.getIsDeleted()) {
					objective.setID(null);

					objective.setTitle(title);

					if (StringUtils.isNotBlank(typeStr)) {
						objective.setType(NumberUtils.toInt(typeStr));
					}

					Date dueDate = null;
					try {
						dueDate = DateFormatter.parse(dueDateStr, "dd/MMM/yyyy");
						objective.setDueDate(dueDate);
					} catch (Exception e) {
						objective.setDueDate(null);
					}

					Date startDate = null;
					try {
						startDate = DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
						objective.setStartDate(startDate);
					} catch (Exception e) {
						objective.setStartDate(null);
					}
					if (StringUtils.isNotBlank(cycleIdStr)) {
						objectiveCycle = objectiveCycleService.findById(cycleId);
					}
					objective.setObjectiveCycle(objectiveCycle);

					// Set Team (type 2 is a team objective)
					if (objective.getType().intValue() == 2) {
						objective.setTeam(null);
						if (!StringUtils.isBlank(teamStr)) {
							long teamId = NumberUtils.toLong(teamStr);
							Team team = teamService.getByIdLighter(teamId);
							objective.setTeam(team);
						}
					}
					// Set Owner
					objective.setOwner(ownerStr);
				}
				else {
					objective = null;
				}
			}
		}
		if (objective == null) {
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.obj.clone.invalid.objective"));
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().getWriter().print(result.toString());
			return null;
		}

		try {
			validate();
		} catch (ResultException e) {
			log.error("Validation failed for objective = " + objective);
			return null;
		}

		try {
			boolean copyProgress = false;
			boolean copyKRs = BooleanUtils.toBoolean(getHttpRequest().getParameter("copyKRs"));
			boolean upraiseCopyComments = BooleanUtils.toBoolean(getHttpRequest().getParameter("upraiseCopyComments"));

			ObjectiveCloneOptions options = new ObjectiveCloneOptions(objectiveId.intValue(), "Cloned", objective.getTitle(), ((objectiveCycle != null && objectiveCycle.getId() != null) ? objectiveCycle.getId().intValue() : 0), objective.getStartDate(), objective.getDueDate(), loggedInUserKey, copyProgress, upraiseCopyComments, copyKRs);
			options.setObjType(objective.getType());
			options.setOwner(objective.getOwner());
			options.setTeam(objective.getTeam());
			Objective cloned = objectiveService.cloneObjective(options);

			if (cloned != null) {
				configureWatchers(cloned, false);
				filterUsersForEmailNotification(cloned, false, false);
				// if this text field has any tagged users then send mail here
				List<String> taggedUsers = Util.getTaggedUsersInMessage(cloned.getOriginalMessage());
				if (taggedUsers != null && taggedUsers.size() > 0) {
					sendTaggedUsersMail(cloned, taggedUsers);
				}
				String objUrlLink = "<a href='"+getHttpRequest().getContextPath()+"/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID="+cloned.getID()+"'>OBJ-"+cloned.getID()+"</a>";
				result.put("success", true);
				result.put("successMessage", i18n.getText("upraise.objective.copied.successfully", objUrlLink));

				// Refresh objective details page
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			}
			else {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.obj.clone.failed"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
        catch (InvalidInputException e) {
            JSONArray errors = new JSONArray();
            errors.put(e.getMessage());
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
		catch (Throwable e) {
			log.error("Exception in clone ", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.obj.clone.failed"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

    @RequiresXsrfCheck
    public String doMoveObjective() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        isCloning = true;
        ApplicationUser loggedInUser = getLoggedInUser();
        String loggedInUserKey = loggedInUser.getKey();
        User loggedInUserInfo = userService.findByUsername(null, loggedInUserKey);
        Long objectiveId = null;
        ObjectiveCycle objectiveCycle = null;
        String idStr = getHttpRequest().getParameter("objId");
        String cycleIdStr = getHttpRequest().getParameter("objectiveCycleId");
        Long cycleId = NumberUtils.toLong(cycleIdStr);
        String dueDateStr = getHttpRequest().getParameter("dueDate");
        String startDateStr = getHttpRequest().getParameter("startDate");
        String action = getHttpRequest().getParameter("action");
        action = StringUtils.isBlank(action) ? "carryfwd" : action;

        Objective objective = null;
        if (!StringUtils.isBlank(idStr)) {
            objectiveId = NumberUtils.toLong(idStr);
            if (objectiveId > 0) {
                objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
                if (objective != null && !objective.getIsDeleted()) {

                    if (StringUtils.isNotBlank(cycleIdStr)) {
                        objectiveCycle = objectiveCycleService.findById(cycleId);
                    }
                } else {
                    objective = null;
                }
            }
        }
        if (objective == null) {
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.cant.update.deleted.objective"));
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            getHttpResponse().getWriter().print(result.toString());
            return null;
        }

        if (action.equals("carryfwd")) {
            if (Boolean.FALSE.equals(this.checkAllowAddObjectiveAction(loggedInUserInfo, objective.getType(), objective)) ||
                    !objective.canUserCloseObjective(loggedInUserInfo)) {
                addErrorMessage(i18n.getText("upraise.obj.common.permission.error",
                        i18n.getText("upraise.carry.forward.small.text")));
            }
        }
        else if ("move".equals(action)) {
            if(!OkrPermission.hasEditObjectivePerm(loggedInUserInfo, objective)) {
                addErrorMessage(i18n.getText("upraise.cant.move.objective.permission"));
            }
        }

        Date dueDate = null;
        try {
            dueDate = DateFormatter.parse(dueDateStr, "dd/MMM/yyyy");
            if (dueDate == null) {
                addError("dueDate", i18n.getText("upraise.this.field.required"));
            }
        } catch (Exception e) {
            addError("dueDate", i18n.getText("upraise.date.invalid.format"));
        }

        Date startDate = null;
        if ("move".equals(action)) {
            try {
                startDate = DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
                if (startDate == null) {
                    addError("startDate", i18n.getText("upraise.this.field.required"));
                }
            } catch (Exception e) {
                addError("startDate", i18n.getText("upraise.date.invalid.format"));
            }
            objective.setStartDate(startDate);
        }

        if (objectiveCycle == null) {
            addError("objectiveCycleId", i18n.getText("upraise.this.field.required"));
        }
        else if(objective.getObjectiveCycle() != null && Objects.equals(objective.getObjectiveCycle().getId(), objectiveCycle.getId())) {
            addError("objectiveCycleId", i18n.getText("upraise.obj.move.same.objective.cycle"));
        }
        else {
            objective.setDueDate(dueDate);
            this.objective = objective;
            this.objective.setID(null);
            this.objectiveCycle = objectiveCycle;
            if(action.equals("move")) {
                if (this.objective.getDueDate() != null && this.objective.getStartDate() != null
                        && this.objective.getStartDate().after(this.objective.getDueDate())) {
                    addError("dueDate", i18n.getText("upraise.end.date.before.start"));
                }
                this.validateObjectiveCycle("objectiveCycleId", true, false, true);
            }
            else {
                this.validateObjectiveCycle("objectiveCycleId", true, false, false);
            }
        }

        if (invalidInput()) {
            setErrors();
            return null;
        }

        try {
            ObjectiveCloneOptions options = new ObjectiveCloneOptions(objectiveId.intValue(), "Carried forward", null, ((objectiveCycle != null && objectiveCycle.getId() != null) ? objectiveCycle.getId().intValue() : 0), objective.getStartDate(), objective.getDueDate(), loggedInUserKey, true, true, true);
            Objective cloned = null;
            if(action.equals("move")) {
                cloned = objectiveService.moveObjective(options);
                result.put("success", true);
                result.put("successMessage", i18n.getText("upraise.objective.moved.successfully", objectiveCycle.getTitle()));
            }
            else {
                cloned = objectiveService.cloneObjective(options);
                if (cloned != null) {
                    configureWatchers(cloned, false);
                    filterUsersForEmailNotification(cloned, false, false);
                    // if this text field has any tagged users then send mail here
                    List<String> taggedUsers = Util.getTaggedUsersInMessage(cloned.getOriginalMessage());
                    if(taggedUsers != null && taggedUsers.size() > 0) {
                        sendTaggedUsersMail(cloned, taggedUsers);
                    }
                    String objUrlLink = "<a href='"+getHttpRequest().getContextPath()+"/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID="+cloned.getID()+"'>OBJ-"+cloned.getID()+"</a>";
                    result.put("success", true);
                    result.put("successMessage", i18n.getText("upraise.objective.carry.forwarded.successfully", objUrlLink));
                }
            }
            if(cloned != null) {
                this.objective = objectiveService.retrieveObjective(objectiveId);
                result = createDetailsPageHtml(loggedInUser, result, this.objective);
            }
            else {
                JSONArray errors = new JSONArray();
                if(action.equals("move")) {
                    errors.put(i18n.getText("upraise.obj.move.failed"));
                }
                else {
                    errors.put(i18n.getText("upraise.obj.carry.forward.failed"));
                }
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
        catch (InvalidInputException e) {
            JSONArray errors = new JSONArray();
            errors.put(e.getMessage());
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        catch (Throwable e) {
            log.error("Exception in carry forward ", e);
            JSONArray errors = new JSONArray();
            if(action.equals("move")) {
                errors.put(i18n.getText("upraise.obj.move.failed"));
            }
            else {
                errors.put(i18n.getText("upraise.obj.carry.forward.failed"));
            }
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doAddNewObjective() throws Exception {
		if (!licenseChecker.checkValidLicense()) {
	       	setDialogTitle("");
	       	setDialogMsg(licenseChecker.getErrorMessage());
	        return "license_error";
		}

		Long objectiveId = null;

		String idStr = getHttpRequest().getParameter("ID");
		String actionPageStr = getHttpRequest().getParameter("actionPage");
		String alignmentAction = getHttpRequest().getParameter("alignmentAction");
		int parentObjType = NumberUtils.toInt(getHttpRequest().getParameter("parentObjType"));

		Integer actionPage = -1;
		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils.toLong(idStr);
		}
		if(!StringUtils.isBlank(actionPageStr)) {
			actionPage = NumberUtils.toInt(actionPageStr);
		}

		// ----- Start -- this check is required to differentiate between AddObjective and
		//  Alignment action ("is continues to") -----
		if(objectiveId == null || objectiveId == 0) {
			if (licenseChecker.isEvaluationLicence()) {
				int objCount = objectiveService.totalObjectives(0);
				if (objCount >= 100) {
					setDialogTitle("");
					setDialogMsg(i18n.getText("upraise.plugin.license.eval.obj.limit.msg"));
					return "license_error";
				}
			}
			isAddObj = true;
			if(alignmentAction != null) {
				if(alignmentAction.equalsIgnoreCase("contributesTo") || alignmentAction.equalsIgnoreCase("dependsOn")) {
					isAddObj = false;
				}
				setAlignmentAction(alignmentAction);
				setParentObjType(parentObjType);
			}
		}
		// ----- End -- this check is required to differentiate between AddObjective and Alignment action
		// ("is continues to") ------

		setPage("addnewobjectiveform");
		Long cycleId = null;
		String objTypeStr = getHttpRequest().getParameter("objType");
		String cycleStr = getHttpRequest().getParameter("parentCycleId");
		String isSharingStr = getHttpRequest().getParameter("isSharing");
		isChangeType = Boolean.parseBoolean(getHttpRequest().getParameter("isChangeType"));

		if (!StringUtils.isBlank(cycleStr)) {
			cycleId = NumberUtils.toLong(cycleStr);
		}

		if (!StringUtils.isBlank(isSharingStr)) {
			isSharing = Boolean.parseBoolean(isSharingStr);
		}

		isEdit = false;
		if (objectiveId != null && objectiveId > 0) {
			objectiveForEdit = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			objectiveCycle = objectiveForEdit.getObjectiveCycle();
			isEdit = true;
			objType = objectiveForEdit.getType();
			if(isChangeType) {
				windowTitle = i18n.getText("upraise.convert.text");
			} else if (isSharing) {
				windowTitle = i18n.getText("upraise.share.objective");
			} else
				windowTitle = i18n.getText("upraise.edit.objective");
		} else {
			if(actionPage == 5) {
				objectiveCycle = objectiveCycleService.findById(cycleId);
			}else {
				objectiveCycle = objectiveCycleService.findLatestObjectiveCycle(null);
			}
			if (!StringUtils.isBlank(objTypeStr)) {
				objType = NumberUtils.toInt(objTypeStr);
			}
		}

		try {
			defaultSharedWith = Integer.parseInt(settingsService.get("OKR_SHARED_WITH"));
			if(defaultSharedWith!=1 && defaultSharedWith!=3)
				defaultSharedWith =1;
		} catch (NumberFormatException nfe) {
			defaultSharedWith=1;
		}
		
		User loggedIn = getLoggedInUpraiseUser();
		setLoggedIn(loggedIn);
		if (isSupportMultipleUnits()) {
			setHasUserUnits(unitsService.hasUserUnits(loggedIn.getId()));
			if (getHasUserUnits()) {
				List<Unit> units = unitsService.getUsersUnits(loggedIn.getId());
				setNoOfUsersUnits(units.size());
				if(getNoOfUsersUnits() == 1) {
					setLoggedInUsersUnit(units.get(0));
				}
			}
		}
		isCreateNewLabel = Boolean.parseBoolean(settingsService.get("CREATE_OBJ_LABEL"));
		return "addnewobjectiveform";
	}
}
