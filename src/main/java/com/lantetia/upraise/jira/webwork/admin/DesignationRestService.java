/*
 * Serves create, read, update and delete for designations as JSON: it lists them, creates one,
 * renames one by id and deletes one. Every endpoint first calls hasPermission, which maps the
 * logged-in Jira user to the app User and checks the manage-designation permission. Create and
 * update then run validate on the name before calling DesignationService. Failures map to 400
 * responses whose JSON error names a field: "name" for list, create and update, and
 * "errorMessages" for delete. Duplicate names and deletions of designations still in use are
 * recognised in two forms: when the service throws the specific exception directly, and when that
 * exception arrives wrapped exactly two levels deep.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.exception.DesignationExistsException;
import com.lantetia.upraise.exception.DesignationUsedException;
import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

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

@Path("/designations")
@Consumes({MediaType.APPLICATION_JSON})

public class DesignationRestService extends BaseRestService {
    public DesignationRestService(DesignationService designationService, UserService userService, I18nResolver i18n) {
        this.designationService = designationService;
        this.userService = userService;
        this.i18n = i18n;
    }

    // Source of the localized text in every error body, including the generic unknown-error
    // message that takes the method name as a parameter.
    private final I18nResolver i18n;

    private static final Logger log = LoggerFactory.getLogger(DesignationRestService.class);

    private final DesignationService designationService;
    private final UserService userService;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDesignations() {
        // Passing false makes a permission failure report under the "name" field.
        Response response = hasPermission(false);
        if (response != null) return response;

        try {
            List<Designation> designations = designationService.findAll(null);
            response = Response.ok(designations).build();
        } catch (Exception e) {

            log.error("Error in getDesignations() ", e);
            // A failure here is a 400, not a 500. The method name is filled into the generic
            // unknown-error text so the message shows which call failed.
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("errorMessages", i18n.getText("upraise.unknown.error.in", new Serializable[]{"getDesignations()"}))).build();
        }

        return response;
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response createDesignation(Designation designation) {

        Response response = hasPermission(false);
        if (response != null) return response;


        response = validate(designation);
        if (response != null)
            return response;

        try {
            // The response carries the designation the service returns, not the request body, so
            // any values the service assigns reach the client.
            Designation newDesignation = designationService.createDesignation(designation);
            response = Response.ok(newDesignation).build();
        } catch (DesignationExistsException existsError) {
            log.error("DesignationExistsException in createDesignation()", existsError);
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("name", i18n.getText("upraise.designation.label.exists"))).build();
        } catch (Throwable e) {
            // Checks only the cause of the cause. If throwable A wraps B and B wraps a
            // DesignationExistsException, this matches and the duplicate-name message is sent.
            // With one or three levels of wrapping, the generic unknown-error message is used
            // instead.
            if (e.getCause() != null && e.getCause().getCause() instanceof DesignationExistsException) {
                log.error("DesignationExistsException in createDesignation()", e);
                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(getErrorJson("name", i18n.getText("upraise.designation.label.exists"))).build();
            } else {
                log.error("Throwable in createDesignation ", e);

                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(getErrorJson("name", i18n.getText("upraise.unknown.error.in", new Serializable[]{"createDesignation()"}))).build();
            }
        }

        return response;
    }


    @PUT
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateDesignation(@PathParam("id") Long id, Designation designation) {

        Response response = hasPermission(false);
        if (response != null) return response;


        response = validate(designation);
        if (response != null)
            return response;

        try {
            // Only the name from the body is used. The id comes from the path and the third
            // argument is null, so any other fields in the body are ignored.
            Designation newDesignation = designationService.updateDesignation(id, designation.getName(), null);
            response = Response.ok(newDesignation).build();
        } catch (DesignationExistsException existsError) {
            log.error("DesignationExistsException in updateDesignation()", existsError);
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("name", i18n.getText("upraise.designation.label.exists"))).build();
        } catch (Throwable e) {
            if (e.getCause() != null && e.getCause().getCause() instanceof DesignationExistsException) {
                log.error("DesignationExistsException in updateDesignation()", e);
                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(getErrorJson("name", i18n.getText("upraise.designation.label.exists"))).build();
            } else {
                log.error("Throwable in updateDesignation ", e);

                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(getErrorJson("name", i18n.getText("upraise.unknown.error.in", new Serializable[]{"updateDesignation()"}))).build();
            }
        }

        return response;
    }


    @DELETE
    @Path("/{id}")
    public Response deleteDesignation(@PathParam("id") Long id) {

        // true makes a permission failure report under "errorMessages", matching the other delete
        // error bodies.
        Response response = hasPermission(true);
        if (response != null) return response;

        try {
            designationService.deleteDesignation(id);
            response = Response.ok().build();
        } catch (DesignationUsedException e) {

            // A designation still in use is refused with its own message when the service throws
            // the exception directly.
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("errorMessages", i18n.getText("upraise.cannot.delete.designation.in.use"))).build();
        } catch (Throwable e) {

            // Uses the same two-level cause check as createDesignation, here to catch a wrapped
            // DesignationUsedException.
            if (e.getCause() != null && e.getCause().getCause() instanceof DesignationUsedException) {
                log.error("DesignationExistsException in updateDesignation()", e);
                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(getErrorJson("errorMessages", i18n.getText("upraise.cannot.delete.designation.in.use"))).build();
            } else {
                log.error("Throwable in deleteDesignation() ", e);

                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(getErrorJson("errorMessages", i18n.getText("upraise.unknown.error.in", new Serializable[]{"deleteDesignation()"}))).build();
            }
        }

        return response;
    }

    // Shared by create and update: returns a 400 under "name" when the name is null, empty or
    // whitespace only, and null otherwise.
    private Response validate(Designation designation) {
        Response response = null;

        //Validations
        if (StringUtils.isBlank(designation.getName())) {
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("name", i18n.getText("upraise.designation.name.validation"))).build();
        }

        return response;
    }


    // Returns null when the caller may manage designations and otherwise the 400 to send. isDelete
    // only chooses the error field, "errorMessages" for delete and "name" for the other calls.
    private Response hasPermission(boolean isDelete) {

        Response response = null;
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());

        if (!CompanyDirectoryPermission.hasManageDesignationPermission(loggedIn)) {
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson(isDelete ? "errorMessages" : "name", i18n.getText("upraise.cant.manage.designation.permission"))).build();
        }
        return response;
    }

}
