/*
 * Serves the REST endpoints for one objective under /okr/objective/{id}: its details, its
 * comments, its grades, and a progress check-in. Each handler follows the same order: reject the
 * call with 400 if the licence check fails, map the logged-in Jira user to the app's User by key,
 * load the objective, then run a validator from ObjectiveValidatorFactory. If the validator
 * reports errors, the handler throws them with the status they carry. Only after validation passes
 * does a handler read comments or grades, build beans or record progress. The response bodies come
 * from the injected bean builders.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.validators.ObjectiveValidatorFactory;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCommentService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Resource used for viewing details of objective 
 */

@Path("/okr/objective")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class ObjectiveResource {
	private final JiraAuthenticationContext jiraAuthContext;
	private final ObjectiveService objectiveService;
	private final UserService userService;
	private final I18nResolver i18n;
	private final LicenseChecker licenseChecker;
	private final ObjectiveHelper helper;
	// Builds the details bean for getObjective; the constructor receives it as the parameter named
	// builder.
	private final ObjectiveBeanBuilder objBuilder;
	private final SettingsService settingsService;
	private final ObjectiveCommentService objectiveCommentService;
	private final CommentBeanBuilder commentBeanBuilder;
	private final ObjectiveGradeBeanBuilder objectiveGradeBeanBuilder;

	// Every collaborator is injected and kept final, so the resource holds no per-request state
	// and the same instance can serve concurrent calls.
	public ObjectiveResource(JiraAuthenticationContext jiraAuthContext,
			ObjectiveService objectiveService, UserService userService,
			ObjectiveBeanBuilder builder, ObjectiveHelper helper,
			I18nResolver i18n, LicenseChecker licenseChecker,
			SettingsService settingsService,
			ObjectiveCommentService objectiveCommentService,
			CommentBeanBuilder commentBeanBuilder, ObjectiveGradeBeanBuilder objectiveGradeBeanBuilder) {
        this.jiraAuthContext = jiraAuthContext;
        this.objectiveService = objectiveService;
        this.userService=userService;
        this.i18n=i18n;
        this.licenseChecker = licenseChecker;
        this.helper=helper;
        this.objBuilder=builder;
        this.settingsService=settingsService;
        this.objectiveCommentService=objectiveCommentService;
        this.commentBeanBuilder=commentBeanBuilder;
        this.objectiveGradeBeanBuilder=objectiveGradeBeanBuilder;
    }
	
	/**
	 * Return objective details
	 * @param id - objective id
	 * @return {@link ObjectiveBean}
	 * @throws IOException
	 */
    @GET
    @Path("{id}")
    @PublicApi
    public Response getObjective(@PathParam("id") Long id) throws IOException 
	{
    	// The licence check runs before any lookup, so an invalid licence gives 400 with the
    	// licence message even for an unknown id.
    	if (!licenseChecker.checkValidLicense())
		{
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
		}
    	
    	ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
		// Looks the user up by the Jira user key, with null as the first argument; the validators
		// below receive this User rather than the Jira ApplicationUser.
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		
		// Validating logged in user against the objective and getting necessary objects
		Objective objective = objectiveService.retrieveObjective(id);
		// The validator decides whether this user may see the objective; the objective is passed
		// as loaded, so the validator also sees the result for an unknown id.
		Validator validator = ObjectiveValidatorFactory.getObjectiveDetailsValidator(loggedIn, objective, settingsService); 
		ErrorCollection errors = validator.validate();
		if(errors.hasAnyErrors())
		{
			// The HTTP status is whatever the validator stored in the ErrorCollection, and the
			// whole collection becomes the JSON error body.
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}
		
		// Owner details are filled in on the objective before the builder runs, so the bean
		// reflects them.
		helper.setOwnerDetails(true, objective);
		// The bean is built for the logged-in User, so its content can depend on who is asking.
		ObjectiveBean obj = objBuilder.build(objective, loggedIn);
		
		return Response.ok().entity(obj).build();
	}
    
    // Records a check-in of progress percent, confidence score and an optional comment on the
    // objective, and replies with a confirmation message rather than the updated objective.
    @POST
	@Path("{id}/punchin")
	@PublicApi
    public Response punchIn(@PathParam("id") Long id, PunchInInputBean input) throws IOException {
		if (!licenseChecker.checkValidLicense())
		{
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
		}
    	
    	ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		
		// Validating logged in user against the objective and getting necessary objects
		Objective obj = objectiveService.retrieveObjective(id);
		// When the input has no comment object, the message, sharedWith and sharedWithUsers values
		// all reach the validator as null.
		Validator validator = ObjectiveValidatorFactory.getObjectivePunchInValidator(obj, loggedIn, input.getProgressPercent(), (input.getComment() != null ? input.getComment().getMessage() : null), 
									(input.getComment() != null ? input.getComment().getSharedWith() : null), (input.getComment() != null ? input.getComment().getSharedWithUsers() : null), input.getConfidenceScore(), settingsService); 
		ErrorCollection errors = validator.validate();
		if(errors.hasAnyErrors())
		{
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}
		
		// The check-in is keyed by the Jira user key, not the User object, and runs only after
		// validation has passed.
		objectiveService.checkInProgress(id, loggedInUser.getKey(), input.getProgressPercent(), input.getConfidenceScore(), input.getComment().getMessage(), input.getComment().getSharedWith(), input.getComment().getSharedWithUsers(), false);			
		
		// The body is the translated text for the upraise.objective.updated.successfully key.
		return Response.status(Status.OK).entity( i18n.getText("upraise.objective.updated.successfully")).build();
	}
    
    @GET
    @Path("{id}/comment")
    @PublicApi
    public Response getObjectiveComments(@PathParam("id") Long id) throws IOException 
	{
    	if (!licenseChecker.checkValidLicense())
		{
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
		}
    	
    	ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		
		// Validating logged in user against the objective and getting necessary objects
		Objective objective = objectiveService.retrieveObjectiveWithoutLinks(id);
		Validator validator = ObjectiveValidatorFactory.getObjectiveDetailsValidator(loggedIn, objective, settingsService); 
		ErrorCollection errors = validator.validate();
		if(errors.hasAnyErrors())
		{
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}
		
		// Comments are read by the raw id only after the viewer has passed the same details
		// validator that getObjective uses.
		final List<ObjectiveComment> objComments = objectiveCommentService.getObjectiveComments(id);		
		// The builder receives the viewing User along with the comments, so the result can vary by
		// viewer.
		final CommentBaseBean comments = commentBeanBuilder.getObjectiveComments(objComments, loggedIn);
		
		return Response.ok().entity(comments).build();
	}
    
    @GET
    @Path("{id}/getgrades")
    @PublicApi
    public Response getObjectiveGrade(@PathParam("id") Long id) throws IOException
	{
    	if (!licenseChecker.checkValidLicense())
		{
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
		}
    	
    	ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		
		// Validating logged in user against the objective and getting necessary objects
		Objective objective = objectiveService.retrieveObjective(id);
		Validator validator = ObjectiveValidatorFactory.getObjectiveDetailsValidator(loggedIn, objective, settingsService); 
		ErrorCollection errors = validator.validate();
		if(errors.hasAnyErrors())
		{
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}
		
		// Grades are built from the objective that was just validated, for the logged-in User.
		final ObjectiveGradeBaseBean grades = objectiveGradeBeanBuilder.build(objective, loggedIn);
		
		return Response.ok().entity(grades).build();
	}
}
