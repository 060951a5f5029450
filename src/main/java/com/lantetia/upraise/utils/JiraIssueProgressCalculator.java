/*
 * Computes a completion percentage (0 to 100) for a Jira issue from JSON settings read from
 * SettingsService, kept under separate keys for epics and for other issues. getJiraIssueProgress
 * picks the setting, then calculateEpicIssueProgress or calculateIssueProgress decide whose
 * progress counts: the issue itself, its sub-tasks, or the issues on its outward "Epic-Story Link"
 * links. Each contributing issue gets a weight from getWeightageFieldValue and a weighted progress
 * from getProgressFieldValue. The sums become a weighted average rounded to two decimals.
 * getSystemFieldValue and getSatisfactionFieldValue are separate converters from other field
 * values to numbers.
 */
package com.lantetia.upraise.utils;

import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssueProgressCalculator {

	private static final Logger log = LoggerFactory.getLogger(JiraIssueProgressCalculator.class);

	private CustomFieldManager customFieldManager;
	
	private SettingsService settingsService;
	
	private IssueLinkManager issueLinkManager;
	
	/**
	 * Only outward links whose link type name equals an entry here, with exact case, count as an
	 * epic's children.
	 */
	private final String[] LEGAL_SUB_EPIC_LINKS = new String[] {"Epic-Story Link"};
	
	public JiraIssueProgressCalculator(CustomFieldManager customFieldManager, SettingsService settingsService, IssueLinkManager issueLinkManager) {
		this.customFieldManager = customFieldManager;
		this.settingsService = settingsService;
		this.issueLinkManager = issueLinkManager;
	}
	
	/**
	 * Returns 0 for a null issue, otherwise dispatches on whether the issue type name is exactly
	 * "Epic". A missing setting key falls back to the default object built below. Unparseable JSON
	 * leaves that setting null, which the calculate methods also treat as all-default values.
	 */
	public double getJiraIssueProgress(Issue issue) {
		if(issue == null)
			return 0.00;
		
		// Default setting for an absent key: mode 1, resolution-based progress and equal weights,
		// the same values the calculate methods fall back to key by key.
		JSONObject epicSetting = null, nonEpicSetting = null, setting = new JSONObject();
		try{
			setting.put("setting", 1);
			setting.put("isDefaultProgress", true);
			setting.put("progress", 0);
			setting.put("isEqualWeightage", true);
			setting.put("weightage", 0);
			setting.put("defaultWeightage", 0);
		} catch(Exception e) {
		}
		
		try {
			String epicSettingJson = settingsService.get("PROGRESS_CALCULATION_EPIC");
			if(epicSettingJson != null)
				epicSetting = new JSONObject(epicSettingJson);
			else
				epicSetting = setting;
		} catch (JSONException e) {
			log.warn("Invalid epic progress calculation setting", e);
		}
		try {
			String nonEpicSettingJson = settingsService.get("PROGRESS_CALCULATION_NON_EPIC");
			if(nonEpicSettingJson != null)
				nonEpicSetting = new JSONObject(nonEpicSettingJson);
			else
				nonEpicSetting = setting;
		} catch (JSONException e) {
			log.warn("Invalid non-epic progress calculation setting", e);
		}
		
		if(issue.getIssueType() != null && "Epic".equals(issue.getIssueType().getName())) {
			return calculateEpicIssueProgress(issue, epicSetting);
		} else {
			return calculateIssueProgress(issue, nonEpicSetting);
		}
	}
	
	/**
	 * Returns one issue's progress multiplied by wtg. In custom mode it uses the progress field
	 * when the field applies to the issue's project and type and the value's string form is
	 * numeric; an empty field gives "null", which is not numeric. Otherwise a non-blank resolution
	 * id counts as 100 and none as 0. Example: field value 40 with wtg 2 gives 80.
	 */
	private double getProgressFieldValue(Issue issue, CustomField proField, Double wtg, boolean isDefaultProgress) {

		double progress = 0.00;
		boolean useResolution = true;

		log.debug("Issue resolved = "+org.apache.commons.lang3.StringUtils.isNotBlank(issue.getResolutionId()));
		
		if(!isDefaultProgress && proField != null && proField.isInScope(issue.getProjectId(), issue.getIssueTypeId())) {
			Object proVal = issue.getCustomFieldValue(proField);
			if(NumberUtils.isNumber(String.valueOf(proVal))) {
				progress = NumberUtils.toDouble(String.valueOf(proVal));
				useResolution = false;
			}
		}
		if(useResolution) {
			progress = !org.apache.commons.lang3.StringUtils.isBlank(issue.getResolutionId()) ? 100.00 : 0.00;
		}
		progress *= wtg;
		return progress;
	}
	
	/**
	 * Equal weighting gives every issue 1.0. Otherwise the weight field's numeric value is used
	 * when the field is in scope, and defaultWeightage when it is out of scope, empty or
	 * non-numeric; e.g. default 3 with an empty field gives 3.
	 */
	private double getWeightageFieldValue(Issue issue, CustomField weiField, double defaultWeightage, boolean isEqualWeightage) {
		double wtg = isEqualWeightage ? 1.0 : defaultWeightage;
		if(!isEqualWeightage && weiField != null && weiField.isInScope(issue.getProjectId(), issue.getIssueTypeId())) {
			Object wtgVal = issue.getCustomFieldValue(weiField);
			wtg = NumberUtils.isNumber(String.valueOf(wtgVal)) ?
					NumberUtils.toDouble(String.valueOf(wtgVal)) : defaultWeightage;
		}
		return wtg;
	}
	
	/**
	 * Mode 3 uses the epic alone. Mode 2 weights each linked issue directly. Mode 1 first turns
	 * each linked issue that has sub-tasks into their average. Any other mode returns 0. Modes 1
	 * and 2 fall back to the epic's own progress when it has no matching outward links.
	 */
	private double calculateEpicIssueProgress(Issue issue, JSONObject epicSetting) {
		List<String> legalLinks = Arrays.asList(LEGAL_SUB_EPIC_LINKS);

		int setting = 1;
		boolean isDefaultProgress = true;
		Long progressFieldId = 0L;
		boolean isEqualWeightage = true;
		Long weightageFieldId = 0L;
		int defaultWeightage = 0;
		// Each key falls back to its default when absent or when the setting is null; if a getter
		// throws, keys read before it keep their parsed values and the rest keep the initial
		// defaults.
		try {
			setting 			= epicSetting != null && epicSetting.has("setting")? epicSetting.getInt("setting") : 1;
			isDefaultProgress 	= epicSetting != null && epicSetting.has("isDefaultProgress")? epicSetting.getBoolean("isDefaultProgress") : true;
			progressFieldId 	= epicSetting != null && epicSetting.has("progress")? epicSetting.getLong("progress") : 0L;
			isEqualWeightage 	= epicSetting != null && epicSetting.has("isEqualWeightage")? epicSetting.getBoolean("isEqualWeightage") : true;
			weightageFieldId	= epicSetting != null && epicSetting.has("weightage")? epicSetting.getLong("weightage") : 0L;
			defaultWeightage 	= epicSetting != null && epicSetting.has("defaultWeightage")? epicSetting.getInt("defaultWeightage") : 0;
			
		} catch (JSONException e) {
			//Ignore
		}
		
		CustomField proField = null, weiField = null;
		// Fields are looked up only for the non-default modes, so otherwise proField and weiField
		// stay null and the helpers take their default paths.
		if(!isDefaultProgress)
			proField = customFieldManager.getCustomFieldObject(progressFieldId);
		
		if(!isEqualWeightage)
			weiField = customFieldManager.getCustomFieldObject(weightageFieldId);
		
		double linkProgress = 0.00;
		if(setting == 3) { //epic only
			linkProgress = getProgressFieldValue(issue, proField, 1.0, isDefaultProgress);
			
		} else if(setting == 2) { //with linked sub-epics 
			int legalLinksCnt = 0;
			double percent = 0.00, weightage = 0.00;
			List<IssueLink> jiraIssueLinks = issueLinkManager.getOutwardLinks(issue.getId());
			for (IssueLink iLink : jiraIssueLinks){
				if(legalLinks.contains(iLink.getIssueLinkType().getName())) {
					legalLinksCnt++;
					
					Issue obj = iLink.getDestinationObject();
					// A link is counted even when its destination is null, so an epic whose
					// matching links all lack destinations gets 0 rather than its own progress.
					if(obj != null) {
						double wtg = getWeightageFieldValue(obj, weiField, defaultWeightage, isEqualWeightage);
						percent += getProgressFieldValue(obj, proField, wtg, isDefaultProgress);
						weightage += wtg;
					}
				}
			}
			log.debug("Epic's progress - legal links = "+legalLinksCnt);
			
			if(legalLinksCnt > 0) {
				// Weighted average rounded to two decimals. Example: weights 1 and 3 with progress
				// 100 and 0 give percent 100 and weightage 4, so 25.0; all-zero weights give 0.
				linkProgress = weightage > 0 ? (Math.round((percent/weightage) * 100.00)/100.00) : 0.00;
				
			} else {
				linkProgress = getProgressFieldValue(issue, proField, 1.0, isDefaultProgress);
			}
			
		} else if(setting == 1) { //with linked stories
			List<Issue> legalLinkedIssues = new ArrayList<Issue>();
			List<IssueLink> jiraIssueLinks = issueLinkManager.getOutwardLinks(issue.getId());
			for (IssueLink iLink : jiraIssueLinks){
				if(legalLinks.contains(iLink.getIssueLinkType().getName())) {
					legalLinkedIssues.add(iLink.getDestinationObject());
				}
			}
			log.debug("Epic's progress - legal links = "+legalLinkedIssues.size());
			
			// Null destinations stay in this list, so a list of only nulls still skips the epic's
			// own progress and yields 0.
			if(legalLinkedIssues.size() > 0) {
				double percent = 0.00, weightage = 0.00;
				for(Issue linkedIssue: legalLinkedIssues) {
					if(linkedIssue != null) {
						Collection<Issue> subTasks = linkedIssue.getSubTaskObjects();
						log.debug("Epic's progress - legal link - subtasks = "+subTasks.size());
						
						// A linked issue with sub-tasks adds its sub-task average times its own
						// weight, ignoring its own progress field and resolution; e.g. average 50
						// at weight 2 adds 100 to percent and 2 to weightage.
						if(subTasks != null && subTasks.size() > 0) {
							double wtg = getWeightageFieldValue(linkedIssue, weiField, defaultWeightage, isEqualWeightage);
							
							double subProgress = getSubTasksProgress(subTasks, proField, isDefaultProgress, weiField, isEqualWeightage, defaultWeightage);
							
							percent += (subProgress * wtg);
							weightage += wtg;
							
						} else {
							double wtg = getWeightageFieldValue(linkedIssue, weiField, defaultWeightage, isEqualWeightage);
							percent += getProgressFieldValue(linkedIssue, proField, wtg, isDefaultProgress);
							weightage += wtg;
						}
					}
				}
				linkProgress = weightage > 0 ? (Math.round((percent/weightage) * 100.00)/100.00) : 0.00; 
				
			} else {
				linkProgress = getProgressFieldValue(issue, proField, 1.0, isDefaultProgress);
			}
		}
		return linkProgress;
	}
	
	/**
	 * Weighted average over the non-null sub-tasks, rounded to two decimals by
	 * Math.round(x*100)/100; e.g. 100, 0, 0 at equal weight give 33.333…, returned as 33.33. A
	 * total weight of 0 returns 0.
	 */
	private double getSubTasksProgress(Collection<Issue> subTasks, CustomField proField, boolean isDefaultProgress, 
			CustomField weiField, boolean isEqualWeightage, double defaultWeightage) {
		
		double subPercent = 0.00, subWeightage = 0.00;
		for(Issue subTask : subTasks) {
			if(subTask != null) {
				double wtg = getWeightageFieldValue(subTask, weiField, defaultWeightage, isEqualWeightage);
				
				subPercent += getProgressFieldValue(subTask, proField, wtg, isDefaultProgress);
				subWeightage += wtg;
			}
		}
		return subWeightage > 0 ? (Math.round((subPercent/subWeightage) * 100.00)/100.00) : 0.00;
	}
	
	/**
	 * Parses settings as for epics, but handles only mode 3 (the issue alone) and mode 1 (average
	 * of sub-tasks, or the issue itself when it has none); any other mode, including 2, returns 0.
	 */
	private double calculateIssueProgress(Issue issue, JSONObject nonEpicSetting) {
		double linkProgress = 0.00;

		int setting = 1;
		boolean isDefaultProgress = true;
		Long progressFieldId = 0L;
		boolean isEqualWeightage = true;
		Long weightageFieldId = 0L;
		int defaultWeightage = 0;
		try {
			setting				= nonEpicSetting != null && nonEpicSetting.has("setting")? nonEpicSetting.getInt("setting") : 1;
			isDefaultProgress = nonEpicSetting != null && nonEpicSetting.has("isDefaultProgress")? nonEpicSetting.getBoolean("isDefaultProgress") : true;
			progressFieldId 	= nonEpicSetting != null && nonEpicSetting.has("progress")? nonEpicSetting.getLong("progress") : 0L;
			isEqualWeightage 	= nonEpicSetting != null && nonEpicSetting.has("isEqualWeightage")? nonEpicSetting.getBoolean("isEqualWeightage") : true;
			weightageFieldId	= nonEpicSetting != null && nonEpicSetting.has("weightage")? nonEpicSetting.getLong("weightage") : 0L;
			defaultWeightage 	= nonEpicSetting != null && nonEpicSetting.has("defaultWeightage")? nonEpicSetting.getInt("defaultWeightage") : 0;
			
		} catch (JSONException e) {
			//Ignore
		}
		
		CustomField proField = null, weiField = null;
		if(!isDefaultProgress)
			proField = customFieldManager.getCustomFieldObject(progressFieldId);
		
		if(!isEqualWeightage)
			weiField = customFieldManager.getCustomFieldObject(weightageFieldId);
		
		if(setting == 3) { //self only
			linkProgress = getProgressFieldValue(issue, proField, 1.0, isDefaultProgress);
			
		} else if (setting == 1) { //wrt linked sub-tasks
			Collection<Issue> subTasks = issue.getSubTaskObjects();
			log.debug("Issue progress - subtasks = "+subTasks.size());
			
			if(subTasks != null && subTasks.size() > 0) {
				linkProgress = getSubTasksProgress(subTasks, proField, isDefaultProgress, weiField, isEqualWeightage, defaultWeightage);
	
			} else {
				linkProgress = getProgressFieldValue(issue, proField, 1.0, isDefaultProgress);
			}
		}
		return linkProgress;
	}
	
	/**
	 * Converts one of four time-tracking system fields to a double by field id; any other id, a
	 * null value or a non-numeric string form gives 0. Example for work ratio: 3600 spent against
	 * 7200 estimated gives 50.0.
	 */
	public double getSystemFieldValue(Issue issue, Field field) {
		double value = 0.00;
		String fieldId = field.getId();
		Object valObject = null;
		if(fieldId.equals("timespent")) {
			valObject = issue.getTimeSpent();
		} else if(fieldId.equals("timeoriginalestimate")) {
			valObject = issue.getOriginalEstimate();
		} else if(fieldId.equals("workratio")) {
			Object timeSpentObject = issue.getTimeSpent();
			Object originalEstimateObject = issue.getOriginalEstimate();
			if (NumberUtils.isNumber(String.valueOf(timeSpentObject)) && NumberUtils.isNumber(String.valueOf(originalEstimateObject))) {
				double timeSpent = NumberUtils.toDouble(String.valueOf(timeSpentObject));
				double originalEstimate = NumberUtils.toDouble(String.valueOf(originalEstimateObject));
				// A zero estimate yields Infinity or NaN here, and NumberUtils.isNumber rejects
				// their string forms, so the method then returns 0.
				valObject = (timeSpent / originalEstimate) * 100;
			}
		} else if(fieldId.equals("timeestimate")) {
			valObject = issue.getEstimate();
		}
		if(valObject != null && NumberUtils.isNumber(String.valueOf(valObject)))
			value = NumberUtils.toDouble(String.valueOf(valObject));
		return value;
	}
	
	/**
	 * Maps a value's toString to a rating from 1 to 5 by exact match against five fixed strings;
	 * null or any other string gives 0.
	 */
	public double getSatisfactionFieldValue(Object proVal) {
		double value = 0.00;
		if(proVal != null) {
			switch (proVal.toString()) {
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d29c0" : return 1;
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d2f19" : return 2;
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3472" : return 3;
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d39cb" : return 4;
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3f24" : return 5;
			}
		}
		return value;
	}
}
