package com.lantetia.upraise.jira.rest.v1.form;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.ResponseAnswer;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.FormPermission;
import com.lantetia.upraise.vos.DistributionFilter;
import com.lantetia.upraise.vos.FormFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.ResponseResult;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The Form Rest API</p>
 *
 */
@Path("/form")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class FormResource {
	
	private static final Logger log = LoggerFactory.getLogger(FormResource.class);
	
	private final LicenseChecker licenseChecker;
    private final UserService userService;
    private final JiraAuthenticationContext jiraAuthContext;
    private final FormService formService;
    private final ResponseService responseService;
    private final I18nResolver i18n;
    private final FormBeanBuilder formBeanBuilder;
    private final DistributionBeanBuilder distributionBeanBuilder;

    public FormResource(LicenseChecker licenseChecker, UserService userService, JiraAuthenticationContext jiraAuthContext,
    		FormService formService, ResponseService responseService, I18nResolver i18n, FormBeanBuilder formBeanBuilder,
    		DistributionBeanBuilder distributionBeanBuilder) {
    	this.licenseChecker = licenseChecker;
        this.userService = userService;
        this.jiraAuthContext = jiraAuthContext;
        this.i18n = i18n;
        this.formService = formService;
        this.responseService = responseService;
        this.formBeanBuilder = formBeanBuilder;
        this.distributionBeanBuilder = distributionBeanBuilder;
    }
    
    
    /**
     * Checks that the plugin has a valid license
     * 
     */
    private void checkValidLicense() {
    	try {
			if (!licenseChecker.checkValidLicense()) {
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
			}
		} catch (IOException e) {
			log.error("IOException in form rest api at the time of checking license - ", e);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(i18n.getText("upraise.plugin.unable.to.verify.license.msg")).build());
		}
    }

    
    /**
     * Get form templates API
     * 
     * <p>
     * This API endpoint is used to get list of form templates.
     * </p>
     * 
     * <p>
     * Request example:
     * </p>
     * <div class="code codeContent panelContent pdl">
     * <pre>
     *     /rest/jira-upraise/1/form/getTemplates?startAt=10&maxResults=20
     * </pre>
     * </div>
     *
     * <p>
     * Response example:
     * </p>
     * <div class="code codeContent panelContent pdl">
     * <pre>
     * {
     *   "total": 1,
     *   "startAt": 1,
     *   "maxResults": 20,
     *   "isLast": true,
     *   "values": [
     *       {
     *           "id": 1, 
     *           "name": "Simple Review Default"
     *           "description": "Simple Review Default"
     *           "status": "Inactive"
     *           "createdDateTime": "08/Dec/17 6:00 AM",
     *           "createdTs": 1512740434015, 
     *           "modifiedDateTime": "08/Dec/17 6:00 AM",
     *           "modifiedTs": 1512740434015, 
     *           "reviewableFields": 0, 
     *           "modifiedByDetails": {
     *           	 "username": "admin"
     *           }
     *        	
     *       }
     *   ]
     * }
     * 
     * </pre>
     * </div>
     *
     * @param startAt Searching will start from that position.
     *
     * @param maxResults Result search size.
     *
     * @return 200 (OK) response with JSON data,
     * or 
     * Error object JSON data associated with the HTTP status code if validation failed.
     * 400: "status": "Unable to verify the plugin license with detail message."
     * 
     */
    @GET
    @Path("/getTemplates")
    @com.atlassian.annotations.PublicApi
    public Response getTemplates(@QueryParam("startAt") Integer startAt, @QueryParam("maxResults") Integer maxResults) {
    	
    	checkValidLicense();
    	
    	ErrorCollection errors = new ErrorCollection();
		
		ApplicationUser loggedInJiraUser = jiraAuthContext.getLoggedInUser();
		
		User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());
		
		if (!FormPermission.hasViewTemlatePermission(loggedInUserInfo)) {
			errors.addErrorMessage(i18n.getText("upraise.cant.view.form.templates.permission"));
			errors.reason(null);
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}
    	
    	maxResults = (maxResults != null && maxResults >= 0) ? (maxResults > 50 ? 50 : maxResults) : 10;
    	startAt = (startAt != null && startAt >= 0) ? startAt : 0;
        
        final FormFilter filter = new FormFilter();
        filter.setPage(0);
        filter.setPageSize(maxResults);
        filter.setSortBy("CREATED");
        filter.setSortOrder("DESC");
        filter.setShowDefault(true);
        filter.setStartAt(startAt);
        
        UpraiseSearchResults<Form> searchResults = formService.search(null, filter);
        
        Set<String> users = new HashSet<String>();
        
        if(searchResults.getResults() != null && searchResults.getResults().size() > 0) {
        	for(Form form : searchResults.getResults()) {
        		users.add(form.getModifiedBy());
        	}
        	
        	Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInJiraUser.getKey(), users);
        	
        	for(Form form : searchResults.getResults()) {
        		form.setModifiedByDetails(userDetails.get(form.getModifiedBy()));
        	}
        	
        }
        
        SearchResultsBean<FormBean> result = formBeanBuilder.buildSearchResults(searchResults, startAt);
        
        return Response.ok().entity(result).build();
	}
    
    



    /**
     * Get form templates info
     *
     *
     * <p>
     * This API endpoint is used to get the template info
     * </p>
     *
     * <p>
     * Request example:
     * </p>
     * <div class="code codeContent panelContent pdl">
     * <pre>
     *     /rest/jira-upraise/1/form/getTemplateQuestions/{id}
     * </pre>
     * </div>
     *
     * <p>
     * Response example:<br/>
     * </p>
     * <div class="code codeContent panelContent pdl">
     * <pre>
     *       {
     *           "id": 1,
     *           "name": "Simple Review Default"
     *           "description": "Simple Review Default"
     *           "status": "Inactive"
     *           "questions": [
     *               {
     *                   "id": 1,
     *                   "question": "How are you?"
     *               },...
     *           ],
	 *			"about": [
     *               {
     *                   "id": 2,
     *                   "question": "How is your performance?"
     *               },...
     *           ],
	 *			"overall": [
     *               {
     *                   "id": 3,
     *                   "question": "How is your overall overall feedback for him?"
     *               },...
     *           ],
	 *			"remark": [
     *               {
     *                   "id": 5,
     *                   "question": "What more this employee can do?"
     *               },...
     *           ],
	 *			"hr": [
     *               {
     *                   "id": 5,
     *                   "question": "how is your decision about him?"
     *               },...
     *           ]
	 *		}
     *
     *
     * </pre>
     * </div>
     *
     * @param id template id
     *
     *
     * @return 200 (OK) response with JSON data,
     * or
     * Error object JSON data associated with the HTTP status code if validation failed.
     * 400: "status": "Unable to verify the plugin license with detail message."
     *
     */
    @GET
    @Path("/getTemplateQuestions/{id}")
    @com.atlassian.annotations.PublicApi
    public Response getTemplates(@PathParam("id") Long id) {

    	checkValidLicense();

		Form form = formService.findById(id);
		ErrorCollection errors = new ErrorCollection();

		if(form == null) {
			errors.addErrorMessage(i18n.getText("upraise.form.template.doesnt.exist"));
			errors.reason(null);
		} else if(form.getIsDeleted()) {
			errors.addErrorMessage(i18n.getText("upraise.form.template.deleted.text"));
			errors.reason(null);
		}

		if (errors.hasAnyErrors()) {
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}

		ApplicationUser loggedInJiraUser = jiraAuthContext.getLoggedInUser();

		User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());

		if (!FormPermission.hasViewTemlatePermission(loggedInUserInfo, form)) {
			errors.addErrorMessage(i18n.getText("upraise.cant.view.form.template.permission"));
			errors.reason(null);
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}

    	FormBean result = formBeanBuilder.buildTemplateQuetions(form);

        return Response.ok().entity(result).build();
	}



    /**
     * Get form distribution API
     *
     * <p>
     * This API endpoint is used to get list of form distributions.
     * </p>
     *
     * <p>
     * Request example:
     * </p>
     * <div class="code codeContent panelContent pdl">
     * <pre>
     *     /rest/jira-upraise/1/form/getDistributions?startAt=10&maxResults=20
     * </pre>
     * </div>
     *
     * <p>
     * Response example:
     * </p>
     * <div class="code codeContent panelContent pdl">
     * <pre>
     * {
     *   "total": 1,
     *   "startAt": 1,
     *   "maxResults": 20,
     *   "isLast": true,
     *   "values": [
     *       {
     *           "id": 1,
     *           "form": {
     *               "id": 1,
     *               "name": "Default Performance Review Cycle"
     *           },
     *           "processedCount": 1,
     *           "totalCount": 1,
     *           "status": "Processed",
     *           "createdBy": "admin",
     *           "createdByDetails": {
     *               "username": "admin"
     *           	},
     *           "createdDateTime": "08/Dec/17",
     *           "createdTs": 1512740434015,
     *           "modifiedBy": "admin",
     *
     *           "modifiedByDetails": {
     *               "username": "admin"
     *            },
     *
     *           "modifiedDateTime": "Wednesday, December 13, 2017 4:03 PM",
     *           "modifiedTs": 1513152799303,
     *           "scheduledBy": "admin",
     *
     *           "scheduledByDetails": {
     *               "username": "admin"
     *            },
     *
     *           "scheduledDateTime": "Wednesday, December 13, 2017 4:03 PM",
     *           "scheduledTs": 1513152799303,
     *           "submittedCount": 0
     *       }
     *   ]
     * }
     *
     * </pre>
     * </div>
     *
     * @param id If null, then get all distributions, else get the single distribution
     * @param startAt Searching will start from that position.
     * @param maxResults Result search size.
     *
     * @return 200 (OK) response with JSON data,
     * or
     * Error object JSON data associated with the HTTP status code if validation failed.
     * 400: "status": "Unable to verify the plugin license with detail message."
     *
     */
    @GET
    @Path("/getDistributions")
    @com.atlassian.annotations.PublicApi
    public Response getDistributions(@QueryParam("id") Long id, @QueryParam("startAt") Integer startAt, @QueryParam("maxResults") Integer maxResults) {
    	
    	checkValidLicense();

		ErrorCollection errors = new ErrorCollection();

		ApplicationUser loggedInJiraUser = jiraAuthContext.getLoggedInUser();

		User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());

		if (!FormPermission.hasViewDistributionPermission(loggedInUserInfo)) {
			errors.addErrorMessage(i18n.getText("upraise.cant.view.form.distributions.permission"));
			errors.reason(null);
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}
    	
    	DistributionFilter filter = new DistributionFilter();

    	if(id != null) {
    		Distribution distribution = formService.findDistribution(id);

    		if(distribution == null) {
    			errors.addErrorMessage(i18n.getText("upraise.form.distribution.doesnt.exist"));
    			errors.reason(null);
    		} else if(distribution.getIsDeleted()) {
    			errors.addErrorMessage(i18n.getText("upraise.form.distribution.deleted.text"));
    			errors.reason(null);
    		} else if (!FormPermission.hasViewDistributionPermission(loggedInUserInfo, distribution)) {
    			errors.addErrorMessage(i18n.getText("upraise.cant.view.form.distribution.permission"));
    			errors.reason(null);
    		}

    		if (errors.hasAnyErrors()) {
    			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
    		}

    		filter.setId(id);

		}

    	maxResults = (maxResults != null && maxResults >= 0) ? (maxResults > 50 ? 50 : maxResults) : 10;
    	startAt = (startAt != null && startAt >= 0) ? startAt : 0;

        filter.setPage(0);
        filter.setPageSize(maxResults);
        filter.setSortBy("CREATED");
        filter.setSortOrder("DESC");
        filter.setStartAt(startAt);
        filter.setLoggedInUser(loggedInJiraUser.getKey());

        UpraiseSearchResults<Distribution> searchResults = formService.filterDistributions(filter);

        Set<String> users = new HashSet<String>();

        if(searchResults.getResults() != null && searchResults.getResults().size() > 0) {
        	for(Distribution distribution : searchResults.getResults()) {
        		users.add(distribution.getScheduledBy());
        		users.add(distribution.getCreatedBy());
        		users.add(distribution.getModifiedBy());
        	}
        	
        	Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInJiraUser.getKey(), users);
        	
        	for(Distribution distribution : searchResults.getResults()) {
        		distribution.setScheduledByDetails(userDetails.get(distribution.getScheduledBy()));
        		distribution.setCreatedByDetails(userDetails.get(distribution.getCreatedBy()));
        		distribution.setModifiedByDetails(userDetails.get(distribution.getModifiedBy()));
        	}
        }

        SearchResultsBean<DistributionBean> result = distributionBeanBuilder.buildSearchResults(searchResults, startAt);
        
        return Response.ok().entity(result).build();
	}
    


    /**
     * Get form distribution paginated user's response(+no. of review)
     *
     *
     * <p>
     * This API endpoint is used to get list of response(+no. of review) of paginated distribution users.
     * </p>
     *
     * <p>
     * Request example:
     * </p>
     * <div class="code codeContent panelContent pdl">
     * <pre>
     *     /rest/jira-upraise/1/form/getDistributionUsers/{distributionId}?startAt=10&maxResults=20
     * </pre>
     * </div>
     *
     * <p>
     * Response example:
     * </p>
     * <div class="code codeContent panelContent pdl">
     * <pre>
     *{
     *   "startAt": 0,
     *   "maxResults": 10,
     *   "isLast": true,
     *   "total": 1,
     *   "hasReviewTypeDefined": false,
     *   "selfUserReviewRequired": true,
     *   "allUserReviewRequired": true,
     *   "selfUserSubmited": false,
     *   "authNoOfSubmittedTypeFilled": true,
     *   "values": [
     *       {
     *           "user": {
     *               "id": 6,
     *               "username": "e",
     *               "userDetails": {
     *                   "username": "e",
     *                   "name": "e"
     *               }
     *           },
     *           "toOthers": {
     *               "selfCount": 0,
     *               "managerCount": 0,
     *               "peerCount": 0,
     *               "directReportCount": 0,
     *               "skipManagerCount": 0
     *           },
     *           "fromOthers": {
     *               "selfCount": 0,
     *               "managerCount": 1,
     *               "peerCount": 0,
     *               "directReportCount": 0,
     *               "skipManagerCount": 0
     *           },
     *           "user360review": false
     *       }
     *   ]
     *}
     * </pre>
     * </div>
     *
     * @param id distribution id
     *
     * @param startAt Searching will start from that position.
     *
     * @param maxResults Result search size.
     *
     * @return 200 (OK) response with JSON data,
     * or
     * Error object JSON data associated with the HTTP status code if validation failed.
     * 400: "status": "Unable to verify the plugin license with detail message."
     * 
     */
    @GET
    @Path("/getDistributionUsers/{id}")
    @com.atlassian.annotations.PublicApi
    public Response getDistributionUsers(@PathParam("id") Long id, @QueryParam("startAt") Integer startAt, @QueryParam("maxResults") Integer maxResults) {

    	checkValidLicense();

		Distribution distribution = formService.findDistribution(id);
		ErrorCollection errors = new ErrorCollection();

		ApplicationUser loggedInJiraUser = jiraAuthContext.getLoggedInUser();

		User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());

		if(distribution == null) {
			errors.addErrorMessage(i18n.getText("upraise.form.distribution.doesnt.exist"));
			errors.reason(null);
		} else if(distribution.getIsDeleted()) {
			errors.addErrorMessage(i18n.getText("upraise.form.distribution.deleted.text"));
			errors.reason(null);
		} else if (!FormPermission.hasViewDistributionPermission(loggedInUserInfo, distribution)) {
			errors.addErrorMessage(i18n.getText("upraise.cant.view.form.distribution.permission"));
			errors.reason(null);
		}

		if (!errors.hasAnyErrors()) {
			
			Form form = distribution.getForm();
			if(form == null) {
				errors.addErrorMessage(i18n.getText("upraise.form.template.doesnt.exist"));
				errors.reason(null);
			} else if (form.getIsDeleted()) {
				errors.addErrorMessage(i18n.getText("upraise.form.template.deleted.text"));
				errors.reason(null);
			}
		}

		if (errors.hasAnyErrors()) {
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}

		
		try {
			maxResults = (maxResults != null && maxResults >= 0) ? (maxResults > 50 ? 50 : maxResults) : 20;
	    	startAt = (startAt != null && startAt >= 0) ? startAt : 0;

	        ResponseFilter filter = new ResponseFilter();
	        filter.setDistributionId(id);
	        filter.setPage(0);
	        filter.setPageSize(maxResults);
	        filter.setSortBy("USER_ID");
	        filter.setSortOrder("ASC");
	        filter.setStartAt(startAt);
	        filter.setLoggedInUser(loggedInJiraUser.getKey());

	    	ResponseResult filturedResult = null;

	    	boolean is360Review = "upraise_360_review".equals(distribution.getForm().getFormTemplate().getInternalName());
	    	
	    	boolean isUserManager = false;
	    	
	    	User loggedInUpraiseUser = userService.findByUsername(null, loggedInJiraUser.getKey());

	    	if(is360Review) {
	    		filturedResult = formService.findFilterDistributionUsers360(null, filter);

	    		List<DistributionUserWrapper> wrappers = (List<DistributionUserWrapper>) filturedResult.getResults();

	    		Set<String> usersSet = new HashSet<String>();

	    		if(wrappers != null && wrappers.size() > 0) {

	    			for(DistributionUserWrapper wrapper : wrappers) {
	    				usersSet.add(wrapper.getUser().getUsername());
	    				usersSet.addAll(Util.collectAllRelatedUsernames360(wrapper.getDistributionUsers(), usersSet));
	    			}

	    			Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInJiraUser.getKey(), usersSet);

	    			for(DistributionUserWrapper wrapper : wrappers) {
	    				wrapper.getUser().setUserDetails(userDetails.get(wrapper.getUser().getUsername()));
	    				Util.setCollectedUserDetails360(wrapper.getDistributionUsers(), userDetails);
	    				
	    			}
	    			
	    		}
	    		
	    		isUserManager = formService.isUserManagerInDistribution(distribution.getId(), loggedInUpraiseUser.getId());

	    		int index = filturedResult.getFilter().getIndex();

	    		for(DistributionUserWrapper wrapper : wrappers) {

	    			List<DistributionUser> anonymousUsers = new ArrayList<>();

	    			for(DistributionUser user : wrapper.getDistributionUsers()) {

	    				if (user.isReviewerTypeAnonymous(isUserManager, loggedInUpraiseUser, distribution, is360Review)) {
	    					// responder type 6 marks an anonymous reviewer
	    					user.setResponderType(Constants.DISTRI_USER_360_RESPONDER_ANONYMOUS);
	    					anonymousUsers.add(user);
	    				}

	    			}

	    			wrapper.setAnonymousDistributionUsers(anonymousUsers);
	    			wrapper.getSelfDistributionUsers().removeAll(anonymousUsers);
	    			wrapper.getManagersDistributionUsers().removeAll(anonymousUsers);
	    			wrapper.getPeersDistributionUsers().removeAll(anonymousUsers);
	    			wrapper.getDirectReportsDistributionUsers().removeAll(anonymousUsers);

	    			for(DistributionUser du : wrapper.getSelfDistributionUsers()) {
	    				du.setIndex(index++);
	    			}
	    			for(DistributionUser du : wrapper.getManagersDistributionUsers()) {
	    				du.setIndex(index++);
	    			}
	    			for(DistributionUser du : wrapper.getPeersDistributionUsers()) {
	    				du.setIndex(index++);
	    			}
	    			for(DistributionUser du : wrapper.getDirectReportsDistributionUsers()) {
	    				du.setIndex(index++);
	    			}

	    			for(DistributionUser du : wrapper.getAnonymousDistributionUsers()) {
	    				du.setIndex(index++);
	    			}

	    		}

	    	} else {
	    		filturedResult = formService.findFilterDistributionUsers(null, filter);

	    		List<DistributionUser> distributionUsers = (List<DistributionUser>) filturedResult.getResults();
	    		Set<String> usersSet = new HashSet<String>();

	    		int index = (filter.getPage() - 1) * filter.getPageSize();

	    		for(DistributionUser dUser :distributionUsers) {
		    		
		    		if(dUser.getUser() != null) {
		    			usersSet.add(dUser.getUser().getUsername());
		    		}
		    			    		
		    		if(dUser.getReviewer() != null) {
		    			usersSet.add(dUser.getReviewer().getUsername());		    			
		    		}
		    		
		    		if(dUser.getAssignedTo() != null) {
		    			usersSet.add(dUser.getAssignedTo().getUsername());
		    		}

		    		if(dUser.getHr() != null) {
		    			usersSet.add(dUser.getHr().getUsername());
		    		}
		    		
		    		dUser.setIndex(index++);
		    	}
		    	
		    	Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInJiraUser.getKey(), usersSet);

		    	for(DistributionUser dUser : distributionUsers){
		    		if(dUser.getUser() != null) {
		    			dUser.setUserDetails(userDetails.get(dUser.getUser().getUsername()));
		    		}
		    		if(dUser.getReviewer() != null) {
		    			dUser.setReviewerDetails(userDetails.get(dUser.getReviewer().getUsername()));
		    		}
		    		if(dUser.getAssignedTo() != null) {
		    			dUser.setAssignedToDetails(userDetails.get(dUser.getAssignedTo().getUsername()));
		    		}
		    		if(dUser.getHr() != null) {
		    			dUser.setHrDetails(userDetails.get(dUser.getHr().getUsername()));
		    		}
		    	}
	    	}

	    	Form form = formService.findFormById(distribution.getForm().getId());

	    	DistributionUserBean result = distributionBeanBuilder.buildDistributionUsers(distribution, filturedResult, startAt, is360Review, form, loggedInUserInfo, isUserManager);

	        return Response.ok().entity(result).build();
		} catch (Throwable e) {
			log.error("IOException in form get distribution user rest api - ", e);
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(i18n.getText("upraise.failed.to.filter.distribution.users")).build());
		}

	}


    /**
     * Get response
     *
     * @param id distributionuserId
     *
     * @return 200 (OK) response with JSON data,
     * or
     * Error object JSON data with the HTTP status code if validation failed.
     * 400: "status": "Unable to verify the plugin license with detail message."
     *
     */
    @GET
    @Path("/getDistributionUserResponses/{id}")
    @com.atlassian.annotations.PublicApi
	public Response getDistributionUserResponses(@PathParam("id") Long id) {
    	
    	checkValidLicense();

		ApplicationUser loggedInJiraUser = jiraAuthContext.getLoggedInUser();
		DistributionUser distributionUser = responseService.findDistributionUser(id, loggedInJiraUser.getKey(),true);
		ErrorCollection errors = new ErrorCollection();

		if (distributionUser == null) {
			errors.addErrorMessage(i18n.getText("upraise.form.distribution.user.doesnt.exist"));
			errors.reason(null);
		}
		
		Distribution distribution = null;
		
		if (!errors.hasAnyErrors()) {
			distribution = distributionUser.getDistribution();
			if (distribution == null) {
				errors.addErrorMessage(i18n.getText("upraise.form.distribution.doesnt.exist"));
				errors.reason(null);
			} else if (distribution.getIsDeleted()) {
				errors.addErrorMessage(i18n.getText("upraise.form.distribution.deleted.text"));
				errors.reason(null);
			}
		}

		if (errors.hasAnyErrors()) {
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}
		
    	Set<String> usersSet = new HashSet<String>();

    	if(distributionUser.getUser() != null) {
			usersSet.add(distributionUser.getUser().getUsername());
		}
		if(distributionUser.getReviewer() != null) {
			usersSet.add(distributionUser.getReviewer().getUsername());
		}
		if(distributionUser.getAssignedTo() != null) {
			usersSet.add(distributionUser.getAssignedTo().getUsername());
		}
		if(distributionUser.getHr() != null) {
			usersSet.add(distributionUser.getHr().getUsername());
		}

    	Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInJiraUser.getKey(), usersSet);

    	if(distributionUser.getUser() != null) {
			distributionUser.setUserDetails(userDetails.get(distributionUser.getUser().getUsername()));
		}
		if(distributionUser.getReviewer() != null) {
			distributionUser.setReviewerDetails(userDetails.get(distributionUser.getReviewer().getUsername()));
		}
		if(distributionUser.getAssignedTo() != null) {
			distributionUser.setAssignedToDetails(userDetails.get(distributionUser.getAssignedTo().getUsername()));
		}
		if(distributionUser.getHr() != null) {
			distributionUser.setHrDetails(userDetails.get(distributionUser.getHr().getUsername()));
		}
		
		boolean isUserManager = false;
		User loggedInUpraiseUser = userService.findByUsername(null, loggedInJiraUser.getKey());
		isUserManager = formService.isUserManagerInDistribution(distribution.getId(), loggedInUpraiseUser.getId());

    	Form form = distributionUser.getDistribution().getForm();
    	com.lantetia.upraise.models.form.Response responseformQuestion = distributionUser.getResponse();

    	if(responseformQuestion!=null) {

    		Map<Long, Map<String, ResponseAnswer>> responseMap = distributionUser.getFieldUserResponses();

    		for(Field field : form.getFields()) {
    			field.setResponseAnswers(responseMap.get(field.getId()));
    		}
    	}

    	List<FormQuestionSectionsEnum> showSections = new ArrayList<>();
    	
    	FormQuestionSectionsEnum[] allSections = FormQuestionSectionsEnum.values();
    	for(FormQuestionSectionsEnum s : allSections) {
    		List<Field> sFields = form.getSectionFields(s.getId());
    		if(sFields.size() > 0) {
    			showSections.add(s);
    		}
    	}
    	

		if (!distributionUser.isSectionVisible(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), loggedInUpraiseUser)) {
			showSections.remove(FormQuestionSectionsEnum.HR_AND_MANAGER);
		}

		if (!distributionUser.isSectionVisible(FormQuestionSectionsEnum.HR_ONLY.getId(), loggedInUpraiseUser)) {
			showSections.remove(FormQuestionSectionsEnum.HR_ONLY);
		}


		try {
			List<Field> aboutFields = new ArrayList<>();
			List<Field> reviewerFields = new ArrayList<>();
			List<Field> remarkFields = new ArrayList<>();
			List<Field> hrFields = new ArrayList<>();
			
			for(FormQuestionSectionsEnum s : showSections) {
				List<Field> sFields = form.getSectionFields(s.getId());
				
				if(sFields != null && sFields.size() > 0) {
					
					if(s.equals(FormQuestionSectionsEnum.ABOUT_AND_MANAGER)) {
						
						aboutFields.addAll(form.getSectionFields(s.getId()));
						reviewerFields.addAll(form.getSectionFields(s.getId()));
						
						aboutFields.addAll(form.getSectionFields(FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
						reviewerFields.addAll(form.getSectionFields(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
						
					} else {
						
						if(s.equals(FormQuestionSectionsEnum.HR_AND_MANAGER)) {
							
							remarkFields.addAll(form.getSectionFields(FormQuestionSectionsEnum.HR_AND_MANAGER.getId()));
							 
						} else if(s.equals(FormQuestionSectionsEnum.ABOUT_ONLY)){
							
							aboutFields.addAll(form.getSectionFields(s.getId()));
							
						} else if(s.equals(FormQuestionSectionsEnum.MANAGER_ONLY)) {

							reviewerFields.addAll(form.getSectionFields(s.getId()));

						} else if(s.equals(FormQuestionSectionsEnum.HR_ONLY)) {

							hrFields.addAll(form.getSectionFields(s.getId()));

						}
						
					}
				}
				
			}

		} catch (Exception e) {
			log.error("Exception in build fields response role wise - ", e);
		}
		Distribution distributionDetails = formService.findDistribution(distributionUser.getDistribution().getId());
    	DistributionUserResponsesBean result = distributionBeanBuilder.buildDistributionUsersResponse(distributionUser, distributionDetails , loggedInUpraiseUser, isUserManager, showSections);

		return Response.ok().entity(result).build();
	}
}
