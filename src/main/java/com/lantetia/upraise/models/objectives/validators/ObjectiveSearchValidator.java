/*
 * Validates the filter parameters of an objective search, each of which arrives as raw text. When
 * the OKR feature is off, only that message is returned. Otherwise each non-blank parameter is
 * checked in turn: comma-separated lists are split and each trimmed entry is checked on its own.
 * Every bad entry adds its own message, so one call can report many problems. Cycle, label and
 * team ids are looked up through the injected services, while status and level ids are matched
 * against fixed values.
 */
package com.lantetia.upraise.models.objectives.validators;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ObjectiveSearchValidator implements Validator{

	/**
	 * Comma-separated id list, for example "3, 7"; entries are trimmed before they are parsed or
	 * quoted in messages.
	 */
	private String objectiveCycleIds;
	private String owner;
	private String statuses;
	/**
	 * Due-date bounds as text in dd/MMM/yyyy form; a blank value means no bound, and a non-blank
	 * one that fails to parse is an error.
	 */
	private String dueFromDate;
	private String dueToDate;
	private String objectiveLevels;
	private String teamIds;
	/**
	 * Comma-separated label ids, each of which must name a label of the team type.
	 */
	private String teamLevels;
	private final SettingsService settingsService;
	private final ObjectiveCycleService objectiveCycleService;
	private final UserService userService;
	private final TeamService teamService;
	private final LabelService labelService;
	
	public ObjectiveSearchValidator(String objectiveCycleIds, String owner, String statuses, String dueFromDate,
			String dueToDate, String objectiveLevels, String teamIds, String teamLevels, SettingsService settingsService,
			ObjectiveCycleService objectiveCycleService, UserService userService, TeamService teamService, LabelService labelService) {
		this.objectiveCycleIds = objectiveCycleIds;
		this.owner = owner;
		this.statuses = statuses;
		this.dueFromDate = dueFromDate;
		this.dueToDate = dueToDate;
		this.objectiveLevels = objectiveLevels;
		this.teamIds = teamIds;
		this.teamLevels = teamLevels;
		this.settingsService = settingsService;
		this.objectiveCycleService = objectiveCycleService;
		this.userService = userService;
		this.teamService = teamService;
		this.labelService = labelService;
	}
	
	@Override
	public ErrorCollection validate() {
		I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		ErrorCollection errorColl = new ErrorCollection();
		IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
		// A disabled feature short-circuits the whole validation, and none of the parameters is
		// looked at.
		if(!featureEnabled.shouldDisplay("okr_enabled")) {
			errorColl.addErrorMessage(i18n.getText("upraise.features.not.available"));
		}
		else{
			if(StringUtils.isNotBlank(this.objectiveCycleIds)){
				// StringUtils.split drops empty tokens, so "4,,5" yields two ids and a trailing
				// comma adds no error.
				String [] strArr = StringUtils.split(this.objectiveCycleIds, ",");
				for(String cycleId : strArr){
					// Non-numeric entries are reported as invalid without a lookup; numeric ones
					// are converted with NumberUtils.toLong and fetched from the cycle service.
					if(NumberUtils.isNumber(cycleId.trim())){
						ObjectiveCycle cycle = this.objectiveCycleService.findById(NumberUtils.toLong(cycleId.trim()));
						if(cycle == null){
							errorColl.addErrorMessage(i18n.getText("upraise.objective.cycle.id.doesnt.exist",cycleId.trim()));
						}
						else if(cycle.getIsDeleted()){
							errorColl.addErrorMessage(i18n.getText("upraise.objective.cycle.id.deleted.text",cycleId.trim()));
						}
					}
					else{
						errorColl.addErrorMessage(i18n.getText("upraise.objective.cycle.id.invalid.msg",cycleId.trim()));
					}
				}
			}
			
			if(StringUtils.isNotBlank(this.owner)){
				// The owner is resolved twice: first by username to learn its company id, then by
				// Jira username within that company. Either lookup returning null reports the user
				// as missing, and only the second result is checked for deletion.
				User loggedIn = this.userService.findByUsername(null, this.owner.trim());
				if(loggedIn == null) {
					errorColl.addErrorMessage(i18n.getText("upraise.user.not.exist.msg.with.user",this.owner.trim()));
				}
				else{
					User user = this.userService.findByJIRAUsername(loggedIn.getCompanyId(), this.owner.trim());
					if(user == null) {
						errorColl.addErrorMessage(i18n.getText("upraise.user.not.exist.msg.with.user",this.owner.trim()));
					}
					else if(user.isDeleted()){
						errorColl.addErrorMessage(i18n.getText("upraise.user.attributes.user.deleted.text.with.user",this.owner.trim()));
					}
				}
			}
			
			if(StringUtils.isNotBlank(this.statuses)){
				String [] strArr = StringUtils.split(this.statuses, ",");
				for(String statusId : strArr){
					// Status entries are compared as trimmed text, not by numeric value, so "3"
					// passes while "03" or "3.0" pass isNumber but are reported as unknown
					// statuses.
					if(NumberUtils.isNumber(statusId.trim())){
						// known objective status ids are 0 to 7
						if( 
								(!statusId.trim().equals(String.valueOf(0))) &&
								(!statusId.trim().equals(String.valueOf(1))) &&
								(!statusId.trim().equals(String.valueOf(2))) &&
								(!statusId.trim().equals(String.valueOf(3))) &&
								(!statusId.trim().equals(String.valueOf(4))) &&
								(!statusId.trim().equals(String.valueOf(5))) &&
								(!statusId.trim().equals(String.valueOf(6))) &&
								(!statusId.trim().equals(String.valueOf(7)))
						){
							errorColl.addErrorMessage(i18n.getText("upraise.objective.status.id.doesnt.exist",statusId.trim()));
						}
					}
					else{
						errorColl.addErrorMessage(i18n.getText("upraise.objective.status.id.invalid.msg",statusId.trim()));
					}
				}
			}
			
			DateTime fromDate = null;
			DateTime toDate = null;
			// The formatter is set to UTC, so a valid date parses to midnight UTC of that day.
			DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MMM/yyyy");
			DateTimeFormatter formatterUtc = formatter.withZoneUTC();
			// Any parse failure is caught and leaves the date null. The error is added below only
			// when the text was non-blank, so a blank value never becomes an error.
			try {
				if(this.dueFromDate != null && this.dueFromDate.trim().length() > 0){
					fromDate = formatterUtc.parseDateTime(this.dueFromDate);
				}
			}catch(Throwable e) {
				fromDate = null;
			}
			try {
				if(this.dueToDate != null && this.dueToDate.trim().length() > 0){
					toDate = formatterUtc.parseDateTime(this.dueToDate);
				}
			}catch(Throwable e) {
				toDate = null;
			}
			
			if(this.dueFromDate != null && this.dueFromDate.trim().length() > 0 && fromDate == null){
				errorColl.addErrorMessage(i18n.getText("upraise.objective.due.from.date.invalid.msg"));
			}
			
			if(this.dueToDate != null && this.dueToDate.trim().length() > 0 && toDate == null){
				errorColl.addErrorMessage(i18n.getText("upraise.objective.due.to.date.invalid.msg"));
			}
			
			if(StringUtils.isNotBlank(this.objectiveLevels)){
				String [] strArr = StringUtils.split(this.objectiveLevels, ",");
				for(String objectiveLevelsId : strArr){
					// Levels follow the same rule as statuses and are matched as exact trimmed
					// text.
					if(NumberUtils.isNumber(objectiveLevelsId.trim())){
						// known objective level ids are 1 to 3
						if( 
								(!objectiveLevelsId.trim().equals(String.valueOf(1))) &&
								(!objectiveLevelsId.trim().equals(String.valueOf(2))) &&
								(!objectiveLevelsId.trim().equals(String.valueOf(3)))
						){
							errorColl.addErrorMessage(i18n.getText("upraise.objective.level.id.doesnt.exist",objectiveLevelsId.trim()));
						}
					}
					else{
						errorColl.addErrorMessage(i18n.getText("upraise.objective.level.id.invalid.msg",objectiveLevelsId.trim()));
					}
				}
			}
			
			if(StringUtils.isNotBlank(this.teamLevels)){
				String [] strArr = StringUtils.split(this.teamLevels, ",");
				for(String teamLabelId : strArr){
					if(NumberUtils.isNumber(teamLabelId.trim())){
						// A missing label and a label of another type both produce the same
						// "doesn't exist" message.
						Label l = this.labelService.findById(NumberUtils.toLong(teamLabelId.trim()));
						if(l == null){
							errorColl.addErrorMessage(i18n.getText("upraise.team.label.doesnt.exist",teamLabelId.trim()));
						}
						// only labels of type 1 are accepted here
						else if(l.getType().intValue() != Constants.LABEL_FOR_TEAM){
							errorColl.addErrorMessage(i18n.getText("upraise.team.label.doesnt.exist",teamLabelId.trim()));
						}
					}
					else{
						errorColl.addErrorMessage(i18n.getText("upraise.team.label.id.invalid.msg",teamLabelId.trim()));
					}
				}
			}
			
			if(StringUtils.isNotBlank(this.teamIds)){
				String [] strArr = StringUtils.split(this.teamIds, ",");
				for(String teamId : strArr){
					if(NumberUtils.isNumber(teamId.trim())){
						// Teams are fetched with teamService.get, and a deleted team gets a
						// different message from a missing one.
						Team team = this.teamService.get(NumberUtils.toLong(teamId.trim()));
						if(team == null){
							errorColl.addErrorMessage(i18n.getText("upraise.team.id.doesnt.exist",teamId.trim()));
						}
						else if(team.getIsDeleted()){
							errorColl.addErrorMessage(i18n.getText("upraise.team.id.deleted.text",teamId.trim()));
						}
					}
					else{
						errorColl.addErrorMessage(i18n.getText("upraise.team.id.invalid.msg",teamId.trim()));
					}
				}
			}
		}
		
		// Unlike the other validators in this package, the reason is not reset here, even when
		// errors were added.
		return errorColl;
	}

}
