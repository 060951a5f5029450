/*
 * Exercises the review form builder end to end against a running host: it signs users in through
 * TestHost, builds forms and distributions with FormsTestSupport, and checks the results through
 * the FormService, rendered Velocity templates and HTTP calls. Each test signs in first, because
 * the services and permission checks act for whoever is signed in, and the @After method signs out
 * again. Forms are created straight through the services, since the SaveForm action itself only
 * answers with the licence redirect asserted at the end of the first test. Distributions are saved
 * and then run through the scheduled distribution job before archiving or design-locking is
 * checked.
 */
package com.lantetia.upraise.forms;

import static com.lantetia.upraise.forms.FormsTestSupport.REVIEW_360;
import static com.lantetia.upraise.forms.FormsTestSupport.SINGLE_OTHER;
import static com.lantetia.upraise.forms.FormsTestSupport.SINGLE_SELF;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN_360;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_MANAGER;
import static com.lantetia.upraise.forms.FormsTestSupport.createForm;
import static com.lantetia.upraise.forms.FormsTestSupport.distribute;
import static com.lantetia.upraise.forms.FormsTestSupport.field;
import static com.lantetia.upraise.forms.FormsTestSupport.forms;
import static com.lantetia.upraise.forms.FormsTestSupport.saveDistribution;
import static com.lantetia.upraise.forms.FormsTestSupport.template;
import static com.lantetia.upraise.forms.FormsTestSupport.user;
import static com.lantetia.upraise.forms.FormsTestSupport.workflow;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.workflow.WorkflowService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.permissions.FormPermission;
import com.lantetia.upraise.vos.FormFilter;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * Review form templates (the form builder): the default templates and workflows of the initial
 * setup, forms created, listed, edited, copied, categorised and deleted as the form pages do behind
 * their licence check, and the ungated form pickers over HTTP.
 */
public class FormTemplateTest {

    /**
     * Runs after every test so that the signed-in user of one test never carries into the next,
     * where listings and permission checks would see the wrong caller.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    /**
     * Adds the I18nResolver under "i18n" so that the templates' text lookups resolve. The entry is
     * written into the caller's own map before it is rendered.
     */
    private static String render(String template, Map<String, Object> context) throws Exception {
        context.put("i18n", TestHost.component(I18nResolver.class));
        return TestHost.render(template, context);
    }

    /** The list FilterForms shows: the forms page as the form list builds its filter. */
    private static List<Long> listedFormIds(String modifiedBy) {
        // Page 1 of 100, newest first. The empty form-id and category lists leave those criteria
        // open, so only modifiedBy narrows the list. Ids beyond the first 100 results are not
        // collected.
        FormFilter filter = new FormFilter();
        filter.setPage(1);
        filter.setPageSize(100);
        filter.setSortBy("CREATED");
        filter.setSortOrder("DESC");
        filter.setFormIds(new ArrayList<Integer>());
        filter.setCategoryId(new ArrayList<Integer>());
        filter.setModifiedBy(modifiedBy);
        List<Long> ids = new ArrayList<Long>();
        // A null result list yields an empty id list rather than a NullPointerException in the
        // loop.
        if (forms().search(null, filter).getResults() != null) {
            for (Form form : forms().search(null, filter).getResults()) {
                ids.add(form.getId());
            }
        }
        return ids;
    }

    @Test
    public void formBuilderCreatesEditsCopiesAndDeletesForms() throws Exception {
        // The second argument is the HR role flag; FormsTestSupport.user passes hasHRRole() in the
        // same position.
        User admin = signIn("admin", true);
        assertTrue(FormPermission.hasCreateTemlate(admin));

        // CreateFormDialog lists the templates, each with the workflows its selector dialog offers
        Map<String, Object> dialog = new HashMap<String, Object>();
        dialog.put("rawTemplates", forms().getAllFormTemplates());
        String dialogHtml = render("/templates/upraise/form/create_form_dialog.vm", dialog);
        FormTemplate single = template(SINGLE_OTHER);
        // A comma-separated string of workflow ids. The initial-setup test asserts it holds the
        // admin workflow id and then the manager workflow id, with no spaces.
        String workflowIds = single.getTemplateSettings().getWorkflowIdsCSV();
        assertTrue(dialogHtml, dialogHtml.contains("data-internal-name=\"" + SINGLE_OTHER + "\" data-workflow-ids=\""
                + workflowIds + "\""));
        // WorkFlowSelectorDialog: the workflows of those ids
        List<Workflow> offered = new ArrayList<Workflow>();
        // Each piece is parsed with Long.valueOf. An empty CSV would make this throw, but this
        // template carries two ids.
        for (String id : workflowIds.split(",")) {
            offered.add(TestHost.component(WorkflowService.class).findById(Long.valueOf(id)));
        }
        Map<String, Object> selector = new HashMap<String, Object>();
        selector.put("workFlows", offered);
        selector.put("template", single.getId());
        String selectorHtml = render("/templates/upraise/form/workflow_selector_dialog.vm", selector);
        assertTrue(selectorHtml, selectorHtml.contains("value=\"" + workflow(TO_MANAGER).getId() + "\""));

        // SaveForm (new) and the form list (ListAll, FilterForms)
        Form created = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        // The form must show in the list filtered by its modifier, the same filter the form list
        // page builds.
        assertTrue(listedFormIds("admin").contains(created.getId()));
        Form stored = forms().findById(created.getId());
        // createForm always adds three questions: the opinion scale, the paragraph and the
        // multiple choice.
        assertEquals(3, stored.getFields().size());
        assertEquals(TO_ADMIN, stored.getWorkflow().getName());
        assertEquals(SINGLE_OTHER, stored.getFormTemplate().getInternalName());
        // The design is still editable because nothing has been distributed yet. The last test
        // checks that it locks once a distribution has run.
        assertTrue(stored.isCanEditDesign());
        assertTrue(stored.canUserViewTemplate(admin));

        // SaveForm (edit): renamed, the choice question dropped, a question added
        Form edited = forms().findById(created.getId());
        assertTrue(FormPermission.hasEditTemlatePermission(admin, edited));
        String newName = unique("Renamed form");
        edited.setName(newName);
        edited.setSettings(FormsTestSupport.formSettings(newName));
        // The sublist is copied into a new ArrayList because subList is a view backed by the
        // form's own list. Its first two entries are the scale and paragraph questions, as the
        // name check below confirms.
        List<Field> fields = new ArrayList<Field>(edited.getFields().subList(0, 2));
        // Reuses sequence number 3, freed by the dropped choice question. Null weightage and
        // choices give an unscored question without options.
        fields.add(field(3, FormQuestionSectionsEnum.MANAGER_ONLY.getId(), "YesNo", "Would you again?", false, null, null));
        edited.setFields(fields);
        forms().updateForm(edited);
        Form reread = forms().findById(created.getId());
        assertEquals(newName, reread.getName());
        Set<String> names = new HashSet<String>();
        for (Field f : reread.getFields()) {
            names.add(f.getName());
        }
        // Compared as a set, so the order in which getFields returns the questions does not
        // matter.
        assertEquals(new HashSet<String>(Arrays.asList("How well did it go?", "Anything else?", "Would you again?")), names);

        // EditForm renders the builder with the questions
        Map<String, Object> builder = new HashMap<String, Object>();
        builder.put("form", reread);
        builder.put("selectedWorkflow", reread.getWorkflow());
        String builderHtml = render("/templates/upraise/form/form_builder_view.vm", builder);
        // The builder labels each question as "label (type)".
        assertTrue(builderHtml, builderHtml.contains("Would you again? (YesNo)"));

        // CopyAndCreateForm: the copy is named after the original and saved as a new form
        Form copy = forms().findById(created.getId());
        // The name is written both into the "en" object of the settings JSON and onto the form, so
        // both places carry the copy's name.
        JSONObject settings = new JSONObject(copy.getSettings());
        String copyName = TestHost.text("upraise.copy.of.text") + " " + newName;
        settings.getJSONObject("en").put("name", copyName);
        copy.setSettings(settings.toString());
        copy.setName(copyName);
        // Ids are cleared on the form and on every field. The assertions below check that
        // createForm gives the copy its own id and all three questions.
        copy.setId(null);
        for (Field f : copy.getFields()) {
            f.setId(null);
        }
        Form copied = forms().createForm(copy);
        assertFalse(copied.getId().equals(created.getId()));
        assertEquals(copyName, forms().findById(copied.getId()).getName());
        assertEquals(3, forms().findById(copied.getId()).getFields().size());

        // CreateCategory: a new label of type 4 on the form
        Label label = new Label();
        label.setName(unique("Yearly"));
        label.setType(4);
        label = TestHost.component(LabelService.class).createLabel(label);
        Form categorised = forms().findById(created.getId());
        categorised.setLabels(Collections.singletonList(label));
        // The labels and this flag go through updateForm together. The search below then finds the
        // form by the label's id.
        categorised.setCategoryUpdate(true);
        forms().updateForm(categorised);
        FormFilter byCategory = new FormFilter();
        byCategory.setPage(1);
        byCategory.setPageSize(10);
        byCategory.setSortBy("CREATED");
        byCategory.setSortOrder("DESC");
        // The filter takes Integer category ids, so the label's Long id is narrowed with intValue.
        byCategory.setCategoryId(Collections.singletonList(label.getId().intValue()));
        List<Form> inCategory = forms().search(null, byCategory).getResults();
        // The label is new, so exactly one form, the one just categorised, can carry it.
        assertEquals(1, inCategory.size());
        assertEquals(created.getId(), inCategory.get(0).getId());
        assertEquals(label.getName(), inCategory.get(0).getLabels().get(0).getName());

        // DeleteForm
        assertTrue(FormPermission.hasDeleteTemlatePermission(admin, reread));
        // Deletes the copy, not the original, which the HTTP pickers below still need.
        assertTrue(forms().deleteForm(copied.getId()));
        // Deletion keeps the row: findById still returns it, flagged as deleted, while the list
        // built by listedFormIds drops it.
        assertTrue(forms().findById(copied.getId()).getIsDeleted());
        assertFalse(listedFormIds("admin").contains(copied.getId()));

        // the ungated pickers: SuggestForms finds the form by a part of its name, GetForm describes it
        String part = newName.substring(newName.lastIndexOf(' ') + 1);
        // The query is the text after the last space of the new name; if the name had no space,
        // lastIndexOf returns -1 and the whole name is used.
        Http.Answer suggest = Http.get("/secure/upraise/form/URFormAction!SuggestForms.jspa?query=" + part
                + "&maxResults=5", "admin");
        assertEquals(suggest.toString(), 200, suggest.status);
        // The JSON must carry the id immediately followed by the renamed name for this form.
        assertTrue(suggest.body, suggest.body.contains("\"id\":" + created.getId() + ",\"name\":\"" + newName + "\""));
        Http.Answer get = Http.get("/secure/upraise/form/URFormAction!GetForm.jspa?id=" + created.getId(), "admin");
        assertEquals(get.toString(), 200, get.status);
        assertTrue(get.body, get.body.contains("\"name\":\"" + newName + "\""));
        assertTrue(get.body, get.body.contains("\"isCanEdit\":true"));

        // SaveForm itself answers with the plugin's licence refusal (a redirect to its licence page)
        Http.Answer refused = Http.postForm("/secure/upraise/form/URFormAction!SaveForm.jspa", "admin", "name=x");
        // A direct POST meets the licence check and is answered with a 302 to the licence servlet.
        // This is why the steps above call the services instead.
        assertEquals(refused.toString(), 302, refused.status);
        assertTrue(refused.location, refused.location.endsWith("/plugins/servlet/lantetia-upraise-license"));
    }

    @Test
    public void archivedDistributionsLeaveTheFormList() throws Exception {
        User admin = signIn("admin", true);
        Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        // One pair, so a single distribution user: alice reviewed by bob. Status 1 stamps the
        // distribution's start date as now.
        Distribution distribution = saveDistribution(form, 1, "admin", new String[] {"alice", "bob"});
        // The scheduled distribution job runs now, so the distribution is live before it is
        // archived.
        distribute(distribution);
        // ArchiveForm: the distribution is archived with the message
        forms().archiveDistribution(distribution.getId(), "kept for the records");
        Distribution archived = forms().findDistribution(distribution.getId());
        // 3 is the status the archived distribution reads back with.
        assertEquals(3, archived.getStatus());
        // ArchiveFormListAll lists it
        boolean listed = false;
        for (Distribution d : forms().findAllArchivedDistributions()) {
            // The flag accumulates across all archived distributions. A match needs both this
            // distribution's id and the archive message.
            listed |= d.getId().equals(distribution.getId()) && "kept for the records".equals(d.getArchiveMessage());
        }
        assertTrue("listed with its message", listed);
        // FilterForms: the form list shows the form, which has no active distribution left
        FormFilter filter = new FormFilter();
        filter.setPage(1);
        filter.setPageSize(10);
        filter.setSortBy("CREATED");
        filter.setSortOrder("DESC");
        // Narrowed to this single form, so get(0) below is always this form.
        filter.setFormIds(Collections.singletonList(form.getId().intValue()));
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("searchResults", forms().search(null, filter));
        context.put("showDefault", false);
        context.put("loggedIn", admin);
        // Whitespace runs are collapsed so the contains checks do not depend on the template's
        // line breaks or indentation.
        String html = render("/templates/upraise/form/form_list_view.vm", context).replaceAll("\\s+", " ");
        assertTrue(html, html.contains(form.getName() + "</a>"));
        assertTrue(html, html.contains("data-distribution-id=\"" + distribution.getId() + "\""));
        // The archived distribution no longer counts as active, even though the list still renders
        // its id.
        assertEquals(0, forms().search(null, filter).getResults().get(0).getActiveDistributionsCount());
    }

    @Test
    public void initialSetupOffersTheDefaultTemplatesWithTheirWorkflows() throws Exception {
        signIn("admin", true);
        Map<String, FormTemplate> templates = new HashMap<String, FormTemplate>();
        // Keyed by internal name; a later template with the same internal name would replace an
        // earlier one.
        for (FormTemplate t : forms().getAllFormTemplates()) {
            templates.put(t.getInternalName(), t);
        }
        assertTrue(templates.keySet().toString(), templates.keySet().containsAll(
                Arrays.asList("raw_appraisal_template", SINGLE_OTHER, SINGLE_SELF, REVIEW_360)));
        // Expected order: the admin workflow first, then the manager workflow, joined by a single
        // comma.
        String both = workflow(TO_ADMIN).getId() + "," + workflow(TO_MANAGER).getId();
        assertEquals(both, templates.get(SINGLE_OTHER).getTemplateSettings().getWorkflowIdsCSV());
        assertEquals(both, templates.get(SINGLE_SELF).getTemplateSettings().getWorkflowIdsCSV());
        assertEquals(String.valueOf(workflow(TO_ADMIN_360).getId()),
                templates.get(REVIEW_360).getTemplateSettings().getWorkflowIdsCSV());
        assertEquals("self_reviewer", templates.get(SINGLE_SELF).getResponderType());
        // The sections array is compared as a list, so it must hold exactly MANAGER_ONLY and
        // nothing else.
        assertEquals(Arrays.asList(FormQuestionSectionsEnum.MANAGER_ONLY),
                Arrays.asList(templates.get(SINGLE_OTHER).getTemplateSettings().getSections()));
        // the appraisal template's own workflows are not among the defaults
        assertEquals("", templates.get("raw_appraisal_template").getTemplateSettings().getWorkflowIdsCSV());
        // Each default workflow must exist by name and carry a display name.
        for (String name : new String[] {TO_ADMIN, TO_MANAGER, TO_ADMIN_360}) {
            assertNotNull(name, workflow(name).getDisplayName());
        }
    }

    @Test
    public void onlyPermittedUsersMayTouchTemplatesAndUsedDesignsAreLocked() throws Exception {
        // Creates carol's plugin user without signing her in. No one is signed in after the
        // previous test's signOut, so the helper signs out again afterwards.
        User carol = user("carol");
        signIn("admin", true);
        Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        // a plain user may neither create, see, edit nor delete another user's form
        assertFalse(FormPermission.hasCreateTemlate(carol));
        // Without the HR role, carol may not view a form that admin created.
        assertFalse(form.canUserViewTemplate(carol));
        assertFalse(FormPermission.hasEditTemlatePermission(carol, form));
        assertFalse(FormPermission.hasDeleteTemlatePermission(carol, form));
        signIn("carol", false);
        // Without a modifiedBy filter, carol's form list is still empty, so permissions alone keep
        // admin's form out of it.
        assertTrue(listedFormIds(null).isEmpty());

        // once distributed, the design of the form is locked, and deleting it deletes its distributions
        signIn("admin", true);
        Distribution distribution = saveDistribution(form, 1, "admin", new String[] {"alice", "bob"});
        distribute(distribution);
        // After the distribution has run, the design of the form can no longer be edited.
        assertFalse(forms().findById(form.getId()).isCanEditDesign());
        assertTrue(forms().deleteForm(form.getId()));
        // Deleting the form also flags its distribution as deleted, which can still be read back
        // by id.
        assertTrue(forms().findDistribution(distribution.getId()).getIsDeleted());
    }
}
