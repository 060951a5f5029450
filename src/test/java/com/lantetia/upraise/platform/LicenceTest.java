/*
 * Exercises the licence servlet page and the licence gate over HTTP on a host that has no licence.
 * Expected texts come from `text(key)`, so the checks follow the message bundles rather than fixed
 * wording. Each Http.Answer exposes the status, body, redirect location and content type that the
 * assertions inspect.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.testsupport.Http;

import host.HostSettings;

import org.junit.Test;

/**
 * The licence page (LicenseServlet) and LicenseChecker's refusals as the gated entries meet them. The host
 * has no licence, so every gated entry is refused.
 */
public class LicenceTest {

    /**
     * The servlet path; gated page commands also redirect here.
     */
    private static final String PAGE = "/plugins/servlet/lantetia-upraise-license";

    @Test
    public void licencePageIsForJiraAdministratorsOnly() throws Exception {
        // Non-administrators get this message in a 200 page, not an error status.
        String unpermitted = text("upraise.plugin.license.storage.admin.unpermitted");

        Http.Answer asUser = Http.get(PAGE, "alice");
        assertEquals(200, asUser.status);
        assertTrue(asUser.body, asUser.body.contains(unpermitted));
        assertFalse(asUser.body, asUser.body.contains("upm#manage"));

        // A POST with an empty form is refused with the same message.
        Http.Answer postAsUser = Http.postForm(PAGE, "alice", "");
        assertTrue(postAsUser.body, postAsUser.body.contains(unpermitted));

        Http.Answer getAsAdmin = Http.get(PAGE, "admin");
        assertEquals(200, getAsAdmin.status);
        assertTrue(getAsAdmin.body, getAsAdmin.body.contains(
                text("upraise.plugin.license.storage.admin.upm.licensing.aware.nolicense.title")));
        assertFalse(getAsAdmin.body, getAsAdmin.body.contains(unpermitted));

        // For admin, the POST shows the no-licence message and a link to the plugin manager's
        // manage page for this plugin.
        Http.Answer postAsAdmin = Http.postForm(PAGE, "admin", "");
        assertEquals(200, postAsAdmin.status);
        assertTrue(postAsAdmin.body, postAsAdmin.body.contains(
                text("upraise.plugin.license.storage.admin.upm.licensing.aware.nolicense.msg")));
        assertTrue(postAsAdmin.body, postAsAdmin.body.contains("/plugins/servlet/upm#manage/lantetia-upraise"));
        assertFalse(postAsAdmin.body, postAsAdmin.body.contains(unpermitted));
    }

    @Test
    public void anonymousIsSentToSignInButSeesTheFeatureDisabledPage() throws Exception {
        // A null user requests anonymously; the answer is a 302 to the login page with the page as
        // os_destination.
        Http.Answer anonymous = Http.get(PAGE, null);
        assertEquals(302, anonymous.status);
        assertTrue(anonymous.location, anonymous.location.startsWith(HostSettings.baseUrl() + "/login.jsp?os_destination="));

        // With featureDisabled=true, even an anonymous request gets a 200 page with the disabled
        // and not-available texts.
        Http.Answer disabled = Http.get(PAGE + "?featureDisabled=true", null);
        assertEquals(200, disabled.status);
        assertTrue(disabled.body, disabled.body.contains(text("upraise.features.feature.disabled")));
        assertTrue(disabled.body, disabled.body.contains(text("upraise.features.not.available")));
    }

    /** A gated page command is redirected to the licence page; a gated JSON command answers 400 with the reason. */
    @Test
    public void gatedWebworkCommandsAreRefused() throws Exception {
        // A gated page command redirects to exactly the licence page URL, even for admin.
        Http.Answer page = Http.get("/secure/upraise/admin/URSettingsAction!ListAll.jspa", "admin");
        assertEquals(302, page.status);
        assertEquals(HostSettings.baseUrl() + PAGE, page.location);

        // A gated JSON command instead answers 400 with a JSON errorMessages array holding the
        // licence-invalid text.
        Http.Answer json = Http.postForm("/secure/upraise/admin/URSettingsAction!SaveUnitOkrVisibility.jspa", "admin",
                "unitOkrVisibilityEnabled=true");
        assertEquals(400, json.status);
        assertTrue(json.contentType, json.contentType.startsWith("application/json"));
        assertEquals("{\"errorMessages\":[\"" + text("upraise.plugin.license.invalid") + "\"]}", json.body);
    }
}
