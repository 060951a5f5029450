/*
 * Checks the dashboard's profile, company-users and review-forms gadgets in two steps. First, a
 * real request to a gadget entry shows that it refuses without a licence. Then each case repeats
 * the entry's work after that check, using the plugin's services in the same order, fills the same
 * template parameters and renders the entry's Velocity template. The assertions read the resulting
 * HTML. The users are signed in through TestHost, and signOut runs after every test.
 */
package com.lantetia.upraise.dashboard;

import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.render;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.vos.FormResponse;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Test;

/**
 * The profile and review-form gadgets (DashboardRestService /gadgets/...): gated by the licence, so each case
 * calls what the entry calls after its check, in the same order, and renders the entry's template.
 */
public class ProfileGadgetsTest {

    /**
     * Base path of the plugin's gadget REST resource; each request appends an entry name to it.
     */
    private static final String GADGETS = "/rest/lantetia-upraise/1.0/gadgets/";

    /**
     * Runs after every test so that the last signed-in user does not carry over into the next
     * test.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void profileGadgets() throws Exception {
        // This goes through the real entry as alice; with no licence it answers 400 and a body
        // that holds the localised licence-invalid text.
        Http.Answer refused = Http.get(GADGETS + "get-user-profile", "alice");
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains(text("upraise.plugin.license.invalid")));

        // behind the check: alice's profile with her designation, manager and team
        User bob = TestHost.signIn("bob", false);
        // USER, signed in with the flag set, is the user the service calls after this point run
        // as.
        TestHost.signIn(USER, true);
        UserService users = TestHost.component(UserService.class);
        // The unique name keeps teams from repeated runs apart, so the later contains check can
        // only match this team.
        Team team = TestHost.component(TeamService.class).create(new Team(null, unique("Profile team "), "dashboard tests"));
        // Takes the first stored designation, so at least one designation must already exist.
        Designation designation = TestHost.component(DesignationService.class).findAll(null).get(0);
        User alice = TestHost.signIn("alice", false);
        alice.setDesignation(designation);
        alice.setManager(bob);
        alice.setTeams(new ArrayList<Team>(Arrays.asList(team)));
        // Her designation, manager and teams only reach the store through updateUser, which needs
        // modifiedBy set.
        alice.setModifiedBy(USER);
        users.updateUser(alice);

        String html = userProfile("alice");
        // The row markup must match the template exactly, because the check is a plain substring
        // test.
        assertTrue(html, html.contains("<tr><th>Designation</th><td>" + designation.getName() + "</td></tr>"));
        assertTrue(html, html.contains("<tr><th>Manager</th><td>" + bob.getFullName() + "</td></tr>"));
        assertTrue(html, html.contains(team.getName()));
        // The heading shows the Jira display name, not the plugin's full name, so it is read the
        // same way userProfile reads it.
        assertTrue(html, html.contains("<h3>" + users.findJiraUser("alice", "alice").getDisplayName() + "</h3>"));
    }

    @Test
    public void companyUsersAndReviewFormsGadgets() throws Exception {
        // Alice and bob give USER at least two other users, so both the one-person and the
        // two-person page can appear.
        TestHost.signIn("alice", false);
        TestHost.signIn("bob", false);
        TestHost.signIn(USER, true);

        // company-users-profile: one or two other people (a page picked at random), never the signed-in user
        String people = companyUsersProfile(USER);
        // Each person shown is one list item carrying data-username, so counting that prefix
        // counts the people.
        int shown = StringUtils.countMatches(people, "<li data-username=");
        assertTrue(people, shown == 1 || shown == 2);
        assertFalse(people, people.contains("data-username=\"" + USER + "\""));

        // get-review-forms: one line per waiting form, at most five
        User admin = TestHost.component(UserService.class).findByUsername(null, USER);
        // getDashboardForms takes the plugin user's id, so USER's User record is looked up first.
        List<FormResponse> forms = TestHost.component(ResponseService.class).getDashboardForms(admin.getId());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", USER);
        // Caps the list at five as the entry does; with seven forms only the first five are
        // passed.
        params.put("dashboardForms", forms.size() > 5 ? forms.subList(0, 5) : forms);
        params.put("constants", Constants.getConstantsMap());
        params.put("distributionUserStatusEnumMap", DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getEnumMap());
        String html = render("/templates/upraise/dashboard/review_forms_gadget.vm", params);
        // One item per form passed in, so 3 forms give 3 items and 8 forms give 5.
        assertEquals(Math.min(forms.size(), 5), StringUtils.countMatches(html, "<li data-distribution-user-id="));
        // The empty-list message appears exactly when there are no forms, and never alongside
        // items.
        assertEquals(forms.isEmpty(), html.contains("No forms waiting."));
    }

    /* ---- the entries' work after their licence check ---- */

    /** DashboardRestService.getUserProfile for the signed-in user: user_profile_gadget.vm. */
    private static String userProfile(String key) throws Exception {
        UserService users = TestHost.component(UserService.class);
        // The key serves both to look up the Jira user and as the name findJiraUser is given.
        UserDetails details = users.findJiraUser(ComponentAccessor.getUserManager().getUserByKey(key), key);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", key);
        params.put("upraiseGadget", false);
        params.putAll(Constants.getConstantsMap());
        // Both values start as the localised not-available text and stay that way unless the
        // plugin's user record has a designation or manager.
        String managername = text("upraise.NA.text");
        String designation = text("upraise.NA.text");
        params.put("username", details.getDisplayName());
        // Only the 48x48 entry of the avatar URL map is used.
        params.put("avtarurl", details.getAvatarUrls().get("48x48"));
        List<Team> teams = new ArrayList<Team>();
        User user = users.findByUsername(null, key);
        if (user.getDesignation() != null) {
            designation = user.getDesignation().getName();
        }
        if (user.getManager() != null) {
            managername = user.getManager().getFullName();
        }
        // The team list comes straight from the user record and may be null, which is handled when
        // teamsInfo is built.
        teams = user.getTeams();
        params.put("managername", managername);
        params.put("designation", designation);
        params.put("teams", teams);
        // The template gets the teams as a JSON array; a null or empty list gives "[]", and one
        // team gives a one-element array.
        params.put("teamsInfo", teams != null && teams.size() > 0 ? new ObjectMapper().writeValueAsString(teams) : "[]");
        return render("/templates/upraise/dashboard/user_profile_gadget.vm", params);
    }

    /** DashboardRestService.getCompanyUsersProfile: company_users_profile.vm. */
    private static String companyUsersProfile(String key) throws Exception {
        UserService users = TestHost.component(UserService.class);
        List<User> others = users.getOtherUsers(key);
        Map<String, Object> params = new HashMap<String, Object>();
        // At most the first two of the other users are shown; second stays null when only one
        // other user exists.
        if (others.size() > 0) {
            User first = others.get(0);
            User second = others.size() > 1 ? others.get(1) : null;
            params.put("firstUserDetails", users.findJiraUser(key, first.getUsername()));
            params.put("firstUser", first);
            params.put("secondUserDetails", second != null ? users.findJiraUser(key, second.getUsername()) : null);
            params.put("secondUser", second);
            // isRecord tells the template whether there are any people to show or the empty view.
            params.put("isRecord", true);
        } else {
            params.put("isRecord", false);
        }
        params.put("userId", key);
        params.putAll(Constants.getConstantsMap());
        return render("/templates/upraise/dashboard/company_users_profile.vm", params);
    }
}
