/*
 * Exercises browsing and searching objectives as the signed-in admin, against shared fixtures that
 * other tests also fill. Commands with no licence check are called over HTTP through getJson and
 * return JSON with rendered HTML fragments. The licence-gated OKR page is only checked for its
 * redirect. Saved filters are driven through FilterService directly, and then run through the
 * objective service's search. Unique titles and counts taken before the test keep the assertions
 * independent of other data in the host.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.ACTION;
import static com.lantetia.upraise.okr.OkrTestSupport.enc;
import static com.lantetia.upraise.okr.OkrTestSupport.getJson;
import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;

/**
 * OKR home and search filters and pickers: the ungated commands over HTTP, the gated ones
 * through the components they call after the licence check.
 */
public class OkrBrowseTest {

    /**
     * Signs USER in, with the admin flag, around each test so the HTTP calls and service calls run
     * as that user.
     */
    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    /** The "of N" total of a LoadObjective answer's pager. */
    private static int total(JsonNode answer) {
        // The pager HTML is scanned for the first "of N"; for "1 to 5 of 11" this gives 11, and
        // with no match the assertion fails with the whole answer as its message.
        Matcher m = Pattern.compile("of (\\d+)").matcher(answer.get("paginatorHtml").getTextValue());
        assertTrue(answer.toString(), m.find());
        return Integer.parseInt(m.group(1));
    }

    /** A profile's objective list pages by five, latest due first; the OKR page itself is licence-gated. */
    @Test
    public void okrHomeListsOwnersObjectivesPageByPage() throws Exception {
        // Signing carol in first makes that user known to the host so objectives can be owned by
        // carol; the admin is then signed back in to make the requests.
        TestHost.signIn("carol", false);
        TestHost.signIn(USER, true);
        // Carol may already own objectives from other tests, so the total before this test is the
        // baseline for the later "+ 6".
        int before = total(getJson("LoadObjective.jspa?name=carol"));
        ObjectiveCycle cycle = cycle("Home");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Due far in the future, with the list ordered latest due first, these six sort ahead
            // of carol's older objectives; index 0 is created first.
            ids.add(objective("Carol's goal " + i, cycle, 3, "carol", day(900)).getID());
        }

        JsonNode first = getJson("LoadObjective.jspa?name=carol&page=1");
        assertEquals("success", first.get("status").getTextValue());
        assertEquals(before + 6, total(first));
        assertTrue(first.get("paginatorHtml").getTextValue(), first.get("paginatorHtml").getTextValue().contains("1 to 5 of " + (before + 6)));
        String firstPage = first.get("allObjectivesHtml").getTextValue();
        // Among six objectives with the same due date, the five created last (indexes 1 to 5) fill
        // the five-item first page, and the first one created (index 0) is pushed to page 2.
        for (int i = 1; i < 6; i++) {
            assertTrue(firstPage, firstPage.contains("data-id=\"" + ids.get(i) + "\""));
        }
        assertFalse(firstPage.contains("data-id=\"" + ids.get(0) + "\""));
        String secondPage = getJson("LoadObjective.jspa?name=carol&page=2").get("allObjectivesHtml").getTextValue();
        assertTrue(secondPage, secondPage.contains("data-id=\"" + ids.get(0) + "\""));

        // The OKR page is not served while the licence check fails: it answers 302 and sends the
        // browser to the licence servlet.
        Http.Answer okr = Http.get(ACTION + "Okr.jspa?tab=browse", USER);
        assertEquals(302, okr.status);
        assertTrue(okr.location, okr.location.endsWith("/plugins/servlet/lantetia-upraise-license"));
    }

    /**
     * The pickers find objectives by title and id; a saved filter becomes the user's
     * default and runs the same search.
     */
    @Test
    public void pickersAndSavedFilterFindObjectives() throws Exception {
        // A nanoTime suffix makes the title token unique in the shared database, so exactly the
        // two objectives made here match it.
        String token = "Quokka" + System.nanoTime();
        ObjectiveCycle cycle = cycle("Pickers");
        Objective company = objective(token + " alpha", cycle, 1, USER, day(20));
        Objective individual = objective(token + " beta", cycle, 3, USER, day(20));

        JsonNode all = getJson("SuggestObjectives.jspa?query=" + token + "&type=0").get("results");
        assertEquals(all.toString(), 2, all.size());
        // Passing objectiveId leaves that objective out of the suggestions, so only the other one
        // is returned.
        JsonNode others = getJson("SuggestObjectives.jspa?query=" + token + "&type=0&objectiveId=" + company.getID()).get("results");
        assertEquals(1, others.size());
        assertEquals(individual.getID().longValue(), others.get(0).get("id").getLongValue());
        JsonNode found = getJson("FindObjectiveById.jspa?id=" + individual.getID()).get("results").get(0);
        // The id picker labels a hit as "OBJ-" plus the id, a space and the title, and its display
        // title includes the owner's display name.
        assertEquals("OBJ-" + individual.getID() + " " + token + " beta", found.get("idWithTitle").getTextValue());
        assertTrue(found.toString(), found.get("displayTitle").getTextValue().contains("Ada Admin"));
        // The quick action encodes the token for the URL and reports both the match count and
        // rendered HTML.
        JsonNode quick = getJson("ObjQuickAction.jspa?query=" + enc(token));
        assertEquals(2, quick.get("objSize").getIntValue());
        assertTrue(quick.get("html").getTextValue().contains(token + " alpha"));

        // SaveObjectiveFilter, GetObjectiveFilters, FilterAllObjectives and DeleteObjectiveFilter behind their licence check
        FilterService filters = TestHost.component(FilterService.class);
        ObjectMapper mapper = new ObjectMapper();
        ObjectiveSearchFilter search = new ObjectiveSearchFilter();
        search.setSearchBy(token);
        // Limiting types to {3} keeps only the objective created with 3, so the filter finds the
        // individual objective and not the company one.
        search.setTypes(new int[] {3});
        // The filter is stored as the JSON of the search object under the "OBJECTIVE" kind; the id
        // is null so the store assigns one.
        StoredFilter stored = new StoredFilter(null, USER, 0, mapper.writeValueAsString(search), "Betas " + token, "OBJECTIVE");
        stored.setSharedWith(1);
        stored.setDefaultFilter(true);
        stored = filters.createStoredFilter(stored);
        final Integer storedId = stored.getId();
        // storedId is a final copy so the lambda can use it; the new filter must be among the
        // user's filters of this kind.
        assertTrue(filters.findStoredFilter(USER, "OBJECTIVE").stream().anyMatch(f -> f.getId().equals(storedId)));
        filters.setDefaultFilter(USER, "OBJECTIVE", stored.getId());
        StoredFilter chosen = filters.getDefaultFilter(USER, "OBJECTIVE");
        assertEquals(stored.getId(), chosen.getId());
        // Turning the default filter's JSON back into a search object and adding the signed-in
        // user rebuilds the same search the objective page would run.
        ObjectiveSearchFilter read = mapper.readValue(chosen.getFilterJson(), ObjectiveSearchFilter.class);
        read.setLoggedInUser(USER);
        List<Objective> matches = service().findAllObjectives(null, read).getObjectives();
        assertEquals(1, matches.size());
        assertEquals(individual.getID(), matches.get(0).getID());
        filters.deleteStoredFilter(stored.getId());
        // After deletion, a lookup by id returns null rather than throwing.
        assertNull(filters.findById(stored.getId()));
    }
}
