/*
 * Checks the feedback panel on the issue view in two ways. One test changes the stored settings
 * for the panel's default state and its project exceptions, fetches issue pages over HTTP and
 * looks for the panel's id in the markup, restoring the former settings in a finally block. The
 * other stores a feedback, a feedback request and a linked objective on DEMO-7, and gathers the
 * same data the panel's context provider reads after its licence check. It then renders the panel
 * template with that data and expects each item's text in the output.
 */
package com.lantetia.upraise.feedback;

import static com.lantetia.upraise.feedback.FeedbackTestSupport.draft;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.feedbacks;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.none;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.ProjectRestrictionConfig;
import com.lantetia.upraise.services.tx.cf.FeedbackRequestService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestData;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.IssueFeedbacks;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The feedback panel on the issue view (/browse/KEY): its condition (not gated) through the host's issue page;
 * its context provider is behind the licence check, so the panel shows the plugin's refusal, and what the provider
 * gathers after the check is taken from the components it calls.
 */
public class IssuePanelTest {

    /**
     * Marker searched for in an issue page to tell whether the panel was rendered there.
     */
    private static final String PANEL = "id=\"upraise-issue-panel\"";
    /**
     * Setting key for whether the panel shows by default.
     */
    private static final String DEFAULT = "default_issue_panel_enabled";
    /**
     * Setting key listing the projects where the panel does the opposite of the default.
     */
    private static final String EXCEPTIONS = "issue_panel_enabled_exceptions";

    /**
     * Looked up from the test host on each call rather than kept in a field.
     */
    private static ContinuousFeedbackConfigService config() {
        return TestHost.component(ContinuousFeedbackConfigService.class);
    }

    /**
     * Builds a project reference holding only the id, found through that project's issue KEY-1, so
     * such an issue must exist in the host.
     */
    private static ProjectRestrictionConfig project(String key) {
        ProjectRestrictionConfig project = new ProjectRestrictionConfig();
        project.setId(TestHost.component(IssueManager.class).getIssueObject(key + "-1").getProjectObject().getId());
        return project;
    }

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void panelFollowsTheProjectSettingsAndShowsTheRefusal() throws Exception {
        // setSettings returns the earlier values for the finally block to restore. The exceptions
        // are passed null so the test starts with no project named.
        Map<String, String> former = TestHost.setSettings(DEFAULT, "false", EXCEPTIONS, null);
        try {
            // off by default: shown only in the projects named as exceptions
            assertFalse(Http.get("/browse/DEMO-7", "alice").body.contains(PANEL));
            // With the default off, naming DEMO as an exception turns the panel on for DEMO
            // issues.
            config().addProject(project("DEMO"), EXCEPTIONS);
            Http.Answer page = Http.get("/browse/DEMO-7", "alice");
            assertEquals(200, page.status);
            assertTrue(page.body, page.body.contains(PANEL));
            // The panel is present but shows the licence refusal, because its context provider
            // stops at the licence check.
            assertTrue(page.body, page.body.contains(
                    TestHost.text("upraise.plugin.license.invalid")));
            // OPS is not named as an exception, so the panel stays hidden there even for admin.
            assertFalse(Http.get("/browse/OPS-1", "admin").body.contains(PANEL));

            // on by default: hidden in the projects named as exceptions
            TestHost.setSettings(DEFAULT, "true");
            // With the default now on, DEMO is still named, so its panel is hidden while OPS now
            // shows it.
            assertFalse(Http.get("/browse/DEMO-7", "alice").body.contains(PANEL));
            assertTrue(Http.get("/browse/OPS-1", "admin").body.contains(PANEL));
            // Removing DEMO from the exceptions puts it back under the default, so its panel shows
            // again.
            config().removeProject(project("DEMO"), EXCEPTIONS);
            assertTrue(Http.get("/browse/DEMO-7", "alice").body.contains(PANEL));
        } finally {
            // Puts back the settings captured at the start even when an assertion failed, so later
            // tests see the former panel configuration.
            TestHost.restoreSettings(former);
        }
    }

    @Test
    public void panelListsTheIssuesFeedbackRequestsAndObjectivesBehindTheCheck() throws Exception {
        // The panel data is gathered for alice; the @After method signs her out again.
        FeedbackTestSupport.signIn("alice");
        Issue issue = TestHost.component(IssueManager.class).getIssueObject("DEMO-7");
        // The total is read before anything is added, so the later check expects exactly one more
        // whatever earlier tests left on DEMO-7.
        long before = feedbacks().getIssueFeedbackSummary(null, "alice", "DEMO-7").getTotal();

        Feedback draft = draft("alice", unique("Tidy reset flow"), 1, none(), none(), "carol");
        // Resource id and type tie the feedback to the issue; the issue summary and the
        // linked-feedbacks search below find it through them.
        draft.setResourceId("DEMO-7");
        draft.setResourceType("ISSUE");
        Feedback onIssue = feedbacks().createFeedback(draft);
        // The request is made for DEMO-7 as an ISSUE resource, like the feedback above, so the
        // request list gathered for the issue should hold it.
        FeedbackRequest request = new FeedbackRequest(unique("Review the reset flow?"), "alice", "carol", "DEMO-7", "ISSUE");
        request.setFeedbackFor("alice");
        TestHost.component(FeedbackRequestService.class).createFeedbackRequest(request);
        Objective objective = objectiveLinkedTo(issue);

        // what ViewIssueContextProvider gathers after its check
        assertEquals(before + 1, feedbacks().getIssueFeedbackSummary(null, "alice", "DEMO-7").getTotal());
        // The linked-feedbacks search, given DEMO-7 and resource type ISSUE, is sorted by
        // modification time, newest first. The same filter is handed to the request service for
        // the issue's requests.
        FeedbackSearchFilter filter = new FeedbackSearchFilter("linked-feedbacks", true, "MODIFIED", "DESC", null, null,
                "DEMO-7", null, null, null, null);
        filter.setResourceType("ISSUE");
        FeedbackSearchResults found = feedbacks().searchFeedback(filter);
        FeedbackSearchResults requests = TestHost.component(FeedbackRequestService.class)
                .getFeedbackRequests(null, "alice", filter);
        // Objective links of link type 1 whose linked id is the issue's numeric id, matching the
        // link made by objectiveLinkedTo.
        List<ObjectiveLink> objectiveLinks = TestHost.component(ObjectiveService.class)
                .findObjectiveLinksByLinkedId(issue.getId(), 1);

        // The keys are the variables the view template is rendered with. KR links are an empty
        // list, and both the OKR and feedback flags are set on.
        Map<String, Object> context = new HashMap<>();
        context.put("results", new IssueFeedbacks(null, found.getFeedbacks(), requests));
        context.put("issueFeedbackSummary", feedbacks().getIssueFeedbackSummary(null, "alice", "DEMO-7"));
        context.put("objectiveLinks", objectiveLinks);
        context.put("krLinks", new ArrayList<>());
        context.put("okrsEnabled", true);
        context.put("feedbacksEnabled", true);
        String html = TestHost.render("/templates/upraise/views/issuepanel/view.vm", context);
        // Each item's own text must appear in the rendered html, which shows that all three lists
        // reached the panel.
        assertTrue(html, html.contains(onIssue.getMessage()));
        assertTrue(html, html.contains(request.getMessage()));
        assertTrue(html, html.contains(objective.getTitle()));
    }

    /** An objective of a new cycle linked to the issue (link type 1), as the objective page links issues. */
    private static Objective objectiveLinkedTo(Issue issue) {
        // Made unique so the rendered html can be searched for this objective's title alone.
        String title = unique("Smooth password reset ");
        Objective objective = TestData.create(new Objective(null, TestData.cycle("Panel"), "about " + title, title, "alice",
                "alice", "alice", 1, 0, 0d, null, null, null, TestData.day(20), TestData.day(-10), 3));
        ObjectiveService objectives = TestHost.component(ObjectiveService.class);
        // The link joins the stored objective to the issue's numeric id with link type 1, the type
        // the panel's lookup asks for.
        ObjectiveLink link = new ObjectiveLink(null, "alice", null, "alice", null, null, 1, objective.getID(), issue.getId(),
                null, null);
        // A weightage of 5 is set on the link before it is stored under the objective's id.
        link.setWeightage(5);
        objectives.createObjectiveLink(link, objective.getID());
        return objective;
    }
}
