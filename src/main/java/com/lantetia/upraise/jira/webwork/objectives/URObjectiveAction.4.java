/*
 * Handles a request that creates or updates an objective and answers with JSON written straight to
 * the response, so the action method always returns null. doSaveObjective first reads the request
 * parameters and checks the license, edit permission, type-change alignment rules, dates and unit,
 * recording errors as it goes and stopping before any save if input is invalid. It then builds a
 * fresh Objective from the parameters, works out its status from the start and due dates, and
 * resolves its labels. Finally it either updates the saved objective or creates a new one,
 * possibly handing off to saveObjectiveAlignment, and then sends notifications. The objective and
 * savedObjective fields carry state between these steps and the inherited helpers.
 */
package com.lantetia.upraise.jira.webwork.objectives;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.objectives.ObjectiveTeamSharing;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * Action behind the objective save endpoint; services sit in final fields, while objective,
 * savedObjective and isCreateNewLabel are set while doSaveObjective runs.
 */
public class URObjectiveAction extends ObjectiveBaseAction
{
	
	private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

	private final ObjectiveService objectiveService;
	private final ObjectiveCycleService objectiveCycleService;
	private final LabelService labelService;
	private final UserService userService;
	private final LicenseChecker licenseChecker;
	private final I18nResolver i18n;
	private final TeamService teamService;
	private final SettingsService settingsService;

	/**
	 * Built from request parameters, then replaced by the instance the service returns after
	 * create or update, which is what the JSON answer reports.
	 */
	private Objective objective;
	/**
	 * Loaded by id when editing; staying null means a new objective, which selects the create
	 * branch, the unit-from-request path and the creator taken from the current user.
	 */
	private Objective savedObjective;
	/**
	 * Read from the CREATE_OBJ_LABEL setting on every save; decides whether bare label names in
	 * the request become new labels.
	 */
	private Boolean isCreateNewLabel;

	private final UnitsService unitsService;
	
	/**
	 * Each path ends in return null; the outcome is told to the client only through the response
	 * status and JSON body.
	 */
	@RequiresXsrfCheck
	public String doSaveObjective() throws Exception
	{
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		// When the license check fails the method returns at once and writes nothing further
		// itself.
		if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
			return null;
		HttpServletRequest request = getHttpRequest();
		String idStr = request.getParameter("id");
		String actionPageStr = request.getParameter("actionPage");
		String typeStr = request.getParameter("type");
		String teamStr = request.getParameter("team");
		// NumberUtils.toLong gives 0 for a missing or unparsable value, so an absent parent id is
		// 0 rather than null; later checks therefore test for > 0.
		Long parentObjectiveId = NumberUtils.toLong(request.getParameter("parentObjId"));
		String alignmentAction = request.getParameter("alignmentAction");
		// Defaults to 5 when absent or not a number, e.g. "abc" gives 5; the same default applies
		// to weightage below.
		Integer alignmentWeightage = NumberUtils.toInt(request.getParameter("alignmentWeightage"), 5);
		Long contributesToObjectiveId = NumberUtils.toLong(request.getParameter("contributesToObjId"));
		Integer weightage = NumberUtils.toInt(request.getParameter("weightage"), 5);
		
		boolean isEditObjective = false;
		boolean isChangeType = Boolean.parseBoolean(request.getParameter("isChangeType"));
		Long id = null;
		Long cycleId = null;
		Integer obj_SharedWith = null;
		Boolean sharedWithManager = null;
		Integer objectiveStatus = null;
		// Only the value 3 has an effect later, adding the details-page HTML to the answer.
		Integer actionPage = -1;
		Integer type = 1;
		Long teamId = null;
		Team team = null;
		Unit unit = null;
		if(!StringUtils.isBlank(actionPageStr))
			actionPage = NumberUtils.toInt(actionPageStr);

		// A blank type keeps the default 1 but records a field error, so the request is later
		// stopped by invalidInput.
		if(!StringUtils.isBlank(typeStr))
			type = Integer.parseInt(typeStr);
		else
			addError("objectiveLevelSelector", i18n.getText( "upraise.this.field.required"));
		
		// A team is looked up only for type 2; other types keep team null.
		if(type == 2 && !StringUtils.isBlank(teamStr))
		{
			teamId = NumberUtils.toLong(teamStr);
			team = teamService.getByIdLighter(teamId);
		}
		if(!StringUtils.isBlank(idStr))
			id = NumberUtils.toLong(idStr);

		String cycleIdStr = request.getParameter("objectiveCycle.id");
		if(!StringUtils.isBlank(cycleIdStr))
			cycleId = NumberUtils.toLong(cycleIdStr);

		User loggedInUpraiseUser = getLoggedInUpraiseUser();

		
		// Reloads the current user by username to get the record used in the permission check
		// below.
		User loggedInUser = userService.findByUsername(null, loggedInUpraiseUser.getUsername());		
		// A missing edit permission is only recorded here; processing continues and the recorded
		// error stops the save at invalidInput.
		if(id != null && id > 0)
		{
			savedObjective = objectiveService.retrieveObjective(id);
			if(!OkrPermission.hasEditObjectivePerm(loggedInUser,savedObjective))
			{
				addErrorMessage(i18n.getText( "upraise.objective.edit.permission.error.message"));
			}
		}
			
		String dueDateStr = request.getParameter("dueDate");
		String startDateStr = request.getParameter("startDate");
		Date dueDate = null;
		// Any exception while parsing leaves dueDate null; the date is then simply not used in
		// status calculation.
		try
		{
			dueDate = DateFormatter.parse(dueDateStr, "dd/MMM/yyyy");
		}
		catch(Exception e)
		{
			// Nothing to do. dueDate would be null
		}

		Date startDate = null;
		try
		{
			startDate = DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
		}
		catch(Exception e)
		{
			// Nothing to do. startDate would be null
		}
		if(savedObjective != null)
		{
			// Applies only when a type change is asked for. For links of type 2 a parent's type
			// must not exceed its child's type; e.g. converting a type 3 objective whose parent is
			// type 3 into type 2 fails because 3 > 2, while a parent of type 1 never blocks.
			if(isChangeType)
			{
				if((savedObjective.getType() == 3) && (savedObjective.getParentObjectiveAlignments() != null))
				{
					// break stops the scan at the first offending link, so at most one message is
					// added per direction.
					for(ObjectiveLink link: savedObjective.getParentObjectiveAlignments())
					{
						if(link.getLinkType() == 2)
						{
							if(link.getSourceObject() == null) continue;
							Objective parent = (Objective)link.getSourceObject();
							if(3 == parent.getType())
							{
								if(type == 2)
									addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.parent.alignment", i18n.getText( "upraise.team.small.text"), i18n.getText( "upraise.individual.small.text")));
								else if(type == 1)
									addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.parent.alignment", i18n.getText( "upraise.company.small.text"), i18n.getText( "upraise.individual.small.text")));
								break;
							}
							else if((2 == parent.getType()) && (type == 1))
							{
								addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.parent.alignment", i18n.getText( "upraise.company.small.text"), i18n.getText( "upraise.team.small.text")));
								break;
							}
						}
					}
				}
				else if((savedObjective.getType() == 2) && ((savedObjective.getParentObjectiveAlignments() != null) || (savedObjective.getChildObjectiveAlignments() != null)))
				{
					// emptyIfNull is needed because only one of the two alignment lists has to be
					// non-null for this branch to run.
					for(ObjectiveLink link: emptyIfNull(savedObjective.getParentObjectiveAlignments()))
					{
						if((type == 1) && (link.getLinkType() == 2))
						{
							if((link.getSourceObject() != null) && (2 == ((Objective)link.getSourceObject()).getType()))
							{
								addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.parent.alignment", i18n.getText( "upraise.company.small.text"), i18n.getText( "upraise.team.small.text")));
								break;
							}
						}
					}
					// Converting to type 3 is refused when a child of link type 2 has type 2,
					// since the child's type would then be lower than the new type.
					for(ObjectiveLink link: emptyIfNull(savedObjective.getChildObjectiveAlignments()))
					{
						if((type == 3) && (link.getLinkType() == 2))
						{
							if((link.getLinkedObject() != null) && (((Objective)link.getLinkedObject()).getType() == 2))
							{
								addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.child.alignment", i18n.getText( "upraise.individual.small.text"), i18n.getText( "upraise.team.small.text")));
								break;
							}
						}
					}
				}
				else if((savedObjective.getType() == 1) && (savedObjective.getChildObjectiveAlignments() != null))
				{
					// Child side of the same rule: a child of type 1 blocks conversion to 2 or 3,
					// and a child of type 2 blocks conversion to 3.
					for(ObjectiveLink link: savedObjective.getChildObjectiveAlignments())
					{
						if(link.getLinkType() == 2)
						{
							if(link.getLinkedObject() == null) continue;
							Objective child = (Objective)link.getLinkedObject();
							if(1 == child.getType())
							{
								if(type == 2)
									addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.child.alignment", i18n.getText( "upraise.team.small.text"), i18n.getText( "upraise.company.small.text")));
								else if(type == 3)
									addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.child.alignment", i18n.getText( "upraise.individual.small.text"), i18n.getText( "upraise.company.small.text")));
								break;
							}
							else if((2 == child.getType()) && (type == 3))
							{
								addErrorMessage(i18n.getText( "upraise.cant.convert.objective.invalid.child.alignment", i18n.getText( "upraise.individual.small.text"), i18n.getText( "upraise.team.small.text")));
								break;
							}
						}
					}
				}
				
				// When the saved objective had type 2, the converted objective is given no team,
				// even if one was looked up above.
				if(savedObjective.getType() == 2)
					team = null;
			}
			// On edit, a new start date may not lie after any existing key result's due date; e.g.
			// start 10 March with a key result due 5 March records an error.
			if(startDate != null)
			{
				for(ObjectiveKeyResult kr: emptyIfNull(savedObjective.getObjectiveKeyResults()))
				{
					if(startDate.after(kr.getDueDate()))
					{
						addError("startDate", i18n.getText( "upraise.obj.start.after.kr.due.msg"));
						break;
					}
				}
			}
			// Editing keeps the saved unit; the unit parameter is read only for new objectives.
			if(isSupportMultipleUnits())
			{
				unit = savedObjective.getUnit();
			}
		}
		else
		{
			if(isSupportMultipleUnits())
			{
				// A missing unit parameter parses to 0 and falls to the required-unit error below.
				int unitId = NumberUtils.toInt(getHttpRequest().getParameter("unit"));
				
				if(unitId>0)
				{
					unit = unitsService.findById(unitId);
					if(unit != null && unit.isDeleted())
					{
						addError("unit", i18n.getText( "upraise.cant.add.obj.to.deleted.unit"));
					}
				}
				else
					addErrorMessage(i18n.getText( "upraise.unit.required.validation"));
			}
			// A target that cannot be found silently drops the alignment by nulling the id;
			// otherwise, with multiple units, both objectives must either have no unit or have
			// units with the same id.
			if((contributesToObjectiveId != null) && (contributesToObjectiveId > 0))
			{
				Objective contributesTo = objectiveService.retrieveOnlyObjectiveEntity(contributesToObjectiveId);
				if(contributesTo == null)
					contributesToObjectiveId = null;
				else
				{
					// check for inter unit objective alignment
					if(isSupportMultipleUnits() && ((unit != null && contributesTo.getUnit() == null) || (unit == null && contributesTo.getUnit() != null) || (unit != null && contributesTo.getUnit() != null && unit.getId() != contributesTo.getUnit().getId())))
						addError("addobjective-selectedObjectiveId", i18n.getText( "upraise.inter.unit.obj.alignment.error"));
				}
			}
		}
		
		// All errors recorded so far are acted on here: if invalidInput is true the method leaves
		// after setErrors, before sharing, labels or any save.
		if(invalidInput())
		{
			setErrors();
			return null;
		}
		String title = request.getParameter("title");
		String message = request.getParameter("message");
		if(message != null)
			message = message.trim();
		String owner = request.getParameter("owner");
		String obj_SharedWithStr = request.getParameter("sharedWith");
		String statusStr = request.getParameter("objectiveStatus");
		// Defaults to 1; value 4 is turned into 1 unless multiple units and unit visibility are
		// both on, e.g. sharedWith=4 with unit visibility off becomes 1.
		obj_SharedWith = NumberUtils.toInt(obj_SharedWithStr, 1);
		if((!isSupportMultipleUnits() || !isUnitOkrVisibilityEnabled()) && (4 == obj_SharedWith))
			obj_SharedWith = 1;
		if(!StringUtils.isBlank(statusStr))
			objectiveStatus = NumberUtils.toInt(statusStr);

		List<ObjectiveSharing> sharings = new ArrayList<>();
		List<ObjectiveTeamSharing> teamSharings = new ArrayList<>();
		// Only sharedWith 3 reads the user and team lists; for other values both lists stay empty
		// but are still set on the objective.
		if(obj_SharedWith != null && obj_SharedWith.equals(3))
		{
			String users = request.getParameter("objectiveSharings");
			String[] usersArray = null;
			if(!StringUtils.isBlank(users))
				usersArray = users.split(",");

			if(!ArrayUtils.isEmpty(usersArray))
			{
				for(int i=0;i<usersArray.length;i++)
				{
					ObjectiveSharing objSharing = new ObjectiveSharing();
					objSharing.setUsername(usersArray[i]);
					sharings.add(objSharing);
				}
			}

			String sharedTeams = request.getParameter("objectiveTeamSharings");
			String[] sharedTeamsArray = null;
			if(StringUtils.isNotBlank(sharedTeams))
				sharedTeamsArray = sharedTeams.split(",");

			if(!ArrayUtils.isEmpty(sharedTeamsArray))
			{
				for(int i=0;i<sharedTeamsArray.length;i++)
				{
					ObjectiveTeamSharing objSharing = new ObjectiveTeamSharing();
					// Team ids go through NumberUtils.toLong, so a non-numeric entry becomes a
					// team with id 0.
					Team t = new Team(Long.valueOf(NumberUtils.toLong(sharedTeamsArray[i])));			
					objSharing.setTeam(t);
					teamSharings.add(objSharing);
				}
			}
		}
		ApplicationUser loggedIn_User = getLoggedInUser();
		// On edit the original creator is kept; the modifier is always the current user.
		String createdBy = loggedIn_User.getKey();
		if(savedObjective!= null)
			createdBy = savedObjective.getCreator();
		String modifiedBy = loggedIn_User.getKey();
		ObjectiveCycle objectiveCycle = null;

		if(StringUtils.isNotBlank(cycleIdStr))
			objectiveCycle = objectiveCycleService.findById(cycleId);

		// Status for a new objective is derived only when a cycle is given: 0 by default, 2 if
		// today is before the start, and 5 (or 7 for grading type 3) once both start and due dates
		// are past. Today is local midnight, so a start date of today is neither before nor after
		// and gives 0. Without a cycle the status from the request stays.
		if(id == null)
		{
			Calendar currentCal = Calendar.getInstance();
			currentCal.add(Calendar.DATE, 0);
			currentCal.set(Calendar.HOUR_OF_DAY, 0);
			currentCal.set(Calendar.MINUTE, 0);
			currentCal.set(Calendar.SECOND, 0);
			currentCal.set(Calendar.MILLISECOND, 0);
			Date current = currentCal.getTime();
			if (objectiveCycle != null)
			{
				objectiveStatus = 0;
				if (startDate != null && current.before(startDate))
				{
					objectiveStatus = 2;
				}
				if (startDate != null && current.after(startDate) && dueDate != null && current.after(dueDate))
				{
					if (objectiveCycle.getGradingType() != 3)
					{
						objectiveStatus = 5;
					}
					else
					{
						objectiveStatus = 7;
					}
				}
			}
		}


		// The new instance always starts with no id, progress 0.0 and sharedWithManager null;
		// fields copied from the saved objective are applied just before update.
		objective = new Objective(null, objectiveCycle, message, title, createdBy, modifiedBy, owner, obj_SharedWith, objectiveStatus, Double.valueOf(0.0), sharedWithManager, null, null, dueDate, startDate, type);
		objective.setObjectiveSharings(sharings);
		objective.setObjectiveTeamSharings(teamSharings);
		objective.setTeam(team);
		objective.setUnit(unit);
		// During a type change the id is withheld until after validate and set again at the edit
		// step below.
		if(id != null && id > 0)
		{
			isEditObjective = true;
			if(!isChangeType)
				objective.setID(id);
		} 	

		try
		{
			// A failing validate ends the request here with only a log entry written by this
			// method.
			validate();
		}
		catch(ResultException e)
		{	        	  
			log.error("Validation failed for objective = " + objective);
			return null;
		}

		String labels = request.getParameter("objectiveLabels");
		String[] labelsArray = null;
		String[] labelValue = null;
		if(!StringUtils.isBlank(labels))
			labelsArray = labels.split(",");

		// Labels are gathered in a set and then copied into a list because setLabels takes a list.
		Set<Label> labelsSet = new HashSet<>();

		// parseBoolean means any value other than "true", ignoring case, disables creating new
		// labels.
		isCreateNewLabel = Boolean.parseBoolean(settingsService.get("CREATE_OBJ_LABEL"));

		// Entries have the form "id:name" or a bare name. For a numeric id the label is reused
		// only when it exists and its name matches ignoring case, e.g. "12:Growth" keeps label 12
		// named "growth"; otherwise a new type-2 label is created. Bare names become new labels
		// only when the setting allows and are dropped otherwise.
		if (!ArrayUtils.isEmpty(labelsArray))
		{
			for (int i = 0; i < labelsArray.length; i++)
			{
				labelValue = null;
				labelValue = labelsArray[i].split(":");
				if (NumberUtils.isNumber(labelValue[0]))
				{
					Label objLabel = labelService.findById(Long.parseLong(labelValue[0]));
					if (objLabel == null || !objLabel.getName().equalsIgnoreCase(labelValue[1]))
					{
						Label objectiveLabel = new Label();
						objectiveLabel.setName(labelValue[0]);
						objectiveLabel.setType(2);
						objLabel = labelService.createLabel(objectiveLabel);
					}
					labelsSet.add(objLabel);
				}
				else
				{
					if (isCreateNewLabel)
					{
						Label objectiveLabel = new Label();
						objectiveLabel.setName(labelValue[0]);
						objectiveLabel.setType(2);
						Label objLabel = labelService.createLabel(objectiveLabel);
						labelsSet.add(objLabel);
					}
				}
			}
		}
		List<Label> labelsList = new ArrayList<>();
		labelsList.addAll(labelsSet);
		objective.setLabels(labelsList);

        // On edit the status is recomputed only when it is 2, 0 or 1, so other statuses such as 5
        // or 7 are kept. Before the start it becomes 2, on or after the start 0, and after both
        // start and due 5, or 7 for grading type 3; e.g. start 1 Jan, due 31 Jan and today 15 Feb
        // give 5. With no start date the request's status stays.
        if (isEditObjective)
        {
            objective.setID(id);
            if (objective.getStatus() == 2
                    || objective.getStatus() == 0
                    || objective.getStatus() == 1)
            {
                // Recompute the status from the start and due dates
                Calendar currentCal = Calendar.getInstance();
                currentCal.add(Calendar.DATE, 0);
                currentCal.set(Calendar.HOUR_OF_DAY, 0);
                currentCal.set(Calendar.MINUTE, 0);
                currentCal.set(Calendar.SECOND, 0);
                currentCal.set(Calendar.MILLISECOND, 0);

                Date current = currentCal.getTime();
                if (startDate != null && current.before(startDate))
                {

                    objectiveStatus = 2;
                }
                if (startDate != null && (current.after(startDate) || current.equals(startDate)))
                {
                    objectiveStatus = 0;
                }

                if (startDate != null && current.after(startDate) && dueDate != null && current.after(dueDate))
                {
                    if (!objectiveCycle.getGradingType().equals(3))
                    {
                        objectiveStatus = 5;
                    }
                    else
                    {
                        objectiveStatus = 7;
                    }
                }
                objective.setStatus(objectiveStatus);
            }
        }

		try
		{  
			if(savedObjective != null)
			{
				
				// A deleted objective is refused with status 400 before anything is changed.
				if(savedObjective.getIsDeleted())
				{            		
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText( "upraise.cant.update.deleted.objective"));
					result.put("errorMessages", errors);
					getHttpResponse().setStatus(400);
					getHttpResponse().getWriter().print(result.toString());
					return null;
				}
				// When sharing is narrowed to chosen users and teams and the objective has key
				// results or issue links, the service lists users who would lose access; any such
				// user makes the request fail with 400, naming them.
				if(objective.getSharedWith().equals(3) && ((savedObjective.getObjectiveKeyResults() != null && savedObjective.getObjectiveKeyResults().size() > 0) || (savedObjective.getObjectiveIssueLinks() != null && savedObjective.getObjectiveIssueLinks().size() > 0)))
				{
					Set<String> usersWithoutAccess = objectiveService.checkKROwnersVisibility(savedObjective.getID(), objective.getObjectiveSharings(), objective.getObjectiveTeamSharings());
					if(usersWithoutAccess != null && usersWithoutAccess.size() > 0)
					{
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText( "upraise.objective.must.be.shared.with.user", StringUtils.join(usersWithoutAccess,", ")));
						result.put("errorMessages", errors);
						getHttpResponse().setStatus(400);
						getHttpResponse().getWriter().print(result.toString());
						return null;
					}
				}
				// The instance was built from the request alone, so progress, confidence and
				// graded-on values are copied from the saved objective so the update keeps them.
				objective.setProgressPercent(savedObjective.getProgressPercent());
				objective.setConfidenceStatus(savedObjective.getConfidenceStatus());
				objective.setGradedOn(savedObjective.getGradedOn());
				objective = objectiveService.updateObjective(objective);
				configureWatchers(objective, true);
			}
			else
			{	
				objective = objectiveService.createObjective(objective);
				configureWatchers(objective, false);
				// A parent alignment takes precedence over contributesTo; either path returns
				// saveObjectiveAlignment's result and skips the success JSON, notifications and
				// tag mails below.
				if(parentObjectiveId != null && parentObjectiveId > 0)
				{
					return saveObjectiveAlignment(parentObjectiveId, objective.getID(), alignmentAction, alignmentWeightage, true, request, objective.getID(), parentObjectiveId);
				}
				else if((contributesToObjectiveId != null) && (contributesToObjectiveId > 0))
				{
					// Here the new objective is the source and the plain weightage parameter is
					// used, not alignmentWeightage.
					alignmentAction = "contributesTo";
					return saveObjectiveAlignment(objective.getID(), contributesToObjectiveId, alignmentAction, weightage, true, request, objective.getID(), contributesToObjectiveId);
				}
			}	
			// actionPage 3 reloads the stored objective and adds the rendered details HTML and the
			// cycle id to the answer.
			if(actionPage.equals(3))
			{
				objective = objectiveService.retrieveObjective(objective.getID());
				result = this.createDetailsPageHtml(loggedIn_User, result, objective);
				result.put("objectiveCycleId", objectiveCycle != null? objectiveCycle.getId() : null);
			}
			result.put("objectiveId", objective.getID());
			result.put("objectiveStatus", objective.getStatus());
			result.put("status", "success");
			if(id != null && id > 0)
				result.put("successMessage", i18n.getText( "upraise.objective.updated.successfully"));
			else
			{
				// New objectives get a link to their details page labelled by id, e.g. OBJ-42.
				String link = "<a href='" + request.getContextPath() + "/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID=" + objective.getID() + "'>OBJ-" + objective.getID() + "</a>";
				result.put("successMessage", i18n.getText( "upraise.new.objective.added.successfully", link));
			}
			// Notification and tag mails run after the answer is assembled but before it is
			// written, so a failure here still reaches the catch below.
			filterUsersForEmailNotification(objective,isEditObjective,false);
			List<String> taggedUsers = Util.getTaggedUsersInMessage(objective.getOriginalMessage());
			if(taggedUsers != null && taggedUsers.size() > 0)
			{
				sendTaggedUsersMail(objective,taggedUsers);
			}		
		}
		catch(Throwable e)
		{
			log.error("Exception while saving objective", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText( "upraise.failed.to.save.objective"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		// Writes the answer once for both the success path and the catch path.
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

}
