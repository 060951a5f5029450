/*
 * Drives the label commands of URLabelAction over HTTP as signed-in users, and runs the
 * label-deletion mail job directly. Labels are created through LabelService under a nanoTime word,
 * so names from earlier runs never match. Type 2 labels are objective labels and type 1 labels are
 * team levels. The mail test switches notifications on, creates an objective and then a feedback
 * that carry the label, and runs the job with type 2 and then type 3. After each run it reads the
 * mails written since a timestamp, filtered by subject and recipient. Every test ends signed out.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestData;
import com.lantetia.upraise.testsupport.TestHost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Not licence-gated: label lookups through HTTP, and the mails the label-deletion job sends to the owners of the
 * objectives and the givers of the feedback that carried a deleted label.
 */
public class LabelsTest {

    /**
     * The command prefix; each request appends the command name, ".jspa" and its query string.
     */
    private static final String LABELS = "/secure/upraise/common/URLabelAction!";

    /**
     * Signs out after every test, so no session carries into the next one.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    private static Label label(String name, int type) {
        // A null id lets the service assign one; the returned label carries the id the lookups
        // below use.
        return TestHost.component(LabelService.class).createLabel(new Label(null, name, type));
    }

    @Test
    public void labelsAreSuggestedAndFound() throws Exception {
        TestHost.signIn("alice", false);
        TestHost.signIn("admin", true);
        // A fresh word per run keeps both the suggestions and the exact-name checks free of labels
        // left by earlier runs.
        String word = "lbl" + System.nanoTime();
        Label growth = label(word + " growth", 2);
        label(word + " level", 1);

        // For type 2 with suggestNew, the existing "growth" label comes first; the type 1 "level"
        // label is left out. Next comes an offer to create the query itself, whose id is the query
        // word and whose name is the word plus the localized suffix, giving two entries.
        JSONArray suggested = new JSONArray(Http.get(LABELS + "SuggestObjectiveLabels.jspa?query=" + word
                + "&maxResults=10&type=2&suggestNew=true", "alice").body);
        assertEquals(2, suggested.length());
        assertEquals(growth.getName(), suggested.getJSONObject(0).getString("name"));
        assertEquals(word, suggested.getJSONObject(1).getString("id"));
        assertEquals(word + " " + text("upraise.new.objectiveLabel.suffix"), suggested.getJSONObject(1).getString("name"));

        // the exact name is not offered again as new
        String exact = Http.get(LABELS + "SuggestObjectiveLabels.jspa?query=" + (word + " growth").replace(' ', '+')
                + "&maxResults=10&type=2&suggestNew=true", "alice").body;
        assertEquals(1, new JSONArray(exact).length());

        // a new team level is offered only to who may edit any team
        String levels = LABELS + "SuggestObjectiveLabels.jspa?query=" + word + "x&maxResults=10&type=1&suggestNew=true";
        assertEquals("[]", Http.get(levels, "alice").body);
        assertEquals(word + "x " + text("upraise.new.team.level.suffix"),
                new JSONArray(Http.get(levels, "admin").body).getJSONObject(0).getString("name"));

        // Looking up "GROWTH" finds the label named "growth", so name lookup ignores case; an
        // unknown name answers an empty body rather than JSON.
        JSONObject byName = new JSONObject(Http.get(LABELS + "FindByLabelname.jspa?key=" + (word + " GROWTH").replace(' ', '+'),
                "alice").body);
        assertEquals(growth.getId().longValue(), byName.getLong("id"));
        JSONObject byId = new JSONObject(Http.get(LABELS + "FindById.jspa?id=" + growth.getId(), "alice").body);
        assertEquals(growth.getName(), byId.getString("name"));
        assertEquals("", Http.get(LABELS + "FindByLabelname.jspa?key=" + word + "none", "alice").body);
    }

    /** The job with the parameters the schedule manager gives a DELETE_LABEL_EMAILS_JOB, run by the scheduler. */
    private static void runDeleteLabelJob(int type, String label, Long... ids) throws Exception {
        Map<String, Serializable> parameters = new HashMap<String, Serializable>();
        parameters.put("upraiseJobId", 0);
        parameters.put("loggedInUser", "admin");
        parameters.put("idList", new ArrayList<Long>(Arrays.asList(ids)));
        parameters.put("label", label);
        // Type 2 makes the job treat the ids as objectives and type 3 as feedback, as the two
        // calls below use it.
        parameters.put("type", type);
        TestHost.runJob(UpraisePluginJobRunner.DELETE_LABEL_EMAILS_JOB, parameters);
    }

    @Test
    public void deletedLabelIsMailedToOwnersAndGivers() throws Exception {
        // Snapshots the three settings that decide whether these mails go out; they are restored
        // in finally.
        Map<String, String> saved = saveSettings("OBJECTIVE_NOTIFICATIONS", "FEEDBACK_NOTIFICATIONS", "IS_LIMITED_ROLLOUT");
        TestHost.signIn("alice", false);
        User bob = TestHost.signIn("bob", false);
        TestHost.signIn("admin", true);
        try {
            settings().put("OBJECTIVE_NOTIFICATIONS", "true");
            settings().put("FEEDBACK_NOTIFICATIONS", "true");
            // With limited rollout off, no recipient is dropped for lacking access.
            settings().put("IS_LIMITED_ROLLOUT", "false");
            String name = "Gone " + System.nanoTime();

            Objective objective = new Objective(null, TestData.cycle("Labels"), "about " + name, "Objective " + name, "alice",
                    "alice", "alice", 1, 0, 0d, null, null, null, TestData.day(20), TestData.day(-10), 3);
            // The objective carries a type 2 label whose name is the same string the job is given
            // below.
            objective.setLabels(new ArrayList<>(Arrays.asList(label(name, 2))));
            objective = TestData.create(objective);

            // Taken just before the job runs, so mails from earlier tests cannot match.
            long since = System.currentTimeMillis();
            runDeleteLabelJob(2, name, objective.getID());
            // The subject is the localized template filled with the deleter's display name, the
            // entity kind and the label name; alice, the objective's owner, must get exactly one
            // mail.
            List<String> mails = mails(since, "subject: " + text("upraise.label.delete.subject", "Ada Admin", "objective", name)
                    + "\n", "to: alice@example.com\n");
            assertEquals(1, mails.size());
            assertTrue(mails.get(0), mails.get(0).contains(">Objective " + name + "</a></li>"));

            FeedbackTag tag = new FeedbackTag();
            // Only the id of the first tag from findAll(1L) is set; the tag stays an otherwise
            // empty object.
            tag.setId(TestHost.component(FeedbackTagService.class).findAll(1L).get(0).getId());
            Feedback feedback = new Feedback(0L, "Well done " + name, tag, "bob", new ArrayList<>(Arrays.asList("alice")), null,
                    null, 2, null, null, null);
            // Empty lists rather than nulls for the sharings and labels of the new feedback.
            feedback.setFeedbackSharings(new ArrayList<>());
            feedback.setFeedbackTeamSharings(new ArrayList<>());
            feedback.setLabels(new ArrayList<>());
            feedback.setCreatorId(bob.getId());
            feedback = TestHost.component(FeedbackService.class).createFeedback(feedback);
            // Reset here so the objective mail sent above is not counted again.
            since = System.currentTimeMillis();
            runDeleteLabelJob(3, name, feedback.getID());
            mails = mails(since, "subject: " + text("upraise.label.delete.subject", "Ada Admin", "feedback", name) + "\n",
                    "to: bob@example.com\n");
            assertEquals(1, mails.size());
            // The giver bob is mailed, and the list item names the receiver's display name and the
            // feedback text.
            assertTrue(mails.get(0), mails.get(0).contains(", to Alice Archer: Well done " + name + "</li>"));
        } finally {
            restoreSettings(saved);
        }
    }
}
