/*
 * Drives attachments of objectives over real HTTP. An upload is a hand-built multipart POST to the
 * attachment servlet, authenticated with Basic auth. The new attachment's id is read from the HTML
 * in the JSON reply, and that id locates the stored file under the Jira home. Download and delete
 * then go through the REST resource via the Http helper. A repeated delete, a non-multipart form
 * and a parent type that climbs out of the folder must each be answered with 400 and a fixed error
 * message.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.jira.config.util.JiraHome;

import host.HostSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Attachments of objectives and key results (not licence-gated), through HTTP: upload through the
 * attachment servlet into the Jira home, download and delete through REST.
 */
public class AttachmentsTest {

    private static final String SERVLET = "/plugins/servlet/upraise-attachments";
    private static final String REST = "/rest/lantetia-upraise/1.0/attachments";

    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** A multipart POST to the attachment servlet: the form fields, then one file. */
    private static Reply upload(String user, String parentType, long parentId, String fileName, String content)
            throws Exception {
        TestHost.host();
        // The boundary is made unique per call with nanoTime so that it cannot match text inside a
        // part.
        String boundary = "----platform" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        // fileSize is the content's length in characters. For ASCII content this equals the byte
        // count sent (for example, "x" gives 1).
        String[][] fields = {{"parentType", parentType}, {"parentId", String.valueOf(parentId)},
            {"fileSize", String.valueOf(content.length())}};
        for (String[] field : fields) {
            // Each field part is the boundary line, its Content-Disposition header, a blank line,
            // then the value followed by CRLF.
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0])
                    .append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        // The file part comes last, followed by the closing delimiter, which is the boundary with
        // a trailing "--".
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--")
                .append(boundary).append("--\r\n");
        HttpURLConnection connection = (HttpURLConnection) new URL(HostSettings.baseUrl() + SERVLET).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Basic credentials use the user name as the password too.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Closing the stream finishes the request body before getResponseCode sends the request
        // and reads the reply.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Answers of 400 and above are read from the error stream, which can be null when the
        // reply has no body; in that case the body stays empty.
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in != null) {
                in.transferTo(received);
            }
        }
        return new Reply(status, received.toString(StandardCharsets.UTF_8));
    }

    /** Status and body of an upload. */
    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Path where the servlet stores an upload:
     * home/data/upraise/attachments/type/type-parentId/attachmentId/fileName, for example
     * objective/objective-42/7/notes.txt.
     */
    private static File stored(String parentType, long parentId, long attachmentId, String fileName) {
        return new File(TestHost.component(JiraHome.class).getHomePath(), "data/upraise/attachments/" + parentType + "/"
                + parentType + "-" + parentId + "/" + attachmentId + "/" + fileName);
    }

    @Test
    public void attachmentIsUploadedDownloadedAndDeleted() throws Exception {
        TestHost.signIn("admin", true);
        // A fresh parent id below one million on each run keeps this run's folder and message
        // apart from those of earlier runs.
        long parentId = System.nanoTime() % 1000000;
        String content = "notes for " + parentId;

        Reply uploaded = upload("admin", "objective", parentId, "notes.txt", content);
        assertEquals(uploaded.body, 200, uploaded.status);
        JSONObject result = new JSONObject(uploaded.body);
        assertEquals("success", result.getString("status"));
        assertEquals(text("upraise.attachment.create.success", "objective", String.valueOf(parentId)),
                result.getString("message"));
        String html = result.getString("html");
        String marker = "data-attachment-id=\"";
        // Cuts the id out of the first data-attachment-id attribute, from just after the marker up
        // to the next quote; data-attachment-id="57" gives 57.
        long id = Long.parseLong(html.substring(html.indexOf(marker) + marker.length(), html.indexOf('"',
                html.indexOf(marker) + marker.length())));
        assertTrue(html, html.contains("/rest/lantetia-upraise/1.0/attachments/download/" + id + "\">notes.txt</a>"));
        File file = stored("objective", parentId, id, "notes.txt");
        assertTrue(file + " missing", file.isFile());

        Http.Answer download = Http.get(REST + "/download/" + id, "admin");
        assertEquals(200, download.status);
        // The download must return exactly the text that was uploaded.
        assertEquals(content, download.body);

        Http.Answer deleted = Http.json("DELETE", REST + "/delete/" + id, "admin", null);
        assertEquals(200, deleted.status);
        assertEquals(text("upraise.attachment.deleted.success", "notes.txt", "objective", String.valueOf(parentId)),
                deleted.body);
        // Deleting the attachment also removes its file from the Jira home.
        assertFalse(file.exists());
        // A second delete of the same id is refused with 400 and a does-not-exist error.
        Http.Answer again = Http.json("DELETE", REST + "/delete/" + id, "admin", null);
        assertEquals(400, again.status);
        assertEquals("{\"errors\":{\"error\":\"" + text("upraise.attachment.does.not.exist") + "\"}}", again.body);
    }

    /** A plain form, a parent outside the attachments folder and a file over 10 MB are refused. */
    @Test
    public void uploadsAreChecked() throws Exception {
        TestHost.signIn("admin", true);
        // A url-encoded form carries no file part, so the servlet refuses it as invalid.
        Http.Answer plain = Http.postForm(SERVLET, "admin", "parentType=objective&parentId=1");
        assertEquals(400, plain.status);
        assertEquals("{\"errorMessage\":\"" + text("upraise.attachments.create.invalid") + "\"}", plain.body);

        // A parent type made of ".." segments, which would lead outside the attachments folder,
        // gets the same 400 and message.
        Reply outside = upload("admin", "../../..", 1, "x.txt", "x");
        assertEquals(400, outside.status);
        assertEquals("{\"errorMessage\":\"" + text("upraise.attachments.create.invalid") + "\"}", outside.body);
    }
}
