package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKRProgressConfig;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.KRSearchResult;
import com.lantetia.upraise.vos.KeyResultFilter;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {
	private final static Logger log = LoggerFactory.getLogger(URObjectiveAction.class);
	private final ObjectiveService objectiveService;
	private final LabelService labelService;
	private final UserService userService;
	private final LicenseChecker licenseChecker;
	private final I18nResolver i18n;
	private final TeamService teamService;
	private final SettingsService settingsService;
	private final ObjectiveHelper helper;
	private Objective objective;
	private ObjectiveSearchFilter filter;

	private final FieldManager fieldManager;

	private Boolean isAddObj;
	private boolean isChangeType = false;
	private String alignmentAction;
	private int parentObjType;
	
	@RequiresXsrfCheck
	public String doDeleteKrProgressConfig() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		Map<String, String> fieldErrors = new HashMap<String, String>();
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
			return null;
		String itemIdStr = getHttpRequest().getParameter("itemId");
		String okrIdStr = getHttpRequest().getParameter("okrId");
		String actionPageStr = getHttpRequest().getParameter("actionPage");
		String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
		ApplicationUser loggedInUser = getLoggedInUser();
		try {
			long objectiveId = NumberUtils.toLong(objectiveIdStr);
			Long okrId = null;
			if (!StringUtils.isBlank(okrIdStr))
				okrId = NumberUtils.toLong(okrIdStr);
			Long itemId = null;
			if (!StringUtils.isBlank(itemIdStr))
				itemId = NumberUtils.toLong(itemIdStr);
			Integer actionPage = -1;
			if (!StringUtils.isBlank(actionPageStr))
				actionPage = NumberUtils.toInt(actionPageStr);
			ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(okrId);
			if (itemId != null) {
				ObjectiveKRProgressConfig okrprogConfig = objectiveService.retrieveObjectiveKRProgressConfig(itemId);
				okrprogConfig.setObjectiveKeyResult(okr);
				objectiveService.deleteObjectiveKRProgressConfig(okrprogConfig);
				okr.setProgressCalMode(2);
				okr.setProgressCalFormula("");
				okr = objectiveService.updateObjectiveKeyResult(okr);
			}
			if (actionPage.equals(3)) {
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			} else if (actionPage.equals(10))
				result = createKRDetailsPageHtml(loggedInUser, result, okr);
			result.put("successMessage", i18n.getText("upraise.okr.progress.config.deleted.successfully"));
			result.put("status", "success");
		} catch (Throwable e) {
			log.error(i18n.getText("upraise.failed.to.delete.okr.progress.config"), e);
			errors.put(i18n.getText("upraise.failed.to.delete.okr.progress.config"));
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		if (fieldErrors.size() > 0) {
			result.put("errors", (Object) fieldErrors);
			getHttpResponse().setStatus(400);
		}
		if (errors.length() > 0) {
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	@SuppressWarnings("deprecation")
	public String doGetField() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		try {
			String id = getHttpRequest().getParameter("id");
			Field field = fieldManager.getField(id);
			if (field != null) {
				JSONObject json = new JSONObject();
				json.put("text", field.getName());
				json.put("id", field.getId());
				result.put("data", json);
			}
		} catch (Exception e) {
			result.put("stackTrace", Util.getStackTraceString(e));
			log.error("Error while retrieving field");
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	private Map<String, List<Objective>> getByStatus(List<Objective> objectives) {
		Map<String, List<Objective>> objMap = new HashMap<String, List<Objective>>();
		List<Objective> readyObj = new ArrayList<Objective>();
		List<Objective> inProgressObj = new ArrayList<Objective>();
		List<Objective> openObj = new ArrayList<Objective>();
		List<Objective> completeObj = new ArrayList<Objective>();
		List<Objective> defferObj = new ArrayList<Objective>();
		List<Objective> readyForGradingObj = new ArrayList<Objective>();
		List<Objective> carriedForwardObj = new ArrayList<Objective>();
		List<Objective> readyToCloseObj = new ArrayList<Objective>();
		for (Objective companyObjective : objectives)
			switch (companyObjective.getStatus()) {
			case 0:
				readyObj.add(companyObjective);
				break;
			case 1:
				inProgressObj.add(companyObjective);
				break;
			case 2:
				openObj.add(companyObjective);
				break;
			case 3:
				completeObj.add(companyObjective);
				break;
			case 4:
				defferObj.add(companyObjective);
				break;
			case 5:
				readyForGradingObj.add(companyObjective);
				break;
			case 6:
				carriedForwardObj.add(companyObjective);
				break;
			case 7:
				readyToCloseObj.add(companyObjective);
				break;
			}
		objMap.put("readyObj", readyObj);
		objMap.put("inProgressObj", inProgressObj);
		objMap.put("openObj", openObj);
		objMap.put("completeObj", completeObj);
		objMap.put("defferObj", defferObj);
		objMap.put("readyForGradingObj", readyForGradingObj);
		objMap.put("readyToCloseObj", readyToCloseObj);
		objMap.put("carriedForwardObj", carriedForwardObj);
		return objMap;
	}

	public String doGetSelectedLevel() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();
		try {
			int level = NumberUtils.toInt(getHttpRequest().getParameter("level"));
			long teamId = NumberUtils.toLong(getHttpRequest().getParameter("teamId"));
			long teamType = NumberUtils.toLong(getHttpRequest().getParameter("teamType"));
			boolean isAddObj = Boolean.valueOf(getHttpRequest().getParameter("isAddObj"));

			if (level == 1) {
				result.put("id", 1);
				result.put("text", settingsService.get("OKR_TYPE_COMPANY_NAME"));
			} else if (level == 2) {
				result.put("id", 2);
				result.put("text", settingsService.get("OKR_TYPE_TEAM_NAME"));
				if (isTeamTypeAsObjLevelEnabled()) {
					Label label = labelService.findById(teamType);
					if (label != null)
						if (label.getType().intValue() == 1)
							if (!isAddObj || labelService.isTeamLevelUsed(label.getId(),
							        isAddObj)) {
								result.put("text", label.getName());
								result.put("teamType", label.getId());
							}
					Team team = teamService.getByIdLighter(teamId);
					if (team != null && team.getLevel() != null)
						if (!isAddObj || team.getIsActive()) {
							result.put("text", team.getLevel().getName());
							result.put("teamType", team.getLevel().getId());
						}
					if (!result.has("teamType") && !teamService.isTeamWithoutTypePresent(isAddObj)) {
						List<Label> teamTypes = labelService.getTeamLevelsInUse(isAddObj);
						if (teamTypes != null && teamTypes.size() > 0) {
							Label first = teamTypes.get(0);
							result.put("text", first.getName());
							result.put("teamType", first.getId());
						}
					}
				}
			} else if (level == 3) {
				result.put("id", 3);
				result.put("text", settingsService.get("OKR_TYPE_INDIVIDUAL_NAME"));
			}
		} catch (Exception e) {
			log.error("Error in doGetSelectedLevel", e);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	public String doGetObjectiveLevels() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONArray results = new JSONArray();
		try {
			String query = getHttpRequest().getParameter("query");
			query = StringUtils.isBlank(query) ? "" : query;
			boolean isAddObj = Boolean.valueOf(getHttpRequest().getParameter("isAddObj"));
			int parentObjType = NumberUtils.toInt(getHttpRequest().getParameter("parentObjType"));
			String alignmentAction = getHttpRequest().getParameter("alignmentAction");
			boolean isChangeType = Boolean.valueOf(getHttpRequest().getParameter("isChangeType"));
			int excludeLevel = NumberUtils.toInt(getHttpRequest().getParameter("excludeLevel"));
			boolean showCompanyLevel = true;
			boolean showTeamLevel = true;
			boolean showIndividualLevel = true;
			if (isAddObj) {
				ApplicationUser loggedInUser = getLoggedInUser();
				User user = userService.findByUsername(null, loggedInUser.getKey());
				showCompanyLevel = isOkrTypeCompanyEnabled()
				        && OkrPermission.hasCreateCompanyObjective(user);
				showTeamLevel = isOkrTypeTeamEnabled()
				        && OkrPermission.hasCreateTeamObjective(user);
				showIndividualLevel = isOkrTypeIndividualEnabled()
				        && OkrPermission.hasCreateIndividualObjective(user);
				if ("contributesTo".equalsIgnoreCase(alignmentAction)) {
					if (parentObjType == 1) {
						showTeamLevel = false;
						showIndividualLevel = false;
					} else if (parentObjType == 2)
						showIndividualLevel = false;
				} else if ("dependsOn".equalsIgnoreCase(alignmentAction))
					if (parentObjType == 3) {
						showTeamLevel = false;
						showCompanyLevel = false;
					} else if (parentObjType == 2)
						showCompanyLevel = false;

			} else {
				setOkrTypeCompanyPresent(objectiveService.totalObjectives(1) > 0);
				setOkrTypeTeamPresent(objectiveService.totalObjectives(2) > 0);
				setOkrTypeIndividualPresent(objectiveService.totalObjectives(3) > 0);

				showCompanyLevel = isOkrTypeCompanyEnabled() || isOkrTypeCompanyPresent();
				showTeamLevel = isOkrTypeTeamEnabled() || isOkrTypeTeamPresent();
				showIndividualLevel = isOkrTypeIndividualEnabled() || isOkrTypeIndividualPresent();
				if ("contributesTo".equalsIgnoreCase(alignmentAction)) {
					if (parentObjType == 1) {
						showCompanyLevel = true;
						showTeamLevel = false;
						showIndividualLevel = false;
					} else if (parentObjType == 2) {
						showCompanyLevel = true;
						showTeamLevel = true;
						showIndividualLevel = false;
					} else if (parentObjType == 3) {
						showTeamLevel = true;
						showIndividualLevel = true;
						showCompanyLevel = true;
					}
				} else if ("dependsOn".equalsIgnoreCase(alignmentAction)) {
					if (parentObjType == 3) {
						showTeamLevel = false;
						showIndividualLevel = true;
						showCompanyLevel = false;
					} else if (parentObjType == 2) {
						showTeamLevel = true;
						showIndividualLevel = true;
						showCompanyLevel = false;
					} else if (parentObjType == 1) {
						showTeamLevel = true;
						showIndividualLevel = true;
						showCompanyLevel = true;
					}
				}
			}
			if (showCompanyLevel) {
				if (getOkrTypeCompanyName().toLowerCase().contains(query.toLowerCase())) {
					if (1 != excludeLevel) {
						JSONObject obj = new JSONObject();
						obj.put("id", 1);
						obj.put("text", getOkrTypeCompanyName());
						results.put(obj);
					}
				}
			}
			if (showTeamLevel) {
				if (getOkrTypeTeamName().toLowerCase().contains(query.toLowerCase()))
					if (2 != excludeLevel) {
						boolean flag = true;
						if (isTeamTypeAsObjLevelEnabled())
							flag = teamService.isTeamWithoutTypePresent(isAddObj);
						if (flag) {
							JSONObject obj = new JSONObject();
							obj.put("id", 2);
							obj.put("text", getOkrTypeTeamName());
							results.put(obj);
						}
					}
				if (isTeamTypeAsObjLevelEnabled() && !isChangeType) {
					List<Label> teamTypes = labelService.getTeamLevelsInUse(isAddObj);
					Iterator<Label> iter = emptyIfNull(teamTypes).iterator();
					while (iter.hasNext()) {
						Label type = iter.next();
						if (type.getName().toLowerCase().contains(query.toLowerCase())) {
							JSONObject obj = new JSONObject();
							obj.put("id", 2);
							obj.put("text", type.getName());
							obj.put("teamType", type.getId());
							results.put(obj);
						}
					}
				}
			}
			if (showIndividualLevel) {
				if (getOkrTypeIndividualName().toLowerCase().contains(query.toLowerCase()))
					if (3 != excludeLevel) {
						JSONObject obj = new JSONObject();
						obj.put("id", 3);
						obj.put("text", getOkrTypeIndividualName());
						results.put(obj);
					}
			}
		} catch (Exception e) {
			log.error("Error in doGetObjectiveLevels", e);
		}
		getHttpResponse().getWriter().print(results.toString());
		return null;
	}

	public String doSuggestKeyResults() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONObject results = new JSONObject();
		try {
			ApplicationUser loggedInUser = getLoggedInUser();
			String query = getHttpRequest().getParameter("query");
			int maxResults = NumberUtils.toInt(getHttpRequest().getParameter("maxResults"), 25);
			KeyResultFilter filter = new KeyResultFilter();
			filter.setSearchBy(query);
			filter.setPage(1);
			filter.setPageSize(maxResults);
			filter.setLoggedInUser(loggedInUser.getKey());
			KRSearchResult result = objectiveService.findKeyResults(filter);
			helper.setKrOwnerDetails(
					result.getResults().toArray(new ObjectiveKeyResult[result.getResults().size()]));
			JSONArray array = new JSONArray();
			for (ObjectiveKeyResult kr : result.getResults())
				array.put(kr.toJson());
			results.put("results", array);
		} catch (Exception e) {
			log.error("Error in doSuggestKeyResults", e);
		}
		getHttpResponse().getWriter().print(results.toString());
		return null;
	}

	public String doSuggestObjectives() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ObjectNode results = jsonNodeFactory.objectNode();		
		try {
			String query = getHttpRequest().getParameter("query");
			int maxResults = NumberUtils.toInt(getHttpRequest().getParameter("maxResults"), 25);
			int type = NumberUtils.toInt(getHttpRequest().getParameter("type"));
			long selObjId = NumberUtils.toLong(getHttpRequest().getParameter("objectiveId"));
			String selTeam = getHttpRequest().getParameter("teams");
			String statusFilterStr = getHttpRequest().getParameter("applyStatusFilter");
			String statuses = getHttpRequest().getParameter("statuses");
			String unit = getHttpRequest().getParameter("unit");
			Boolean checkUnit = Boolean.valueOf(getHttpRequest().getParameter("checkUnit"));
			ApplicationUser loggedInUser = getLoggedInUser();
			ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
			filter.setPage(1);
			filter.setPageSize(maxResults);
			filter.setSearchBy(query);
			filter.setUnits(Util.splitToInt(unit, ","));
			filter.setCheckUnit(checkUnit);
			if (type == 0)
				filter.setTypes(new int[] {1, 2, 3});
			else if ("contributesTo".equalsIgnoreCase(getHttpRequest().getParameter("pickerFor"))) {
				statuses = "0,1,2,5,7";
				if (type == 1)
					filter.setTypes(new int[] {1});
				else if (type == 2)
					filter.setTypes(new int[] {1, 2});
				else if (type == 3)
					filter.setTypes(new int[] {1, 2, 3});
			} else
				filter.setTypes(new int[] {type});
			filter.setLoggedInUser(loggedInUser.getKey());
			if (selObjId > 0)
				filter.setExcludedObjectives(new long[] {selObjId});
			if (StringUtils.isNotBlank(selTeam)) {
				long[] teamIds = Util.splitToLong(selTeam, ",");
				filter.setTeamIds(teamIds);
			}
			if (StringUtils.isNotBlank(statusFilterStr)) {
				boolean statusFilter = Boolean.parseBoolean(statusFilterStr);
				filter.setApplyStatusFilter(statusFilter);
			}
			if (StringUtils.isNotBlank(statuses)) {
				String[] statusesArray = statuses.split(",");
				filter.setStatuses(statusesArray);
			}				
			filter.setTransformLighterObject(true);
			ObjectiveSearchResult searchResults = objectiveService.findAllObjectives(null, filter);
			helper.setOwnerDetails(false, searchResults.getObjectives().toArray(
					new Objective[searchResults.getObjectives().size()]));
			results.put("results", Util.getObjectivesJson(searchResults.getObjectives()));
		} catch (Exception e) {
			log.error("Error in doSuggestObjectives() ", e);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(results.toString());
		return null;
	}
	
	public String doFindObjectiveById() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ObjectNode results = jsonNodeFactory.objectNode();		
		try {
			Long objId = NumberUtils.toLong(getHttpRequest().getParameter("id"));
			Objective objective = objectiveService.retrieveOnlyObjectiveEntity(objId);
			List<Objective> objectives = new ArrayList<Objective>();
			objectives.add(objective);
			if (objective.getOwner() != null) {
				ApplicationUser loggedInUser = getLoggedInUser();
				UserDetails ownerUserDetails = userService.findJiraUser(loggedInUser,
				        objective.getOwner());
				objective.setOwnerDetails(ownerUserDetails);
			}
			results.put("results", Util.getObjectivesJson(objectives));
		} catch (Exception e) {
			log.error("Error in doFindObjectiveById() ", e);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(results.toString());
		return null;
	}
	
	public String doFindKRById() throws Exception {
		JSONObject result = new JSONObject();
		try {
			Long krId = NumberUtils.toLong(getHttpRequest().getParameter("id"));
			ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(krId);
			if (kr.getOwner() != null) {
				ApplicationUser loggedInUser = getLoggedInUser();
				UserDetails ownerUserDetails = userService.findJiraUser(loggedInUser,
				        kr.getOwner());
				
				kr.setOwnerDetails(ownerUserDetails);
			}
			result.put("result", kr.toJson());
		} catch (Exception e) {
			log.error("Error in doFindKRById() ", e);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

}
