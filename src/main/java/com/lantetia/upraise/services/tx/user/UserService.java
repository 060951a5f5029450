package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.exception.InvalidManagerException;
import com.lantetia.upraise.exception.InvalidRoleException;
import com.lantetia.upraise.exception.UserExistsException;
import com.lantetia.upraise.models.common.UsageReport;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserSearchResult;
import com.lantetia.upraise.vos.UserWeeklySummary;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The service methods provided by the plugin for
 * Users.
 *
 */
@Transactional
public interface UserService {
	
	public User findById(Long id);

	/**
     * This method uses company details and his name to find a user from the plugin database
     * @param companyId
     * @param name
     * @return
     */
	public User findByUsername(Long companyId, String name);
	
	/**
     * This method uses the company name and name to find a user based on the search text.
     * @param companyId
     * @param text-string
     * @param limit
     * @return
     */
	public List<User> findUsers(Long companyId, String text, int limit, Boolean checkAccess, Boolean isOnlyActive, boolean checkUnit, Integer unitId);
	
	/**
     * This method uses the company name and name to find a user based on the search text.
     * @param query-This is the company name
     * @param maxResults-max users allowed per page
     * @param distIds-distribution group
     * @param searchFrom
     * @return
     */
	public List<User> findFromDistributionUsers(String query, int maxResults, String[] distIds, String searchFrom);
	
	/**
	 * Find the total number of users in a company
	 * @param companyId
	 * @return
	 */
	public int getAllUsersCount(Long companyId);
	
	/**
	 * Save the user into the plugin database
	 * @param user
	 * @return
	 * @throws UserExistsException 
	 */
	public User createUser(com.lantetia.upraise.models.user.User user, boolean createMode)
					throws UserExistsException, InvalidRoleException;

	
	public User updateUser(User user) throws InvalidManagerException ;
	
	public List<User> findHRAdmins(Long companyId);
	
	public void updateHRRole(Long userId, Boolean isHrAdmin,String modifiedBy);

    public UpraiseSearchResults<com.lantetia.upraise.models.user.User> findUsers(Long companyId, UserFilter filter);
	
	public UpraiseSearchResults<com.lantetia.upraise.models.user.User> findUsersWithManager(Long companyId, UserFilter filter);
	
	public boolean isUserRoleValid(String userName, Long companyId, String role);

	public List<User> findAllReporters(User manager);

	public List<User> getAllManagers(Long companyId);
	
	public void updateUpraiseAccess(Long userId, boolean hasAccess,String modifiedBy);
	
	public boolean isManager(Long userId);
	
	public void setUpraiseAccessForHRAdmins();
	
	public void giveUpraiseAccessToAll();
	
	public void removeUpRaiseAccessFromAll();
	
	public void updateUsersGroupAccess() ;
	
	public UserWeeklySummary getUserWeeklySummary(Long userId, String userKey);

	public void updateIsActiveFlag(Long userId, boolean isActive,String modifiedBy);

	public void updateIsDeletedFlag(Long userId, boolean isDeleted,String modifiedBy);
	
	public void updateJiraUsername(Long userId, String jiraUsername);
	
	public void updateFullName(Long userId, String fullName);

	public int getDashboardUsersCount();
	
	public List<User> findWatchers(Long companyId, String text, int maxResults, Long entityId, int type, boolean checkUnit, Integer unitId);
	
	public String decryptTaggedUsersFromMessage(String message);

	public List<User> getOtherUsers(String userKey);

	public User updateJIRAUserDetails(Long userId, String fullName, String userName, boolean active, String by);
	
	public boolean checkManagerOfUser(Long userId, Long managerId);

	public List<User> findAdmins(String text, int limit);

	public UserSearchResult getUserObjReport(UserFilter filter);

	public void changeRole(Long userId, Role role, String modifiedBy);

	public Map<String, String> canChangeRole(User loggedIn, User user, String role);
	
	public User findByExternalId(String externalId);
	
	public User findByJIRAUsername(Long companyId, String jiraUsername);

	public List<User> findAllActiveUsers();
	
	public void setDefaultUserRole();

	public int getActiveUsersCount();
	
	public void checkAndUpdateGroupAccess(String group);
	
	public Boolean checkGroupAccess(final String group);

	/**
	 * Get a list of JIRA users matching the searchText
	 * @param loggedInUserKey
	 * @param userKeys
	 * @return
	 */
	Map<String, UserDetails> findJiraUsers(String loggedInUserKey, Set<String> userKeys);

	UserDetails findJiraUser(String loggedInUserKey, String userKey);

	UserDetails findJiraUser(ApplicationUser loggedInUser, String userKey);

	UserDetails getUnassignedUserAvatar(ApplicationUser loggedInUser);
	
	List<String> getNavigationUsers(UserFilter filter);
	
	public UpraiseSearchResults<UsageReport> getUsageReport(Date startDate, Date endDate, UserFilter userFilter, boolean okrsEnabled,  boolean feedbacksEnabled, boolean formsEnabled);

	public JSONObject importUsers(JSONObject usersJson, String loggedInUser);
	public String decryptTaggedUsersWithoutHtmlFromMessage(String message);

	/**
	 * Finds user teams
	 * @param usernames Users under focus
	 * @return Map with users who are relevant from users joined to teams
	 */
	Map<String, List<Team>> getUserTeams(Set<String> usernames);
	
	List<User> getPeerUsers(long teamMemberId, long[] reviewers);
	
	void setUserRoleId(Role role);
	
	void clearCache();
	
	boolean isIndirectManager(String username, Long managerId);
}
