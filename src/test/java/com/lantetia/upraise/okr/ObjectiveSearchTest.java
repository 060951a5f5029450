/*
 * Tests of the objective service's read queries: filtered and paged search, the hierarchy of
 * linked objectives, and the check-in report. The admin is signed in by a rule for each test. Each
 * test creates its objectives in its own named cycle first and then queries with a filter bound to
 * that cycle or token. That keeps the counts independent of data left on the host.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.lantetia.upraise.vos.ObjectiveTreeSearchFilter;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/**
 * The read side: search with a filter and pages, the hierarchy view and the punch-in report.
 */
public class ObjectiveSearchTest {

    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    @Test
    public void searchFiltersAndPages() {
        // A token unique to this run, so the text search matches only the three objectives made
        // here.
        String token = "Zebra" + System.nanoTime();
        ObjectiveCycle cycle = cycle("Search");
        for (int i = 1; i <= 3; i++) {
            objective(token + " " + i, cycle, 3);
        }
        ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
        filter.setLoggedInUser(USER);
        filter.setSearchBy(token);
        filter.setObjectiveCycleId(new long[] {cycle.getId()});
        // Sorted by title in ascending order with pages of 2: page 1 holds "token 1" and "token 2"
        // and reports 3 rows and a next page, and page 2 holds "token 3".
        filter.setSortBy("TITLE");
        filter.setSortOrder("ASC");
        // Pages are numbered from 1.
        filter.setPage(1);
        filter.setPageSize(2);
        ObjectiveSearchResult first = service().findAllObjectives(null, filter);
        assertEquals(Integer.valueOf(3), first.getTotalRows());
        assertEquals(2, first.getObjectives().size());
        assertEquals(token + " 1", first.getObjectives().get(0).getTitle());
        assertTrue(first.hasNext());
        filter.setPage(2);
        ObjectiveSearchResult second = service().findAllObjectives(null, filter);
        assertEquals(1, second.getObjectives().size());
        assertEquals(token + " 3", second.getObjectives().get(0).getTitle());

        filter.setPage(1);
        // None of the three new objectives has status 3, so this status filter leaves 0 rows.
        filter.setStatuses(new String[] {"3"});
        assertEquals(Integer.valueOf(0), service().findAllObjectives(null, filter).getTotalRows());
    }

    @Test
    public void hierarchyViewShowsTopObjectivesAndCountsChildren() {
        ObjectiveCycle cycle = cycle("Hierarchy");
        Objective parent = objective("Company goal", cycle, 1);
        Objective child = objective("Team goal", cycle, 2);
        // A link of type 2 from parent to child, created on the child's side.
        service().createObjectiveLink(new ObjectiveLink(null, USER, null, USER, null, null, 2, parent.getID(), child.getID(), null, null),
                child.getID());

        // The cycle id goes in as a string; the other flags are off and the counts are zero.
        ObjectiveTreeSearchFilter filter = new ObjectiveTreeSearchFilter(null, 0, false, false, String.valueOf(cycle.getId()), false,
                false, false, null, 0, null, 0);
        // Only the parent is a top objective; the child shows up in the parent's child count and
        // as the target of its hierarchy lookup.
        List<Objective> top = service().findHierarchyViewObjectives(filter, null, 10, null);
        assertEquals(1, top.size());
        assertEquals(parent.getID(), top.get(0).getID());
        assertEquals(1, service().countObjectiveChildren(parent.getID(), false, filter.getCycleIds(), admin.user()));
        assertEquals(parent.getID(), service().retrieveObjectiveHierarchy(child.getID(), false).getParentObjective().getID());
    }

    /** The punch-in report counts the check-ins of the user in the range. */
    @Test
    public void punchInReportCountsTheCheckIns() {
        Objective objective = objective("Delight users", cycle("Punch-in report"), 3);
        // One progress check-in at 40% by USER, with no comment.
        service().checkInProgress(objective.getID(), USER, 40d, null, null, 1, null, false);
        // A range from six days ago to today, for the admin's id. "rangeList" has one entry, and
        // "data" maps each user key to a count per range.
        Map<String, Object> report = service().getOkrPunchInReportData(new long[] {admin.user().getId()}, day(-6), day(0), 1);
        @SuppressWarnings("unchecked")
        List<Integer> counts = ((Map<String, List<Integer>>) report.get("data")).get(USER);
        assertEquals(1, ((List<?>) report.get("rangeList")).size());
        // At least one, because other check-ins by USER in the same range also count.
        assertTrue(counts.get(0) >= 1);
    }
}
