/*
 * Serves and removes uploaded attachments, which live on disk under the Jira home at
 * data/upraise/attachments/<parentType>/<parentType>-<parentId>/<attachmentId>/<fileName>. Both
 * endpoints parse the id from the path, load the attachment record through AttachmentService and
 * rebuild that path from the record's fields, so the layout must match the one the upload servlet
 * writes. Download hands the file back as an octet stream. Delete first checks the caller's
 * permission, then removes the database record and only after that the file and its folder. It
 * reports success only when both the record and the file were removed.
 */
package com.lantetia.upraise.jira.attachment;

import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.AttachmentService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.File;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * This service class is used to download and delete attachments.
 * 
 */
@Path ("/attachments")
@Consumes ({ MediaType.APPLICATION_JSON })
public class URAttachmentRestService extends BaseRestService {

    // Maps the logged-in Jira user to the stored User that the delete permission check needs.
    private final UserService userService;

    private final I18nResolver i18n;

    // Supplies the caller whose permission is checked on delete.
    private final JiraAuthenticationContext jiraAuthContext;

    private final AttachmentService attachmentService;

    /**
     * Constructs a new {@link URAttachmentRestService}
     * 
     * @param userService found user Service
     * @param resolver Acesses messages from the correct resource bundle
     * @param objectiveService Objective Service
     * @param jiraAuthContext Returns the current authentication context.
     * @param i18n Root to internalization
     * @param attachmentService Attachment Service
     */
    public URAttachmentRestService(UserService userService, I18nResolver resolver,
            ObjectiveService objectiveService, JiraAuthenticationContext jiraAuthContext, I18nResolver i18n,
            AttachmentService attachmentService) {

        this.userService = userService;
        this.attachmentService = attachmentService;
        this.i18n = i18n;
        this.jiraAuthContext = jiraAuthContext;
    }

    /**
     * This method is to download the attachment to site.
     * 
     * @param attachIdStr Attachment id
     * @param request Request object.
     * @return Attachment as downloaded file.
     */
    @GET
    @Path ("/download/{attachId}")
    @Produces (MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAttachment(@PathParam ("attachId") final String attachIdStr,
            @Context HttpServletRequest request) {
        // NumberUtils.toLong yields 0 for a missing or non-numeric id, so a bad id becomes a
        // lookup of id 0 rather than an exception.
        long attachId = NumberUtils.toLong(attachIdStr);
        Attachment attachment = attachmentService.findById(attachId);
        // With no matching record the method returns null instead of a Response, which JAX-RS
        // answers with 204 No Content.
        if (attachment != null) {
            JiraHome jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class);
            String jiraHomePath = jiraHome.getHomePath();
            // Example: parent type objective, parent id 12, attachment id 40 and file a.pdf give
            // <home>/data/upraise/attachments/objective/objective-12/40/a.pdf.
            File download = new File(jiraHomePath + File.separator + "data" + File.separator
                    + "upraise" + File.separator + "attachments"
                    + File.separator + attachment.getParentType() + File.separator + attachment.getParentType() + "-"
                    + attachment.getParentId() + File.separator + attachment.getId() + File.separator
                    + attachment.getFileName());
            // Passing a File entity lets the JAX-RS runtime stream the file's bytes as the
            // response body.
            Response.ResponseBuilder response = Response.ok(download);
            // The attachment disposition makes browsers save the file under its stored name rather
            // than display it.
            response.header("Content-Disposition", "attachment; filename=" + attachment.getFileName());
            return response.build();
        } else {
            return null;
        }
    }

    /**
     * This method is to delete the attachment from site.
     * 
     * @param attachIdStr Attachment id
     * @param request Request object.
     * @return Result of the deletion.
     */
    @SuppressWarnings ("deprecation")
    @DELETE
    @Path ("/delete/{attachId}")
    @Produces (MediaType.APPLICATION_OCTET_STREAM)
    @RequiresXsrfCheck
    public Response deleteAttachment(@PathParam ("attachId") final String attachIdStr,
            @Context HttpServletRequest request) {
        // Same parsing as download: a non-numeric id becomes 0.
        long attachId = NumberUtils.toLong(attachIdStr);
        Attachment attachment = attachmentService.findById(attachId);
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        // A missing record and a missing permission both answer 400, with a JSON error whose
        // message comes from the resource bundle.
        if (attachment == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("error", i18n.getText("upraise.attachment.does.not.exist"))).build();
        }
        if (!OkrPermission.hasDeleteAttachment(loggedIn, attachment)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("error", i18n.getText("upraise.cant.delete.attachment.permission"))).build();
        }
        JiraHome jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class);
        String jiraHomePath = jiraHome.getHomePath();
        // Same layout as the download path, stopping at the per-attachment folder so that folder
        // can be removed after the file.
        String folderPath = jiraHomePath + File.separator + "data" + File.separator
                + "upraise" + File.separator + "attachments"
                + File.separator + attachment.getParentType() + File.separator + attachment.getParentType() + "-"
                + attachment.getParentId() + File.separator + attachment.getId();
        File directory = new File(folderPath);
        File download = new File(folderPath + File.separator + attachment.getFileName());
        // The database row is removed first. If that fails, nothing on disk is touched and the
        // error branch answers.
        boolean deletedFromDb = attachmentService.deleteAttachement(attachment);
        boolean deleted = false;
        if (deletedFromDb) {
            // Only the file deletion decides the outcome. The folder delete result is ignored, and
            // File.delete leaves a folder that still holds other entries.
            deleted = download.delete();
            directory.delete();
        }
        // A failed file delete after a successful record delete also takes the error branch. The
        // record is not restored.
        if (deleted && deletedFromDb) {
            // The message arguments are the file name, the parent type and the parent id as text.
            Response.ResponseBuilder response = Response.ok(i18n.getText("upraise.attachment.deleted.success",
                    new Serializable[]{attachment.getFileName(), attachment.getParentType(),
                    attachment.getParentId().toString()}));
            response.header("Content-Disposition", "attachment; filename=" + attachment.getFileName());
            return response.build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("error",
                            i18n.getText("upraise.attachment.delete.error",
                                    new Serializable[]{attachment.getFileName()})))
                    .build();
        }
    }
}
