package com.lantetia.upraise.dao.user;

import com.lantetia.upraise.exception.InvalidManagerException;
import com.lantetia.upraise.exception.InvalidRoleException;
import com.lantetia.upraise.exception.UserExistsException;
import com.lantetia.upraise.models.common.UsageReport;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserSearchResult;
import com.lantetia.upraise.vos.UserWeeklySummary;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO Interface API for User and Team entities
 *
 */
public interface UserDAO {
    /**
     * Retrieve User by ID.
     *
     * @param userId
     * @return User object or null if not found
     */
    User findById(Long userId);

    /**
     * Retrieve User by Username.
     *
     * @param companyId
     * @param username
     * @return User object or null if not found
     */
    User findByUsername(Long companyId, String username);

    /**
     * Retrieve list of users that match the specified search query.
     *
     * @param companyId
     * @param query
     * @param maxResults
     * @param checkAccess
     * @param isOnlyActive
     * @return List<User>
     */
    List<User> findUsers(Long companyId, String query, int maxResults, Boolean checkAccess, Boolean isOnlyActive,
                         boolean checkUnit, Integer unitId);

    List<User> findFromDistributionUsers(String term, int maxResults, String[] distIds, String searchFrom);

    /**
     * Retrieve all users for the specified company.
     *
     * @param companyId
     * @return List<User>
     */
    List<User> getAllUsers(Long companyId);

    /**
     * Count for retrieve all users for the specified company.
     *
     * @param companyId
     * @return Users Count
     */
    int getAllUsersCount(Long companyId);

    /**
     * Create a new User.
     *
     * @param user
     * @return User
     */
    User createUser(User user, boolean isCreateActivityLog) throws UserExistsException, InvalidRoleException;

    /**
     * Update a User.
     *
     * @param user
     * @return User
     */
    User updateUser(User user) throws InvalidManagerException;

    /**
     * Retrieve list of HR ADMINS for the specified company.
     *
     * @param companyId
     * @return List<User>
     */
    List<User> findHRAdmins(Long companyId);

    /**
     * Retrieve a list of users matching the search.
     *
     * @param companyId
     * @param filters object containing search conditions
     * @return search results of users
     */
    UpraiseSearchResults<User> findUsers(Long companyId, UserFilter filters);

    /**
     * Retrieve a list of users matching the search.
     *
     * @param companyId
     * @param filters object containing search conditions
     * @return search results of users
     */
    UpraiseSearchResults<User> findUsersWithManager(Long companyId, UserFilter filters);

    void updateHRRole(Long userId, Boolean isHR, String modifiedBy);

    List<User> findAllReporters(User manager);

    List<User> getAllManagers(Long companyId);

    void updateUpraiseAccess(Long userId, boolean canAccess, String modifiedBy);

    boolean isManager(Long userId);

    void setUpraiseAccessForHRAdmins();

    void giveUpraiseAccessToAll();

    void removeUpRaiseAccessFromAll();

    void updateUsersGroupAccess();

    UserWeeklySummary getUserWeeklySummary(Long userId, String userKey);

    void updateIsActiveFlag(Long userId, boolean isActive, String modifiedBy);

    void updateJiraUsername(Long userId, String newUsername);

    void updateIsDeletedFlag(Long userId, boolean isDeleted, String modifiedBy);

    void updateFullName(Long userId, String name);

    int getDashboardUsersCount();

    List<User> findWatchers(Long companyId, String query, int maxResults, Long entityId, int type, boolean checkUnit, Integer unitId);

    String decryptTaggedUsersFromMessage(String rawString);

    List<User> getOtherUsers(String username);

    User updateJIRAUserDetails(Long userId, String fullName, String userName, boolean active, String modifiedBy);

    boolean checkManagerOfUser(Long userId, Long managerId);

    List<User> findAdmins(String query, int maxResults);

    User findByExternalId(String externalId);

    User findByJIRAUsername(Long companyId, String jiraUsername);

    UserSearchResult getUserObjReport(UserFilter filter);

    void changeRole(Long userId, Role role, String modifiedBy);

    Map<String,String> canChangeRole(User loggedIn, User user, String role);

    List<User> findAllActiveUsers();

    void setDefaultUserRole();

    int getActiveUsersCount();

    void checkAndUpdateGroupAccess(String groupName);

    Boolean checkGroupAccess(String groupName);

    List<String> getNavigationUsers(UserFilter filter);

    UpraiseSearchResults<UsageReport> getUsageReport(Date fromDate, Date toDate, UserFilter userFilter, boolean okrsEnabled ,boolean feedbacksEnabled, boolean formsEnabled);

    List<UserMapping> getSearchUsers(UserFilter filter);

    String decryptTaggedUsersWithoutHtmlFromMessage(String content);

    void removeUserCache(long userId);

    void removeUserCache(String userId);

    void clearCache();

    Map<String,List<Team>> getUserTeams(Set<String> userIds);

    List<User> getPeerUsers(long teamMemberId, long[] reviewers);

    void setUserRoleId(Role role);

    boolean isIndirectManager(String username, Long managerId);

}
