/*
 * Reads the host's dashboard as different users and checks which plugin menu labels appear as link
 * text. Each test saves five settings, changes them and restores them in finally. The second test
 * also moves alice to NO_ACCESS and signs her in again at the end.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The web conditions of the plugin's menu items, as the host's dashboard page lists the items the
 * signed-in user may see.
 */
public class MenuConditionsTest {

    /**
     * Every setting the tests change; all are saved before and restored after.
     */
    private static final String[] SETTINGS = {"INITIAL_SETUP_DONE", "IS_LIMITED_ROLLOUT", "UPRAISE_ACCESS", "okr_enabled",
        "feedback_enabled"};

    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** The dashboard page as the user sees it. */
    private static String menu(String user) throws Exception {
        Http.Answer page = Http.get("/secure/Dashboard.jspa", user);
        assertEquals(200, page.status);
        return page.body;
    }

    /**
     * Matches the label only as the whole link text, so "UpRaise" does not match "UpRaise setup":
     * after "UpRaise" comes " setup", not "</a>".
     */
    private static boolean shows(String page, String label) {
        return page.contains("\">" + label + "</a>");
    }

    @Test
    public void setupPendingShowsOnlyTheSetupItem() throws Exception {
        Map<String, String> saved = saveSettings(SETTINGS);
        TestHost.signIn("admin", true);
        try {
            // With INITIAL_SETUP_DONE removed, setup is pending and only the setup item is shown.
            settings().remove("INITIAL_SETUP_DONE");
            String page = menu("admin");
            assertTrue(page, shows(page, "UpRaise setup"));
            // Because of exact matching, this fails only if some link text is exactly "UpRaise".
            assertFalse(page, shows(page, "UpRaise"));
            assertFalse(page, shows(page, "Settings"));
            assertFalse(page, shows(page, "Users"));
        } finally {
            restoreSettings(saved);
        }
    }

    @Test
    public void itemsFollowRolesFeaturesAndAccess() throws Exception {
        Map<String, String> saved = saveSettings(SETTINGS);
        TestHost.signIn("admin", true);
        User alice = TestHost.signIn("alice", false);
        try {
            settings().put("INITIAL_SETUP_DONE", "true");
            settings().put("IS_LIMITED_ROLLOUT", "false");
            settings().put("okr_enabled", "true");
            settings().put("feedback_enabled", "true");

            // With setup done and both features on, admin sees all ten items and no setup item.
            String admin = menu("admin");
            for (String label : new String[] {"UpRaise", "Dashboard", "Objectives", "Settings", "Users", "Reports",
                "Migration check", "Company directory", "Licence", "About"}) {
                assertTrue(label + " in " + admin, shows(admin, label));
            }
            assertFalse(admin, shows(admin, "UpRaise setup"));

            String user = menu("alice");
            assertTrue(user, shows(user, "UpRaise"));
            assertTrue(user, shows(user, "Objectives"));
            for (String label : new String[] {"Settings", "Users", "Migration check", "Licence"}) {
                assertFalse(label + " in " + user, shows(user, label));
            }

            // Switching okr_enabled off removes Objectives from alice's menu.
            settings().put("okr_enabled", "false");
            assertFalse(shows(menu("alice"), "Objectives"));

            // in a limited rollout a user without access sees no plugin menu
            settings().put("IS_LIMITED_ROLLOUT", "true");
            UserService users = TestHost.component(UserService.class);
            // Moves alice to NO_ACCESS. Under limited rollout she then loses every plugin item,
            // while admin still sees UpRaise.
            users.changeRole(alice.getId(), TestHost.component(RoleService.class).getRoleByName("NO_ACCESS"), "admin");
            user = menu("alice");
            assertFalse(user, shows(user, "UpRaise"));
            assertFalse(user, shows(user, "Dashboard"));
            assertTrue(shows(menu("admin"), "UpRaise"));
        } finally {
            restoreSettings(saved);
            // In finally, so it runs even when an assertion above fails after alice was moved to
            // NO_ACCESS.
            TestHost.signIn("alice", false);
        }
    }
}
