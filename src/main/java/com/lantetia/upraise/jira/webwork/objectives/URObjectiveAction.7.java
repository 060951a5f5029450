package com.lantetia.upraise.jira.webwork.objectives;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.ActionsEnum;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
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
	
	private final WatcherService watcherService;

	private Objective objective;
	
	private final UnitsService unitsService;

	/**
	 * Save the reminder date and frequency of a key result
	 */
	@RequiresXsrfCheck
	public String doSaveOkrReminder() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		Map<String, String> errorMap = new HashMap<>();
		this.getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(this.getHttpResponse())) {
			return null;
		}
		final HttpServletRequest request = this.getHttpRequest();
		String frequencyStr = request.getParameter("frequency");
		String reminderStr = request.getParameter("reminder");
		String okrIdStr = request.getParameter("okrId");
		Date reminder = null;
		Integer frequency = NumberUtils.toInt(frequencyStr);
		Long okrId = NumberUtils.toLong(okrIdStr);
		ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(okrId);
		if (kr == null) {
			result.put("errorMessage", i18n.getText("upraise.cant.update.unknown.kr"));
			this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.getHttpResponse().getWriter().print(result.toString());
			return null;
		}
		ApplicationUser loggedInUser = getLoggedInUser();
		User user = userService.findByUsername(null, loggedInUser.getKey());
		boolean canEditOkr = kr.canUserManageKrRemainders(user);
		if (!canEditOkr) {
			result.put("errorMessage", i18n.getText("upraise.cant.manage.key.result.remainders.permission"));
			this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			this.getHttpResponse().getWriter().print(result.toString());
			return null;
		}
		try {
			if (StringUtils.isNotBlank(reminderStr)) {
				reminder = DateFormatter.parse(reminderStr, "dd/MMM/yyyy");
			} else {
				errorMap.put("okrReminder", i18n.getText("upraise.this.date.required"));
			}
		} catch (Exception e) {
			JSONObject error = new JSONObject();
			errorMap.put("okrReminder", i18n.getText("upraise.date.invalid.format"));
			errors.put(error);
		}
		if (reminder != null & frequency != Constants.OKR_REMINDER_NONE) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1);
			String minStr = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
			Date minDate = DateFormatter.parse(minStr, "dd/MMM/yyyy");
			cal.add(Calendar.DATE, -1);
			Date maxDate = null;
			String dateStr = "";
			String maxStr = "";
			if (frequency == Constants.OKR_REMINDER_WEEKLY) {
				cal.add(Calendar.DATE, 7);
				maxStr = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
				maxDate = DateFormatter.parse(maxStr, "dd/MMM/yyyy");
				dateStr = "7 days";
			} else if (frequency == Constants.OKR_REMINDER_BIWEEKLY) {
				cal.add(Calendar.DATE, 14);
				maxStr = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
				maxDate = DateFormatter.parse(maxStr, "dd/MMM/yyyy");
				dateStr = "14 days";
			} else if (frequency == Constants.OKR_REMINDER_MONTHLY) {
				cal.add(Calendar.MONTH, 1);
				maxStr = DateFormatter.formatWithoutTz(cal, "dd/MMM/yyyy");
				maxDate = DateFormatter.parse(maxStr, "dd/MMM/yyyy");
				dateStr = "1 month";
			}

			if (maxDate != null && (reminder.before(minDate) || reminder.after(maxDate))) {
				JSONObject error = new JSONObject();
				errorMap.put("okrReminder", i18n.getText("upraise.reminder.date.should.be.between", new Serializable[]{dateStr}));
				errors.put(error);
			}
		}
		try {
			if (errorMap.size() > 0) {
				result.put("errors", (Object) errorMap);
				this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			} else {
				kr.setFrequency(frequency);
				kr.setReminder(reminder);
				kr = objectiveService.updateObjectiveKeyResult(kr);
				result.put("status", "success");
				result.put("successMessage", i18n.getText("upraise.reminder.updated.successfully"));
			}
		} catch (Exception e) {
			log.error(i18n.getText("upraise.failed.to.update.key.result.reminder"), e);
			result.put("errorMessage", i18n.getText("upraise.failed.to.update.key.result.reminder"));
			result.put("stackTrace", Util.getStackTraceString(e));
			this.getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		this.getHttpResponse().getWriter().print(result.toString());
		return null;
	}	

	/**
	 * Save Objective Key Results
	 */
	@RequiresXsrfCheck
	public String doSaveObjectiveKeyResults() throws Exception {
		this.getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(this.getHttpResponse())) {
			return null;
		}
		if (!isKrEnabled()) {
			addErrorMessage(i18n.getText("upraise.create.kr.config.disabled"));
			setErrors();
			return null;
		}
		setPage("objectivedetailsview");
		final HttpServletRequest request = this.getHttpRequest();

		this.getHttpResponse().setContentType("application/json");
		String objectiveIdStr = request.getParameter("objectiveId");
		String itemIdStr = request.getParameter("itemId");
		String okrTypeStr = request.getParameter("okrType");
		Integer okrType = NumberUtils.toInt(okrTypeStr);
		String okrOwner = null;
		Integer weightage = null;
		String message = null;
		boolean isKrDetailsView = Boolean.parseBoolean(this.getHttpRequest().getParameter("isKrDetailsView"));

		if (okrType != null && okrType.equals(1)) {
			okrOwner = request.getParameter("checklist-owner");
			weightage = NumberUtils.toInt(request.getParameter("checklist-weightage"), 5);
			message = request.getParameter("checklist-message");
		} else if (okrType != null && okrType.equals(2)) {
			okrOwner = request.getParameter("kpi-owner");
			weightage = NumberUtils.toInt(request.getParameter("kpi-weightage"), 5);
			message = request.getParameter("kpi-message");
		}

		JSONObject result = new JSONObject();
		try {
			Long objectiveId = NumberUtils.toLong(objectiveIdStr);
			Long itemId = NumberUtils.toLong(itemIdStr);
			ObjectiveKeyResult oldOkr = null;
			if (itemId > 0) {
				oldOkr = objectiveService.retrieveObjectiveKeyResult(itemId);
				if (oldOkr != null) {
					objectiveId = oldOkr.getObjective().getID();
				}
			}
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			if (objective == null || objective.getIsDeleted()) {
				addErrorMessage(i18n.getText("upraise.failed.to.save.key.result"));
				setErrors();
				return null;
			}
			ApplicationUser loggedInUser = getLoggedInUser();
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			String creator = loggedInUpraiseUser.getUsername();
			String modifiedBy = loggedInUpraiseUser.getUsername();

			if (itemId > 0 && oldOkr != null) {// edit mode: check edit permission, otherwise create permission
				boolean canEditOkr = objective.canUserEditKeyResult(loggedInUpraiseUser, oldOkr);
				if (!canEditOkr) {
					addErrorMessage(i18n.getText("upraise.cant.edit.key.result.permission"));
					setErrors();
					return null;
				}
			} else {
				boolean canCreateKR = objective.canUserCreateKeyResult(loggedInUpraiseUser);
				if (!canCreateKR) {
					addErrorMessage(i18n.getText("upraise.cant.add.key.result.to.this.objective.permission"));
					setErrors();
					return null;
				}
			}
			Date dueDate = null;
			String kpiNameStr = request.getParameter("kpi-title");
			String originalStr = request.getParameter("kpi-original");
			String targetedStr = request.getParameter("kpi-targeted");
			String nameStr = request.getParameter("checklist-title");

			if (!okrType.equals(3)) {
				String okrDueDateStr = "";
				if (okrType.equals(1)) {
					okrDueDateStr = request.getParameter("checklist-due-date");
				} else if (okrType.equals(2)) {
					okrDueDateStr = request.getParameter("kpi-due-date");
				}
				try {
					dueDate = DateFormatter.parse(okrDueDateStr, "dd/MMM/yyyy");

					if (dueDate == null || objective.getStartDate().after(dueDate) || objective.getDueDate().before(dueDate)) {
						addErrorMessage(i18n.getText("upraise.between.obj.created.and.due.date"));
						setErrors();
						return null;
					}
				} catch (Exception e) {
					addErrorMessage(i18n.getText("upraise.date.invalid.format"));
					setErrors();
					return null;
				}
				if (isSupportMultipleUnits()) {
					final User owner = userService.findByUsername(null, okrOwner);
					if (owner != null) {
						final Integer unitId = objective.getUnit() != null ? objective.getUnit().getId() : null;
						if (!unitsService.isUserInUnit(owner.getId(), unitId)) {
							if (okrType.equals(1)) {
								addError("checklist-owner", i18n.getText("upraise.user.not.in.obj.unit"));
							} else {
								addError("kpi-owner", i18n.getText("upraise.user.not.in.obj.unit"));
							}
							setErrors();
							return null;
						}
					}
				}
			}

			ObjectiveKeyResult okr = null;
			if (okrType != null && okrType.equals(1)) {
				okr = new ObjectiveKeyResult(itemId, objective, nameStr, 1, okrOwner, creator, modifiedBy, null, null, 0.00, 1.00, 0.00, dueDate, false);
			}
			if (okrType != null && okrType.equals(2)) {

				Double originalValue = NumberUtils.toDouble(originalStr);
				Double targetedValue = NumberUtils.toDouble(targetedStr);
				okr = new ObjectiveKeyResult(itemId, objective, kpiNameStr, 2, okrOwner, creator, modifiedBy, null, null, originalValue, targetedValue, originalValue, dueDate, false);
			}

			okr.setWeightage(weightage);
			okr.setMessage(message);
			if (itemId > 0 && oldOkr != null) {
				okr.setCurrentValue(oldOkr.getCurrentValue());
				okr = objectiveService.updateObjectiveKeyResult(okr);
				try {
					sendKeyResultActionMail(okr, ActionsEnum.EDIT, 0, null);
				} catch (Exception e) {
				}
			} else {
				okr = objectiveService.createObjectiveKeyResult(okr);
				try {
					sendKeyResultActionMail(okr, ActionsEnum.ADD, 0, null);
				} catch (Exception e) {
				}
			}
			List<Watcher> okrWatchers = watcherService.getAllWatcherForEntity(okr.getID(), 2);
			boolean isOkrWatched = false;
			for (Watcher watcher : okrWatchers) {
				if (watcher.getUser().getUsername().equals(okr.getOwner())) {
					isOkrWatched = true;
					break;
				}
			}

			final User okrOwnerUser = userService.findByUsername(null, okrOwner);
			if (!isOkrWatched) {
				Watcher newWatcher = new Watcher(null, okr.getID(), okrOwnerUser, 2, okr.getModifiedBy(), null);
				watcherService.startWatching(newWatcher);
			}

			boolean isNewSharingCreated = false;
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);

			if (okrOwnerUser != null && objective.getSharedWith().equals(3) && !objective.isUserPresentInSharingList(okrOwnerUser)) {
				List<ObjectiveSharing> sharings = null;
				ObjectiveSharing objSharing = new ObjectiveSharing(okrOwner);
				if (objective.getObjectiveSharings() != null) {

					sharings = objective.getObjectiveSharings();
					sharings.add(objSharing);
					objective.setObjectiveSharings(sharings);
				} else {
					sharings = new ArrayList<>();
					sharings.add(objSharing);
					objective.setObjectiveSharings(sharings);
				}
				isNewSharingCreated = true;
			}

			List<ObjectiveSharing> sharings = new ArrayList<>();
			if (objective.getSharedWith() != null && objective.getSharedWith().equals(3)) {
				String users = request.getParameter("visibleusers");
				String[] usersArray = null;
				if (!StringUtils.isBlank(users)) {
					usersArray = users.split(",");
				}
				if (!ArrayUtils.isEmpty(usersArray)) {
					for (int i = 0; i < usersArray.length; i++) {
						ObjectiveSharing objSharing = new ObjectiveSharing();
						objSharing.setUsername(usersArray[i]);
						sharings.add(objSharing);
						objective.setObjectiveSharings(sharings);
					}
				}
			}

			objective.setModifiedBy(modifiedBy);
			objective = objectiveService.updateObjective(objective);
			if (request.getParameter("isKrDetailsView") != null && Boolean.parseBoolean(request.getParameter("isKrDetailsView"))) {
				okr = objectiveService.retrieveObjectiveKeyResult(okr.getID());
				result = createKRDetailsPageHtml(loggedInUser, result, okr);
			} else if (request.getParameter("view") == null) {
				objective = objectiveService.retrieveObjective(objective.getID());
				result = createDetailsPageHtml(loggedInUser, result, objective);
			}
			result.put("status", "success");
			if (isNewSharingCreated) {
				result.put("successMessage", i18n.getText("upraise.objective.updated.shared.successfully"));
			} else if (isKrDetailsView) {
				result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));
			} else {
				result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
			}
		} catch (Throwable e) {
			log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
			addErrorMessage(i18n.getText("upraise.failed.to.save.key.result"));
			addError("stackTrace", Util.getStackTraceString(e));
			setErrors();
			return null;
		}

		this.getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	
}
