/*
 * Exercises giving, editing and deleting continuous feedback as the user alice. A form post to the
 * action's SaveFeedback entry is expected to be refused with the licence text. The test then
 * drives the permission checks and FeedbackService calls that the entry would make after its
 * check. Each test signs alice in before it runs and signs out after it, so no test inherits
 * another's session.
 */
package com.lantetia.upraise.feedback;

import static com.lantetia.upraise.feedback.FeedbackTestSupport.draft;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.feedbacks;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.give;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.label;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.none;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.user;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Give continuous feedback: URFeedbackAction's entries are behind the licence check, so the test calls what
 * SaveFeedback and DeleteFeedback call after it (permission checks, FeedbackService), as alice with the USER role.
 */
public class GiveFeedbackTest {

    /**
     * Runs before each test, so every test starts with alice signed in through the feedback test
     * support.
     */
    @Before
    public void signIn() throws Exception {
        FeedbackTestSupport.signIn("alice");
    }

    /**
     * JUnit runs this after each test, even one that failed, so the next test's sign-in starts
     * from no session.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void giveEditAndDeleteFeedback() throws Exception {
        // The post as alice is expected to answer 400 with the licence-invalid message. This shows
        // the SaveFeedback entry stops at its licence check, which is why the rest of the test
        // calls the services directly.
        Http.Answer refused = Http.postForm("/secure/upraise/cf/URFeedbackAction!SaveFeedback.jspa", "alice", "message=hi");
        assertEquals(400, refused.status);
        // The body is passed as the assertion message, so a failing run prints what the host
        // returned.
        assertTrue(refused.body, refused.body.contains(
                TestHost.text("upraise.plugin.license.invalid")));

        // SaveFeedback (new): the label typed in is created as a feedback label, the receiver checked, the feedback stored
        assertTrue(FeedbackPermission.hasCreateGiveFeedback(user("alice"), user("bob")));
        // label(...) stands for the label typed into the form; it is attached to the draft so the
        // stored feedback can be checked to carry it.
        Label label = label("kudos");
        String message = unique("Great demo");
        // Sharing value 1 shares the feedback with all, with no chosen users or teams, and bob is
        // the single receiver.
        Feedback draft = draft("alice", message, 1, none(), none(), "bob");
        draft.setLabels(Collections.singletonList(label));
        // createFeedback returns the stored row, and its id is used to read the feedback back from
        // the service rather than checking the draft object.
        Feedback saved = feedbacks().createFeedback(draft);

        Feedback read = feedbacks().retrieveFeedback(saved.getID());
        assertEquals(message, read.getMessage());
        assertEquals("alice", read.getCreator());
        assertEquals(Collections.singletonList("bob"), read.getReceivers());
        assertEquals(Integer.valueOf(1), read.getSharedWith());
        assertEquals(label.getName(), read.getLabels().get(0).getName());

        // EditFeedbackForm + SaveFeedback (edit): the creator may edit and narrow the sharing to carol
        assertTrue(FeedbackPermission.hasEditGiveFeedbackPermission(user("alice"), read));
        assertTrue(FeedbackPermission.hasGiveFeedbackEditSharingPermission(user("alice"), read));
        // The edit is a fresh draft with sharing 3 naming only carol and carrying no labels.
        // Giving it the saved id makes updateFeedback act on the stored feedback.
        Feedback edit = draft("alice", message + " (edited)", 3, Arrays.asList("carol"), none(), "bob");
        edit.setID(saved.getID());
        feedbacks().updateFeedback(edit);
        Feedback edited = feedbacks().retrieveFeedback(saved.getID());
        assertEquals(message + " (edited)", edited.getMessage());
        assertEquals(Integer.valueOf(3), edited.getSharedWith());
        // With a single chosen user, the sharings CSV is just her name.
        assertEquals("carol", edited.getFeedbackSharingsCSV());
        // The edit draft had no labels, and after the update the stored feedback has none either,
        // so the earlier label does not survive an update.
        assertTrue(edited.getLabels().isEmpty());

        // DeleteFeedback
        assertTrue(FeedbackPermission.hasDeleteGiveFeedbackPermission(user("alice"), edited));
        // Counting before and after checks that the delete removes exactly one row.
        int before = feedbacks().countTotalFeedbacks();
        feedbacks().deleteFeedback(saved.getID());
        assertEquals(before - 1, feedbacks().countTotalFeedbacks());
    }

    @Test
    public void feedbackToSeveralReceiversIsOneRowEach() {
        int before = feedbacks().countTotalFeedbacks();
        // Two receivers make two stored rows, so the count rises by two. The returned row is
        // carol's, the receiver named last.
        Feedback last = give("alice", unique("Thanks both"), 1, none(), "bob", "carol");
        assertEquals(before + 2, feedbacks().countTotalFeedbacks());
        assertEquals(Collections.singletonList("carol"), last.getReceivers());
    }

    @Test
    public void onlyTheCreatorOrAnAdminMayChangeAFeedback() throws Exception {
        // bob is the receiver. The checks below show that receiving feedback grants no edit,
        // delete or re-share right, while admin holds all three.
        Feedback given = give("alice", unique("Nice review"), 1, none(), "bob");
        // bob (USER) received it: may see it, not edit, delete or re-share it
        assertFalse(FeedbackPermission.hasEditGiveFeedbackPermission(user("bob"), given));
        assertFalse(FeedbackPermission.hasDeleteGiveFeedbackPermission(user("bob"), given));
        assertFalse(FeedbackPermission.hasGiveFeedbackEditSharingPermission(user("bob"), given));
        // admin (HR admin) may do all for any feedback
        assertTrue(FeedbackPermission.hasEditGiveFeedbackPermission(user("admin"), given));
        assertTrue(FeedbackPermission.hasDeleteGiveFeedbackPermission(user("admin"), given));
        assertTrue(FeedbackPermission.hasGiveFeedbackEditSharingPermission(user("admin"), given));
    }
}
