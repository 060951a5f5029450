/*
 * Calls the appraisal workflow functions and conditions directly, the way the workflow engine
 * would, passing a map of transient variables and a map of string arguments. Each test starts from
 * distributed(), which signs users in, creates and distributes one form, and returns its first
 * DistributionUser. After every function call the test reloads that DistributionUser, because the
 * functions write through the services and the object it holds does not show their changes.
 * passes() wraps PermissionCondition so one permission name can be checked for one caller.
 */
package com.lantetia.upraise.forms;

import static com.lantetia.upraise.forms.FormsTestSupport.SINGLE_OTHER;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN;
import static com.lantetia.upraise.forms.FormsTestSupport.answers;
import static com.lantetia.upraise.forms.FormsTestSupport.createForm;
import static com.lantetia.upraise.forms.FormsTestSupport.distribute;
import static com.lantetia.upraise.forms.FormsTestSupport.distributionUsers;
import static com.lantetia.upraise.forms.FormsTestSupport.execute;
import static com.lantetia.upraise.forms.FormsTestSupport.forms;
import static com.lantetia.upraise.forms.FormsTestSupport.responses;
import static com.lantetia.upraise.forms.FormsTestSupport.saveDistribution;
import static com.lantetia.upraise.testsupport.TestHost.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.workflow.condition.form.ApplicableSectionCondition;
import com.lantetia.upraise.workflow.condition.form.HasReviewerSubmitted;
import com.lantetia.upraise.workflow.condition.form.ImportObjectivesCondition;
import com.lantetia.upraise.workflow.condition.form.PermissionCondition;
import com.lantetia.upraise.workflow.function.form.AssignToAbout;
import com.lantetia.upraise.workflow.function.form.AssignToHr;
import com.lantetia.upraise.workflow.function.form.AssignToReviewCreatorInHierachy;
import com.lantetia.upraise.workflow.function.form.ImportObjectivesAction;
import com.lantetia.upraise.workflow.function.form.UpdateAboutUserStatus;
import com.atlassian.jira.component.ComponentAccessor;
import com.opensymphony.workflow.basic.BasicWorkflowContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The workflow functions and conditions the default workflows leave out (those of the appraisal
 * workflows: HR, the user reviewed, imported objectives), called with the inputs the workflow
 * engine hands them.
 */
public class WorkflowFunctionsTest {

    /**
     * Runs after every test, because each test signs users in through TestHost and the signed-in
     * state would otherwise carry into the next test.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** A form of alice reviewed by bob with dave as HR, distributed by admin. */
    private static DistributionUser distributed() throws Exception {
        // Each user is signed in once so the host knows them; admin is signed in last and stays
        // the current user while the form is created and distributed.
        signIn("dave", false);
        signIn("admin", true);
        Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        // Going by the helper's own comment, the three names take the about-user, reviewer and HR
        // places in that order.
        Distribution distribution = saveDistribution(form, 1, "admin", new String[] {"alice", "bob", "dave"});
        distribute(distribution);
        // distribute() writes the distribution users, so the first one is read back from the store
        // to get its saved state.
        return reload(distributionUsers(distribution).get(0));
    }

    private static DistributionUser reload(DistributionUser du) {
        // Returns a fresh copy found by id; later asserts read this copy, not the object a
        // function was given.
        return responses().searchDistributionUser(du.getId());
    }

    /** What the engine hands a function or condition: the caller's context and the action's inputs. */
    private static Map<String, Object> vars(String caller, DistributionUser du) {
        // The keys are the names the functions and conditions read; the context and loggedInUser
        // are both built from the caller's key.
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("context", new BasicWorkflowContext(caller));
        vars.put("distributionUser", du);
        vars.put("response", du.getResponse());
        vars.put("loggedInUser", ComponentAccessor.getUserManager().getUserByKey(caller));
        return vars;
    }

    /**
     * Pairs the varargs two at a time: args("status", "7") gives {status=7}, and args() gives an
     * empty map. An odd number of strings fails at nameAndValue[i + 1].
     */
    private static Map<String, String> args(String... nameAndValue) {
        Map<String, String> args = new LinkedHashMap<String, String>();
        for (int i = 0; i < nameAndValue.length; i += 2) {
            args.put(nameAndValue[i], nameAndValue[i + 1]);
        }
        return args;
    }

    private static boolean passes(String permission, String caller, DistributionUser du) throws Exception {
        // The condition gets the single "permission" argument, and null as its third argument.
        return new PermissionCondition().passesCondition(vars(caller, du), args("permission", permission), null);
    }

    @Test
    public void appraisalFunctionsMoveTheFormBetweenUserReviewerAndHr() throws Exception {
        DistributionUser du = distributed();
        signIn("bob", false);
        execute(du, "Submit", answers(1, "3"));
        du = reload(du);
        // With TO_ADMIN, the reviewer's submit hands the form to admin, who holds the HR role and
        // so passes IS_ASSIGNED_HR.
        assertEquals("admin", du.getAssignedTo().getUsername());
        assertTrue(passes("IS_ASSIGNED_HR", "admin", du));

        // to the form's HR user: dave, without the HR role
        new AssignToHr().execute(vars("bob", du), args(), null);
        du = reload(du);
        assertEquals("dave", du.getAssignedTo().getUsername());
        // dave is assigned but was signed in without the HR role, so only the plain assigned-user
        // check passes.
        assertFalse(passes("IS_ASSIGNED_HR", "dave", du));
        assertTrue(passes("ASSIGNED_USER_ONLY", "dave", du));

        // to the user reviewed, whose status is set by the next step
        new AssignToAbout().execute(vars("dave", du), args(), null);
        // The "status" argument is read as a number: "7" comes back as Integer 7 from
        // getAboutUserStatus.
        new UpdateAboutUserStatus().execute(vars("dave", du), args("status", "7"), null);
        du = reload(du);
        assertEquals("alice", du.getAssignedTo().getUsername());
        assertEquals(Integer.valueOf(7), du.getAboutUserStatus());
        assertTrue(passes("ASSIGNED_ABOUT_ONLY", "alice", du));
        // bob is still the form's reviewer, but the form is now assigned to alice, so the
        // reviewer-assigned check fails.
        assertFalse(passes("ASSIGNED_REVIEWER_ONLY", "bob", du));

        // and back to the review's creator in the hierarchy (bob, without the HR role, shares it with them)
        new AssignToReviewCreatorInHierachy().execute(vars("alice", du), args(), null);
        du = reload(du);
        assertEquals("admin", du.getAssignedTo().getUsername());
        // |= keeps the flag true once any sharing names admin, so the order of the sharings does
        // not matter.
        boolean shared = false;
        for (ResponseShare share : du.getResponse().getSharings()) {
            shared |= "admin".equals(share.getUser().getUsername());
        }
        assertTrue("shared with the review's creator", shared);
    }

    @Test
    public void conditionsReadTheStateOfTheForm() throws Exception {
        DistributionUser du = distributed();
        // Each permission is checked against the roles set up in distributed(): alice is the user
        // reviewed, bob the reviewer, admin holds the HR role, dave is the HR user.
        assertTrue(passes("ABOUT_USER_ONLY", "alice", du));
        assertFalse(passes("ABOUT_USER_ONLY", "bob", du));
        assertTrue(passes("REVIEWER_ONLY", "bob", du));
        assertTrue(passes("HAS_HR_ROLE", "admin", du));
        assertFalse(passes("HAS_HR_ROLE", "bob", du));
        // only the HR user named on the form, and only while holding the HR role
        assertFalse(passes("HAS_HR_ROLE_NOT_PARTICIPANT", "admin", du));
        assertFalse(passes("HAS_HR_ROLE_NOT_PARTICIPANT", "dave", du));
        assertTrue(passes("IS_NOT_IN_IMPORT_OBJECTIVES", "bob", du));
        // An unknown permission name makes the condition return false.
        assertFalse(passes("NO_SUCH_PERMISSION", "bob", du));

        // Before bob submits, the condition fails; after the submit it passes for any caller, here
        // admin.
        assertFalse(new HasReviewerSubmitted().passesCondition(vars("bob", du), args(), null));
        signIn("bob", false);
        execute(du, "Submit", answers(1, "3"));
        du = reload(du);
        assertTrue(new HasReviewerSubmitted().passesCondition(vars("admin", du), args(), null));
        // the permission of that name waits for the appraisal workflows' submitted status (19)
        assertFalse(passes("HAS_REVIEWER_SUBMITTED", "admin", du));

        // a section is applicable when the page lets the caller edit it
        Map<String, Object> vars = vars("bob", du);
        // Only MANAGER_ONLY is editable, and the test shows section 3 passing and section 5
        // failing; with no "for.section" argument the condition fails.
        vars.put("editableSections", Arrays.asList(FormQuestionSectionsEnum.MANAGER_ONLY));
        assertTrue(new ApplicableSectionCondition().passesCondition(vars, args("for.section", "3"), null));
        assertFalse(new ApplicableSectionCondition().passesCondition(vars, args("for.section", "5"), null));
        assertFalse(new ApplicableSectionCondition().passesCondition(vars, args(), null));

        // the form has no question importing objectives
        du.setDistribution(forms().findDistribution(du.getDistribution().getId()));
        assertFalse(new ImportObjectivesCondition().passesCondition(vars("bob", du), args("type", "reviewer"), null));
    }

    @Test
    public void importedObjectivesAreKeptWhileTheFormIsInTheImportStep() throws Exception {
        DistributionUser du = distributed();
        // Objective ids map to their weightage; the action reads this map from the
        // "imported_objectives" variable.
        Map<Integer, Double> objectives = new HashMap<Integer, Double>();
        objectives.put(900001, 3.0);
        objectives.put(900002, 7.0);
        Map<String, Object> vars = vars("bob", du);
        vars.put("imported_objectives", objectives);

        // not in the import step: nothing is imported
        signIn("bob", false);
        new ImportObjectivesAction().execute(vars, args(), null);
        // Outside the import step the action saves nothing, and the check accepts either a null or
        // an empty list.
        assertTrue(reload(du).getImportedObjectives() == null || reload(du).getImportedObjectives().isEmpty());

        forms().setDistributionUserStatus(du.getId(), 13);
        du = reload(du);
        // The variables map still holds the object with the old status, so the reloaded one
        // replaces it before the action runs.
        vars.put("distributionUser", du);
        assertFalse(passes("IS_NOT_IN_IMPORT_OBJECTIVES", "bob", du));
        new ImportObjectivesAction().execute(vars, args(), null);
        // importing twice keeps one row per objective
        new ImportObjectivesAction().execute(vars, args(), null);
        // Builds an id-to-weightage map from the saved rows, which must equal the input map
        // {900001=3.0, 900002=7.0}.
        Map<Integer, Double> imported = new HashMap<Integer, Double>();
        for (ImportedObjective objective : reload(du).getImportedObjectives()) {
            imported.put(objective.getObjectiveId(), objective.getWeightage());
        }
        assertEquals(objectives, imported);
    }
}
