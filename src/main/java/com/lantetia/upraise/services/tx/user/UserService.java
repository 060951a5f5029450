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
	public List<User> findUsers(Long companyId, String text, int limit, Boolean active, Boolean deleted, boolean includeHidden, Integer maxResults);
	
	/**
     * This method uses the company name and name to find a user based on the search text.
     * @param company-This is the company name
     * @param max-max users allowed per page
     * @param distributionGroups-distribution group
     * @param text
     * @return
     */
	public List<User> findFromDistributionUsers(String company, int max, String[] distributionGroups, String text);
	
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
	
	public void updateHRRole(Long userId, Boolean isHrAdmin,String updatedUser);

    public UpraiseSearchResults<com.lantetia.upraise.models.user.User> findUsers(Long companyId, UserFilter filter);
	
	public UpraiseSearchResults<com.lantetia.upraise.models.user.User> findUsersWithManager(Long companyId, UserFilter filter);
	
	public boolean isUserRoleValid(String username, Long companyId, String newUsername);

	public List<User> findAllReporters(User firstLevelReporter);

	public List<User> getAllManagers(Long companyId);
	
	public void updateUpraiseAccess(Long userId, boolean hasAccess,String updatedUser);
	
	public boolean isManager(Long userId);
	
	public void setUpraiseAccessForHRAdmins();
	
	public void giveUpraiseAccessToAll();
	
	public void removeUpRaiseAccessFromAll();
	
	public void updateUsersGroupAccess() ;
	
	public UserWeeklySummary getUserWeeklySummary(Long userId, String weekStartDate);

	public void updateIsActiveFlag(Long userId, boolean active,String updatedUser);

	public void updateIsDeletedFlag(Long userId, boolean deleted,String updatedUser);
	
	public void updateJiraUsername(Long userId, String jiraUsername);
	
	public void updateFullName(Long userId, String fullName);

	public int getDashboardUsersCount();
	
	public List<User> findWatchers(Long companyId, String text, int offset, Long skillId, int limit, boolean mandatoryField, Integer limitOrg);
	
	public String decryptTaggedUsersFromMessage(String message);

	public List<User> getOtherUsers(String usernames);

	public User updateJIRAUserDetails(Long companyId, String jiraUsername, String fullName, boolean isActive, String email);
	
	public boolean checkManagerOfUser(Long managerId, Long userId);

	public List<User> findAdmins(String text, int limit);

	public UserSearchResult getUserObjReport(UserFilter filter);

	public void changeRole(Long userId, Role toRole, String fromUser);

	public Map<String, String> canChangeRole(User fromUser, User toUser, String role);
	
	public User findByExternalId(String externalId);
	
	public User findByJIRAUsername(Long companyId, String jiraUsername);

	public List<User> findAllActiveUsers();
	
	public void setDefaultUserRole();

	public int getActiveUsersCount();
	
	public void checkAndUpdateGroupAccess(String group);
	
	public Boolean checkGroupAccess(final String group);

	/**
	 * Get a list of JIRA users matching the searchText
	 * @param searchText
	 * @param users
	 * @return
	 */
	Map<String, UserDetails> findJiraUsers(String searchText, Set<String> users);

	UserDetails findJiraUser(String username, String authenticatedUsername);

	UserDetails findJiraUser(ApplicationUser jiraUser, String authenticatedUsername);

	UserDetails getUnassignedUserAvatar(ApplicationUser authenticatedUser);
	
	List<String> getNavigationUsers(UserFilter filter);
	
	public UpraiseSearchResults<UsageReport> getUsageReport(Date startDate, Date endDate, UserFilter filter, boolean isFilter,  boolean checkDeletePermission, boolean checkViewPermission);

	public JSONObject importUsers(JSONObject object, String companyDomain);
	public String decryptTaggedUsersWithoutHtmlFromMessage(String message);

	/**
	 * Finds user teams
	 * @param usernames Users under focus
	 * @return Map with users who are relevant from users joined to teams
	 */
	Map<String, List<Team>> getUserTeams(Set<String> usernames);
	
	List<User> getPeerUsers(long currentUserId, long[] ids);
	
	void setUserRoleId(Role role);
	
	void clearCache();
	
	boolean isIndirectManager(String username, Long managerId);
}
