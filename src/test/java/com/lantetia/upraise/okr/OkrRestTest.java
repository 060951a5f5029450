/*
 * Covers the public OKR REST resources by calling, in order, what each resource calls. Each flow
 * runs the validator from ObjectiveValidatorFactory, then the service and bean builder, and then
 * serialises the bean with Http.written to check the JSON field paths. Validators report through
 * an ErrorCollection that holds message keys, per-field errors and a status, and the assertions
 * match those directly. Titles carry System.nanoTime so each run creates objectives with distinct
 * titles. The one test that changes a setting puts the old value back in a finally block.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.keyResult;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.jira.rest.v1.okr.KeyResultBean;
import com.lantetia.upraise.jira.rest.v1.okr.KeyResultBeanBuilder;
import com.lantetia.upraise.jira.rest.v1.okr.ObjectiveBean;
import com.lantetia.upraise.jira.rest.v1.okr.ObjectiveBeanBuilder;
import com.lantetia.upraise.jira.rest.v1.okr.ObjectiveCycleBeanBuilder;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.validators.ObjectiveValidatorFactory;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

/**
 * The public OKR REST API. Every resource checks the licence first, which the host never has;
 * the tests call what each resource calls after the check, in its order, and write the answer as the
 * host's REST layer does (Jackson 1 with JAXB annotations).
 */
public class OkrRestTest {

    /**
     * Signs USER in as an administrator around each test; admin.user() supplies that user wherever
     * a validator or permission check needs the caller.
     */
    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    /**
     * Resolves the plugin-side User for a username, the form the validators and bean builders take
     * for the caller.
     */
    private static User user(String key) {
        return TestHost.component(UserService.class).findByUsername(null, key);
    }

    /**
     * Validators take this service to read feature switches such as the confidence-score setting
     * changed in one of the tests.
     */
    private static SettingsService settings() {
        return TestHost.component(SettingsService.class);
    }

    /** GET /okr/objective/{id} and GET /okr/keyresult/{id} past the licence check. */
    @Test
    public void objectiveAndKeyResultDetails() throws Exception {
        // The resource answers 400 with the translated invalid-licence text as its whole body,
        // which is why the rest of the test calls the steps after that check directly.
        Http.Answer refused = Http.get("/rest/lantetia-upraise/1.0/okr/keyresult/1", USER);
        assertEquals(400, refused.status);
        assertEquals(TestHost.text("upraise.plugin.license.invalid"), refused.body);

        ObjectiveCycle cycle = cycle("Rest");
        Objective created = objective("Open API " + System.nanoTime(), cycle, 3);
        ObjectiveKeyResult kr = keyResult(created, "Publish docs", 1, 1d);

        User loggedIn = user(USER);
        Objective objective = service().retrieveObjective(created.getID());
        // The details check must pass for the admin viewer before anything is built, matching the
        // order the resource follows.
        assertFalse(ObjectiveValidatorFactory.getObjectiveDetailsValidator(loggedIn, objective, settings()).validate().hasAnyErrors());
        // Owner details are filled in on the loaded objective before the bean is built, as the
        // resource does.
        TestHost.component(ObjectiveHelper.class).setOwnerDetails(true, objective);
        // Http.written serialises the bean as the REST layer would. The paths checked are
        // therefore the JSON names clients receive: the cycle under objectiveCycle.name and the
        // key results as a nested array.
        JsonNode json = Http.written(TestHost.component(ObjectiveBeanBuilder.class).build(objective, loggedIn));
        assertEquals(created.getID().longValue(), json.path("id").getLongValue());
        assertEquals(created.getTitle(), json.path("title").getTextValue());
        assertEquals(cycle.getTitle(), json.path("objectiveCycle").path("name").getTextValue());
        assertEquals("Publish docs", json.path("keyResults").get(0).path("title").getTextValue());

        ObjectiveKeyResult read = service().retrieveObjectiveKeyResult(kr.getID());
        assertFalse(ObjectiveValidatorFactory.getKRDetailsValidator(loggedIn, read, settings()).validate().hasAnyErrors());
        // The key-result flow mirrors the objective one: validate, fill owner details, then build.
        // Here the builder also takes the caller's Jira user, looked up by key.
        TestHost.component(ObjectiveHelper.class).setKrOwnerDetails(read);
        KeyResultBean bean = TestHost.component(KeyResultBeanBuilder.class).build(read, loggedIn,
                ComponentAccessor.getUserManager().getUserByKey(USER));
        // The parent objective is attached afterwards as a short bean, so the key-result JSON
        // nests a summary of it under parentObjective, whose title is checked.
        ObjectiveBean parent = TestHost.component(ObjectiveBeanBuilder.class).buildShort(read.getObjective(), false);
        bean.setParentObjective(parent);
        JsonNode krJson = Http.written(bean);
        assertEquals("Publish docs", krJson.path("title").getTextValue());
        assertEquals(created.getTitle(), krJson.path("parentObjective").path("title").getTextValue());
    }

    /** The details check refuses a missing and a deleted objective, and one to a Jira user without UpRaise account; status 400. */
    @Test
    public void detailsCheckRefusesMissingDeletedAndHiddenObjectives() {
        // A null objective is what the resource passes when an id finds nothing. The validator
        // answers with the does-not-exist key and sets status 400 on the collection.
        ErrorCollection missing = ObjectiveValidatorFactory.getObjectiveDetailsValidator(admin.user(), null, settings()).validate();
        assertTrue(missing.getErrorMessages().contains("upraise.obj.doesnt.exist"));
        assertEquals(Integer.valueOf(400), missing.getStatus());

        // The bare entity is enough to flip the deleted flag and save it. Loading it again through
        // retrieveObjective still returns it, so the check refuses it as deleted rather than as
        // missing.
        Objective deleted = service().retrieveOnlyObjectiveEntity(objective("Gone " + System.nanoTime(), cycle("Rest"), 3).getID());
        deleted.setIsDeleted(true);
        service().updateObjective(deleted);
        assertTrue(ObjectiveValidatorFactory.getObjectiveDetailsValidator(admin.user(), service().retrieveObjective(deleted.getID()), settings())
                .validate().getErrorMessages().contains("upraise.obj.deleted.text"));

        Objective shown = service().retrieveObjective(objective("Shown " + System.nanoTime(), cycle("Rest"), 3).getID());
        // A null viewer stands for a Jira user without a plugin account and gets the no-access
        // key. The same objective passes for the admin, so the refusal comes from the viewer, not
        // from the objective.
        assertTrue(ObjectiveValidatorFactory.getObjectiveDetailsValidator(null, shown, settings()).validate()
                .getErrorMessages().contains("upraise.no.access.to.obj"));
        assertFalse(ObjectiveValidatorFactory.getObjectiveDetailsValidator(admin.user(), shown, settings()).validate().hasAnyErrors());
    }

    /**
     * Runs the objective check-in validator as USER with the given progress, comment, share value
     * and confidence score; the argument after the share value is null in every call.
     */
    private static ErrorCollection punchInCheck(Objective objective, Double progress, String comment, Integer sharedWith, Double score) {
        return ObjectiveValidatorFactory.getObjectivePunchInValidator(objective, user(USER), progress, comment, sharedWith, null, score,
                settings()).validate();
    }

    /**
     * Runs the key-result check-in validator as USER with a fixed comment, share value 1 and score
     * 7, so only the key result, the type and the value vary between calls.
     */
    private static ErrorCollection krPunchInCheck(ObjectiveKeyResult kr, Integer type, Double value) {
        return ObjectiveValidatorFactory.getKRPunchInValidator(kr, type, user(USER), value, "checked", 1, null, 7d, settings()).validate();
    }

    /** POST /okr/keyresult/{id}/punchin: a checkbox key result takes 0 or 1 only; then the check-in it stores. */
    @Test
    public void keyResultPunchIn() {
        Objective objective = objective("Checkbox " + System.nanoTime(), cycle("Rest"), 3);
        // Reads the key result back through the service so that getType returns the stored type
        // the checks below compare against.
        ObjectiveKeyResult kr = service().retrieveObjectiveKeyResult(keyResult(objective, "Tick", 1, 1d).getID());

        // The checkbox key result refuses 0.5 with the checkbox message. Passing type 2 instead of
        // the stored type is refused with the general invalid-input key, even for the value 1.
        assertTrue(krPunchInCheck(kr, kr.getType(), 0.5d).getErrorMessages().contains("upraise.cant.update.checkbox.kr.invalid.input"));
        assertTrue(krPunchInCheck(kr, 2, 1d).getErrorMessages().contains("upraise.cant.update.okr.progress.invalid.input"));
        // A missing value is reported against the currentValue field, not as a general message.
        assertTrue(krPunchInCheck(kr, kr.getType(), null).getErrors().containsKey("currentValue"));
        assertFalse(krPunchInCheck(kr, kr.getType(), 1d).hasAnyErrors());
        // an unknown key result, as the resource finds none
        assertTrue(krPunchInCheck(null, null, 1d).getErrorMessages().contains("upraise.cant.update.unknown.kr"));
        // Stores the check-in that passed validation. With this single key result set to 1, the
        // objective read back as a bare entity shows 100 percent progress.
        service().punchinKeyResult(kr.getID(), 1d, USER, "checked", 1, null, 7d);
        assertEquals(Double.valueOf(1d), service().retrieveObjectiveKeyResult(kr.getID()).getCurrentValue());
        assertEquals(100d, service().retrieveOnlyObjectiveEntity(objective.getID()).getProgressPercent(), 0.001);
    }

    /** The confidence score is asked for and checked only while confidence scores are on. */
    @Test
    public void punchInConfidenceScoreFollowsTheSetting() {
        Objective objective = service().retrieveObjective(objective("Scored " + System.nanoTime(), cycle("Rest"), 3).getID());
        // The current value is saved first so the finally block can put it back whatever the
        // assertions do.
        String old = settings().get("CONF_STATUS_SCORES_ENABLED");
        try {
            settings().put("CONF_STATUS_SCORES_ENABLED", "true");
            // While scores are on, both a missing score and a score of 11 fail on the
            // confidenceScore field.
            assertTrue(punchInCheck(objective, 10d, "no score", 1, null).getErrors().containsKey("confidenceScore"));
            assertTrue(punchInCheck(objective, 10d, "too high", 1, 11d).getErrors().containsKey("confidenceScore"));
            settings().put("CONF_STATUS_SCORES_ENABLED", "false");
            // With scores off, the same call with no score passes, so the score field is checked
            // only under this setting.
            assertFalse(punchInCheck(objective, 10d, "no score", 1, null).hasAnyErrors());
        } finally {
            settings().put("CONF_STATUS_SCORES_ENABLED", old);
        }
    }

    /** GET /okr/search: the filter check, then the search by cycle and owner as the resource builds it. */
    @Test
    public void searchByCycleAndOwner() throws Exception {
        ObjectiveCycle cycle = cycle("Rest search");
        Objective objective = objective("Found " + System.nanoTime(), cycle, 3);
        String cycleIds = String.valueOf(cycle.getId());
        // The cycle argument is a string of ids. A non-numeric value and an id with no cycle are
        // both refused, and so is an owner name that matches no user.
        assertFalse(searchCheck(cycleIds, USER).hasAnyErrors());
        assertTrue(searchCheck("abc", USER).getErrorMessages().toString(), searchCheck("abc", USER).hasAnyErrors());
        assertTrue(searchCheck("99999999", USER).getErrorMessages().toString(), searchCheck("99999999", USER).hasAnyErrors());
        assertTrue(searchCheck(cycleIds, "nobody").hasAnyErrors());

        // Builds the filter as the resource does from its query parameters, reusing the cycle id
        // string that passed the check; the other criteria are left null, empty or zero.
        ObjectiveSearchFilter filter = Util.buildFilter(USER, null, null, "0", "20", null, null, null, cycleIds, "", null, null, null,
                null, null, null, null, 0);
        filter.setOwners(new String[] {USER});
        // The owner list and the REST flag are set on the built filter before the search runs, in
        // the same order as the resource.
        filter.setSearchFromRestApi(true);
        ObjectiveSearchResult result = service().findAllObjectives(null, filter);
        TestHost.component(ObjectiveHelper.class).setOwnerDetails(true, result.getObjectives().toArray(new Objective[0]));
        SearchResultsBean<ObjectiveBean> beans = TestHost.component(ObjectiveBeanBuilder.class).buildSearchResults(result);
        JsonNode json = Http.written(beans);
        // total counts the matches for this cycle and owner, which is one here: the objective
        // created above, whose title appears in the first result.
        assertEquals(1, json.path("total").getIntValue());
        assertEquals(objective.getTitle(), json.path("results").get(0).path("title").getTextValue());
    }

    /**
     * Runs the search validator with only a cycle id string and an owner name. Every other
     * criterion is null, and it gets the services it needs to look the ids and names up.
     */
    private static ErrorCollection searchCheck(String cycleIds, String owner) {
        return ObjectiveValidatorFactory.getObjectiveSearchValidator(cycleIds, owner, null, null, null, null, null, null, settings(),
                TestHost.component(ObjectiveCycleService.class), TestHost.component(UserService.class),
                TestHost.component(TeamService.class), TestHost.component(LabelService.class)).validate();
    }

    /** GET /okr/objective-cycle: for OKR administrators, one cycle by id or all of them. */
    @Test
    public void objectiveCycles() throws Exception {
        // The resource serves cycles only to users who may manage OKR settings, and the signed-in
        // admin must pass that check before anything is built.
        assertTrue(OkrPermission.hasManageOKRSettings(admin.user()));
        ObjectiveCycle cycle = cycle("Rest cycle");
        ObjectiveCycleBeanBuilder builder = TestHost.component(ObjectiveCycleBeanBuilder.class);
        // The same builder takes one cycle found by id or a list of cycles. The single form puts
        // title at the top level, while the list form is only checked to contain the title.
        JsonNode one = Http.written(builder.buildObjectiveCycles(TestHost.component(ObjectiveCycleService.class).findById(cycle.getId())));
        assertEquals(cycle.getTitle(), one.path("title").getTextValue());
        JsonNode all = Http.written(builder.buildObjectiveCycles(Collections.singletonList(cycle)));
        assertTrue(all.toString(), all.toString().contains(cycle.getTitle()));
        // A user signed in without admin rights lacks the manage-settings permission.
        assertFalse(OkrPermission.hasManageOKRSettings(TestHost.signIn("carol", false)));
    }
}
