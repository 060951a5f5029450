/*
 * Exposes four GET endpoints under /feedback that search feedback given, received, shared and not
 * shared (notes) for the logged-in user. Each endpoint forwards its query parameters to
 * buildResponse with a fixed search key. Only /shared passes the caller's superAdminView flag, and
 * the others pass false. buildResponse checks the license, the feedback feature setting and the
 * user's feedback menu permission, then normalises paging and builds a FeedbackSearchFilter. It
 * runs the search through FeedbackService, enriches the found feedback through FeedbackHelper, and
 * converts it with FeedbackBeanBuilder into a JSON SearchResultsBean.
 */
package com.lantetia.upraise.jira.rest.v1.feedback;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.jira.helpers.feedback.FeedbackHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/feedback")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@PublicApi
public class SearchResource {

	private final JiraAuthenticationContext jiraAuthContext;
    
    private final LicenseChecker licenseChecker;
    private final SettingsService settingsService;
    private final I18nResolver i18n;
    
	private final FeedbackService feedbackService;
	private final FeedbackBeanBuilder feedbackBeanBuilder;
	private final FeedbackHelper feedbackHelper;
	private final UserService userService;

	public SearchResource(JiraAuthenticationContext jiraAuthContext,
			LicenseChecker licenseChecker,
			SettingsService settingsService,
			I18nResolver i18n,
			FeedbackService feedbackService, 
			FeedbackBeanBuilder feedbackBeanBuilder,
			FeedbackHelper feedbackHelper,
	        UserService userService) {
			this.jiraAuthContext= jiraAuthContext;
			this.licenseChecker = licenseChecker;
			this.settingsService= settingsService;
			this.feedbackService = feedbackService;
	        this.i18n = i18n;
	        this.feedbackBeanBuilder= feedbackBeanBuilder;
	        this.feedbackHelper = feedbackHelper;
	        this.userService = userService;
	    }
	
    // The CSV parameters reach the filter as raw strings, except tag, which buildResponse splits
    // into an array. Absent parameters arrive as null.
    @GET
    @Path("/given")
    @PublicApi
    public Response given(
    		@QueryParam("creator") String creatorCsv,
    		@QueryParam("receiver") String receiverCsv,
    		@QueryParam("resourceId") String resourceIdCsv,
    		@QueryParam("label") String labelCsv,
			@QueryParam("tag") String tagCsv,
			@QueryParam("from") String from, 
			@QueryParam("to") String to,    		
			@QueryParam("fromModified") String fromModified, 
			@QueryParam("toModified") String toModified,	
    		@QueryParam("startAt") Integer startAt,
            @QueryParam("maxResults") Integer maxResults) throws IOException
    {
    	return buildResponse("feedbacks-given", creatorCsv, receiverCsv, resourceIdCsv,
    			labelCsv, tagCsv, from, to, fromModified, toModified,
    			false/*superAdmin*/, startAt, maxResults);
      
    }

    @GET
    @Path("/received")
    @PublicApi
    public Response received(
    		@QueryParam("creator") String creatorCsv,
    		@QueryParam("receiver") String receiverCsv,
    		@QueryParam("resourceId") String resourceIdCsv,
    		@QueryParam("label") String labelCsv,
			@QueryParam("tag") String tagCsv,
			@QueryParam("from") String from, 
			@QueryParam("to") String to,  
			@QueryParam("fromModified") String fromModified, 
			@QueryParam("toModified") String toModified,    		
    		@QueryParam("startAt") Integer startAt,
            @QueryParam("maxResults") Integer maxResults) throws IOException
    {
    	return buildResponse("feedbacks-received", creatorCsv, receiverCsv, resourceIdCsv,
    			labelCsv, tagCsv, from, to, fromModified, toModified,
    			false/*superAdmin*/, startAt, maxResults);
      
    }
    
    @GET
    @Path("/shared")
    @PublicApi
    public Response shared(
    		@QueryParam("creator") String creatorCsv,
    		@QueryParam("receiver") String receiverCsv,
    		@QueryParam("resourceId") String resourceIdCsv,
    		@QueryParam("label") String labelCsv,
			@QueryParam("tag") String tagCsv,
			@QueryParam("from") String from, 
			@QueryParam("to") String to,  
			@QueryParam("fromModified") String fromModified, 
			@QueryParam("toModified") String toModified,  
    		@QueryParam("superAdminView") boolean superAdminView,
    		@QueryParam("startAt") Integer startAt,
            @QueryParam("maxResults") Integer maxResults) throws IOException
    {
    	return buildResponse("feedbacks-shared", creatorCsv, receiverCsv, resourceIdCsv,
    			labelCsv, tagCsv, from, to, fromModified, toModified,
    			superAdminView, startAt, maxResults);
      
    }
    
    @GET
    @Path("/notes")
    @PublicApi
    public Response notes(
    		@QueryParam("creator") String creatorCsv,
    		@QueryParam("receiver") String receiverCsv,
    		@QueryParam("resourceId") String resourceIdCsv,
    		@QueryParam("label") String labelCsv,
			@QueryParam("tag") String tagCsv,
			@QueryParam("from") String from, 
			@QueryParam("to") String to, 
			@QueryParam("fromModified") String fromModified, 
			@QueryParam("toModified") String toModified,  
    		@QueryParam("startAt") Integer startAt,
            @QueryParam("maxResults") Integer maxResults) throws IOException
    {
    	return buildResponse("feedbacks-not-shared", creatorCsv, receiverCsv, resourceIdCsv,
    			labelCsv, tagCsv, from, to, fromModified, toModified,
    			false/*superAdmin*/, startAt, maxResults);
      
    }
    
    private Response buildResponse(String searchBy, String creatorCsv,
    		String receiverCsv, String resourceIdCsv, String labelCsv, 
    		String tagCsv, String from, String to, String fromModified, String toModified,
    		boolean superAdminView,
    		Integer startAt, Integer maxResults)
    throws IOException
    {
    	// The license is checked first, before any user lookup. An invalid license ends the
    	// request with 400 Bad Request and the checker's message as the body.
    	if (!licenseChecker.checkValidLicense())
		{
			throw new WebApplicationException(Response
					.status(Response.Status.BAD_REQUEST)
					.entity(licenseChecker.getErrorMessage()).build());
		}
        ErrorCollection errors = new ErrorCollection();

        // The request must be authenticated, because loggedInUser is dereferenced without a null
        // check. The UpRaise user is looked up by the Jira user key with no app id.
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        User loggedIn = userService.findByUsername(null/*appId*/, loggedInUser.getKey());
        
        IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
        // Either a disabled "feedback_enabled" setting or a missing feedback menu permission adds
        // the same localized "not available" error.
        if(!featureEnabled.shouldDisplay("feedback_enabled")
        		|| !FeedbackPermission.hasShowFeedbackMenu(loggedIn)){
        	errors.addErrorMessage(this.i18n.getText("upraise.features.not.available"));
			errors.reason(null);
        }
		
		// The response status comes from the ErrorCollection rather than being fixed, and the
		// collection itself is the response body.
		if (errors.hasAnyErrors())
		{
			throw new WebApplicationException(Response
					.status(errors.getStatus())
					.entity(errors).build());
		}
            
        // Absent or negative maxResults becomes 20, and values above 50 are capped. For example,
        // 100 gives 50, -1 gives 20 and 0 stays 0. Absent or negative startAt becomes 0.
        maxResults = maxResults == null || maxResults < 0 ? 20: (maxResults > 50 ? 50 : maxResults);
        startAt = startAt == null || startAt < 0 ? 0 : startAt;
        
        // StringUtils.split returns null for a null input and drops empty tokens, so "a,,b" gives
        // ["a","b"].
        String[] tags = StringUtils.split(tagCsv, ",");
        
        // Util.buildFilter takes the page size as a string and an empty search text. The start
        // offset, the logged-in user and the super-admin flag are not among its arguments, so they
        // are set on the filter afterwards.
        FeedbackSearchFilter searchFilter = Util.buildFilter(searchBy,
        		null/*id*/, String.valueOf(maxResults), null/*currentUserCsv*/,
    			null/*reprotedCsv*/, receiverCsv, creatorCsv, ""/*searchText*/,
    			tags, resourceIdCsv, from, to, fromModified, toModified, null);
        
        searchFilter.setStartAt(startAt);
        
        searchFilter.setLoggedInUser(loggedInUser.getKey());
        
        searchFilter.setSuperAdminView(superAdminView);
        
        // Labels are set only when the parameter has non-whitespace content, so a blank label
        // parameter does not filter.
        if(StringUtils.isNotBlank(labelCsv))
        	searchFilter.setLables(labelCsv);
        
        FeedbackSearchResults filteredResult = feedbackService.searchFeedback(searchFilter);
        // This must run before buildSearchResults, because FeedbackBeanBuilder reads creator,
        // receiver and sharing user details from the same feedback objects this helper works on.
        setFeedbackInfo(filteredResult);
        
        SearchResultsBean<FeedbackBean> result = feedbackBeanBuilder.buildSearchResults(filteredResult);

    	return Response.ok().entity(result).build();
    }
    
    private void setFeedbackInfo(FeedbackSearchResults results)
    {
    	// The helper calls are skipped when the search returned no feedback list or an empty one.
    	if(results.getFeedbacks()!= null && results.getFeedbacks().size() > 0)
		{
			feedbackHelper.setFeedbackUserDetails(true,false, results.getFeedbacks());
			feedbackHelper.setTaggedFeedbackMessages(false,false, results.getFeedbacks());
		}
    }
}
