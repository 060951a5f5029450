/*
 * Accepts multipart uploads from a logged-in user, saves each file part under the Jira home and
 * answers with JSON that carries a rendered HTML list of the new attachments. doGet delegates to
 * doPost, so both methods behave the same. The upload runs in order: login check, multipart check,
 * create-permission check, reading the parentType, parentId and fileSize form fields, a
 * declared-size check, and confining the parent folder under the attachments root. Then, for each
 * file part, the attachment record is created first so its generated id can name the folder the
 * bytes are written to. Failures answer 400 with an errorMessage field, except a missing login,
 * which answers 401 with no body.
 */
package com.lantetia.upraise.jira.attachment;

import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.AttachmentService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * This servlet class is used to upload the attachment to site.
 * 
 */
public class URAttachmentServlet extends HttpServlet {

    /**
     * Resolves error and success messages, and is passed to the list template.
     */
    private final I18nResolver i18n;

    /**
     * Renders the HTML list of newly stored attachments returned in the html field.
     */
    private final TemplateRenderer templateRenderer;

    private final UserService userService;

    private final AttachmentService attachmentService;

    /**
     * Identifies the uploader, whose key is stored as each attachment's creator.
     */
    private final JiraAuthenticationContext jiraAuthContext;

    private static final long serialVersionUID = -6055588400656530718L;

    /**
     * Max file size. MAX FILE SIZE 10MB.
     */
    private static final int MAX_FILE_SIZE = 10485760;

    /**
     * Constructs a new {@link URAttachmentServlet}
     * 
     * @param i18n Root to internalization
     * @param attachmentService Attachment Service
     * @param jiraAuthContext Returns the current authentication context.
     * @param templateRenderer template Renderer
     * @param userService found user Service
     */
    public URAttachmentServlet(I18nResolver i18n, AttachmentService attachmentService,
            JiraAuthenticationContext jiraAuthContext, TemplateRenderer templateRenderer, UserService userService) {
        this.i18n = i18n;
        this.attachmentService = attachmentService;
        this.jiraAuthContext = jiraAuthContext;
        this.templateRenderer = templateRenderer;
        this.userService = userService;
    }

    /**
     * doGET method which calls doPOST.
     * 
     * @param request Servlet Request
     * @param response Servlet response
     * @throws IOException Throws IO Exception
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // GET requests run the full upload handling.
        doPost(request, response);
    }

    /**
     * doPost which is used to upload the file.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Every answer written below is the JSON text of result, sent under this content type.
        response.setContentType("text/html");
        JSONObject result = new JSONObject();
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        // Answers 401 with no body, before any parsing or permission work.
        if (loggedInUser == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // The stored user is needed for the create-permission check and is passed to the template.
        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());

        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Commons FileUpload rejects any single part over 10485760 bytes during parseRequest with
        // FileSizeLimitExceededException, which the catch block maps to the size-exceeded message.
        upload.setFileSizeMax(MAX_FILE_SIZE);
        try {

            boolean isMultipartContent = ServletFileUpload.isMultipartContent(request);
            if (!isMultipartContent) {
                result.put("errorMessage", i18n.getText("upraise.attachments.create.invalid"));
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().print(result.toString());
                return;
            }
            // The create-permission check depends only on the user, not on the parent the file is
            // attached to.
            if (!OkrPermission.hasCreateAttachment(loggedIn)) {
                result.put("errorMessage", i18n.getText("upraise.cant.add.attachment.permission"));
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().print(result.toString());
                return;
            }
            Long parentId = null;
            String parentIdStr = "";
            String parentType = null;
            Long fileSize = 0l;
            // The whole body is parsed once here, and the loops below walk the same list again.
            List<FileItem> fields = upload.parseRequest(request);
            Iterator<FileItem> it = fields.iterator();
            // A multipart body with no parts returns status 200 with no body written.
            if (!it.hasNext()) {
                return;
            }
            it = fields.iterator();
            while (it.hasNext()) {
                FileItem fileItem = it.next();
                if (fileItem.isFormField()) {
                    if ("parentType".equals(fileItem.getFieldName())) {
                        parentType = fileItem.getString();
                    } else if ("parentId".equals(fileItem.getFieldName())) {
                        // A non-numeric parentId becomes 0, while parentIdStr keeps the raw text
                        // for the success message.
                        parentId = NumberUtils.toLong(fileItem.getString());
                        parentIdStr = fileItem.getString();
                    } else if ("fileSize".equals(fileItem.getFieldName())) {
                        // fileSize is the size the client declares, and it stays 0 when the field
                        // is absent or non-numeric.
                        fileSize = NumberUtils.toLong(fileItem.getString());
                    }
                }
            }
            // This checks the declared size, while setFileSizeMax limits the actual parts.
            // Example: a declared fileSize of 10485761 is rejected here before any folder or
            // record is created.
            if (fileSize > MAX_FILE_SIZE) {
                result.put("errorMessage", i18n.getText("upraise.attachments.create.size.exceed"));
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().print(result.toString());
                return;
            }
            JiraHome jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class);
            String jiraHomePath = jiraHome.getHomePath();
            File attachmentsHome = new File(jiraHomePath + File.separator + "data" + File.separator
                    + "upraise" + File.separator + "attachments");
            // Example: parentType objective and parentId 12 give
            // attachments/objective/objective-12. An absent parentType becomes the text null in
            // the path.
            File dataHome = new File(attachmentsHome.getPath()
                    + File.separator + parentType + File.separator + parentType + "-" + parentId);
            // Canonical paths resolve dot-dot segments and links. A parentType such as ../../x
            // that climbs out of the attachments root therefore fails this check, and the request
            // is rejected before any folder is made.
            if (!isInsideFolder(attachmentsHome, dataHome)) {
                result.put("errorMessage", i18n.getText("upraise.attachments.create.invalid"));
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().print(result.toString());
                return;
            }
            if (!dataHome.exists()) {
                // mkdirs also creates the attachments root and the parent-type folder the first
                // time they are needed.
                dataHome.mkdirs();
            }
            it = fields.iterator();
            List<Attachment> attachments = new ArrayList<Attachment>();
            while (it.hasNext()) {
                FileItem fileItem = it.next();
                // Form fields were read in the first pass, so only file parts are handled here.
                if (!fileItem.isFormField()) {
                    // Strip any client-supplied path so the file stays inside its attachment folder
                    String fileName = FilenameUtils.getName(fileItem.getName());
                    Attachment attachment = new Attachment(null, parentType, parentId, fileName,
                            fileItem.getContentType(), null, loggedInUser.getKey(), fileItem.getSize());
                    // The record is created before the write so that its generated id can name the
                    // folder. If the write then fails, the record stays and the catch block
                    // reports the generic upload error.
                    attachment = attachmentService.createAttachement(attachment);
                    // Example: attachment id 40 under objective-12 gives objective-12/40, one
                    // folder per attachment, so equal file names never collide.
                    File attachmentIdFolder = new File(dataHome + File.separator + attachment.getId());
                    if (!attachmentIdFolder.exists()) {
                        attachmentIdFolder.mkdirs();
                    }
                    String filePath = attachmentIdFolder + File.separator + fileName;
                    File storedFile = new File(filePath);
                    // Writes the part's bytes, whether buffered in memory or in a temporary file,
                    // to the final location.
                    fileItem.write(storedFile);
                    attachments.add(attachment);
                }
            }
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("req", request);
            context.put("i18n", i18n);
            context.put("attachments", attachments);
            context.put("loggedIn", loggedIn);
            StringWriter writer = new StringWriter();

            // The list holds only the attachments from this request, not those already stored for
            // the parent.
            templateRenderer.render("/templates/upraise/common/upraise_attachments_list.vm", context, writer);
            result.put("html", writer.toString());
            result.put("status", "success");
            result.put("message", i18n.getText("upraise.attachment.create.success",
                    new Serializable[]{parentType, parentIdStr}));
            response.getWriter().print(result.toString());
            return;
        } catch (Exception e) {
            try {
                // Size-limit exceptions from parseRequest get the same message as the
                // declared-size check. Every other exception, including a failed write or template
                // render, gets the generic upload message.
                result.put("errorMessage", i18n.getText(e instanceof FileUploadBase.FileSizeLimitExceededException
                        ? "upraise.attachments.create.size.exceed" : "upraise.exception.while.uploading.file"));
            } catch (JSONException e1) {
                // If even the error message cannot be added, result is printed with whatever
                // fields it already held.
                e1.printStackTrace();
            }
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().print(result.toString());
            return;
        }
    }

    /**
     * Checks whether the target folder lies within the base folder.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        // Appending the separator stops a sibling such as attachments2 from passing as inside
        // attachments. The base folder itself also fails, because its canonical path lacks the
        // trailing separator.
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }
}
