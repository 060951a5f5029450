/*
 * Tests that drive objectives through the OKR service and the level-picker JSON actions: create,
 * edit, close, reopen, delete, status, confidence and progress check-ins, and the validator that
 * guards check-ins. A rule signs the admin in before each test and supplies admin.user() for the
 * permission and validator calls. Each test creates its own objectives in a named cycle. After
 * each change, the test reloads the entity with retrieveOnlyObjectiveEntity, so the assertions
 * read stored state rather than the object it passed in. Settings that a test changes are put back
 * in a finally block.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.getJson;
import static com.lantetia.upraise.okr.OkrTestSupport.okrLevels;
import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.keyResult;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.validators.ObjectiveValidatorFactory;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCommentService;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.atlassian.jira.rest.api.util.ErrorCollection;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

/**
 * Create and edit (the level pickers), reopen and delete (with their checks), status, confidence
 * and progress check-ins, and the rules they rest on.
 */
public class ObjectiveLifecycleTest {

    /**
     * Signs USER in before each test. admin.user() gives the application user that the permission
     * checks and validators take.
     */
    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    private static List<String> texts(JsonNode levels) {
        // Turns a JSON array of levels into "id:text" strings; a level with id 2 becomes "2:"
        // followed by its text. This lets one assertion compare a whole list.
        List<String> texts = new ArrayList<>();
        for (JsonNode level : levels) {
            texts.add(level.get("id").getIntValue() + ":" + level.get("text").getTextValue());
        }
        return texts;
    }

    /** The add/edit dialog's level pickers, by permission, alignment and query, and an edit saved. */
    @Test
    public void levelPickersOfTheObjectiveDialog() throws Exception {
        // Level names by position: index 0 is level 1, and so on.
        String[] names = okrLevels();
        List<String> all = List.of("1:" + names[0], "2:" + names[1], "3:" + names[2]);
        // Adding an objective with no alignment offers all three levels.
        assertEquals(all, texts(getJson("GetObjectiveLevels.jspa?isAddObj=true")));
        // a new objective that contributes to a team objective may be a company or team one
        assertEquals(all.subList(0, 2), texts(getJson("GetObjectiveLevels.jspa?isAddObj=true&alignmentAction=contributesTo&parentObjType=2")));
        // A lower-cased three-letter prefix of level 3's name returns that level alone, so the
        // query ignores case.
        assertEquals(all.subList(2, 3), texts(getJson("GetObjectiveLevels.jspa?query=" + names[2].substring(0, 3).toLowerCase())));
        // excludeLevel drops level 1 and keeps 2 and 3 in order.
        assertEquals(all.subList(1, 3), texts(getJson("GetObjectiveLevels.jspa?excludeLevel=1")));

        JsonNode selected = getJson("GetSelectedLevel.jspa?level=3");
        assertEquals(3, selected.get("id").getIntValue());
        assertEquals(names[2], selected.get("text").getTextValue());

        // SaveObjective's edit: the saved objective comes back with its key results, for configureWatchers
        Objective edited = objective("Edit me", cycle("Edit"), 3);
        // A key result, so the update's return value can be checked to still carry it.
        keyResult(edited, "First step", 1, 10d);
        // retrieveObjective loads the objective with its key results, unlike
        // retrieveOnlyObjectiveEntity.
        Objective loaded = service().retrieveObjective(edited.getID());
        loaded.setTitle("Edited");
        Objective saved = service().updateObjective(loaded);
        assertEquals("Edited", saved.getTitle());
        assertEquals(1, saved.getObjectiveKeyResults().size());
    }

    /**
     * A closed objective reopens to "ready for grading", or "ready to close" when its
     * cycle takes no grades; an objective with no feedback or form links is deleted and leaves
     * the search.
     */
    @Test
    public void reopenAndDeleteObjective() {
        ObjectiveCycle graded = cycle("Reopen");
        Objective objective = objective("Ship faster", graded, 3, USER, day(20));
        long id = objective.getID();
        // Closes the objective with the comment "done"; the reload below shows status 3.
        service().updateStatusOfObjective(id, USER, 3, "done", 1, null);
        Objective closed = service().retrieveOnlyObjectiveEntity(id);
        assertEquals(Integer.valueOf(3), closed.getStatus());
        assertTrue(closed.canUserReopenObjective(admin.user()));
        // ReopenObjective: the status follows the objective's grading type, else its cycle's
        Integer gradingType = closed.getGradingSettings() != null && closed.getGradingSettings().length() > 0 ? closed.getGradingType()
                : closed.getObjectiveCycle().getGradingType();
        // Status 7 when the grading type is 3, else 5; the assertion expects 5, so this cycle's
        // grading type is not 3.
        service().updateStatusOfObjective(id, USER, gradingType == 3 ? 7 : 5, null, 1, null);
        assertEquals(Integer.valueOf(5), service().retrieveOnlyObjectiveEntity(id).getStatus());

        // DeleteObjective's checks, then the soft delete
        assertFalse(service().isAssociatedWithFeedback(id, false));
        assertFalse(service().isChildKrAssociatedWithFeedback(id));
        assertFalse(service().isAssociatedWithForms(id));
        // Deletion works on a freshly loaded entity, not on the closed copy read earlier.
        Objective entity = service().retrieveOnlyObjectiveEntity(id);
        assertTrue(entity.canUserDeleteObjective(admin.user()));
        entity.setModifiedBy(USER);
        // Deleting only sets the flag and saves; the search filtered to the cycle then counts 0
        // rows.
        entity.setIsDeleted(true);
        service().updateObjective(entity);
        ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
        filter.setLoggedInUser(USER);
        filter.setObjectiveCycleId(new long[] {graded.getId()});
        assertEquals(Integer.valueOf(0), service().findAllObjectives(null, filter).getTotalRows());
    }

    /**
     * Start progress with a comment, check in progress, set a manual confidence status,
     * close; the confidence lookups of the REST resource.
     */
    @Test
    public void statusConfidenceAndProgressCheckIn() {
        SettingsService settings = TestHost.component(SettingsService.class);
        Objective objective = objective("Grow the community", cycle("Check-in"), 3, USER, day(20));
        long id = objective.getID();

        // Moves to status 1 with a comment, which the comment service then returns.
        service().updateStatusOfObjective(id, USER, 1, "Starting now", 1, new ArrayList<>());
        assertEquals(Integer.valueOf(1), service().retrieveOnlyObjectiveEntity(id).getStatus());
        List<ObjectiveComment> comments = TestHost.component(ObjectiveCommentService.class).getObjectiveComments(id);
        assertTrue(comments.stream().anyMatch(c -> "Starting now".equals(c.getMessage())));

        Objective full = service().retrieveObjective(id);
        // The validator gets the same values that checkInProgress stores next. A clean result
        // shows these values pass the check-in rules.
        ErrorCollection errors = ObjectiveValidatorFactory.getObjectivePunchInValidator(full, admin.user(), 55d, "Half way", 1, null, 8d, settings)
                .validate();
        assertFalse(errors.getErrors() + " " + errors.getErrorMessages(), errors.hasAnyErrors());
        service().checkInProgress(id, USER, 55d, 8d, "Half way", 1, null, false);
        // Progress is a double, compared within 0.001.
        assertEquals(55d, service().retrieveOnlyObjectiveEntity(id).getProgressPercent(), 0.001);

        // The previous value may be null and is written back in finally. Manual confidence is
        // switched on only for the updateConfidence call.
        String manual = settings.get("MANUAL_CONF_STATUS_ENABLED");
        settings.put("MANUAL_CONF_STATUS_ENABLED", "true");
        try {
            ConfidenceStatus atRisk = service().getConfidenceStatusByKey("at_risk");
            service().updateConfidence(id, atRisk.getId(), "Behind plan", 1, null, USER);
            // The stored confidence status is the one looked up by the key at_risk.
            assertEquals(atRisk.getId(), service().retrieveOnlyObjectiveEntity(id).getConfidenceStatus().getId());
        } finally {
            settings.put("MANUAL_CONF_STATUS_ENABLED", manual);
        }

        service().updateStatusOfObjective(id, USER, 3, "Closing", 1, new ArrayList<>());
        assertEquals(Integer.valueOf(3), service().retrieveOnlyObjectiveEntity(id).getStatus());

        // GET /objectives/get-conf-statuses and get-conf-status-from-score behind their licence check
        List<ConfidenceStatus> statuses = service().getConfidenceStatuses();
        // At least the three keys at_risk, lagging and on_track exist.
        assertTrue(statuses.size() >= 3);
        // Looking a status up by id returns the same status.
        assertEquals(statuses.get(0).getId(), service().getConfidenceStatusById(statuses.get(0).getId()).getId());
    }

    /**
     * Check-in rules: a comment is required, shared-with-users needs users, an unknown sharing is
     * refused, a deleted or unknown objective is refused, and an objective whose progress comes
     * from key results takes no manual progress.
     */
    @Test
    public void checkInValidationRules() {
        SettingsService settings = TestHost.component(SettingsService.class);
        Objective objective = service().retrieveObjective(objective("Hold the line", cycle("Rules"), 3, USER, day(20)).getID());

        // A blank comment counts as missing and gives an error under "comment".
        ErrorCollection noComment = ObjectiveValidatorFactory.getObjectivePunchInValidator(objective, admin.user(), 10d, " ", 1, null, null, settings)
                .validate();
        assertTrue(noComment.getErrors().containsKey("comment"));
        // Sharing type 2 with a null user list also gives an error under "comment".
        ErrorCollection noUsers = ObjectiveValidatorFactory.getObjectivePunchInValidator(objective, admin.user(), 10d, "ok", 2, null, null, settings)
                .validate();
        assertTrue(noUsers.getErrors().containsKey("comment"));
        // Sharing type 5 is not known and gives a general error with this message key.
        assertTrue(ObjectiveValidatorFactory.getObjectivePunchInValidator(objective, admin.user(), 10d, "ok", 5, null, null, settings)
                .validate().getErrorMessages().contains("upraise.comment.shared.with.error.msg"));
        // A null progress gives an error under "progressPercent".
        ErrorCollection noProgress = ObjectiveValidatorFactory.getObjectivePunchInValidator(objective, admin.user(), null, "ok", 1, null, null, settings)
                .validate();
        assertTrue(noProgress.getErrors().containsKey("progressPercent"));
        // A null objective gives errors rather than an exception.
        assertTrue(ObjectiveValidatorFactory.getObjectivePunchInValidator(null, admin.user(), null, "ok", 1, null, null, settings)
                .validate().hasAnyErrors());

        keyResult(objective, "Keep churn low", 1, 1d);
        // Reloaded with its key result; progress then comes from key results, so the manual value
        // of 10 gives exactly one error message.
        Objective withKr = service().retrieveObjective(objective.getID());
        ErrorCollection fromKrs = ObjectiveValidatorFactory.getObjectivePunchInValidator(withKr, admin.user(), 10d, "ok", 1, null, null, settings)
                .validate();
        assertEquals(fromKrs.toString(), 1, fromKrs.getErrorMessages().size());

        Objective deleted = service().retrieveOnlyObjectiveEntity(objective.getID());
        deleted.setIsDeleted(true);
        deleted.setModifiedBy(USER);
        service().updateObjective(deleted);
        // The deleted objective can still be loaded, and the validator refuses it with at least
        // one message.
        assertTrue(ObjectiveValidatorFactory.getObjectivePunchInValidator(service().retrieveObjective(objective.getID()), admin.user(), 10d, "ok", 1,
                null, null, settings).validate().getErrorMessages().size() > 0);
        // An unknown id gives null rather than an exception.
        assertNull(service().retrieveOnlyObjectiveEntity(-1L));
    }

    /**
     * Confidence scores fall into the statuses' ranges (0-3 at risk, 4-6 lagging, 7-10 on track);
     * UpdateConfidenceScore gives an issue link the status of its score.
     */
    @Test
    public void confidenceStatusFollowsScoreRanges() {
        // One score from each range: 2 falls in 0-3, 5 in 4-6 and 8 in 7-10.
        assertEquals("at_risk", service().getConfStatusFromScore(2d).getKey());
        assertEquals("lagging", service().getConfStatusFromScore(5d).getKey());
        assertEquals("on_track", service().getConfStatusFromScore(8d).getKey());

        Objective objective = objective("Fix the build", cycle("Scores"), 3, USER, day(20));
        // A link from the objective to issue 10106, whose id the score update takes.
        ObjectiveLink link = service().createObjectiveLink(new ObjectiveLink(null, USER, null, USER, null, null, 1, objective.getID(), 10106L,
                null, null), objective.getID());
        // A score of 2 is stored on the link, and the status it maps to, at_risk, is stored with
        // it.
        service().updateConfidenceScore(link.getId(), 2d, USER);
        ObjectiveLink scored = service().retrieveObjectiveLink(link.getId());
        assertEquals(2d, scored.getConfidenceScore(), 0.001);
        assertEquals("at_risk", scored.getConfidenceStatus().getKey());
    }
}
