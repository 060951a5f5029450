/*
 * Checks the cycle service across a cycle's life: the status chosen from the dates at creation,
 * lookups, update, close, archive, delete, and the start and end date rules against the objectives
 * in a cycle. Cycles come from TestData.cycle with start and end given as day offsets from today.
 * Objectives are written straight into the ActiveObjects table by createObjective, so those checks
 * do not go through any objective service. Each test makes its own cycles.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;

import org.junit.Test;

/**
 * Objective cycles through the ObjectiveCycleService the host wires from the descriptor. Statuses:
 * 2 scheduled, 1 active, 0 ready for grading, 5 ready to close, 3 closed, 4 archived.
 */
public class ObjectiveCycleServiceTest {

    /**
     * Looked up from TestHost on every call instead of held in a field.
     */
    private static ObjectiveCycleService service() {
        return TestHost.component(ObjectiveCycleService.class);
    }

    @Test
    public void createsCycleWithStatusFromDates() {
        // A start 10 days ahead gives scheduled (2); a start in the past with an end ahead gives
        // active (1).
        assertEquals(Integer.valueOf(2), cycle("Future", 10, 40, 2).getStatus());
        ObjectiveCycle current = cycle("Current", -10, 20, 2);
        assertEquals(Integer.valueOf(1), current.getStatus());
        assertEquals("made by the tests", current.getMessage());
        assertEquals(USER, current.getCreatedBy());
        // The two ended cycles differ only in the last argument: 2 gives ready for grading (0) and
        // 3 gives ready to close (5).
        assertEquals(Integer.valueOf(0), cycle("Past", -40, -10, 2).getStatus());
        assertEquals(Integer.valueOf(5), cycle("Past ungraded", -40, -10, 3).getStatus());
    }

    @Test
    public void listsAndFindsCycles() {
        ObjectiveCycle cycle = cycle("Listed QX", 0, 30, 2);
        assertTrue(service().findAll(null).stream().anyMatch(c -> c.getId().equals(cycle.getId())));
        // A lower-cased title still finds the cycle, so the title match ignores case at least for
        // lowercase queries.
        List<ObjectiveCycle> byTitle = service().findByTitle(null, cycle.getTitle().toLowerCase());
        assertTrue(byTitle.stream().anyMatch(c -> c.getId().equals(cycle.getId())));
        assertEquals(cycle.getTitle(), service().findById(cycle.getId()).getTitle());
        // A cycle starting today counts as active.
        assertTrue(service().findActiveCycles().stream().anyMatch(c -> c.getId().equals(cycle.getId())));
        assertNotNull(service().findLatestObjectiveCycle(null));
        assertTrue(service().getObjectiveCyclesCount() > 0);
    }

    @Test
    public void updatesCycle() {
        ObjectiveCycle cycle = cycle("To edit", 5, 30, 2);
        // Reusing the existing id makes this an update; moving the start from day 5 to day -1
        // turns the cycle from scheduled into active, as the status 1 below shows.
        ObjectiveCycle edit = new ObjectiveCycle("Edited " + System.nanoTime(), "new text", day(-1), day(60), USER, null,
                "editor", null, 2, "quarter", null, 1, "{\"choices\":[{\"value\":1,\"name\":\"Done\"}],\"size\":1}");
        edit.setId(cycle.getId());
        ObjectiveCycle updated = service().updateObjectiveCycle(edit);
        assertEquals(edit.getTitle(), updated.getTitle());
        assertEquals("editor", updated.getModifiedBy());
        assertEquals(Integer.valueOf(1), updated.getStatus());
        assertEquals(Integer.valueOf(1), updated.getGradingType());
        // Grading settings stay editable while the cycle is open, unlike after closing.
        assertTrue(service().isGradingSettigsEditAllowed(cycle.getId()));
    }

    @Test
    public void closesCycleReadyForGrading() {
        ObjectiveCycle ended = cycle("To close", -40, -10, 2);
        ObjectiveCycle closed = service().reviewAndCloseObjectiveCycle(ended.getId(), USER);
        assertEquals(Integer.valueOf(3), closed.getStatus());
        // Once closed, grading settings can no longer be edited.
        assertFalse(service().isGradingSettigsEditAllowed(ended.getId()));
        try {
            // Started yesterday and ends in 10 days, so it is active and cannot be closed.
            service().reviewAndCloseObjectiveCycle(cycle("Still active", -1, 10, 2).getId(), USER);
            fail("an active cycle was closed");
        } catch (RuntimeException expected) {
            // only cycles ready for grading or ready to close can be closed
        }
    }

    @Test
    public void archivesClosedCycle() {
        ObjectiveCycle ended = cycle("To archive", -40, -10, 2);
        // Archiving follows closing; here the closed cycle moves to status 4.
        service().reviewAndCloseObjectiveCycle(ended.getId(), USER);
        assertEquals(Integer.valueOf(4), service().archiveObjectiveCycle(ended.getId(), USER).getStatus());
    }

    @Test
    public void deletesCycleAndItsObjectives() {
        ObjectiveCycle cycle = cycle("To delete", -5, 30, 2);
        ObjectiveMapping objective = createObjective(cycle.getId(), day(-1), day(10));
        // The second argument 3 matches the TYPE the helper writes; after deletion the count is
        // taken with null.
        assertEquals(Integer.valueOf(1), service().getObjectivesCount(cycle.getId(), 3));

        // Deleting flags the cycle rather than removing it, hides it from findAll and flags its
        // objectives, which are read straight from ActiveObjects.
        ObjectiveCycle deleted = service().deleteObjectiveCycle(cycle.getId(), USER);
        assertTrue(deleted.getIsDeleted());
        assertFalse(service().findAll(null).stream().anyMatch(c -> c.getId().equals(cycle.getId())));
        assertTrue(TestHost.component(ActiveObjects.class).get(ObjectiveMapping.class, objective.getID()).getIsDeleted());
        assertEquals(Integer.valueOf(0), service().getObjectivesCount(cycle.getId(), null));
    }

    /**
     * A cycle may not start after one of its objectives starts nor end before one is due; the
     * objective's own dates are allowed.
     */
    @Test
    public void validatesCycleDatesAgainstObjectives() {
        ObjectiveCycle cycle = cycle("Dates", -30, 60, 2);
        createObjective(cycle.getId(), day(-10), day(20));
        long id = cycle.getId();

        // The objective runs from day -10 to day 20: a start up to day -10 inclusive is valid and
        // day -9 is not; an end down to day 20 is valid and day 19 is not.
        assertTrue(service().isValidStartDate(id, day(-20)));
        assertTrue(service().isValidStartDate(id, day(-10)));
        assertFalse(service().isValidStartDate(id, day(-9)));

        assertTrue(service().isValidEndDate(id, day(30)));
        assertTrue(service().isValidEndDate(id, day(20)));
        assertFalse(service().isValidEndDate(id, day(19)));

        long empty = cycle("No objectives", -30, 60, 2).getId();
        // With no objectives any start or end is accepted, even a start on day 50 or an end on day
        // -29.
        assertTrue(service().isValidStartDate(empty, day(50)));
        assertTrue(service().isValidEndDate(empty, day(-29)));
    }

    /** An individual objective stored directly, as the objective screens would store it. */
    private static ObjectiveMapping createObjective(long cycleId, Date start, Date due) {
        // One timestamp serves as both created and modified time.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The cycle id is cast to int for the column, so an id above Integer.MAX_VALUE would wrap;
        // TYPE 3 is what the cycle test counts by.
        return TestHost.component(ActiveObjects.class).create(ObjectiveMapping.class,
                new DBParam("OBJECTIVE_CYCLE_ID", (int) cycleId),
                new DBParam("TITLE", "Objective in cycle"),
                new DBParam("CREATOR", USER),
                new DBParam("MODIFIED_BY", USER),
                new DBParam("OWNER", USER),
                new DBParam("SHARED_WITH", 1),
                new DBParam("STATUS", 0),
                new DBParam("CREATED", now),
                new DBParam("MODIFIED", now),
                new DBParam("START_DATE", start),
                new DBParam("DUE_DATE", due),
                new DBParam("TYPE", 3));
    }
}
