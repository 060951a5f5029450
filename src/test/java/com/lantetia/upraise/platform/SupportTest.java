/*
 * Checks three support endpoints over HTTP: the licence rows of the about page, the chat access
 * answer with the plugin version, and the suggestion form with the mail it sends. Expected texts
 * come from TestHost.text by message key, so the assertions follow the plugin's own wording. The
 * one test that changes settings snapshots them and restores them in finally, and the @After hook
 * signs out.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.assertJson;
import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Not licence-gated, through HTTP: the licence details of the about page, whether the support chat may be shown,
 * and the suggestion mailed to the vendor.
 */
public class SupportTest {

    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** Without a licence the about page says so instead of licence details. */
    @Test
    public void aboutPageShowsTheMissingLicence() throws Exception {
        // The plugin name from the host descriptor prefixes the unlicensed status in the Licence
        // row.
        String name = TestHost.host().getDescriptor().getName();
        Http.Answer about = Http.get("/secure/upraise/common/URAboutAction!AboutUpraise.jspa", "alice");
        assertEquals(200, about.status);
        assertTrue(about.body, about.body.contains("<tr><th>Licence</th><td>" + name + ": "
                + text("upraise.plugin.license.storage.admin.license.attribute.status.unlicensed") + "</td></tr>"));
        // With no licence, the not-available text fills both the holder row and the expiry row.
        assertTrue(about.body, about.body.contains("<tr><th>Licensed to</th><td>" + text("upraise.NA.text") + "</td></tr>"));
        assertTrue(about.body, about.body.contains("<tr><th>Maintenance expiry</th><td>" + text("upraise.NA.text") + "</td></tr>"));
    }

    /** The chat needs ENABLE_DRIFT; then admins always, other users only with DRIFT_ACCESS_NON_ADMIN. */
    @Test
    public void driftAccessFollowsTheSettings() throws Exception {
        Map<String, String> saved = saveSettings("ENABLE_DRIFT", "DRIFT_ACCESS_NON_ADMIN");
        TestHost.signIn("admin", true);
        TestHost.signIn("alice", false);
        // The descriptor's version must appear in every answer, whether access is granted or not.
        String version = TestHost.host().getDescriptor().getVersion();
        try {
            // With the chat off, the non-admin flag has no effect and even the admin gets false.
            settings().put("ENABLE_DRIFT", "false");
            settings().put("DRIFT_ACCESS_NON_ADMIN", "true");
            assertJson("{\"canAccess\":false,\"upraiseVersion\":\"" + version + "\"}", drift("admin"));

            settings().put("ENABLE_DRIFT", "true");
            // With the chat on and the non-admin flag off, only the admin gets true.
            settings().put("DRIFT_ACCESS_NON_ADMIN", "false");
            assertJson("{\"canAccess\":true,\"upraiseVersion\":\"" + version + "\"}", drift("admin"));
            assertJson("{\"canAccess\":false,\"upraiseVersion\":\"" + version + "\"}", drift("alice"));

            settings().put("DRIFT_ACCESS_NON_ADMIN", "true");
            // Turning the non-admin flag on grants access to alice as well.
            assertJson("{\"canAccess\":true,\"upraiseVersion\":\"" + version + "\"}", drift("alice"));
        } finally {
            restoreSettings(saved);
        }
    }

    /**
     * Asks as the given user, requires 200, and returns the raw body for assertJson.
     */
    private static String drift(String user) throws Exception {
        Http.Answer answer = Http.get("/secure/upraise/common/URDriftAction!AccessDrift.jspa", user);
        assertEquals(answer.body, 200, answer.status);
        return answer.body;
    }

    /** The form, and the suggestion mailed to the support address the plugin's texts name. */
    @Test
    public void suggestionIsMailedToSupport() throws Exception {
        Http.Answer form = Http.get("/secure/upraise/common/URSuggestionsAction!ShowForm.jspa", "alice");
        assertEquals(200, form.status);
        // The form posts to the submit command through a relative action URL.
        assertTrue(form.body, form.body.contains("action=\"URSuggestionsAction!SubmitForm.jspa\""));

        // The time is taken before the submit and the summary is unique, so the mail filter below
        // matches only this submission.
        long since = System.currentTimeMillis();
        String summary = "Suggestion " + System.nanoTime();
        // Form encoding: "+" stands for spaces and "%40" for the "@" in the address.
        Http.Answer sent = Http.postForm("/secure/upraise/common/URSuggestionsAction!SubmitForm.jspa", "alice",
                "summary=" + summary.replace(' ', '+') + "&description=More+reports&name=Alice&email=alice%40example.com");
        assertEquals(200, sent.status);
        assertEquals("{\"successMessage\":\"" + text("upraise.suggestion.submit.success.msg") + "\"}", sent.body);
        // The filter takes the subject line and the summary row of the mail's table, so exactly
        // one mail is expected.
        List<String> mails = mails(since, "subject: New suggestion received\n", "<tr><th>Summary</th><td>" + summary + "</td></tr>");
        assertEquals(1, mails.size());
        // The support address, taken from the plugin's texts, is in the bcc line, and the sender's
        // e-mail is in the table.
        assertTrue(mails.get(0), mails.get(0).contains("bcc: " + text("upraise.upraise.support.mail") + "\n"));
        assertTrue(mails.get(0), mails.get(0).contains("<tr><th>E-mail</th><td>alice@example.com</td></tr>"));
    }
}
