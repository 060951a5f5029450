package com.lantetia.upraise.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.sal.api.message.I18nResolver;



import org.junit.Test;

/** Real HTTP calls to the entry points the host stand-in serves (signed in through HTTP Basic, password = name). */
public class HttpEntryPointsTest {

    @Test
    public void gatedRestCallIsRefusedWithThePluginsLicenceMessage() throws Exception {
        String[] answer = get("/rest/lantetia-upraise/1.0/okr/objective/1", "admin");
        assertEquals("400", answer[0]);
        assertEquals(text("upraise.plugin.license.invalid"), answer[2]);
    }

    @Test
    public void ungatedWebworkCommandAnswersWithDataFromTheDatabase() throws Exception {
        // The first request of a user creates the plugin's user row (BaseWebAction); the second lists it.
        get("/secure/upraise/admin/URUserAction!GetAllUsers.jspa", "alice");
        String[] answer = get("/secure/upraise/admin/URUserAction!GetAllUsers.jspa", "alice");
        assertEquals("200", answer[0]);
        assertTrue(answer[1], answer[1].startsWith("application/json"));
        assertTrue(answer[2], answer[2].contains("\"jiraUsername\":\"alice\""));
    }

    @Test
    public void webworkCommandRendersItsViewTemplate() throws Exception {
        String[] answer = get("/secure/upraise/common/URAboutAction!AboutUpraise.jspa", "admin");
        assertEquals("200", answer[0]);
        assertTrue(answer[1], answer[1].startsWith("text/html"));
        String name = TestHost.host().getDescriptor().getName();
        String version = TestHost.host().getDescriptor().getVersion();
        assertTrue(answer[2], answer[2].contains("<h1>" + name + "</h1>"));
        assertTrue(answer[2], answer[2].contains("v" + version));
    }

    @Test
    public void licencePageIsRendered() throws Exception {
        String[] answer = get("/plugins/servlet/lantetia-upraise-license", "admin");
        assertEquals("200", answer[0]);
        assertTrue(answer[2], answer[2].contains(
                text("upraise.plugin.license.storage.admin.upm.licensing.aware.nolicense.title")));
    }

    private static String text(String key) {
        return TestHost.component(I18nResolver.class).getText(key);
    }

    /** Status, content type and body of a GET as the user. */
    private static String[] get(String path, String user) throws Exception {
        Http.Answer answer = Http.get(path, user);
        return new String[] {String.valueOf(answer.status), answer.contentType, answer.body};
    }
}
