/*
 * Covers the objective print view and watching, mostly over HTTP through getJson and postJson,
 * with the service setting up links and sharing. The print test joins a parent and a child
 * objective by a link, checks that the HTML carries both, and shows the gated details page
 * answering with a redirect. The watch test runs one sequence (share with chosen users, bob
 * watches, USER watches, bob is removed, USER unwatches, then a key result is watched and
 * unwatched), so each assertion depends on the state the earlier steps left.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.ACTION;
import static com.lantetia.upraise.okr.OkrTestSupport.getJson;
import static com.lantetia.upraise.okr.OkrTestSupport.postJson;
import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.keyResult;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;

/**
 * The objective details page and watchers, both over HTTP where the code does not gate
 * them.
 */
public class ObjectiveDetailsTest {

    /**
     * Applied around each test, which runs as USER.
     */
    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    /** The print view shows the objective, its key results and its place in the alignment tree. */
    @Test
    public void printViewShowsObjectiveKeyResultsAndAlignment() throws Exception {
        ObjectiveCycle cycle = cycle("Print");
        Objective parent = objective("Be the market leader", cycle, 1, USER, day(20));
        Objective child = objective("Open two offices", cycle, 3, USER, day(20));
        keyResult(child, "Sign the Berlin lease", 1, 1d);
        // A type-2 link with the parent and child as its ends, created under the child, is what
        // puts the parent into the child's print view.
        service().createObjectiveLink(new ObjectiveLink(null, USER, null, USER, null, null, 2, parent.getID(), child.getID(), null, null),
                child.getID());

        JsonNode print = getJson("PrintObjective.jspa?objId=" + child.getID());
        String html = print.get("html").getTextValue();
        assertTrue(html, html.contains("<h1>Open two offices</h1>"));
        assertTrue(html, html.contains("about Open two offices"));
        assertTrue(html, html.contains("Sign the Berlin lease"));
        assertTrue(html, html.contains("Be the market leader"));
        // The answer carries a resources entry alongside the HTML.
        assertTrue(print.has("resources"));

        // the details page itself is gated by the licence
        Http.Answer details = Http.get(ACTION + "ObjectiveDetails.jspa?ID=" + child.getID(), USER);
        // The gated page redirects to the licence servlet instead of rendering.
        assertEquals(302, details.status);
        assertTrue(details.location, details.location.endsWith("/plugins/servlet/lantetia-upraise-license"));
    }

    /**
     * Watch and unwatch objectives and key results; a watcher of an objective shared with
     * chosen users joins its sharing list.
     */
    @Test
    public void watchObjectivesAndKeyResults() throws Exception {
        // Signing bob in once gives his User, whose id is used below; signing USER back in makes
        // the calls that follow run as USER.
        User bob = TestHost.signIn("bob", false);
        TestHost.signIn(USER, true);
        Objective objective = objective("Cut costs", cycle("Watch"), 1, USER, day(20));
        Objective shared = service().retrieveObjective(objective.getID());
        List<ObjectiveSharing> sharings = new ArrayList<>();
        sharings.add(new ObjectiveSharing(USER));
        // Shared with 3 and a list holding only USER: the chosen-users case, in which bob starts
        // outside the sharing list.
        shared.setSharedWith(3);
        shared.setObjectiveSharings(sharings);
        shared.setModifiedBy(USER);
        service().updateObjective(shared);
        long id = objective.getID();

        // Bob is not in the sharing list yet, so he cannot be added as a watcher.
        assertFalse(getJson("CanAddToWatcher.jspa?objectiveId=" + id + "&user=bob").get("canBeAdded").getBooleanValue());
        // Watching on bob's behalf also adds him to the sharing list, which is why he can be added
        // afterwards.
        JsonNode watched = postJson("WatchObjective.jspa", "entityId=" + id + "&isStartWatch=true&type=1&user=bob&isShared=false");
        assertEquals(1, watched.get("watchersSize").getIntValue());
        assertTrue(watched.get("sharing").getTextValue(), watched.get("sharing").getTextValue().contains("bob"));
        assertTrue(getJson("CanAddToWatcher.jspa?objectiveId=" + id + "&user=bob").get("canBeAdded").getBooleanValue());
        // Without a user parameter the caller, USER, starts watching, giving two watchers.
        postJson("WatchObjective.jspa", "entityId=" + id + "&isStartWatch=true&type=1");
        String list = getJson("GetObjectiveWatchers.jspa?objectiveId=" + id).get("html").getTextValue();
        assertTrue(list, list.contains("data-username=\"bob\"") && list.contains("data-username=\"admin\""));

        Watcher bobWatches = TestHost.component(WatcherService.class).retrieveWatcher(id, bob.getId(), 1);
        // Removing bob's watch leaves USER as the only watcher.
        JsonNode deleted = postJson("DeleteWatcher.jspa", "watcherId=" + bobWatches.getId() + "&entityId=" + id + "&type=1");
        assertEquals(1, deleted.get("watchersSize").getIntValue());
        assertFalse(deleted.get("html").getTextValue().contains("bob"));
        // The caller stops watching, so no watchers remain.
        JsonNode unwatched = postJson("WatchObjective.jspa", "entityId=" + id + "&isStartWatch=false&type=1");
        assertEquals(0, unwatched.get("watchersSize").getIntValue());

        ObjectiveKeyResult kr = keyResult(objective, "Renegotiate rent", 1, 1d);
        // WatchKR takes no user parameter, so the caller is the watcher added and removed.
        JsonNode krWatched = postJson("WatchKR.jspa", "okrId=" + kr.getID() + "&isStartWatch=true");
        assertEquals(1, krWatched.get("watchersSize").getIntValue());
        assertTrue(krWatched.get("html").getTextValue().contains("data-username=\"admin\""));
        assertTrue(getJson("GetOKRWatchers.jspa?okrId=" + kr.getID()).get("html").getTextValue().contains("data-username=\"admin\""));
        assertEquals(0, postJson("WatchKR.jspa", "okrId=" + kr.getID() + "&isStartWatch=false").get("watchersSize").getIntValue());
    }
}
