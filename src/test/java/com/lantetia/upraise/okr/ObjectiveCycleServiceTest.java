package com.lantetia.upraise.okr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCycleMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;

import org.junit.Test;

/**
 * Objective cycles through the ObjectiveCycleService the host wires from the descriptor. Statuses:
 * 2 scheduled, 1 active, 0 ready for grading, 5 ready to close, 3 closed, 4 archived.
 */
public class ObjectiveCycleServiceTest {

    private static final String USER = "admin";

    private static ObjectiveCycleService service() {
        return TestHost.component(ObjectiveCycleService.class);
    }

    /** Midnight of today plus the given number of days. */
    private static Date day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, offset);
        return cal.getTime();
    }

    private static ObjectiveCycle create(String title, int startOffset, int endOffset, int gradingType) {
        ObjectiveCycle cycle = new ObjectiveCycle(title + " " + System.nanoTime(), "cycle for tests", day(startOffset),
                day(endOffset), USER, null, USER, null, 2, "quarter", null, gradingType,
                "{\"start\":\"Not achieved\",\"end\":\"Achieved\",\"size\":10}");
        return service().createObjectiveCycle(cycle);
    }

    /** Moves a stored cycle's dates as if days had passed, bypassing the service. */
    private static void setDates(long cycleId, Date start, Date end) {
        ObjectiveCycleMapping mapping = TestHost.component(ActiveObjects.class).get(ObjectiveCycleMapping.class, (int) cycleId);
        mapping.setStartDate(start);
        mapping.setEndDate(end);
        mapping.save();
    }

    /** Has the scheduler run the runner the plugin registered for the daily cycle job, now, and waits for it. */
    private static void runObjectiveCycleJob() throws Exception {
        SchedulerService scheduler = TestHost.component(SchedulerService.class);
        JobId jobId = JobId.of("ObjectiveCycleServiceTest " + System.nanoTime());
        scheduler.scheduleJob(jobId, JobConfig.forJobRunnerKey(UpraisePluginJobRunner.OBJECTIVE_CYCLE_JOB));
        long deadline = System.currentTimeMillis() + 30000;
        while (scheduler.getJobDetails(jobId) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertNull("the job did not run", scheduler.getJobDetails(jobId));
    }

    @Test
    public void createsCycleWithStatusFromDates() {
        assertEquals(Integer.valueOf(2), create("Future", 10, 40, 2).getStatus());
        ObjectiveCycle current = create("Current", -10, 20, 2);
        assertEquals(Integer.valueOf(1), current.getStatus());
        assertEquals("cycle for tests", current.getMessage());
        assertEquals(USER, current.getCreatedBy());
        assertEquals(Integer.valueOf(0), create("Past", -40, -10, 2).getStatus());
        assertEquals(Integer.valueOf(5), create("Past ungraded", -40, -10, 3).getStatus());
    }

    @Test
    public void listsAndFindsCycles() {
        ObjectiveCycle cycle = create("Listed QX", 0, 30, 2);
        assertTrue(service().findAll(null).stream().anyMatch(c -> c.getId().equals(cycle.getId())));
        List<ObjectiveCycle> byTitle = service().findByTitle(null, "listed qx");
        assertTrue(byTitle.stream().anyMatch(c -> c.getId().equals(cycle.getId())));
        assertEquals(cycle.getTitle(), service().findById(cycle.getId()).getTitle());
        assertTrue(service().findActiveCycles().stream().anyMatch(c -> c.getId().equals(cycle.getId())));
        assertNotNull(service().findLatestObjectiveCycle(null));
        assertTrue(service().getObjectiveCyclesCount() > 0);
    }

    @Test
    public void updatesCycle() {
        ObjectiveCycle cycle = create("To edit", 5, 30, 2);
        ObjectiveCycle edit = new ObjectiveCycle("Edited " + System.nanoTime(), "new text", day(-1), day(60), USER, null,
                "editor", null, 2, "quarter", null, 1, "{\"choices\":[{\"value\":1,\"name\":\"Done\"}],\"size\":1}");
        edit.setId(cycle.getId());
        ObjectiveCycle updated = service().updateObjectiveCycle(edit);
        assertEquals(edit.getTitle(), updated.getTitle());
        assertEquals("editor", updated.getModifiedBy());
        assertEquals(Integer.valueOf(1), updated.getStatus());
        assertEquals(Integer.valueOf(1), updated.getGradingType());
        assertTrue(service().isGradingSettigsEditAllowed(cycle.getId()));
    }

    @Test
    public void jobStartsAndEndsCycles() throws Exception {
        ObjectiveCycle scheduled = create("Starting", 3, 30, 2);
        ObjectiveCycle ending = create("Ending", -30, 3, 2);
        ObjectiveCycle ungraded = create("Ending ungraded", -30, 3, 3);
        setDates(scheduled.getId(), day(0), day(30));
        setDates(ending.getId(), day(-30), day(-1));
        setDates(ungraded.getId(), day(-30), day(-1));

        runObjectiveCycleJob();

        assertEquals(Integer.valueOf(1), service().findById(scheduled.getId()).getStatus());
        assertEquals(Integer.valueOf(0), service().findById(ending.getId()).getStatus());
        assertEquals(Integer.valueOf(5), service().findById(ungraded.getId()).getStatus());
    }

    @Test
    public void closesCycleReadyForGrading() {
        ObjectiveCycle ended = create("To close", -40, -10, 2);
        ObjectiveCycle closed = service().reviewAndCloseObjectiveCycle(ended.getId(), USER);
        assertEquals(Integer.valueOf(3), closed.getStatus());
        assertFalse(service().isGradingSettigsEditAllowed(ended.getId()));
        try {
            service().reviewAndCloseObjectiveCycle(create("Still active", -1, 10, 2).getId(), USER);
            fail("an active cycle was closed");
        } catch (RuntimeException expected) {
            // only cycles ready for grading or ready to close can be closed
        }
    }

    @Test
    public void archivesClosedCycle() {
        ObjectiveCycle ended = create("To archive", -40, -10, 2);
        service().reviewAndCloseObjectiveCycle(ended.getId(), USER);
        assertEquals(Integer.valueOf(4), service().archiveObjectiveCycle(ended.getId(), USER).getStatus());
    }

    @Test
    public void deletesCycleAndItsObjectives() {
        ObjectiveCycle cycle = create("To delete", -5, 30, 2);
        ObjectiveMapping objective = createObjective(cycle.getId(), day(-1), day(10));
        assertEquals(Integer.valueOf(1), service().getObjectivesCount(cycle.getId(), 3));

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
        ObjectiveCycle cycle = create("Dates", -30, 60, 2);
        createObjective(cycle.getId(), day(-10), day(20));
        long id = cycle.getId();

        assertTrue(service().isValidStartDate(id, day(-20)));
        assertTrue(service().isValidStartDate(id, day(-10)));
        assertFalse(service().isValidStartDate(id, day(-9)));

        assertTrue(service().isValidEndDate(id, day(30)));
        assertTrue(service().isValidEndDate(id, day(20)));
        assertFalse(service().isValidEndDate(id, day(19)));

        long empty = create("No objectives", -30, 60, 2).getId();
        assertTrue(service().isValidStartDate(empty, day(50)));
        assertTrue(service().isValidEndDate(empty, day(-29)));
    }

    /** An individual objective stored directly, as the objective screens would store it. */
    private static ObjectiveMapping createObjective(long cycleId, Date start, Date due) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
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
