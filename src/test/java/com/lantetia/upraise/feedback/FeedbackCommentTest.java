/*
 * Checks feedback comments by calling, after a licence-refused request, the comment service steps
 * that SaveComment, UpdateComment and DeleteComment perform. It also checks that the rendered
 * comment item shows the message, and that the feedback's comment list follows each step. One test
 * runs the action's protected doValidation through reflection on comments that carry different
 * loaded feedbacks. Another shows that system-written comments keep the "System" creator and are
 * removed along with their feedback.
 */
package com.lantetia.upraise.feedback;

import static com.lantetia.upraise.feedback.FeedbackTestSupport.feedbacks;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.give;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.none;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.webwork.cf.URFeedbackCommentAction;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackComment;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.services.tx.cf.FeedbackCommentService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Feedback comments: URFeedbackCommentAction's entries are behind the licence check, so the test calls what
 * SaveComment, UpdateComment and DeleteComment call after it.
 */
public class FeedbackCommentTest {

    /**
     * Looks the service up on every call, so each call goes through the host's current component.
     */
    private static FeedbackCommentService comments() {
        return TestHost.component(FeedbackCommentService.class);
    }

    /** A comment as SaveComment fills it from its parameters (message, feedback.ID) for the signed-in user. */
    private static FeedbackComment comment(Feedback feedback, String creator, String message) {
        // No ID is set; the service assigns it when the comment is created.
        FeedbackComment comment = new FeedbackComment();
        comment.setFeedback(feedback);
        comment.setMessage(message);
        comment.setCreator(creator);
        return comment;
    }

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void commentEditAndDeleteComments() throws Exception {
        FeedbackTestSupport.signIn("alice");
        Feedback given = give("alice", unique("Clear slides"), 3, Arrays.asList("carol"), "bob");
        // Bob's form post reaches the real action, which refuses it with 400 and the
        // licence-invalid text.
        Http.Answer refused = Http.postForm("/secure/upraise/cf/URFeedbackCommentAction!SaveComment.jspa", "bob",
                "feedback.ID=" + given.getID() + "&message=thanks");
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains(
                TestHost.text("upraise.plugin.license.invalid")));

        // SaveComment with sharing=carol,admin: bob comments and the feedback is shared with the users named
        FeedbackTestSupport.signIn("bob");
        // One sharing entry per user named in the form, kept in the order given.
        List<FeedbackSharing> sharing = new ArrayList<>();
        for (String name : new String[] {"carol", "admin"}) {
            FeedbackSharing shared = new FeedbackSharing();
            shared.setUsername(name);
            sharing.add(shared);
        }
        Feedback feedback = feedbacks().retrieveFeedback(given.getID());
        feedback.setSharedWith(3);
        feedback.setFeedbackSharings(sharing);
        String message = unique("Thanks!");
        // The returned comment carries its feedback, which is then given the sharing again and
        // saved, as SaveComment does.
        FeedbackComment saved = comments().createFeedbackComment(comment(feedback, "bob", message));
        Feedback commented = saved.getFeedback();
        commented.setSharedWith(3);
        commented.setFeedbackSharings(sharing);
        commented = feedbacks().updateFeedback(commented);
        // The sharing CSV keeps the list order, so it reads "carol,admin".
        assertEquals("carol,admin", feedbacks().retrieveFeedback(given.getID()).getFeedbackSharingsCSV());

        Map<String, Object> context = new HashMap<>();
        context.put("userId", "bob");
        context.put("feedbackComment", saved);
        context.put("feedback", commented);
        // The avatar size key the comment item template reads.
        context.put("SS_AVATAR_KEY", "16x16");
        String html = TestHost.render("/templates/upraise/cf/feedback_comm_item.vm", context);
        assertTrue(html, html.contains(message));

        Feedback withComment = feedbacks().retrieveFeedback(given.getID());
        // Exactly one comment, because this feedback was given fresh in this test.
        assertEquals(1, withComment.getFeedbackComments().size());
        assertEquals("bob", withComment.getFeedbackComments().get(0).getCreator());

        // UpdateComment
        FeedbackComment updated = comments().updateFeedbackComment(saved.getID(), message + " (edited)");
        assertEquals(given.getID(), updated.getFeedback().getID());
        assertEquals(message + " (edited)", comments().retriveFeedbackComment(saved.getID()).getMessage());

        // DeleteComment
        comments().deleteFeedbackComment(saved.getID());
        // After deletion the comment cannot be found, and the feedback's comment list is empty.
        assertNull(comments().retriveFeedbackComment(saved.getID()));
        assertTrue(feedbacks().retrieveFeedback(given.getID()).getFeedbackComments().isEmpty());
    }

    /**
     * CreateComment loads the feedback named by its parameters before it validates (validation reads its
     * receivers): a comment on feedback one gave oneself may not share it with others unless it is shared with all.
     */
    @Test
    public void createCommentValidatesAgainstTheLoadedFeedback() throws Exception {
        FeedbackTestSupport.signIn("alice");
        Feedback own = give("alice", unique("Note to self"), 3, Arrays.asList("alice"), "alice");
        // The action is built by the host so that its dependencies are filled; doValidation is not
        // public, hence the reflection.
        URFeedbackCommentAction action = TestHost.host().create(URFeedbackCommentAction.class);
        Method validation = URFeedbackCommentAction.class.getDeclaredMethod("doValidation");
        validation.setAccessible(true);
        // Feedback alice gave herself, with only its stored sharing, passes with no errors.
        action.setComment(comment(feedbacks().retrieveFeedback(own.getID()), "alice", "kept"));
        validation.invoke(action);
        assertTrue(action.getErrors().isEmpty());

        Feedback sharedWithCarol = feedbacks().retrieveFeedback(own.getID());
        FeedbackSharing carol = new FeedbackSharing();
        carol.setUsername("carol");
        // The same feedback, now shared with carol only, makes validation report an error under
        // "message".
        sharedWithCarol.setFeedbackSharings(Arrays.asList(carol));
        action.setComment(comment(sharedWithCarol, "alice", "shared"));
        validation.invoke(action);
        assertTrue(action.getErrors().containsKey("message"));
    }

    @Test
    public void systemCommentsAndDeletedFeedbackTakeTheirCommentsAlong() throws Exception {
        FeedbackTestSupport.signIn("alice");
        Feedback given = give("alice", unique("Good call"), 1, none(), "bob");
        // the comment SaveFeedback writes on a sharing change is the system's
        FeedbackComment system = comments().createFeedbackComment(comment(given, "System", "[~alice] shared it with all"));
        assertEquals("System", comments().retriveFeedbackComment(system.getID()).getCreator());
        FeedbackComment own = comments().createFeedbackComment(comment(given, "alice", unique("Well said")));

        // Deleting the feedback removes both the system comment and alice's comment.
        feedbacks().deleteFeedback(given.getID());
        assertNull(comments().retriveFeedbackComment(system.getID()));
        assertNull(comments().retriveFeedbackComment(own.getID()));
    }
}
