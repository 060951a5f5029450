/*
 * Checks that changes made through the host's user directory reach the plugin's users through its
 * listeners. A team synced with Jira groups takes in their members, creating plugin users for
 * members who have none, and loses them when membership or the synced groups go away. Display
 * name, active state and deletion carry over to the plugin user. Group-based access settings
 * switch a user's role as memberships change, and deactivating or deleting an admin sends mail to
 * the other admins. The After method signs out so that a sign-in made in one test does not carry
 * into the next.
 */
package com.lantetia.upraise.people;

import static com.lantetia.upraise.people.PeopleTestSupport.adminReady;
import static com.lantetia.upraise.people.PeopleTestSupport.directory;
import static com.lantetia.upraise.people.PeopleTestSupport.jiraGroup;
import static com.lantetia.upraise.people.PeopleTestSupport.jiraUser;
import static com.lantetia.upraise.people.PeopleTestSupport.pluginUser;
import static com.lantetia.upraise.people.PeopleTestSupport.users;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.component;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.setSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import host.jira.HostUser;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Jira's user and group changes, made through the host's user directory, reach the plugin's users through its
 * listeners; then the group rules: teams synced with Jira groups and access by group.
 */
public class JiraUserEventsTest {

    /**
     * Several tests sign in as admin and one signs out midway; signing out after each test keeps
     * the next one from inheriting a user.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    private static TeamService teams() {
        return component(TeamService.class);
    }

    /**
     * Copies a directory user with a new display name and active flag. It keeps the id, key, name
     * and email so the directory treats it as an update of the same user. It casts to HostUser, so
     * it only accepts users the host directory created.
     */
    private static HostUser changed(ApplicationUser user, String displayName, boolean active) {
        return new HostUser(((HostUser) user).getId(), user.getKey(), user.getName(), displayName, user.getEmailAddress(),
                active, null);
    }

    /**
     * A team is synced by setting a comma-separated list of Jira group names; creating it through
     * TeamService is what first takes in the members.
     */
    private static Team syncedTeam(String groups) {
        Team team = new Team(null, unique("Synced team "));
        team.setJiraGroups(groups);
        return teams().create(team);
    }

    @Test
    public void jiraUserAndGroupChangesReachThePluginUsers() throws Exception {
        adminReady();
        String group = jiraGroup("sync");
        String other = jiraGroup("gone");
        // The team is synced with two groups so that deleting one later can be checked to leave
        // the other in place.
        Team team = syncedTeam(group + "," + other);
        ApplicationUser eve = jiraUser("eve", "Eve Event");
        User plugin = pluginUser(eve, "USER");

        // Team membership follows each group change at once, with no separate sync run in between.
        directory().addUserToGroup(eve, group);
        assertTrue("joined the synced team", teams().checkTeamMemberExists(team.getId(), plugin.getId()));
        directory().removeUserFromGroup(eve, group);
        assertFalse("left the synced team", teams().checkTeamMemberExists(team.getId(), plugin.getId()));

        // Deactivating in the directory carries both the new display name and the inactive state
        // to the plugin user, and the second update with active set makes it active again.
        directory().updateUser(changed(eve, "Eve Renamed", false));
        User updated = users().findById(plugin.getId());
        assertEquals("Eve Renamed", updated.getFullName());
        assertFalse(updated.isActive());
        directory().updateUser(changed(eve, "Eve Renamed", true));
        assertTrue(users().findById(plugin.getId()).isActive());

        // Deleting a group removes it from the team's list, leaving exactly the remaining group
        // name.
        directory().deleteGroup(other);
        assertEquals(group, teams().getByIdLighter(team.getId()).getJiraGroups());

        // Deleting the directory user marks the plugin user as deleted; findById still returns it,
        // so the record is kept.
        directory().deleteUser(eve);
        assertTrue(users().findById(plugin.getId()).isDeleted());
    }

    @Test
    public void newMembersOfSyncedGroupsBecomePluginUsersAlsoWithNobodySignedIn() throws Exception {
        adminReady();
        String group = jiraGroup("newcomers");
        Team team = syncedTeam(group);

        // With admin signed in, the plugin user created for a new group member records admin as
        // its creator.
        TestHost.signIn("admin", true);
        ApplicationUser nina = jiraUser("nina", "Nina Newcomer");
        directory().addUserToGroup(nina, group);
        User created = users().findByUsername(null, nina.getKey());
        assertNotNull(created);
        assertEquals("admin", created.getCreator());
        assertTrue(teams().checkTeamMemberExists(team.getId(), created.getId()));

        // a change from Jira's directory synchronisation: nobody is signed in
        TestHost.signOut();
        // The listener still creates the user and adds it to the team when there is no signed-in
        // user to act as creator.
        ApplicationUser sid = jiraUser("sid", "Sid Synchronised");
        directory().addUserToGroup(sid, group);
        User synced = users().findByUsername(null, sid.getKey());
        assertNotNull(synced);
        assertTrue(teams().checkTeamMemberExists(team.getId(), synced.getId()));

        // members of groups no team is synced with stay outside
        ApplicationUser olaf = jiraUser("olaf", "Olaf Outside");
        directory().addUserToGroup(olaf, jiraGroup("unsynced"));
        assertNull(users().findByUsername(null, olaf.getKey()));
    }

    @Test
    public void aTeamSyncedWithGroupsTakesTheirMembers() throws Exception {
        adminReady();
        TestHost.signIn("admin", true);
        String group = jiraGroup("crew");
        // All three users join the group before the team exists; two get plugin users and one does
        // not.
        ApplicationUser known = jiraUser("kate", "Kate Known", group);
        User knownUser = pluginUser(known, "USER");
        ApplicationUser unknown = jiraUser("uma", "Uma Unknown", group);
        ApplicationUser lead = jiraUser("leo", "Leo Lead", group);
        User leadUser = pluginUser(lead, "USER");

        Team team = new Team(null, unique("Crew team "));
        team.setJiraGroups(group);
        team.setTeamLead(leadUser);
        // Creating the synced team takes in every current group member, creating a plugin user for
        // the one without, and keeps the chosen lead.
        team = teams().create(team);
        User unknownUser = users().findByUsername(null, unknown.getKey());
        assertNotNull("group member without a plugin user gets one", unknownUser);
        for (User member : new User[] {knownUser, unknownUser, leadUser}) {
            assertTrue(member.getFullName(), teams().checkTeamMemberExists(team.getId(), member.getId()));
        }
        assertEquals(leadUser.getId(), teams().getByIdLighter(team.getId()).getTeamLeadId());

        // a synced team takes no hand-picked members; dropping the groups empties it
        User outsider = pluginUser(jiraUser("otis", "Otis Outsider"), "USER");
        // Giving the synced team to an outsider directly is not kept on save.
        outsider.setTeams(java.util.Arrays.asList(team));
        users().updateUser(outsider);
        assertFalse(teams().checkTeamMemberExists(team.getId(), outsider.getId()));
        Team unsynced = teams().getByIdLighter(team.getId());
        unsynced.setJiraGroups(null);
        // Clearing the groups and updating the team removes the members that came from them and
        // also clears the team lead.
        teams().update(unsynced);
        assertFalse(teams().checkTeamMemberExists(team.getId(), knownUser.getId()));
        assertNull(teams().getByIdLighter(team.getId()).getTeamLeadId());
    }

    @Test
    public void accessByGroupFollowsMemberships() throws Exception {
        adminReady();
        String group = jiraGroup("noaccess");
        ApplicationUser gus = jiraUser("gus", "Gus Grouped");
        User plugin = pluginUser(gus, "USER");
        // setSettings returns the previous values, which the finally block restores; every setting
        // value is passed as a string.
        Map<String, String> old = setSettings("UPRAISE_ACCESS", "3", "GROUP_ACCESS_DEFAULT", "1", "GROUP_ACCESS_EXCEPTIONS", group);
        try {
            // everybody has access but the members of the exception group
            directory().addUserToGroup(gus, group);
            // The role is recomputed on each membership event, so one join and one leave each
            // switch it.
            assertEquals("NO_ACCESS", users().findById(plugin.getId()).getRole());
            directory().removeUserFromGroup(gus, group);
            assertEquals("USER", users().findById(plugin.getId()).getRole());

            // nobody has access but the members of the exception group
            setSettings("GROUP_ACCESS_DEFAULT", "2");
            // Under default 2 the same join and leave give the opposite roles to those under
            // default 1.
            directory().addUserToGroup(gus, group);
            assertEquals("USER", users().findById(plugin.getId()).getRole());
            directory().removeUserFromGroup(gus, group);
            assertEquals("NO_ACCESS", users().findById(plugin.getId()).getRole());
        } finally {
            restoreSettings(old);
        }
    }

    @Test
    public void deactivatedOrDeletedAdminsAreReportedToTheOtherAdmins() throws Exception {
        adminReady();
        ApplicationUser april = jiraUser("april", "April Admin");
        pluginUser(april, Role.ROLE_HR);
        ApplicationUser dean = jiraUser("dean", "Dean Admin");
        pluginUser(dean, Role.ROLE_HR);
        I18nResolver i18n = component(I18nResolver.class);
        Map<String, String> old = setSettings("USER_NOTIFICATIONS", "true", "ADMIN_NOTI_IF_ADMIN_ROLE_UPDATE_TO_USER", "true",
                "ADMIN_NOTI_IF_ADMIN_ROLE_USER_DELETED", "true");
        // The start time is taken before the changes and passed to mails to select the mail sent
        // from that point on.
        long started = System.currentTimeMillis();
        try {
            // Both changes are made before the settings are restored, and the mail is read only
            // after the finally block.
            directory().updateUser(changed(april, "April Admin", false));
            directory().deleteUser(dean);
        } finally {
            restoreSettings(old);
        }
        List<String> mails = mails(started);
        // Both subjects come from one message key filled with the name, the role text and the
        // change. The notice about the deactivated admin must not be addressed to that admin.
        String inactive = i18n.getText("upraise.admin.delete.deactive.mail.sub", "April Admin", "Admin", "has become inactive");
        String deleted = i18n.getText("upraise.admin.delete.deactive.mail.sub", "Dean Admin", "Admin", "is deleted");
        assertTrue(mails.toString(), mails.stream().anyMatch(m -> m.contains(inactive) && m.contains("admin@example.com")
                && !m.contains(april.getEmailAddress())));
        assertTrue(mails.toString(), mails.stream().anyMatch(m -> m.contains(deleted) && m.contains("admin@example.com")));
    }
}
