/*
 * Declares team persistence, hierarchy checks, member management, Jira group synchronisation, unit
 * assignment and filtered searches. Teams are addressed by numeric ids, and group links by
 * group-name strings. TeamFilter drives the paged search, navigation and mapping-level search
 * methods.
 */
package com.lantetia.upraise.dao.user;

import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.vos.TeamFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;

import java.util.List;

/**
 * DAO Interface API for Team entity.
 *
 */

public interface TeamDAO {

    /**
     * isAdmin changes how the head count is computed, so callers must pass the viewer's real admin
     * status.
     */
    int getTeamHeadCount(Long teamId, boolean isAdmin);

    Team create(Team team);

    Team update(Team team);

    void delete(Long teamId);

    Team getById(Long teamId);

    List<Team> getAll(boolean setTeamLead, boolean setParent);

    int countTeams(Long parentId);

    List<Team> getFilteredTeamAndChildren(long teamId, String searchKey);

    List<Team> getTeamChildren(Long teamId);

    /**
     * Both ids are primitive long, so callers holding a Long must unbox it and must not pass null;
     * the same holds for the other long-id member methods.
     */
    boolean checkValidParent(long teamId, long parentId);

    int getTeamObjectivesCount(Long teamId);

    boolean checkTeamMemberExists(long teamId, long userId);

    void addTeamMember(long teamId, long userId);

    void deleteteamMember(long teamId, long userId);

    void deleteAllTeamMembers(long teamId);

    List<Team> getByName(String searchKeyword);

    Team findByName(String name);

    Team findByExternalId(String externalId);

    UpraiseSearchResults<Team> findTeams(TeamFilter filter);

    Team getTeamByTeamLead(Long userId);

    List<String> getNavigationTeam(TeamFilter teamFilter);

    List<TeamMapping> getSearchTeams(TeamFilter filter);

    /**
     * Takes an Integer user id, unlike the Long or long ids used elsewhere, so callers may need to
     * convert.
     */
    List<Team> getTeamsByUserId(Integer id);

    void addUserToGroup(long userId, String jiraGroup);

    void removeUserFromGroup(long userId, String jiraGroup);

    void removeTeamLead(long teamId);

    List<Team> deleteGroupSync(String groupName);

    /**
     * Takes and returns arrays of team ids instead of lists.
     */
    long[] checkAndRemoveDeletedTeams(long[] teamIds);

    boolean isTeamWithoutTypePresent(boolean onlyActiveTeams);

    void updateIsActiveFlag(long teamId, boolean isActive);

    Team getByIdLighter(Long teamId);

    boolean validateChildUnits(Long teamId, int unitId);

    void addTeamToUnit(long teamId, Integer unitId);

    boolean teamObjExistsForTeamHierarchy(long teamId);

    boolean isGroupSynced(String groupName);

    void syncTeamMembersWithJiraGroups(Team team);

    boolean hasTeamMemberExists(List<Long> teamIds, long userId);

    boolean isIndirectTL(Long teamId, Long userId);

}
