/*
 * Exercises the units REST resource, the team action that attaches a team to a unit, and the job
 * that a unit deletion schedules. Unit and team names carry nanoTime so runs do not collide, and
 * listed() rereads GET /units on every call. After a delete, the test finds the scheduled job
 * through UpraiseJobService by the name "unitDataJob:" plus the unit id and unschedules it; the
 * first test then runs it at once, and the second only discards it.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.jobs.scheduler.jobs.UnitDataJob;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.status.JobDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Units through the REST resource and the team action (not licence-gated), and the unit data job that
 * deleting a unit schedules.
 */
public class UnitsTest {

    private static final String UNITS = "/rest/lantetia-upraise/1.0/units";

    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** The unit of the id in the GET /units list, or null. */
    private static JSONObject listed(int id) throws Exception {
        // Scans the whole list on each call; a null result after the delete is how the test sees
        // that the unit is gone.
        JSONArray units = new JSONArray(Http.get(UNITS, "admin").body);
        for (int i = 0; i < units.length(); i++) {
            if (units.getJSONObject(i).getInt("id") == id) {
                return units.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void unitsAreKeptAndTeamsAssigned() throws Exception {
        TestHost.signIn("admin", true);
        User bob = TestHost.signIn("bob", false);
        TeamService teams = TestHost.component(TeamService.class);
        String name = "Unit " + System.nanoTime();

        Http.Answer created = Http.json("POST", UNITS, "admin", "{\"name\":\"" + name + "\"}");
        assertEquals(created.body, 200, created.status);
        // The new unit's id comes from the create answer and keys every later request.
        int id = new JSONObject(created.body).getInt("id");
        assertEquals(name, listed(id).getString("name"));
        // A fresh unit counts no teams.
        assertEquals(0, listed(id).getInt("teamCount"));

        Team team = teams.create(new Team(null, "Unit team " + System.nanoTime()));
        // bob becomes a team member so that the per-user unit lookups below find him through the
        // team.
        teams.addTeamMember(team.getId(), bob.getId());
        Http.Answer added = Http.postForm("/secure/upraise/admin/URTeamAction!AddTeamToUnit.jspa", "admin",
                "unitId=" + id + "&teamId=" + team.getId());
        assertEquals(added.body, 200, added.status);
        assertEquals(1, listed(id).getInt("teamCount"));
        // The units of a user are the units of his teams, found through bob's team.
        assertTrue(Http.get(UNITS + "/user/" + bob.getId(), "admin").body.contains("\"name\":\"" + name + "\""));
        // The answer body is the literal "true".
        assertEquals("true", Http.get(UNITS + "/loggedInUserExist?unitId=" + id + "&userId=" + bob.getId(), "admin").body);
        // no unit asked: a member of a team without a unit is in
        Team free = teams.create(new Team(null, "Team without unit " + System.nanoTime()));
        User carol = TestHost.signIn("carol", false);
        teams.addTeamMember(free.getId(), carol.getId());
        // Without a unitId, the check passes for a member of a team that has no unit.
        assertEquals("true", Http.get(UNITS + "/loggedInUserExist?userId=" + carol.getId(), "admin").body);

        Http.Answer renamed = Http.json("PUT", UNITS + "/" + id, "admin", "{\"name\":\"" + name + " renamed\"}");
        assertEquals(renamed.body, 200, renamed.status);
        // GET by a comma list of ids: 0 matches no unit, so exactly one entry comes back, carrying
        // the new name.
        JSONArray byId = new JSONArray(Http.get(UNITS + "/" + id + ",0", "admin").body);
        assertEquals(1, byId.length());
        assertEquals(name + " renamed", byId.getJSONObject(0).getString("name"));

        assertEquals(200, Http.json("DELETE", UNITS + "/" + id, "admin", null).status);
        assertNull(listed(id));

        // the delete scheduled the unit data job (type 1) for the unit: run it now instead of in half a minute
        SchedulerService scheduler = TestHost.component(SchedulerService.class);
        // toJobId maps the stored job record to the scheduler's job id; the record is found by the
        // name "unitDataJob:" plus the unit id.
        JobDetails details = scheduler.getJobDetails(UpraisePluginScheduleManagerImpl.toJobId(
                TestHost.component(UpraiseJobService.class).findByName("unitDataJob:" + id)));
        assertNotNull(details);
        // The cast relies on the details object also being a JobRunnerRequest, which exposes the
        // job's config with its parameters.
        JobConfig config = ((JobRunnerRequest) details).getJobConfig();
        // Unscheduled before the run, so the timed run does not also fire later.
        scheduler.unscheduleJob(details.getJobId());
        assertEquals(1, config.getParameters().get("type"));
        assertEquals(Long.valueOf(id), config.getParameters().get("entityId"));
        // The lambda hands the saved config to runJob; afterwards the team that was attached has
        // no unit.
        TestHost.component(UnitDataJob.class).runJob(() -> config);
        assertNull(teams.getByIdLighter(team.getId()).getUnit());
    }

    @Test
    public void unitChangesAreChecked() throws Exception {
        TestHost.signIn("admin", true);
        TestHost.signIn("alice", false);
        String name = "Checked unit " + System.nanoTime();
        int id = new JSONObject(Http.json("POST", UNITS, "admin", "{\"name\":\"" + name + "\"}").body).getInt("id");

        // A second unit with the same name is refused with an error under "name".
        Http.Answer twice = Http.json("POST", UNITS, "admin", "{\"name\":\"" + name + "\"}");
        assertEquals(400, twice.status);
        assertEquals("{\"errors\":{\"name\":\"" + text("upraise.unit.exists.this.name") + "\"}}", twice.body);
        // A whitespace-only name counts as blank; only the error body is checked here.
        Http.Answer blank = Http.json("PUT", UNITS + "/" + id, "admin", "{\"name\":\" \"}");
        assertEquals("{\"errors\":{\"name\":\"" + text("upraise.this.field.required") + "\"}}", blank.body);
        // A non-admin's delete is refused with 400, and the permission text is reported under
        // "name".
        Http.Answer byUser = Http.json("DELETE", UNITS + "/" + id, "alice", null);
        assertEquals(400, byUser.status);
        assertEquals("{\"errors\":{\"name\":\"" + text("upraise.cant.edit.any.team.permission") + "\"}}", byUser.body);

        assertEquals(200, Http.json("DELETE", UNITS + "/" + id, "admin", null).status);
        // The job that the delete scheduled is removed so it never runs.
        TestHost.component(SchedulerService.class).unscheduleJob(UpraisePluginScheduleManagerImpl.toJobId(
                TestHost.component(UpraiseJobService.class).findByName("unitDataJob:" + id)));
        Team team = TestHost.component(TeamService.class).create(new Team(null, "Unitless team " + System.nanoTime()));
        // A team cannot be attached to a deleted unit id: the action answers 400 with the
        // deleted-unit text.
        Http.Answer toDeleted = Http.postForm("/secure/upraise/admin/URTeamAction!AddTeamToUnit.jspa", "admin",
                "unitId=" + id + "&teamId=" + team.getId());
        assertEquals(400, toDeleted.status);
        assertTrue(toDeleted.body, toDeleted.body.contains(text("upraise.deleted.unit.add.team.error")));
    }
}
