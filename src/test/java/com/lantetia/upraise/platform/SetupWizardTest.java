/*
 * Walks the first-run wizard over HTTP as the admin, in order: show the page, save the company
 * name, save the features, save the users. The last step sets INITIAL_SETUP_DONE, after which the
 * page redirects to the dashboard and further user saves are forbidden. Each test therefore
 * removes that flag first and restores every listed setting in finally. Mails are found with
 * TestHost.mails by a start time and by header or body lines.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.assertJson;
import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import host.HostSettings;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The first-run wizard (URInitialSetupAction), not licence-gated, through HTTP: company name, features,
 * plugin admins and invited users; once done it leads to the dashboard and takes no more admins.
 */
public class SetupWizardTest {

    private static final String WIZARD = "/secure/upraise/admin/URInitialSetupAction!";
    /**
     * Every setting either test changes, snapshotted as one group so that all the wizard's writes
     * are undone.
     */
    private static final String[] SETTINGS = {"INITIAL_SETUP_DONE", "organisation_name", "okr_enabled",
        "feedback_enabled", "form_enabled", "IS_LIMITED_ROLLOUT", "USER_NOTIFICATIONS"};

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void wizardSetsUpThePlugin() throws Exception {
        Map<String, String> saved = saveSettings(SETTINGS);
        TestHost.signIn("admin", true);
        // bob, carol and dave are signed in as non-admins first so the users step can name them as
        // existing users.
        TestHost.signIn("bob", false);
        TestHost.signIn("carol", false);
        TestHost.signIn("dave", false);
        UserService users = TestHost.component(UserService.class);
        try {
            // Removing the done flag reopens the wizard; with the flag set, the page redirects, as
            // checked at the end.
            settings().remove("INITIAL_SETUP_DONE");
            // Switched on because the users step is expected to send the role and access mails
            // counted below.
            settings().put("USER_NOTIFICATIONS", "true");
            // The nanoTime suffix makes the name unique, so both the stored value and the table
            // row must come from this run.
            String company = "Acme " + System.nanoTime();

            Http.Answer page = Http.get(WIZARD + "InitialSetup.jspa", "admin");
            assertEquals(200, page.status);
            assertTrue(page.body, page.body.contains("Signed in as: Ada Admin (admin)"));

            // Form encoding: spaces in the company name are sent as "+".
            Http.Answer name = Http.postForm(WIZARD + "SaveCompanyName.jspa", "admin", "companyName=" + company.replace(' ', '+'));
            assertEquals(200, name.status);
            // assertJson compares the members regardless of their order in the answer.
            assertJson("{\"status\":\"success\",\"successMessage\":\"" + text("upraise.company.name.saved.successfully")
                    + "\"}", name.body);
            assertEquals(company, settings().get("organisation_name"));

            Http.Answer features = Http.postForm(WIZARD + "SaveFeatures.jspa", "admin",
                    "okrsEnabled=true&feedbacksEnabled=false&formsEnabled=true");
            assertEquals(200, features.status);
            assertEquals("false", settings().get("feedback_enabled"));
            // Reloading the page shows the saved name in its summary table.
            assertTrue(Http.get(WIZARD + "InitialSetup.jspa", "admin").body.contains(
                    "<tr><th>Company name</th><td>" + company + "</td></tr>"));

            // The time is taken just before the users step, so only mails sent by that step are
            // counted.
            long since = System.currentTimeMillis();
            // upraiseAdmin is a comma list. The signed-in admin is in it but, as checked below,
            // gets no role mail; bob gets one.
            Http.Answer done = Http.postForm(WIZARD + "SaveUsers.jspa", "admin",
                    "limitedRollout=on&upraiseAdmin=admin,bob&inviteUsers=carol");
            assertEquals(done.body, 200, done.status);
            assertTrue(done.body, done.body.contains("\"isAdmin\":true"));
            assertEquals("true", settings().get("INITIAL_SETUP_DONE"));
            assertEquals("true", settings().get("IS_LIMITED_ROLLOUT"));
            assertTrue(users.findByUsername(null, "bob").hasHRRole());
            assertTrue(users.findByUsername(null, "carol").isCanAccess());
            // Exactly one mail each: bob for the new role, carol for access, matched by subject
            // and recipient lines.
            assertEquals(1, mails(since, "subject: Ada Admin gave you the HR admin role\n", "to: bob@example.com\n").size());
            assertEquals(1, mails(since, "subject: Ada Admin gave you access to OKRs and feedback\n",
                    "to: carol@example.com\n").size());
            assertTrue(mails(since, "subject: Ada Admin gave you the HR admin role\n", "to: admin@example.com\n").isEmpty());

            Http.Answer after = Http.get(WIZARD + "InitialSetup.jspa", "admin");
            // Once setup is done, the wizard page redirects to the main dashboard.
            assertEquals(302, after.status);
            assertEquals(HostSettings.baseUrl() + "/secure/upraise/dashboard/URMainDashboardAction!MainDashboard.jspa",
                    after.location);
            // A later users step is forbidden with 403, and dave gains no role.
            assertEquals(403, Http.postForm(WIZARD + "SaveUsers.jspa", "admin", "upraiseAdmin=dave").status);
            assertFalse(users.findByUsername(null, "dave").hasHRRole());
        } finally {
            restoreSettings(saved);
            TestHost.signIn("bob", false);
        }
    }

    @Test
    public void wizardStepsCheckTheirInput() throws Exception {
        Map<String, String> saved = saveSettings(SETTINGS);
        TestHost.signIn("admin", true);
        try {
            settings().remove("INITIAL_SETUP_DONE");
            settings().put("okr_enabled", "true");

            // A name of a single "+" decodes to a space, which counts as missing.
            Http.Answer name = Http.postForm(WIZARD + "SaveCompanyName.jspa", "admin", "companyName=+");
            assertEquals(400, name.status);
            assertEquals("{\"errors\":{\"companyName\":\"" + text("upraise.company.name.required") + "\"}}", name.body);

            Http.Answer features = Http.postForm(WIZARD + "SaveFeatures.jspa", "admin",
                    "okrsEnabled=false&feedbacksEnabled=false&formsEnabled=false");
            assertEquals(400, features.status);
            assertEquals("{\"errorMessages\":[\"" + text("upraise.select.features.error") + "\"]}", features.body);
            // okr_enabled keeps its "true": a rejected features step writes nothing.
            assertEquals("true", settings().get("okr_enabled"));

            // A users step without any upraiseAdmin is refused, and the done flag stays absent.
            Http.Answer users = Http.postForm(WIZARD + "SaveUsers.jspa", "admin", "inviteUsers=carol");
            assertEquals(400, users.status);
            assertEquals("{\"errors\":{\"upraiseAdmin\":\"" + text("upraise.upraise.admin.required") + "\"}}", users.body);
            assertEquals(null, settings().get("INITIAL_SETUP_DONE"));
        } finally {
            restoreSettings(saved);
        }
    }
}
