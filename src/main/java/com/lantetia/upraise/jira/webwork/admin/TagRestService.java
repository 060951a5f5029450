/*
 * Exposes a JSON REST resource under /tags for listing, creating, updating, deleting, reordering
 * and enabling or disabling feedback tags, and leaves the stored work to FeedbackTagService. Every
 * endpoint except the listing first calls hasManagePermission. That method resolves the current
 * Jira user to the application User and checks the manage-feedback permission. Create and update
 * then run a validator that returns either null or a ready 400 response, and they reach the
 * service only on null. Permission denials, validation failures and caught exceptions are answered
 * with 400 Bad Request and a one-field JSON error from getErrorJson, carrying text localized by
 * the I18nResolver.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.exception.FeedbackTagExistsException;
import com.lantetia.upraise.exception.FeedbackTagUsedException;
import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/tags")
@Consumes(MediaType.APPLICATION_JSON)
public class TagRestService extends BaseRestService {

    /**
     * Turns message keys into the localized text of the error bodies; the unknown-error key takes
     * the failing method's name as its argument.
     */
    private final I18nResolver i18n;
    public TagRestService(FeedbackTagService feedbackTagService,
                          UserService userService, I18nResolver i18n) {
        this.feedbackTagService = feedbackTagService;
        this.userService = userService;
		this.i18n = i18n;
    }
    
	private static final Logger log = LoggerFactory
			.getLogger(TagRestService.class);
    private final FeedbackTagService feedbackTagService;
	private final UserService userService;
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFeedbackTags() {
		Response response = null; 
    	try {
    		// Returns the service's findAll result with no permission check; the null first
    		// argument is passed straight through.
    		List<FeedbackTag> tags = feedbackTagService.findAll(null);
    		response = Response.ok(tags).build();
        }catch (Exception e) {
        	log.error("Error in getFeedbackTags() ", e);
        	response = Response.status(Response.Status.BAD_REQUEST )
					.entity(getErrorJson("text", i18n.getText("upraise.unknown.error.in", "getFeedbackTags()"))).build();
        }
		return response;
    }
    
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createTag(@PathParam("type") Integer type, FeedbackTag tag ) {
		// A user without the manage-feedback permission gets 400 with the message under the key
		// access, before any validation or service call.
		if (!hasManagePermission() == true) {
			return Response.status(Response.Status.BAD_REQUEST).entity(getErrorJson("access", i18n.getText("upraise.cant.manage.feedback.settings.permission"))).build();
		}
		// validateCreate returns null when the tag passes, otherwise the 400 response to send back
		// unchanged.
		Response response = validateCreate(tag);
		if (response != null)
			return response;
		try {
			FeedbackTag newTag = feedbackTagService.createTag(tag);
			response = Response.ok(newTag).build();
		} catch (FeedbackTagExistsException existsError) {
			log.error("FeedbackTagExistsException in createTag() ", existsError);
			response = Response.status(Response.Status.BAD_REQUEST )
					.entity(getErrorJson("text", i18n.getText("upraise.tag.label.exists"))).build();
		}catch (Throwable e) {if(e.getCause() != null && e.getCause().getCause() instanceof FeedbackTagExistsException){
			log.error("FeedbackTagExistsException in createTag() ", e);
			response = Response.status(Response.Status.BAD_REQUEST )
					.entity(getErrorJson("text", i18n.getText("upraise.tag.label.exists"))).build();
		}else{		log.error("Throwable in createTag() ", e); response = Response.status(Response.Status.BAD_REQUEST )
				.entity(getErrorJson("text", i18n.getText("upraise.unknown.error.in", "createTag()"))).build();}
		}
		return response;
	}
    
    @PUT
	@Path("/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response updateTag(@PathParam("id") Long id, FeedbackTag feedbackTag) {
		if (!hasManagePermission() == true) {
			return Response.status(Response.Status.BAD_REQUEST).entity(getErrorJson("access", i18n.getText("upraise.cant.manage.feedback.settings.permission"))).build();
		}
		// Uses the looser update validation, so fields left null in the body skip their checks.
		Response response = validateUpdate(feedbackTag);
		if (response != null)
			return response;
		try {
			FeedbackTag newTag = feedbackTagService.updateTag(feedbackTag);
			response = Response.ok(newTag).build();
		} catch (FeedbackTagExistsException existsError) {
			log.error("Error in createTag() ", existsError);
			response = Response.status(Response.Status.BAD_REQUEST )
					.entity(getErrorJson("text", i18n.getText("upraise.tag.label.exists"))).build();
		}catch (Throwable e) {if(e.getCause() != null && e.getCause().getCause() instanceof FeedbackTagExistsException){
			log.error("FeedbackTagExistsException in createTag() ", e);
			response = Response.status(Response.Status.BAD_REQUEST )
					.entity(getErrorJson("text", i18n.getText("upraise.tag.label.exists"))).build();
		}else{		log.error("Throwable in createTag() ", e); response = Response.status(Response.Status.BAD_REQUEST )
				.entity(getErrorJson("text", i18n.getText("upraise.unknown.error.in", "createTag()"))).build();}
		}
		return response;
	}
    
    @DELETE
    @Path("/{id}")
	public Response deleteTag(@PathParam("id") Long id) {
		if (!hasManagePermission() == true) {
			return Response.status(Response.Status.BAD_REQUEST).entity(getErrorJson("access", i18n.getText("upraise.cant.manage.feedback.settings.permission"))).build();
		}
    	Response response = null;
    	try {
	        // When the service throws FeedbackTagUsedException, directly or as the cause of a
	        // cause, the reply carries the in-use message under errorMessages rather than text;
	        // only the wrapped form is logged.
	        feedbackTagService.deleteTag(id);
            response = Response.ok().build();
        }  catch (FeedbackTagUsedException e) {
			response = Response.status(Response.Status.BAD_REQUEST )
					.entity(getErrorJson("errorMessages", i18n.getText("upraise.cannot.delete.tag.in.use"))).build();
        } catch (Throwable e) {
        	if (e.getCause() != null && e.getCause().getCause() instanceof FeedbackTagUsedException) {
        		log.error("FeedbackTagUsedException in deleteTag() ", e);
        		response = Response.status(Response.Status.BAD_REQUEST )
    					.entity(getErrorJson("errorMessages", i18n.getText("upraise.cannot.delete.tag.in.use"))).build();
        	} else {
        		log.error("Throwable in deleteTag() ", e);
        		response = Response.status(Response.Status.BAD_REQUEST )
    					.entity(getErrorJson("text", i18n.getText("upraise.unknown.error.in", "deleteTag()"))).build();
        	}
        }
		return response;
    }
    
    @POST
	@Path("/{id}/move")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	public Response moveTag(@PathParam("id") Long id, MoveTagParams params) {
		if (!hasManagePermission() == true) {
			return Response.status(Response.Status.BAD_REQUEST).entity(getErrorJson("access", i18n.getText("upraise.cant.manage.feedback.settings.permission"))).build();
		}
		Response response = null; 
		// The target is given either as position equal to first, in any letter case, or as after,
		// whose last path segment is the id of the tag to follow.
		String position = params.getPosition();
		String after = params.getAfter();
		Boolean firstPosition = null;
		// Any other position value, such as last, leaves firstPosition null rather than false.
		if (position != null && position.equalsIgnoreCase("first")) {
			firstPosition = Boolean.TRUE;
		}
		Long afterTagId = null;
		if (after != null) {
			// the id of the preceding tag is the last segment of the "after" path
			String urlPaths[] = after.split("/");
			// For after = "tags/12" the split gives ["tags", "12"] and afterTagId becomes 12; a
			// non-numeric last segment makes parseLong throw NumberFormatException.
			afterTagId = Long.parseLong(urlPaths[urlPaths.length-1]);
		}
		// With no usable target the move is refused with the invalid-position message; when both
		// first and after are given, both go to the service as they are.
		if (firstPosition == null && afterTagId == null) {
			response = Response.status(Response.Status.BAD_REQUEST )
					.entity(getErrorJson("text", i18n.getText("upraise.move.tag.failed.position.invalid"))).build();
		} else {
			try {
        		feedbackTagService.moveTag(id, afterTagId, firstPosition);
        		response = Response.ok().build();
        	} catch (Exception e) {
        		log.error("Error in moveTag() ", e);
        		response = Response.status(Response.Status.BAD_REQUEST )
    					.entity(getErrorJson("text", i18n.getText("upraise.unknown.error.in", "moveTag()"))).build();
        	}
		}
		return response;
	}
    
    /**
     * Checks run in order and each failure overwrites the previous response, so the last failing
     * check wins. A tag with a blank color code and blank text comes back with only the
     * label-required error under text. Text of 51 characters fails the length check, while exactly
     * 50 passes.
     */
    private Response validateCreate(FeedbackTag tag) {
		Response response = null;
			if (StringUtils.isBlank(tag.getColorCode())) {
				response = Response
						.status(Response.Status.BAD_REQUEST)
						.entity(getErrorJson("colorCode", i18n.getText("upraise.color.colde.required.validation"))).build();
			}
			if (StringUtils.isBlank(tag.getText())) {
				response = Response
						.status(Response.Status.BAD_REQUEST)
						.entity(getErrorJson("text", i18n.getText("upraise.label.required.validation"))).build();
			} else if (tag.getText().length() > 50) {
				response = Response
						.status(Response.Status.BAD_REQUEST)
						.entity(getErrorJson("text", i18n.getText("upraise.label.max.length"))).build();
			}
		return response;
	}
    
    /**
     * Like validateCreate, but a null color code or null text skips that field's checks. A body
     * with colorCode "" fails, while one omitting colorCode passes; whitespace-only text is still
     * rejected.
     */
    private Response validateUpdate(FeedbackTag tag) {
		Response response = null;
			if (tag.getColorCode() != null && StringUtils.isBlank(tag.getColorCode())) {
				response = Response
						.status(Response.Status.BAD_REQUEST)
						.entity(getErrorJson("colorCode", i18n.getText("upraise.color.colde.required.validation"))).build();
			}
			if (tag.getText() != null) {
				if(StringUtils.isBlank(tag.getText())) {
					response = Response
							.status(Response.Status.BAD_REQUEST)
							.entity(getErrorJson("text", i18n.getText("upraise.label.required.validation"))).build();
				} else if (tag.getText().length() > 50) {
					response = Response
							.status(Response.Status.BAD_REQUEST)
							.entity(getErrorJson("text", i18n.getText("upraise.label.max.length"))).build();
				}
			}
		return response;
	}
    
    @POST
	@Path("/disableEnableTag/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	public Response disableEnableTag(@PathParam("id") Long id)
			throws IOException {
		Response response = null;
		if (!hasManagePermission() == true) {
			return Response.status(Response.Status.BAD_REQUEST).entity(getErrorJson("access", i18n.getText("upraise.cant.manage.feedback.settings.permission"))).build();
		}
		JSONObject result = new JSONObject();
		try {
			// Loads the tag by id and hands it to the service, then answers with the isEnabled
			// flag of the tag the service returns, as a bare JSON boolean.
			FeedbackTag tag = feedbackTagService.findById(id);
			FeedbackTag disabledTag = feedbackTagService.disableEnableTag(tag);
			result.put("isEnabled", disabledTag.isEnabled());
			response = Response.ok(disabledTag.isEnabled()).build();
		} catch (Throwable e) {
			e.printStackTrace();
			response = Response.status(Response.Status.BAD_REQUEST )
					.entity(getErrorJson("text", i18n.getText("upraise.failed.to.like.objective"))).build();
		}
		return response;
	}
    
    /**
     * Resolves the logged-in Jira user's key to the application User through UserService, then
     * asks FeedbackPermission whether that user may manage feedback settings.
     */
    private boolean hasManagePermission(){
    	ApplicationUser loggedInJiraUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		User loggedinUser = userService.findByUsername(null, loggedInJiraUser.getKey());
		return FeedbackPermission.hasManageFeedback(loggedinUser);
    }
}
