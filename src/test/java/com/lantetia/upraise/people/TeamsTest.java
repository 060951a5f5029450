/*
 * Exercises team management through the test host: teams and team types are created, changed and
 * removed through the REST resource under REST and the URTeamAction commands under TEAMS, then
 * read back through TeamService and LabelService to check what was stored. Each test calls
 * adminReady first so that "admin" is the plugin's HR admin, and it builds its own users and teams
 * with unique names, so data left by other tests does not clash by name. The post and teamJson
 * helpers build the two request shapes, form posts and JSON bodies. A refusal is checked as status
 * 400 together with a marker in the body and an unchanged store.
 */
package com.lantetia.upraise.people;

import static com.lantetia.upraise.people.PeopleTestSupport.REST;
import static com.lantetia.upraise.people.PeopleTestSupport.TEAMS;
import static com.lantetia.upraise.people.PeopleTestSupport.adminReady;
import static com.lantetia.upraise.people.PeopleTestSupport.form;
import static com.lantetia.upraise.people.PeopleTestSupport.person;
import static com.lantetia.upraise.people.PeopleTestSupport.renderView;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.component;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.webwork.admin.URTeamAction;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/**
 * Teams: building, editing and removing teams, their members, hierarchy and types, the team profile, and
 * the hierarchy and type rules.
 */
public class TeamsTest {

    /**
     * Fetched from the host on every call; the assertions use it to read what the HTTP calls
     * stored.
     */
    private static TeamService teams() {
        return component(TeamService.class);
    }

    /**
     * Posts as "admin" to the command's .jspa URL. The arguments are names and values in pairs:
     * post("UpdateTeamStatus", "teamId", 5, "isActive", false) sends teamId=5&isActive=false to
     * TEAMS + "UpdateTeamStatus.jspa".
     */
    private static Http.Answer post(String command, Object... form) throws Exception {
        return Http.postForm(TEAMS + command + ".jspa", "admin", form(form));
    }

    /**
     * Builds the REST team body by concatenation and leaves out id, parentTeamId and teamLeadId
     * when they are null. For example, teamJson(null, "A", 7L, null) gives
     * {"name":"A","parentTeamId":7}. The name is inserted as it is, so callers pass names without
     * quotes or backslashes.
     */
    private static String teamJson(Long id, String name, Long parentId, Long leadId) {
        return "{" + (id == null ? "" : "\"id\":" + id + ",") + "\"name\":\"" + name + "\""
                + (parentId == null ? "" : ",\"parentTeamId\":" + parentId) + (leadId == null ? "" : ",\"teamLeadId\":" + leadId) + "}";
    }

    /**
     * Takes one team through its whole life: a parent made over REST, a child saved by form with a
     * lead and a new type, an update that adds a member, and reads back through each lookup
     * endpoint. It then renames the team, toggles and deletes a lone team, and renames the root.
     */
    @Test
    public void teamsAreBuiltEditedAndRemovedOverHttp() throws Exception {
        adminReady();
        User lead = person("tina", "Tina Lead", "USER");
        User member = person("tom", "Tom Member", "USER");
        String parentName = unique("Parent team ");
        // The parent is made over REST so that its id can be read from the JSON answer. The body
        // is passed as the assertion message, so a failure shows the server's reason.
        Http.Answer parentAnswer = Http.json("POST", REST + "/teams/team", "admin", teamJson(null, parentName, null, null));
        assertEquals(parentAnswer.body, 200, parentAnswer.status);
        long parent = parentAnswer.json().get("id").getLongValue();

        String childName = unique("Child team ");
        String type = unique("Squad ");
        // levelId and levelName both carry the new type's name, and the stored level's name must
        // then equal that string.
        Http.Answer saved = post("SaveTeam", "title", childName, "description", "the child", "parentTeamId", parent,
                "teamLeadId", lead.getId(), "levelId", type, "levelName", type);
        assertEquals(saved.body, 200, saved.status);
        Team child = teams().findByName(childName);
        assertEquals(Long.valueOf(parent), child.getParentTeamId());
        assertEquals(lead.getId(), child.getTeamLeadId());
        assertEquals(type, child.getLevel().getName());

        // Resends the team's fields together with addedTeamMembers. The level is now given by the
        // stored level's id rather than by its name.
        Http.Answer updated = post("UpdateTeam", "teamId", child.getId(), "title", childName, "description", "the child",
                "parentTeamId", parent, "teamLeadId", lead.getId(), "levelId", child.getLevel().getId(), "levelName", type,
                "addedTeamMembers", member.getId());
        assertEquals(updated.body, 200, updated.status);
        // TeamMemberExists answers with a JSON flag named exists for the team and user pair.
        assertTrue(Http.get(TEAMS + "TeamMemberExists.jspa?teamId=" + child.getId() + "&userId=" + member.getId(), "admin").json()
                .get("exists").getBooleanValue());
        // Spaces in the unique name become '+' so that the query string stays valid.
        assertTrue(Http.get(TEAMS + "SuggestTeams.jspa?searchBy=" + childName.replace(' ', '+'), "admin").body.contains(childName));
        assertTrue(Http.get(REST + "/teams/team-data", "admin").body.contains("{\"label\":\"" + childName + "\",\"value\":" + child.getId() + "}"));
        // A headcount of 2 counts the lead and the one added member. The members endpoint below
        // reports the same 2 rows.
        assertEquals(2, Http.get(REST + "/teams/team/" + child.getId(), "admin").json().get("headcount").getIntValue());
        // The teamlead lookup by the lead's username returns this team.
        assertEquals(child.getId().longValue(), Http.get(REST + "/teams/teamlead/" + lead.getUsername(), "admin").json().get("id").getLongValue());
        assertEquals(2, Http.get(REST + "/teams/team/" + child.getId() + "/members", "admin").json().get("totalRows").getIntValue());
        // team-tree-data/1/<parent> returns the parent's subtree. Its first child must be this
        // team, shown with the lead's display name.
        JsonNode tree = Http.get(REST + "/teams/team-tree-data/1/" + parent, "admin").json();
        assertEquals(childName, tree.get("children").get(0).get("name").getTextValue());
        assertEquals("Tina Lead", tree.get("children").get(0).get("teamLeadName").getTextValue());
        // Lists the parent candidates filtered by the parent's name. The parent is found, and the
        // child is left out of its own candidates.
        String parents = Http.get(REST + "/teams/get-filtered-team-children/" + child.getId() + "?query=" + parentName.replace(' ', '+'), "admin").body;
        assertTrue(parents, parents.contains(parentName) && !parents.contains(childName));

        String renamed = unique("Renamed team ");
        Http.Answer put = Http.json("PUT", REST + "/teams/team/" + child.getId(), "admin", teamJson(child.getId(), renamed, parent, lead.getId()));
        assertEquals(put.body, 200, put.status);
        // A PUT with the team's own id renames it in place.
        assertEquals(renamed, teams().getByIdLighter(child.getId()).getName());
        // saved again under its own name: no clash with itself
        Http.Answer kept = Http.json("PUT", REST + "/teams/team/" + child.getId(), "admin", teamJson(child.getId(), renamed, parent, lead.getId()));
        assertEquals(kept.body, 200, kept.status);

        // a team without parent or children goes inactive and active again, and is deleted
        long single = Http.json("POST", REST + "/teams/team", "admin", teamJson(null, unique("Single team "), null, null)).json()
                .get("id").getLongValue();
        // This team has neither a parent nor children, so status changes are accepted. The
        // hierarchy test shows the 400 that teams with relations get.
        assertEquals(200, post("UpdateTeamStatus", "teamId", single, "isActive", false).status);
        assertFalse(teams().getByIdLighter(single).getIsActive());
        assertEquals(200, post("UpdateTeamStatus", "teamId", single, "isActive", true).status);
        assertTrue(teams().getByIdLighter(single).getIsActive());
        // After the DELETE, getByIdLighter still finds the team with isDeleted set, so a team is
        // marked deleted rather than removed.
        assertEquals(200, Http.json("DELETE", REST + "/teams/team/" + single, "admin", null).status);
        assertTrue(teams().getByIdLighter(single).getIsDeleted());

        // the root of the hierarchy is renamed
        Map<String, String> oldRoot = TestHost.saveSettings("organisation_name");
        try {
            String root = unique("Root ");
            assertEquals(200, post("UpdateRootTeam", "teamName", root).status);
            // team-tree-data/0/0 returns the root node, whose name must now be the new one.
            assertEquals(root, Http.get(REST + "/teams/team-tree-data/0/0", "admin").json().get("name").getTextValue());
        } finally {
            TestHost.restoreSettings(oldRoot);
        }
    }

    /**
     * Creates, lists, renames and deletes a team type over REST. Types are labels, read back
     * through LabelService by the id that the create answer returns.
     */
    @Test
    public void teamTypesAreListedCreatedRenamedAndDeleted() throws Exception {
        adminReady();
        String name = unique("Tribe ");
        Http.Answer created = Http.json("POST", REST + "/teams/types", "admin", "{\"name\":\"" + name + "\"}");
        assertEquals(created.body, 200, created.status);
        long id = created.json().get("id").getLongValue();
        // Only a total of at least 1 is checked, because types made by other tests stay in the
        // store.
        assertTrue(Http.get(REST + "/teams/types?pageSize=1000", "admin").json().get("total").getIntValue() >= 1);

        String renamed = unique("Guild ");
        assertEquals(200, Http.json("PUT", REST + "/teams/types/" + id, "admin", "{\"name\":\"" + renamed + "\"}").status);
        assertEquals(renamed, component(LabelService.class).findById(id).getName());
        assertEquals(200, Http.json("DELETE", REST + "/teams/types/" + id, "admin", null).status);
        // After the DELETE, findById returns null: unlike a team, a type is removed outright.
        assertNull(component(LabelService.class).findById(id));
    }

    /**
     * Over HTTP the profile page only answers 302, so the descriptor's views are rendered
     * directly, with an action filled in by hand.
     */
    @Test
    public void teamProfileBehindItsCheck() throws Exception {
        adminReady();
        User lead = person("lou", "Lou Lead", "USER");
        Team parent = teams().create(new Team(null, unique("Profile parent ")));
        Team team = new Team(null, unique("Profile team "), "seen on its profile");
        team.setTeamLead(lead);
        team.setParentTeam(parent);
        team = teams().create(team);
        assertEquals(302, Http.get(TEAMS + "TeamProfile.jspa?ID=" + team.getId(), "admin").status);

        URTeamAction action = TestHost.host().create(URTeamAction.class);
        action.setTeam(teams().get(team.getId()));
        // The initials are set by hand, so the heading must read "PT " followed by the team name.
        action.setInitials("PT");
        action.setProfileTab(0);
        String page = renderView("URTeamAction", "teamprofilemainpage", action);
        assertTrue(page, page.contains("PT " + team.getName()) && page.contains("Lou Lead") && page.contains(parent.getName())
                && page.contains("seen on its profile"));
        // get returns null for an id that no team has. The teamdoesnotexist view is then rendered
        // with the same action and must show its message.
        assertNull(teams().get(99999999L));
        assertTrue(renderView("URTeamAction", "teamdoesnotexist", action).contains("The team does not exist."));
    }

    /**
     * Builds a chain of top, sub and leaf teams and checks the rules around it: no loops, no
     * status change or delete for teams with relations, no inactive parent, unique names, and the
     * lead of a team synced with Jira groups.
     */
    @Test
    public void theHierarchyHasNoLoopsAndInactiveOrParentTeamsAreKept() throws Exception {
        adminReady();
        Team parent = teams().create(new Team(null, unique("Top team ")));
        Team child = new Team(null, unique("Sub team "));
        child.setParentTeam(parent);
        child = teams().create(child);
        Team grandchild = new Team(null, unique("Leaf team "));
        grandchild.setParentTeam(child);
        grandchild = teams().create(grandchild);

        // no team becomes a child of its own descendant
        Http.Answer loop = Http.json("PUT", REST + "/teams/team/" + parent.getId(), "admin",
                teamJson(parent.getId(), parent.getName(), grandchild.getId(), null));
        // Making the top team a child of its own grandchild would close a loop. REST refuses with
        // 400 and names parentTeamId in the body.
        assertEquals(400, loop.status);
        assertTrue(loop.body, loop.body.contains("parentTeamId"));
        // The webwork path answers with isCircular true instead, here for the direct child. In
        // both cases the top team is left with no parent.
        JsonNode circular = post("UpdateTeam", "teamId", parent.getId(), "title", parent.getName(), "parentTeamId", child.getId()).json();
        assertTrue(circular.get("isCircular").getBooleanValue());
        assertNull(teams().getByIdLighter(parent.getId()).getParentTeamId());

        // a team with children or a parent stays active, a team with children is not deleted
        assertEquals(400, post("UpdateTeamStatus", "teamId", parent.getId(), "isActive", false).status);
        // The leaf team has no children, but it has a parent, and that alone keeps it active.
        assertEquals(400, post("UpdateTeamStatus", "teamId", grandchild.getId(), "isActive", false).status);
        // The middle team has both a parent and a child, so its DELETE is refused.
        assertEquals(400, Http.json("DELETE", REST + "/teams/team/" + child.getId(), "admin", null).status);
        assertTrue(teams().getByIdLighter(parent.getId()).getIsActive());
        assertFalse(teams().getByIdLighter(child.getId()).getIsDeleted());

        // an inactive team is nobody's parent
        Team inactive = teams().create(new Team(null, unique("Dormant team ")));
        // Deactivated through the service directly; this team has no relations, so nothing stops
        // it.
        teams().updateIsActiveFlag(inactive.getId(), false);
        String orphan = unique("Orphan team ");
        // A save naming an inactive parent is refused with the select_parent_team key, and no team
        // exists under the new name afterwards.
        Http.Answer refused = post("SaveTeam", "title", orphan, "parentTeamId", inactive.getId());
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains("select_parent_team"));
        assertNull(teams().findByName(orphan));

        // names are unique, ignoring case, also against the root's name
        assertEquals(400, Http.json("POST", REST + "/teams/team", "admin", teamJson(null, parent.getName().toUpperCase(), null, null)).status);
        // The root's name counts as taken too, ignoring case. This is checked only when
        // organisation_name is set, and the SaveTeam answer flags it with isTeamNameExists.
        String root = component(SettingsService.class).get("organisation_name");
        if (root != null) {
            assertTrue(post("SaveTeam", "title", root.toLowerCase()).json().get("isTeamNameExists").getBooleanValue());
        }
        // A name of a single blank is refused like a duplicate.
        assertEquals(400, Http.json("POST", REST + "/teams/team", "admin", teamJson(null, " ", null, null)).status);

        // the lead of a team synced with Jira groups is in one of them
        User outsider = person("otto", "Otto Outsider", "USER");
        String synced = unique("Synced team ");
        // The outsider was created in no Jira group, so a lead outside team-beta is flagged
        // invalidTeamLead and the team is not saved.
        JsonNode lead = post("SaveTeam", "title", synced, "teamLeadId", outsider.getId(), "jiraGroups", "team-beta").json();
        assertTrue(lead.get("invalidTeamLead").getBooleanValue());
        assertNull(teams().findByName(synced));
    }

    /**
     * A type that a team uses stays while that team uses it. Duplicate names in another case and
     * empty names are refused, and only permitted users manage types and teams.
     */
    @Test
    public void teamTypesAreUniqueAndKeptWhileInUse() throws Exception {
        adminReady();
        LabelService labels = component(LabelService.class);
        Label used = new Label();
        used.setName(unique("Chapter "));
        used.setType(1);
        used = labels.createLabel(used);
        Team team = new Team(null, unique("Typed team "));
        team.setLevel(used);
        // Once this team is stored with it, the label counts as in use.
        teams().create(team);

        // The upper-cased name clashes with the existing one, so type names are compared ignoring
        // case.
        Http.Answer twin = Http.json("POST", REST + "/teams/types", "admin", "{\"name\":\"" + used.getName().toUpperCase() + "\"}");
        assertEquals(400, twin.status);
        assertEquals(400, Http.json("POST", REST + "/teams/types", "admin", "{\"name\":\"\"}").status);
        // The DELETE of the type in use is refused, and the type keeps its name.
        assertEquals(400, Http.json("DELETE", REST + "/teams/types/" + used.getId(), "admin", null).status);
        assertEquals(used.getName(), labels.findById(used.getId()).getName());

        // only those who may edit any team manage types, only admins make teams over REST
        User plain = person("pia", "Pia Plain", "USER");
        // A plain USER is refused both a new type and a new team over REST. The absent team shows
        // that nothing was made.
        assertEquals(400, Http.json("POST", REST + "/teams/types", plain.getUsername(), "{\"name\":\"" + unique("Nope ") + "\"}").status);
        String name = unique("Not made ");
        assertEquals(400, Http.json("POST", REST + "/teams/team", plain.getUsername(), teamJson(null, name, null, null)).status);
        assertNull(teams().findByName(name));
    }
}
