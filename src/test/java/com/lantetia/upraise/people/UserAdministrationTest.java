/*
 * Drives the plugin's user administration over HTTP, as "admin" or as a named user, then reads
 * users, teams and roles back through the services to check what was stored. Users come fresh from
 * PeopleTestSupport with unique names. Settings and roles that a test changes are put back in
 * finally blocks, and the After hook signs out so that no session reaches the next test. Pages
 * that only answer 302 over HTTP are rendered from the descriptor's views or from templates, with
 * actions and contexts filled in by hand. The private helpers manager, createUser and role build
 * the JSON bodies for the /users resource.
 */
package com.lantetia.upraise.people;

import static com.lantetia.upraise.people.PeopleTestSupport.REST;
import static com.lantetia.upraise.people.PeopleTestSupport.USERS;
import static com.lantetia.upraise.people.PeopleTestSupport.adminReady;
import static com.lantetia.upraise.people.PeopleTestSupport.jiraUser;
import static com.lantetia.upraise.people.PeopleTestSupport.person;
import static com.lantetia.upraise.people.PeopleTestSupport.pluginUser;
import static com.lantetia.upraise.people.PeopleTestSupport.renderView;
import static com.lantetia.upraise.people.PeopleTestSupport.users;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.component;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.render;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.setSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.jira.webwork.admin.URUserAction;
import com.lantetia.upraise.models.permission.PermissionModules;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.Permission.PermissionModulesService;
import com.lantetia.upraise.services.tx.Permission.PermissionsService;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.permissions.PermissionUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostPluginSettingsFactory;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Test;

/**
 * Managing the plugin's users: user administration, profiles, the plugin admins page and the role x permission
 * matrix; then the rules they rest on (manager chain, teams of a user, role changes).
 */
public class UserAdministrationTest {

    /**
     * Runs after every test, failed ones too, so a sign-in left open by a test does not carry
     * over.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    /**
     * Creates a user over REST with a designation, a manager and a team while user notifications
     * are on, then updates, refreshes, lists, deletes and re-adds the same account.
     */
    @Test
    public void usersAreCreatedUpdatedAndRefreshedOverRest() throws Exception {
        adminReady();
        ApplicationUser una = jiraUser("una", "Una User", "team-alpha");
        User mona = person("mona", "Mona Manager", "USER");
        User nils = person("nils", "Nils Newmanager", "USER");
        Team team = component(TeamService.class).create(new Team(null, unique("Admin team ")));
        Designation designation = component(DesignationService.class).createDesignation(new Designation(null, unique("Designer ")));
        // setSettings returns the previous values, and the finally block writes them back.
        Map<String, String> old = setSettings("USER_NOTIFICATIONS", "true");
        // Mails are filtered by this start time, so only mails sent during this test count for the
        // welcome and profile checks.
        long started = System.currentTimeMillis();
        try {
            // teams is sent as a string of ids and managerId as a number. The Jira key serves as
            // the username.
            Http.Answer created = Http.json("POST", REST + "/users", "admin", "{\"username\":\"" + una.getKey()
                    + "\",\"fullName\":\"Una User\",\"designationId\":\"" + designation.getId() + "\",\"managerId\":" + mona.getId()
                    + ",\"teams\":\"" + team.getId() + "\",\"role\":\"USER\"}");
            assertEquals(created.body, 200, created.status);
            long id = created.json().get("id").getLongValue();
            User stored = users().findById(id);
            assertEquals(designation.getId(), stored.getDesignation().getId());
            assertEquals(mona.getId(), stored.getManager().getId());
            assertEquals(team.getId(), stored.getTeams().get(0).getId());
            assertTrue(stored.isCanAccess());
            // The welcome mail is found by its "to:" line carrying the Jira address.
            assertTrue("welcome mail", mails(started).stream().anyMatch(m -> m.contains("to: " + una.getEmailAddress())));

            // The update body leaves out designationId, and the stored designation then becomes
            // null, so a designation missing from an update is cleared.
            Http.Answer updated = Http.json("PUT", REST + "/users/" + id, "admin", "{\"username\":\"" + una.getKey()
                    + "\",\"managerId\":" + nils.getId() + ",\"teams\":\"" + team.getId() + "\",\"role\":\"USER\"}");
            assertEquals(updated.body, 200, updated.status);
            stored = users().findById(id);
            assertEquals(nils.getId(), stored.getManager().getId());
            assertNull(stored.getDesignation());
            // The subject comes from its i18n key, so the check does not depend on the wording.
            String subject = TestHost.text("upraise.profile.updated.subject");
            assertTrue("profile mail", mails(started).stream().anyMatch(m -> m.contains(subject) && m.contains(una.getEmailAddress())));
        } finally {
            restoreSettings(old);
        }

        // a name out of step with Jira is refreshed from it
        long id = users().findByUsername(null, una.getKey()).getId();
        // Stores a name that differs from Jira's. RefreshJIRAUser answers with the Jira display
        // name and also stores it again.
        users().updateFullName(id, "Stale Name");
        JsonNode refreshed = Http.get(USERS + "RefreshJIRAUser.jspa?id=" + id, "admin").json();
        assertEquals("Una User", refreshed.get("fullName").getTextValue());
        assertEquals("Una User", users().findById(id).getFullName());

        // ShowGroupsOfUser lists the Jira groups as <li> items; team-alpha was given when the Jira
        // user was created.
        assertTrue(Http.get(USERS + "ShowGroupsOfUser.jspa?username=" + una.getName(), "admin").body.contains("<li>team-alpha</li>"));
        JsonNode list = Http.get(REST + "/users", "admin").json();
        // The default list is not empty and holds at most 10 users.
        assertTrue(list.isArray() && list.size() > 0 && list.size() <= 10);
        assertEquals(302, Http.get(USERS + "ListAll.jspa", "admin").status);

        // deleted, looked up, and added again: no longer deleted
        users().updateIsDeletedFlag(id, true, "admin");
        // A deleted user is still found by username, with the flag set. Posting the same username
        // again clears the flag instead of refusing a duplicate.
        assertTrue(users().findByUsername(null, una.getKey()).isDeleted());
        Http.Answer again = Http.json("POST", REST + "/users", "admin", "{\"username\":\"" + una.getKey()
                + "\",\"fullName\":\"Una User\",\"role\":\"USER\"}");
        assertEquals(again.body, 200, again.status);
        assertFalse(users().findByUsername(null, una.getKey()).isDeleted());
    }

    /**
     * A user edits their own profile through update-my-profile, is refused on someone else's
     * profile and while editing is switched off, and the profile page is rendered with the stored
     * details.
     */
    @Test
    public void usersUpdateTheirOwnProfileAndSeeProfilePages() throws Exception {
        adminReady();
        User pat = person("pat", "Pat Profile", "USER");
        User mona = person("mona", "Mona Manager", "USER");
        Team team = component(TeamService.class).create(new Team(null, unique("Profile team ")));
        Designation designation = component(DesignationService.class).createDesignation(new Designation(null, unique("Painter ")));

        // The menu entry redirects the signed-in user to their own profile page on tab 0.
        Http.Answer menu = Http.get(USERS + "MenuUserProfile.jspa", pat.getUsername());
        assertEquals(302, menu.status);
        assertTrue(menu.location, menu.location.endsWith("URUserAction!UserProfile.jspa?name=" + pat.getUsername() + "&tab=0"));

        String mine = "{\"username\":\"" + pat.getUsername() + "\",\"designationId\":\"" + designation.getId() + "\",\"teams\":\""
                + team.getId() + "\",\"managerId\":" + mona.getId() + "}";
        Http.Answer updated = Http.json("PUT", REST + "/users/update-my-profile/" + pat.getId(), pat.getUsername(), mine);
        assertEquals(updated.body, 200, updated.status);
        User stored = users().findById(pat.getId());
        assertEquals(designation.getId(), stored.getDesignation().getId());
        assertEquals(team.getId(), stored.getTeams().get(0).getId());
        assertEquals(mona.getId(), stored.getManager().getId());

        // nobody edits another one's profile, and nobody edits any when the admin turned it off
        assertEquals(400, Http.json("PUT", REST + "/users/update-my-profile/" + mona.getId(), pat.getUsername(),
                "{\"username\":\"" + mona.getUsername() + "\"}").status);
        // ALLOW_EDIT_PROFILE is written straight into the host's global settings and reset to null
        // in finally, so later tests find it unset.
        HostPluginSettingsFactory pluginSettings = (HostPluginSettingsFactory) component(PluginSettingsFactory.class);
        pluginSettings.putGlobal("com.lantetia.upraise.ALLOW_EDIT_PROFILE", "false");
        try {
            Http.Answer off = Http.json("PUT", REST + "/users/update-my-profile/" + pat.getId(), pat.getUsername(), mine);
            assertEquals(400, off.status);
            assertTrue(off.body, off.body.contains(TestHost.text("upraise.not.allowed.to.edit.profile")));
        } finally {
            pluginSettings.putGlobal("com.lantetia.upraise.ALLOW_EDIT_PROFILE", null);
        }

        // the gated profile page, behind its check
        assertEquals(302, Http.get(USERS + "UserProfile.jspa?name=" + pat.getUsername(), "admin").status);
        // Over HTTP the page answers 302, so the view is rendered here. Jira details for the user
        // and the manager are looked up as admin and attached by hand, and the page must then show
        // the email address, the manager's name, the designation and the team.
        ApplicationUser admin = ComponentAccessor.getUserManager().getUserByKey("admin");
        URUserAction action = TestHost.host().create(URUserAction.class);
        User profile = users().findByUsername(null, pat.getUsername());
        profile.setUserDetails(users().findJiraUser(admin, profile.getUsername()));
        profile.getManager().setUserDetails(users().findJiraUser(admin, profile.getManager().getUsername()));
        action.setUser(profile);
        action.setProfileTab(0);
        String page = renderView("URUserAction", "userprofilemainpage", action);
        assertTrue(page, page.contains("<h1>Pat Profile</h1>") && page.contains(pat.getUsername() + "@example.com")
                && page.contains(designation.getName()) && page.contains("Mona Manager") && page.contains(team.getName()));
    }

    /**
     * The admins page over HTTP answers only 302. The check is shown by admin holding ADMINISTER
     * and the other account not, and by rendering both the page view and the refusal view.
     */
    @Test
    public void pluginAdminsPageIsForJiraAdministrators() throws Exception {
        adminReady();
        assertEquals(302, Http.get(USERS + "UpraiseAdmins.jspa", "admin").status);

        // behind the licence check: Jira administrators get the page, others the refusal
        GlobalPermissionManager permissions = component(GlobalPermissionManager.class);
        assertTrue(permissions.hasPermission(GlobalPermissionKey.ADMINISTER, ComponentAccessor.getUserManager().getUserByKey("admin")));
        assertFalse(permissions.hasPermission(GlobalPermissionKey.ADMINISTER, ComponentAccessor.getUserManager().getUserByKey("carol")));
        // Puts the two admin role names into BaseWebAction's shared constants. The rendered page
        // must then list them as "HR_ADMIN, SUPER_ADMIN".
        BaseWebAction.getConstants().put("HR_ADMIN_ROLE", Role.ROLE_HR);
        BaseWebAction.getConstants().put("SUPER_ADMIN_ROLE", "SUPER_ADMIN");
        URUserAction action = TestHost.host().create(URUserAction.class);
        assertTrue(renderView("URUserAction", "upraiseadmins", action).contains("Admin roles: HR_ADMIN, SUPER_ADMIN"));
        assertTrue(renderView("URUserAction", "unauthoriseduser", action).contains("Only Jira administrators"));
    }

    /**
     * The matrix pages answer 302 and a malformed save is refused. The three templates are then
     * rendered with hand-built contexts, and one permission is flipped and put back.
     */
    @Test
    public void rolePermissionMatrixIsShownAndSaved() throws Exception {
        adminReady();
        assertEquals(302, Http.get(USERS + "GetRolePermissions.jspa?moduleName=upraise.feedback", "admin").status);
        // A save whose moduleId is x is refused with 400.
        assertEquals(400, Http.postForm(USERS + "SaveRolePermissions.jspa", "admin", "moduleId=x").status);

        // behind the licence checks, as GetRolePermissionsModule, GetRolePermissions and SaveRolePermissions do
        PermissionModulesService modules = component(PermissionModulesService.class);
        RoleService roles = component(RoleService.class);
        I18nResolver i18n = component(I18nResolver.class);
        List<String> moduleNames = modules.getPermissionModules();
        Map<String, Object> context = new HashMap<>();
        context.put("i18n", i18n);
        context.put("permissionModules", moduleNames);
        assertTrue(render("/templates/upraise/admin/role_permissions_module_list.vm", context)
                .contains("data-module-name=\"upraise.configure.company.directory.title\""));

        String directory = "upraise.configure.company.directory.title";
        // Groups the directory's modules by sub-module name. This is the map shape the matrix
        // template reads as permissionModuleMap.
        Map<String, List<PermissionModules>> bySubModule = new HashMap<>();
        for (PermissionModules module : modules.getAllPermissionModules(directory)) {
            bySubModule.computeIfAbsent(module.getSubModuleName(), k -> new java.util.ArrayList<>()).add(module);
        }
        context.put("roles", roles.findAllRoles());
        context.put("permissionModuleMap", bySubModule);
        String matrix = render("/templates/upraise/admin/role_permissions_list.vm", context);
        assertTrue(matrix, matrix.contains("data-module-id=\"prm_comp_dir_manage_designation\""));

        // The current value is read first and then flipped, so the test works whichever state
        // COMPANY_OKR starts in. The finally block writes the old value back.
        Role okr = roles.getRoleByName("COMPANY_OKR");
        boolean before = PermissionUtils.hasRolePermission(okr, "prm_comp_dir_manage_designation", null);
        PermissionsService permissions = component(PermissionsService.class);
        try {
            permissions.createUpdatePermissions("prm_comp_dir_manage_designation", null, okr.getId(), !before, "admin");
            // The cache is cleared after each write so that the role read back carries the
            // permission as just written.
            users().clearCache();
            Role changed = roles.getRoleById(okr.getId());
            assertEquals(!before, PermissionUtils.hasRolePermission(changed, "prm_comp_dir_manage_designation", null));
            context.put("module", modules.getById("prm_comp_dir_manage_designation"));
            context.put("role", changed);
            context.put("roleName", i18n.getText("upraise.settings.role.COMPANY_OKR"));
            String cell = render("/templates/upraise/admin/role_permissions_td.vm", context);
            // The cell is checked exactly when the role now has the permission.
            assertEquals(!before, cell.contains("checked=\"checked\""));
        } finally {
            permissions.createUpdatePermissions("prm_comp_dir_manage_designation", null, okr.getId(), before, "admin");
            users().clearCache();
        }
    }

    @Test
    public void aManagerChainMayNotLoop() throws Exception {
        // Anna manages Ben, and Ben manages Cleo. Making Cleo Anna's manager is then refused with
        // 400, the body names managerId, and Anna keeps no manager.
        adminReady();
        User anna = person("anna", "Anna Top", "USER");
        User ben = person("ben", "Ben Middle", "USER");
        User cleo = person("cleo", "Cleo Bottom", "USER");
        assertEquals(200, manager(ben, anna).status);
        assertEquals(200, manager(cleo, ben).status);

        // the chain is walked up from the new manager: anna under cleo would close it
        Http.Answer refused = manager(anna, cleo);
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains("\"managerId\""));
        assertNull(users().findById(anna.getId()).getManager());
    }

    /**
     * PUTs only the username, managerId and the USER role for the user, as admin.
     */
    private static Http.Answer manager(User user, User manager) throws Exception {
        return Http.json("PUT", REST + "/users/" + user.getId(), "admin", "{\"username\":\"" + user.getUsername()
                + "\",\"managerId\":" + manager.getId() + ",\"role\":\"USER\"}");
    }

    /**
     * A synced team takes no direct members. An inactive team takes no new members and keeps the
     * ones it has, and a user without the add-users permission adds nobody.
     */
    @Test
    public void usersJoinOnlyActiveTeamsNotSyncedWithJiraGroups() throws Exception {
        adminReady();
        TeamService teams = component(TeamService.class);
        Team inactive = teams.create(new Team(null, unique("Inactive team ")));
        Team synced = new Team(null, unique("Synced team "));
        synced.setJiraGroups("team-beta");
        synced = teams.create(synced);
        I18nResolver i18n = component(I18nResolver.class);

        // The team synced with team-beta refuses the new user with the auto-sync message, which
        // names both the team and the group.
        Http.Answer refused = createUser(jiraUser("ivy", "Ivy Inactive"), "\"teams\":\"" + synced.getId() + "\"");
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains(i18n.getText("upraise.user.team.auto.sync.jira.group.enabled",
                synced.getName(), "team-beta")));

        ApplicationUser ivy = jiraUser("ivy", "Ivy Inactive");
        // Joining works while the team is active. After it is deactivated, a new user is refused
        // joining it.
        assertEquals(200, createUser(ivy, "\"teams\":\"" + inactive.getId() + "\"").status);
        teams.updateIsActiveFlag(inactive.getId(), false);
        assertEquals(400, createUser(jiraUser("ivo", "Ivo Late"), "\"teams\":\"" + inactive.getId() + "\"").status);
        User stored = users().findByUsername(null, ivy.getKey());
        // An empty teams string asks for the member to leave the inactive team. This is refused
        // with its message, and the membership stays.
        Http.Answer leaving = Http.json("PUT", REST + "/users/" + stored.getId(), "admin", "{\"username\":\"" + ivy.getKey()
                + "\",\"teams\":\"\",\"role\":\"USER\"}");
        assertEquals(400, leaving.status);
        assertTrue(leaving.body, leaving.body.contains(i18n.getText("upraise.inactive.team.remove.user.error", inactive.getName())));
        assertEquals(inactive.getId(), users().findById(stored.getId()).getTeams().get(0).getId());

        // someone without the add-users permission adds nobody
        User plain = person("plain", "Plain User", "USER");
        // The third argument sends the request as the plain user instead of admin.
        assertEquals(400, createUser(jiraUser("nobody", "No Body"), "\"teams\":\"\"", plain.getUsername()).status);
    }

    /**
     * Posts a USER-role user for the Jira account, as admin. more is raw JSON members added after
     * role, for example "teams":"12".
     */
    private static Http.Answer createUser(ApplicationUser user, String more) throws Exception {
        return createUser(user, more, "admin");
    }

    /**
     * Same body, sent by the user named by, using the Jira key and display name.
     */
    private static Http.Answer createUser(ApplicationUser user, String more, String by) throws Exception {
        return Http.json("POST", REST + "/users", by, "{\"username\":\"" + user.getKey() + "\",\"fullName\":\""
                + user.getDisplayName() + "\",\"role\":\"USER\"," + more + "}");
    }

    /**
     * Makes a super admin and an HR admin, runs the role checks as the HR admin, and in finally
     * sets both back to USER so that their admin roles do not reach other tests.
     */
    @Test
    public void roleChangesFollowTheAdminRules() throws Exception {
        adminReady();
        // a super admin exists, so an HR admin may not make another one
        User sam = pluginUser(jiraUser("sam", "Sam Super"), "SUPER_ADMIN");
        User hilda = pluginUser(jiraUser("hilda", "Hilda Hr"), Role.ROLE_HR);
        try {
            roleChanges(hilda);
        } finally {
            users().changeRole(sam.getId(), PeopleTestSupport.role("USER"), "admin");
            users().changeRole(hilda.getId(), PeopleTestSupport.role("USER"), "admin");
        }
    }

    /**
     * The HR admin may promote uwe to HR admin but not to super admin while one exists, and may
     * not drop her own HR role. With fromJiraAdminPage true the change needs a Jira administrator:
     * it is refused for hilda and accepted for admin.
     */
    private static void roleChanges(User hilda) throws Exception {
        User uwe = person("uwe", "Uwe User", "USER");
        I18nResolver i18n = component(I18nResolver.class);

        Http.Answer promoted = role(uwe, Role.ROLE_HR, hilda.getUsername(), false);
        assertEquals(promoted.body, 200, promoted.status);
        assertTrue(users().findById(uwe.getId()).hasHRRole());

        Http.Answer superAdmin = role(uwe, "SUPER_ADMIN", hilda.getUsername(), false);
        assertEquals(400, superAdmin.status);
        assertTrue(superAdmin.body, superAdmin.body.contains(i18n.getText("upraise.must.super.admin.msg")));

        Http.Answer ownRole = role(hilda, "USER", hilda.getUsername(), false);
        assertEquals(400, ownRole.status);
        assertTrue(ownRole.body, ownRole.body.contains(i18n.getText("upraise.can.not.remove.access.error.msg")));
        assertTrue(users().findById(hilda.getId()).hasHRRole());

        // the Jira admin page's path needs a Jira administrator
        Http.Answer notJiraAdmin = role(uwe, "USER", hilda.getUsername(), true);
        assertEquals(400, notJiraAdmin.status);
        assertTrue(users().findById(uwe.getId()).hasHRRole());
        assertEquals(200, role(uwe, "USER", "admin", true).status);
        assertFalse(users().findById(uwe.getId()).hasHRRole());
    }

    /**
     * Sends the username, the role and fromJiraAdminPage, as the user named by.
     */
    private static Http.Answer role(User user, String role, String by, boolean fromJiraAdminPage) throws Exception {
        return Http.json("PUT", REST + "/users/" + user.getId(), by, "{\"username\":\"" + user.getUsername() + "\",\"role\":\""
                + role + "\",\"fromJiraAdminPage\":" + fromJiraAdminPage + "}");
    }
}
