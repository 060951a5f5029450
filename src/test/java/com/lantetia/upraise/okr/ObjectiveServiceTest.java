/*
 * Drives the objective service the test host wires, end to end, through a signed-in administrator:
 * one test creates, reads, edits, checks the change history and soft-deletes an objective. A
 * second clones an objective with its key result into another cycle, then moves the source into
 * that cycle. Objectives, cycles and key results come from the shared TestData helpers, and every
 * service call goes through OkrTestSupport.service(). Each step reads back through the service, so
 * the assertions check what was stored.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.keyResult;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveHistoryGroup;
import com.lantetia.upraise.models.objectives.ObjectiveHistoryItem;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.vos.ObjectiveCloneOptions;

import org.junit.Rule;
import org.junit.Test;

/**
 * Objectives through the ObjectiveService the host wires: create, read, update, clone, move, delete.
 */
public class ObjectiveServiceTest {

    /**
     * JUnit runs this rule around each test, signing USER in with the true flag that the field
     * name calls admin, so service calls act as that user.
     */
    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    @Test
    public void createReadUpdateDelete() {
        ObjectiveCycle cycle = cycle("CRUD");
        Objective created = objective("Grow revenue", cycle, 1);
        assertNotNull(created.getID());

        // Reading back by id, rather than using the returned object, checks the stored title,
        // cycle and status; a fresh objective is expected to hold status 0.
        Objective read = service().retrieveObjective(created.getID());
        assertEquals("Grow revenue", read.getTitle());
        assertEquals(cycle.getId(), read.getObjectiveCycle().getId());
        assertEquals(Integer.valueOf(0), read.getStatus());

        read.setTitle("Grow revenue by 10%");
        read.setModifiedBy(USER);
        // setModifiedBy comes before the update so the history entry it records has an author.
        service().updateObjective(read);
        Objective withHistory = service().retrieveObjectiveWithHistoryOnly(created.getID());
        assertEquals("Grow revenue by 10%", withHistory.getTitle());
        boolean titleChange = false;
        // History items sit inside groups, so the loop scans every item of every group and ORs the
        // results; the test passes if any single item records the title field with the old title
        // as its previous value.
        for (ObjectiveHistoryGroup group : withHistory.getObjectiveHistoryGroups()) {
            for (ObjectiveHistoryItem item : group.getObjectiveHistoryItems()) {
                titleChange |= "title".equals(item.getField()) && "Grow revenue".equals(item.getOldString());
            }
        }
        assertTrue(titleChange);

        // deleting is an update of the deleted flag, as the objective page does it
        Objective entity = service().retrieveOnlyObjectiveEntity(created.getID());
        // This is an entity-only read: the flag is set on it, saved through the same update path
        // as the title change, and then read back.
        entity.setIsDeleted(true);
        service().updateObjective(entity);
        assertTrue(service().retrieveOnlyObjectiveEntity(created.getID()).getIsDeleted());
    }

    @Test
    public void cloneCopiesKeyResultsAndMoveChangesCycle() throws Exception {
        ObjectiveCycle first = cycle("Clone");
        ObjectiveCycle second = cycle("Move");
        Objective source = objective("Ship the app", first, 3);
        keyResult(source, "Release 1.0", 1, 1d);

        // The clone targets the second cycle with a new title and a date window from 5 days ago to
        // 15 days ahead.
        ObjectiveCloneOptions options = new ObjectiveCloneOptions(source.getID().intValue(), "Cloned", "Ship the app again",
                second.getId().intValue(), day(-5), day(15), USER, false, false, true);
        Objective clone = service().cloneObjective(options);
        // A distinct id shows a new objective was stored rather than the source being changed.
        assertNotEquals(source.getID(), clone.getID());
        Objective cloneRead = service().retrieveObjective(clone.getID());
        assertEquals("Ship the app again", cloneRead.getTitle());
        assertEquals(second.getId(), cloneRead.getObjectiveCycle().getId());
        assertEquals(1, cloneRead.getObjectiveKeyResults().size());
        // Cloning also records a link on the source, and its first clone-to link must point at the
        // new objective's id.
        assertEquals(clone.getID(), service().retrieveObjective(source.getID()).getCloneToLinks().get(0).getLinkedId());

        // The move reuses the clone options with a null new title, so the assertions only look at
        // the cycle and the moved link.
        ObjectiveCloneOptions move = new ObjectiveCloneOptions(source.getID().intValue(), "Carried forward", null,
                second.getId().intValue(), day(-5), day(15), USER, true, true, true);
        service().moveObjective(move);
        Objective moved = service().retrieveObjective(source.getID());
        assertEquals(second.getId(), moved.getObjectiveCycle().getId());
        // A move keeps the objective's id, changes its cycle to the second one, and records a
        // moved link whose source object is the first cycle.
        assertEquals(first.getId(), ((ObjectiveCycle) moved.getMovedLinks().get(0).getSourceObject()).getId());
    }
}
