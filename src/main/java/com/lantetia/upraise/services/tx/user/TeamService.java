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

    List<Team> getAll(boolean includeActiveOnly, boolean includeThirdParty);

    int countTeams(Long id);

    int getTeamHeadCount(Long id, boolean includeSubTeams);

    List<Team> getFilteredTeamAndChildren(long id, String externalId);

    List<Team> getTeamChildren(Long id);

    boolean checkValidParent(long id, long parentId);

    int getTeamObjectivesCount(Long teamId);

    boolean checkTeamMemberExists(long userId, long teamId);

    void addTeamMember(long editId, long updateUserId);

    void deleteteamMember(long editId, long userId);

    List<Team> getByName(String name);

    Team findByName(String name);

    Team findByExternalId(String id);

    UpraiseSearchResults<Team> findTeams(TeamFilter teamFilter);

    Team getTeamByTeamLead(Long memberId);

    JSONObject importTeams(JSONObject teamsData, boolean overwriteFromThirdPartySoftware) throws JSONException;

    List<String> getNavigationTeam(TeamFilter teamFilter);

    List<Team>  getTeamsByUserId(Integer userID);

    void addUserToGroup(String userName, String groupName);

    void removeUserFromGroup(String userName, String groupName);

    void deleteGroupSync(String groupId);

    long[] checkAndRemoveDeletedTeams(long[] teamIds);

    boolean isTeamWithoutTypePresent(boolean hideInactiveUsers);

    void updateIsActiveFlag(long trimLongValue, boolean isActive);

    Team getByIdLighter(Long id);

    boolean validateChildUnits(Long idValue, int selectValue);

    void addTeamToUnit(long id, Integer unitIdValue);

    boolean teamObjExistsForTeamHierarchy(long id);

    boolean isGroupSynced(String groupId);

    void syncTeamMembersWithJiraGroups(Team team);

    boolean hasTeamMemberExists(List<Long> teamMembers, long id);

    boolean isIndirectTL(Long memberId, Long objectiveId);
}
