/*
 * Exercises finding people through the USERS and REST HTTP endpoints, and for each entry that sits
 * behind the licence check it asserts the refusal and then drives the same services, actions and
 * templates directly. Each test starts from adminReady(), creates its own users and teams with
 * unique names so it can match them in shared data, and reads JSON fields such as totalRows,
 * results and html or plain rendered HTML. The @After method ends whatever session a test opened,
 * so signed-in state never carries into the next test.
 */
package com.lantetia.upraise.people;

import static com.lantetia.upraise.people.PeopleTestSupport.REST;
import static com.lantetia.upraise.people.PeopleTestSupport.USERS;
import static com.lantetia.upraise.people.PeopleTestSupport.adminReady;
import static com.lantetia.upraise.people.PeopleTestSupport.person;
import static com.lantetia.upraise.people.PeopleTestSupport.renderView;
import static com.lantetia.upraise.people.PeopleTestSupport.users;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.component;
import static com.lantetia.upraise.testsupport.TestHost.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.jira.rest.v1.user.TeamBean;
import com.lantetia.upraise.jira.rest.v1.user.TeamBeanBuilder;
import com.lantetia.upraise.jira.rest.v1.user.UserBaseBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.jira.webwork.admin.URCompanyDirectoryAction;
import com.lantetia.upraise.jira.webwork.admin.URUserAction;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.validators.TeamValidatorFactory;
import com.lantetia.upraise.models.user.validators.UserValidatorFactory;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.TeamFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserSearchResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Test;

/**
 * Finding people: the company directory, user pickers and lookups, the users' OKR report and the public users
 * and teams API.
 */
public class UserDirectoryTest {

    /**
     * Runs after every test, including those that call TestHost.signIn, so the next test starts
     * with no signed-in user.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void companyDirectoryFindsAndPagesPeople() throws Exception {
        adminReady();
        User dora = person("dora", "Dora Directory", "USER");
        // The team is created before the member is added, so the team filter, the team column and
        // the headcount of 1 below all see exactly this one member.
        Team team = component(TeamService.class).create(new Team(null, unique("Directory team ")));
        component(TeamService.class).addTeamMember(team.getId(), dora.getId());

        // Filtering by the exact username narrows the result to one row: totalRows is 1, the row's
        // index is 0, and the pager text in html reads "1 to 1 of 1".
        JsonNode found = Http.get(USERS + "FindUsers.jspa?page=1&pageSize=5&usernames=" + dora.getUsername(), "admin").json();
        assertEquals(1, found.get("totalRows").getIntValue());
        assertEquals("Dora Directory", found.get("results").get(0).get("fullName").getTextValue());
        assertEquals(0, found.get("results").get(0).get("index").getIntValue());
        assertTrue(found.get("html").getTextValue(), found.get("html").getTextValue().contains("1 to 1 of 1"));

        // showTeamColumn=true is why the rows are expected to hold the team name as well as the
        // person.
        String rows = Http.get(USERS + "SearchUsers.jspa?showTeamColumn=true&teams=" + team.getId(), "admin").json()
                .get("html").getTextValue();
        assertTrue(rows, rows.contains("Dora Directory") && rows.contains(team.getName()));

        // Spaces become '+' to form-encode the query; headcount is 1 because only one member was
        // added to the team above.
        JsonNode teams = Http.get(REST + "/teams?query=" + team.getName().replace(' ', '+'), "admin").json();
        assertEquals(team.getName(), teams.get(0).get("name").getTextValue());
        assertEquals(1, teams.get(0).get("headcount").getIntValue());

        // the gated page and bulk dialog, behind their check
        Http.Answer page = Http.get("/secure/upraise/admin/URCompanyDirectoryAction!ListCompanyDirectory.jspa", "admin");
        // A plain request is redirected with 302 to the licence servlet, so the page body is
        // covered below by building the action by hand and rendering its listview.
        assertEquals(302, page.status);
        assertTrue(page.location, page.location.endsWith("/plugins/servlet/lantetia-upraise-license"));
        User admin = users().findByUsername(null, "admin");
        // The action's fields are set as the gated entry would set them, with the two permission
        // flags computed by the same CompanyDirectoryPermission checks; the assertion expects a
        // "true" cell in the rendered list.
        URCompanyDirectoryAction directory = TestHost.host().create(URCompanyDirectoryAction.class);
        directory.setLoggedIn(admin);
        directory.setLoggedInUserName("admin");
        directory.setTab(1);
        directory.setHasAddUserPermission(CompanyDirectoryPermission.hasAddUsersPermission(admin));
        directory.setHasCreateTeamPermission(CompanyDirectoryPermission.hasCreateTeamPermission(admin));
        String html = renderView("URCompanyDirectoryAction", "listview", directory);
        assertTrue(html, html.contains("Ada Admin") && html.contains("<td>true</td>"));

        // The bulk dialog's search combines the full name with the team id, passed as a string,
        // and turns on the limited-rollout check and active-users-only before searching.
        UserFilter filter = new UserFilter("Dora Directory", null, null, null, null, String.valueOf(team.getId()), 1, 25,
                "FULL_NAME", "ASC");
        filter.setCheckLimitedRollout(true);
        filter.setGetActiveUsersOnly(true);
        UpraiseSearchResults<User> dialog = users().findUsers(null, filter);
        // Jira details are looked up by username and passed next to the search results; the
        // context keys are the names the template reads, so renaming one breaks the render.
        Map<String, UserDetails> details = users().findJiraUsers("admin", new HashSet<>(Arrays.asList(dora.getUsername())));
        Map<String, Object> context = new HashMap<>();
        context.put("i18n", component(I18nResolver.class));
        context.put("searchResults", dialog);
        context.put("jiraUserDetailsMap", details);
        context.put("totalUser", dialog.getTotalRows());
        context.put("SS_AVATAR_KEY", "16x16");
        String list = render("/templates/upraise/cf/search_insight_view_users_result.vm", context);
        // The template is expected to mark each row with a data-username attribute next to the
        // full name.
        assertTrue(list, list.contains("data-username=\"" + dora.getUsername() + "\"") && list.contains("Dora Directory"));
    }

    @Test
    public void pickersAndLookupsFindUsersManagersPeersAndReports() throws Exception {
        adminReady();
        // A unique full name makes the admin suggestion query match only this person, so the first
        // result is expected to be theirs.
        String admins = unique("Pia Picker ");
        User pia = person("pia", admins, "HR_ADMIN");
        User max = person("max", "Max Manager", "USER");
        User rita = person("rita", "Rita Report", "USER");
        User paul = person("paul", "Paul Peer", "USER");
        // The manager is set on the object and then persisted with updateUser; the manager and
        // direct-reports lookups below depend on it.
        rita.setManager(max);
        users().updateUser(rita);
        Team team = component(TeamService.class).create(new Team(null, unique("Picker team ")));
        // Both users share one team, which is what the peer lookup below relies on.
        component(TeamService.class).addTeamMember(team.getId(), rita.getId());
        component(TeamService.class).addTeamMember(team.getId(), paul.getId());

        // the ungated lookups over HTTP
        JsonNode suggested = Http.get(USERS + "SuggestAdmins.jspa?maxResults=5&query=" + admins.replace(' ', '+'), "admin").json();
        assertEquals(pia.getUsername(), suggested.get("results").get(0).get("username").getTextValue());
        // The suggestion is checked first, while the person still has the HR_ADMIN role; the role
        // is changed to USER only afterwards.
        users().changeRole(pia.getId(), PeopleTestSupport.role("USER"), "admin");
        assertTrue(Http.get(USERS + "GetAllUsers.jspa", "admin").body.contains("\"username\":\"" + rita.getUsername() + "\""));
        // Two ids go as a repeated ids parameter, and the assertion expects the second result to
        // be the second id, so it relies on results following the request order.
        JsonNode details = Http.get(USERS + "GetUsersDetails.jspa?ids=" + rita.getId() + "&ids=" + paul.getId(), "admin").json();
        assertEquals("Paul Peer", details.get("results").get(1).get("fullName").getTextValue());
        JsonNode all = Http.get(REST + "/users/all-users-data?query=" + rita.getUsername(), "admin").json();
        // The expected address is the username followed by @example.com.
        assertEquals(rita.getUsername() + "@example.com", all.get("all_users").get(0).get("email").getTextValue());
        JsonNode teams = Http.get(REST + "/users/teamdata/" + rita.getUsername(), "admin").json();
        assertEquals(team.getName(), teams.get("teams").get(0).get("name").getTextValue());

        // the gated pickers answer with the licence error; behind the check they use these lookups
        Http.Answer refused = Http.get(USERS + "GetManager.jspa?username=" + rita.getUsername(), "admin");
        // The gated picker answers 400 with the licence-invalid text in its body.
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains(TestHost.text("upraise.plugin.license.invalid")));
        List<User> suggestions = users().findUsers(null, "Rita Report", 10, true, true, false, null);
        assertTrue(suggestions.stream().anyMatch(u -> u.getId().equals(rita.getId())));
        assertEquals(max.getId(), users().findByUsername(null, rita.getUsername()).getManager().getId());
        // The user's own id is passed in the array, and the result is expected to hold only the
        // other team member, so size is 1.
        List<User> peers = users().getPeerUsers(rita.getId(), new long[] {rita.getId()});
        assertEquals(1, peers.size());
        assertEquals(paul.getId(), peers.get(0).getId());
        // Filtering by the manager's id returns that manager's reports; exactly one user reports
        // to the manager here.
        UpraiseSearchResults<User> reports = users().findUsers(null,
                new UserFilter(null, null, null, String.valueOf(max.getId()), "0", 1, 10000, "FULL_NAME", "ASC"));
        assertEquals(1, reports.getResults().size());
        assertEquals(rita.getId(), reports.getResults().get(0).getId());
    }

    @Test
    public void okrReportListsUsersWithAndWithoutObjectives() throws Exception {
        adminReady();
        // A unique name keeps the contains-checks on the report HTML from matching another user; a
        // freshly created user has no objectives.
        User olga = person("olga", unique("Olga Okr "), "USER");
        assertTrue("in the report of users without OKRs", reportPages(1).contains(olga.getFullName()));
        assertFalse("not in the report of users with OKRs", reportPages(2).contains(olga.getFullName()));

        // the gated report page, behind its check
        UserSearchResult result = users().getUserObjReport(new UserFilter(1, 20, "0,1", 1, 1));
        Map<String, Object> context = new HashMap<>();
        context.put("result", result);
        URUserAction action = TestHost.host().create(URUserAction.class);
        // The inner template is rendered first and handed to the action as report HTML, and the
        // action's view then wraps it, so the row marker must come through both renders.
        action.setReportHtml(render("/templates/upraise/objectives/okr_user_report_view.vm", context));
        String page = renderView("URUserAction", "objectiveuserreport", action);
        assertTrue(page, page.contains("<tr data-user-id="));
    }

    /** All pages of the report (UserOkrReportView) for the user type (1 without, 2 with objectives). */
    private static String reportPages(int userType) throws Exception {
        StringBuilder pages = new StringBuilder();
        // The cap of 99 pages bounds the loop if the pager never reports its last page.
        for (int page = 1; page < 100; page++) {
            String html = Http.get(USERS + "UserOkrReportView.jspa?objectiveStatus=0&objectiveStatus=1&objType=1"
                    + "&userType=" + userType + "&page=" + page, "admin").json().get("html").getTextValue();
            pages.append(html);
            // Reads the pager text "a to b of c" and stops when there is none or b reaches c; for
            // example, "21 to 40 of 45" goes on to the next page, while "41 to 45 of 45" stops.
            Matcher range = Pattern.compile("(\\d+) to (\\d+) of (\\d+)").matcher(html);
            if (!range.find() || Integer.parseInt(range.group(2)) >= Integer.parseInt(range.group(3))) {
                break;
            }
        }
        return pages.toString();
    }

    @Test
    public void publicApiBuildsUsersAndTeamsBehindItsCheck() throws Exception {
        adminReady();
        // The REST endpoint refuses with 400, and its whole body is exactly the licence-invalid
        // text.
        Http.Answer refused = Http.get(REST + "/getuser/admin", "admin");
        assertEquals(400, refused.status);
        assertEquals(TestHost.text("upraise.plugin.license.invalid"), refused.body);

        User lead = person("lena", "Lena Lead", "USER");
        User member = person("mick", "Mick Member", "USER");
        // The lead is set before create, so the stored team carries it.
        Team team = new Team(null, unique("Public team "), "seen through the API");
        team.setTeamLead(lead);
        team = component(TeamService.class).create(team);
        component(TeamService.class).addTeamMember(team.getId(), member.getId());
        // The returned admin user is the viewer passed to the validators, as the endpoint would
        // pass it.
        User admin = TestHost.signIn("admin", true);

        // GET /getuser/{username}
        User user = users().findByJIRAUsername(admin.getCompanyId(), member.getJiraUsername());
        // The validator runs before the bean is built, as the endpoint does; an active member
        // viewed by the admin yields no errors.
        assertFalse(UserValidatorFactory.getUserDetailsValidator(user, admin).validate().hasAnyErrors());
        UserBaseBean userBean = component(UserBeanBuilder.class).build(user);
        assertEquals("Mick Member", userBean.getUpRaiseInfo().getName());
        assertEquals(team.getName(), userBean.getUpRaiseInfo().getTeams().get(0).getName());

        // GET /getteam/{id}
        Team stored = component(TeamService.class).get(team.getId());
        assertFalse(TeamValidatorFactory.getTeamDetailsValidator(stored, admin).validate().hasAnyErrors());
        // With true passed, the bean includes the team members, while beans from
        // buildSearchResults below carry null members.
        TeamBean teamBean = component(TeamBeanBuilder.class).build(stored, true);
        assertEquals("Lena Lead", teamBean.getTeamLead().getDisplayName());
        assertEquals(1, teamBean.getTeamMembers().size());
        assertEquals("Mick Member", teamBean.getTeamMembers().get(0).getJiraInfo().getDisplayName());

        // GET /getteams
        TeamFilter filter = new TeamFilter(0, 50);
        filter.setSetParent(true);
        filter.setFrom(0);
        filter.setIsOrderById(true);
        filter.setStatus(-1);
        SearchResultsBean<TeamBean> page = component(TeamBeanBuilder.class)
                .buildSearchResults(component(TeamService.class).findTeams(filter), filter);
        // Teams created by other tests may also be present, so only a lower bound on the total is
        // asserted.
        assertTrue(page.getTotal() >= 1);
        assertNull(page.getResults().get(0).getTeamMembers());
    }

    @Test
    public void peopleAreHiddenFromUsersWithoutAccess() throws Exception {
        adminReady();
        User hidden = person("nox", "Nox Noaccess", "NO_ACCESS");
        String refusal = TestHost.text("upraise.cant.view.users.permission");
        // Without parameters the directory answers with the refusal text; with
        // fromJiraAdminPage=true the same request gets a 200.
        assertTrue(Http.get(USERS + "FindUsers.jspa", hidden.getUsername()).body.contains(refusal));
        assertEquals(200, Http.get(USERS + "FindUsers.jspa?fromJiraAdminPage=true", hidden.getUsername()).status);
        assertEquals(400, Http.get(REST + "/users", hidden.getUsername()).status);
        // a plain user does not find him in the directory
        User plain = person("pia", "Pia Plain", "USER");
        // A plain user searching by the hidden user's exact username gets 0 rows.
        assertEquals(0, Http.get(USERS + "FindUsers.jspa?page=1&pageSize=5&usernames=" + hidden.getUsername(), plain.getUsername())
                .json().get("totalRows").getIntValue());

        // the public API's checks: no such user or team, a deleted one, a viewer without access
        TestHost.signIn("admin", true);
        User admin = users().findByUsername(null, "admin");
        User gone = person("gone", "Gone Deleted", "USER");
        // The user is flagged as deleted rather than removed, so findById still returns it and the
        // validator reports it as deleted.
        users().updateIsDeletedFlag(gone.getId(), true, "admin");
        I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        // Validator cases in turn: a null user is reported as not existing, a deleted user as
        // deleted, and a viewer with the NO_ACCESS role as having no access.
        assertEquals(i18n.getText("upraise.user.not.exist.msg"), errors(UserValidatorFactory.getUserDetailsValidator(null, admin)));
        assertEquals(i18n.getText("upraise.user.attributes.user.deleted.text"),
                errors(UserValidatorFactory.getUserDetailsValidator(users().findById(gone.getId()), admin)));
        assertEquals(i18n.getText("upraise.user.no.access.msg"), errors(UserValidatorFactory.getUserDetailsValidator(admin, hidden)));
        Team team = component(TeamService.class).create(new Team(null, unique("Hidden team ")));
        assertEquals(i18n.getText("upraise.cant.view.team.permission"), errors(TeamValidatorFactory.getTeamDetailsValidator(team, hidden)));
        // A deleted team is still returned by get, so its validator reports it as deleted; a null
        // team is reported as not existing.
        component(TeamService.class).delete(team.getId());
        assertEquals(i18n.getText("upraise.user.attributes.team.deleted.text"),
                errors(TeamValidatorFactory.getTeamDetailsValidator(component(TeamService.class).get(team.getId()), admin)));
        assertEquals(i18n.getText("upraise.user.attributes.team.doesnt.exist"), errors(TeamValidatorFactory.getTeamDetailsValidator(null, admin)));
    }

    /**
     * Joins every error message with ", ", so a single error compares equal to its text and no
     * errors give an empty string.
     */
    private static String errors(Validator validator) {
        return String.join(", ", validator.validate().getErrorMessages());
    }
}
