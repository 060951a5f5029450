/*
 * Tests the feedback dashboard gadgets against a running host. Ungated REST entries are called
 * over HTTP and their JSON is checked. Gated entries are first shown to refuse on a host without a
 * licence, then the work they do after that check is repeated through the same services and
 * Velocity templates. Each case reads a baseline count, creates one feedback through
 * FeedbackService, and asserts an increase of exactly one, so data left by earlier runs does not
 * change the outcome. The @Before method signs users in and the @After method signs them out
 * around each case.
 */
package com.lantetia.upraise.dashboard;

import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.render;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.helpers.feedback.FeedbackHelper;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.FeedbackTagSummary;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The feedback gadgets (DashboardRestService /gadgets/...): the two ungated entries (validate-settings,
 * insight-view-feedbacks-activity) through HTTP; the gated ones through what they call after the licence check.
 */
public class FeedbackGadgetsTest {

    /**
     * Base path of the gadget REST resource; each request appends an entry name and its query
     * string.
     */
    private static final String GADGETS = "/rest/lantetia-upraise/1.0/gadgets/";

    /**
     * The admin returned by the second sign-in; used as the feedback creator and as the logged-in
     * user in rendered templates.
     */
    private User admin;

    @Before
    public void signIn() throws Exception {
        // alice is signed in before the admin, and only the admin's User is kept.
        TestHost.signIn("alice", false);
        admin = TestHost.signIn(USER, true);
    }

    @After
    public void signOut() {
        // Runs after every case, whether it passed or failed, so no sign-in carries into the next
        // case.
        TestHost.signOut();
    }

    @Test
    public void feedbackGadgets() throws Exception {
        // tag() takes the first stored tag, so this case needs at least one tag to exist.
        FeedbackTag tag = tag();
        String insight = GADGETS + "insight-view-feedbacks-activity?userName=alice&feedbackTag=" + tag.getId();
        // Baselines are read before any feedback is created: once as USER in the plugin's time
        // zone and once as alice in America/New_York. thisMonth also asserts that the chart's last
        // label is the current month in that zone.
        int before = thisMonth(new JSONObject(Http.get(insight, USER).body), DateFormatter.getTimeZone());
        int aliceBefore = thisMonth(new JSONObject(Http.get(insight, "alice").body), "America/New_York");

        // One feedback from the admin to alice with the tag; the chart checks below expect exactly
        // this one to be added.
        Feedback given = feedback(unique("Great demo "), tag);

        // ungated, through HTTP: the gadget's settings are checked, and alice's insight chart counts the new feedback
        Http.Answer valid = Http.get(GADGETS + "validate-settings?pageSize=20", USER);
        assertEquals(200, valid.status);
        // A valid page size answers with the localized no-errors message under "value" rather than
        // an errors array.
        assertEquals(text("upraise.feedback.no.input.validation.errors.found"), new JSONObject(valid.body).getString("value"));
        Http.Answer chart = Http.get(insight, USER);
        assertEquals(200, chart.status);
        JSONObject json = new JSONObject(chart.body);
        // The new feedback is counted once in the current month's bucket of the tag's series.
        assertEquals(before + 1, thisMonth(json, DateFormatter.getTimeZone()));
        assertTrue(json.getBoolean("dataAvailable"));
        // alice, west of UTC, gets her own months up to the current one
        assertEquals(aliceBefore + 1, thisMonth(new JSONObject(Http.get(insight, "alice").body), "America/New_York"));
        // with a second tag that has no feedback, the chart still has data
        FeedbackTagService tags = TestHost.component(FeedbackTagService.class);
        // A throwaway tag that has no feedback, made with a unique label so repeated runs do not
        // clash; it is removed in the finally block.
        FeedbackTag empty = tags.createTag(new FeedbackTag(null, unique("Unused "), "no feedback", 99, "#000000"));
        try {
            // The URL already holds a feedbackTag parameter, so this request sends both tags.
            // dataAvailable stays true because the first tag now has feedback.
            assertTrue(new JSONObject(Http.get(insight + "&feedbackTag=" + empty.getId(), USER).body).getBoolean("dataAvailable"));
        } finally {
            // The tag is deleted even when the assertion fails, so later runs and other cases do
            // not see it.
            tags.deleteTag(empty.getId());
        }

        // gated: the entry refuses; behind its check the gadget lists the feedback given
        Http.Answer search = Http.get(GADGETS + "search-feedbacks?searchBy=feedbacks-given", USER);
        // Without a licence, the gated entry answers 400 with the licence-invalid text, not the
        // feedback list.
        assertEquals(400, search.status);
        assertTrue(search.body, search.body.contains(text("upraise.plugin.license.invalid")));
        // Repeats what search-feedbacks renders after its check, for the given-feedback list.
        String html = searchFeedbacks("feedbacks-given");
        // The template puts each message in its own div and prefixes the tag text with "Tag: ", so
        // the match depends on that exact markup.
        assertTrue(html, html.contains("<div>" + given.getMessage() + "</div>"));
        assertTrue(html, html.contains("Tag: " + tag.getText()));
    }

    @Test
    public void validateSettingsRejectsBadPageSizes() throws Exception {
        // An empty value, a word and a decimal all fail as not-a-number; only whole numbers get
        // past this check.
        assertEquals("gadget.common.num.nan", error(""));
        assertEquals("gadget.common.num.nan", error("ten"));
        assertEquals("gadget.common.num.nan", error("1.5"));
        // A negative page size has its own error key.
        assertEquals("gadget.common.num.negative", error("-1"));
        // 51 is rejected as over the limit, and the error's first param names the limit.
        JSONObject over = new JSONObject(Http.get(GADGETS + "validate-settings?pageSize=51", USER).body).getJSONArray("errors").getJSONObject(0);
        assertEquals("gadget.common.num.overlimit", over.getString("error"));
        assertEquals("50", over.getJSONArray("params").getString(0));
        // The bounds are inclusive: 50 and 0 are both accepted, so the accepted range is 0 to 50.
        assertEquals(200, Http.get(GADGETS + "validate-settings?pageSize=50", USER).status);
        assertEquals(200, Http.get(GADGETS + "validate-settings?pageSize=0", USER).status);
    }

    @Test
    public void chartsAndStatisticsCountTheNewFeedback() throws Exception {
        FeedbackService feedbacks = TestHost.component(FeedbackService.class);
        FeedbackTag tag = tag();
        // Baselines: the tag's distribution total, this month's shared count from the trend, and
        // the statistics map.
        int tagTotal = tagTotal(tag);
        // Trend buckets are keyed by a month label in MMM-yyyy form; the same key is read before
        // and after.
        String month = DateFormatter.format(Calendar.getInstance(), "MMM-yyyy");
        // The bucket can be missing when the month has no shared feedback yet, so the baseline may
        // be null.
        Integer shared = feedbacks.getFeedbacksTrend(null, 6, 2).getSharedFeedbacksTotal().get(month);
        Map<String, Integer> stats = feedbacks.getContinuousFeedbackStatistics();

        feedback(unique("Thanks for the help "), tag);

        // feedbacks-distribution: the tag's total; feedbacks-activity: this month's shared feedback
        assertEquals(tagTotal + 1, tagTotal(tag));
        // A missing baseline counts as zero, so the first feedback of a month gives 1.
        assertEquals((shared == null ? 0 : shared) + 1, (int) feedbacks.getFeedbacksTrend(null, 6, 2).getSharedFeedbacksTotal().get(month));

        // get-continuous-feedback-stats: the given count in feedbacks_stats_gadget.vm
        Map<String, Integer> after = feedbacks.getContinuousFeedbackStatistics();
        // The statistics map must already hold feedbacksGivenCount, or unboxing the null baseline
        // throws.
        assertEquals(stats.get("feedbacksGivenCount") + 1, (int) after.get("feedbacksGivenCount"));
        // The parameters the stats entry passes to its template, with the constants map merged in
        // before results.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", USER);
        params.put("userName", "Administrator");
        params.put("upraiseGadget", false);
        params.putAll(Constants.getConstantsMap());
        params.put("results", after);
        String html = render("/templates/upraise/dashboard/feedbacks_stats_gadget.vm", params);
        // The rendered row must show the count taken after the new feedback.
        assertTrue(html, html.contains("<tr><th>Given</th><td>" + after.get("feedbacksGivenCount") + "</td></tr>"));
    }

    /* ---- the entries' work after their licence check ---- */

    /** DashboardRestService.searchFeedbacks, first page: cf/feedbacks_filter.vm and cf/gadget.vm. */
    private String searchFeedbacks(String searchBy) throws Exception {
        // searchBy is the only filter value given; all eleven other arguments are null.
        FeedbackSearchFilter filter = Util.buildFilter(searchBy, null, null, null, null, null, null, null, null, null, null, null);
        // A normal user's view of USER's own feedback rather than the super-admin view.
        filter.setSuperAdminView(false);
        filter.setLoggedInUser(USER);
        FeedbackSearchResults results = TestHost.component(FeedbackService.class).searchFeedback(filter);
        FeedbackHelper helper = TestHost.component(FeedbackHelper.class);
        // The helper fills user details, tagged messages and resource objects on the found
        // feedbacks before the templates read them, in the same order as the entry.
        helper.setFeedbackUserDetails(true, true, results.getFeedbacks());
        helper.setTaggedFeedbackMessages(true, true, results.getFeedbacks());
        helper.setResourceObject(results.getFeedbacks());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("results", results);
        params.put("userId", USER);
        params.put("searchBy", searchBy);
        params.put("loggedIn", admin);
        params.put("gadgetTitle", text("upraise.feedbacks.given"));
        // The sharing constants as the entry passes them: 1 for all, 2 for none, 3 for selected.
        params.put("SHARED_WITH_ALL", 1);
        params.put("SHARED_WITH_NONE", 2);
        params.put("SHARED_WITH_SELECTED", 3);
        params.put("constants", Constants.getConstantsMap());
        params.put("allTags", TestHost.component(FeedbackTagService.class).findAll(null));
        // The filter template and the gadget template are rendered with the same parameters and
        // joined, so the page's markup is the filter followed by the list.
        return render("/templates/upraise/cf/feedbacks_filter.vm", params) + render("/templates/upraise/cf/gadget.vm", params);
    }

    /** Feedback from admin to alice with the tag, shared with all. */
    private Feedback feedback(String message, FeedbackTag tag) {
        // The recipients list is wrapped in an ArrayList so it can be changed after creation,
        // which a plain Arrays.asList list could not.
        Feedback feedback = new Feedback(null, message, tag, USER, new ArrayList<String>(Arrays.asList("alice")), null, "INDEPENDENT", 1,
                null);
        // The creator is the admin's id, which makes the feedback count as given by USER in the
        // searches above.
        feedback.setCreatorId(admin.getId());
        // Returns the Feedback that createFeedback returns, so callers read the stored values.
        return TestHost.component(FeedbackService.class).createFeedback(feedback);
    }

    private static FeedbackTag tag() {
        // Throws IndexOutOfBoundsException when no tags exist.
        return TestHost.component(FeedbackTagService.class).findAll(null).get(0);
    }

    private static int tagTotal(FeedbackTag tag) {
        // Summaries are matched by label text, not by id.
        for (FeedbackTagSummary summary : TestHost.component(FeedbackService.class).getFeedbackTagSummary(null)) {
            if (tag.getText().equals(summary.getTagLabel())) {
                return summary.getTotal();
            }
        }
        // A tag that has no summary yet counts as 0, so a baseline for an unused tag starts at
        // zero.
        return 0;
    }

    /** This month's count, in the viewer's time zone, of the insight chart's first tag. */
    private static int thisMonth(JSONObject chart, String zone) throws Exception {
        // The last label must be the current month in the given zone, formatted in US English as a
        // three-letter month, a dash and a four-digit year. This proves the chart runs up to the
        // viewer's current month.
        JSONArray labels = chart.getJSONArray("labels");
        assertEquals(String.format(Locale.US, "%tb-%<tY", Calendar.getInstance(TimeZone.getTimeZone(zone))),
                labels.getString(labels.length() - 1));
        // The count is the last point of the first dataset, which the chart sends as a string.
        JSONArray data = chart.getJSONArray("datasets").getJSONObject(0).getJSONArray("data");
        return Integer.parseInt(data.getString(data.length() - 1));
    }

    private static String error(String pageSize) throws Exception {
        Http.Answer answer = Http.get(GADGETS + "validate-settings?pageSize=" + pageSize, USER);
        // Every rejected page size must answer 400; the first error's key is returned for the
        // caller to compare.
        assertEquals(400, answer.status);
        return new JSONObject(answer.body).getJSONArray("errors").getJSONObject(0).getString("error");
    }
}
