/*
 * Checks grading and comments through the service components that the licence-gated entry points
 * call once their check passes. Grades are stored per key result and for the whole objective, and
 * the objective is then closed. Comments are created, edited and deleted, and sharing decides who
 * may see them. The JUnit rule signs USER in with the admin flag; tests that need other users sign
 * them in first and then sign USER in again, so USER is the current user.
 */
package com.lantetia.upraise.okr;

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

import com.lantetia.upraise.models.common.CommentSharing;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCommentService;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * Grading and comments, both licence-gated: through the components the entries call
 * after their check.
 */
public class GradingAndCommentsTest {

    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    private static ObjectiveCommentService comments() {
        // Looked up from the test host on each call.
        return TestHost.component(ObjectiveCommentService.class);
    }

    /**
     * ObjectiveGrading: each key result gets a grade and a grading comment, the objective
     * the rounded average, then it closes with the grading date set.
     */
    @Test
    public void gradeKeyResultsAndCloseObjective() {
        Objective objective = objective("Launch in Spain", cycle("Grade"), 3, USER, day(20));
        ObjectiveKeyResult[] krs = {keyResult(objective, "Open the office", 1, 1d), keyResult(objective, "Sign partners", 2, 5d)};
        double[] grades = {7d, 8d};
        double total = 0;
        for (int i = 0; i < krs.length; i++) {
            // Each grade carries its key result's id and type, and createObjectiveGrade stores it
            // with a comment text.
            ObjectiveGrade grade = new ObjectiveGrade(0L, objective, USER, USER, null, null, krs[i].getID(), krs[i].getType(), grades[i]);
            service().createObjectiveGrade(grade, "graded " + i);
            comments().createObjectiveComment(new ObjectiveComment(0L, objective, "graded " + i, USER, 3, krs[i].getID(), krs[i].getType(), 1),
                    false);
            // Sums the key-result grades: 7 + 8 = 15.
            total += grades[i];
        }
        assertTrue(service().isKeyResultGraded(krs[0].getID()));
        // the cycle's grading type 2 takes the average rounded to two places
        double average = Util.round(total / krs.length, 2);
        service().createObjectiveGrade(new ObjectiveGrade(0L, objective, USER, USER, null, null, null, null, average), "overall");
        // The status is set to 3 first; the grading date is then set on the entity and saved with
        // updateObjective.
        service().updateStatusOfObjective(objective.getID(), USER, 3, null, null, null);
        Objective closed = service().retrieveOnlyObjectiveEntity(objective.getID());
        closed.setGradedOn(new Timestamp(System.currentTimeMillis()));
        closed.setModifiedBy(USER);
        service().updateObjective(closed);

        Objective graded = service().retrieveObjective(objective.getID());
        assertEquals(Integer.valueOf(3), graded.getStatus());
        assertNotNull(graded.getGradedOn());
        assertEquals(7.5d, graded.getDirectObjectiveGrade(USER).getGrade(), 0.001);
        // Three grades: one for each key result plus the overall one.
        assertEquals(3, graded.getObjectiveGrades().size());
        // Only the comment made for the second key result is returned for it.
        assertEquals(1, service().findKrComments(krs[1].getID()).size());
    }

    /**
     * Comment on an objective (the commenter starts watching it), on a key result, edit
     * and delete.
     */
    @Test
    public void commentEditAndDelete() throws Exception {
        // bob is signed in to get his User, then USER is signed in again to be the current user.
        User bob = TestHost.signIn("bob", false);
        TestHost.signIn(USER, true);
        Objective objective = objective("Improve onboarding", cycle("Comments"), 3, "bob", day(20));
        ObjectiveKeyResult kr = keyResult(objective, "Shorter setup", 1, 1d);
        WatcherService watchers = TestHost.component(WatcherService.class);
        watchers.startWatching(new Watcher(null, objective.getID(), bob, 1, "bob", null));
        // The nanoTime suffix keeps the text apart from comments left by earlier runs.
        String text = "Welcome pack " + System.nanoTime();

        ObjectiveComment comment = new ObjectiveComment(null, objective, text, USER, 1, null, null, 1);
        // Given an empty sharing list before it is created.
        comment.setCommentSharing(new ArrayList<>());
        ObjectiveComment created = comments().createObjectiveComment(comment, true);
        assertTrue(comments().getObjectiveComments(objective.getID()).stream().anyMatch(c -> c.getID().equals(created.getID())));
        // Creating the comment makes its creator, admin, a watcher of the objective.
        assertNotNull(watchers.retrieveWatcher(objective.getID(), admin.user().getId(), 1));

        ObjectiveComment onKr = new ObjectiveComment(null, objective, "About setup", USER, 1, kr.getID(), kr.getType(), 1);
        onKr.setCommentSharing(new ArrayList<>());
        comments().createObjectiveComment(onKr, true);
        assertEquals("About setup", service().findKrComments(kr.getID()).get(0).getMessage());

        // getObjectiveComment takes an int, so the id is narrowed with intValue.
        ObjectiveComment edit = comments().getObjectiveComment(created.getID().intValue());
        assertTrue(edit.canEditComment(admin.user()));
        edit.setMessage(text + " (edited)");
        comments().updateObjectiveComment(edit, true);
        assertEquals(text + " (edited)", comments().getObjectiveComment(created.getID().intValue()).getMessage());

        assertTrue(edit.canDeleteComment(admin.user()));
        // Deletion reports success as true, and the comment is then gone from the objective's
        // list.
        assertTrue(comments().deleteObjectiveComment(created.getID(), USER));
        assertFalse(comments().getObjectiveComments(objective.getID()).stream().anyMatch(c -> c.getID().equals(created.getID())));
    }

    /** A comment shared with chosen users is seen by them and its creator only. */
    @Test
    public void commentSharedWithUsersIsSeenByThemOnly() throws Exception {
        User bob = TestHost.signIn("bob", false);
        User carol = TestHost.signIn("carol", false);
        TestHost.signIn(USER, true);
        Objective objective = objective("Quiet plan", cycle("Private comments"), 3, USER, day(20));
        // Unlike the other comments, this one is built with 2 as its last argument and carries a
        // sharing entry for bob.
        ObjectiveComment comment = new ObjectiveComment(null, objective, "For Bob", USER, 1, null, null, 2);
        List<CommentSharing> sharings = new ArrayList<>();
        CommentSharing withBob = new CommentSharing();
        withBob.setUsername("bob");
        sharings.add(withBob);
        comment.setCommentSharing(sharings);
        ObjectiveComment created = comments().createObjectiveComment(comment, true);

        ObjectiveComment read = comments().getObjectiveComment(created.getID().intValue());
        assertTrue(read.canView(bob));
        assertTrue(read.canView(admin.user()));
        // carol neither created the comment nor is named in its sharings.
        assertFalse(read.canView(carol));
    }
}
