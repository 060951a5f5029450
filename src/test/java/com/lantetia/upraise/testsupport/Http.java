/*
 * Sends real HTTP requests to the host at HostSettings' base URL and returns an Answer with the
 * status, content type, Location and body text. get, postForm and json all go through the private
 * call method and differ only in method, content type and body. Basic credentials reuse the user
 * name as the password. written serialises an entity with the same Jackson JAXB provider, so tests
 * can compare it with what came over the wire.
 */
package com.lantetia.upraise.testsupport;

import host.HostSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;

/** Real HTTP calls to the host stand-in, signed in through HTTP Basic (password = user name; null user = anonymous). */
public final class Http {

    /** What came back: status, content type, Location header and body. */
    public static final class Answer {
        public final int status;
        public final String contentType;
        public final String location;
        public final String body;

        Answer(int status, String contentType, String location, String body) {
            this.status = status;
            this.contentType = contentType;
            this.location = location;
            this.body = body;
        }

        /** The body read as JSON. */
        public JsonNode json() throws IOException {
            return new ObjectMapper().readTree(body);
        }

        @Override
        public String toString() {
            return status + " " + contentType + " " + location + "\n" + body;
        }
    }

    private Http() {
    }

    public static Answer get(String path, String user) throws IOException {
        return call("GET", path, user, null, null);
    }

    /** A POST of a form (application/x-www-form-urlencoded text such as "a=1&b=2") past Jira's XSRF check. */
    public static Answer postForm(String path, String user, String form) throws IOException {
        return call("POST", path, user, "application/x-www-form-urlencoded; charset=UTF-8", form);
    }

    /** A call with a JSON body (REST). */
    public static Answer json(String method, String path, String user, String json) throws IOException {
        return call(method, path, user, "application/json", json);
    }

    /** The entity as JSON, as the host's REST layer writes it (Jackson 1 with JAXB annotations). */
    public static JsonNode written(Object entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty annotation array and a null header map are passed, so only the entity's own
        // class and JSON annotations shape the output.
        new JacksonJaxbJsonProvider().writeTo(entity, entity.getClass(), entity.getClass(), new Annotation[0],
                MediaType.APPLICATION_JSON_TYPE, null, out);
        return new ObjectMapper().readTree(out.toString(StandardCharsets.UTF_8));
    }

    private static Answer call(String method, String path, String user, String contentType, String body) throws IOException {
        // Touches the shared host first so it is started before its base URL is read and connected
        // to.
        TestHost.host();
        HttpURLConnection connection = (HttpURLConnection) new URL(HostSettings.baseUrl() + path).openConnection();
        // Redirects are not followed, so a 3xx answer comes back as it is and its Location header
        // stays readable.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Sent on every method, not only on form posts.
        connection.setRequestProperty("X-Atlassian-Token", "no-check");
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The request goes out here; any body must already be written above.
        int status = connection.getResponseCode();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // For 400 and above, getInputStream throws, so the error stream is read instead.
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            // getErrorStream can return null when the reply has no body, which leaves the body
            // empty.
            if (in != null) {
                in.transferTo(received);
            }
        }
        // String.valueOf turns a missing content type into the text "null", so contentType is
        // never null, while location stays null when the header is absent.
        return new Answer(status, String.valueOf(connection.getContentType()), connection.getHeaderField("Location"),
                received.toString(StandardCharsets.UTF_8));
    }
}
