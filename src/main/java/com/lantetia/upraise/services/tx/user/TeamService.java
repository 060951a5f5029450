/*
 * Declares the team operations, marked @Transactional for Active Objects: create, read, update and
 * delete by id, hierarchy queries over children, parents and units, member checks and changes,
 * lookups by name, external id or team lead, filtered searches returning UpraiseSearchResults,
 * JSON team import, and keeping members in step with Jira groups.
 */
package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.vos.TeamFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.List;

@Transactional
public interface TeamService {
    Team create(Team team);

    Team get(Long id);

    Team update(Team team);

    void delete(Long id);

    List<Team> getAll(boolean setTeamLead, boolean setParent);

    int countTeams(Long id);

    int getTeamHeadCount(Long teamId, boolean isAdmin);

    List<Team> getFilteredTeamAndChildren(long excludedTeamId, String query);

    List<Team> getTeamChildren(Long id);

    /**
     * Given a team id and a proposed parent id, returns whether that parent may be set.
     */
    boolean checkValidParent(long id, long parentId);

    int getTeamObjectivesCount(Long teamId);

    boolean checkTeamMemberExists(long teamId, long userId);

    void addTeamMember(long teamId, long userId);

    void deleteteamMember(long teamId, long userId);

    List<Team> getByName(String name);

    Team findByName(String name);

    Team findByExternalId(String id);

    UpraiseSearchResults<Team> findTeams(TeamFilter teamFilter);

    Team getTeamByTeamLead(Long memberId);

    /**
     * Takes and returns a JSONObject and declares JSONException, so callers must handle JSON
     * errors.
     */
    JSONObject importTeams(JSONObject json, boolean isSftpReq) throws JSONException;

    List<String> getNavigationTeam(TeamFilter teamFilter);

    /**
     * Takes the user id as an Integer, whereas the membership methods above take a long user id.
     */
    List<Team>  getTeamsByUserId(Integer userID);

    void addUserToGroup(String userName, String groupName);

    void removeUserFromGroup(String userName, String groupName);

    void deleteGroupSync(String groupName);

    long[] checkAndRemoveDeletedTeams(long[] teamIds);

    boolean isTeamWithoutTypePresent(boolean onlyActiveTeams);

    void updateIsActiveFlag(long teamId, boolean isActive);

    Team getByIdLighter(Long id);

    boolean validateChildUnits(Long teamId, int unitId);

    void addTeamToUnit(long id, Integer unitIdValue);

    boolean teamObjExistsForTeamHierarchy(long id);

    boolean isGroupSynced(String groupName);

    void syncTeamMembersWithJiraGroups(Team team);

    boolean hasTeamMemberExists(List<Long> teamIds, long userId);

    boolean isIndirectTL(Long teamId, Long userId);
}
