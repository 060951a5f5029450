/*
 * Exercises the OKR reporting paths against the test host. The first test builds a cycle with two
 * objectives at levels 1 and 3 and checks in on one of them. It then reads the cycle status report
 * over HTTP and calls the progress-chart and owner-facet services directly. The second test
 * exports two objectives to a POI workbook, reads the cells back and runs the export job. Both
 * tests act as the admin signed in by the rule. Both build their search scope with cycleFilter, so
 * the counts they assert assume the cycle holds only the objectives created here.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.json;
import static com.lantetia.upraise.okr.OkrTestSupport.okrLevels;
import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

/**
 * OKR reports and export to Excel: the cycle report data over HTTP, the gated reports and
 * the export through the components they call after the licence check.
 */
public class OkrReportsExportTest {

    /**
     * JUnit applies this rule around each test, so every HTTP and service call below runs as USER,
     * signed in with the flag set to true.
     */
    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    /**
     * Scopes a search to exactly one cycle id with USER as the viewer. The chart, owner and export
     * calls share this scope, so their results depend on what USER may see in that cycle.
     */
    private static ObjectiveSearchFilter cycleFilter(ObjectiveCycle cycle) {
        ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
        filter.setLoggedInUser(USER);
        filter.setObjectiveCycleId(new long[] {cycle.getId()});
        return filter;
    }

    /**
     * The cycle's status report per level; the progress report lists the cycle's
     * objectives with a weekly chart; the owner facet names their owner.
     */
    @Test
    public void cycleReportProgressReportAndOwners() throws Exception {
        // Enables the three OKR levels before any objective exists, so the objectives created at
        // levels 1 and 3 below fall on enabled levels and the report has a fragment for each.
        okrLevels();
        ObjectiveCycle cycle = cycle("Reports");
        objective("Company report goal", cycle, 1, USER, day(20));
        Objective individual = objective("My report goal", cycle, 3, USER, day(20));
        // Only the individual objective gets a check-in, and the status count asserted in its
        // report fragment comes from this call.
        service().checkInProgress(individual.getID(), USER, 30d, 5d, "a third", 1, null, false);

        // The HTML fragments in the answer are rendered with untranslated i18n keys, which is why
        // the assertions match on keys such as upraise.okrs.text rather than on translated text.
        JsonNode report = json(Http.get("/secure/upraise/objectives/URObjectiveCycleAction!ObjectiveCycleReportData.jspa?objectiveCycleId="
                + cycle.getId(), USER), 200);
        assertEquals("success", report.get("status").getTextValue());
        String company = report.get("companyReportHtml").getTextValue();
        // Each level's fragment counts only its own objective, so the company and individual
        // fragments each show 1; a level mix-up would show 2 or 0.
        assertTrue(company, company.contains("upraise.okrs.text</th><td>1</td>"));
        String mine = report.get("individualReportHtml").getTextValue();
        assertTrue(mine, mine.contains("upraise.okrs.text</th><td>1</td>"));
        assertTrue(mine, mine.contains("upraise.objective.status.1</td><td>1</td>"));

        // OkrProgressReportData behind its licence check
        ObjectiveSearchResult progress = service().getOkrProgressChartData(cycleFilter(cycle));
        // The progress search is not split by level, so both objectives of the cycle are counted
        // and the total is 2.
        assertEquals(Integer.valueOf(2), progress.getTotalRows());
        // Rebuilds the JSON array the chart call takes from the search result; each entry carries
        // the id and the start and due dates as epoch milliseconds.
        JSONArray list = new JSONArray();
        for (Objective objective : progress.getObjectives()) {
            list.put(new JSONObject().put("id", objective.getID()).put("startDate", objective.getStartDate().getTime())
                    .put("dueDate", objective.getDueDate().getTime()));
        }
        // Splits the span from the cycle start to the cycle end into weekly buckets. The labels
        // and expected lists are parallel, one value per bucket, so their sizes must match.
        Map<String, Object> chart = service().progressOverTimeChartData(list, cycle.getStartDate(), cycle.getEndDate(), "weekly");
        List<?> labels = (List<?>) chart.get("labels");
        assertFalse(labels.isEmpty());
        assertEquals(labels.size(), ((List<?>) chart.get("expected")).size());

        // GetObjectiveOwners behind its licence check
        List<User> owners = service().getObjectiveOwners(cycleFilter(cycle)).getResults();
        // Both objectives have USER as owner, so the owner facet collapses them to a single user.
        assertEquals(1, owners.size());
        assertEquals(USER, owners.get(0).getUsername());
    }

    /**
     * ExportObjective writes a sheet with a header and a row per objective of the filter;
     * the export job runner takes its parameters as the scheduler hands them.
     */
    @Test
    public void exportObjectivesToExcel() throws Exception {
        ObjectiveCycle cycle = cycle("Export");
        objective("Export goal one", cycle, 1, USER, day(20));
        objective("Export goal two", cycle, 3, USER, day(20));
        ObjectiveSearchFilter filter = cycleFilter(cycle);
        // Chooses the export columns by number; the assertions below only look for the objective
        // and cycle titles among the cells.
        filter.setColumns(new int[] {1, 2, 3, 4, 5, 6, 9});

        Workbook workbook = service().exportObjective(filter, TestHost.component(I18nResolver.class), TestHost.component(UserService.class),
                service(), TestHost.component(ObjectiveHelper.class), TestHost.component(SettingsService.class));
        Sheet sheet = workbook.getSheetAt(0);
        // getLastRowNum is zero-based, so 2 means a header at row 0 plus one row for each of the
        // two objectives.
        assertEquals(2, sheet.getLastRowNum());
        StringBuilder cells = new StringBuilder();
        for (int r = 1; r <= 2; r++) {
            Row row = sheet.getRow(r);
            // Missing cells become empty strings, so every row joins into one pipe-separated
            // string whatever columns are blank.
            for (int c = 0; c < row.getLastCellNum(); c++) {
                cells.append(row.getCell(c) == null ? "" : row.getCell(c).toString()).append('|');
            }
        }
        assertTrue(cells.toString(), cells.toString().contains("Export goal one") && cells.toString().contains("Export goal two"));
        assertTrue(cells.toString(), cells.toString().contains(cycle.getTitle()));
        // Closes the workbook before the job run so that POI releases what it holds for it.
        workbook.close();

        // The parameters are held as Serializable values, the form the scheduler hands to the job
        // runner. The test asserts nothing about the job's outcome beyond runJob returning without
        // an exception.
        Map<String, Serializable> parameters = new HashMap<>();
        parameters.put("csvString", "1,2,3");
        parameters.put("loggedInUser", USER);
        TestHost.runJob(UpraisePluginJobRunner.EXPORT_OBJECTIVE_JOB, parameters);
    }
}
