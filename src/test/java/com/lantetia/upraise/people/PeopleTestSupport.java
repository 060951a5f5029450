package com.lantetia.upraise.people;

import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.component;

import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import host.jira.HostUserDirectory;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared set-up of the people tests: Jira users and groups of their own (made through the host's user directory, so
 * each run has new ones), the plugin's users for them, forms and views.
 */
final class PeopleTestSupport {

    static final String REST = "/rest/lantetia-upraise/1.0";
    static final String USERS = "/secure/upraise/admin/URUserAction!";
    static final String TEAMS = "/secure/upraise/admin/URTeamAction!";

    private PeopleTestSupport() {
    }

    static UserService users() {
        return component(UserService.class);
    }

    /** The host's Jira users and groups. */
    static HostUserDirectory directory() {
        return (HostUserDirectory) component(GroupManager.class);
    }

    /** A new active Jira user (name = key = password) with the given display name, in the given groups. */
    static ApplicationUser jiraUser(String prefix, String displayName, String... groups) {
        String name = unique(prefix);
        ApplicationUser user = directory().createUser(name, displayName, name + "@example.com");
        for (String group : groups) {
            directory().addUserToGroup(user, group);
        }
        return user;
    }

    /** A new Jira group. */
    static String jiraGroup(String prefix) {
        String group = unique(prefix);
        directory().createGroup(group);
        return group;
    }

    /**
     * The plugin's user for the Jira user, with access and the role (HR_ADMIN, SUPER_ADMIN, USER ...). The role goes by
     * its name only: the plugin looks it up by name itself when it creates the user.
     */
    static User pluginUser(ApplicationUser jiraUser, String role) throws Exception {
        TestHost.setupDone();
        User user = new User(jiraUser.getKey());
        user.setFullName(jiraUser.getDisplayName());
        user.setJiraUsername(jiraUser.getUsername());
        user.setCreator("admin");
        user.setModifiedBy("admin");
        user.setActive(true);
        user.setCanAccess(true);
        user.setIsFromJiraAdminPage(true);
        user.addRole(new UserRole(null, new Role(null, role, null, false, false, null)));
        users().createUser(user, false);
        return users().findByUsername(null, jiraUser.getKey());
    }

    /** A new Jira user with a plugin user of the role. */
    static User person(String prefix, String displayName, String role) throws Exception {
        return pluginUser(jiraUser(prefix, displayName), role);
    }

    /** "admin" is the plugin's HR admin. */
    static void adminReady() throws Exception {
        TestHost.signIn("admin", true);
        TestHost.signOut();
    }

    static String form(Object... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(java.net.URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8"));
        }
        return form.toString();
    }

    /** Renders the descriptor's view of the action's result, as the host renders a webwork result. */
    static String renderView(String alias, String result, Object action) throws Exception {
        String view = TestHost.host().getDescriptor().getActions().stream().filter(a -> a.alias.equals(alias))
                .findFirst().get().views.get(result);
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        return TestHost.render(view, context);
    }

    static Role role(String name) {
        return component(RoleService.class).getRoleByName(name);
    }
}
