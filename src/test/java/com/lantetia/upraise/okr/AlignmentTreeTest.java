/*
 * Builds cycles and objectives with TestData, aligns them through the service (skipping the
 * licence check), and reads the alignment tree back as JSON over HTTP. canContributeTo returns
 * null when a contribution is allowed and a non-null value when it is refused, and the asserts
 * rely on that. The JUnit rule signs USER in with the admin flag for each test.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.REST;
import static com.lantetia.upraise.okr.OkrTestSupport.getJson;
import static com.lantetia.upraise.okr.OkrTestSupport.json;
import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

/**
 * Alignment and the OKR hierarchy tree over HTTP where the code does not gate them, and the
 * rules of who may contribute to whom.
 */
public class AlignmentTreeTest {

    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    /** SaveObjectiveAlignment behind its licence check: child contributes to parent. */
    private static void align(Objective child, Objective parent) {
        // The link takes the parent's id before the child's, and createObjectiveLink is called
        // with the child's id; the weightage is 5.
        ObjectiveLink link = new ObjectiveLink(null, USER, null, USER, null, null, 2, parent.getID(), child.getID(), null, null);
        link.setWeightage(5);
        service().createObjectiveLink(link, child.getID());
    }

    private static JsonNode rest(String path) throws Exception {
        // Passes 200 as the expected status of the GET.
        return json(Http.get(REST + path, USER), 200);
    }

    /**
     * Check a contribution, align, and read the tree from the parent, the child's parent
     * and the owner's objectives; the cycles picker lists the cycle.
     */
    @Test
    public void alignAndBrowseTheHierarchy() throws Exception {
        ObjectiveCycle cycle = cycle("Tree");
        // The parent is at level 1 and the child at level 3, so the child may contribute upward.
        Objective parent = objective("Win the region", cycle, 1, USER, day(20));
        Objective child = objective("Hire ten sellers", cycle, 3, USER, day(20));

        JsonNode check = getJson("CanContributeTo.jspa?childObjectiveId=" + child.getID() + "&parentObjectiveId=" + parent.getID());
        assertTrue(check.get("canContribute").getBooleanValue());
        align(child, parent);
        // The reverse direction is refused, with exactly one error message in the JSON.
        JsonNode again = getJson("CanContributeTo.jspa?childObjectiveId=" + parent.getID() + "&parentObjectiveId=" + child.getID());
        assertFalse(again.get("canContribute").getBooleanValue());
        assertEquals(1, again.get("errorMessages").size());

        JsonNode tree = rest("obj-tree-data/" + parent.getID() + "?cyclesIds=" + cycle.getId());
        assertEquals("Win the region", tree.get("title").getTextValue());
        // After align(), the parent's tree lists the child as its only child, and the child's
        // tree-parent is the parent.
        assertEquals(1, tree.get("childCount").getIntValue());
        assertEquals(child.getID().longValue(), tree.get("children").get(0).get("id").getLongValue());
        assertEquals(parent.getID().longValue(), rest("obj-tree-parent/" + child.getID()).get("id").getLongValue());
        JsonNode owner = rest("obj-tree-data/owner/" + USER + "?searchBy=owner&searchEntity=" + USER + "&cyclesIds=" + cycle.getId());
        assertEquals("Ada Admin", owner.get("title").getTextValue());
        // Both objectives in the cycle belong to USER, so the owner node has two children; the
        // JSON goes into the failure message.
        assertEquals(owner.toString(), 2, owner.get("childCount").getIntValue());
        // The path is used as it stands; the response returns the filter it was given, two
        // statuses and showOkr.
        JsonNode filter = rest("obj-tree-data/fiter?statuses=0,1&showOkr=true&cyclesIds=" + cycle.getId());
        assertTrue(filter.get("showOkr").getBooleanValue());
        assertEquals(2, filter.get("statuses").size());
        assertTrue(rest("obj-cycles").toString().contains("\"value\":" + cycle.getId()));
        // Team id 0 gets a 400 response.
        assertEquals(400, Http.get(REST + "obj-tree-data/team/0", USER).status);
    }

    /**
     * Contribution rules: not to itself or a deleted objective, not to a lower level, no loops,
     * and one parent unless multiple alignment is on.
     */
    @Test
    public void contributionRules() {
        ObjectiveCycle cycle = cycle("Align rules");
        Objective company = objective("Company aim", cycle, 1, USER, day(20));
        Objective team = objective("Team aim", cycle, 2, USER, day(20));
        Objective individual = objective("My aim", cycle, 3, USER, day(20));
        Objective[] chain = new Objective[3];
        for (int i = 0; i < 3; i++) {
            chain[i] = objective("Chain aim " + i, cycle, 1, USER, day(20));
        }

        // A non-null result means refused; the assert message names the rule being checked.
        assertNotNull("itself", service().canContributeTo(company.getID(), company.getID()));
        assertNotNull("to a lower level", service().canContributeTo(company.getID(), individual.getID()));
        // Level 3 may contribute to level 2.
        assertNull(service().canContributeTo(individual.getID(), team.getID()));
        // Builds chain 0 → 1 → 2, so chain 2 contributing to chain 0 would close a loop.
        align(chain[0], chain[1]);
        align(chain[1], chain[2]);
        assertNotNull("a loop", service().canContributeTo(chain[2].getID(), chain[0].getID()));
        SettingsService settings = TestHost.component(SettingsService.class);
        // The current value is saved and put back in the finally block, so other tests see the
        // setting unchanged.
        String multiple = settings.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED");
        try {
            settings.put("OKR_MULTIPLE_ALLIGNMENT_ENABLED", "false");
            // chain 0 already has chain 1 as its parent, so a second parent is refused while
            // multiple alignment is off.
            assertNotNull("one parent only", service().canContributeTo(chain[0].getID(), company.getID()));
            settings.put("OKR_MULTIPLE_ALLIGNMENT_ENABLED", "true");
            assertNull(service().canContributeTo(chain[0].getID(), company.getID()));
        } finally {
            settings.put("OKR_MULTIPLE_ALLIGNMENT_ENABLED", multiple);
        }
        assertNull(service().canContributeTo(team.getID(), company.getID()));
        // Soft-deletes company by setting its deleted flag and saving it; a team objective that
        // could contribute before is then refused.
        Objective gone = service().retrieveOnlyObjectiveEntity(company.getID());
        gone.setIsDeleted(true);
        gone.setModifiedBy(USER);
        service().updateObjective(gone);
        assertNotNull("a deleted parent", service().canContributeTo(team.getID(), company.getID()));
    }
}
