package com.lantetia.upraise.feedback;

import static com.lantetia.upraise.testsupport.TestData.unique;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.cf.FeedbackTeamSharing;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared set-up of the feedback tests: plugin users for the Jira users (admin is an UpRaise HR admin, the others
 * have the USER role), and feedback made the way URFeedbackAction!SaveFeedback builds and stores it.
 */
final class FeedbackTestSupport {

    private FeedbackTestSupport() {
    }

    static FeedbackService feedbacks() {
        return TestHost.component(FeedbackService.class);
    }

    static UserService users() {
        return TestHost.component(UserService.class);
    }

    /** Makes sure the plugin users exist (admin as HR admin), then signs the given user in on this thread. */
    static User signIn(String jiraUser) throws Exception {
        for (String other : new String[] {"admin", "alice", "bob", "carol"}) {
            TestHost.signIn(other, "admin".equals(other));
        }
        return TestHost.signIn(jiraUser, "admin".equals(jiraUser));
    }

    static User user(String jiraUser) {
        return users().findByUsername(null, jiraUser);
    }

    /** The first tag of the system, as the feedback dialog preselects it. */
    static FeedbackTag firstTag() {
        return TestHost.component(FeedbackTagService.class).findAll(1L).get(0);
    }

    /**
     * A feedback as SaveFeedback builds it from its parameters (ID 0 = new, a tag that carries only its id, no
     * request) for the signed-in creator.
     */
    static Feedback draft(String creator, String message, int sharedWith, List<String> sharedUsers, List<Long> sharedTeams,
            String... receivers) {
        FeedbackTag tag = new FeedbackTag();
        tag.setId(firstTag().getId());
        Feedback feedback = new Feedback(0L, message, tag, creator, new ArrayList<>(Arrays.asList(receivers)), null, null,
                sharedWith, null, null, null);
        List<FeedbackSharing> sharings = new ArrayList<>();
        List<FeedbackTeamSharing> teamSharings = new ArrayList<>();
        if (sharedWith == 3) {
            for (String shared : sharedUsers) {
                FeedbackSharing sharing = new FeedbackSharing();
                sharing.setUsername(shared);
                sharings.add(sharing);
            }
            for (Long team : sharedTeams) {
                FeedbackTeamSharing sharing = new FeedbackTeamSharing();
                sharing.setTeam(new Team(team));
                teamSharings.add(sharing);
            }
        }
        feedback.setFeedbackSharings(sharings);
        feedback.setFeedbackTeamSharings(teamSharings);
        feedback.setLabels(new ArrayList<>());
        feedback.setCreator(creator);
        feedback.setCreatorId(user(creator).getId());
        return feedback;
    }

    /** Stores a feedback (one row per receiver) as SaveFeedback does after its checks; the last row comes back. */
    static Feedback give(String creator, String message, int sharedWith, List<String> sharedUsers, String... receivers) {
        return feedbacks().createFeedback(draft(creator, message, sharedWith, sharedUsers, new ArrayList<>(), receivers));
    }

    /** A new feedback label (type 3); its id is the value of the views' "labels" parameter. */
    static Label label(String prefix) {
        Label label = new Label();
        label.setName(unique(prefix));
        label.setType(3);
        return TestHost.component(LabelService.class).createLabel(label);
    }

    static <T> List<T> none() {
        return new ArrayList<>();
    }
}
