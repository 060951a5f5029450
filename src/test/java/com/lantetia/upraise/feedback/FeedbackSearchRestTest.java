/*
 * Checks the public feedback search below its licence gate, as SearchResource runs it. One
 * class-wide fixture has alice give bob two feedbacks that carry one new label: one shared with
 * carol and bob, and one private note. Each search call signs the viewer in, builds the filter the
 * resource would build, runs the service search, adds user details and tagged messages to any
 * hits, and converts the results to REST beans. Every search is narrowed to the fixture label, so
 * the tests can expect exact totals and id lists. The tests only read the shared fixture, and each
 * one ends signed out.
 */
package com.lantetia.upraise.feedback;

import static com.lantetia.upraise.feedback.FeedbackTestSupport.draft;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.feedbacks;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.label;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.none;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.user;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.helpers.feedback.FeedbackHelper;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.jira.rest.v1.feedback.FeedbackBean;
import com.lantetia.upraise.jira.rest.v1.feedback.FeedbackBeanBuilder;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The public feedback search (GET /feedback/given, received, shared, notes): behind the licence check, so the
 * test calls what SearchResource does after it: its filter, FeedbackService's search, FeedbackHelper, FeedbackBeanBuilder.
 */
public class FeedbackSearchRestTest {

    /**
     * Id of the fixture label as a string; search always sets it as the filter's label, so only
     * the two fixture feedbacks can match.
     */
    private static String label;
    /**
     * Feedback from alice to bob with sharing mode 3 and carol and bob as sharing users; the
     * given, received and shared searches expect it.
     */
    private static Feedback shared;
    /**
     * Alice's note to bob (mode 2); only her not-shared search expects it.
     */
    private static Feedback note;

    /**
     * Runs once before all tests; the stored fixture lives for the whole class, so a test that
     * changed it would affect the others.
     */
    @BeforeClass
    public static void giveFeedback() throws Exception {
        // signIn creates all four plugin users first, so bob and carol exist before they are named
        // as receiver and sharing users.
        FeedbackTestSupport.signIn("alice");
        Label created = label("api");
        label = String.valueOf(created.getId());
        shared = give(created, 3, Arrays.asList("carol", "bob"));
        note = give(created, 2, none());
        // Leaves no user signed in on this thread before the first test runs.
        TestHost.signOut();
    }

    /**
     * Alice is always the creator and bob the receiver; draft turns sharedUsers into sharing rows
     * only when sharedWith is 3 and ignores them otherwise.
     */
    private static Feedback give(Label label, int sharedWith, List<String> sharedUsers) {
        Feedback feedback = draft("alice", unique("Sharp analysis"), sharedWith, sharedUsers, none(), "bob");
        feedback.getLabels().add(label);
        return feedbacks().createFeedback(feedback);
    }

    /** SearchResource.buildResponse after its licence check, with the query parameters given. */
    private static SearchResultsBean<FeedbackBean> search(String jiraUser, String searchBy, String creatorCsv, String tagCsv,
            String from, String to) throws Exception {
        // The viewer is signed in before the menu permission check, which is then evaluated for
        // that user; only admin gets HR admin rights.
        TestHost.signIn(jiraUser, "admin".equals(jiraUser));
        assertTrue(FeedbackPermission.hasShowFeedbackMenu(user(jiraUser)));
        // buildFilter receives the searchBy mode, a page size of "50", the creator CSV, the tag
        // ids split on commas (null when tagCsv is null) and the from and to dates as dd/MMM/yyyy
        // strings.
        FeedbackSearchFilter filter = Util.buildFilter(searchBy, null, "50", null, null, null, creatorCsv, "",
                StringUtils.split(tagCsv, ","), null, from, to, null, null, null);
        // Start offset, viewer, super-admin flag and label are then set directly: the first page,
        // never the super-admin view, always the fixture label.
        filter.setStartAt(0);
        filter.setLoggedInUser(jiraUser);
        filter.setSuperAdminView(false);
        filter.setLables(label);
        FeedbackSearchResults results = feedbacks().searchFeedback(filter);
        // Details and messages are added only when something was found; an empty result goes
        // straight to the bean builder.
        if (!results.getFeedbacks().isEmpty()) {
            FeedbackHelper helper = TestHost.component(FeedbackHelper.class);
            helper.setFeedbackUserDetails(true, false, results.getFeedbacks());
            helper.setTaggedFeedbackMessages(false, false, results.getFeedbacks());
        }
        // The builder's bean is what the resource would return; the tests read its total and its
        // result list.
        return TestHost.component(FeedbackBeanBuilder.class).buildSearchResults(results);
    }

    /**
     * Collects the bean ids in result order, so that a search can be compared with an expected id
     * list.
     */
    private static List<Long> ids(SearchResultsBean<FeedbackBean> found) {
        List<Long> ids = new ArrayList<>();
        for (FeedbackBean bean : found.getResults()) {
            ids.add(bean.getId());
        }
        return ids;
    }

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void searchGivenReceivedSharedAndNotes() throws Exception {
        // The real endpoint, called over HTTP without a licence, must answer 400 with the plain
        // licence message as its whole body.
        Http.Answer refused = Http.get("/rest/lantetia-upraise/1.0/feedback/given", "alice");
        assertEquals(400, refused.status);
        assertEquals(TestHost.text("upraise.plugin.license.invalid"), refused.body);

        // Alice gave both fixture feedbacks, but the given search counts only the shared one and
        // not the note.
        SearchResultsBean<FeedbackBean> given = search("alice", "feedbacks-given", null, null, null, null);
        assertEquals(1, given.getTotal());
        FeedbackBean bean = given.getResults().get(0);
        assertEquals(shared.getID(), bean.getId());
        assertEquals(shared.getMessage(), bean.getMessage());
        assertEquals("Alice Archer", bean.getCreator().getDisplayName());
        assertEquals("Bob Baker", bean.getReceiver().getDisplayName());
        // Mode 3 is reported as shared with selected users or groups, with carol and bob as the
        // two sharing users.
        assertEquals(TestHost.text("upraise.shared.with.selected.users.groups"),
                bean.getSharing().getType());
        assertEquals(2, bean.getSharing().getUsers().size());
        assertEquals(Long.valueOf(label), bean.getLabels().get(0).getId());
        // what the resource hands to the REST provider serialises to JSON
        assertTrue(new ObjectMapper().writeValueAsString(given).contains(shared.getMessage()));

        // Each remaining mode finds exactly one fixture feedback: the note in alice's not-shared
        // view, and the shared feedback for bob as its receiver and for carol as a sharing user.
        assertEquals(Arrays.asList(note.getID()), ids(search("alice", "feedbacks-not-shared", null, null, null, null)));
        assertEquals(Arrays.asList(shared.getID()), ids(search("bob", "feedbacks-received", null, null, null, null)));
        assertEquals(Arrays.asList(shared.getID()), ids(search("carol", "feedbacks-shared", null, null, null, null)));
    }

    @Test
    public void searchFilters() throws Exception {
        // Dates are printed in UTC in the dd/MMM/yyyy form that buildFilter receives; tomorrow is
        // one day after now, so it lies after the fixture's creation.
        String today = DateTimeFormat.forPattern("dd/MMM/yyyy").withZoneUTC().print(new DateTime());
        String tomorrow = DateTimeFormat.forPattern("dd/MMM/yyyy").withZoneUTC().print(new DateTime().plusDays(1));
        String tag = String.valueOf(shared.getFeedbackTag().getId());
        // With every filter matching at once (creator alice, the feedback's own tag, from and to
        // today), the feedback is still found.
        assertEquals(Arrays.asList(shared.getID()), ids(search("bob", "feedbacks-received", "alice", tag, today, today)));
        // Each of the next three searches changes one filter so that it excludes the feedback:
        // another creator, a start date of tomorrow, or a tag id 100000 above the real one.
        assertEquals(0, search("bob", "feedbacks-received", "carol", null, null, null).getTotal());
        assertEquals(0, search("bob", "feedbacks-received", null, null, tomorrow, null).getTotal());
        assertEquals(0, search("bob", "feedbacks-received", null, String.valueOf(Long.valueOf(tag) + 100000), null, null).getTotal());
        // A tag value of -2 together with a to date of today still returns the shared feedback.
        assertEquals(Arrays.asList(shared.getID()), ids(search("bob", "feedbacks-received", null, "-2", null, today)));
    }
}
