/*
 * Converts Team models into TeamBean REST payloads, either as a short id, name and description
 * form or as a fuller form that adds parent, type, status and unit, plus lead, Jira groups,
 * external id and members when details are asked for. buildSearchResults maps one page of teams
 * through build without details and wraps them with paging numbers. The detailed path calls
 * UserService and UserBeanBuilder once per person and reads the logged-in Jira user to set the
 * member search's edit-permission flag. isAuthorizedAdmin is a separate permission check on the
 * logged-in user.
 */
package com.lantetia.upraise.jira.rest.v1.user;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.common.OwnerBean;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.jira.rest.v1.common.UpRaiseOwnerInfoBean;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.TeamFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

public class TeamBeanBuilder {

    private final I18nResolver i18n;
    private final UserBeanBuilder userBeanBuilder;
    private final UserService userService;

    public TeamBeanBuilder(I18nResolver i18n, UserBeanBuilder userBeanBuilder, UserService userService){
        this.i18n = i18n;
        this.userBeanBuilder = userBeanBuilder;
        this.userService = userService;
    }

    /**
     * Only id, name and description are filled and the other three constructor arguments stay
     * null, so a parent built this way never carries its own parent, type or members.
     */
    public TeamBean buildShort(Team team) {
        return new TeamBean(team.getId(), team.getName(), team.getDescription(), null,null,null);
    }

    /**
     * setMoreDetails is unboxed at the if below, so a null argument throws a NullPointerException;
     * false skips every user lookup, which is how the list endpoint keeps per-team cost low.
     */
    public TeamBean build(Team team, Boolean setMoreDetails) {
        TeamBean t = buildShort(team);
        if(team.getParentTeam() != null){
            TeamBean parent = buildShort(team.getParentTeam());
            t.setParentTeam(parent);
        }
        if(team.getLevel() != null) {
            IdNameBean level = new IdNameBean(team.getLevel().getId(), team.getLevel().getName());
            t.setType(level);
        }
        t.setStatus(team.getIsActive()?i18n.getText("upraise.active.text"):i18n.getText("upraise.inactive.text"));
        if(team.getUnit() != null) {
            // The unit id is wrapped with Long.valueOf because IdNameBean takes a Long id.
            IdNameBean unit = new IdNameBean(Long.valueOf(team.getUnit().getId()), team.getUnit().getName());
            t.setUnit(unit);
        }
        if(setMoreDetails){
            t.setExternalId(team.getExternalId());
            if(team.getTeamLead() != null){
                // The lead is looked up by key using the stored username; when no Jira account is
                // found, the stored username itself is passed to findJiraUser as the key.
                ApplicationUser lead = StaticAccessor.getUserManagerService().getUserByKey(team.getTeamLead().getUsername());
                final UserDetails leadDetails = userService.findJiraUser(lead, lead!=null?lead.getKey():team.getTeamLead().getUsername());
                UserBean leadUser =  userBeanBuilder.buildShort(team.getTeamLead().getUsername(), null, leadDetails);
                t.setTeamLead(leadUser);
            }

            t.setJiraGroups(team.getJiraGroups());

            // find all users with this team.
            UserFilter userFilter = new UserFilter(1, Integer.MAX_VALUE);
            // The filter built above asks for page 1 with Integer.MAX_VALUE rows, so one findUsers
            // call returns every member of this single team.
            userFilter.setTeams(new long[]{team.getId()});

            // Needs an authenticated request: the logged-in user's key is read without a null
            // check.
            ApplicationUser loggedInJiraUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());
            // The flag only mirrors the caller's edit-any-user permission into the filter that
            // findUsers receives.
            if(CompanyDirectoryPermission.hasEditUsersForAny(loggedInUserInfo)) {
                userFilter.setHasEditAnyUserPermission(true);
            } else {
                userFilter.setHasEditAnyUserPermission(false);
            }

            UpraiseSearchResults<User> users = userService.findUsers(null, userFilter);

            List<OwnerBean> userList = new ArrayList<>();
            if(users != null && users.getResults() != null) {
                for (User u : users.getResults()) {
                    // If the user is already team lead, then don't display him under the team members.
                    Boolean isTL = Boolean.FALSE;
                    if(team.getTeamLead() != null) {
                        // Lead and member are matched by username; isTL stays false when the team
                        // has no lead, so every returned user is listed.
                        isTL = team.getTeamLead().getUsername().equals(u.getUsername());
                    }
                    if(!isTL){
                        ApplicationUser user = StaticAccessor.getUserManagerService().getUserByKey(u.getUsername());
                        final UserDetails userDetails = userService.findJiraUser(user,user!=null?user.getKey():u.getUsername());
                        OwnerBean member = new OwnerBean();
                        UserBean ubean = userBeanBuilder.buildShort(u.getUsername(), null, userDetails);

                        member.setJiraInfo(ubean);
                        // upRaiseInfo is set only when the user has a designation, otherwise the
                        // member carries Jira info alone.
                        if(u.getDesignation() != null) {
                            UpRaiseOwnerInfoBean upRaiseInfo = new UpRaiseOwnerInfoBean();
                            IdNameBean ownerDesignation = new IdNameBean(u.getDesignation().getId(), u.getDesignation().getName());
                            upRaiseInfo.setOwnerDesignation(ownerDesignation);
                            member.setUpRaiseInfo(upRaiseInfo);
                        }
                        userList.add(member);
                    }
                }
            }
            // teamMembers stays unset rather than an empty list when nobody is left, for example
            // when the lead is the team's only user.
            if(userList.size() > 0) {
                t.setTeamMembers(userList);
            }
        }
        return t;
    }

    /**
     * A null results object gives an empty result with startAt, maxResults and total all 0.
     * Otherwise startAt comes from the filter's from, maxResults from the page size and total from
     * total rows: from 25, page size 25 and 60 rows give 25, 25, 60 with this page's teams built
     * without details.
     */
    public SearchResultsBean<TeamBean> buildSearchResults(UpraiseSearchResults<Team> results, TeamFilter teamFilter){
        if(results == null) return new SearchResultsBean<>(0,0,0,new ArrayList<TeamBean>());
        int startAt = teamFilter.getFrom();
        int maxResults = results.getPageSize();
        int total = results.getTotalRows();
        List<Team> teams = results.getResults();

        List<TeamBean> teamResults = new ArrayList<>();
        for ( Team t: teams) {
            TeamBean fb = build(t, false);
            teamResults.add(fb);
        }
        return new SearchResultsBean<TeamBean>(startAt, maxResults, total, teamResults);
    }

    /**
     * Returns true only when the logged-in user's record has the HR role or is super admin; any
     * exception, such as no logged-in user, is swallowed and gives false. It uses the passed
     * UserService, not the field.
     */
    protected boolean isAuthorizedAdmin(UserService userService){
        boolean isAuthorized = false;
        try{
            ApplicationUser loggedInJiraUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());
            if(loggedInUserInfo.isHrRoleGranted() || loggedInUserInfo.isSuperAdmin()) {
                isAuthorized = true;
            }
        }catch(final Exception e){
        }
        return isAuthorized;
    }
}
