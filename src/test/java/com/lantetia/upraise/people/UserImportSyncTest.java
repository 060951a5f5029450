/*
 * Covers bulk import and sync of users, both through the scheduled jobs and through the PUT import
 * endpoints for users and teams. scheduleAndRun signs in the admin, sets a named job's runner key
 * and info string, and runs it at once through TestHost, returning the JobConfig so the tests can
 * check the parameters handed to the runner. Afterwards the tests read the plugin's users and
 * teams back through the services. Settings changed for a test are restored in finally blocks, and
 * the @After method signs out the admin that scheduleAndRun and the other tests sign in.
 */
package com.lantetia.upraise.people;

import static com.lantetia.upraise.people.PeopleTestSupport.REST;
import static com.lantetia.upraise.people.PeopleTestSupport.adminReady;
import static com.lantetia.upraise.people.PeopleTestSupport.directory;
import static com.lantetia.upraise.people.PeopleTestSupport.jiraGroup;
import static com.lantetia.upraise.people.PeopleTestSupport.jiraUser;
import static com.lantetia.upraise.people.PeopleTestSupport.person;
import static com.lantetia.upraise.people.PeopleTestSupport.users;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.component;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.setSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.EmailNotificationService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.config.JobConfig;

import host.jira.HostUser;

import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Test;

/**
 * Bulk import and sync of users: the import and sync jobs as the scheduler runs them, scheduled the way the
 * gated ImportUsers and SyncUsers entries schedule them, and the file imports of users and teams with their checks.
 */
public class UserImportSyncTest {

    @After
    public void signOut() {
        // Signs out the admin that scheduleAndRun and the other tests sign in, so no session
        // carries into the next test.
        TestHost.signOut();
    }

    /**
     * What the gated entry does after its checks: the named job gets the runner key and the value, and is scheduled;
     * the scheduler's job then runs now instead of in 15 to 35 seconds.
     */
    private static JobConfig scheduleAndRun(String name, com.atlassian.scheduler.config.JobRunnerKey runner, String info)
            throws Exception {
        // The job is scheduled by the signed-in user, and the import test expects "admin" in the
        // loggedInUser parameter.
        TestHost.signIn("admin", true);
        UpraiseJobService jobs = component(UpraiseJobService.class);
        UpraiseJob job = jobs.findByName(name);
        // The job is looked up by name first, so repeated runs reuse one job record instead of
        // creating another each time.
        if (job == null) {
            job = jobs.create(name);
        }
        job.setJobRunnerKey(runner);
        job.setInfoString(info);
        // The runner key and info string are set before the job is run, and the returned config is
        // checked to carry the same runner key.
        JobConfig config = TestHost.runScheduled(job);
        assertEquals(runner, config.getJobRunnerKey());
        return config;
    }

    @Test
    public void importUsersJobAddsTheActiveMembersOfJiraGroups() throws Exception {
        adminReady();
        // the host data's carol and dave, a new user and an inactive one
        String group = jiraGroup("import");
        ApplicationUser carol = ComponentAccessor.getUserManager().getUserByName("carol");
        ApplicationUser dave = ComponentAccessor.getUserManager().getUserByName("dave");
        directory().addUserToGroup(carol, group);
        directory().addUserToGroup(dave, group);
        ApplicationUser ida = jiraUser("ida", "Ida Import", group);
        ApplicationUser idle = jiraUser("idle", "Idle Import", group);
        // The user is rewritten with the same fields but a false active flag, making it the
        // group's inactive member.
        directory().updateUser(new HostUser(((HostUser) idle).getId(), idle.getKey(), idle.getName(), idle.getDisplayName(),
                idle.getEmailAddress(), false, null));
        // This user belongs to no group, so it must not be imported.
        ApplicationUser outside = jiraUser("ozzy", "Ozzy Outside");

        // setSettings returns the previous values, and the finally block restores them even if the
        // job or an assertion fails.
        Map<String, String> old = setSettings("UPRAISE_ACCESS", "1");
        try {
            // The info string is a comma-separated list of groups that includes one that does not
            // exist; it reaches the job as csvString, and the members of the real group are still
            // imported.
            JobConfig config = scheduleAndRun("importUsersJob", UpraisePluginJobRunner.IMPORT_USERS_JOB, group + ",no-such-group");
            assertEquals(group + ",no-such-group", config.getParameters().get("csvString"));
            assertEquals("admin", config.getParameters().get("loggedInUser"));
        } finally {
            restoreSettings(old);
        }
        // Each active member must exist under its Jira key, with its display name as full name and
        // with notification settings created.
        for (ApplicationUser member : new ApplicationUser[] {ida, carol, dave}) {
            User imported = users().findByUsername(null, member.getKey());
            assertNotNull(member.getKey(), imported);
            assertEquals(member.getDisplayName(), imported.getFullName());
            assertNotNull(component(EmailNotificationService.class).getNotifications(imported.getId()));
        }
        // A newly imported user gets access and the USER role.
        assertTrue(users().findByUsername(null, ida.getKey()).isCanAccess());
        assertEquals("USER", users().findByUsername(null, ida.getKey()).getRole());
        // Neither the inactive group member nor the user outside the group is imported.
        assertNull(users().findByUsername(null, idle.getKey()));
        assertNull(users().findByUsername(null, outside.getKey()));
    }

    @Test
    public void syncUsersJobBringsPluginUsersInStepWithJira() throws Exception {
        adminReady();
        // the host data's bob, out of step, and a plugin user whose Jira user is gone
        TestHost.signIn("bob", false);
        TestHost.signOut();
        User stale = users().findByUsername(null, "bob");
        // Both the full name and the active flag are put out of step, so the sync must restore
        // both from Jira.
        users().updateFullName(stale.getId(), "Stale Name");
        users().updateIsActiveFlag(stale.getId(), false, "admin");
        // The ghost gets a unique username that matches no Jira user; it is read back after
        // createUser to obtain its stored id.
        User ghost = new User(unique("ghost"));
        ghost.setFullName("Ghost Gone");
        ghost.setCreator("admin");
        ghost.setModifiedBy("admin");
        ghost.setActive(true);
        users().createUser(ghost, false);
        ghost = users().findByUsername(null, ghost.getUsername());

        // The info string "0,1" reaches the sync job as csvString.
        JobConfig config = scheduleAndRun("syncUsersJob", UpraisePluginJobRunner.SYNC_USERS_JOB, "0,1");
        assertEquals("0,1", config.getParameters().get("csvString"));

        User synced = users().findById(stale.getId());
        assertEquals("Bob Baker", synced.getFullName());
        assertTrue(synced.isActive());
        // A plugin user with no Jira user is flagged as deleted, not removed, so findById still
        // finds it.
        assertTrue("no Jira user: deleted", users().findById(ghost.getId()).isDeleted());
    }

    @Test
    public void usersAndTeamsAreImportedFromFiles() throws Exception {
        adminReady();
        ApplicationUser worker = jiraUser("walt", "Walt Worker");
        ApplicationUser boss = jiraUser("bea", "Bea Boss");
        String workerId = unique("ext-w-");
        String bossId = unique("ext-b-");
        String designation = unique("Welder ");
        String team = unique("Imported team ");
        // the manager comes later in the file than the user reporting to her
        String users = "{\"users\":[{\"id\":\"" + workerId + "\",\"jirausername\":\"" + worker.getName() + "\","
                + "\"designation\":{\"id\":\"" + unique("ext-d-") + "\",\"name\":\"" + designation + "\"},"
                + "\"manager\":{\"id\":\"" + bossId + "\",\"jirausername\":\"" + boss.getName() + "\"},"
                + "\"teams\":[{\"id\":\"" + unique("ext-t-") + "\",\"name\":\"" + team + "\"}]},"
                + "{\"id\":\"" + bossId + "\",\"jirausername\":\"" + boss.getName() + "\"}]}";
        // The response body is the assertion message, so a failing status shows the server's
        // answer.
        Http.Answer imported = Http.json("PUT", REST + "/ImportExport/import-users", "admin", users);
        assertEquals(imported.body, 200, imported.status);
        JsonNode results = imported.json().get("users");
        assertEquals("success", results.get(0).get("status").getTextValue());
        assertEquals("add", results.get(1).get("action").getTextValue());
        // The user is found by the file's external id, and its username is the Jira key rather
        // than the Jira name.
        User walt = users().findByExternalId(workerId);
        assertEquals(worker.getKey(), walt.getUsername());
        assertEquals(designation, walt.getDesignation().getName());
        assertEquals(team, walt.getTeams().get(0).getName());
        assertEquals(boss.getKey(), walt.getManager().getUsername());

        // the same user again is an update
        JsonNode again = Http.json("PUT", REST + "/ImportExport/import-users", "admin",
                "{\"users\":[{\"id\":\"" + workerId + "\",\"jirausername\":\"" + worker.getName() + "\"}]}").json().get("users");
        assertEquals("update", again.get(0).get("action").getTextValue());
        assertNull(users().findByExternalId(workerId).getDesignation());

        String teamId = unique("ext-team-");
        String teamName = unique("Filed team ");
        String parentName = unique("Filed parent ");
        String type = unique("Filed type ");
        // The lead is given by an external id already used in the users file, the parent by a new
        // name, and the type and description as objects holding a name.
        String teams = "{\"teams\":[{\"id\":\"" + teamId + "\",\"name\":\"" + teamName + "\","
                + "\"teamLead\":{\"id\":\"" + bossId + "\",\"jirausername\":\"" + boss.getName() + "\"},"
                + "\"parentTeam\":{\"id\":\"" + unique("ext-p-") + "\",\"name\":\"" + parentName + "\"},"
                + "\"teamType\":{\"name\":\"" + type + "\"},\"description\":{\"name\":\"from a file\"}}]}";
        Http.Answer teamAnswer = Http.json("PUT", REST + "/ImportExport/import-teams", "admin", teams);
        assertEquals(teamAnswer.body, 200, teamAnswer.status);
        assertEquals("success", teamAnswer.json().get("teams").get(0).get("status").getTextValue());
        // findByExternalId supplies the id, and get loads the full team, whose parent, lead, level
        // and description are checked.
        Team filed = component(TeamService.class).get(component(TeamService.class).findByExternalId(teamId).getId());
        assertEquals(teamName, filed.getName());
        assertEquals(parentName, filed.getParentTeam().getName());
        assertEquals(boss.getKey(), filed.getTeamLead().getUsername());
        assertEquals(type, filed.getLevel().getName());
        assertEquals("from a file", filed.getDescription());

        // a pretty-printed file renames the team found by its id
        String renamed = unique("Renamed team ");
        // The file contains newlines and indentation, and the team is matched by its external id
        // and renamed.
        Http.Answer rename = Http.json("PUT", REST + "/ImportExport/import-teams", "admin",
                "{\n  \"teams\":[{\"id\":\"" + teamId + "\",\"name\":\"" + renamed + "\"}]\n}");
        assertEquals(rename.body, 200, rename.status);
        assertEquals("success", rename.json().get("teams").get(0).get("status").getTextValue());
        assertEquals(renamed, component(TeamService.class).findByExternalId(teamId).getName());
    }

    @Test
    public void importsCheckEachEntry() throws Exception {
        adminReady();
        I18nResolver i18n = component(I18nResolver.class);
        // An empty users array fails the whole request, with one status and reason at the top
        // level instead of per entry.
        JsonNode empty = Http.json("PUT", REST + "/ImportExport/import-users", "admin", "{\"users\":[]}").json();
        assertEquals("fail", empty.get("status").getTextValue());
        assertEquals(i18n.getText("upraise.hrms.msg.invalid.json"), empty.get("reason").getTextValue());

        User known = person("kim", "Kim Known", "USER");
        String knownId = unique("ext-k-");
        // The known user gets an external id, so an entry with that id but another Jira username
        // is reported as a mismatch.
        known.setExternalId(knownId);
        users().updateUser(known);
        ApplicationUser other = jiraUser("ola", "Ola Other");
        ApplicationUser unmanaged = jiraUser("una", "Una Unmanaged");
        ApplicationUser outsider = jiraUser("oli", "Oli Outsider");
        // Four entries, each failing one check in order: no id, a Jira user that does not exist,
        // an id that belongs to another username, and a manager with no plugin user; results come
        // back in entry order.
        String users = "{\"users\":[{\"jirausername\":\"" + other.getName() + "\"},"
                + "{\"id\":\"" + unique("x") + "\",\"jirausername\":\"" + unique("nobody") + "\"},"
                + "{\"id\":\"" + knownId + "\",\"jirausername\":\"" + other.getName() + "\"},"
                + "{\"id\":\"" + unique("x") + "\",\"jirausername\":\"" + unmanaged.getName() + "\",\"manager\":{\"id\":\""
                + unique("m") + "\",\"jirausername\":\"" + outsider.getName() + "\"}}]}";
        JsonNode results = Http.json("PUT", REST + "/ImportExport/import-users", "admin", users).json().get("users");
        assertEquals(i18n.getText("upraise.hrms.msg.id.username.missing"), results.get(0).get("reason").getTextValue());
        assertEquals(i18n.getText("upraise.hrms.msg.user.not.in.jira"), results.get(1).get("reason").getTextValue());
        assertEquals(i18n.getText("upraise.hrms.msg.id.username.mismatch"), results.get(2).get("reason").getTextValue());
        assertEquals(i18n.getText("upraise.hrms.msg.manager.not.found"), results.get(3).get("reason").getTextValue());
        // The entry without an id creates no user, while the user with the unknown manager is
        // still created, only without a manager.
        assertNull(users().findByUsername(null, other.getKey()));
        assertNull(users().findByUsername(null, unmanaged.getKey()).getManager());

        // under a limited rollout a new user needs a valid role
        Map<String, String> old = setSettings("IS_LIMITED_ROLLOUT", "true");
        try {
            ApplicationUser noRole = jiraUser("nora", "Nora Norole");
            ApplicationUser badRole = jiraUser("bert", "Bert Badrole");
            ApplicationUser okrRole = jiraUser("otto", "Otto Okr");
            JsonNode limited = Http.json("PUT", REST + "/ImportExport/import-users", "admin", "{\"users\":["
                    + "{\"id\":\"" + unique("r") + "\",\"jirausername\":\"" + noRole.getName() + "\"},"
                    + "{\"id\":\"" + unique("r") + "\",\"jirausername\":\"" + badRole.getName() + "\",\"userrole\":\"" + Role.ROLE_HR + "\"},"
                    + "{\"id\":\"" + unique("r") + "\",\"jirausername\":\"" + okrRole.getName() + "\",\"userrole\":\"COMPANY_OKR\"}]}").json()
                    .get("users");
            assertEquals(i18n.getText("upraise.user.role.required"), limited.get(0).get("reason").getTextValue());
            assertEquals(i18n.getText("upraise.user.role.invalid"), limited.get(1).get("reason").getTextValue());
            assertEquals("success", limited.get(2).get("status").getTextValue());
            assertNull(users().findByUsername(null, noRole.getKey()));
            assertNull(users().findByUsername(null, badRole.getKey()));
            assertEquals("COMPANY_OKR", users().findByUsername(null, okrRole.getKey()).getRole());
        } finally {
            restoreSettings(old);
        }

        // teams: a missing name, an inactive parent and a lead who is not in Jira are refused
        Team dormant = component(TeamService.class).create(new Team(null, unique("Dormant parent ")));
        component(TeamService.class).updateIsActiveFlag(dormant.getId(), false);
        String childId = unique("ext-c-");
        // One entry lacks a name; the other names the inactive parent and a lead who is not in
        // Jira, and its reasons are nested under parentTeam and teamLead.
        JsonNode teams = Http.json("PUT", REST + "/ImportExport/import-teams", "admin", "{\"teams\":["
                + "{\"id\":\"" + unique("ext-n-") + "\"},"
                + "{\"id\":\"" + childId + "\",\"name\":\"" + unique("Child of dormant ") + "\",\"parentTeam\":{\"id\":\""
                + unique("ext-dp-") + "\",\"name\":\"" + dormant.getName() + "\"},\"teamLead\":{\"id\":\"" + unique("l")
                + "\",\"jirausername\":\"" + unique("nobody") + "\"}}]}").json().get("teams");
        assertEquals(i18n.getText("upraise.hrms.msg.id.name.missing"), teams.get(0).get("reason").getTextValue());
        assertEquals(i18n.getText("upraise.inactive.team.cant.be.parent.error"),
                teams.get(1).get("parentTeam").get("reason").getTextValue());
        assertEquals(i18n.getText("upraise.hrms.msg.user.not.in.jira"), teams.get(1).get("teamLead").get("reason").getTextValue());
        // The child team is still created, with neither the refused parent nor the refused lead
        // set.
        Team child = component(TeamService.class).findByExternalId(childId);
        assertNull(child.getParentTeamId());
        assertNull(child.getTeamLeadId());
    }
}
