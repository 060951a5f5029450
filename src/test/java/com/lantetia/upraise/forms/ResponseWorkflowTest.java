/*
 * Drives distributed review responses through workflow actions as different signed-in users and
 * checks what each step leaves behind: the status and reviewer status codes, the assignee, who the
 * response is shared with, the mails sent, the action names offered, validation errors and section
 * scores. Every test builds its own users, form and distribution through the FormsTestSupport
 * helpers and then switches users with signIn, because load, execute and actionNames answer for
 * whoever is signed in at that moment. TestHost keeps the sign-in between calls, so the After
 * method ends each test signed out.
 */
package com.lantetia.upraise.forms;

import static com.lantetia.upraise.forms.FormsTestSupport.REVIEW_360;
import static com.lantetia.upraise.forms.FormsTestSupport.SINGLE_OTHER;
import static com.lantetia.upraise.forms.FormsTestSupport.SINGLE_SELF;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN_360;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_MANAGER;
import static com.lantetia.upraise.forms.FormsTestSupport.actionNames;
import static com.lantetia.upraise.forms.FormsTestSupport.answers;
import static com.lantetia.upraise.forms.FormsTestSupport.createForm;
import static com.lantetia.upraise.forms.FormsTestSupport.distribute;
import static com.lantetia.upraise.forms.FormsTestSupport.distributionUsers;
import static com.lantetia.upraise.forms.FormsTestSupport.execute;
import static com.lantetia.upraise.forms.FormsTestSupport.load;
import static com.lantetia.upraise.forms.FormsTestSupport.responses;
import static com.lantetia.upraise.forms.FormsTestSupport.save360Distribution;
import static com.lantetia.upraise.forms.FormsTestSupport.saveDistribution;
import static com.lantetia.upraise.forms.FormsTestSupport.setManager;
import static com.lantetia.upraise.forms.FormsTestSupport.user;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.signIn;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.vos.FormResponse;
import com.lantetia.upraise.vos.FormResponseFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.opensymphony.workflow.InvalidInputException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Review form responses moved through the three default workflows (OSWorkflow over the plugin's
 * store, with its functions, conditions and validator), as the response page executes them.
 */
public class ResponseWorkflowTest {

    /**
     * Without this the next test would start as the last user signed in here, and its first load
     * or actionNames call would answer for that user.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** A form of the template and workflow, distributed by admin for the pair {about, reviewer}. */
    private static DistributionUser distributed(String template, String workflow, String about, String reviewer)
            throws Exception {
        // Setup runs as admin, and both users are looked up through user() before the distribution
        // names them by username.
        signIn("admin", true);
        user(about);
        user(reviewer);
        Form form = createForm(template, workflow, "admin");
        // The single pair means the distribution holds one response, so get(0) below is the only
        // row.
        Distribution distribution = saveDistribution(form, 1, "admin", new String[] {about, reviewer});
        distribute(distribution);
        // The row is read again by id so the caller gets it as stored after distribute: status 1
        // and assigned to the reviewer, as assignToAdminWorkflow checks.
        return responses().searchDistributionUser(distributionUsers(distribution).get(0).getId());
    }

    @Test
    public void myFormsOpenExecutePrintAndHistory() throws Exception {
        // Alice is the user reviewed and bob the reviewer; the later sign-ins as bob and carol
        // rely on that pair.
        DistributionUser du = distributed(SINGLE_OTHER, TO_ADMIN, "alice", "bob");
        User bob = signIn("bob", false);

        // ListFormsHtml (behind its check): the reviewer's form list holds the distributed form
        FormResponseFilter filter = new FormResponseFilter(null, 1, 10, null, "DESC", false, "bob", 3, 0);
        // The list may hold other forms of bob's, so the loop below only needs one result from
        // this distribution.
        UpraiseSearchResults<FormResponse> mine = responses().findFormResponses(bob.getId(), filter);
        boolean listed = false;
        for (FormResponse fr : mine.getResults()) {
            // The or-assignment keeps listed true once any result matches, so the order and the
            // other rows do not matter.
            listed |= fr.getDistribution().getId().equals(du.getDistribution().getId());
        }
        assertTrue("the distributed form is in bob's list", listed);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("myFormResponses", mine);
        context.put("showScores", true);
        context.put("distributionUserStatusEnumMap", DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getEnumMap());
        String rows = TestHost.render("/templates/upraise/form/response_list_view_rows.vm", context);
        assertTrue(rows, rows.contains("data-distribution-user-id=\"" + du.getId() + "\""));
        // In this rendering the status appears as its message key.
        assertTrue(rows, rows.contains(": upraise.pr.status.notstarted"));

        // ViewFormResponse and ExecuteAction (behind their checks): bob opens it and saves a draft
        assertNotNull(load(du));
        // Draft moves the response from status 1 to 5.
        execute(du, "Draft", answers(1, "4", 2, "Kept every promise"));
        assertEquals(Integer.valueOf(5), load(du).getStatus());
        // its view, with the form's fields holding the answers as ViewFormResponse hangs them on
        DistributionUser opened = load(du);
        Form form = opened.getDistribution().getForm();
        for (Field field : form.getFields()) {
            field.setResponseAnswers(opened.getFieldUserResponses().get(field.getId()));
        }
        Map<String, Object> action = new HashMap<String, Object>();
        action.put("form", form);
        action.put("distributionUser", opened);
        Map<String, Object> viewContext = new HashMap<String, Object>();
        viewContext.put("action", action);
        String view = TestHost.render("/templates/upraise/views/urresponseaction/viewformresponse.vm", viewContext);
        // The leading space and the closing tag pin the answer to a list item of the rendered
        // view.
        assertTrue(view, view.contains(" Kept every promise</li>"));

        // not a party to the response: nothing to open
        signIn("carol", false);
        // Carol is neither the reviewer nor the user reviewed, so load gives null rather than an
        // error.
        assertNull(load(du));

        // ListForms (ungated) sends the browser to the forms list
        Http.Answer list = Http.get("/secure/upraise/form/URResponseAction!ListForms.jspa", "bob");
        // The whole answer is the assertion message so a failure shows what came back.
        assertEquals(list.toString(), 302, list.status);
        assertTrue(list.location, list.location.contains("/secure/upraise/form/URFormAction!listAll.jspa"));

        // PrintForm (ungated): the printable view shows bob's answer
        Http.Answer print = Http.get("/secure/upraise/form/URResponseAction!PrintForm.jspa?dUserId=" + du.getId(), "bob");
        assertEquals(print.toString(), 200, print.status);
        assertTrue(print.body, print.body.contains("Kept every promise"));
        assertTrue(print.body, print.body.contains("Alice Archer"));
        // The same request as carol, who is not a party, gets 400, where load gave null above.
        Http.Answer strangerPrint = Http.get("/secure/upraise/form/URResponseAction!PrintForm.jspa?dUserId="
                + du.getId(), "carol");
        assertEquals(strangerPrint.toString(), 400, strangerPrint.status);

        // DistributionUserHistory (ungated): the draft is in the history of the response
        Http.Answer history = Http.get("/secure/upraise/form/URResponseAction!DistributionUserHistory.jspa?dUserId="
                + du.getId(), "bob");
        assertEquals(history.toString(), 200, history.status);
        assertTrue(history.body, history.body.contains("Bob Baker"));
        assertTrue(history.body, history.body.contains("UpdatedStatus"));

        // ExecuteAction itself answers with the plugin's licence refusal
        Http.Answer refused = Http.postForm("/secure/upraise/form/URResponseAction!ExecuteAction.jspa", "bob",
                "dUserId=" + du.getId() + "&actionId=2");
        assertEquals(refused.toString(), 400, refused.status);
        assertTrue(refused.body, refused.body.contains(text("upraise.plugin.license.invalid")));
    }

    @Test
    public void assignToAdminWorkflow() throws Exception {
        // setSettings returns the values it replaced; the finally block puts them back so
        // notifications are on only for this test.
        Map<String, String> saved = TestHost.setSettings("REVIEW_FORM_NOTIFICATIONS", "true");
        try {
            // Mails are matched from this time on, so those sent by earlier tests are not counted.
            long since = System.currentTimeMillis();
            DistributionUser du = distributed(SINGLE_OTHER, TO_ADMIN, "alice", "bob");
            String title = du.getDistribution().getTitle();
            // After distribute: status 1, assigned to bob, and one assignment mail to bob naming
            // the admin.
            assertEquals(Integer.valueOf(1), du.getStatus());
            assertEquals("bob", du.getAssignedTo().getUsername());
            assertEquals(1, mails(since, title, "to: bob@example.com",
                    text("upraise.assigned.form.subject", "Ada Admin")).size());

            signIn("bob", false);
            assertEquals(Arrays.asList("Draft", "Submit"), actionNames(du));
            // Submit moves the status from 1 to 3 and the reviewer status to 9, hands the response
            // to admin, shares it with admin and mails admin; bob is then left with no action.
            execute(du, "Submit", answers(1, "4", 3, "2"));
            DistributionUser submitted = responses().searchDistributionUser(du.getId());
            assertEquals(Integer.valueOf(3), submitted.getStatus());
            assertEquals(Integer.valueOf(9), submitted.getReviewerStatus());
            assertEquals("admin", submitted.getAssignedTo().getUsername());
            assertTrue("shared with the admin it is assigned to", sharedWith(submitted, "admin"));
            assertEquals(1, mails(since, title, "to: admin@example.com",
                    text("upraise.completed.form.subject", "Bob Baker")).size());
            assertEquals(Collections.emptyList(), actionNames(du));

            // the admin reopens it to the reviewer, who submits again; then the admin shares it
            signIn("admin", true);
            // On the completed response the admin is offered exactly Reopen and Share, in that
            // order.
            assertEquals(Arrays.asList("Reopen", "Share"), actionNames(du));
            // Reopen takes status 3 to 4 and reviewer status 9 to 8, assigns bob again and mails
            // him.
            execute(du, "Reopen", answers());
            DistributionUser reopened = responses().searchDistributionUser(du.getId());
            assertEquals(Integer.valueOf(4), reopened.getStatus());
            assertEquals(Integer.valueOf(8), reopened.getReviewerStatus());
            assertEquals("bob", reopened.getAssignedTo().getUsername());
            assertEquals(1, mails(since, title, "to: bob@example.com",
                    text("upraise.reopened.form.subject", "Ada Admin")).size());

            signIn("bob", false);
            // Bob submits again so the response is back with admin before it is shared.
            execute(du, "Submit", answers(1, "5", 3, "2"));
            signIn("admin", true);
            User carol = user("carol");
            // The users after the answers are the ones shared with; carol then gets the share
            // mail.
            execute(du, "Share", answers(), user("admin"), carol);
            assertTrue(sharedWith(responses().searchDistributionUser(du.getId()), "carol"));
            assertEquals(1, mails(since, title, "to: carol@example.com",
                    text("upraise.shared.form.subject", "Ada Admin")).size());
            // carol may now open the shared response
            signIn("carol", false);
            // The share is what lets carol load it.
            assertNotNull(load(du));
        } finally {
            TestHost.restoreSettings(saved);
        }
    }

    /**
     * True when any share of the response names this username; a missing response or share list
     * counts as not shared.
     */
    private static boolean sharedWith(DistributionUser du, String jiraUser) {
        if (du.getResponse() != null && du.getResponse().getSharings() != null) {
            for (ResponseShare share : du.getResponse().getSharings()) {
                // Matches on username, so the argument must be a username, not a display name.
                if (jiraUser.equals(share.getUser().getUsername())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void assignToReviewerManagerWorkflowPassesThroughTheManager() throws Exception {
        // Bob's manager is set before the distribution so Submit can hand the response to dave;
        // the finally block clears it so other tests see bob with no manager.
        setManager("bob", "dave");
        try {
            DistributionUser du = distributed(SINGLE_OTHER, TO_MANAGER, "alice", "bob");
            signIn("bob", false);
            // In this workflow Submit stops at status 2, not 3, with the response assigned to and
            // shared with dave.
            execute(du, "Submit", answers(1, "3"));
            DistributionUser submitted = responses().searchDistributionUser(du.getId());
            assertEquals(Integer.valueOf(2), submitted.getStatus());
            assertEquals("dave", submitted.getAssignedTo().getUsername());
            assertTrue(sharedWith(submitted, "dave"));

            signIn("dave", false);
            assertEquals(Arrays.asList("Complete", "Reopen"), actionNames(du));
            // Complete moves it on to 3, after which dave is offered only Share.
            execute(du, "Complete", answers());
            assertEquals(Integer.valueOf(3), responses().searchDistributionUser(du.getId()).getStatus());
            assertEquals(Arrays.asList("Share"), actionNames(du));

            // a reviewer without a manager hands the form to the one who distributed it
            setManager("bob", null);
            DistributionUser second = distributed(SINGLE_OTHER, TO_MANAGER, "carol", "bob");
            signIn("bob", false);
            execute(second, "Submit", answers(1, "3"));
            assertEquals("admin", responses().searchDistributionUser(second.getId()).getAssignedTo().getUsername());
        } finally {
            setManager("bob", null);
        }
    }

    @Test
    public void threeSixtyReviewGoesToTheAdminAndIsNotShared() throws Exception {
        signIn("admin", true);
        Form form = createForm(REVIEW_360, TO_ADMIN_360, "admin");
        Distribution distribution = save360Distribution(form, 0, "alice", false, "bob", "carol", null);
        distribute(distribution);
        DistributionUser peer = null;
        // The loop keeps the last row whose reviewer is carol; if none matched, peer would stay
        // null and the calls below would fail.
        for (DistributionUser du : distributionUsers(distribution)) {
            peer = "carol".equals(du.getReviewer().getUsername()) ? du : peer;
        }
        // the user reviewed may open the form about them, but not answer it
        signIn("alice", false);
        // Alice gets an empty action list, not a refusal.
        assertEquals(Collections.emptyList(), actionNames(peer));
        signIn("carol", false);
        assertEquals(Arrays.asList("Draft", "Submit"), actionNames(peer));
        // Submit goes straight to status 3 and to admin; the admin is then offered only Reopen,
        // with no Share.
        execute(peer, "Submit", answers(1, "4"));
        DistributionUser submitted = responses().searchDistributionUser(peer.getId());
        assertEquals(Integer.valueOf(3), submitted.getStatus());
        assertEquals("admin", submitted.getAssignedTo().getUsername());
        // the admin may only reopen it
        signIn("admin", true);
        assertEquals(Arrays.asList("Reopen"), actionNames(peer));
        // Reopen moves it to 4, as in the other workflows.
        execute(peer, "Reopen", answers());
        assertEquals(Integer.valueOf(4), responses().searchDistributionUser(peer.getId()).getStatus());
    }

    @Test
    public void selfReviewIsAnsweredByTheReviewerAboutThemselves() throws Exception {
        // About and reviewer are the same user, so carol answers the form about herself.
        DistributionUser du = distributed(SINGLE_SELF, TO_ADMIN, "carol", "carol");
        assertEquals("carol", du.getUser().getUsername());
        signIn("carol", false);
        // It ends at status 3 with admin, as in the review of another user.
        execute(du, "Submit", answers(1, "2"));
        DistributionUser submitted = responses().searchDistributionUser(du.getId());
        assertEquals(Integer.valueOf(3), submitted.getStatus());
        assertEquals("admin", submitted.getAssignedTo().getUsername());
    }

    @Test
    public void submitChecksRequiredAnswersAndOnlyTheAssignedReviewerActs() throws Exception {
        DistributionUser du = distributed(SINGLE_OTHER, TO_ADMIN, "alice", "bob");

        // the user the form is about may not open it; the HR admin may, but takes no action
        signIn("alice", false);
        // Here the user reviewed gets null from load, while in the 360 test the user reviewed can
        // open the form.
        assertNull(load(du));
        signIn("admin", true);
        // The admin has no action while the response is with bob.
        assertEquals(Collections.emptyList(), actionNames(du));

        signIn("bob", false);
        try {
            // Answering only field 2 leaves the required rating empty; the validator throws
            // InvalidInputException with one error, keyed by the Field and valued by the message
            // key.
            execute(du, "Submit", answers(2, "no rating"));
            fail("a submit without the required rating passed");
        } catch (InvalidInputException e) {
            Map<?, ?> errors = e.getErrors();
            assertEquals(1, errors.size());
            Field field = (Field) errors.keySet().iterator().next();
            assertEquals("How well did it go?", field.getName());
            assertEquals("upraise.form.field.required", errors.get(field));
        }
        // The failed submit leaves the status at 1.
        assertEquals(Integer.valueOf(1), responses().searchDistributionUser(du.getId()).getStatus());
        // a blank answer is no answer
        try {
            // A whitespace-only rating counts as missing.
            execute(du, "Submit", answers(1, " "));
            fail("a blank rating passed");
        } catch (InvalidInputException e) {
            assertEquals(1, e.getErrors().size());
        }
        // a draft needs no answers
        execute(du, "Draft", answers(2, "no rating"));
        assertEquals(Integer.valueOf(5), responses().searchDistributionUser(du.getId()).getStatus());
    }

    @Test
    public void submittedAnswersAreScoredPerSection() throws Exception {
        DistributionUser du = distributed(SINGLE_OTHER, TO_ADMIN, "alice", "bob");
        signIn("bob", false);
        // rating 4 weighs 4, choice 2 weighs 2: (4*4 + 2*2) / 6
        execute(du, "Draft", answers(1, "4", 3, "2"));
        assertEquals(3.33, load(du).getSectionScore(FormQuestionSectionsEnum.MANAGER_ONLY.getId()), 0.001);
        // the submit replaces the draft's answers and score: (5*4 + 1*2) / 6
        execute(du, "Submit", answers(1, "5", 3, "1"));
        // The response is read back as admin, to whom the submit assigned it.
        signIn("admin", true);
        DistributionUser scored = load(du);
        assertEquals(3.67, scored.getSectionScore(FormQuestionSectionsEnum.MANAGER_ONLY.getId()), 0.001);
        // Two answers, not four, though the draft and the submit each gave fields 1 and 3.
        assertEquals(2, scored.getResponse().getAnswers().size());
        // the best possible score of the section on the same scale: (5*4 + 2*2) / 6
        Form form = FormsTestSupport.forms().findById(du.getDistribution().getForm().getId());
        // Null for the second argument gives the section's best score, 24 / 6 = 4.0; the form
        // reports scoring fields and no scoring groups.
        assertEquals(4.0, form.getSectionScore(FormQuestionSectionsEnum.MANAGER_ONLY.getId(), null), 0.001);
        assertFalse(form.hasScoringGroups());
        assertTrue(form.hasScoringFields());
    }
}
