package com.lantetia.upraise.feedback;

import static com.lantetia.upraise.feedback.FeedbackTestSupport.draft;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.feedbacks;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.label;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.none;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.user;
import static com.lantetia.upraise.feedback.FeedbackTestSupport.users;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.FeedbackSearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sharing rules of feedback (1 = all, 2 = none, a personal note, 3 = the users and teams chosen) as the
 * feedback searches of the feedback page, the profile and the public API apply them for each viewer.
 * alice gave bob four feedbacks, each under the same new label: to all, a note, to carol and bob, and to carol's team.
 */
public class FeedbackVisibilityTest {

    private static String label;
    private static Long toAll;
    private static Long note;
    private static Long toCarol;
    private static Long toTeam;

    @BeforeClass
    public static void giveFeedback() throws Exception {
        FeedbackTestSupport.signIn("alice");
        Label created = label("visibility");
        label = String.valueOf(created.getId());

        TeamService teams = TestHost.component(TeamService.class);
        Team team = teams.create(new Team(null, unique("Reviewers"), "feedback visibility"));
        teams.addTeamMember(team.getId(), user("carol").getId());
        users().clearCache(); // as the team page's update (TeamService.update) does after adding members

        toAll = give(created, 1, none(), none());
        note = give(created, 2, none(), none());
        toCarol = give(created, 3, Arrays.asList("carol", "bob"), none());
        toTeam = give(created, 3, none(), Collections.singletonList(team.getId()));
        TestHost.signOut();
    }

    private static Long give(Label label, int sharedWith, List<String> sharedUsers, List<Long> sharedTeams) {
        Feedback feedback = draft("alice", unique("Well done"), sharedWith, sharedUsers, sharedTeams, "bob");
        feedback.setLabels(Collections.singletonList(label));
        return feedbacks().createFeedback(feedback).getID();
    }

    /** The ids of this test's feedback the user finds with the search (all pages, narrowed to the label). */
    private static List<Long> search(String jiraUser, String searchBy, boolean superAdminView) throws Exception {
        return search(jiraUser, searchBy, superAdminView, null);
    }

    /** The same for the lists of another user (forUser), as a profile page shows them. */
    private static List<Long> search(String jiraUser, String searchBy, boolean superAdminView, String forUser)
            throws Exception {
        TestHost.signIn(jiraUser, "admin".equals(jiraUser));
        FeedbackSearchFilter filter = new FeedbackSearchFilter(searchBy, true, "CREATED", "DESC", null, null, null, null, null,
                null, null);
        filter.setLables(label);
        filter.setSuperAdminView(superAdminView);
        filter.setFeedbackForUser(forUser);
        List<Long> found = new ArrayList<>();
        for (Feedback feedback : feedbacks().searchFeedback(filter).getFeedbacks()) {
            found.add(feedback.getID());
        }
        Collections.sort(found);
        return found;
    }

    private static List<Long> ids(Long... ids) {
        List<Long> list = new ArrayList<>(Arrays.asList(ids));
        Collections.sort(list);
        return list;
    }

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void theNoteStaysWithItsCreatorAndTheReceiverSeesWhatIsSharedWithHim() throws Exception {
        assertEquals(ids(toAll, toCarol, toTeam), search("alice", "feedbacks-given", false));
        assertEquals(ids(note), search("alice", "feedbacks-not-shared", false));
        // feedback shared with chosen users and teams reaches its receiver only when he is one of them
        assertEquals(ids(toAll, toCarol), search("bob", "feedbacks-received", false));
        assertEquals(ids(), search("bob", "feedbacks-not-shared", false));
    }

    @Test
    public void othersSeeWhatIsSharedWithThemOrTheirTeams() throws Exception {
        assertEquals(ids(toAll, toCarol, toTeam), search("carol", "feedbacks-shared", false));
        assertEquals(ids(toAll), search("carol", "feedbacks-shared-with-all", false));
        // an admin sees only what is shared with all, unless in the super-admin view
        assertEquals(ids(toAll), search("admin", "feedbacks-shared", false));
        assertEquals(ids(toAll, toCarol, toTeam), search("admin", "feedbacks-shared", true));
    }

    @Test
    public void profilesOfOthersShowWhatIsSharedWithTheViewer() throws Exception {
        assertEquals(ids(toAll, toCarol, toTeam), search("carol", "feedbacks-received", false, "bob"));
        assertEquals(ids(toAll, toCarol, toTeam), search("carol", "feedbacks-given", false, "alice"));
        assertEquals(ids(toAll, toCarol), search("bob", "feedbacks-given", false, "alice"));
        // an admin sees all received feedback but notes
        assertEquals(ids(toAll, toCarol, toTeam), search("admin", "feedbacks-received", false, "bob"));
    }

    @Test
    public void sharingDecidesWhoMayEditOrDeleteForTheShared() throws Exception {
        Feedback shared = feedbacks().retrieveFeedback(toTeam);
        assertTrue(FeedbackPermission.hasFeedbackShared(user("carol"), shared));
        assertFalse(FeedbackPermission.hasFeedbackShared(user("admin"), shared));
        assertTrue(FeedbackPermission.hasFeedbackShared(user("admin"), feedbacks().retrieveFeedback(toAll)));
        assertTrue(FeedbackPermission.hasGiveFeedbackViewPermission(user("carol"), shared));
        assertFalse(FeedbackPermission.hasGiveFeedbackViewPermission(user("carol"), feedbacks().retrieveFeedback(note)));
        // the USER role has no "for shared" edit or delete: carol may read it, not change it
        assertFalse(FeedbackPermission.hasEditGiveFeedbackPermission(user("carol"), shared));
        assertFalse(FeedbackPermission.hasDeleteGiveFeedbackPermission(user("carol"), shared));
    }
}
