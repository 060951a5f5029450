/*
 * Integration tests drive the forms service through a test host, checking report data, template
 * rendering, the 360 respondent lookup and the JSON that the REST bean builders write. The shared
 * helper answered creates a distribution as admin and submits answers as each reviewer in turn,
 * then returns the distribution reloaded by id. signIn switches the current user mid-test, and the
 * @After method signs out so no session carries into the next test. The REST test repeats each
 * endpoint's steps by hand: it builds a filter, runs the service, attaches user details looked up
 * by username, then serialises through a bean builder with Http.written.
 */
package com.lantetia.upraise.forms;

import static com.lantetia.upraise.forms.FormsTestSupport.REVIEW_360;
import static com.lantetia.upraise.forms.FormsTestSupport.SINGLE_OTHER;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN_360;
import static com.lantetia.upraise.forms.FormsTestSupport.answers;
import static com.lantetia.upraise.forms.FormsTestSupport.createForm;
import static com.lantetia.upraise.forms.FormsTestSupport.distribute;
import static com.lantetia.upraise.forms.FormsTestSupport.distributionUsers;
import static com.lantetia.upraise.forms.FormsTestSupport.execute;
import static com.lantetia.upraise.forms.FormsTestSupport.forms;
import static com.lantetia.upraise.forms.FormsTestSupport.responses;
import static com.lantetia.upraise.forms.FormsTestSupport.save360Distribution;
import static com.lantetia.upraise.forms.FormsTestSupport.saveDistribution;
import static com.lantetia.upraise.forms.FormsTestSupport.user;
import static com.lantetia.upraise.testsupport.TestHost.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.rest.v1.form.DistributionBeanBuilder;
import com.lantetia.upraise.jira.rest.v1.form.FormBeanBuilder;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.DistributionFilter;
import com.lantetia.upraise.vos.FormFilter;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.ResponseResult;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Test;

/**
 * Reports of review forms and the public form REST API, behind their licence check: what the
 * entries compute and render after it, and the beans the REST module writes.
 */
public class FormReportsTest {

    /**
     * Runs after every test, so a test that ends signed in as a reviewer or as admin leaves no
     * user behind for the next one.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** A form whose two pairs have both submitted: ratings 4 and 5, choices High (2) and Low (1). */
    private static Distribution answered(Form form) throws Exception {
        // Admin creates and distributes the form, then each reviewer signs in before execute, so
        // every Submit is recorded under that reviewer's own identity.
        signIn("admin", true);
        Distribution distribution = saveDistribution(form, 1, "admin", new String[] {"alice", "bob"},
                new String[] {"dave", "carol"});
        distribute(distribution);
        for (DistributionUser du : distributionUsers(distribution)) {
            // Bob's answer set fills questions 1, 2 and 3, while the other reviewer skips question
            // 2, which is why the text report later holds one answer.
            boolean bob = "bob".equals(du.getReviewer().getUsername());
            signIn(du.getReviewer().getUsername(), false);
            execute(du, "Submit", bob ? answers(1, "4", 2, "Fine", 3, "2") : answers(1, "5", 3, "1"));
        }
        // Signing back in as admin and reloading by id hands callers the distribution as stored
        // after both submissions, not the object built before them.
        signIn("admin", true);
        return forms().findDistribution(distribution.getId());
    }

    /**
     * Returns the first field of the given type, so on a form with two fields of one type the
     * later one is never reached.
     */
    private static Field field(Form form, String type) {
        for (Field f : form.getFields()) {
            if (type.equals(f.getType())) {
                return f;
            }
        }
        // An AssertionError here fails the calling test at once, naming the missing type.
        throw new AssertionError("no " + type);
    }

    /** The chart data FieldReport computes for a question outside the about-and-manager section. */
    private static Map<String, Object> fieldReport(Form form, Distribution distribution, Field field) throws Exception {
        // The map mirrors a report request: admin as viewer, a single distribution id given as a
        // string, an empty userIds array, reviewer filtering, and the field's section next to its
        // id.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("loggedInUser", user("admin"));
        parameters.put("formId", form.getId());
        parameters.put("distIds", new String[] {String.valueOf(distribution.getId())});
        parameters.put("userIds", new long[0]);
        parameters.put("fieldId", field.getId());
        parameters.put("sectionId", field.getSection());
        parameters.put("filterBy", "reviewer");
        // The service returns a Field that carries the matching report answers, and the chart map
        // is derived from those answers.
        Field reported = forms().generateFieldReportsData(parameters);
        return reported.getReportAnswersChartData(reported.getReportAnswers());
    }

    @Test
    public void reportsOfAForm() throws Exception {
        // Alice is checked before anyone signs in, and admin is checked after signing in with the
        // flag set to true.
        assertFalse(CompanyDirectoryPermission.hasViewReportsPermission(user("alice")));
        User admin = signIn("admin", true);
        // ReportsView and CompareReportsView are for those who may view reports
        assertTrue(CompanyDirectoryPermission.hasViewReportsPermission(admin));
        // The form is created and then loaded by id, and the loaded copy supplies the fields and
        // sections used below.
        Form form = forms().findById(createForm(SINGLE_OTHER, TO_ADMIN, "admin").getId());
        Distribution distribution = answered(form);

        // SetForm: the report of the form shows the questions of its sections
        Map<String, Object> context = new HashMap<String, Object>();
        List<FormQuestionSectionsEnum> sections = new ArrayList<FormQuestionSectionsEnum>();
        // Collects only the sections that hold at least one field; the single-section form yields
        // exactly one.
        for (FormQuestionSectionsEnum s : FormQuestionSectionsEnum.values()) {
            if (form.getSectionFields(s.getId()).size() > 0) {
                sections.add(s);
            }
        }
        assertEquals(1, sections.size());
        context.put("form", form);
        context.put("showSections", sections);
        context.put("distributionTitle", distribution.getTitle());
        // Each assertion passes the rendered text as its message, so a failure shows the whole
        // output.
        String writer = TestHost.render("/templates/upraise/form/form_reports_view.vm", context);
        assertTrue(writer, writer.contains("How well did it go?</li>"));
        assertTrue(writer, writer.contains("Distributions: " + distribution.getTitle()));

        // FieldReport: the answers of the completed forms counted per option
        Map<String, Object> scale = fieldReport(form, distribution, field(form, "OpinionScale"));
        // The scale map lists every point from 1 to 5 in order, including zeros. The two
        // submissions gave 4 and 5, so only those keys count 1.
        assertEquals("{1=0, 2=0, 3=0, 4=1, 5=1}", scale.toString());
        Map<String, Object> choice = fieldReport(form, distribution, field(form, "MultipleChoice"));
        // The choice map is keyed by option name with Low before High, and comparing its toString
        // also fixes that order.
        assertEquals("{Low=1, High=1}", choice.toString());
        // the texts are listed as they were answered
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Unlike fieldReport, this request sends no loggedInUser, userIds or sectionId.
        parameters.put("formId", form.getId());
        parameters.put("distIds", new String[] {String.valueOf(distribution.getId())});
        parameters.put("fieldId", field(form, "ParagraphText").getId());
        parameters.put("filterBy", "reviewer");
        Field text = forms().generateFieldReportsData(parameters);
        // Only bob answered the paragraph question, so exactly one answer with his text comes
        // back.
        assertEquals(1, text.getReportAnswers().size());
        assertEquals("Fine", text.getReportAnswers().get(0).getValue());
    }

    @Test
    public void anonymous360ReportIsForHrTheUserAndTheirManagers() throws Exception {
        signIn("admin", true);
        Form form = createForm(REVIEW_360, TO_ADMIN_360, "admin");
        Distribution distribution = save360Distribution(form, 0, "alice", true, "bob", "carol", null);
        distribute(distribution);
        // ViewFormResponseAnonymous: HR, the user reviewed and the reviewers of type manager may see it
        List<DistributionUser> managers = forms().findRespondentsOfForm360(distribution.getId(), user("alice").getId(), 1);
        Set<String> managerNames = new HashSet<String>();
        for (DistributionUser du : managers) {
            managerNames.add(du.getReviewer().getUsername());
        }
        assertEquals(java.util.Collections.singleton("bob"), managerNames);
        // Carol is a reviewer of the same distribution, so her absence shows the lookup narrows
        // the reviewers rather than returning all of them.
        assertFalse(managerNames.contains("carol"));
    }

    @Test
    public void publicRestOfForms() throws Exception {
        signIn("admin", true);
        Form form = forms().findById(createForm(SINGLE_OTHER, TO_ADMIN, "admin").getId());
        Distribution distribution = answered(form);
        I18nResolver i18n = TestHost.component(I18nResolver.class);

        // the entries answer with the plugin's refusal
        Http.Answer refused = Http.get("/rest/lantetia-upraise/1.0/form/getTemplates", "admin");
        assertEquals(refused.toString(), 400, refused.status);
        assertEquals(i18n.getText("upraise.plugin.license.invalid"), refused.body);

        // getTemplates
        FormFilter templates = new FormFilter();
        // Requests the first page of 50 templates, newest created first, with default templates
        // included.
        templates.setPage(0);
        templates.setPageSize(50);
        templates.setSortBy("CREATED");
        templates.setSortOrder("DESC");
        templates.setShowDefault(true);
        templates.setStartAt(0);
        com.lantetia.upraise.vos.UpraiseSearchResults<Form> found = forms().search(null, templates);
        // Modifier names go into a set so each user is looked up once; a form whose modifier is
        // not found gets null details.
        Set<String> modifiers = new HashSet<String>();
        for (Form f : found.getResults()) {
            modifiers.add(f.getModifiedBy());
        }
        Map<String, UserDetails> modifierDetails = FormsTestSupport.users().findJiraUsers("admin", modifiers);
        for (Form f : found.getResults()) {
            f.setModifiedByDetails(modifierDetails.get(f.getModifiedBy()));
        }
        // The written list must carry, for this form, a fetchQuestionsUrl built from the base URL,
        // the REST path and the form id.
        JsonNode list = Http.written(TestHost.component(FormBeanBuilder.class).buildSearchResults(found, 0));
        assertTrue(list.toString(), list.toString().contains("\"fetchQuestionsUrl\":\"" + host.HostSettings.baseUrl()
                + "/rest/lantetia-upraise/1.0/form/getTemplateQuestions/" + form.getId() + "\""));

        // getTemplateQuestions/{id}: one tab per section of the template, with the questions
        JsonNode questions = Http.written(TestHost.component(FormBeanBuilder.class).buildTemplateQuetions(form));
        assertEquals(form.getName(), questions.get("name").asText());
        // The first tab is the manager-only section, holding all three questions of the form.
        JsonNode tab = questions.get("tabs").get(0);
        assertEquals(i18n.getText(FormQuestionSectionsEnum.MANAGER_ONLY.getTitleKey()), tab.get("tabName").asText());
        assertEquals(3, tab.get("fields").size());
        JsonNode scale = tab.get("fields").get(0).get("settings");
        // The range is written as "min, max", the extreme labels are comma-joined, and mandatory
        // is written as the translated yes text.
        assertEquals("1, 5", scale.get("range").asText());
        assertEquals("Poor, Great", scale.get("extremeLabels").asText());
        assertEquals(i18n.getText("upraise.yes.text"), scale.get("isMandatory").asText());
        JsonNode choices = tab.get("fields").get(2).get("settings").get("choices");
        // Index 1 is High with id 2, the same id bob submitted as his choice.
        assertEquals("High", choices.get(1).get("name").asText());
        assertEquals(2, choices.get(1).get("id").asInt());

        // getDistributions?id=
        DistributionFilter filter = new DistributionFilter();
        // The filter is narrowed to this distribution's id, so exactly one result is expected.
        filter.setId(distribution.getId());
        filter.setPage(0);
        filter.setPageSize(10);
        filter.setSortBy("CREATED");
        filter.setSortOrder("DESC");
        filter.setStartAt(0);
        filter.setLoggedInUser("admin");
        com.lantetia.upraise.vos.UpraiseSearchResults<Distribution> dists = forms().filterDistributions(filter);
        // Only admin's details are fetched, so any of the three usernames that is not admin gets
        // null details.
        Map<String, UserDetails> adminDetails = FormsTestSupport.users().findJiraUsers("admin",
                java.util.Collections.singleton("admin"));
        for (Distribution d : dists.getResults()) {
            d.setScheduledByDetails(adminDetails.get(d.getScheduledBy()));
            d.setCreatedByDetails(adminDetails.get(d.getCreatedBy()));
            d.setModifiedByDetails(adminDetails.get(d.getModifiedBy()));
        }
        assertEquals(1, dists.getResults().size());
        JsonNode distributions = Http.written(TestHost.component(DistributionBeanBuilder.class).buildSearchResults(dists, 0));
        assertTrue(distributions.toString(), distributions.toString().contains("\"" + distribution.getTitle() + "\""));

        // getDistributionUsers/{id}
        ResponseFilter users = new ResponseFilter();
        users.setDistributionId(distribution.getId());
        users.setPage(0);
        users.setPageSize(20);
        // Rows are sorted by USER_ID ascending, at most 20 per page.
        users.setSortBy("USER_ID");
        users.setSortOrder("ASC");
        users.setStartAt(0);
        users.setLoggedInUser("admin");
        ResponseResult result = forms().findFilterDistributionUsers(null, users);
        // Both parties of each row are gathered so that one lookup covers every reviewee and
        // reviewer.
        Set<String> people = new HashSet<String>();
        for (Object row : result.getResults()) {
            people.add(((DistributionUser) row).getUser().getUsername());
            people.add(((DistributionUser) row).getReviewer().getUsername());
        }
        Map<String, UserDetails> details = FormsTestSupport.users().findJiraUsers("admin", people);
        for (Object row : result.getResults()) {
            DistributionUser du = (DistributionUser) row;
            du.setUserDetails(details.get(du.getUser().getUsername()));
            du.setReviewerDetails(details.get(du.getReviewer().getUsername()));
        }
        JsonNode distributionUsers = Http.written(TestHost.component(DistributionBeanBuilder.class).buildDistributionUsers(
                distribution, result, 0, false, forms().findFormById(form.getId()), user("admin"), false));
        // Display names appear only because the details attached above reach the written JSON.
        assertTrue(distributionUsers.toString(), distributionUsers.toString().contains("Alice Archer"));
        assertTrue(distributionUsers.toString(), distributionUsers.toString().contains("Carol Chen"));

        // getDistributionUserResponses/{id}: the answers of one form
        DistributionUser bobs = null;
        // Keeps the last row whose reviewer is bob; if there is none, bobs stays null and the next
        // call throws.
        for (DistributionUser du : distributionUsers(distribution)) {
            bobs = "bob".equals(du.getReviewer().getUsername()) ? du : bobs;
        }
        DistributionUser loaded = responses().findDistributionUser(bobs.getId(), "admin", true);
        Map<String, UserDetails> partyDetails = FormsTestSupport.users().findJiraUsers("admin",
                new HashSet<String>(java.util.Arrays.asList("alice", "bob", "admin")));
        loaded.setUserDetails(partyDetails.get("alice"));
        loaded.setReviewerDetails(partyDetails.get("bob"));
        loaded.setAssignedToDetails(partyDetails.get("admin"));
        // Answers come back keyed by field id and are attached to each field of the loaded form; a
        // field with no answers gets null.
        Map<Long, Map<String, com.lantetia.upraise.models.form.ResponseAnswer>> byField = loaded.getFieldUserResponses();
        for (Field f : loaded.getDistribution().getForm().getFields()) {
            f.setResponseAnswers(byField.get(f.getId()));
        }
        List<FormQuestionSectionsEnum> sections = new ArrayList<FormQuestionSectionsEnum>();
        // Only the manager-only section is asked for, the one that holds every question of this
        // form.
        sections.add(FormQuestionSectionsEnum.MANAGER_ONLY);
        JsonNode answers = Http.written(TestHost.component(DistributionBeanBuilder.class).buildDistributionUsersResponse(
                loaded, forms().findDistribution(distribution.getId()), user("admin"), false, sections));
        assertTrue(answers.toString(), answers.toString().contains("\"Fine\""));
        assertTrue(answers.toString(), answers.toString().contains("Bob Baker"));
        // the score of the section out of the best one possible: (4*4 + 2*2) / 6 of (5*4 + 2*2) / 6
        assertTrue(answers.toString(), answers.toString().contains("\"value\":\"3.33 / 4.00\""));
        // A choice answer is written as its option id together with its option name.
        assertTrue(answers.toString(), answers.toString().contains("{\"id\":2,\"value\":\"High\"}"));
    }
}
