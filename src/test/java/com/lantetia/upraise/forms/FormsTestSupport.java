package com.lantetia.upraise.forms;

import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jira.webwork.form.URResponseAction;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseAnswer;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.services.tx.workflow.WorkflowService;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.workflow.UpraiseWorkflow;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared set-up of the review form tests: forms made from the default templates, distributions saved
 * and distributed as the form pages and the distribution job do it, and workflow actions executed as
 * URResponseAction!ExecuteAction does behind its licence check.
 */
final class FormsTestSupport {

    static final String SINGLE_OTHER = "raw_single_other_reviewer";
    static final String SINGLE_SELF = "raw_single_self_reviewer";
    static final String REVIEW_360 = "upraise_360_review";
    static final String TO_ADMIN = "assign_to_upraise_admin";
    static final String TO_MANAGER = "assign_to_reviewer_manager";
    static final String TO_ADMIN_360 = "assign_to_upraise_admin_360_review";

    private FormsTestSupport() {
    }

    static FormService forms() {
        return TestHost.component(FormService.class);
    }

    static ResponseService responses() {
        return TestHost.component(ResponseService.class);
    }

    static UserService users() {
        return TestHost.component(UserService.class);
    }

    /** Makes sure the plugin's user exists (with access, role USER) without changing who is signed in. */
    static User user(String jiraUser) throws Exception {
        TestHost.setupDone();
        ApplicationUser current = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        User user = users().findByUsername(null, jiraUser);
        if (user == null) {
            user = TestHost.signIn(jiraUser, false);
            if (current != null) {
                TestHost.signIn(current.getKey(), users().findByUsername(null, current.getKey()).hasHRRole());
            } else {
                TestHost.signOut();
            }
        }
        return user;
    }

    /** Sets (or clears) the manager of a plugin user, as the people admin page stores it. */
    static void setManager(String jiraUser, String managerJiraUser) throws Exception {
        ActiveObjects ao = TestHost.component(ActiveObjects.class);
        UserMapping mapping = ao.get(UserMapping.class, user(jiraUser).getId().intValue());
        mapping.setManager(managerJiraUser == null ? null
                : ao.get(UserMapping.class, user(managerJiraUser).getId().intValue()));
        mapping.save();
        users().clearCache();
    }

    static Workflow workflow(String name) {
        return TestHost.component(WorkflowService.class).findByName(null, name);
    }

    static FormTemplate template(String internalName) {
        return forms().findFormTemplateByName(internalName);
    }

    /** Settings of a form as the form builder posts them. */
    static String formSettings(String name) {
        return "{\"en\":{\"name\":\"" + name + "\",\"description\":\"made by the form tests\",\"otherSettings\":{"
                + "\"include_objectives\":true,\"show_feedback_tab\":false}}}";
    }

    /** A question of the form builder: section, type, required, scored (weightage) and its choices. */
    static Field field(int sequence, int section, String type, String label, boolean required, Integer weightage,
            String choicesJson) {
        StringBuilder en = new StringBuilder("{\"label\":\"" + label + "\",\"groupId\":0");
        if (weightage != null) {
            en.append(",\"score\":true,\"weightage\":").append(weightage);
        }
        if (choicesJson != null) {
            en.append(",\"choices\":").append(choicesJson);
        }
        if ("OpinionScale".equals(type)) {
            // as the form builder keeps a scale: its ends, the labels of both ends and the points between
            en.append(",\"start\":1,\"end\":5,\"choices\":[{\"name\":\"Poor\"},{\"name\":\"Great\"}]"
                    + ",\"list\":[1,2,3,4]");
        }
        en.append('}');
        Field field = new Field();
        field.setName(label);
        field.setType(type);
        field.setSequenceNo(sequence);
        field.setSection(section);
        field.setSettings("{\"required\":" + required + ",\"en\":" + en + "}");
        return field;
    }

    /**
     * A form created as URFormAction!SaveForm creates a new one (after its checks): a required scored
     * opinion scale, an optional paragraph and a scored multiple choice, in the section the template
     * offers.
     */
    static Form createForm(String templateName, String workflowName, String createdBy) {
        String name = unique("Form ");
        int section = REVIEW_360.equals(templateName) || templateName.startsWith("raw_single")
                ? FormQuestionSectionsEnum.MANAGER_ONLY.getId() : FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId();
        Form form = new Form(null, name, "made by the form tests", 2, createdBy, null, createdBy, null,
                formSettings(name), null, null, false);
        List<Field> fields = new ArrayList<Field>();
        fields.add(field(1, section, "OpinionScale", "How well did it go?", true, 4, null));
        fields.add(field(2, section, "ParagraphText", "Anything else?", false, null, null));
        fields.add(field(3, section, "MultipleChoice", "Pick one", false, 2,
                "[{\"id\":1,\"name\":\"Low\"},{\"id\":2,\"name\":\"High\"}]"));
        form.setFields(fields);
        form.setWorkflow(workflow(workflowName));
        form.setFormTemplate(template(templateName));
        return forms().createForm(form);
    }

    /**
     * A distribution as URFormAction!SaveDistribution builds it (status 1 to distribute now, 0 to keep
     * it configured): pairs of {user, reviewer[, hr]}, auto close at the end date in two weeks.
     */
    static Distribution newDistribution(Form form, int status, String creator, String[]... pairs) throws Exception {
        form = forms().findById(form.getId());
        Date endDate = day(14);
        Distribution distribution = new Distribution(null, unique("Distribution "), "please answer", form,
                form.getWorkflow(), status == 1 ? new Date() : null, endDate, day(-30), day(0), status, creator, null,
                creator, null, null, true, creator, null, false);
        distribution.setOpenTill(endDate);
        boolean self = SINGLE_SELF.equals(form.getFormTemplate().getInternalName());
        List<DistributionUser> users = new ArrayList<DistributionUser>();
        for (String[] pair : pairs) {
            DistributionUser du = new DistributionUser();
            du.setUser(user(self ? pair[1] : pair[0]));
            du.setReviewer(user(pair[1]));
            du.setShareWithAbout(self);
            du.setHr(pair.length > 2 ? user(pair[2]) : null);
            du.setDistribution(distribution);
            users.add(du);
        }
        distribution.setDistributionUsers(users);
        return distribution;
    }

    /** A distribution built as by newDistribution and saved as SaveDistribution saves a new one. */
    static Distribution saveDistribution(Form form, int status, String creator, String[]... pairs) throws Exception {
        return forms().createDistribution(newDistribution(form, status, creator, pairs));
    }

    /**
     * A 360 distribution as URFormAction!SaveDistribution360 builds and saves it: the user reviewed,
     * optionally by themselves (responder type 0), and their reviewers by type: manager 1, peer 2,
     * direct report 3. anonymity is the bit set of the checked anonymity settings.
     */
    static Distribution save360Distribution(Form form, int anonymity, String about, boolean self, String manager,
            String peer, String directReport) throws Exception {
        form = forms().findById(form.getId());
        Date endDate = day(14);
        Distribution distribution = new Distribution(null, unique("360 review "), "tell us", form, form.getWorkflow(),
                new Date(), endDate, day(-30), day(0), 1, "admin", null, "admin", null, null, true, "admin", null, false);
        distribution.setAnonymity(anonymity);
        distribution.setOpenTill(endDate);
        List<DistributionUser> users = new ArrayList<DistributionUser>();
        String[] reviewers = {self ? about : null, manager, peer, directReport};
        for (int type = 0; type < reviewers.length; type++) {
            if (reviewers[type] != null) {
                DistributionUser du = new DistributionUser();
                du.setUser(user(about));
                du.setReviewer(user(reviewers[type]));
                du.setShareWithAbout(false);
                du.setDistribution(distribution);
                du.setResponderType(type);
                users.add(du);
            }
        }
        com.lantetia.upraise.models.form.DistributionUserWrapper wrapper =
                new com.lantetia.upraise.models.form.DistributionUserWrapper();
        wrapper.setUser(user(about));
        wrapper.setDistributionUsers(users);
        distribution.setDistributionUsers(users);
        distribution.setDistributionUserWrappers(java.util.Collections.singletonList(wrapper));
        return forms().createDistribution(distribution);
    }

    /**
     * Schedules the distribution job as SaveDistribution does (UpraiseJob "distributeFormsJob:id"
     * through the plugin's schedule manager), then has the scheduler run that same job now and waits.
     */
    static void distribute(Distribution distribution) throws Exception {
        UpraiseJobService jobs = TestHost.component(UpraiseJobService.class);
        UpraiseJob job = jobs.findByName("distributeFormsJob:" + distribution.getId());
        if (job == null) {
            job = jobs.create("distributeFormsJob:" + distribution.getId());
        }
        job.setJobRunnerKey(UpraisePluginJobRunner.DISTRIBUTE_FORMS_JOB);
        job.setDistribution(distribution);
        TestHost.runScheduled(job);
    }

    /** The distribution users of a distribution, first page. */
    static List<DistributionUser> distributionUsers(Distribution distribution) {
        return forms().findDistributionUsers(distribution.getId(), new com.lantetia.upraise.vos.Filter(1, 50, null, null))
                .getResults();
    }

    /** The distribution user as the response page loads it for the signed-in user. */
    static DistributionUser load(DistributionUser du) {
        return responses().findDistributionUser(du.getId(),
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey(), true);
    }

    /** The ids of the workflow actions the signed-in user may take on the distribution user now. */
    static List<String> actionNames(DistributionUser du) throws WorkflowException {
        ApplicationUser caller = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        du = load(du);
        UpraiseWorkflow workflow = new UpraiseWorkflow(caller.getKey());
        Map<String, Object> inputs = new HashMap<String, Object>();
        inputs.put("distributionUser", du);
        inputs.put("editableSections", new ArrayList<FormQuestionSectionsEnum>());
        long entry = du.getWorkflowEntry().getId();
        List<String> names = new ArrayList<String>();
        for (int id : workflow.getAvailableActions(entry, inputs)) {
            names.add(workflow.getWorkflowDescriptor(workflow.getWorkflowName(entry)).getAction(id).getName());
        }
        return names;
    }

    /**
     * Executes the named workflow action as the signed-in user the way ExecuteAction does after its
     * licence check: loads the distribution user, builds the response from the answers (value per
     * field sequence number), computes the section scores, shares with the given users and has the
     * workflow run the action with the same inputs.
     */
    static void execute(DistributionUser du, String actionName, Map<Integer, String> answers, User... shareWith)
            throws Exception {
        ApplicationUser caller = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        User callerUser = users().findByUsername(null, caller.getKey());
        du = load(du);
        Form form = du.getDistribution().getForm();
        Response response = du.getResponse();
        if (response == null) {
            response = new Response();
            response.setForm(form);
            response.setDistributionUser(du);
        }
        List<ResponseShare> sharings = new ArrayList<ResponseShare>();
        for (User user : shareWith) {
            sharings.add(new ResponseShare(null, response, user));
        }
        response.setSharings(sharings);
        List<FormQuestionSectionsEnum> showSections = new ArrayList<FormQuestionSectionsEnum>();
        for (FormQuestionSectionsEnum s : FormQuestionSectionsEnum.values()) {
            if (form.getSectionFields(s.getId()).size() > 0) {
                showSections.add(s);
            }
        }
        List<ResponseAnswer> list = new ArrayList<ResponseAnswer>();
        for (Field field : form.getFields()) {
            String value = answers.get(field.getSequenceNo());
            if (value != null) {
                ResponseAnswer answer = new ResponseAnswer();
                answer.setField(field);
                answer.setValue(value);
                answer.setResponseBy(callerUser);
                list.add(answer);
            }
        }
        response.setAnswers(list);
        URResponseAction.calculateSectionAndGroupScores(du, response, new HashMap<Integer, Map<Integer, Double>>());

        UpraiseWorkflow workflow = new UpraiseWorkflow(caller.getKey());
        long entry = du.getWorkflowEntry().getId();
        Map<String, Object> check = new HashMap<String, Object>();
        check.put("distributionUser", du);
        check.put("editableSections", showSections);
        int actionId = -1;
        for (int id : workflow.getAvailableActions(entry, check)) {
            if (workflow.getWorkflowDescriptor(workflow.getWorkflowName(entry)).getAction(id).getName()
                    .equals(actionName)) {
                actionId = id;
            }
        }
        assertTrue(actionName + " is not available to " + caller.getKey(), actionId > 0);
        Map<String, Object> inputs = new HashMap<String, Object>();
        inputs.put("distributionUser", du);
        inputs.put("loggedInUser", caller);
        inputs.put("response", response);
        inputs.put("form", form);
        inputs.put("editableSections", showSections);
        workflow.doAction(entry, actionId, inputs);
    }

    static Map<Integer, String> answers(Object... sequenceAndValue) {
        Map<Integer, String> answers = new HashMap<Integer, String>();
        for (int i = 0; i < sequenceAndValue.length; i += 2) {
            answers.put((Integer) sequenceAndValue[i], (String) sequenceAndValue[i + 1]);
        }
        return answers;
    }
}
