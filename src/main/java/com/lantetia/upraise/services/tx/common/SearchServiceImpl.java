/*
 * Builds the quick-search result groups for the logged-in user: users, teams, objectives and key
 * results, with up to three items in each. A group is added only when the user's permissions allow
 * it, and the two OKR groups also need the "okr_enabled" feature to be on. Each helper fills a
 * JsonSearchResults with an id, a localized heading, a link prefix for items, a view-all link and
 * SearchItems. With a blank query, each helper falls back to results tied to the user: their own
 * teams, users filtered by their teams, and objectives or key results they own. Objectives are
 * fetched before key results so that the ids found can limit the key-result search.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.dao.objectives.ObjectiveDAO;
import com.lantetia.upraise.dao.user.TeamDAO;
import com.lantetia.upraise.dao.user.UserDAO;
import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.models.common.JsonSearchResults;
import com.lantetia.upraise.models.common.SearchItem;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.KRSearchResult;
import com.lantetia.upraise.vos.KeyResultFilter;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.lantetia.upraise.vos.TeamFilter;
import com.lantetia.upraise.vos.UserFilter;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchServiceImpl implements SearchService {

    private UserDAO userDao;
    private ObjectiveDAO objectiveDAO;
    private I18nResolver i18n;
    private AvatarService avatarService;
    private UserManager userManager;
    private TeamDAO teamDAO;
    /**
     * Used only to build the IsFeatureEnabled check that decides whether the objective and
     * key-result groups appear.
     */
    private SettingsService settingsService;

    public SearchServiceImpl(UserDAO userDao, ObjectiveDAO objectiveDAO, I18nResolver i18n, AvatarService avatarService, TeamDAO teamDAO, SettingsService settingsService, UserManager userManager) {
        this.userDao = userDao;
        this.objectiveDAO = objectiveDAO;
        this.i18n = i18n;
        this.avatarService = avatarService;
        this.userManager = userManager;
        this.teamDAO = teamDAO;
        this.settingsService = settingsService;
    }

    @Override
    public List<JsonSearchResults> findResults(String query, ApplicationUser loggedIn) {
        List<JsonSearchResults> results = new ArrayList<>();
        IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
        // Passed by value, so getTeams can lower its own copy without changing the limit the other
        // groups get.
        int maxResults = 3; // return the first 3 results


        // This lookup is used only for the permission checks here, and each helper repeats it for
        // its own use.
        User loggedUser = userDao.findByUsername(null, loggedIn.getKey());
        if (CompanyDirectoryPermission.hasViewUsersPermission(loggedUser)) {
            results.add(getUsers(query, loggedIn, maxResults));
        }
        if (CompanyDirectoryPermission.hasViewTeamPermission(loggedUser)) {
            results.add(getTeams(query, loggedIn, maxResults));
        }
        if (OkrPermission.hasViewObjective(loggedUser) && featureEnabled.shouldDisplay("okr_enabled")) {
            JsonSearchResults objectives = getObjectives(query, loggedIn, maxResults);
            results.add(objectives);
            // Stays null when no objectives were found, and the null is passed as-is into the
            // key-result filter's objective ids.
            long[] objList = null;
            if (objectives != null && objectives.getItems() != null && objectives.getItems().size() > 0) {
                objList = new long[objectives.getItems().size()];
                for (int i = 0; i < objectives.getItems().size(); i++) {
                    // getObjectives sets each item id to String.valueOf of the objective ID, so
                    // parsing gives the number back; for example "42" becomes 42L.
                    objList[i] = Long.parseLong(objectives.getItems().get(i).getId());
                }
            }
            results.add(getKeyResults(query, loggedIn, maxResults, objList));
        }
        return results;
    }

    /**
     * Takes one of two paths: with a query, or with no query and no teams for the user, it runs a
     * DAO search; otherwise it lists the user's own teams directly.
     */
    private JsonSearchResults getTeams(String query, ApplicationUser loggedIn, int maxResults) {
        User loggedUser = userDao.findByUsername(null, loggedIn.getKey());
        JsonSearchResults result = new JsonSearchResults();
        result.setId("teams");
        result.setHeading(i18n.getText("upraise.teams.label"));
        result.setUrl("/secure/upraise/admin/URTeamAction!TeamProfile.jspa?ID=");
        result.setViewAllUrl("/secure/upraise/admin/URCompanyDirectoryAction!ListCompanyDirectory.jspa?tab=1");
        TeamFilter filter = new TeamFilter(1, maxResults);
        // True means run the DAO search below. It turns false only when the query is blank and the
        // user belongs to at least one team.
        boolean flag = true;
        if (StringUtils.isNotBlank(query)) {
            filter.setSearchBy(query);
        } else {
            if (loggedUser.getTeams() != null && loggedUser.getTeams().size() > 0) {
                flag = false;
                // The loop is capped at the smaller of the team count and the limit: a user in 2
                // teams gets 2 items, and a user in 5 teams gets only the first 3.
                if (loggedUser.getTeams().size() < maxResults)
                    maxResults = loggedUser.getTeams().size();
                for (int i = 0; i < maxResults; i++) {
                    Team team = loggedUser.getTeams().get(i);
                    // The upper-cased first letter of the name becomes the third SearchItem
                    // argument, the slot where the users group puts an avatar URL.
                    String initial = team.getName().charAt(0) + "";
                    initial = initial.toUpperCase();
                    // An inactive team's title gets the localized inactive text in parentheses
                    // after its name, and an active team's title is just its name.
                    String title = team.getName() + (team.getIsActive() ? "" : " (" + i18n.getText("upraise.inactive.text") + ")");
                    SearchItem item = new SearchItem(String.valueOf(team.getId()), title, initial);
                    result.getItems().add(item);
                }
            }
        }
        if (flag) {
            // The status is set only on the DAO path, and the own-teams listing above never reads
            // the filter.
            filter.setStatus(-1);
            List<TeamMapping> list = teamDAO.getSearchTeams(filter);
            for (TeamMapping mapping : list) {
                String initial = mapping.getName().charAt(0) + "";
                initial = initial.toUpperCase();
                String title = mapping.getName() + (mapping.getIsActive() ? "" : " (" + i18n.getText("upraise.inactive.text") + ")");
                SearchItem item = new SearchItem(String.valueOf(mapping.getID()), title, initial);
                result.getItems().add(item);
            }
        }
        return result;
    }

    /**
     * Builds the users group. A blank query limits it to active users, and possibly to the user's
     * teams. Without permission to edit any user, it is limited to active users even when a query
     * is given.
     */
    private JsonSearchResults getUsers(String query, ApplicationUser loggedIn, int maxResults) {
        User loggedUser = userDao.findByUsername(null, loggedIn.getKey());
        UserFilter filter = new UserFilter(1, maxResults);
        if (StringUtils.isNotBlank(query)) {
            filter.setSearchBy(query);
        } else {
            filter.setGetActiveUsersOnly(true);
            if (loggedUser != null && loggedUser.getTeams() != null && loggedUser.getTeams().size() > 0) {
                int teamUsers = 0;
                for (Team team : loggedUser.getTeams()) {
                    // Adds up getTeamHeadCount over every team the user is in, and the total
                    // decides below whether to filter by team.
                    teamUsers += teamDAO.getTeamHeadCount(team.getId(), true);
                }
                // The team filter is set only when the total is positive and differs from the
                // number of teams. For example, two teams with counts 1 and 1 give 2, which equals
                // the team count, so no team filter is set. Counts 3 and 1 give 4, so the filter
                // is set.
                if (teamUsers > 0 && teamUsers != loggedUser.getTeams().size()) {
                    long[] teams = new long[loggedUser.getTeams().size()];
                    int i = 0;
                    for (Team team : loggedUser.getTeams()) {
                        teams[i++] = team.getId();
                    }
                    filter.setTeams(teams);
                }
            }
        }


        // Runs after the query branch, so it overrides the search and forces active users only for
        // anyone who cannot edit all users.
        if (! CompanyDirectoryPermission.hasEditUsersForAny(loggedUser)) {
            filter.setHasEditAnyUserPermission(false);
            filter.setGetActiveUsersOnly(true);
        }

        List<UserMapping> list = userDao.getSearchUsers(filter);
        JsonSearchResults result = new JsonSearchResults();
        result.setId("users");
        result.setHeading(i18n.getText("upraise.users.label"));
        result.setUrl("/secure/upraise/admin/URUserAction!UserProfile.jspa?name=");
        result.setViewAllUrl("/secure/upraise/admin/URCompanyDirectoryAction!ListCompanyDirectory.jspa");
        for (UserMapping mapping : list) {
            // The stored username is used as the user key for this lookup, and an avatar URL is
            // fetched for each user listed.
            ApplicationUser user = userManager.getUserByKey(mapping.getUsername());
            URI smallURI = avatarService.getAvatarAbsoluteURL(loggedIn, user, Avatar.Size.SMALL);
            String suffix = "";
            // Deleted is checked first, so a deleted user gets only the deleted suffix, never the
            // inactive one as well.
            if (User.isUserDeleted(mapping.getStatus())){
                suffix = i18n.getText("upraise.enclosed.deleted.text");
            } else if (!User.isUserIsActive(mapping.getStatus())) {
                suffix = i18n.getText("upraise.enclosed.inactive.text");
            }

            // The item id is the username, which the profile link's name= parameter receives.
            SearchItem item = new SearchItem(mapping.getUsername(), mapping.getFullName() + suffix, smallURI.toString());
            result.getItems().add(item);
        }
        return result;
    }

    /**
     * Limits key results to the given objective ids, or passes null when none were found. A blank
     * query first asks for key results the user owns, and if none match, it repeats the search
     * with no owner.
     */
    private JsonSearchResults getKeyResults(String query, ApplicationUser loggedIn, int maxResults, long[] objList) {
        KeyResultFilter filter = new KeyResultFilter();
        filter.setLoggedInUser(loggedIn.getKey());
        filter.setPageSize(maxResults);
        filter.setPage(1);
        filter.setObjectiveIds(objList);

        if (StringUtils.isNotBlank(query)) {
            filter.setSearchBy(query);
        } else {
            String[] owners = {loggedIn.getKey()};
            filter.setOwners(owners);
        }
        KRSearchResult krResult = null;
        krResult = objectiveDAO.findKeyResults(filter);
        // With a query, owners were never set, so this retry repeats the same search. With a blank
        // query, it widens from the user's own key results to all that the filter allows.
        if (krResult.getTotalRows() == 0) {
            filter.setOwners(null);
            krResult = objectiveDAO.findKeyResults(filter);
        }
        JsonSearchResults result = new JsonSearchResults();
        result.setId("key results");
        result.setHeading(i18n.getText("upraise.key.results"));
        result.setUrl("/secure/upraise/objectives/URObjectiveAction!ObjectiveKRDetails.jspa?ID=");
        result.setViewAllUrl("/secure/upraise/objectives/URObjectiveAction!AllObjectives.jspa");
        for (ObjectiveKeyResult kr : krResult.getResults()) {
            // The third SearchItem argument here carries the key result's type as a string.
            SearchItem item = new SearchItem(String.valueOf(kr.getID()), kr.getName(), String.valueOf(kr.getType()));
            result.getItems().add(item);
        }
        return result;
    }

    /**
     * Same pattern as getKeyResults, but there is no objective-id filter: a blank query first
     * looks for the user's own objectives, and if none match, it looks for any.
     */
    private JsonSearchResults getObjectives(String query, ApplicationUser loggedIn, int maxResults) {
        ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
        filter.setLoggedInUser(loggedIn.getKey());
        filter.setPageSize(maxResults);
        if (StringUtils.isNotBlank(query)) {
            filter.setSearchBy(query);
        } else {
            String[] owners = {loggedIn.getKey()};
            filter.setOwners(owners);
        }
        ObjectiveSearchResult objResult = null;
        objResult = objectiveDAO.findAllObjectives(null, filter);
        // If nothing matched, the owner restriction is cleared and the search runs again, so a
        // user with no objectives of their own still sees some.
        if (objResult.getTotalRows() == 0) {
            filter.setOwners(null);
            objResult = objectiveDAO.findAllObjectives(null, filter);
        }
        JsonSearchResults result = new JsonSearchResults();
        result.setId("objectives");
        result.setHeading(i18n.getText("upraise.main.dashboard.objectives"));
        result.setUrl("/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID=");
        result.setViewAllUrl("/secure/upraise/objectives/URObjectiveAction!AllObjectives.jspa");
        for (Objective objective : objResult.getObjectives()) {
            SearchItem item = new SearchItem(String.valueOf(objective.getID()), objective.getTitle(), String.valueOf(objective.getType()));
            result.getItems().add(item);
        }
        return result;
    }
}
