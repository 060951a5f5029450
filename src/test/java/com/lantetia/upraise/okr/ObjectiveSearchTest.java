package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.USER;
import static com.lantetia.upraise.okr.OkrTestSupport.cycle;
import static com.lantetia.upraise.okr.OkrTestSupport.day;
import static com.lantetia.upraise.okr.OkrTestSupport.objective;
import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.lantetia.upraise.vos.ObjectiveTreeSearchFilter;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The read side: search with a filter and pages, the hierarchy view, dashboard counts, a chart and
 * the punch-in report.
 */
public class ObjectiveSearchTest {

    private User admin;

    @Before
    public void signIn() throws Exception {
        admin = OkrTestSupport.signIn();
    }

    @After
    public void signOut() {
        OkrTestSupport.signOut();
    }

    @Test
    public void searchFiltersAndPages() {
        String token = "Zebra" + System.nanoTime();
        ObjectiveCycle cycle = cycle("Search");
        for (int i = 1; i <= 3; i++) {
            objective(token + " " + i, cycle, 3);
        }
        ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
        filter.setLoggedInUser(USER);
        filter.setSearchBy(token);
        filter.setObjectiveCycleId(new long[] {cycle.getId()});
        filter.setSortBy("TITLE");
        filter.setSortOrder("ASC");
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
        filter.setStatuses(new String[] {"3"});
        assertEquals(Integer.valueOf(0), service().findAllObjectives(null, filter).getTotalRows());
    }

    @Test
    public void hierarchyViewShowsTopObjectivesAndCountsChildren() {
        ObjectiveCycle cycle = cycle("Hierarchy");
        Objective parent = objective("Company goal", cycle, 1);
        Objective child = objective("Team goal", cycle, 2);
        assertTrue(service().canContributeTo(child.getID(), parent.getID()) == null);
        service().createObjectiveLink(new ObjectiveLink(null, USER, null, USER, null, null, 2, parent.getID(), child.getID(), null, null),
                child.getID());

        ObjectiveTreeSearchFilter filter = new ObjectiveTreeSearchFilter(null, 0, false, false, String.valueOf(cycle.getId()), false,
                false, false, null, 0, null, 0);
        List<Objective> top = service().findHierarchyViewObjectives(filter, null, 10, null);
        assertEquals(1, top.size());
        assertEquals(parent.getID(), top.get(0).getID());
        assertEquals(1, service().countObjectiveChildren(parent.getID(), false, filter.getCycleIds(), admin));
        assertEquals(parent.getID(), service().retrieveObjectiveHierarchy(child.getID(), false).getParentObjective().getID());
        assertFalse(service().canContributeTo(parent.getID(), child.getID()) == null);
    }

    @Test
    public void dashboardChartAndPunchInReport() {
        int before = service().dashboardTotalObjectives().get("objectiveCount");
        Objective objective = objective("Delight users", cycle("Dashboard"), 3);
        assertEquals(before + 1, (int) service().dashboardTotalObjectives().get("objectiveCount"));

        service().checkInProgress(objective.getID(), USER, 40d, null, null, 1, null, false);
        List<List<String>> rows = service().setObjProgressTrackingChartData(service().retrieveObjective(objective.getID()));
        assertEquals("40", rows.get(rows.size() - 1).get(2).replace(".0", ""));

        Map<String, Object> report = service().getOkrPunchInReportData(new long[] {admin.getId()}, day(-6), day(0), 1);
        @SuppressWarnings("unchecked")
        List<Integer> counts = ((Map<String, List<Integer>>) report.get("data")).get(USER);
        assertEquals(1, ((List<?>) report.get("rangeList")).size());
        assertTrue(counts.get(0) >= 1);
    }
}
