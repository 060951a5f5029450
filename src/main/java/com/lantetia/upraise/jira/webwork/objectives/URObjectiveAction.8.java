package com.lantetia.upraise.jira.webwork.objectives;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.ActionsEnum;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction
{
	private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);
	private final ObjectiveService objectiveService;
	private final LicenseChecker licenseChecker;
	private final I18nResolver i18n;
	private final IssueManager issueManager;
	private final ContinuousFeedbackConfigService configService;
	private Objective objective;
	private final SearchService searchService;
	
	@RequiresXsrfCheck
    public String doSaveOkrIssueLinks() throws Exception {
		
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();

		getHttpResponse().setContentType("application/json");
		
		if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		
		boolean settingDisabled = false;
		String errMsg = "";
		
		if (!isKrEnabled()) {
			settingDisabled = true;
			errMsg = i18n.getText("upraise.create.kr.config.disabled");
		}
		
		if (!settingDisabled && !isIssueAsKrEnabled()) {
			settingDisabled = true;
			errMsg = i18n.getText("upraise.link.issue.as.kr.config.disabled");
		}
		
		if (settingDisabled) {
			errors.put(errMsg);
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().getWriter().print(result.toString());
			return null;
		}
		
		setPage("objectivedetailsview");
		
		HttpServletRequest request = getHttpRequest();
		getHttpResponse().setContentType("application/json");
		
		String objectiveIdStr = request.getParameter("objectiveId");
		String okrIndexStr = request.getParameter("okrIndex");
		String optionStr = request.getParameter("option");
		
		try {
			long objectiveId = NumberUtils.toLong(objectiveIdStr);
			Integer okrIndex = NumberUtils.toInt(okrIndexStr);
			int option = NumberUtils.toInt(optionStr);
					
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			
			if (objective == null || objective.getIsDeleted()) {
				errors.put(i18n.getText("upraise.failed.to.save.key.result"));
        	    result.put("errorMessages", errors);           
        	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	    getHttpResponse().getWriter().print(result.toString());
		        return  null;	
			}
			
			ApplicationUser loggedInUser = getLoggedInUser();
			String creator = loggedInUser.getKey();
			String modifiedBy = loggedInUser.getKey();
			
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			
			boolean canCreateKR = objective.canUserCreateKeyResult(loggedInUpraiseUser);
			
			if (!canCreateKR) {
				errors = new JSONArray();
			    errors.put(i18n.getText("upraise.cant.add.key.result.to.this.objective.permission"));
			    result.put("errorMessages", errors);
			    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			    getHttpResponse().getWriter().print(result.toString());
	            return null;
			}
			
			if (option == Constants.ISSUE_SEARCH_OPTION_STATIC) {
				// Check if issue is already linked
				for (int i=1; i<=okrIndex; i++) {
					String okrTypeStr = request.getParameter("okr-type-"+i);
					Integer okrType = NumberUtils.toInt(okrTypeStr);
					
					if (okrType != null && okrType.equals(3)) {
						String linkedIdStr = request.getParameter("okr-linkedId-"+i);
						Long linkedId = NumberUtils.toLong(linkedIdStr);
						
						if (linkedId > 0) {
							MutableIssue issue = issueManager.getIssueObject(linkedId);
							
							if (issue != null) {
								Project projectObject = issue.getProjectObject();
								Boolean projectRestricted = configService.isProjectRestricted(projectObject.getId(), "okr_enabled_exceptions");
								
								if (projectRestricted) {
									errors = new JSONArray();
								    errors.put(i18n.getText("upraise.objective.restricted.project", issue.getKey()));
								    result.put("errorMessages", errors);
								    getHttpResponse().getWriter().print(result.toString());
								    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
								    return null;				
								}
								
								boolean isExists = objectiveService.isObjectiveLinkExists(1, objectiveId, linkedId);
								
								if (isExists) {
									errors = new JSONArray();
								    errors.put(i18n.getText("upraise.obj.issue.link.exist.issuepanel", "OBJ-" + objectiveId));
								    result.put("errorMessages", errors);
								    getHttpResponse().getWriter().print(result.toString());
								    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
								    return null;
								}
							}
								
						}
						
					}
				}
				
				for (int i=1; i<=okrIndex; i++) {
					String okrTypeStr = request.getParameter("okr-type-"+i);
					Integer okrType = NumberUtils.toInt(okrTypeStr);
					
					if (okrType != null && okrType.equals(3)) {
						String linkedIdStr = request.getParameter("okr-linkedId-"+i);
						Long linkedId = NumberUtils.toLong(linkedIdStr);
						
						String weightageStr = request.getParameter("issue-weightage-"+i);
						Integer weightage = NumberUtils.toInt(weightageStr, 5);
						
						if (linkedId != null && linkedId > 0) {
							ObjectiveLink link = new ObjectiveLink(null, creator, null, modifiedBy, null, null,
		                                                            1, objective.getID(), linkedId, null, null);
							
		                    link.setWeightage(weightage);
		                    ObjectiveLink created = objectiveService.createObjectiveLink(link, objective.getID());
		                    
		                    try {
								sendKeyResultActionMail(null, ActionsEnum.ADD, 3, created);
							} 
					        catch (Exception e) 
					        {
					        	// Don't fail if there is any issue with sending email
								e.printStackTrace();
							}
						}
						
					}
				}
			}
			
			if (option == Constants.ISSUE_SEARCH_OPTION_DYNAMIC) {
				String jql = request.getParameter("jql");
				String title = request.getParameter("jql-title");
				
				boolean valid = true;
				String msg = "";
				String field = "";
				
				if (StringUtils.isBlank(title)) {
					msg = i18n.getText("upraise.this.field.required");
					field = "jql-title";
					valid = false;
				}
				
				if (valid) {
					if (StringUtils.isBlank(jql)) {
						msg = i18n.getText("upraise.empty.jql.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}
				}
				
				if (valid) {
					SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jql);
					
					if (!parseResult.isValid()) {
						msg = i18n.getText("upraise.invalid.jql.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}
					else if (searchService.searchCount(loggedInUser, parseResult.getQuery()) == 0) {
						msg = i18n.getText("upraise.jql.empty.result.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}					
				}
				
				if (!valid) {
					JSONObject error = new JSONObject();
					error.put(field, msg);
					result.put("errors", error);
					getHttpResponse().getWriter().print(result.toString());
		            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return null;
				}
				
				boolean isJqlExists = objectiveService.isJqlLinkExists(6, objectiveId, jql);
				
				if (isJqlExists) {
					errors = new JSONArray();
				    errors.put(i18n.getText("upraise.jql.link.exists.msg", i18n.getText("upraise.objective.small")));
				    result.put("errorMessages", errors);
				    getHttpResponse().getWriter().print(result.toString());
				    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				    return null;
				}
				
				int weightage = NumberUtils.toInt(getHttpRequest().getParameter("jql-weightage"), 5);
				
				ObjectiveLink jqlLink = new ObjectiveLink(null, creator, null, modifiedBy, null, null,
                        6, objective.getID(), (long) 0, null, null);
				jqlLink.setJql(jql);
				jqlLink.setTitle(title);
				jqlLink.setWeightage(weightage);
				jqlLink = objectiveService.createObjectiveLink(jqlLink, objective.getID());
				scheduleJqlJob(jqlLink.getId(), false);
				
                try {
					sendKeyResultActionMail(null, ActionsEnum.ADD, 4, jqlLink);
				} 
		        catch (Exception e) 
		        {
		        	// Don't fail if there is any issue with sending email
					e.printStackTrace();
				}
			}
			
			if (request.getParameter("view") == null) {
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			}
			
	        result.put("status", "success");
	        result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));			
		}
		catch(Throwable e) {
			log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
			errors.put(i18n.getText("upraise.failed.to.save.key.result"));
    	    result.put("errorMessages", errors);
    	    result.put("stackTrace", Util.getStackTraceString(e));
    	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST); 
		}
		
		getHttpResponse().getWriter().print(result.toString());
        return null;
	}
	
	@RequiresXsrfCheck
    public String doSaveKrActionLink() throws Exception
    {           
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();

		getHttpResponse().setContentType("application/json");
		
		if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		
		HttpServletRequest request = getHttpRequest();
		Long okrId = NumberUtils.toLong(request.getParameter("okrId"));
		String issueIdsStr = request.getParameter("issueIds");	
		
		try {
			ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(okrId);
			
			if (kr == null || kr.getIsDeleted()) {
				errors.put(i18n.getText("upraise.cant.update.deleted.kr"));
        	    result.put("errorMessages", errors);           
        	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	    getHttpResponse().getWriter().print(result.toString());
		        return  null;	
			}
			
			boolean settingDisabled = false;
			String errMsg = "";
			
			if (!isKrEnabled()) {
				settingDisabled = true;
				errMsg = i18n.getText("upraise.create.kr.config.disabled");
			}
			
			if (!settingDisabled && 1 == kr.getType().intValue() && !isLinkIssueAsActionTodo()) {
				settingDisabled = true;
				errMsg = i18n.getText("upraise.link.issue.as.action.config.disabled");
			}
			
			if (!settingDisabled && 2 == kr.getType().intValue() && !isLinkIssueAsActionMetric()) {
				settingDisabled = true;
				errMsg = i18n.getText("upraise.link.issue.as.action.config.disabled");
			}
			
			if (settingDisabled) {
				errors.put(errMsg);
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			ApplicationUser loggedInUser = getLoggedInUser();
			String creator = loggedInUser.getKey();
			String modifiedBy = loggedInUser.getKey();
			
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			
			boolean canAdd = kr.canUserAddDeleteAction(loggedInUpraiseUser);
			
			if (!canAdd) {
				errors = new JSONArray();
			    errors.put(i18n.getText("upraise.cant.add.key.result.action.permission"));
			    result.put("errorMessages", errors);
			    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			    getHttpResponse().getWriter().print(result.toString());
			    return null;
			}
			
			int option = NumberUtils.toInt(request.getParameter("option"), Constants.ISSUE_SEARCH_OPTION_STATIC);
			
			if (option == Constants.ISSUE_SEARCH_OPTION_STATIC) {			
				JSONArray issueIdsJson = new JSONArray(issueIdsStr);
				
				if (issueIdsJson == null || issueIdsJson.length() == 0) {
					errors.put(i18n.getText("upraise.no.issue.selected"));
	        	    result.put("errorMessages", errors);
	        	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
	        	    getHttpResponse().getWriter().print(result.toString());
			        return null;
				}

				List<Long> issueIds = new ArrayList<Long>();
				
				for (int i=0; i<issueIdsJson.length(); i++) {
					issueIds.add(NumberUtils.toLong(issueIdsJson.getString(i)));
				}
				
				// Check if issue is already linked
				for (long linkedId : issueIds) {
					if (linkedId > 0) {
						MutableIssue issue = issueManager.getIssueObject(linkedId);
						if (issue != null) {
							Project projectObject = issue.getProjectObject();
							Boolean projectRestricted = configService.isProjectRestricted(projectObject.getId(), "okr_enabled_exceptions");
							
							if (projectRestricted) {
								errors = new JSONArray();
							    errors.put(i18n.getText("upraise.objective.restricted.project", issue.getKey()));
							    result.put("errorMessages", errors);
							    getHttpResponse().getWriter().print(result.toString());
							    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
							    return null;				
							}
							
							boolean isExists = objectiveService.isObjectiveLinkExists(7, okrId, linkedId);
							
							if (isExists) {
								errors = new JSONArray();
							    errors.put(i18n.getText("upraise.kr.issue.link.exist.issuepanel", "KR-" + okrId));
							    result.put("errorMessages", errors);
							    getHttpResponse().getWriter().print(result.toString());
							    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
							    return null;
							}
						}
					}
				}
				
				for (long linkedId : issueIds) {
					if (linkedId > 0) {
						ObjectiveLink link = new ObjectiveLink(null, creator, null, modifiedBy, null, null,
                                7, kr.getID(), linkedId, null, null);
						objectiveService.createObjectiveLink(link, kr.getObjective().getID());
					}
				}
			}
			else if (option == Constants.ISSUE_SEARCH_OPTION_DYNAMIC) {
				String jql = request.getParameter("jql");
				String title = request.getParameter("title");
				
				boolean valid = true;
				String msg = "";
				String field = "";
				
				if (StringUtils.isBlank(title)) {
					msg = i18n.getText("upraise.this.field.required");
					field = "jql-title";
					valid = false;
				}
				
				if (valid) {
					if (StringUtils.isBlank(jql)) {
						msg = i18n.getText("upraise.empty.jql.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}
				}
				
				if (valid) {
					SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jql);
					
					if (!parseResult.isValid()) {
						msg = i18n.getText("upraise.invalid.jql.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}
					else if (searchService.searchCount(loggedInUser, parseResult.getQuery()) == 0) {
						msg = i18n.getText("upraise.jql.empty.result.msg");
						field = "upraise-jql-error-field";
						valid = false;
					}					
				}
				
				if (!valid) {
					JSONObject error = new JSONObject();
					error.put(field, msg);
					result.put("errors", error);
					getHttpResponse().getWriter().print(result.toString());
		            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return null;
				}
				
				boolean isJqlExists = objectiveService.isJqlLinkExists(8, okrId, jql);
				
				if (isJqlExists) {
					errors = new JSONArray();
				    errors.put(i18n.getText("upraise.jql.link.exists.msg", i18n.getText("upraise.key.result.small")));
				    result.put("errorMessages", errors);
				    getHttpResponse().getWriter().print(result.toString());
				    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				    return null;
				}
				
				ObjectiveLink jqlLink = new ObjectiveLink(null, creator, null, modifiedBy, null, null,
                        8, kr.getID(), (long) 0, null, null);
				jqlLink.setJql(jql);
				jqlLink.setTitle(title);
				jqlLink = objectiveService.createObjectiveLink(jqlLink, kr.getObjective().getID());
			}
			
			result.put("status", "success");
	        result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));	
	        
	        int view = NumberUtils.toInt(request.getParameter("view"));
	        
			if (view == 10) {
				kr = objectiveService.retrieveObjectiveKeyResult(okrId);
				result = createKRDetailsPageHtml(loggedInUser, result, kr);
			}
		}
		catch(Exception e) {
			log.error("Error in doSaveKrActionLink", e);
			errors.put(i18n.getText("upraise.failed.to.save.key.result"));
    	    result.put("errorMessages", errors);  
    	    result.put("stackTrace", Util.getStackTraceString(e));
    	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		
		getHttpResponse().getWriter().print(result.toString());
	    return null;
	}
	
	/*
	 * Delete an action (issue) of a KR
	 */
	@RequiresXsrfCheck
    public String doDeleteKrActionLink() throws Exception
    {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();

		getHttpResponse().setContentType("application/json");
		
		if (!this.licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		
		HttpServletRequest request = getHttpRequest();
		Long okrId = NumberUtils.toLong(request.getParameter("okrId"));
		long linkId = NumberUtils.toLong(request.getParameter("linkId"));
		
		try {
			
			ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(okrId);
			
			if (kr == null || kr.getIsDeleted()) {
	        	result.put("errorMessage", i18n.getText("upraise.cant.update.deleted.kr"));
	        	getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();
			
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			
			boolean canDelete = kr.canUserAddDeleteAction(loggedInUpraiseUser);
						
			if (!canDelete) {
				result.put("errorMessage", i18n.getText("upraise.cant.delete.key.result.action.permission"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			
			ObjectiveLink linkToBeDeleted = null;
			
			for (ObjectiveLink link : emptyIfNull(kr.getKrIssueLinks())) {
				if (link.getId().longValue() == linkId) {
					linkToBeDeleted = link; 
					break;
				}
			}
			
			if (linkToBeDeleted == null) {
				result.put("errorMessage", i18n.getText("upraise.kr.action.link.not.found"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			linkToBeDeleted.setModifiedBy(modifiedBy);
		    objectiveService.deleteObjectiveLink(linkToBeDeleted, kr.getObjective().getID(), modifiedBy);
		    
		    result.put("status", "success");
	        result.put("successMessage", i18n.getText("upraise.okr.updated.successfully"));	
	        
	        int view = NumberUtils.toInt(request.getParameter("view"));
	        
	        if (view == 10) {
				kr = objectiveService.retrieveObjectiveKeyResult(okrId);
				result = createKRDetailsPageHtml(loggedInUser, result, kr);
			}
	        
		}
		catch(Exception e) {
			log.error("Error in doDeleteKrActionLink", e);
			errors.put(i18n.getText("upraise.failed.to.save.key.result"));
    	    result.put("errorMessages", errors);  
    	    result.put("stackTrace", Util.getStackTraceString(e));
    	    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		
	    getHttpResponse().getWriter().print(result.toString());
	    return null;
	    
	}
	
}
