/*
 * Tests the main dashboard of objectives (OKRs). The licence-gated entries are first shown to
 * refuse. Each case then builds objectives, key results, check-ins, teams and stored views through
 * TestData and ObjectiveService, and repeats the calls an entry makes after its licence check, in
 * the entry's order. Finally it renders that entry's Velocity template with the same parameters
 * and checks the markup or returned maps. The private helpers mirror one entry each
 * (companyDashboard, pieChart, okrSection, objectivesList). filterOf turns a stored view into the
 * ObjectiveSearchFilter those helpers share.
 */
package com.lantetia.upraise.dashboard;

import static com.lantetia.upraise.dashboard.DashboardTestSupport.objectives;
import static com.lantetia.upraise.dashboard.DashboardTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.create;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.keyResult;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.render;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;

/**
 * The main dashboard: its entries are gated by the licence, so each case calls the components the entry calls
 * after its check (URMainDashboardAction, ObjectiveRestService /objectives/...) in the same order, and renders the
 * entry's template with the values the entry puts.
 */
public class MainDashboardTest {

    /**
     * Action path prefix; the command name and .jspa are appended per request.
     */
    private static final String ACTION = "/secure/upraise/dashboard/URMainDashboardAction!";
    /**
     * The template shared by the OKR section and the objective drill-down.
     */
    private static final String OKR_SECTION = "/templates/upraise/dashboard/dashboard_okr_section.vm";

    /**
     * Signs USER in as an admin around each case; admin.user() gives that User to permission
     * checks and templates.
     */
    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    @Test
    public void mainDashboard() throws Exception {
        // the entries answer with the plugin's refusal: the host has no licence
        Http.Answer page = Http.get(ACTION + "MainDashboard.jspa", USER);
        // The page entry answers an unlicensed host with a redirect to the plugin's licence
        // servlet.
        assertEquals(302, page.status);
        assertTrue(page.location, page.location.endsWith("/plugins/servlet/lantetia-upraise-license"));
        Http.Answer company = Http.get(ACTION + "CompanyDashboard.jspa", USER);
        // The company entry answers 400 with the licence-invalid text instead of redirecting.
        assertEquals(400, company.status);
        assertTrue(company.body, company.body.contains(text("upraise.plugin.license.invalid")));

        // behind the check: the company dashboard counts a new objective and its key result ...
        settings().put("KR_ENABLED", "true");
        // Baseline totals, read before the new objective exists, so the assertions below can
        // expect exactly one more.
        Map<String, Integer> before = objectives().dashboardTotalObjectives();
        ObjectiveCycle cycle = cycle("Main dashboard");
        // Type 1 is the type dashboardCompanyObjective picks up in
        // companyChartsTakeTheActiveCyclesObjectives; type 3 objectives are left out there.
        Objective goal = objective(unique("Grow the company "), cycle, 1);
        keyResult(goal, "Ten new customers", 2, 10d);
        String html = companyDashboard();
        // The template labels the rows with the localized keys; the counts come from stats, where
        // OKRCount was copied to okrCount.
        assertTrue(html, html.contains(row("upraise.main.dashboard.objectives", before.get("objectiveCount") + 1)));
        assertTrue(html, html.contains(row("upraise.key.results", before.get("OKRCount") + 1)));

        // ... and the OKR section of a stored view lists the view's objectives
        int view = view("{\"objectiveCycleId\":[" + cycle.getId() + "]}").getId();
        String section = okrSection(String.valueOf(view));
        assertTrue(section, section.contains(">" + goal.getTitle() + "</a>"));
        // The section shows how many objectives are listed out of the view's total, here one of
        // one.
        assertTrue(section, section.contains("1 / 1"));
    }

    @Test
    public void okrSectionChoosesItsView() throws Exception {
        ObjectiveCycle cycle = cycle("Views");
        String word = unique("Alpha");
        for (int i = 1; i <= 6; i++) {
            // Six objectives with a shared unique prefix, numbered 1 to 6, so sorting by title
            // puts 6 first and 1 last.
            objective(word + " " + i, cycle, 3);
        }
        // An objective in another cycle, which the view below must leave out.
        Objective other = objective(unique("Elsewhere"), cycle("Other views"), 3);

        // a view of somebody else that is not shared: no objectives
        int bobsView = view("{}", "OBJECTIVE", "bob").getId();
        assertTrue(okrSection(String.valueOf(bobsView)).contains("no longer exists"));

        // a view: its first five objectives (the view's order), with the counts of all six
        int view = view("{\"objectiveCycleId\":[" + cycle.getId() + "],\"sortBy\":\"TITLE\",\"sortOrder\":\"DESC\"}").getId();
        String section = okrSection(String.valueOf(view));
        assertTrue(section, section.contains(">" + word + " 6</a>"));
        assertFalse(section, section.contains(">" + word + " 1</a>"));
        assertFalse(section, section.contains(other.getTitle()));
        // Five listed out of six matched.
        assertTrue(section, section.contains("5 / 6"));
        // The status summary counts all six, not only the five shown.
        assertTrue(section, section.contains(text("upraise.objective.status.0") + ": 6"));

        // the list's second page holds the sixth
        String second = objectivesList(view, 2);
        assertTrue(second, second.contains(">" + word + " 1</a>"));
        assertFalse(second, second.contains(">" + word + " 2</a>"));
        assertTrue(second, second.contains("Page 2: 1 / 6"));
    }

    @Test
    public void drillDownShowsTheObjectiveWithItsKeyResults() throws Exception {
        // Key results must be enabled or the template leaves them out.
        settings().put("KR_ENABLED", "true");
        Objective goal = objective(unique("Drill "), cycle("Drill down"), 3);
        ObjectiveKeyResult kr = keyResult(goal, "Signed customers", 2, 10d);
        // A check-in of 4 on a target of 10, which the template shows as 40.0%.
        objectives().punchinKeyResult(kr.getID(), 4d, USER, "four", 1, null, null);

        // as drillDownObjective does after its licence check
        Objective objective = objectives().retrieveObjectiveWithoutLinks(goal.getID());
        objective = objectives().setObjectiveLinks(objective, true, false, false, false, false);
        assertTrue(objective.hasViewObjectivePermission(admin.user()));
        // The tracking data reaches the template as the list's toString text.
        List<List<String>> tracking = objectives().setObjProgressTrackingChartData(objective);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("jql-icon", Util.getJqlIcon());
        params.put("constants", Constants.getConstantsMap());
        params.put("loggedIn", admin.user());
        params.put("Util", new Util());
        params.put("i18n", TestHost.component(I18nResolver.class));
        params.put("objective", objective);
        params.put("drillDown", true);
        params.put("okrTypeIndividualName", "Individual");
        params.put("progressTrackingData", tracking.toString());
        params.put("krEnabled", true);
        params.put("issueAsKrEnabled", false);
        String html = render(OKR_SECTION, params);
        assertEquals(1, objective.countAllKeyResults());
        assertTrue(html, html.contains("<h3>" + goal.getTitle() + "</h3>"));
        assertTrue(html, html.contains("[Individual]"));
        // The key result line shows the title and its progress, 4 of 10 as 40.0%.
        assertTrue(html, html.contains("Signed customers - 40.0%"));
        // the key result list sent beside the HTML (getKRList)
        ObjectiveKeyResult listed = objective.getOkrAndLink().get(0).getOkr();
        // currentValue is serialized as a decimal string, so 4d becomes "4.0".
        assertEquals("4.0", listed.toJson().getString("currentValue"));
        assertTrue(objective.canUserCheckinProgress(admin.user(), listed));

        // a deleted objective is answered as unknown
        Objective entity = objectives().retrieveOnlyObjectiveEntity(goal.getID());
        entity.setIsDeleted(true);
        objectives().updateObjective(entity);
        assertTrue(objectives().retrieveObjectiveWithoutLinks(goal.getID()).getIsDeleted());
    }

    @Test
    public void punchInChartCountsTheViewsCheckInsOfThisMonth() throws Exception {
        ObjectiveCycle cycle = cycle("Punch-ins");
        Objective goal = objective(unique("Punch "), cycle, 3);
        ObjectiveKeyResult kr = keyResult(goal, "Calls made", 2, 10d);
        // Two check-ins on a key result of the viewed cycle; the chart must count both.
        objectives().punchinKeyResult(kr.getID(), 2d, USER, "two", 1, null, null);
        objectives().punchinKeyResult(kr.getID(), 5d, USER, "five", 1, null, null);
        Objective other = objective(unique("Punch elsewhere "), cycle("Punch-ins elsewhere"), 3);
        // A check-in on an objective of another cycle, which the chart must leave out.
        objectives().checkInProgress(other.getID(), USER, 10d, null, null, 1, null, false);

        // as getPunchInChartData does after its licence check, for a view of the first cycle
        ObjectiveSearchFilter filter = filterOf(view("{\"objectiveCycleId\":[" + cycle.getId() + "]}"));
        filter.setPageSize(5);
        filter.setLoggedInUser(USER);
        Map<Integer, Integer> data = objectives().getMyPunchInsChartData(filter, admin.user());
        // The map is keyed by month number from 1 to 12, so Calendar's zero-based month gets 1
        // added; this month's value is the 2 punch-ins.
        assertEquals(Integer.valueOf(2), data.get(Calendar.getInstance().get(Calendar.MONTH) + 1));
        // A single key shows that the other cycle's check-in added no other bucket.
        assertEquals(1, data.size());
    }

    @Test
    public void companyChartsTakeTheActiveCyclesObjectives() throws Exception {
        ObjectiveCycle active = cycle("Charts");
        // A type 1 objective in the active cycle with a progress check-in of 30.
        Objective company = objective(unique("Company chart "), active, 1);
        objectives().checkInProgress(company.getID(), USER, 30d, null, null, 1, null, false);
        Objective individual = objective(unique("Individual chart "), active, 3);
        // A cycle created with other arguments, whose objective must not be picked up as active.
        ObjectiveCycle scheduled = cycle("Later", 30, 60, 2);
        Objective later = objective(unique("Later chart "), scheduled, 1);

        // objective_pie_chart and objective_scatter_chart take the company objectives of the active cycles
        List<Long> ids = idsOf(objectives().dashboardCompanyObjective());
        assertTrue(ids.contains(company.getID()));
        assertFalse(ids.contains(individual.getID()));
        assertFalse(ids.contains(later.getID()));
        Map<String, Double> progress = objectives().generateDashboardProgressChart();
        // Progress is keyed by the id prefix, the id, a space and the title; the value is the 30
        // checked in.
        assertEquals(Double.valueOf(30d), progress.get(Constants.OBJ_ID_PREFIX + company.getID() + " " + company.getTitle()));
        // the pie chart counts key results (with issue/JQL links) and aligned objectives of each
        keyResult(company, "Revenue", 2, 10d);
        // Links the individual objective to the company one; the counts below show the alignment
        // is credited to the company objective only.
        objectives().createObjectiveLink(new ObjectiveLink(null, USER, null, USER, null, null, 2, company.getID(), individual.getID(),
                null, null), individual.getID());
        assertEquals(1, objectives().countOkrsOfObjective(company.getID()));
        assertEquals(1, objectives().countAlignmentsOfObjective(company.getID()));
        assertEquals(0, objectives().countAlignmentsOfObjective(individual.getID()));
        String pie = pieChart();
        // The pie chart's objective row counts all company objectives of the active cycles, not
        // only the ones made here.
        assertTrue(pie, pie.contains(row("upraise.main.dashboard.objectives", objectives().dashboardCompanyObjective().size())));
        assertTrue(pie, pie.contains("<tr><th>" + objectives().getConfidenceStatusByKey("on_track").getDisplayName() + "</th>"));

        // objective_team_stacked_chart: per team, counts by confidence status (on track, lagging, at risk) or average progress
        Team team = TestHost.component(TeamService.class).create(new Team(null, unique("Chart team "), "dashboard tests"));
        Objective lagging = teamObjective(unique("Team lagging "), active, team);
        Objective atRisk = teamObjective(unique("Team at risk "), active, team);
        objectives().checkInProgress(lagging.getID(), USER, 20d, null, null, 1, null, false);
        // lagging gets progress 20 and the lagging status; atRisk keeps 0 progress and gets the
        // at-risk status.
        objectives().updateConfidence(lagging.getID(), objectives().getConfidenceStatusByKey("lagging").getId(), "slow", 1, null, USER);
        objectives().updateConfidence(atRisk.getID(), objectives().getConfidenceStatusByKey("at_risk").getId(), "late", 1, null, USER);
        long[] teams = new long[] {team.getId()};
        // Only the requested team is in the result, keyed by team name.
        Map<String, Integer[]> track = objectives().generateDashboardTeamChart(teams);
        assertEquals(1, track.size());
        // Counts are in the order on track, lagging, at risk, so one lagging and one at-risk
        // objective give [0, 1, 1].
        assertEquals("[0, 1, 1]", Arrays.toString(track.get(team.getName())));
        // Average progress of the team's objectives: (20 + 0) / 2 = 10.
        assertEquals(Double.valueOf(10d), objectives().generateDashboardTeamProgressChart(teams).get(team.getName()));
    }

    /* ---- the entries' work after their licence check ---- */

    /** URMainDashboardAction.doCompanyDashboard: the totals and company_dashboard.vm. */
    private String companyDashboard() throws Exception {
        // Each count is added only when its feature is enabled in the settings, as the entry does.
        IsFeatureEnabled feature = new IsFeatureEnabled(settings());
        Map<String, Integer> stats = new HashMap<String, Integer>();
        stats.put("userCount", TestHost.component(UserService.class).getDashboardUsersCount());
        if (feature.shouldDisplay("okr_enabled")) {
            // The service calls the key-result total OKRCount; the template reads okrCount.
            Map<String, Integer> objective = objectives().dashboardTotalObjectives();
            stats.put("objectiveCount", objective.get("objectiveCount"));
            stats.put("okrCount", objective.get("OKRCount"));
        }
        if (feature.shouldDisplay("form_enabled")) {
            stats.put("distributionCount", TestHost.component(FormService.class).dashboardDistributionCount());
        }
        if (feature.shouldDisplay("feedback_enabled")) {
            stats.put("feedbackCount", TestHost.component(FeedbackService.class).totalCompanyDashboardCount());
        }
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("okrsEnabled", feature.shouldDisplay("okr_enabled"));
        // The setting is read as text; Boolean.valueOf gives false when it is missing or not
        // "true".
        context.put("krEnabled", Boolean.valueOf(settings().get("KR_ENABLED")));
        context.put("feedbacksEnabled", feature.shouldDisplay("feedback_enabled"));
        context.put("formsEnabled", feature.shouldDisplay("form_enabled"));
        context.put("constants", Constants.getConstantsMap());
        context.put("i18n", TestHost.component(I18nResolver.class));
        context.put("stats", stats);
        // The cookie suffix is the user key.
        context.put("cookieSuffix", USER);
        context.put("loggedIn", admin.user());
        return render("/templates/upraise/dashboard/company_dashboard.vm", context);
    }

    /** URMainDashboardAction.doCompanyDashboardCharts for chart=objective_pie_chart: company_objective_chart.vm. */
    private String pieChart() throws Exception {
        List<Objective> companyObjectives = objectives().dashboardCompanyObjective();
        double progressPerTotal = 0d;
        int totalOkr = 0;
        int withAlignment = 0;
        int[] counts = new int[3];
        for (Objective objective : companyObjectives) {
            // Sums progress, key results, objectives with at least one alignment, and counts per
            // confidence status, using slots 0, 1 and 2 for on track, lagging and at risk.
            progressPerTotal += objective.getProgressPercent();
            totalOkr += objectives().countOkrsOfObjective(objective.getID());
            withAlignment += objectives().countAlignmentsOfObjective(objective.getID()) > 0 ? 1 : 0;
            // Assumes each company objective has a confidence status; a null one would throw here.
            String key = objective.getConfidenceStatus().getKey();
            counts[0] += "on_track".equals(key) ? 1 : 0;
            counts[1] += "lagging".equals(key) ? 1 : 0;
            counts[2] += "at_risk".equals(key) ? 1 : 0;
        }
        int total = companyObjectives.size();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("i18n", TestHost.component(I18nResolver.class));
        context.put("totalObj", total);
        context.put("totalOkr", totalOkr);
        context.put("krEnabled", Boolean.valueOf(settings().get("KR_ENABLED")));
        // The cast applies to the sum before dividing, so the average is cut to a whole number:
        // progress 30 and 45 gives 75 / 2 = 37. The zero check avoids dividing by zero.
        context.put("avgPercentage", total == 0 ? 0 : (int) progressPerTotal / total);
        // The percentage is computed in whole numbers before becoming a double: 1 aligned of 3
        // gives 100 / 3 = 33, then 33.0.
        context.put("totalAllignment", total == 0 ? 0d : (double) (withAlignment * 100 / total));
        context.put("onTrackCount", counts[0]);
        context.put("laggingCount", counts[1]);
        context.put("riskCount", counts[2]);
        context.put("confStatusOnTrack", objectives().getConfidenceStatusByKey("on_track"));
        context.put("confStatusLagging", objectives().getConfidenceStatusByKey("lagging"));
        context.put("confStatusAtRisk", objectives().getConfidenceStatusByKey("at_risk"));
        return render("/templates/upraise/dashboard/company_objective_chart.vm", context);
    }

    /** ObjectiveRestService.getObjectives for the request parameter view. */
    private String okrSection(String viewStr) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        int view = Integer.parseInt(viewStr);
        // A positive view id must be an OBJECTIVE view shared with the admin; a missing,
        // other-type or unshared view renders only the deletedView notice.
        StoredFilter sf = TestHost.component(FilterService.class).findById(view);
        if (view > 0 && (sf == null || !"OBJECTIVE".equals(sf.getType()) || !sf.isShared(admin.user()))) {
            params.put("deletedView", true);
            return render(OKR_SECTION, params);
        }
        // For an id of 0 or less the check is skipped, and filterOf uses the default filter when
        // findById gives null.
        ObjectiveSearchFilter filter = filterOf(sf);
        // The section lists at most 5 objectives, with counts taken over the whole view.
        filter.setPageSize(5);
        filter.setLoggedInUser(USER);
        Map<String, Object> results = objectives().myOkrDashboardData(filter, admin.user());
        params.put("view", view);
        params.put("constants", Constants.getConstantsMap());
        params.put("results", results);
        params.put("loggedIn", admin.user());
        params.put("Util", new Util());
        params.put("i18n", TestHost.component(I18nResolver.class));
        params.put("krEnabled", Boolean.valueOf(settings().get("KR_ENABLED")));
        params.put("issueAsKrEnabled", Boolean.valueOf(settings().get("ISSUE_AS_KR_ENABLED")));
        params.put("confStatusList", objectives().getConfidenceStatuses());
        return render(OKR_SECTION, params);
    }

    /** ObjectiveRestService.getObjectivesList: a page of the view's objectives in okr_section_objective_list.vm. */
    private String objectivesList(int view, int page) throws Exception {
        // The list applies the view's filter to one page at a time, with the page size the section
        // uses, so page 2 follows on from the section.
        ObjectiveSearchFilter filter = filterOf(TestHost.component(FilterService.class).findById(view));
        filter.setLoggedInUser(USER);
        filter.setPage(page);
        filter.setPageSize(5);
        // Tells the service which view the list is for; this drives what getDashboardMyOkrs
        // returns.
        filter.setView("dashboard_list");
        ObjectiveSearchResult results = objectives().getDashboardMyOkrs(filter);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("constants", Constants.getConstantsMap());
        params.put("objectives", results.getObjectives());
        params.put("okrResults", results);
        params.put("loggedIn", admin.user());
        params.put("Util", new Util());
        params.put("i18n", TestHost.component(I18nResolver.class));
        params.put("view", view);
        params.put("companyGradingType", 0);
        params.put("confStatusScoresEnabled", false);
        return render("/templates/upraise/dashboard/okr_section_objective_list.vm", params);
    }

    /** The filter of a stored view as the entries read it, or their default filter without one. */
    private static ObjectiveSearchFilter filterOf(StoredFilter sf) throws Exception {
        // Without a stored view, objectives are sorted by creation date, oldest first.
        if (sf == null) {
            ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
            filter.setSortBy("CREATED");
            filter.setSortOrder("ASC");
            return filter;
        }
        // The view's JSON is mapped field by field onto ObjectiveSearchFilter, so keys such as
        // objectiveCycleId, sortBy and sortOrder must match its properties.
        return new ObjectMapper().readValue(sf.getFilterJson(), ObjectiveSearchFilter.class);
    }

    private static StoredFilter view(String filterJson) {
        // A view owned by USER on objectives.
        return view(filterJson, "OBJECTIVE", USER);
    }

    /** A stored view of the user, shared with nobody. */
    private static StoredFilter view(String filterJson, String type, String user) {
        StoredFilter filter = new StoredFilter(null, user, 1, filterJson, unique("View "), type);
        // 2 matches SHARED_WITH_NONE in the gadget parameters.
        filter.setSharedWith(2);
        return TestHost.component(FilterService.class).createStoredFilter(filter);
    }

    private static Objective teamObjective(String title, ObjectiveCycle cycle, Team team) {
        // Created with USER in the three user fields and with dates day(20) and day(-10), before
        // the team is set.
        Objective objective = new Objective(null, cycle, "about " + title, title, USER, USER, USER, 1, 0, 0d, null, null, null,
                day(20), day(-10), 2);
        objective.setTeam(team);
        // Stored through TestData.create after the team is set, so the team is saved with the
        // objective.
        return create(objective);
    }

    /** A table row of the dashboards: the label's text and the count. */
    private static String row(String labelKey, int count) {
        // The exact markup the dashboard templates write; a change in the templates' row markup
        // breaks these matches.
        return "<tr><th>" + text(labelKey) + "</th><td>" + count + "</td></tr>";
    }

    /**
     * Collects ids in list order so the tests can check membership.
     */
    private static List<Long> idsOf(List<Objective> list) {
        List<Long> ids = new ArrayList<Long>();
        for (Objective objective : list) {
            ids.add(objective.getID());
        }
        return ids;
    }
}
