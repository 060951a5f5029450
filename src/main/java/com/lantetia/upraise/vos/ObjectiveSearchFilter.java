/*
 * Holds the criteria for an objective search: lists of owners, labels, statuses, teams, cycles and
 * types, several from/to date ranges, progress and confidence-score ranges, each paired with a
 * condition value whose default is set where the field is declared. The convenience constructor
 * turns CSV request parameters into these arrays, while JAXB and Jackson fill the rest through
 * fields and setters. The isSet* methods decide from the view name and the selected column ids
 * which optional data a search should load. Methods ending in Csv and Formatted turn arrays and
 * dates back into strings and are marked JsonIgnore, so Jackson skips them.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.objectives.OkrColumnsEnum;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;

import java.util.Arrays;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

/**
 * JAXB binds fields directly rather than through getters, and ignoreUnknown lets JSON carrying
 * extra properties still deserialize instead of failing.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectiveSearchFilter extends Filter {
	
	/**
	 * Set by the convenience constructor or the setter; no method shown here reads it apart from
	 * its getter.
	 */
	private String loggedInUser;	
	private String[] owners;
	/**
	 * Each condition field goes with the array or range declared just above it; these defaults
	 * apply whenever a request leaves the condition out.
	 */
	private String ownerCondition = "custom";
	private String[] creators;
	private String creatorCondition = "custom";
	private String[] modifiers;
	private String modifierCondition = "custom";
	private String[] labels;
	private String labelCondition = "oneof";
	/**
	 * JsonProperty on a private field makes Jackson bind the field itself, even where a getter or
	 * setter is named differently or missing.
	 */
	@JsonProperty
	private String[] teamLevels;
	private DateTime fromStartDate;	
	private DateTime toStartDate;
	private String startDateCondition = "between";
	@JsonProperty
	private DateTime fromDate;
	@JsonProperty
	private DateTime toDate;
	@JsonProperty
	private String dueDateCondition = "between";
	private DateTime fromCreatedDate;	
	private DateTime toCreatedDate;
	private String createdDateCondition = "between";
	private DateTime fromModifiedDate;	
	private DateTime toModifiedDate;
	private String modifiedDateCondition = "between";
	private DateTime fromPunchInDate;	
	private DateTime toPunchInDate;
	private String punchInDateCondition = "between";
	private String[] statuses;
	private String statusCondition = "oneof";
	/**
	 * Filled from a CSV of ids in the convenience constructor; getObjectiveCycleIdsCsv renders it
	 * back.
	 */
	private long[] objectiveCycleId;
	/**
	 * Unlike the other conditions this one is an int, with -1 as its default.
	 */
	private int cycleCondition = -1;
	// splits on commas that are not inside double quotes
	private String regEx = ",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))";
	@JsonProperty
	private String teamCondition = "custom";
	@JsonProperty
	private long[] teamIds;
	@JsonProperty
	private long[] ownerTeamIds;
	@JsonProperty
	private int[] confidenceStatuses;
	private int[] types;
	private long[] excludedObjectives;
	//If applyStatusFilter is true then filter out objectives based on children objective status. otherwise not filter the objectives
	private boolean applyStatusFilter = false;
	//If transformLighterObject is true then trasform objective to lighter objective
	private boolean transformLighterObject = false;
	//view which view we are trying to load Objectives.
	private String view = "list";//default list view
	/**
	 * Set by the convenience constructor; its values are not interpreted anywhere in this class.
	 */
	private int pageType = 0;
	private boolean loggedInUserObjectives = false;
	public boolean useOldAPI = false;
	/**
	 * Selected column ids, compared against OkrColumnsEnum ids by the isSet* methods; null and
	 * empty are treated differently by isSetConfStatus.
	 */
	private int[] columns;
	
	/**
	 * Public field that also has a getter and setter, so it can be set either way.
	 */
	public boolean searchFromRestApi = false;
	
	@JsonProperty
	private Double progressMin;
	@JsonProperty
	private Double progressMax;
	@JsonProperty
	private String progressCondition = "eq";
	
	@JsonProperty
	private Double confScoreMin;
	@JsonProperty
	private Double confScoreMax;
	@JsonProperty
	private String confScoreCondition = "eq";
	
	@JsonProperty
	private String[] objLevelsWithTeamType;
	private boolean objWithoutTeamType = false;
	
	/**
	 * Not read from or written to JSON; isSetConfStatus checks whether its view is thumbnail.
	 */
	@JsonIgnore
	private ObjectiveSearchFilter viewFilter;
	
	private String[] selectedFilters;
	private boolean visible;
	
	private int[] units;
	/**
	 * Kept out of JSON, so it can only be set through the setter in code.
	 */
	@JsonIgnore
	private boolean checkUnit = false;

	/**
	 * No-arg constructor needed by JAXB and Jackson to build the object before filling fields.
	 */
	public ObjectiveSearchFilter() {
		super();
	}
	
	/**
	 * String lists are split with regEx, while team ids, cycle ids and types go through Util with
	 * a plain comma separator, so only the string lists honour quoted commas. A blank or null CSV
	 * leaves its array null, not empty.
	 */
	public ObjectiveSearchFilter(String loggedInUser, String searchBy,
			Integer page, Integer startAt, Integer pageSize, String sortBy,
			String sortOrder, String ownersCsv, String labelsCsv, String teamLevelsCsv,
			String teamIdsCsv, DateTime fromDate, DateTime toDate,
			String statusesCsv, String objectiveCycleIds,String typesStr, String view, int pageType) {
		// Search text, paging and sorting go to Filter; only the objective-specific values are
		// kept here.
		super(searchBy, page, startAt, pageSize, sortBy, sortOrder);
		this.loggedInUser = loggedInUser;
		if (StringUtils.isNotBlank(ownersCsv)) {
			// For example a,"b,c",d splits into a, "b,c" and d: the lookahead accepts a comma only
			// when an even number of quotes follows it, and the quote marks stay in the values.
			this.owners = ownersCsv.split(this.regEx);
		}
		if (StringUtils.isNotBlank(labelsCsv)) {
			this.labels = labelsCsv.split(this.regEx);
		}
		if (StringUtils.isNotBlank(teamLevelsCsv)) {
			this.teamLevels = teamLevelsCsv.split(this.regEx);
		}
		if (StringUtils.isNotBlank(statusesCsv)) {
			this.statuses = statusesCsv.split(this.regEx);
		}
		if (StringUtils.isNotBlank(teamIdsCsv)) {
			this.teamIds = Util.splitToLong(teamIdsCsv,",");
		}
		if (StringUtils.isNotBlank(objectiveCycleIds)) {
			this.objectiveCycleId = Util.splitToLong(objectiveCycleIds,",");
		}
		if(StringUtils.isNotBlank(typesStr)) {
			this.types = Util.splitToInt(typesStr,",");
		}
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.view = view;
		this.pageType = pageType;
	}

	public String getLoggedInUser() {
		return loggedInUser;
	}

	public void setLoggedInUser(String loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

	public String[] getOwners() {
		return owners;
	}

	public void setOwners(String[] owners) {
		this.owners = owners;
	}

	public String[] getLabels() {
		return labels;
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	public String[] getTeamLevels() {
		return teamLevels;
	}

	public void setTeamLevels(String[] teamLevels) {
		this.teamLevels = teamLevels;
	}

	public DateTime getFromDate() {
		return this.fromDate;
	}

	public void setFromDate(DateTime fromDate) {
		this.fromDate = fromDate;
	}

	public DateTime getToDate() {
		return this.toDate;
	}
	
	@JsonIgnore
	public String getToDateFormatted() {
		if(toDate != null)
			return DateFormatter.formatWithoutTz(toDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}
	
	@JsonIgnore
	public String getFromDateFormatted() {
		if(fromDate != null)
			return DateFormatter.formatWithoutTz(fromDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}

	public void setToDate(DateTime toDate) {
		this.toDate = toDate;
	}

	public String[] getStatuses() {
		return statuses;
	}

	public void setStatuses(String[] statuses) {
		this.statuses = statuses;
	}
	
	@JsonIgnore
	public boolean isStatusSelected(String status) {
		if(statuses != null)
			return Arrays.asList(statuses).contains(status);
		return false;
	}

	public long[] getObjectiveCycleId() {
		return objectiveCycleId;
	}

	public void setObjectiveCycleId(long[] objectiveCycleId) {
		this.objectiveCycleId = objectiveCycleId;
	}
	
	public int[] getTypes() {
		return types;
	}
	@JsonIgnore
	public String getTypesCsv(){
		return Util.arrayToCsv(ArrayUtils.toObject(this.types));
	}

	public void setTypes(int[] types) {
		this.types = types;
	}

	/**
	 * Lists only owners, statuses, labels, team levels, the due date range and cycle ids; the
	 * other criteria do not appear.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Null string arrays print as empty text through getStringfromArray, while a null cycle
		// array prints as null through Arrays.toString.
		sb.append("owners = " + getStringfromArray(this.owners))
				.append("\nstatuses = " + getStringfromArray(this.statuses))
				.append("\nlabels = " + getStringfromArray(this.labels))
				.append("\nteamLevels = " + getStringfromArray(this.teamLevels))
				.append("\nfrom = " + this.fromDate).append(
						"\ntoDate = " + this.toDate).append(
								"\nobjectiveCycleId = " + Arrays.toString(this.objectiveCycleId));

		return sb.toString();
	}
	
	@JsonIgnore
	public String getStringfromArray(String[] arr) {
		if(arr == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			sb.append(arr[i]);
			// Skipping the separator after the last element avoids a trailing comma.
			if (i < arr.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	public long[] getTeamIds() {
		return teamIds;
	}
	
	@JsonIgnore
	public String getTeamIdsCsv() {			
		return Util.arrayToCsv(ArrayUtils.toObject(this.teamIds));
	}
	@JsonIgnore
	public String getObjectiveCycleIdsCsv(){
		return Util.arrayToCsv(ArrayUtils.toObject(this.objectiveCycleId));
	}

	public void setTeamIds(long[] teamIds) {
		this.teamIds = teamIds;
	}

	public long[] getExcludedObjectives() {
		return excludedObjectives;
	}

	public void setExcludedObjectives(long[] excludedObjectives) {
		this.excludedObjectives = excludedObjectives;
	}

	public boolean isTransformLighterObject() {
		return transformLighterObject;
	}

	public void setTransformLighterObject(boolean transformLighterObject) {
		this.transformLighterObject = transformLighterObject;
	}

	public boolean isApplyStatusFilter() {
		return applyStatusFilter;
	}

	public void setApplyStatusFilter(boolean applyStatusFilter) {
		this.applyStatusFilter = applyStatusFilter;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	public boolean isLoggedInUserObjectives() {
		return loggedInUserObjectives;
	}

	public void setLoggedInUserObjectives(boolean loggedInUserObjectives) {
		this.loggedInUserObjectives = loggedInUserObjectives;
	}
	@JsonIgnore
	public boolean isSetOwnerTeams() {
		if(columns != null && columns.length > 0){
			for(int i : columns){
				if(OkrColumnsEnum.OWNER_TEAMS_COLUMN.getId() == i){
					return true;
				}
			}
		}
		return false;
	}
	@JsonIgnore
	public boolean isSetDescription() {
		if(columns != null && columns.length > 0){
			for(int i : columns){
				if(OkrColumnsEnum.DESCRIPTION_COLUMN.getId() == i){
					return true;
				}
			}
		}
		return false;
	}
	@JsonIgnore
	public boolean isSetGradeRemarks() {
		if(columns != null && columns.length > 0){
			for(int i : columns){
				if(OkrColumnsEnum.GRADE_REMARKS_COLUMN.getId() == i){
					return true;
				}
			}
		}
		return false;
	}
	@JsonIgnore
	public boolean isSetLatestComment() {
		if(columns != null && columns.length > 0){
			for(int i : columns){
				if(OkrColumnsEnum.LATEST_COMMENT_COLUMN.getId() == i){
					return true;
				}
			}
		}
		return false;
	}
	@JsonIgnore
	public boolean isSetConfStatus() {
		if("thumbnail".equals(view) || "past".equals(view) || "active".equals(view)
				|| "scheduled".equals(view) || "dashboard_list".equals(view)
				|| (viewFilter != null && "thumbnail".equals(viewFilter.getView()))) {
			return true;
		}else if(columns != null && columns.length > 0){
			for(int i : columns){
				if(OkrColumnsEnum.CONFIDENCE_STATUS_COLUMN.getId() == i){
					return true;
				}else if(OkrColumnsEnum.PROGRESS_COLUMN.getId() == i) {
					return true;
				}
			}
		}else if("list".equals(view) && columns == null) {
			return true;
		}
		return false;
	}
	@JsonIgnore
	public boolean isSetParentObjectives() {
		if("past".equals(view) || "active".equals(view) || "scheduled".equals(view)) {
			return true;
		}else if(columns != null && columns.length > 0){
			for(int i : columns){
				if(OkrColumnsEnum.CONTRIBUTE_TO_OBJ_ID_COLUMN.getId() == i){
					return true;
				}else if(OkrColumnsEnum.CONTRIBUTE_TO_OBJ_COLUMN.getId() == i){
					return true;
				}
			}
		}
		return false;
	}
	
	public int[] getColumns() {
		return columns;
	}
	@JsonIgnore
	public String getColumnsCsv() {			
		return Util.arrayToCsv(ArrayUtils.toObject(this.columns));
	}

	public void setColumns(int[] columns) {
		this.columns = columns;
	}

	public long[] getOwnerTeamIds() {
		return ownerTeamIds;
	}
	
	@JsonIgnore
	public String getOwnerTeamIdsCsv() {			
		return Util.arrayToCsv(ArrayUtils.toObject(this.ownerTeamIds));
	}

	public void setOwnerTeamIds(long[] ownerTeamIds) {
		this.ownerTeamIds = ownerTeamIds;
	}
	
	public DateTime getFromStartDate() {
		return fromStartDate;
	}
	@JsonIgnore
	public String getFromStartDateFormatted() {
		if(fromStartDate != null)
			return DateFormatter.formatWithoutTz(fromStartDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}
	public void setFromStartDate(DateTime fromStartDate) {
		this.fromStartDate = fromStartDate;
	}

	public DateTime getToStartDate() {
		return toStartDate;
	}
	@JsonIgnore
	public String getToStartDateFormatted() {
		if(toStartDate != null)
			return DateFormatter.formatWithoutTz(toStartDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}

	public void setToStartDate(DateTime toStartDate) {
		this.toStartDate = toStartDate;
	}

	public String getStartDateCondition() {
		return startDateCondition;
	}

	public void setStartDateCondition(String startDateCondition) {
		this.startDateCondition = startDateCondition;
	}

	public String getDueDateCondition() {
		return dueDateCondition;
	}

	public void setDueDateCondition(String dueDateCondition) {
		this.dueDateCondition = dueDateCondition;
	}

	public DateTime getFromCreatedDate() {
		return fromCreatedDate;
	}
	@JsonIgnore
	public String getFromCreatedDateFormatted() {
		if(fromCreatedDate != null)
			return DateFormatter.formatWithoutTz(fromCreatedDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}

	public void setFromCreatedDate(DateTime fromCreatedDate) {
		this.fromCreatedDate = fromCreatedDate;
	}

	public DateTime getToCreatedDate() {
		return toCreatedDate;
	}
	@JsonIgnore
	public String getToCreatedDateFormatted() {
		if(toCreatedDate != null)
			return DateFormatter.formatWithoutTz(toCreatedDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}

	public void setToCreatedDate(DateTime toCreatedDate) {
		this.toCreatedDate = toCreatedDate;
	}

	public String getCreatedDateCondition() {
		return createdDateCondition;
	}

	public void setCreatedDateCondition(String createdDateCondition) {
		this.createdDateCondition = createdDateCondition;
	}

	public DateTime getFromModifiedDate() {
		return fromModifiedDate;
	}
	@JsonIgnore
	public String getFromModifiedDateFormatted() {
		if(fromModifiedDate != null)
			return DateFormatter.formatWithoutTz(fromModifiedDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}

	public void setFromModifiedDate(DateTime fromModifiedDate) {
		this.fromModifiedDate = fromModifiedDate;
	}

	public DateTime getToModifiedDate() {
		return toModifiedDate;
	}
	@JsonIgnore
	public String getToModifiedDateFormatted() {
		if(toModifiedDate != null)
			return DateFormatter.formatWithoutTz(toModifiedDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}

	public void setToModifiedDate(DateTime toModifiedDate) {
		this.toModifiedDate = toModifiedDate;
	}

	public String getModifiedDateCondition() {
		return modifiedDateCondition;
	}

	public void setModifiedDateCondition(String modifiedDateCondition) {
		this.modifiedDateCondition = modifiedDateCondition;
	}

	public DateTime getFromPunchInDate() {
		return fromPunchInDate;
	}
	@JsonIgnore
	public String getFromPunchInDateFormatted() {
		if(fromPunchInDate != null)
			return DateFormatter.formatWithoutTz(fromPunchInDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}

	public void setFromPunchInDate(DateTime fromPunchInDate) {
		this.fromPunchInDate = fromPunchInDate;
	}

	public DateTime getToPunchInDate() {
		return toPunchInDate;
	}
	@JsonIgnore
	public String getToPunchInDateFormatted() {
		if(toPunchInDate != null)
			return DateFormatter.formatWithoutTz(toPunchInDate.toDate(),
					"dd/MMM/yyyy");
		return "";
	}

	public void setToPunchInDate(DateTime toPunchInDate) {
		this.toPunchInDate = toPunchInDate;
	}

	public String getPunchInDateCondition() {
		return punchInDateCondition;
	}

	public void setPunchInDateCondition(String punchInDateCondition) {
		this.punchInDateCondition = punchInDateCondition;
	}

	public String[] getCreators() {
		return creators;
	}

	public void setCreators(String[] creators) {
		this.creators = creators;
	}

	public String[] getModifiers() {
		return modifiers;
	}

	public void setModifiers(String[] modifiers) {
		this.modifiers = modifiers;
	}
	
	public Double getProgressMin() {
		return progressMin;
	}

	public void setProgressMin(Double progressMin) {
		this.progressMin = progressMin;
	}

	public Double getProgressMax() {
		return progressMax;
	}

	public void setProgressMax(Double progressMax) {
		this.progressMax = progressMax;
	}

	public String getProgressCondition() {
		return progressCondition;
	}

	public void setProgressCondition(String progressCondition) {
		this.progressCondition = progressCondition;
	}

	public int getCycleCondition() {
		return cycleCondition;
	}

	public void setCycleCondition(int cycleCondition) {
		this.cycleCondition = cycleCondition;
	}

	public String getOwnerCondition() {
		return ownerCondition;
	}

	public void setOwnerCondition(String ownerCondition) {
		this.ownerCondition = ownerCondition;
	}

	public String getLabelCondition() {
		return labelCondition;
	}

	public void setLabelCondition(String labelCondition) {
		this.labelCondition = labelCondition;
	}

	public String getStatusCondition() {
		return statusCondition;
	}

	public void setStatusCondition(String statusCondition) {
		this.statusCondition = statusCondition;
	}

	public String getCreatorCondition() {
		return creatorCondition;
	}

	public void setCreatorCondition(String creatorCondition) {
		this.creatorCondition = creatorCondition;
	}

	public String getModifierCondition() {
		return modifierCondition;
	}

	public void setModifierCondition(String modifierCondition) {
		this.modifierCondition = modifierCondition;
	}
	
	@JsonIgnore
	public boolean isSetGrades() {
		if("thumbnail".equals(view) || "past".equals(view)) {
			return true;
		}else if(columns != null && columns.length > 0){
			for(int i : columns){
				if(OkrColumnsEnum.GRADES_COLUMN.getId() == i){
					return true;
				}
			}
		}
		return false;
	}
	
	public String[] getObjLevelsWithTeamType() {
		return objLevelsWithTeamType;
	}

	public void setObjLevelsWithTeamType(String[] objLevelsWithTeamType) {
		this.objLevelsWithTeamType = objLevelsWithTeamType;
	}

	public boolean isObjWithoutTeamType() {
		return objWithoutTeamType;
	}

	public void setObjWithoutTeamType(boolean objWithoutTeamType) {
		this.objWithoutTeamType = objWithoutTeamType;
	}
	
	public int[] getConfidenceStatuses() {
		return confidenceStatuses;
	}

	/**
	 * The parameter name differs from the field, but it replaces the whole array.
	 */
	public void setConfidenceStatuses(int[] confidenceStatus) {
		this.confidenceStatuses = confidenceStatus;
	}

	public String getTeamCondition() {
		return teamCondition;
	}

	public void setTeamCondition(String teamCondition) {
		this.teamCondition = teamCondition;
	}

	/**
	 * The nested filter whose view isSetConfStatus consults; it is never filled from JSON because
	 * the field is JsonIgnore.
	 */
	public ObjectiveSearchFilter getViewFilter() {
		return viewFilter;
	}

	public void setViewFilter(ObjectiveSearchFilter viewFilter) {
		this.viewFilter = viewFilter;
	}

	public String[] getSelectedFilters() {
		return selectedFilters;
	}

	public void setSelectedFilters(String[] selectedFilters) {
		this.selectedFilters = selectedFilters;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	

	public int[] getUnits() {
		return units;
	}

	public void setUnits(int[] units) {
		this.units = units;
	}

	public boolean isCheckUnit() {
		return checkUnit;
	}

	public void setCheckUnit(boolean checkUnit) {
		this.checkUnit = checkUnit;
	}

	public Double getConfScoreMin() {
		return confScoreMin;
	}

	public void setConfScoreMin(Double confScoreMin) {
		this.confScoreMin = confScoreMin;
	}

	public Double getConfScoreMax() {
		return confScoreMax;
	}

	public void setConfScoreMax(Double confScoreMax) {
		this.confScoreMax = confScoreMax;
	}

	public String getConfScoreCondition() {
		return confScoreCondition;
	}

	public void setConfScoreCondition(String confScoreCondition) {
		this.confScoreCondition = confScoreCondition;
	}

	/**
	 * Reads the public field of the same name.
	 */
	public boolean isSearchFromRestApi() {
		return searchFromRestApi;
	}

	public void setSearchFromRestApi(boolean searchFromRestApi) {
		this.searchFromRestApi = searchFromRestApi;
	}
	
}
