/*
 * Manages teams by forwarding most calls to TeamDAO and dropping UserDAO's cached user data after
 * changes that can alter a user's teams. The bulk importer, importTeams, walks a JSON "teams"
 * array and matches each entry to a stored team by external id and by name. It then applies the
 * lead, parent, type and description and creates or updates the team. Each entry object, and its
 * nested lead, parent, type and description objects, is annotated in place with "status", "reason"
 * and "action", and the same array is returned under "teams". User, label and settings services
 * come from StaticAccessor at import time, not from the constructor.
 */
package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.dao.user.TeamDAO;
import com.lantetia.upraise.dao.user.UserDAO;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.TeamFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamServiceImpl implements TeamService
{
  private static final Logger log = LoggerFactory.getLogger(TeamServiceImpl.class);
  
  /**
   * Team persistence used by every method here; set once in the constructor.
   */
  private TeamDAO teamDAO;
  /**
   * Used both for user lookups and to invalidate its cache after group or membership changes.
   */
  private final UserDAO userDAO;
  
  /**
   * Resolves the localized failure reasons written into import results.
   */
  private final I18nResolver i18n;

  /**
   * Checks that an imported team lead exists and is active in Jira before any lookup of the
   * matching application user.
   */
  private final UserManager userManager;
  
  public TeamServiceImpl(TeamDAO dao, UserDAO userDAO,I18nResolver i18n, UserManager userManager)
  {
    teamDAO = dao;
    this.userDAO = userDAO;
    this.i18n=i18n;
    this.userManager = userManager;
  }

  @Override
  public Team create(Team team)
  {
    // The cache is cleared only when the new team carries Jira groups, since only then can
    // user-to-team data have changed; a team with blank groups leaves the cache untouched.
    Team t = teamDAO.create(team);
    if (StringUtils.isNotBlank(team.getJiraGroups())) {
    	userDAO.clearCache();
	}
    return t;
  }

  @Override
  public Team get(Long id)
  {
    return teamDAO.getById(id);
  }

  @Override
  public Team update(Team team)
  {
    Team updatedTeam = teamDAO.update(team);
    // Unlike create, the cache is cleared on every update, whether or not groups changed.
    userDAO.clearCache();
    return updatedTeam;
  }

  @Override
  public void addUserToGroup(String userKey, String jiraGroup) {
    // The key is looked up as a Jira username with a null first argument. An unknown key makes the
    // call a silent no-op with no group change.
    User user = userDAO.findByJIRAUsername(null, userKey);
    if (user != null) {
      teamDAO.addUserToGroup(user.getId(), jiraGroup);
      // Only this user's cache entry is evicted, keyed by username, instead of clearing the whole
      // cache as update does.
      userDAO.removeUserCache(user.getUsername());
    }
  }

  @Override
  public void removeUserFromGroup(String userKey, String jiraGroup)
  {
    User user = userDAO.findByJIRAUsername(null, userKey);
    if (user != null) {
      teamDAO.removeUserFromGroup(user.getId(), jiraGroup);
      userDAO.removeUserCache(user.getUsername());
    }
  }
  
  @Override
  public void delete(Long id)
  {
    teamDAO.delete(id);
  }

  @Override
  public List<Team> getAll(boolean setTeamLead, boolean setParent)
  {
    return teamDAO.getAll(setTeamLead, setParent);
  }

  @Override
  public int countTeams(Long parentId)
  {
    return teamDAO.countTeams(parentId);
  }
  
  @Override
  public int getTeamHeadCount(Long teamId, boolean isAdmin)
  {
    return teamDAO.getTeamHeadCount(teamId, isAdmin);
  }

  @Override
  public List<Team> getFilteredTeamAndChildren(long excludedTeamId, String query)
  {
    return teamDAO.getFilteredTeamAndChildren(excludedTeamId, query);
  }

  @Override
  public List<Team> getTeamChildren(Long parentTeamId)
  {
    return teamDAO.getTeamChildren(parentTeamId);
  }

  @Override
  public boolean checkValidParent(long teamId, long parentTeamId)
  {
    return teamDAO.checkValidParent(teamId, parentTeamId);
  }

  @Override
  public int getTeamObjectivesCount(Long teamId)
  {
    return teamDAO.getTeamObjectivesCount(teamId);
  }

  @Override
  public boolean checkTeamMemberExists(long teamId, long userId)
  {
    return teamDAO.checkTeamMemberExists(teamId, userId);
  }

  @Override
  public void addTeamMember(long teamId, long userId)
  {
    teamDAO.addTeamMember(teamId, userId);
    // Evicts the member's cached user by id so their team list is reloaded on the next read.
    userDAO.removeUserCache(userId);
  }
  
  @Override
  public void deleteteamMember(long teamId, long userId)
  {
    teamDAO.deleteteamMember(teamId, userId);
    userDAO.removeUserCache(userId);
  }

  @Override
  public List<Team> getByName(String query) {
    return teamDAO.getByName(query);
  }

  @Override
  public Team findByName(String name)
  {
    return teamDAO.findByName(name);
  }

  @Override
  public Team findByExternalId(String externalId)
  {
    return teamDAO.findByExternalId(externalId);
  }
  
  @Override
  public UpraiseSearchResults<Team> findTeams(TeamFilter teamFilter)
  {
	return teamDAO.findTeams(teamFilter);
  }

  @Override
  public Team getTeamByTeamLead(Long teamLeadId)
  {
    return teamDAO.getTeamByTeamLead(teamLeadId);
  }

  @Override
  public JSONObject importTeams(JSONObject json, boolean isSftpReq)
  {
    // Receives either the annotated teams array or a top-level status and reason, never both. On a
    // JSON error mid-loop, "teams" is not added, although earlier entries may already have been
    // saved.
    JSONObject result = new JSONObject();
    
    // An absent key, a value that cannot be read, or an empty array all fail validation here, so
    // no service lookups happen.
    boolean valid = validateTeamsJson(json);
    if (valid) {
      try {
        JSONArray teamsArray = null;
        if (json.has("teams")) teamsArray = (JSONArray) json.get("teams");
        
        UserService userService = StaticAccessor.getUserService();
        
        LabelService labelService = StaticAccessor.getLabelService();
        
        SettingsService settingsService = StaticAccessor.getSettingsService();
        // Boolean.valueOf yields true only for the text "true" in any case; a missing setting or
        // any other value turns unit handling off.
        boolean supportMultipleUnits = Boolean.valueOf(settingsService.get("SUPPORT_MULTIPLE_UNITS"));
        
        if (teamsArray != null) {
          User teamLead = null;
          // Declared outside the loop but reassigned on every entry that passes the match check;
          // entries that fail that check never read it.
          boolean isCreateTeam=false;
          for (int i = 0; i < teamsArray.length(); i++) {
            Team newTeam = null;
            teamLead = null;
            
            JSONObject teamsObject = teamsArray.getJSONObject(i);
            
            // Both keys must be present; a missing one fails only this entry and the loop moves
            // on.
            if (!teamsObject.has("name") || !teamsObject.has("id")) {
              teamsObject.put("status", "fail");
              teamsObject.put("reason",i18n.getText("upraise.hrms.msg.id.name.missing"));
              continue;
            }
            
            String extId = teamsObject.has("id") ? teamsObject.getString("id") : "";
            String teamName = teamsObject.has("name") ? teamsObject.getString("name") : "";
            
            if (!StringUtils.isNotBlank(extId) || !StringUtils.isNotBlank(teamName)) {
              teamsObject.put("status", "fail");
              teamsObject.put("reason",i18n.getText("upraise.hrms.msg.id.name.missing"));
              continue;
            }
        
            // Lookup order is external id first, then name. For example, if id "A" is stored on
            // team 5 and name "Sales" belongs to team 7, flag becomes false and the entry fails
            // with an id/name mismatch. If neither matches, newTeam stays null and a new team is
            // built.
            newTeam = findByExternalId(extId);
            boolean flag = true;
            if (newTeam == null) {
              newTeam = findByName(teamName);
            }
            else {
              Team team = findByName(teamName);
              if (team != null && !newTeam.getId().equals(team.getId())) flag = false;
            }
            
            if (flag) {
              
              if (newTeam == null) {
                newTeam = new Team();              
                isCreateTeam=true;
              }
              else {
                isCreateTeam=false;
                if (!extId.equals(newTeam.getExternalId()))
                  newTeam.setExternalId(extId);
                if (StringUtils.isNotBlank(teamName) && !teamName.equals(newTeam.getName()))
                {
                	newTeam.setName(teamName);
                }
                
              }
              
              if (newTeam != null) {
              
                // Name and external id are assigned on both paths, so a matched team always takes
                // the imported values.
                newTeam.setName(teamName);
                newTeam.setExternalId(extId);
              
                if (teamsObject.has("teamLead")) {
                  JSONObject teamLeadObject = teamsObject.getJSONObject("teamLead");
                  
                // Both the lead's external id and Jira username must be non-blank. On failure the
                // team's existing lead is kept, because only a missing "teamLead" key sets the
                // lead to null.
                if (!teamLeadObject.has("id") || !StringUtils.isNotBlank(teamLeadObject.getString("id"))
                        || !teamLeadObject.has("jirausername") || !StringUtils.isNotBlank(teamLeadObject.getString("jirausername"))) {
                    teamLeadObject.put("status", "fail");
                    teamLeadObject.put("reason",i18n.getText("upraise.hrms.msg.id.username.missing"));
                  }
                  else
                  {
                	  ApplicationUser ju = userManager.getUserByName(teamLeadObject.getString("jirausername"));
          				if(ju != null)
          				{
          					 if(ju.isActive())
          					 {
                      String extUserId = teamLeadObject.getString("id");
                
                      boolean isTeamLeadUnique = true;
                
                      // The same id-then-username rule as for teams applies. If the external id
                      // finds user 10 but the username resolves to nobody or to user 11, the lead
                      // is rejected as a mismatch.
                      teamLead = userService.findByExternalId(extUserId);
                      if (teamLead == null)
                        teamLead = userService.findByJIRAUsername(null, teamLeadObject.getString("jirausername"));
                      else {
                        User uNameUser = userService.findByJIRAUsername(null, teamLeadObject.getString("jirausername"));
                        
                        if (!(uNameUser != null && teamLead.getId().equals(uNameUser.getId()))) isTeamLeadUnique = false;
                      }
                      if(isTeamLeadUnique){
                        if (teamLead != null) {
                        boolean exists=false;
                        // For an existing team, a lead who is already a member is accepted even if
                        // the team is inactive. Anyone else can only lead an active team.
                        if(!isCreateTeam && teamLead.getTeams() != null && teamLead.getTeams().size()>0){
                        for(Team t : teamLead.getTeams())
                        {
                          if(t.getId().equals(newTeam.getId()))
                          {
                            exists=true;
                            break;
                          }
                        }
                        }
                        if(!exists && !newTeam.getIsActive())
                        {
                          teamLeadObject.put("status", "fail");
                          teamLeadObject.put("reason",i18n.getText("upraise.inactive.team.add.user.error",newTeam.getName()));
                        }
                        else
                        {
                        newTeam.setTeamLead(teamLead);
                        teamLeadObject.put("status", "success");
                        }
                      }
                      else {
                        teamLeadObject.put("status", "fail");
                        teamLeadObject.put("reason",i18n.getText("upraise.hrms.msg.teamLead.not.found"));
                      }
                      }
                      else{
                        teamLeadObject.put("status", "fail");
                        teamLeadObject.put("reason",i18n.getText("upraise.hrms.msg.id.username.mismatch"));
                      }
          			 }
          				 else
          				 {
          					 teamLeadObject.put("status", "fail");
                             teamLeadObject.put("reason",i18n.getText("upraise.hrms.msg.user.inactive.in.jira"));
          				 }
          				}
          				else
          				{
          					teamLeadObject.put("status", "fail");
                           teamLeadObject.put("reason",i18n.getText("upraise.hrms.msg.user.not.in.jira"));
          				}
                  }
                  teamsObject.put("teamLead", teamLeadObject);
              }
                else {
                newTeam.setTeamLead(null);
                }
                
                if (teamsObject.has("parentTeam")) {
                  JSONObject parentTeamObject = teamsObject.getJSONObject("parentTeam");
                  
                  if (!parentTeamObject.has("name") || !parentTeamObject.has("id")) {
                    parentTeamObject.put("status", "fail");
                    parentTeamObject.put("reason",i18n.getText("upraise.hrms.msg.id.name.missing"));
                  }
                  else {
                    String parentExtId = parentTeamObject.has("id") ? parentTeamObject.getString("id") : "";
                    String parentTeamName = parentTeamObject.has("name") ? parentTeamObject.getString("name") : "";
                  
                      if (!StringUtils.isNotBlank(parentExtId) || !StringUtils.isNotBlank(parentTeamName)) {
                        parentTeamObject.put("status", "fail");
                        parentTeamObject.put("reason",i18n.getText("upraise.hrms.msg.id.name.missing"));
                      }
                    else {
                        // Parent matching follows the same id-then-name rule as the team itself,
                        // and a conflict leaves the current parent in place.
                        Team parentTeam = StringUtils.isNotBlank(parentExtId) ? findByExternalId(parentExtId) : null;
                        
                        boolean isParentTeamUnique = true;
                      
                        if (parentTeam == null)
                          parentTeam = findByName(parentTeamName);
                        else {
                          Team team = findByName(parentTeamName);
                          if (team != null && !parentTeam.getId().equals(team.getId())) isParentTeamUnique = false;
                        }
                      
                      if(isParentTeamUnique){
                        if (parentTeam != null) {
                          if (!parentExtId.equals(parentTeam.getExternalId()))
                            parentTeam.setExternalId(parentExtId);
                          // The parent is renamed only when no team already holds the new name.
                          // This avoids two teams sharing a name.
                          if (StringUtils.isNotBlank(parentTeamName) && !parentTeamName.equals(parentTeam.getName()) && findByName(parentTeamName) == null)
                                parentTeam.setName(parentTeamName);
                          
                          if(!parentTeam.getIsActive())
                          {
                            parentTeamObject.put("status", "fail");
                            parentTeamObject.put("reason",i18n.getText("upraise.inactive.team.cant.be.parent.error"));
                          }
                          else if(newTeam.getId() != null && newTeam.getId() > 0 && !newTeam.getIsActive())
                          {
                            parentTeamObject.put("status", "fail");
                            parentTeamObject.put("reason", i18n.getText("upraise.inactive.team.cant.have.parent.error"));
                          }
                          else
                          {
                            newTeam.setParentTeam(parentTeam);
                            parentTeamObject.put("status", "success");
                          }
                        }
                        else if (StringUtils.isNotBlank(parentTeamName)){
                          // An unknown parent is persisted at once through create, before the
                          // child team is saved. This happens even if the child later fails the
                          // unit check or is skipped.
                          parentTeam = new Team();
                          parentTeam.setName(parentTeamName);
                          parentTeam.setExternalId(parentExtId);
                          
                          parentTeam = create(parentTeam);
                          newTeam.setParentTeam(parentTeam);
                          
                          parentTeamObject.put("status", "success");
                        }
                      }
                      else {
                        parentTeamObject.put("status", "fail");
                        parentTeamObject.put("reason",i18n.getText("upraise.hrms.msg.id.teamname.mismatch"));
                      }
                  }
                  }
                  teamsObject.put("parentTeam", parentTeamObject);
                }
                else {
                  newTeam.setParentTeam(null);
                }
                //code for teamType
                if (teamsObject.has("teamType")) { 
                  JSONObject teamTypeObject = teamsObject.getJSONObject("teamType");
                  if(!teamTypeObject.has("name") || !StringUtils.isNotEmpty(teamTypeObject.getString("name")))
                  {
                    teamTypeObject.put("status", "fail");
                    teamTypeObject.put("reason","name parameter is missing");
                  }
                  else
                  {
                    String teamTypeName =teamTypeObject.getString("name");
                    
                    // Team types are labels of type 1, matched by trimmed name. When none matches,
                    // a new label is created with the name as given, untrimmed.
                    Label teamType = StringUtils.isNotBlank(teamTypeName)?labelService.findByLabelname(null, teamTypeName.trim(), 1):null;
                    if (teamType!=null)
                    {
                      newTeam.setLevel(teamType);
                      teamTypeObject.put("status", "success");
                    }
                    else if(StringUtils.isNotBlank(teamTypeName)){
                      teamType = new Label();
                      teamType.setName(teamTypeName);
                      teamType.setType(1);
                      teamType = labelService.createLabel(teamType);
                      
                      newTeam.setLevel(teamType);
                    }  
                  }
                  teamsObject.put("teamType", teamTypeObject);
                }
                else {
                  
                  newTeam.setLevel(null);
                }
                
                if(teamsObject.has("description")){
                	// The description text is read from the nested object's "name" field, not from
                	// a plain string value.
                	JSONObject descriptionObject = teamsObject.getJSONObject("description");
                	if(!descriptionObject.has("name") || !StringUtils.isNotEmpty(descriptionObject.getString("name")))
                    {
                      descriptionObject.put("status", "fail");
                      descriptionObject.put("reason","description value is missing");
                    }
                	else{
                		newTeam.setDescription( descriptionObject.getString("name"));
                		descriptionObject.put("status", "success");	
                	}
                }
                else
                {
                	// Omitting "description" erases any description an existing team had. Omitting
                	// "teamType" or "parentTeam" clears the level or parent in the same way.
                	newTeam.setDescription(null);
                }
             }
              
            if (isCreateTeam){
            	// Lookups are repeated just before creating. A team stored earlier in this run,
            	// such as a parent auto-created for a preceding entry, makes this check fail, and
            	// the entry is then left without an action or status.
            	if (findByExternalId(extId) == null && findByName(teamName) == null)
                {
            		if(supportMultipleUnits)
    				{
    					if(newTeam.getParentTeam()!=null)
    					{
    						// With multiple units on, a new team takes its parent's unit. Without
    						// a parent it keeps whatever unit the Team object defaults to.
    						newTeam.setUnit(newTeam.getParentTeam().getUnit());
    					}
    				}
            		
                  newTeam = create(newTeam);
                  teamsObject.put("action", "add");
                  teamsObject.put("status", "success");
                }
              }
              else {
              
            	if(supportMultipleUnits)
    			{
					// The update goes through when there is no parent, or when neither parent nor
					// team has a unit, or when both units have matching ids. For example, a parent
					// in unit 3 and a team with no unit fails the first clause and, lacking a team
					// unit, the second too, so the entry fails.
					if(!(newTeam.getParentTeam()!=null && (newTeam.getParentTeam().getUnit()!=null || newTeam.getUnit()!=null)) || (newTeam.getParentTeam().getUnit()!=null && newTeam.getUnit()!=null && newTeam.getParentTeam().getUnit().getId()==newTeam.getUnit().getId()))
                	{
						  // The request-origin flag is set only before updates; the create path
						  // never sets it.
						  newTeam.setIsJsonData(isSftpReq);
						  newTeam = update(newTeam);
						  teamsObject.put("action", "update");
                    teamsObject.put("status", "success");
                	}
                	else
                	{
                    teamsObject.put("status", "fail");
                    teamsObject.put("reason",i18n.getText("upraise.parent.child.unit.error"));
                  }
                }
                else {
                	newTeam.setIsJsonData(isSftpReq);
                newTeam = update(newTeam);
                  teamsObject.put("action", "update");
                teamsObject.put("status", "success");
                }
              }
            }
            else {
              teamsObject.put("status", "fail");
              teamsObject.put("reason",i18n.getText("upraise.hrms.msg.id.teamname.mismatch"));
            }
          }
          
          result.put("teams", teamsArray);
        }
      }
      catch (JSONException e) {
        // Any JSON read or write error aborts the remaining entries. Entries already created or
        // updated stay persisted.
        log.error("Exception while importing teams from json", e);
        try {
          result.put("status", "fail");
          result.put("reason", "Invalid json passed");
          // The full stack trace text is included in the returned result alongside the generic
          // reason.
          result.put("stacktrace", Util.getStackTraceString(e));
        }
        catch (JSONException ee) {
          log.error("Exception setting failure status", ee);
        }
      }
    }
    else {
      try {
        result.put("status", "fail");
        result.put("reason", "Invalid json passed");
      }
      catch (JSONException ee) {
        log.error("Exception setting failure status", ee);
      }
      
    }
    
    return result;
  }
  
  /**
   * Checks only that "teams" holds a non-empty array; the individual entries are checked inside
   * importTeams.
   */
  private boolean validateTeamsJson(JSONObject json) {
    boolean valid = true;
    
    JSONArray teamsArray = null;
    if (json.has("teams")) {
      try {
        // A wrong-typed value throws ClassCastException from this cast rather than JSONException,
        // so it is not handled by this catch.
        teamsArray = (JSONArray) json.get("teams");
      }
      catch (JSONException e) {
        log.error("Exception while getting users array from json", e);
        valid = false;
      }
    }
    
    if (teamsArray == null || teamsArray.length() == 0) valid = false;
    
    return valid;
  }

@Override
public List<String> getNavigationTeam(TeamFilter filter)
{
	return teamDAO.getNavigationTeam(filter);
}

@Override
public List<Team> getTeamsByUserId(Integer userId) {
	return teamDAO.getTeamsByUserId(userId);
}

@Override
public void deleteGroupSync(String groupName) {
	teamDAO.deleteGroupSync(groupName);
	// Removing a group sync can change memberships for many users, so the whole user cache is
	// cleared, not single entries.
	userDAO.clearCache();
}

@Override
public long[] checkAndRemoveDeletedTeams(long[] teams) {
	// The returned array comes from the DAO as is; this method does no filtering of its own.
	return teamDAO.checkAndRemoveDeletedTeams(teams);
}

@Override
public boolean isTeamWithoutTypePresent(boolean onlyActiveTeams)
{
	return teamDAO.isTeamWithoutTypePresent(onlyActiveTeams);
}

@Override
public void updateIsActiveFlag(long teamId, boolean isActive)
{
	// The flag is written directly with no cache eviction, unlike update.
	teamDAO.updateIsActiveFlag(teamId, isActive);
}

@Override
public Team getByIdLighter(Long teamId) {
	return teamDAO.getByIdLighter(teamId);
}

@Override
public boolean validateChildUnits(Long teamId, int unitId)
{
	return teamDAO.validateChildUnits(teamId, unitId);
}

@Override
public void addTeamToUnit(long teamId, Integer unitId) {
	// Assigns the unit through the DAO only; it does not run validateChildUnits first, so callers
	// needing that check must call it themselves.
	teamDAO.addTeamToUnit(teamId, unitId);	
}

@Override
public boolean teamObjExistsForTeamHierarchy(long teamId)
{
	return teamDAO.teamObjExistsForTeamHierarchy(teamId);
}

@Override
public boolean isGroupSynced(String groupName) {
	return teamDAO.isGroupSynced(groupName);
}

@Override
public void syncTeamMembersWithJiraGroups(Team t) {
	// Membership is synced through the DAO with no cache eviction here, unlike the single-user
	// group methods above.
	teamDAO.syncTeamMembersWithJiraGroups(t);
}

@Override
public boolean hasTeamMemberExists(List<Long> teamIds, long userId) {
	return teamDAO.hasTeamMemberExists(teamIds, userId);
}

@Override
public boolean isIndirectTL(Long teamId, Long userId) {
	return teamDAO.isIndirectTL(teamId, userId);
}

}
