/*
 * Tests feedback tag administration over HTTP against the running host: create, rename, reorder,
 * toggle and delete. It also covers the refusals for a duplicate name, a blank name, a move
 * without a position, a non-manager and a tag in use. The tag helpers always call as admin and
 * assert a 200 before they read the JSON answer. Feedback labels are tested below the action's
 * licence redirect. LabelService creates a label, finds it by name and type regardless of case,
 * lists it for the settings template and deletes it, and the label is first removed from the
 * feedback that carried it. Names come from unique, so they do not clash with data from earlier
 * runs.
 */
package com.lantetia.upraise.feedback;

import static com.lantetia.upraise.feedback.FeedbackTestSupport.draft;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.feedbacks;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.none;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Test;

/**
 * Continuous-feedback settings: the tag REST resource (not gated) through HTTP in full; the feedback label
 * commands of URContinuousFeedbacksAction behind their check, through the components they call after it.
 */
public class FeedbackSettingsTest {

    /**
     * Base path of the tag resource; item calls append /{id}, and the move and disableEnableTag
     * calls add further path segments.
     */
    private static final String TAGS = "/rest/lantetia-upraise/1.0/tags";

    /** The ids of the tags in the order GET /tags lists them. */
    private static List<Long> tagOrder() throws Exception {
        // Passing the body as the assertion message shows the server's error text if the listing
        // fails.
        Http.Answer list = Http.get(TAGS, "admin");
        assertEquals(list.body, 200, list.status);
        List<Long> ids = new ArrayList<>();
        for (JsonNode tag : list.json()) {
            ids.add(tag.get("id").getLongValue());
        }
        return ids;
    }

    /**
     * Every created tag gets the colour #3366cc and a description; the rename check relies on that
     * colour surviving a PUT that sends no colour.
     */
    private static long createTag(String name) throws Exception {
        Http.Answer created = Http.json("POST", TAGS, "admin",
                "{\"text\":\"" + name + "\",\"colorCode\":\"#3366cc\",\"description\":\"a tag\"}");
        assertEquals(created.body, 200, created.status);
        // The echoed text must equal the name sent, which shows that the answer describes the
        // requested tag.
        assertEquals(name, created.json().get("text").getTextValue());
        return created.json().get("id").getLongValue();
    }

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void manageFeedbackTags() throws Exception {
        // Signing in as admin also makes sure all four plugin users exist before any REST call
        // names them.
        FeedbackTestSupport.signIn("admin");
        String name = unique("Teamwork");
        long id = createTag(name);
        // A new tag is listed last; tagOrder is fetched twice here, once for the size and once for
        // the element.
        assertEquals(Long.valueOf(id), tagOrder().get(tagOrder().size() - 1));

        // The PUT body carries only the id and the text with "!" appended; the colour from
        // creation must come back unchanged.
        Http.Answer renamed = Http.json("PUT", TAGS + "/" + id, "admin", "{\"id\":" + id + ",\"text\":\"" + name + "!\"}");
        assertEquals(renamed.body, 200, renamed.status);
        assertEquals(name + "!", renamed.json().get("text").getTextValue());
        assertEquals("#3366cc", renamed.json().get("colorCode").getTextValue());

        // the table's drag and drop: first, then after the tag that is now first
        assertEquals(200, Http.json("POST", TAGS + "/" + id + "/move", "admin", "{\"position\":\"First\"}").status);
        // After the move to First, the new tag is at index 0 and the tag that led before is pushed
        // to index 1.
        List<Long> order = tagOrder();
        assertEquals(Long.valueOf(id), order.get(0));
        // The former leader is kept so that the next move can put the tag after it, which swaps
        // the two back.
        long formerFirst = order.get(1);
        // The after value is the other tag's resource path with the /jira context in front, e.g.
        // /jira/rest/lantetia-upraise/1.0/tags/ followed by formerFirst.
        assertEquals(200, Http.json("POST", TAGS + "/" + id + "/move", "admin",
                "{\"after\":\"/jira" + TAGS + "/" + formerFirst + "\"}").status);
        assertEquals(Long.valueOf(formerFirst), tagOrder().get(0));
        assertEquals(Long.valueOf(id), tagOrder().get(1));

        // a state change, so a plain GET (a link or an image on another page) does not toggle it
        assertEquals(405, Http.get(TAGS + "/disableEnableTag/" + id, "admin").status);
        // Each POST answers the new enabled state as a bare boolean: the first toggle gives false,
        // and the second gives true again, leaving the tag enabled.
        Http.Answer disabled = Http.json("POST", TAGS + "/disableEnableTag/" + id, "admin", null);
        assertEquals("false", disabled.body);
        assertEquals("true", Http.json("POST", TAGS + "/disableEnableTag/" + id, "admin", null).body);

        // An unused tag can be deleted, and it then disappears from the listing.
        assertEquals(200, Http.json("DELETE", TAGS + "/" + id, "admin", null).status);
        assertFalse(tagOrder().contains(id));
    }

    @Test
    public void tagRulesAndRefusals() throws Exception {
        FeedbackTestSupport.signIn("admin");
        String name = unique("Ownership");
        long id = createTag(name);

        // Posting the same text again is refused with 400, and the field error comes under
        // errors.text.
        Http.Answer twice = Http.json("POST", TAGS, "admin", "{\"text\":\"" + name + "\",\"colorCode\":\"#000000\"}");
        assertEquals(400, twice.status);
        assertEquals(text("upraise.tag.label.exists"), twice.json().get("errors").get("text").getTextValue());
        // A name made only of a space counts as blank and gets the required-field message.
        Http.Answer blank = Http.json("POST", TAGS, "admin", "{\"text\":\" \",\"colorCode\":\"#000000\"}");
        assertEquals(400, blank.status);
        assertEquals(text("upraise.label.required.validation"), blank.json().get("errors").get("text").getTextValue());
        // A move whose body has neither position nor after is refused with 400.
        Http.Answer noPosition = Http.json("POST", TAGS + "/" + id + "/move", "admin", "{}");
        assertEquals(400, noPosition.status);

        // only a feedback manager may change tags: alice has the USER role
        Http.Answer notAllowed = Http.json("POST", TAGS, "alice", "{\"text\":\"" + unique("x") + "\",\"colorCode\":\"#000000\"}");
        // The refusal comes as 400, not 403, with the permission message under errors.access.
        assertEquals(400, notAllowed.status);
        assertEquals(text("upraise.cant.manage.feedback.settings.permission"),
                notAllowed.json().get("errors").get("access").getTextValue());

        // a tag that a feedback carries stays
        Feedback tagged = draft("admin", unique("Owned it"), 1, none(), none(), "bob");
        // The draft's tag carries only an id, so setting that id links the stored feedback to the
        // new tag.
        tagged.getFeedbackTag().setId(id);
        feedbacks().createFeedback(tagged);
        // Now that a feedback uses the tag, DELETE is refused, the message comes under
        // errors.errorMessages, and the tag stays listed.
        Http.Answer inUse = Http.json("DELETE", TAGS + "/" + id, "admin", null);
        assertEquals(400, inUse.status);
        assertEquals(text("upraise.cannot.delete.tag.in.use"), inUse.json().get("errors").get("errorMessages").getTextValue());
        assertTrue(tagOrder().contains(id));
    }

    @Test
    public void feedbackLabelsBehindTheCheck() throws Exception {
        // Without a licence, the label command redirects with 302 to the licence servlet instead
        // of running.
        Http.Answer refused = Http.postForm("/secure/upraise/admin/URContinuousFeedbacksAction!CreateLabel.jspa", "admin",
                "labelName=x");
        assertEquals(302, refused.status);
        assertTrue(refused.location, refused.location.endsWith("/plugins/servlet/lantetia-upraise-license"));

        // CreateLabel: a new feedback label (type 3); the same name again is found and refused
        FeedbackTestSupport.signIn("admin");
        LabelService labels = TestHost.component(LabelService.class);
        String name = unique("onboarding");
        // Before creation the name is not found for type 3; every lookup is scoped to a label
        // type.
        assertNull(labels.findByLabelname(null, name, 3));
        Label label = new Label();
        label.setName(name);
        label.setType(3);
        label = labels.createLabel(label);
        // Looking up the upper-cased name returns the same label, so a name that differs only in
        // case is found.
        assertEquals(label.getId(), labels.findByLabelname(null, name.toUpperCase(), 3).getId());
        // The same name under type 2 is not found, because the label was stored as type 3.
        assertNull(labels.findByLabelname(null, name, 2));

        // The template context is built by hand: the i18n resolver, the createFeedbackLabel flag,
        // all type-3 labels and a feedbackSharedWith value of "1".
        Map<String, Object> context = new HashMap<>();
        context.put("i18n", TestHost.component(I18nResolver.class));
        context.put("createFeedbackLabel", Boolean.TRUE);
        context.put("labels", labels.getAll(3));
        context.put("feedbackSharedWith", "1");
        String html = TestHost.render("/templates/upraise/admin/feedback_advance_settings.vm", context);
        // The rendered settings page must show the new label by name; the html is the failure
        // message.
        assertTrue(html, html.contains(name));

        // DeleteLabelDialog, then DeleteLabel: the feedback loses the label and is reported for the mails
        assertFalse(labels.isLabelUsed(name, 3));
        Feedback draft = draft("admin", unique("Welcome aboard"), 1, none(), none(), "carol");
        draft.setLabels(Collections.singletonList(label));
        Feedback labelled = feedbacks().createFeedback(draft);
        assertTrue(labels.isLabelUsed(name, 3));
        Label found = labels.findByLabelname(null, name, 3);
        // findFeedbacksAndDeleteLabels returns the ids of the feedback it stripped of the label,
        // here only the one labelled feedback; the label is deleted only after this.
        assertEquals(Collections.singletonList(labelled.getID()), feedbacks().findFeedbacksAndDeleteLabels(found));
        labels.deleteLabel(found);
        assertNull(labels.findByLabelname(null, name, 3));
        // Reading the feedback back shows an empty label list.
        assertTrue(feedbacks().retrieveFeedback(labelled.getID()).getLabels().isEmpty());
    }
}
