/*
 * Exercises key results over HTTP through getJson and postJson, and through service() for the
 * rest, then reads the stored state back from the service after each change. Each test builds its
 * own cycle, objectives and key results with TestData, so no test depends on rows another one
 * made. The SignedIn rule wraps every test for USER. keyResultIds lists the live key results of an
 * objective and backs the move and delete checks.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.REST;
import static com.lantetia.upraise.okr.OkrTestSupport.enc;
import static com.lantetia.upraise.okr.OkrTestSupport.getJson;
import static com.lantetia.upraise.okr.OkrTestSupport.json;
import static com.lantetia.upraise.okr.OkrTestSupport.postJson;
import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.keyResult;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantetia.upraise.exception.InvalidInputException;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

/**
 * Key results (order, pickers, move, delete), their issue, JQL and action links, and
 * the rules of moving a key result.
 */
public class KeyResultsAndLinksTest {

    /**
     * Id of the issue linked as an action below; the action-tree check expects DEMO-8 among the
     * children once it is linked.
     */
    private static final long DEMO_8 = 10107L;

    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    /**
     * Re-reads the objective on every call, so it reflects the latest saves; ids come in the order
     * getObjectiveKeyResults returns them.
     */
    private static List<Long> keyResultIds(long objectiveId) {
        List<Long> ids = new ArrayList<>();
        for (ObjectiveKeyResult kr : service().retrieveObjective(objectiveId).getObjectiveKeyResults()) {
            // A null isDeleted counts as live, since Boolean.TRUE.equals(null) is false; only an
            // explicit TRUE drops a key result.
            if (!Boolean.TRUE.equals(kr.getIsDeleted())) {
                ids.add(kr.getID());
            }
        }
        return ids;
    }

    /**
     * Reorder key results over HTTP, find them with the pickers, move one to another
     * objective and delete one.
     */
    @Test
    public void reorderFindMoveAndDeleteKeyResults() throws Exception {
        // The nanoTime suffix makes the names unique, so the SuggestKeyResults query below matches
        // exactly these two key results even if the database holds earlier runs.
        String token = "Narwhal" + System.nanoTime();
        ObjectiveCycle cycle = cycle("Key results");
        Objective objective = objective("Raise quality", cycle, 3, USER, day(20));
        Objective other = objective("Raise speed", cycle, 3, USER, day(20));
        // The last argument is the target value (FindKRById reads 10 back for the second), and the
        // third matches the krType in the order payload.
        ObjectiveKeyResult first = keyResult(objective, token + " first", 1, 1d);
        ObjectiveKeyResult second = keyResult(objective, token + " second", 2, 10d);

        // New order: second goes to index 1 and first to index 2, so after the post their indexNo
        // values swap from 1 and 2 to 2 and 1.
        String order = "[{\"index\":1,\"krType\":2,\"krId\":" + second.getID() + "},{\"index\":2,\"krType\":1,\"krId\":" + first.getID() + "}]";
        postJson("ChangeKRIndex.jspa", "krid=" + first.getID() + "&krtype=1&objId=" + objective.getID() + "&krObject=" + enc(order));
        assertEquals(2, service().retrieveObjectiveKeyResult(first.getID()).getIndexNo());
        assertEquals(1, service().retrieveObjectiveKeyResult(second.getID()).getIndexNo());

        // Both key results carry the token, so the suggestion list must hold exactly two.
        JsonNode suggested = getJson("SuggestKeyResults.jspa?query=" + token).get("results");
        assertEquals(suggested.toString(), 2, suggested.size());
        JsonNode found = getJson("FindKRById.jspa?id=" + second.getID()).get("result");
        assertEquals(token + " second", found.get("name").getTextValue());
        // The target was created as 10d and comes back in the JSON as the integer 10.
        assertEquals(10, found.get("targetValue").getIntValue());

        // MoveKeyResult, IsKeyResultGraded and DeleteObjectiveKeyResult behind their licence check
        ObjectiveKeyResult moved = service().moveKeyResult(second.getID(), other.getID(), USER);
        // The returned key result already points at the target objective.
        assertEquals(other.getID(), moved.getObjective().getID());
        // The move re-parents rather than copies: the source keeps only first and the target holds
        // only second.
        assertEquals(List.of(first.getID()), keyResultIds(objective.getID()));
        assertEquals(List.of(second.getID()), keyResultIds(other.getID()));
        assertFalse(service().isKeyResultGraded(first.getID()));
        // Deletion here is the isDeleted flag saved through updateObjectiveKeyResult, so
        // keyResultIds then skips first and the objective has no live key results.
        ObjectiveKeyResult toDelete = service().retrieveObjectiveKeyResult(first.getID());
        toDelete.setIsDeleted(Boolean.TRUE);
        toDelete.setModifiedBy(USER);
        service().updateObjectiveKeyResult(toDelete);
        assertEquals(List.of(), keyResultIds(objective.getID()));
    }

    /**
     * A key result's actions (an issue and a JQL search) show in its action tree; an
     * epic's tree holds its stories; the field picker names a Jira field.
     */
    @Test
    public void keyResultActionsAndIssueTrees() throws Exception {
        Objective objective = objective("Stabilise sign-in", cycle("Actions"), 3, USER, day(20));
        ObjectiveKeyResult kr = keyResult(objective, "No sign-in bugs", 1, 1d);

        // SaveKrActionLink behind its licence check: an issue (7) and a JQL search (8)
        assertFalse(service().isObjectiveLinkExists(7, kr.getID(), DEMO_8));
        service().createObjectiveLink(new ObjectiveLink(null, USER, null, USER, null, null, 7, kr.getID(), DEMO_8, null, null),
                objective.getID());
        assertTrue(service().isObjectiveLinkExists(7, kr.getID(), DEMO_8));
        // A JQL action has no target id (0L); it is found by its query text through
        // isJqlLinkExists, and its title is what the action tree shows.
        ObjectiveLink jql = new ObjectiveLink(null, USER, null, USER, null, null, 8, kr.getID(), 0L, null, null);
        jql.setJql("project = OPS");
        jql.setTitle("Ops work");
        service().createObjectiveLink(jql, objective.getID());
        assertTrue(service().isJqlLinkExists(8, kr.getID(), "project = OPS"));

        // The tree's root is titled by the key result's name; its two children are the issue,
        // shown by key, and the JQL action, shown by title.
        JsonNode actions = json(Http.get(REST + "kr-actions/" + kr.getID() + "?showActions=true", USER), 200);
        assertEquals("No sign-in bugs", actions.get("title").getTextValue());
        String children = actions.get("children").toString();
        assertEquals(children, 2, actions.get("children").size());
        assertTrue(children, children.contains("DEMO-8") && children.contains("Ops work"));

        // The epic's node carries its own title and lists its story OPS-2 among its children.
        JsonNode epic = json(Http.get(REST + "jira-issues/OPS-1", USER), 200);
        assertEquals("Move the backups off-site", epic.get("title").getTextValue());
        assertTrue(epic.toString(), epic.get("children").toString().contains("OPS-2"));

        // The field picker echoes the id it was asked for and gives a display text for it.
        JsonNode field = getJson("GetField.jspa?id=summary").get("data");
        assertEquals("summary", field.get("id").getTextValue());
        assertNotNull(field.get("text").getTextValue());

        // DeleteKrActionLink behind its licence check
        ObjectiveLink issueAction = service().findObjectiveLinks(kr.getID(), 7).get(0);
        service().deleteObjectiveLink(issueAction, objective.getID(), USER);
        assertFalse(service().isObjectiveLinkExists(7, kr.getID(), DEMO_8));
    }

    /** Moving a key result: not to its own objective, nor outside the target's dates, nor a deleted one. */
    @Test
    public void moveKeyResultRules() {
        ObjectiveCycle cycle = cycle("Move rules");
        Objective objective = objective("Keep customers", cycle, 3, USER, day(20));
        Objective shortOne = objective("Quick win", cycle, 3, USER, day(2));
        ObjectiveKeyResult kr = keyResult(objective, "Renewals", 1, 1d);
        // Both targets must be refused: the key result's own objective and one due on day 2.
        for (long target : new long[] {objective.getID(), shortOne.getID()}) {
            try {
                service().moveKeyResult(kr.getID(), target, USER);
                // Reached only if the move returns normally; any exception other than
                // InvalidInputException propagates and fails the test.
                fail("moved to objective " + target);
            } catch (InvalidInputException expected) {
                // same objective; due date (day 10) after the target's due date (day 2)
            }
        }
        // Flagged as deleted before the third attempt.
        ObjectiveKeyResult deleted = service().retrieveObjectiveKeyResult(kr.getID());
        deleted.setIsDeleted(Boolean.TRUE);
        deleted.setModifiedBy(USER);
        service().updateObjectiveKeyResult(deleted);
        // The new target is due on day 20 like the original objective, so the date rule cannot be
        // what refuses the move; only the deleted flag can.
        Objective target = objective("Later win", cycle, 3, USER, day(20));
        try {
            service().moveKeyResult(kr.getID(), target.getID(), USER);
            fail("a deleted key result was moved");
        } catch (InvalidInputException expected) {
            // a deleted key result stays where it is
        }
    }

    /**
     * An objective's progress is the weighted mean of its live key results: it follows a check-in
     * (which also starts the objective), a weight change (UpdateWeightage) and a deletion.
     */
    @Test
    public void objectiveProgressFollowsKeyResultWeights() {
        Objective objective = objective("Balance the books", cycle("Weights"), 3, USER, day(20));
        ObjectiveKeyResult metric = keyResult(objective, "Invoices sent", 2, 10d);
        ObjectiveKeyResult milestone = keyResult(objective, "Audit passed", 1, 1d);
        // Checking in 10 against the metric's target of 10 puts it at 100% while the milestone
        // stays at 0%; with equal weights that gives the 50 asserted next.
        service().punchinKeyResult(metric.getID(), 10d, USER, "all sent", 1, null, null);
        Objective started = service().retrieveOnlyObjectiveEntity(objective.getID());
        assertEquals(50d, started.getProgressPercent(), 0.01);
        // The check-in alone moves the objective to status 1.
        assertEquals(Integer.valueOf(1), started.getStatus());

        ObjectiveKeyResult heavier = service().retrieveObjectiveKeyResult(milestone.getID());
        // With the weighted mean, 100 × w / (w + 15) = 25 needs the metric's weight w to be 5,
        // which also fits the 50 above when both weigh 5.
        heavier.setWeightage(15);
        heavier.setModifiedBy(USER);
        service().updateObjectiveKeyResult(heavier);
        assertEquals(25d, service().retrieveOnlyObjectiveEntity(objective.getID()).getProgressPercent(), 0.01);

        // Reuses the same object, whose modifiedBy is already set; once the milestone is deleted
        // only the metric at 100% counts, so progress is 100.
        heavier.setIsDeleted(Boolean.TRUE);
        service().updateObjectiveKeyResult(heavier);
        assertEquals(100d, service().retrieveOnlyObjectiveEntity(objective.getID()).getProgressPercent(), 0.01);
    }
}
