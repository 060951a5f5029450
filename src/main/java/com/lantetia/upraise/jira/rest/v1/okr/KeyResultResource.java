/*
 * Exposes REST endpoints under /okr/keyresult that read a key result, its comments and its grade
 * data, and record a punch-in against it. Each endpoint follows the same order: check the license,
 * map the logged-in Jira user to the application's User, load the target entity, run a validator
 * from ObjectiveValidatorFactory, and only then read or write data. A failure at any gate is
 * thrown as a WebApplicationException that carries its own response, so a method returns normally
 * only on success. Builders turn the loaded entities into KeyResultBean, KrGradeBean or
 * CommentBaseBean, and ObjectiveHelper sets owner details on the entities before they are built.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.validators.ObjectiveValidatorFactory;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/okr/keyresult")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class KeyResultResource {
    private final JiraAuthenticationContext jiraAuthContext;
    private final ObjectiveService objectiveService;
    private final UserService userService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    private final KeyResultBeanBuilder builder;
    private final ObjectiveHelper helper;
    private final ObjectiveBeanBuilder objectiveBeanBuilder;
    private final SettingsService settingsService;
    private final CommentBeanBuilder commentBeanBuilder;
    
    public KeyResultResource(JiraAuthenticationContext jiraAuthContext, ObjectiveService objectiveService, UserService userService, I18nResolver i18n, LicenseChecker licenseChecker, KeyResultBeanBuilder builder, ObjectiveHelper helper, ObjectiveBeanBuilder objectiveBeanBuilder, SettingsService settingsService, CommentBeanBuilder commentBeanBuilder) {
        this.jiraAuthContext = jiraAuthContext;
        this.objectiveService = objectiveService;
        this.userService = userService;
        this.i18n = i18n;
        this.licenseChecker = licenseChecker;
        this.builder = builder;
        this.helper = helper;
        this.objectiveBeanBuilder = objectiveBeanBuilder;
        this.settingsService = settingsService;
        this.commentBeanBuilder = commentBeanBuilder;
    }
    
   	// Returns the full key result bean with its parent objective attached; it uses the same
   	// details validator as the comments and grades endpoints.
   	@GET
    @Path("{id}")
    @PublicApi
    public Response getKeyResult(@PathParam("id") final Long krId) throws IOException {
    	// The license gate runs before any lookup, so an unlicensed call does no reads and always
    	// gets 400 with the checker's message.
    	if (!licenseChecker.checkValidLicense()) {
    		throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
    	}
    	
    	ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
    	
    	// Both user forms are kept: the application User drives validation and bean building, and
    	// the Jira ApplicationUser is also handed to the builder.
    	User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
    	ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(krId);
    	
    	// kr is passed straight from the lookup; the HTTP status of any rejection comes from the
    	// error collection, not from this method.
    	Validator validator = ObjectiveValidatorFactory.getKRDetailsValidator(loggedIn, kr, settingsService);
    	ErrorCollection errors = validator.validate();
  
        if (errors.hasAnyErrors()) {
        	throw new WebApplicationException(Response.status(errors.getStatus()).entity(errors).build());
        }        
        
        // Owner details are set on kr before the bean is built from it; swapping these two calls
        // would build from kr without them.
        helper.setKrOwnerDetails(kr);
        KeyResultBean krBean = builder.build(kr, loggedIn, loggedInUser);
    	
        // The parent objective is built separately and attached afterwards, so krBean carries it
        // even though builder.build never receives it.
        ObjectiveBean obj = objectiveBeanBuilder.buildShort(kr.getObjective(), false);
        krBean.setParentObjective(obj);
        
        return Response.ok().entity(krBean).build();
    }
    
    @POST
    @Path("{id}/punchin")
    @PublicApi
    public Response punchIn(@PathParam("id") final Long krId, KRPunchInInputBean input) throws IOException {
    	if (!licenseChecker.checkValidLicense()) {
    		throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
    	}
    	
    	ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
    	
    	User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
    	ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(krId);

    	// The comment is optional, so each comment field is read behind a null check; the same
    	// guarded values go to punchinKeyResult below, so validation and the write see identical
    	// arguments.
    	Validator validator = ObjectiveValidatorFactory.getKRPunchInValidator(kr, kr != null ? kr.getType() : null, loggedIn, 
    			input.getCurrentValue(), 
    			input.getComment() != null ? input.getComment().getMessage() : null, 
    			input.getComment() != null ? input.getComment().getSharedWith() : null, 
    			input.getComment() != null ? input.getComment().getSharedWithUsers() : null,
    			input.getConfidenceScore(),
    	    	settingsService);
    	
    	ErrorCollection errors = validator.validate();
    	
        if (errors.hasAnyErrors()) {
        	throw new WebApplicationException(Response.status(errors.getStatus()).entity(errors).build());
        }
        
        // The write is keyed by krId and the Jira user key rather than by the loaded kr or the
        // application User.
        objectiveService.punchinKeyResult(krId, input.getCurrentValue(), loggedInUser.getKey(),
                input.getComment() != null ? input.getComment().getMessage() : null,
                input.getComment() != null ? input.getComment().getSharedWith() : null,
                input.getComment() != null ? input.getComment().getSharedWithUsers() : null,
                input.getConfidenceScore());
        
        return Response.status(Response.Status.OK).entity(i18n.getText("upraise.okr.updated.successfully")).build();
    }
    
    @GET
    @Path("{id}/comment")
    @PublicApi
    public Response getKeyResultComments(@PathParam("id") final Long krId) throws IOException {
    	if (!licenseChecker.checkValidLicense()) {
    		throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
    	}
    	
    	ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
    	
    	User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
    	ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(krId);
    	
    	Validator validator = ObjectiveValidatorFactory.getKRDetailsValidator(loggedIn, kr, settingsService);
    	ErrorCollection errors = validator.validate();
    	
        if (errors.hasAnyErrors()) {
        	throw new WebApplicationException(Response.status(errors.getStatus()).entity(errors).build());
        }
        
    	List<ObjectiveComment> objComments = objectiveService.findKrComments(krId);
        
    	CommentBaseBean comments = commentBeanBuilder.getKrComments(objComments, loggedIn); 
        
        return Response.ok().entity(comments).build();
    }
    
    @GET
    @Path("{id}/getgrades")
    @PublicApi
    public Response getKeyResultGrade(@PathParam("id") final Long krId) throws IOException {
    	if (!licenseChecker.checkValidLicense()) {
    		throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
    	}

    	ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
    	
    	User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
    	ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(krId);
    	
    	Validator validator = ObjectiveValidatorFactory.getKRDetailsValidator(loggedIn, kr, settingsService);
    	ErrorCollection errors = validator.validate();
  
        if (errors.hasAnyErrors()) {
        	throw new WebApplicationException(Response.status(errors.getStatus()).entity(errors).build());
        }    
        
        // The parent objective is reloaded by its ID and set back on kr, so the grade builder
        // works from a freshly retrieved objective rather than whatever kr held.
        Objective objective = objectiveService.retrieveObjective(kr.getObjective().getID());
        
        helper.setKrOwnerDetails(kr);
        
        kr.setObjective(objective);
        
        KrGradeBean krGradeBean = builder.buildKrGradeBean(objective, kr, loggedIn);
    	
        return Response.ok().entity(krGradeBean).build();
    }
    
    @GET
    @Path("{id}/getgrades-jira-jql")
    @PublicApi
    public Response getKeyResultLinkGrade(@PathParam("id") final Long linkId) throws IOException {
    	if (!licenseChecker.checkValidLicense()) {
    		throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
    	}

    	ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
    	
    	User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
     
    	ObjectiveLink objLink = objectiveService.retrieveObjectiveLink(linkId);
  
        // objective stays null when the link is missing or of any other type, and that null goes
        // to the validator, which decides the error.
        Objective objective = null;
        
        // only link types 1 and 6 have an objective as their source
        if (objLink != null) {
            if (objLink.getLinkType().equals(Constants.OKR_LINK_TYPE_OBJ_ISSUE) 
            		|| objLink.getLinkType().equals(Constants.OKR_LINK_TYPE_OBJ_JQL)) {
            	objective = objectiveService.retrieveObjective(objLink.getSourceId());
        	}            
        } 
    	
      	Validator validator = ObjectiveValidatorFactory.getKRLinkDetailsValidator( loggedIn, objective, objLink, settingsService);
    	ErrorCollection errors = validator.validate();
  
        if (errors.hasAnyErrors()) {
        	throw new WebApplicationException(Response.status(errors.getStatus()).entity(errors).build());
        }    
        
        objLink.setSourceObject(objective);
        
        // setOwnerDetails takes an array, so the single objective is wrapped in a one-element
        // array.
        helper.setOwnerDetails(true, new Objective[] {objective});
        
        KrGradeBean krGradeBean = builder.buildKrLinkGradeBean(objective, objLink, loggedIn);
    	
        return Response.ok().entity(krGradeBean).build();
    }
    
}
