package com.lantetia.upraise.feedback;

import static com.lantetia.upraise.feedback.FeedbackTestSupport.draft;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.feedbacks;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.none;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.user;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.services.tx.cf.FeedbackRequestService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.FeedbackSearchFilter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;

/**
 * Request feedback: URFeedbackRequestAction's entries are behind the licence check, so the test calls what
 * CreateFeedbackRequest, FeedbackForm (answering a request) and DeleteRequest call after it.
 */
public class FeedbackRequestTest {

    private static FeedbackRequestService requests() {
        return TestHost.component(FeedbackRequestService.class);
    }

    /** A request as CreateFeedbackRequest fills it from its parameters, stored after its checks. */
    private static FeedbackRequest request(String creator, String reviewer, String feedbackFor) {
        FeedbackRequest request = new FeedbackRequest();
        request.setMessage(unique("How did my talk go?"));
        request.setReviewer(reviewer);
        request.setFeedbackFor(feedbackFor);
        request.setCreator(creator);
        return requests().createFeedbackRequest(request);
    }

    /** The requests the user sees, as the dashboard's "feedbacks-requests" search asks for them. */
    private static List<Long> visibleRequests(String jiraUser, String... reqTypes) {
        return visibleRequests(jiraUser, null, reqTypes);
    }

    /** The same, limited to requests made from the given day on. */
    private static List<Long> visibleRequests(String jiraUser, DateTime from, String... reqTypes) {
        FeedbackSearchFilter filter = new FeedbackSearchFilter("feedbacks-requests", 1, 50, "ID", "DESC", null, null, null,
                null, null, from, null, reqTypes.length == 0 ? null : String.join(",", reqTypes));
        List<Long> ids = new ArrayList<>();
        for (FeedbackRequest request : requests().getFeedbackRequests(null, jiraUser, filter).getFeedbackRequests()) {
            ids.add(request.getID());
        }
        return ids;
    }

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void requestAnswerAndDeleteRequests() throws Exception {
        FeedbackTestSupport.signIn("alice");
        Http.Answer refused = Http.postForm("/secure/upraise/cf/URFeedbackRequestAction!CreateFeedbackRequest.jspa",
                "alice", "reviewer=bob&feedbackFor=alice&message=hi");
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains(
                TestHost.text("upraise.plugin.license.invalid")));

        // CreateFeedbackRequest: alice asks bob about herself
        assertTrue(FeedbackPermission.hasCreateGiveFeedback(user("bob"), user("alice")));
        assertTrue(FeedbackPermission.hasCreateRequestFeedback(user("alice"), user("alice")));
        FeedbackRequest created = request("alice", "bob", "alice");
        FeedbackRequest read = requests().retrieveFeedbackRequest(null, created.getID());
        assertEquals("bob", read.getReviewer());
        assertEquals("alice", read.getFeedbackFor());
        assertEquals(created.getMessage(), read.getMessage());
        assertTrue(requests().findRequestFeedback(created.getID()).isEmpty());

        // FeedbackForm?feedbackRequestId + SaveFeedback: bob answers; the request then counts as responded
        FeedbackTestSupport.signIn("bob");
        Feedback answer = draft("bob", unique("It went well"), 1, none(), none(), "alice");
        FeedbackRequest answered = new FeedbackRequest();
        answered.setID(created.getID());
        answered.setCreator("alice");
        answer.setFeedbackRequest(answered);
        feedbacks().createFeedback(answer);
        List<Feedback> responses = requests().findRequestFeedback(created.getID());
        assertEquals(1, responses.size());
        assertEquals(created.getID(), feedbacks().retrieveFeedback(responses.get(0).getID()).getFeedbackRequest().getID());

        // DeleteRequest: the creator withdraws an unanswered request
        FeedbackTestSupport.signIn("alice");
        FeedbackRequest withdrawn = request("alice", "carol", "alice");
        assertTrue(FeedbackPermission.hasDeleteRequestFeedback(user("alice"), withdrawn.getCreator()));
        requests().deleteRequest(withdrawn.getID());
        assertFalse(visibleRequests("alice").contains(withdrawn.getID()));
        assertNull(requests().retrieveFeedbackRequest(null, withdrawn.getID()));
    }

    @Test
    public void requestsAreSeenByTheirCreatorAndReviewerOnly() throws Exception {
        FeedbackTestSupport.signIn("alice");
        FeedbackRequest request = request("alice", "bob", "alice");
        assertTrue(visibleRequests("alice").contains(request.getID()));
        assertTrue(visibleRequests("bob").contains(request.getID()));
        assertFalse(visibleRequests("carol").contains(request.getID()));
        assertTrue(visibleRequests("admin").contains(request.getID()));
        // the sent (1) and received (2) tabs
        assertTrue(visibleRequests("alice", "1").contains(request.getID()));
        assertFalse(visibleRequests("alice", "2").contains(request.getID()));
        assertTrue(visibleRequests("bob", "2").contains(request.getID()));
        assertFalse(visibleRequests("bob", "1").contains(request.getID()));
        assertTrue(visibleRequests("bob", "2", "1").contains(request.getID()));
        // both tabs together keep the other filters (here: made from tomorrow on) for the received requests too
        assertTrue(visibleRequests("bob", new DateTime(), "1", "2").contains(request.getID()));
        assertFalse(visibleRequests("bob", new DateTime().plusDays(1), "1", "2").contains(request.getID()));
    }

    @Test
    public void whoMayRequestAndWithdraw() throws Exception {
        FeedbackTestSupport.signIn("alice");
        // USER role: a request for oneself or for a direct report, not for anyone else
        assertFalse(FeedbackPermission.hasCreateRequestFeedback(user("alice"), user("bob")));
        assertTrue(FeedbackPermission.hasCreateRequestFeedback(user("admin"), user("bob")));
        // only the creator (USER) or an admin may withdraw a request
        assertFalse(FeedbackPermission.hasDeleteRequestFeedback(user("bob"), "alice"));
        assertTrue(FeedbackPermission.hasDeleteRequestFeedback(user("admin"), "alice"));
    }
}
