/*
 * Integration tests that link objectives to the issue DEMO-6 and check what the objective
 * attribute field shows, searches and indexes on a live host. The state they share is the SETTING
 * value, which picks the objective attribute the field displays; each test sets it as it needs,
 * and the before/after pair puts the original back. The linkedObjective helper creates an
 * objective and links it to DEMO-6. The other helpers read the field back three ways: by scraping
 * the issue page, by running JQL through the plugin's search action, or by filling a Lucene
 * document with the indexer. Titles carry System.nanoTime() so that objectives left by earlier
 * runs never match.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.customfields.config.LevelOptions;
import com.lantetia.upraise.jira.customfields.searchers.ObjectiveAttributeSearcher;
import com.lantetia.upraise.jira.customfields.searchers.indexer.ObjectiveAttributeFieldIndexer;
import com.lantetia.upraise.jira.customfields.searchers.transformer.ObjectiveAttributeSearchInputTransformer;
import com.lantetia.upraise.jira.customfields.searchers.validator.DisplayAttributeValidator;
import com.lantetia.upraise.jira.customfields.searchers.values.DisplayOptionsClauseValuesGenerator;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestData;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.searchers.SimpleAllTextCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldValueGeneratingClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.transformer.RelativeDateSearcherInputTransformer;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operator.Operator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.document.Document;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The objective attribute custom field on the host's field of the plugin's type (id 10300) and its
 * searcher, clause validator, value generator and indexer.
 */
public class ObjectiveFieldTest {

    /**
     * Id of the issue that the pages reach by the key DEMO-6. Objectives linked to this id must
     * show up under /browse/DEMO-6, so the id and the key have to name the same issue.
     */
    private static final long DEMO_6 = 10105L;
    /**
     * Settings key whose value names the objective attribute that field 10300 shows, such as
     * "name", "id", "level" or "endDate". The configuration action writes it, and the searcher and
     * the indexer follow it.
     */
    private static final String SETTING = "OBJ_ATTR_CONFIG_customfield_10300";

    /**
     * Value of SETTING before the test, possibly null; restore() writes it back.
     */
    private String oldAttribute;

    @Before
    public void signIn() throws Exception {
        TestHost.signIn(USER, true);
        // Read after sign-in, so the value saved is the one the admin's settings service returns.
        oldAttribute = settings().get(SETTING);
    }

    @After
    public void restore() {
        // Objects.equals handles a null on either side, and the value is written back only when a
        // test changed it.
        if (!Objects.equals(oldAttribute, settings().get(SETTING))) {
            settings().put(SETTING, oldAttribute);
        }
        // Runs after the restore, so the settings are written back while the admin is still signed
        // in.
        TestHost.signOut();
    }

    private static SettingsService settings() {
        return TestHost.component(SettingsService.class);
    }

    private static CustomField field() {
        // Numeric form of the field whose string id is customfield_10300; that string id names the
        // settings key, the searcher and the index fields.
        return TestHost.component(CustomFieldManager.class).getCustomFieldObject(10300L);
    }

    private static Issue issue(long id) {
        return TestHost.component(IssueManager.class).getIssueObject(id);
    }

    private static ApplicationUser user(String key) {
        return ComponentAccessor.getUserManager().getUserByKey(key);
    }

    private static Objective linkedObjective(String title, ObjectiveCycle cycle) {
        // The third argument is the level: the indexer test finds upraise.obj.level.3 for
        // objectives made here.
        Objective objective = TestData.objective(title, cycle, 3);
        // Link from the new objective to issue DEMO_6, created by the admin; weightage 5 is set
        // before the service stores it.
        ObjectiveLink link = new ObjectiveLink(null, USER, null, USER, null, null, 1, objective.getID(), DEMO_6, null, null);
        link.setWeightage(5);
        service().createObjectiveLink(link, objective.getID());
        return objective;
    }

    /** The issue page shows the field with the linked objectives, to users with UpRaise access only. */
    @Test
    public void issuePageShowsTheLinkedObjectivesToUsersWithAccess() throws Exception {
        // Signing bob in yields his User, whose id the role change below needs. Signing USER in
        // again makes the admin the current user for the setup that follows.
        User bob = TestHost.signIn("bob", false);
        TestHost.signIn(USER, true);
        // With the name shown, the objective's title is the text the page assertions look for.
        settings().put(SETTING, "name");
        Objective objective = linkedObjective("Shown " + System.nanoTime(), cycle("Field"));

        Http.Answer admin = Http.get("/browse/DEMO-6", USER);
        assertEquals(admin.toString(), 200, admin.status);
        assertTrue(admin.body, admin.body.contains("<b>Objective:</b>"));
        // The value is rendered as a link to the objective's details page, with the title as link
        // text.
        assertTrue(admin.body, admin.body.contains("URObjectiveAction!ObjectiveDetails.jspa?ID=" + objective.getID() + "\">"
                + objective.getTitle() + "</a>"));
        // Before his role changes, bob sees the title like the admin does.
        assertTrue(Http.get("/browse/DEMO-6", "bob").body.contains(objective.getTitle()));
        // With the NO_ACCESS role, bob still gets the field's label but not the objective's title.
        TestHost.component(UserService.class).changeRole(bob.getId(),
                TestHost.component(RoleService.class).getRoleByName("NO_ACCESS"), USER);
        try {
            String page = Http.get("/browse/DEMO-6", "bob").body;
            assertTrue(page, page.contains("<b>Objective:</b>"));
            assertFalse(page, page.contains(objective.getTitle()));
        } finally {
            // In finally, so USER is the current user again for the next test even when an
            // assertion fails.
            TestHost.signIn("bob", false);
            TestHost.signIn(USER, true);
        }
    }

    /**
     * The field's configuration page (UREditObjAttrConfig) offers the attributes, stores the chosen one and
     * returns to Jira's field configuration; the field then shows that attribute; an unknown one is refused.
     */
    @Test
    public void configurationActionChoosesTheAttributeShown() throws Exception {
        Objective objective = linkedObjective("Configured " + System.nanoTime(), cycle("Config"));
        String action = "/secure/admin/UREditObjAttrConfig.jspa?fieldConfigId=10300";

        // The form lists the objective attributes as options; cycleStatus is one of them.
        Http.Answer form = Http.get(action, USER);
        assertEquals(form.toString(), 200, form.status);
        assertTrue(form.body, form.body.contains("Objective attribute: Objective"));
        assertTrue(form.body, form.body.contains("<option value=\"cycleStatus\""));

        // A valid attribute is stored and answered with a 302 redirect to Jira's configuration
        // page of the same field.
        Http.Answer saved = Http.postForm(action, USER, "attributeName=id&Save=Save");
        assertEquals(saved.toString(), 302, saved.status);
        assertTrue(saved.location, saved.location.endsWith("/secure/admin/ConfigureCustomField!default.jspa?customFieldId=10300"));
        assertEquals("id", settings().get(SETTING));
        // Once "id" is stored, the issue page shows the objective's id in place of its title.
        assertTrue(shownValues().contains(String.valueOf(objective.getID())));

        // An unknown attribute re-renders the form with 200 and leaves the stored "id" unchanged.
        Http.Answer refused = Http.postForm(action, USER, "attributeName=colour&Save=Save");
        assertEquals(refused.toString(), 200, refused.status);
        assertEquals("id", settings().get(SETTING));
        // bob is not an admin and is refused with 403.
        assertEquals(403, Http.get(action, "bob").status);
    }

    /** The values the issue page of DEMO-6 shows in the field, for admin. */
    private static List<String> shownValues() throws Exception {
        String body = Http.get("/browse/DEMO-6", USER).body;
        String start = "<b>Objective:</b> ";
        // Takes the text between the label and the first following </div>. For "<b>Objective:</b>
        // <a ..>A</a>, <a ..>B</a></div>" the text is "<a ..>A</a>, <a ..>B</a>".
        String text = body.substring(body.indexOf(start) + start.length(), body.indexOf("</div>", body.indexOf(start)));
        // Strips the tags and splits on ", ", so the example gives ["A", "B"].
        return Arrays.asList(text.replaceAll("<[^>]*>", "").trim().split(", "));
    }

    /** GetIssues of URJQLSearchAction, as the issue pickers search, with every project enabled. */
    private static Http.Answer issues(String jql) throws Exception {
        // Enables the field for every project, with no exceptions, for the duration of one search.
        // setSettings returns the previous values, and the finally block restores them.
        Map<String, String> saved = TestHost.setSettings("default_cf_enabled", "true", "cf_enabled_exceptions", null);
        try {
            // The JQL goes URL-encoded as a query parameter. The action answers JSON with "total"
            // and "issues", or an error status.
            return Http.get("/secure/upraise/common/URJQLSearchAction!GetIssues.jspa?setting=default_cf_enabled&jql="
                    + URLEncoder.encode(jql, "UTF-8"), USER);
        } finally {
            TestHost.restoreSettings(saved);
        }
    }

    /**
     * A JQL query on the field runs through its searcher: with the objective's name shown, a word of one title
     * finds the issue linked to that objective only; with the level shown, an unknown level is the query's error.
     */
    @Test
    public void jqlOnTheFieldFindsIssuesByTheAttributeShown() throws Exception {
        settings().put(SETTING, "name");
        // A word unique to this run, so only this run's objective can match it.
        String word = "quokka" + System.nanoTime();
        linkedObjective("Grow the " + word + " colony", cycle("Search"));
        // A second objective in the same cycle, linked to issue 10106 rather than DEMO-6, so the
        // word search has a non-matching candidate.
        Objective other = TestData.objective("Count the wombats", cycle("Search"), 3);
        ObjectiveLink link = new ObjectiveLink(null, USER, null, USER, null, null, 1, other.getID(), 10106L, null, null);
        link.setWeightage(5);
        service().createObjectiveLink(link, other.getID());

        // The ~ operator searches the field's text, here the objective names, for the word.
        Http.Answer found = issues("cf[10300] ~ \"" + word + "\"");
        assertEquals(found.body, 200, found.status);
        JSONObject result = new JSONObject(found.body);
        // Exactly one hit, so the issue linked to "Count the wombats" is not returned.
        assertEquals(1, result.getInt("total"));
        assertEquals("DEMO-6", result.getJSONArray("issues").getJSONObject(0).getString("key"));

        settings().put(SETTING, "level");
        // The field is named here as "Objective". With levels shown, "Galaxy" is no level, so the
        // action answers 400 with a message that names the value.
        Http.Answer refused = issues("Objective = Galaxy");
        assertEquals(refused.body, 400, refused.status);
        assertTrue(refused.body, refused.body.contains("Galaxy"));
    }

    /** The searcher picks the JQL handling and search input by the attribute the field shows. */
    @Test
    public void searcherHandlesClausesByTheAttributeShown() {
        // init reads SETTING each time it runs, so calling it again after a settings change
        // switches the clause handler and the input transformer.
        ObjectiveAttributeSearcher searcher = TestHost.host().create(ObjectiveAttributeSearcher.class);
        settings().put(SETTING, "name");
        searcher.init(field());
        assertEquals("customfield_10300", searcher.getSearchInformation().getId());
        // Shown names get full-text clause handling.
        assertTrue(searcher.getCustomFieldSearcherClauseHandler() instanceof SimpleAllTextCustomFieldSearcherClauseHandler);
        assertTrue(searcher.getSearchInputTransformer() instanceof ObjectiveAttributeSearchInputTransformer);

        settings().put(SETTING, "level");
        searcher.init(field());
        // Shown levels get a handler that generates the allowed values.
        assertTrue(searcher.getCustomFieldSearcherClauseHandler() instanceof SimpleCustomFieldValueGeneratingClauseHandler);

        settings().put(SETTING, "endDate");
        searcher.init(field());
        // A shown date gets relative-date search input and no value-generating handler.
        assertTrue(searcher.getSearchInputTransformer() instanceof RelativeDateSearcherInputTransformer);
        assertFalse(searcher.getCustomFieldSearcherClauseHandler() instanceof SimpleCustomFieldValueGeneratingClauseHandler);
    }

    /**
     * The level clause (as the searcher builds it, on level options as the program starts with them) takes
     * the level names, offers them as values, and refuses other names and other operators.
     */
    @Test
    public void levelClauseTakesLevelNamesOnly() {
        // A fresh LevelOptions from the host carries the level options as the program starts with
        // them.
        LevelOptions levels = TestHost.host().create(LevelOptions.class);
        DisplayAttributeValidator<Integer> validator = new DisplayAttributeValidator<Integer>(
                TestHost.component(JqlOperandResolver.class), TestHost.component(I18nHelper.class), levels);
        ApplicationUser admin = user(USER);

        // Level names are the message keys upraise.obj.level.N, and an existing one passes with no
        // errors.
        MessageSet valid = validator.validate(admin, new TerminalClauseImpl("cf[10300]", Operator.EQUALS, "upraise.obj.level.1"));
        assertFalse(valid.getErrorMessages().toString(), valid.hasAnyErrors());
        // An unknown name yields exactly one error, and its text names the value.
        MessageSet unknown = validator.validate(admin, new TerminalClauseImpl("cf[10300]", Operator.EQUALS, "Galaxy"));
        assertEquals(1, unknown.getErrorMessages().size());
        assertTrue(unknown.getErrorMessages().toString(), unknown.getErrorMessages().iterator().next().contains("Galaxy"));
        // LIKE is refused even with a valid level name, because only equality is accepted.
        assertTrue(validator.validate(admin, new TerminalClauseImpl("cf[10300]", Operator.LIKE, "upraise.obj.level.1")).hasAnyErrors());

        List<String> values = new ArrayList<>();
        for (ClauseValuesGenerator.Result result : new DisplayOptionsClauseValuesGenerator<Integer>(levels)
                .getPossibleValues(admin, "cf[10300]", "", 10).getResults()) {
            values.add(result.getValue());
        }
        assertArrayEquals(new String[] {"upraise.obj.level.3", "upraise.obj.level.2", "upraise.obj.level.1"}, values.toArray());
    }

    private static Document index(String attribute) {
        // The setting is written before the indexer is built and run, so the document holds the
        // given attribute.
        settings().put(SETTING, attribute);
        ObjectiveAttributeFieldIndexer indexer = new ObjectiveAttributeFieldIndexer(TestHost.component(FieldVisibilityManager.class),
                field(), settings(), TestHost.component(DoubleConverter.class));
        // A fresh, empty document, so every value found in it comes from this indexer.
        Document document = new Document();
        indexer.addDocumentFieldsSearchable(document, issue(DEMO_6));
        return document;
    }

    /** The indexer puts the attribute of the issue's objectives into the issue's document, by the attribute shown. */
    @Test
    public void indexerPutsTheShownAttributeInTheDocument() {
        Objective objective = linkedObjective("Indexed " + System.nanoTime(), cycle("Index"));
        // Names go into customfield_10300 and also into customfield_10300_phrase.
        List<String> names = Arrays.asList(index("name").getValues("customfield_10300"));
        assertTrue(names.toString(), names.contains(objective.getTitle()));
        assertTrue(Arrays.asList(index("name").getValues("customfield_10300_phrase")).contains(objective.getTitle()));

        Document levels = index("level");
        // Levels are stored as their key, both in the plain field and in customfield_10300_raw.
        assertTrue(Arrays.asList(levels.getValues("customfield_10300")).contains("upraise.obj.level.3"));
        assertTrue(Arrays.asList(levels.getValues("customfield_10300_raw")).contains("upraise.obj.level.3"));

        // Ids are indexed as DoubleConverter's Lucene string of the number, so the expected value
        // is converted the same way.
        String id = TestHost.component(DoubleConverter.class).getStringForLucene(objective.getID().doubleValue());
        assertTrue(Arrays.asList(index("id").getValues("customfield_10300")).contains(id));
    }

    /** A change of an objective reaches the field of its issues (the OKR update listener empties their cache). */
    @Test
    public void objectiveChangeReachesTheIssueField() {
        settings().put(SETTING, "name");
        Objective objective = linkedObjective("Before " + System.nanoTime(), cycle("Listener"));
        assertTrue(String.valueOf(field().getValue(issue(DEMO_6))).contains(objective.getTitle()));

        // The objective is reloaded without key results and then renamed; setModifiedBy records
        // the admin as the editor.
        Objective changed = service().retrieveOnlyObjectiveEntity(objective.getID());
        changed.setTitle("After " + System.nanoTime());
        changed.setModifiedBy(USER);
        service().updateObjective(changed);
        // The field is read again after the update; the new title must appear and the old one must
        // be gone.
        String value = String.valueOf(field().getValue(issue(DEMO_6)));
        assertTrue(value, value.contains(changed.getTitle()));
        assertFalse(value, value.contains(objective.getTitle()));
    }
}
