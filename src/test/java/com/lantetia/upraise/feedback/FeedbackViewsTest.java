/*
 * Checks what each viewer sees in four views: the insight table, the Excel export, the feedback
 * page counts and the feedback linked to an issue. Insight and export are called over real HTTP.
 * For the gated page and the linked feedback, the test calls the service search, the helper
 * enrichment and the template rendering that the actions run after their licence check. Each test
 * puts a fresh label on its feedback, and the insight and export queries filter on that label and
 * on receiver bob, so the counts only reflect that test's feedback. The linked-feedback test
 * changes a host setting and restores it in a finally block.
 */
package com.lantetia.upraise.feedback;

import static com.lantetia.upraise.feedback.FeedbackTestSupport.draft;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.feedbacks;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.label;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.none;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.helpers.feedback.FeedbackHelper;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.services.tx.cf.FeedbackRequestService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.IssueFeedbacks;
import com.atlassian.jira.issue.IssueManager;

import host.HostSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Test;

/**
 * Feedback views, insight and export: InsightViewDetails and ExportFeedback (not gated) through HTTP; the
 * gated feedback page and linked feedback behind their check, through the components they call after it.
 */
public class FeedbackViewsTest {

    /**
     * Prefix of the dashboard action; the command name and .jspa follow the exclamation mark.
     */
    private static final String DASHBOARD = "/secure/upraise/cf/URDashboardAction!";

    /**
     * Gives feedback with the test's label and no user or team sharing, so sharedWith alone
     * decides who may see it (1 or 2 in these tests).
     */
    private static Feedback give(String creator, int sharedWith, Label label, String receiver) {
        Feedback feedback = draft(creator, unique("Solid work"), sharedWith, none(), none(), receiver);
        feedback.getLabels().add(label);
        return feedbacks().createFeedback(feedback);
    }

    /** The manager, feedback, external and note counts of the user's row of the insight table in the answer's html. */
    private static String counts(Http.Answer answer, String user) throws Exception {
        // The insight answer is JSON whose html field holds the table markup.
        String html = answer.json().get("html").getTextValue();
        // DOTALL lets the lazy .*? span line breaks inside a row, and the match stops at that
        // row's first closing tr tag.
        Matcher row = Pattern.compile("<tr data-username=\"" + user + "\">(.*?)</tr>", Pattern.DOTALL).matcher(html);
        assertTrue(html, row.find());
        // Only cells that hold nothing but a number, with optional whitespace around it, are
        // collected.
        Matcher cell = Pattern.compile("<td>\\s*(\\d+)\\s*</td>").matcher(row.group(1));
        List<String> cells = new ArrayList<>();
        while (cell.find()) {
            cells.add(cell.group(1));
        }
        // The last four numeric cells are the counts; e.g. the cells 3 0 2 0 1 give "0 2 0 1". A
        // row with fewer than four numeric cells makes subList throw.
        return String.join(" ", cells.subList(cells.size() - 4, cells.size()));
    }

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void insightAndExportShowTheFeedbackEachViewerMaySee() throws Exception {
        FeedbackTestSupport.signIn("alice");
        Label label = label("insight");
        // Bob receives three feedbacks: alice's and carol's with sharedWith 1, and alice's note
        // with sharedWith 2.
        Feedback shared = give("alice", 1, label, "bob");
        give("carol", 1, label, "bob");
        Feedback note = give("alice", 2, label, "bob");
        String query = "receiver=bob&labels=" + label.getId();

        Http.Answer insight = Http.get(DASHBOARD + "InsightViewDetails.jspa?" + query, "alice");
        assertEquals(insight.body, 200, insight.status);
        // The receiver filter leaves exactly one receiver in the JSON answer.
        assertTrue(insight.body, insight.body.contains("\"totalReceivers\":1"));
        // Seen by alice, bob's row shows 0 manager, 2 feedback (alice's and carol's), 0 external
        // and 1 note, her own.
        assertEquals("0 2 0 1", counts(insight, "bob"));
        // carol does not see alice's note
        Http.Answer asCarol = Http.get(DASHBOARD + "InsightViewDetails.jspa?" + query, "carol");
        // Seen by carol, the two shared feedbacks still count, but alice's note does not, so the
        // note count falls to 0.
        assertEquals("0 2 0 0", counts(asCarol, "bob"));

        // A raw connection is used so that the binary workbook can be read; the request
        // authenticates as alice through HTTP Basic.
        HttpURLConnection export = (HttpURLConnection) new URL(HostSettings.baseUrl() + DASHBOARD
                + "ExportFeedback.jspa?" + query).openConnection();
        export.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, export.getResponseCode());
        // The export is an old-format Excel workbook, read here with POI's HSSFWorkbook.
        assertEquals("application/vnd.ms-excel", export.getContentType());
        Map<String, String> typeByMessage = new HashMap<>();
        try (InputStream in = export.getInputStream(); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 is the header, with the message heading in column 2; data rows start at 1,
            // with the type in column 0 and the receiver in column 4.
            assertEquals(TestHost.text("upraise.feedback.message"), sheet.getRow(0).getCell(2).getStringCellValue());
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                // Rows are keyed by message, so they can be checked in any order; the messages are
                // unique, so each row adds one entry.
                typeByMessage.put(row.getCell(2).getStringCellValue(), row.getCell(0).getStringCellValue());
                assertEquals("Bob Baker", row.getCell(4).getStringCellValue());
            }
        }
        // Alice's export holds all three feedbacks; her shared one is typed as from others and her
        // note as notes.
        assertEquals(3, typeByMessage.size());
        assertEquals(TestHost.text("upraise.feedbacks.from.others"), typeByMessage.get(shared.getMessage()));
        assertEquals(TestHost.text("upraise.feedbacks.notes"), typeByMessage.get(note.getMessage()));
    }

    @Test
    public void feedbackPageAndLinkedFeedbackBehindTheirCheck() throws Exception {
        // Without a licence, the feedback page redirects to the licence servlet.
        Http.Answer refused = Http.get(DASHBOARD + "Feedbacks.jspa", "alice");
        assertEquals(302, refused.status);
        assertTrue(refused.location, refused.location.endsWith("/plugins/servlet/lantetia-upraise-license"));

        // Feedbacks: the counts of the feedback page, for the giver and the receiver
        FeedbackTestSupport.signIn("bob");
        // The statistics are taken for the signed-in user, so bob and alice each sign in before
        // their counts are read.
        Map<String, Integer> bobBefore = feedbacks().getContinuousFeedbackStatistics();
        FeedbackTestSupport.signIn("alice");
        Map<String, Integer> aliceBefore = feedbacks().getContinuousFeedbackStatistics();
        Label label = label("insight");
        give("alice", 1, label, "bob");
        give("alice", 2, label, "bob");
        Map<String, Integer> aliceAfter = feedbacks().getContinuousFeedbackStatistics();
        // Alice's given count and her note count each rise by one, while bob gains one received
        // feedback and his own note count stays the same.
        assertEquals(aliceBefore.get("feedbacksGivenCount") + 1, (int) aliceAfter.get("feedbacksGivenCount"));
        assertEquals(aliceBefore.get("personalNotesCount") + 1, (int) aliceAfter.get("personalNotesCount"));
        FeedbackTestSupport.signIn("bob");
        Map<String, Integer> bobAfter = feedbacks().getContinuousFeedbackStatistics();
        assertEquals(bobBefore.get("feedbacksReceivedCount") + 1, (int) bobAfter.get("feedbacksReceivedCount"));
        assertEquals(bobBefore.get("personalNotesCount"), bobAfter.get("personalNotesCount"));

        // LinkedFeedbacks?resourceType=ISSUE&resourceId=DEMO-2: feedback and requests about the issue
        FeedbackTestSupport.signIn("alice");
        // setSettings returns the former values, and the finally block restores them, so later
        // tests see the host's own setting again.
        Map<String, String> formerDefault = TestHost.setSettings("default_cf_enabled", "true");
        try {
            // The test first asserts that DEMO-2's project is not listed under
            // cf_enabled_exceptions.
            long project = TestHost.component(IssueManager.class).getIssueObject("DEMO-2").getProjectObject().getId();
            assertFalse(TestHost.component(ContinuousFeedbackConfigService.class)
                    .isProjectRestricted(project, "cf_enabled_exceptions"));
            Feedback draft = draft("alice", unique("Nice sign-in page"), 1, none(), none(), "bob");
            // Resource id and type link the feedback to the issue; the request gets the same link
            // through its constructor.
            draft.setResourceId("DEMO-2");
            draft.setResourceType("ISSUE");
            Feedback onIssue = feedbacks().createFeedback(draft);
            FeedbackRequest request = new FeedbackRequest(unique("Thoughts on the sign-in page?"), "alice", "bob", "DEMO-2",
                    "ISSUE");
            // The request asks bob for feedback about alice herself.
            request.setFeedbackFor("alice");
            request = TestHost.component(FeedbackRequestService.class).createFeedbackRequest(request);

            String asAlice = linkedFeedbacks("alice", "DEMO-2");
            assertTrue(asAlice, asAlice.contains(onIssue.getMessage()));
            // The issue's key and summary must appear next to the feedback.
            assertTrue(asAlice, asAlice.contains("DEMO-2 Sign-in page"));
            assertTrue(asAlice, asAlice.contains("data-feedback-request-id=\"" + request.getID() + "\""));
            // carol sees the feedback shared with all, not alice's request to bob
            String asCarol = linkedFeedbacks("carol", "DEMO-2");
            assertTrue(asCarol, asCarol.contains(onIssue.getMessage()));
            assertFalse(asCarol, asCarol.contains("data-feedback-request-id=\"" + request.getID() + "\""));
        } finally {
            TestHost.restoreSettings(formerDefault);
        }
    }

    /** What URDashboardAction!LinkedFeedbacks does after its licence check, for an issue. */
    private static String linkedFeedbacks(String jiraUser, String issueKey) throws Exception {
        // The viewer signs in without HR admin rights, so the searches see what that plain user
        // may see.
        TestHost.signIn(jiraUser, false);
        FeedbackHelper helper = TestHost.component(FeedbackHelper.class);
        // Searches in linked-feedbacks mode, scoped to the issue key, with the most recently
        // modified first; the resource type is set separately.
        FeedbackSearchFilter filter = new FeedbackSearchFilter("linked-feedbacks", true, "MODIFIED", "DESC", null, null, issueKey,
                null, null, null, null);
        filter.setResourceType("ISSUE");
        FeedbackSearchResults found = feedbacks().searchFeedback(filter);
        helper.setFeedbackUserDetails(true, true, found.getFeedbacks());
        helper.setTaggedFeedbackMessages(true, true, found.getFeedbacks());
        helper.setResourceObject(found.getFeedbacks());
        // The same filter is reused for the requests by switching searchBy, so the issue and type
        // scoping carry over.
        filter.setSearchBy("feedbacks-requests");
        FeedbackSearchResults requests = feedbacks().searchFeedback(filter);
        // The request details are added only when requests were found.
        if (!requests.getFeedbackRequests().isEmpty()) {
            helper.setFeedbackRequestUserDetails(true, true, requests.getFeedbackRequests());
            helper.setTaggedFeedbackRequestMessages(true, true, requests.getFeedbackRequests());
            helper.setRequestResourceObject(requests.getFeedbackRequests());
        }
        Map<String, Object> context = new HashMap<>();
        // IssueFeedbacks carries the feedback list and the whole request result; the template also
        // gets the viewer and the feedbacks-shared mode.
        context.put("results", new IssueFeedbacks(null, found.getFeedbacks(), requests));
        context.put("userId", jiraUser);
        context.put("searchBy", "feedbacks-shared");
        context.put("resourceType", "ISSUE");
        return TestHost.render("/templates/upraise/common/linked_feedbacks.vm", context);
    }
}
