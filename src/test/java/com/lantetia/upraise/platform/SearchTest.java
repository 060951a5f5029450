/*
 * Drives two endpoints over HTTP: a JQL issue search whose results depend on the stored
 * project-restriction settings, and a header quick search that answers with rendered HTML. Each
 * test snapshots the settings it touches with saveSettings and restores them in a finally block,
 * so later tests see the original values even when an assertion fails. The @After hook signs out
 * whatever user a test signed in. The helpers issues and keys turn a JQL string into a request and
 * turn the answer into a comma-joined list of issue keys, which keeps the assertions to one string
 * each.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestData;
import com.lantetia.upraise.testsupport.TestHost;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Not licence-gated, through HTTP: issues found by JQL within the project restrictions, and the header's quick
 * search over people, teams and objectives.
 */
public class SearchTest {

    /**
     * The two setting keys the JQL tests change, saved and restored together; the first is also
     * the setting that every issues() request names.
     */
    private static final String[] RESTRICTIONS = {"default_cf_enabled", "cf_enabled_exceptions"};
    /**
     * The exception setting is stored as a JSON list of label/value pairs, each pairing a
     * project's label with its numeric id.
     */
    private static final String EXCEPTION_OPS = "[{\"label\":\"Operations\",\"value\":10001}]";
    private static final String EXCEPTION_DEMO = "[{\"label\":\"Demo Project\",\"value\":10000}]";

    @After
    public void signOut() {
        TestHost.signOut();
    }

    /**
     * The JQL is URL-encoded as UTF-8 so that spaces, "=" and other operators survive the query
     * string; every request names default_cf_enabled as the setting to restrict by and caps the
     * page at 20 results.
     */
    private static Http.Answer issues(String jql) throws Exception {
        return Http.get("/secure/upraise/common/URJQLSearchAction!GetIssues.jspa?setting=default_cf_enabled&maxResults=20&jql="
                + URLEncoder.encode(jql, "UTF-8"), "admin");
    }

    /**
     * A status other than 200 fails here with the body as the message, before any parsing. The
     * keys are joined in answer order, e.g. three issues give "DEMO-2,DEMO-3,DEMO-7", and an empty
     * issues array gives "".
     */
    private static String keys(Http.Answer answer) throws Exception {
        assertEquals(answer.body, 200, answer.status);
        JSONArray issues = new JSONObject(answer.body).getJSONArray("issues");
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < issues.length(); i++) {
            keys.append(i == 0 ? "" : ",").append(issues.getJSONObject(i).getString("key"));
        }
        return keys.toString();
    }

    @Test
    public void jqlFindsIssuesOfTheEnabledProjects() throws Exception {
        Map<String, String> saved = saveSettings(RESTRICTIONS);
        try {
            // Default enabled plus the Operations exception: every project except Operations may
            // be searched.
            settings().put("default_cf_enabled", "true");
            settings().put("cf_enabled_exceptions", EXCEPTION_OPS);
            Http.Answer demo = issues("project = DEMO AND issuetype = Story");
            assertEquals("DEMO-2,DEMO-3,DEMO-7", keys(demo));
            // The total member must agree with the three keys listed, so no other matching Story
            // counts.
            assertEquals(3, new JSONObject(demo.body).getInt("total"));
            // all projects but the exception: its issues are left out
            assertEquals("DEMO-7,DEMO-8", keys(issues("assignee = carol")));

            // only the exception is enabled: the search is kept to it
            settings().put("default_cf_enabled", "false");
            // This inverts the earlier setup: the default is off and only the Demo project is
            // excepted. Operations is left out in both setups, so the same two keys are expected.
            settings().put("cf_enabled_exceptions", EXCEPTION_DEMO);
            assertEquals("DEMO-7,DEMO-8", keys(issues("assignee = carol")));
        } finally {
            restoreSettings(saved);
        }
    }

    @Test
    public void jqlOutsideTheEnabledProjectsIsRefused() throws Exception {
        Map<String, String> saved = saveSettings(RESTRICTIONS);
        try {
            settings().put("default_cf_enabled", "true");
            settings().put("cf_enabled_exceptions", EXCEPTION_OPS);
            // A query that names the excepted project is refused outright with 400, not run with
            // that project filtered out; the first error message carries the project key.
            Http.Answer ops = issues("project = OPS");
            assertEquals(400, ops.status);
            assertEquals(text("upraise.project.restricted.in.upraise.error", "OPS"),
                    new JSONObject(ops.body).getJSONArray("errorMessages").getString(0));
            // Naming a single issue of the restricted project by key is refused as well.
            Http.Answer opsIssue = issues("key = OPS-2");
            assertEquals(400, opsIssue.status);

            settings().put("default_cf_enabled", "false");
            // With the default off and an empty exception list no project is enabled, which gives
            // a different message than the restricted-project one.
            settings().put("cf_enabled_exceptions", "");
            Http.Answer none = issues("project = DEMO");
            assertEquals(400, none.status);
            assertEquals(text("upraise.no.enabled.projects.access.error"),
                    new JSONObject(none.body).getJSONArray("errorMessages").getString(0));

            // Malformed JQL also answers 400, but only the hasError flag is checked here, not a
            // message.
            Http.Answer broken = issues("project = = DEMO");
            assertEquals(400, broken.status);
            assertTrue(broken.body, new JSONObject(broken.body).getBoolean("hasError"));
        } finally {
            restoreSettings(saved);
        }
    }

    /**
     * Runs the quick search as the given user, requires 200, and returns the "html" member, the
     * rendered fragment in which the tests look for links.
     */
    private static String search(String user, String query) throws Exception {
        Http.Answer answer = Http.get("/secure/upraise/admin/URUserAction!Search.jspa?query=" + URLEncoder.encode(query, "UTF-8"), user);
        assertEquals(answer.body, 200, answer.status);
        return new JSONObject(answer.body).getString("html");
    }

    @Test
    public void quickSearchFindsPeopleTeamsAndObjectives() throws Exception {
        Map<String, String> saved = saveSettings("okr_enabled");
        TestHost.signIn("admin", true);
        try {
            settings().put("okr_enabled", "true");
            // The nanoTime suffix makes the team and objective names unique, so the search matches
            // only the records made by this run.
            String word = "Qs" + System.nanoTime();
            Team team = TestHost.component(TeamService.class).create(new Team(null, word + " team"));
            Objective objective = TestData.objective(word + " objective", TestData.cycle(word), 3);

            String html = search("admin", word);
            // Each hit is an anchor whose href carries the new record's id and whose link text is
            // the record's name.
            assertTrue(html, html.contains("/secure/upraise/admin/URTeamAction!TeamProfile.jspa?ID=" + team.getId() + "\">"
                    + word + " team</a>"));
            assertTrue(html, html.contains("/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID="
                    + objective.getID() + "\">" + word + " objective</a>"));
            html = search("admin", "Alice Arch");
            // A partial name finds a person: the link goes to the profile by user name and shows
            // the full display name.
            assertTrue(html, html.contains("/secure/upraise/admin/URUserAction!UserProfile.jspa?name=alice\">Alice Archer</a>"));

            // without OKRs no objectives are searched
            settings().put("okr_enabled", "false");
            html = search("admin", word);
            // With OKRs off, the same word still finds the team but no longer the objective.
            assertFalse(html, html.contains(word + " objective"));
            assertTrue(html, html.contains(word + " team</a>"));

            // A word that matches nothing renders the no-records text rather than an empty
            // fragment.
            assertTrue(search("admin", word + "-nothing").contains(text("upraise.no.records.available")));
        } finally {
            restoreSettings(saved);
        }
    }
}
