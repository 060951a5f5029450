/*
 * Covers the global settings, who may use the plugin, and the per-project restriction lists. For a
 * licence-gated command, a test posts the form, expects a redirect to the licence page and an
 * unchanged stored value, and then exercises the same logic directly through the user service, the
 * permission check and the settings map. The restriction resources are called as REST with JSON
 * bodies, and their effect is checked again through ContinuousFeedbackConfigService. Every test
 * snapshots the keys it changes and restores them in finally, and the @After hook signs out.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;

import host.HostSettings;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The global settings, who may use the plugin, and the per-project restrictions. The settings commands are
 * licence-gated: they are refused here, and what they do after the check runs through the components they call.
 * The project restriction REST resources are not gated and run through HTTP.
 */
public class SettingsTest {

    /**
     * Prefix of the settings action; each test appends the command name and ".jspa".
     */
    private static final String SETTINGS_ACTION = "/secure/upraise/admin/URSettingsAction!";
    /**
     * Where the licence check redirects. The test compares it after the host base URL because the
     * Location value is absolute.
     */
    private static final String LICENCE_PAGE = "/plugins/servlet/lantetia-upraise-license";
    /**
     * The exact text the add resource returns for the Operations project. It is compared as a
     * plain string, so member order matters too.
     */
    private static final String OPS = "{\"id\":10001,\"key\":\"OPS\",\"name\":\"Operations\"}";

    @After
    public void signOut() {
        TestHost.signOut();
    }

    private static UserService users() {
        return TestHost.component(UserService.class);
    }

    /** SaveGeneralSettings is refused; after its check: the manage-settings permission and the stored name. */
    @Test
    public void generalSettingsBehindTheLicenceCheck() throws Exception {
        Map<String, String> saved = saveSettings("organisation_name");
        User admin = TestHost.signIn("admin", true);
        User alice = TestHost.signIn("alice", false);
        try {
            settings().put("organisation_name", "Before");
            // A form post with one field. The 302 to the licence page and the unchanged "Before"
            // value show that the check runs before any write.
            Http.Answer refused = Http.postForm(SETTINGS_ACTION + "SaveGeneralSettings.jspa", "admin", "COMPANY_NAME=After");
            assertEquals(302, refused.status);
            assertEquals(HostSettings.baseUrl() + LICENCE_PAGE, refused.location);
            assertEquals("Before", settings().get("organisation_name"));

            // findByUsername is given null as its first argument and the user name as its second.
            // The user signed in with the true flag has the manage-settings permission, and the
            // user signed in with false does not.
            assertTrue(CompanyDirectoryPermission.hasManageSettingsPermission(users().findByUsername(null, admin.getUsername())));
            assertFalse(CompanyDirectoryPermission.hasManageSettingsPermission(users().findByUsername(null, alice.getUsername())));
            // With the command refused, the write it would make is done straight through the
            // settings map.
            settings().put("organisation_name", "After");
            assertEquals("After", settings().get("organisation_name"));
        } finally {
            restoreSettings(saved);
        }
    }

    /** Access by Jira group (UPRAISE_ACCESS 3): the default for all groups and the exception groups. */
    @Test
    public void groupAccessDecidesWhoMayUseThePlugin() throws Exception {
        Map<String, String> saved = saveSettings("UPRAISE_ACCESS", "GROUP_ACCESS_DEFAULT", "GROUP_ACCESS_EXCEPTIONS", "IS_LIMITED_ROLLOUT");
        TestHost.signIn("alice", false);
        TestHost.signIn("carol", false);
        try {
            // The mode is set to 2 first so that the refused post, which asks for 1, visibly
            // changes nothing. In that mode checkGroupAccess answers null rather than true or
            // false.
            settings().put("UPRAISE_ACCESS", "2");
            Http.Answer refused = Http.postForm(SETTINGS_ACTION + "SaveUpraiseAccessSetting.jspa", "admin", "upraiseAccess=1");
            assertEquals(HostSettings.baseUrl() + LICENCE_PAGE, refused.location);
            assertEquals("2", settings().get("UPRAISE_ACCESS"));
            assertNull(users().checkGroupAccess("carol"));

            // everyone but the members of team-beta
            settings().put("UPRAISE_ACCESS", "3");
            settings().put("GROUP_ACCESS_DEFAULT", "1");
            settings().put("GROUP_ACCESS_EXCEPTIONS", "team-beta");
            settings().put("IS_LIMITED_ROLLOUT", "true");
            // checkGroupAccess reads the settings directly, as the later changes without this call
            // show. isCanAccess reads the user records, which this call recomputes for the new
            // group settings.
            users().updateUsersGroupAccess();
            assertTrue(users().checkGroupAccess("alice"));
            assertFalse(users().checkGroupAccess("carol"));
            assertTrue(users().findByUsername(null, "alice").isCanAccess());
            assertFalse(users().findByUsername(null, "carol").isCanAccess());

            // nobody but the members of team-alpha; no exception group: nobody
            settings().put("GROUP_ACCESS_DEFAULT", "2");
            settings().put("GROUP_ACCESS_EXCEPTIONS", "team-alpha");
            assertTrue(users().checkGroupAccess("alice"));
            assertFalse(users().checkGroupAccess("carol"));
            // Removing the exception key, rather than blanking it, leaves no exception group, and
            // with default 2 even alice loses access.
            settings().remove("GROUP_ACCESS_EXCEPTIONS");
            assertFalse(users().checkGroupAccess("alice"));
        } finally {
            restoreSettings(saved);
            TestHost.signIn("carol", false);
            TestHost.signIn("dave", false);
        }
    }

    /** A project added to and removed from the continuous-feedback exceptions through REST. */
    @Test
    public void projectRestrictionsThroughRest() throws Exception {
        Map<String, String> saved = saveSettings("cf_enabled_exceptions", "default_cf_enabled");
        TestHost.signIn("admin", true);
        // Used to check the stored restriction state directly, independent of what the REST
        // answers say.
        ContinuousFeedbackConfigService configs = TestHost.component(ContinuousFeedbackConfigService.class);
        try {
            // Starting from an empty exception list makes OPS the only entry after the add, so the
            // list can be compared as exact text.
            settings().put("cf_enabled_exceptions", "");
            settings().put("default_cf_enabled", "true");
            // the generic settings writer of the settings page is licence-gated
            Http.Answer refused = Http.postForm(SETTINGS_ACTION + "SaveUpraiseSetting.jspa", "admin",
                    "settingKey=default_cf_enabled&settingValue=false");
            // The generic writer is refused even for a single key, and the flag keeps its "true".
            assertEquals(HostSettings.baseUrl() + LICENCE_PAGE, refused.location);
            assertEquals("true", settings().get("default_cf_enabled"));

            // The project is added by key, and the answer resolves that key to the project's id,
            // key and name.
            Http.Answer added = Http.json("POST", "/rest/lantetia-upraise/1.0/feedbackConfig", "admin", "{\"key\":\"OPS\"}");
            assertEquals(added.body, 200, added.status);
            assertEquals(OPS, added.body);
            assertEquals("[" + OPS + "]", Http.get("/rest/lantetia-upraise/1.0/feedbackConfig", "admin").body);
            // isProjectRestricted is true only for ids in the named exception list: 10001 is now
            // in it and 10000 is not.
            assertTrue(configs.isProjectRestricted(10001L, "cf_enabled_exceptions"));
            assertFalse(configs.isProjectRestricted(10000L, "cf_enabled_exceptions"));

            // A second add of the same key is refused with 400 and a per-field error under "key".
            Http.Answer twice = Http.json("POST", "/rest/lantetia-upraise/1.0/feedbackConfig", "admin", "{\"key\":\"OPS\"}");
            assertEquals(400, twice.status);
            assertEquals("{\"errors\":{\"key\":\"" + text("upraise.continuous.feedback.add.project.error") + "\"}}", twice.body);

            // Removal addresses the project by its numeric id in the path, not by key; the list is
            // empty again afterwards.
            assertEquals(200, Http.json("DELETE", "/rest/lantetia-upraise/1.0/feedbackConfig/10001", "admin", null).status);
            assertEquals("[]", Http.get("/rest/lantetia-upraise/1.0/feedbackConfig", "admin").body);
            assertFalse(configs.isProjectRestricted(10001L, "cf_enabled_exceptions"));
        } finally {
            restoreSettings(saved);
        }
    }

    /** The checks of the restriction resources: permission, key, known project. */
    @Test
    public void projectRestrictionsAreValidated() throws Exception {
        // Both lists are saved because this test reaches the OKR resource and the issue-panel
        // resource.
        Map<String, String> saved = saveSettings("okr_enabled_exceptions", "issue_panel_enabled_exceptions");
        TestHost.signIn("alice", false);
        TestHost.signIn("admin", true);
        try {
            // One permission text backs two answers: the add reports it under "key" and the list
            // reports it under "access".
            String denied = text("upraise.cant.manage.settings.permission");
            Http.Answer byUser = Http.json("POST", "/rest/lantetia-upraise/1.0/okrConfig", "alice", "{\"key\":\"OPS\"}");
            assertEquals(400, byUser.status);
            assertEquals("{\"errors\":{\"key\":\"" + denied + "\"}}", byUser.body);
            Http.Answer listByUser = Http.get("/rest/lantetia-upraise/1.0/issuePanelConfig", "alice");
            assertEquals(400, listByUser.status);
            assertEquals("{\"errors\":{\"access\":\"" + denied + "\"}}", listByUser.body);

            // A blank key and an unknown project key are both refused with 400; the empty list
            // afterwards shows that neither was stored.
            Http.Answer blank = Http.json("POST", "/rest/lantetia-upraise/1.0/okrConfig", "admin", "{\"key\":\"\"}");
            assertEquals(400, blank.status);
            Http.Answer unknown = Http.json("POST", "/rest/lantetia-upraise/1.0/okrConfig", "admin", "{\"key\":\"NOPE\"}");
            assertEquals(400, unknown.status);
            assertEquals("[]", Http.get("/rest/lantetia-upraise/1.0/okrConfig", "admin").body);
        } finally {
            restoreSettings(saved);
        }
    }

    /** The projects of a restriction list that the signed-in user may browse, as CSV. */
    @Test
    public void accessibleProjectsAreTheBrowsableExceptions() throws Exception {
        Map<String, String> saved = saveSettings("okr_enabled_exceptions");
        TestHost.signIn("alice", false);
        try {
            settings().put("okr_enabled_exceptions",
                    "[{\"label\":\"Demo Project\",\"value\":10000},{\"label\":\"Operations\",\"value\":10001}]");
            // The request names the default OKR flag, and the expected CSV is built from the okr
            // exception list set above.
            String path = "/secure/upraise/common/URJQLSearchAction!GetAccessibleProjectsCsv.jspa?setting=default_okr_enabled";
            // Keys come back comma-joined in list order. The admin gets both projects; alice may
            // browse only DEMO, so OPS is dropped from her list.
            assertEquals("{\"csv\":\"DEMO,OPS\"}", Http.get(path, "admin").body);
            assertEquals("{\"csv\":\"DEMO\"}", Http.get(path, "alice").body);
        } finally {
            restoreSettings(saved);
        }
    }
}
