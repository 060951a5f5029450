/*
 * Accepts bulk imports of users and teams as JSON in the raw request body, passes the parsed
 * object to UserService or TeamService, and returns the JSON object the service produces. Both
 * endpoints read the whole body line by line in the request's charset, or in UTF-8 when none is
 * given. They cut away anything before the first "{", parse the rest, and close the reader chain
 * in a finally block. Any exception during reading, parsing or import becomes a 400 whose error
 * body is built from a localized message together with the exception.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/ImportExport")
@Consumes({MediaType.APPLICATION_JSON})
public class ImportExportRestService extends BaseRestService {
    private static final Logger log = LoggerFactory.getLogger(ImportExportRestService.class);
    private final UserService userService;
    private final TeamService teamService;
    private final I18nResolver i18n;

    public ImportExportRestService(final UserService userService,
                                   final TeamService teamService,
                                   I18nResolver i18n) {
        this.userService = userService;
        this.teamService = teamService;
        this.i18n = i18n;
    }

    @PUT
    @Path("/import-users")
    @Produces({MediaType.APPLICATION_JSON})
    @RequiresXsrfCheck
    public Response importUsers(
            @Context HttpServletRequest request
    ) throws IOException {
        BufferedReader bufferedReader = null;
        // The importer's Jira key is passed to importUsers. It is read before the try, so a
        // failure at this line is not turned into the 400 response.
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        ServletInputStream stream = null;
        InputStreamReader inputStreamReader = null;
        JSONObject resultJSON = new JSONObject();
        try {
            stream = request.getInputStream();
            String charsetName = request.getCharacterEncoding();
            // The servlet reports null when the client sent no charset; UTF-8 is used in that
            // case.
            if (charsetName == null) {
                charsetName = "UTF-8";
            }
            inputStreamReader = new InputStreamReader(stream, charsetName);
            bufferedReader = new BufferedReader(inputStreamReader);
            String tempString = null;
            String result = "";
            // Each line is joined back with "\n", since readLine strips the terminator whether it
            // was "\n" or "\r\n"; the body therefore always ends in "\n" when not empty.
            while ((tempString = bufferedReader.readLine()) != null) {
                result += tempString + "\n";
            }

            // Drops any text before the first brace. For example, "data=\n{"a":1}\n" becomes
            // "{"a":1}\n", which is trimmed before parsing. With no "{" at all, indexOf returns
            // -1, substring throws, and the catch returns 400.
            int i = result.indexOf("{");
            result = result.substring(i);
            JSONObject json = new JSONObject(result.trim());

            resultJSON = userService.importUsers(json, loggedInUser.getKey());

        } catch (final Exception e) {
            log.error("Exception in importing users", e);
            // The caught exception is handed to getErrorJson along with the localized message.
            return Response.status(400).entity(getErrorJson("errorMessages", i18n.getText("upraise.exception.in.importing.users"), e)).build();
        } finally {
            // Closing the BufferedReader also closes the reader and stream it wraps, so the two
            // closes that follow repeat it; each is guarded because a failure may have happened
            // before that object was created.
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
            if (stream != null) {
                stream.close();
            }
        }
        // The service result is turned into a string here, and that string is sent as the body.
        final Response response = Response.ok().entity(resultJSON.toString()).build();

        return response;
    }

    @PUT
    @Path("/import-teams")
    @RequiresXsrfCheck
    @Produces({MediaType.APPLICATION_JSON})
    public Response importTeams(
            @Context HttpServletRequest request
    ) throws IOException {

        ServletInputStream stream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        JSONObject resultObject = new JSONObject();
        try {
            stream = request.getInputStream();
            String charsetName = request.getCharacterEncoding();
            if (charsetName == null) {
                charsetName = "UTF-8";
            }
            inputStreamReader = new InputStreamReader(stream, charsetName);
            bufferedReader = new BufferedReader(inputStreamReader);
            String tempString = null;
            String result = "";
            while ((tempString = bufferedReader.readLine()) != null) {
                result += tempString + "\n";
            }
            int i = result.indexOf("{");
            result = result.substring(i);
            JSONObject json = new JSONObject(result.trim());
            // Unlike the user import, no caller key is passed to the team import.
            resultObject = teamService.importTeams(json, false);
        } catch (Exception e) {

            log.error("Exception in importing teams", e);
            return Response.status(400).entity(getErrorJson("errorMessages", i18n.getText("upraise.exception.in.importing.team"), e)).build();
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
            if (stream != null) {
                stream.close();
            }
        }
        final Response response = Response.ok().entity(resultObject.toString()).build();

        return response;
    }
}
