/*
 * Implements the user service. Most calls are passed straight to the user DAO, and the class does
 * its own work in three places: it builds UserDetails for Jira accounts with avatar URLs and a
 * time zone, it imports users from a JSON payload, and it attaches user details to usage reports.
 * The import walks the "users" array twice. The first pass resolves each entry's designation,
 * manager and teams through the private helpers, creates or updates the stored user, and writes
 * status, reason and action fields back into the same JSON objects. The second pass retries
 * managers marked "recheck" because they were not stored yet, and the annotated array is returned.
 */
package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.dao.user.UserDAO;
import com.lantetia.upraise.exception.InvalidManagerException;
import com.lantetia.upraise.exception.InvalidRoleException;
import com.lantetia.upraise.exception.UserExistsException;
import com.lantetia.upraise.models.common.UsageReport;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserSearchResult;
import com.lantetia.upraise.vos.UserWeeklySummary;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transactional service implementation of {@link User}
 */
@Transactional
public class UserServiceImpl implements UserService {

    /**
     * Receives every persistence call; most public methods pass their arguments to it unchanged
     * and return its result, so their null handling and exceptions are whatever the DAO does.
     */
    private final UserDAO userDAO;//dao instance

    /**
     * Used by the import code and its helpers to log the exceptions they catch and turn into JSON
     * failure entries.
     */
    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    /**
     * Jira account lookup: by key when building UserDetails, and by user name when checking that
     * an imported user or manager has a Jira account.
     */
    private final UserManager userManager;

    /**
     * The avatar service
     */
    private final AvatarService avatarService;

    /**
     * Resolves the time zone of a user
     */
    private final TimeZoneService tzService;

    /**
     * Object used in resolving the i18n Resource Bundle files
     */
    private final I18nResolver i18n;

    /**
     * Searched, created and updated by getTeams when an import entry lists teams.
     */
    private final TeamService teamService;
    /**
     * Searched by external id or name, and created, renamed or re-keyed, by getDesignation.
     */
    private final DesignationService designationService;
    /**
     * Read for the IS_LIMITED_ROLLOUT setting, which decides whether import applies group access
     * and the entry's userrole.
     */
    private final SettingsService settingsService;
    /**
     * Supplies the USER, COMPANY_OKR and NO_ACCESS roles that an import entry's userrole is
     * matched against by name.
     */
    private final RoleService roleService;

    /**
     * Takes every collaborator as an argument and keeps each in a final field; the only other
     * lookups are the Jira group manager in getTeams and the authentication context in
     * getUsageReport, both through ComponentAccessor.
     */
    public UserServiceImpl(final UserDAO userDAO, UserManager userManager, AvatarService avatarService, TimeZoneService tzService,
                           I18nResolver i18n, TeamService teamService, DesignationService designationService,SettingsService settingsService,
            RoleService roleService) {

        this.userDAO = userDAO;
        this.userManager = userManager;
        this.avatarService = avatarService;
        this.tzService = tzService;
        this.i18n = i18n;
        this.teamService = teamService;
        this.designationService = designationService;
        this.settingsService = settingsService;
        this.roleService = roleService;
    }

    /**
     * Most methods from here up to findJiraUsers forward their arguments unchanged to the DAO and
     * return its result, so the rules, ranges and failures of each come from the DAO.
     */
    @Override
    public User findById(Long id) {
        return userDAO.findById(id);
    }

    @Override
    public User findByUsername(Long companyId,final String userName) {
        return userDAO.findByUsername(companyId, userName);
    }

    @Override
    public List<User> findUsers(Long companyId,final String query, final int maxResults, final Boolean checkAccess,final Boolean isOnlyActive,
                                boolean checkUnit, Integer unitId) {
        return userDAO.findUsers(companyId, query,maxResults,checkAccess,isOnlyActive, checkUnit, unitId);
    }

    /**
     * Import calls this with activity logging on, and turns any exception from it, including the
     * two declared ones, into a failed entry with a stack trace.
     */
    @Override
    public User createUser(User user, boolean isCreateActivityLog) throws UserExistsException, InvalidRoleException {
        return userDAO.createUser(user, isCreateActivityLog);
    }

    /**
     * Import depends on InvalidManagerException from here to report a rejected manager by name;
     * any other exception becomes a generic update failure.
     */
    @Override
    public User updateUser(User user) throws InvalidManagerException {
        return userDAO.updateUser(user);
    }

    @Override
    public List<User> findHRAdmins(Long companyId) {
        return userDAO.findHRAdmins(companyId);
    }

    @Override
    public void updateHRRole(Long userId, Boolean hrRole, String modifiedBy) {
        userDAO.updateHRRole(userId, hrRole, modifiedBy);
    }

    @Override
    public UpraiseSearchResults<User> findUsers(Long companyId,UserFilter filter) {
        return userDAO.findUsers(companyId, filter);
    }

    @Override
    public UpraiseSearchResults<User> findUsersWithManager(Long companyId, UserFilter filter) {
        return userDAO.findUsersWithManager(companyId, filter);
    }

    @Override
    public boolean isUserRoleValid(String userName, Long companyId, String role) {
        return false;
    }

    @Override
    public List<User> findAllReporters(User user) {
        return userDAO.findAllReporters(user);
    }

    @Override
    public List<User> getAllManagers(Long companyId) {
        return userDAO.getAllManagers(companyId);
    }

    @Override
    public int getAllUsersCount(Long companyId) {
        return userDAO.getAllUsersCount(companyId);
    }

    @Override
    public void updateUpraiseAccess(Long userId, boolean canAccess, String modifiedBy) {
        userDAO.updateUpraiseAccess(userId, canAccess, modifiedBy);
    }

    @Override
    public boolean isManager(Long id) {
        return userDAO.isManager(id);
    }

    @Override
    public void setUpraiseAccessForHRAdmins() {
        userDAO.setUpraiseAccessForHRAdmins();
    }

    @Override
    public void giveUpraiseAccessToAll() {
        userDAO.giveUpraiseAccessToAll();
    }

    @Override
    public void removeUpRaiseAccessFromAll() {
        userDAO.removeUpRaiseAccessFromAll();
    }

    @Override
    public void updateUsersGroupAccess() {
        userDAO.updateUsersGroupAccess();
    }

    @Override
    public UserWeeklySummary getUserWeeklySummary(Long userId,String userKey) {
        return userDAO.getUserWeeklySummary(userId, userKey);
    }

    @Override
    public void updateIsActiveFlag(Long userId,boolean isActive,String modifiedBy) {
        userDAO.updateIsActiveFlag(userId,isActive,modifiedBy);
    }

    @Override
    public void updateIsDeletedFlag(Long userId, boolean isDeleted, String modifiedBy) {
        userDAO.updateIsDeletedFlag(userId,isDeleted,modifiedBy);
    }

    @Override
    public void updateJiraUsername(Long userId, String jiraUsername) {
        userDAO.updateJiraUsername(userId,jiraUsername);
    }

    @Override
    public void updateFullName(Long userId, String fullName) {
        userDAO.updateFullName(userId,fullName);
    }

    @Override
    public int getDashboardUsersCount() {
        return userDAO.getDashboardUsersCount();
    }

    @Override
    public List<User> findWatchers(Long companyId, final String query, final int maxResults, Long entityId, int type,
                                   boolean checkUnit, Integer unitId) {
        return userDAO.findWatchers(companyId, query, maxResults, entityId, type, checkUnit, unitId);
    }

    @Override
    public String decryptTaggedUsersFromMessage(final String message) {
        return userDAO.decryptTaggedUsersFromMessage(message);
    }

    @Override
    public List<User> getOtherUsers(final String userKey) {
        return userDAO.getOtherUsers(userKey);
    }

    @Override
    public User updateJIRAUserDetails(Long userId, String fullName, String userName, boolean active, String by) {
        return userDAO.updateJIRAUserDetails(userId, fullName, userName, active, by);
    }

    @Override
    public boolean checkManagerOfUser(Long userId, Long managerId){
        return userDAO.checkManagerOfUser(userId, managerId);
    }

    @Override
    public List<User> findAdmins(String query, int maxResults) {
        return userDAO.findAdmins(query, maxResults);
    }

    /**
     * Import tries this before the Jira user name lookup for users and managers, and treats a hit
     * that disagrees with the user name lookup as a mismatch.
     */
    @Override
    public User findByExternalId(String externalId) {
        return userDAO.findByExternalId(externalId);
    }

    /**
     * Every call in this class passes a null company id here.
     */
    @Override
    public User findByJIRAUsername(Long companyId, String userName) {
        return userDAO.findByJIRAUsername(companyId, userName);
    }

    @Override
    public List<User> findFromDistributionUsers(final String query, final int maxResults, final String[] distIds,
                                                String searchFrom) {
        return userDAO.findFromDistributionUsers(query, maxResults, distIds, searchFrom);
    }

    @Override
    public UserSearchResult getUserObjReport(UserFilter filter) {
        return userDAO.getUserObjReport(filter);
    }

    /**
     * Import calls this only for users with neither the HR role nor super admin, passing the first
     * role parsed from the entry.
     */
    @Override
    public void changeRole(Long userId, Role role, String modifiedBy) {
        userDAO.changeRole(userId,role,modifiedBy);
    }

    @Override
    public Map<String, String> canChangeRole(User loggedIn, User user, String role) {
        return userDAO.canChangeRole(loggedIn, user, role);
    }

    @Override
    public List<User> findAllActiveUsers() {
        return userDAO.findAllActiveUsers();
    }

    @Override
    public void setDefaultUserRole() {
        userDAO.setDefaultUserRole();
    }

    @Override
    public int getActiveUsersCount() {
        return userDAO.getActiveUsersCount();
    }

    @Override
    public void checkAndUpdateGroupAccess(String jiraUsername) {
        userDAO.checkAndUpdateGroupAccess(jiraUsername);
    }

    @Override
    public Boolean checkGroupAccess(String jiraUsername) {
        // Under limited rollout, import takes a non-null answer from this as the access flag and
        // then ignores the entry's userrole; a null answer sends it to the userrole field instead.
        return userDAO.checkGroupAccess(jiraUsername);
    }

    /**
     * Fetch the Jira users for the given keys as {@link UserDetails} objects
     * @param loggedInUserKey, logged In User key
     * @param userKeys, keys of the users to fetch
     * @return users, a map of user key to user details
     */
    @Override
    public Map<String, UserDetails> findJiraUsers(String loggedInUserKey, Set<String> userKeys) {
        // Resolves the logged-in user once and reuses it for every key. Keys with no Jira account
        // and no stored record still get an entry, mapped to null, because findJiraUser returns
        // null for them; an empty key set gives an empty map.
        Map<String, UserDetails> users = new HashMap<String, UserDetails>();
        ApplicationUser loggedInUser = userManager.getUserByKey(loggedInUserKey);
        for(String userKey : userKeys) {
            UserDetails u = findJiraUser(loggedInUser, userKey);
            users.put(userKey, u);
        }
        return users;
    }

    /**
     * Fetch the Jira user for the given key as a {@link UserDetails} object
     * @param loggedInUserKey, logged In User key
     * @param userKey, key of the user to fetch
     * @return user details, or null if the user is unknown
     */
    @Override
    public UserDetails findJiraUser(String loggedInUserKey, String userKey) {
        // Looks the viewer up by key before delegating; the viewer is passed to the avatar service
        // as the requesting user.
        ApplicationUser loggedInUser = userManager.getUserByKey(loggedInUserKey);
        return findJiraUser(loggedInUser, userKey);
    }

    /**
     * Builds details for one Jira account: avatar URLs for six sizes, the time zone id, and a
     * display name that marks inactive accounts. With no Jira account for the key it falls back to
     * a stored user record, then to the literal key System, and otherwise returns null.
     */
    @Override
    public UserDetails findJiraUser(ApplicationUser loggedInUser, String userKey) {

        ApplicationUser user = userManager.getUserByKey(userKey);
        // Map keys are width by height in pixels, taken from each size's pixel count, so a size of
        // 48 pixels would be stored under "48x48".
        Map<String, String> avatarUrls = new HashMap<String, String>();

        // The URLs are requested before the null check on user, so they are computed even for an
        // unknown key, though only the branches for a found account put them in the result.
        URI smallURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.SMALL);
        int smallSize = Avatar.Size.SMALL.getPixels();
        avatarUrls.put(smallSize + "x" + smallSize, smallURI.toString());
        URI normalURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.NORMAL);
        int normalSize = Avatar.Size.NORMAL.getPixels();
        avatarUrls.put(normalSize + "x" + normalSize, normalURI.toString());
        URI mediumURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.MEDIUM);
        int mediumSize = Avatar.Size.MEDIUM.getPixels();
        avatarUrls.put(mediumSize + "x" + mediumSize, mediumURI.toString());
        URI largeURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.LARGE);
        int largeSize = Avatar.Size.LARGE.getPixels();
        avatarUrls.put(largeSize + "x" + largeSize, largeURI.toString());
        URI xlargeURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.XLARGE);
        int xlargeSize = Avatar.Size.XLARGE.getPixels();
        avatarUrls.put(xlargeSize + "x" + xlargeSize, xlargeURI.toString());
        URI xxlargeURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.XXLARGE);
        int xxlargeSize = Avatar.Size.XXLARGE.getPixels();
        avatarUrls.put(xxlargeSize + "x" + xxlargeSize, xxlargeURI.toString());

        // The time zone is read through a service context built for the looked-up user, not the
        // viewer; a null TimeZoneInfo leaves tz null.
        JiraServiceContext jiraContext = new JiraServiceContextImpl(user);
        final TimeZoneInfo tzInfo = tzService.getUserTimeZoneInfo(jiraContext);

        final String tz = tzInfo != null ? tzInfo.getTimeZoneId() : null;

        // With no Jira account, a stored record with the same key yields its saved full name plus
        // the deleted suffix, with empty user name and email, no avatars, active false and the
        // final flag true.
        if(user == null) {
            User deletedUser = findByUsername(null,userKey);
            if(deletedUser != null){
                return new UserDetails(userKey, "", "", null, deletedUser.getFullName()
                        + i18n.getText("upraise.enclosed.deleted.text"), false, null, true);
            }
            else{
                // System is the only key with neither a Jira account nor a stored record that
                // still gets details: active, with the system text as its name and no avatars.
                if("System".equals(userKey)){
                    return new UserDetails(userKey, "System", "", null,
                            i18n.getText("upraise.system.text"),true, null,false);
                }
                else
                    return null;
            }
        }
        // The two found-account results differ only in the name: an inactive account gets the
        // inactive suffix appended. Both carry the avatar map and tz.
        if(user.isActive()) {
            return new UserDetails(user.getKey(), user.getUsername(), user.getEmailAddress(), avatarUrls,
                    user.getDisplayName(), user.isActive(), tz, false);
        }
        else{
            return new UserDetails(user.getKey(), user.getUsername(), user.getEmailAddress(), avatarUrls,
                    user.getDisplayName() + i18n.getText("upraise.enclosed.inactive.text"), user.isActive(), tz, false);
        }
    }

    @Override
    public UserDetails getUnassignedUserAvatar(ApplicationUser loggedInUser) {
        // The avatar user is null, so no account's own avatar is asked for, and the map holds four
        // sizes, small to large, where findJiraUser returns six.
        Map<String, String> avatarUrls = new HashMap<String, String>();
        ApplicationUser avatarUser = null;
        URI smallURI = avatarService.getAvatarAbsoluteURL(loggedInUser, avatarUser, Avatar.Size.SMALL);
        int smallSize = Avatar.Size.SMALL.getPixels();
        avatarUrls.put(smallSize + "x" + smallSize, smallURI.toString());
        URI normalURI = avatarService.getAvatarAbsoluteURL(loggedInUser, avatarUser, Avatar.Size.NORMAL);
        int normalSize = Avatar.Size.NORMAL.getPixels();
        avatarUrls.put(normalSize + "x" + normalSize, normalURI.toString());
        URI mediumURI = avatarService.getAvatarAbsoluteURL(loggedInUser, avatarUser, Avatar.Size.MEDIUM);
        int mediumSize = Avatar.Size.MEDIUM.getPixels();
        avatarUrls.put(mediumSize + "x" + mediumSize, mediumURI.toString());
        URI largeURI = avatarService.getAvatarAbsoluteURL(loggedInUser, avatarUser, Avatar.Size.LARGE);
        int largeSize = Avatar.Size.LARGE.getPixels();
        avatarUrls.put(largeSize + "x" + largeSize, largeURI.toString());
        // All identity fields and the time zone are null and active is false; only the avatars and
        // the unassigned label are filled.
        return new UserDetails(null, null, null, avatarUrls, i18n.getText("upraise.unassigned.text"), false, null, false);
    }

    /**
     * Creates or updates users from usersJson. On success the result's "users" array is the input
     * array with each entry annotated. A payload that fails validateUsersJson, or a JSONException
     * during the run, yields only a top-level fail status and reason.
     */
    @Override
    public JSONObject importUsers(JSONObject usersJson, String loggedInUser) {
        boolean valid = validateUsersJson(usersJson);
        JSONObject result = new JSONObject();
        if(valid){
            try{
                // The entries are annotated in place, so every status, reason and action written
                // below appears in the returned result.
                JSONArray usersArray = (JSONArray)usersJson.get("users");
                if(usersArray != null){
                    //creating or updating users
                    for(int i=0; i< usersArray.length();i++){
                        // statusFail only gates the closing success mark. When it ends false and
                        // teams came back non-null, status is overwritten with success even if a
                        // fail was written earlier, as in the invalid-role update case below.
                        boolean statusFail = false;
                        JSONObject userObject = usersArray.getJSONObject(i);
                        // Missing id or jirausername fields become empty strings, so the blank
                        // check below rejects them with the missing-fields reason.
                        String extId = userObject.has("id") ? userObject.getString("id") : "";
                        String userName = userObject.has("jirausername") ? userObject.getString("jirausername") : "";

                        if(StringUtils.isNotBlank(extId) && StringUtils.isNotBlank(userName)){
                            //only if user name is present in jira
                            ApplicationUser ju = userManager.getUserByName(userName);
                            if(ju != null){
                                boolean flag = true;
                                User user = null;
                                // Match by external id first, then by Jira user name. If the
                                // external id finds a user, the user name must find that same
                                // user. If id E1 is on record 5 but the user name is on record 7
                                // or on no record, flag is cleared and the entry fails as a
                                // mismatch.
                                user = findByExternalId(extId);
                                if(user == null){
                                    user = findByJIRAUsername(null, userName);
                                }
                                else{
                                    User uNameUser = findByJIRAUsername(null, userName);
                                    if(uNameUser == null || !user.getId().equals(uNameUser.getId())){
                                        flag = false;
                                    }
                                }
                                if(flag){
                                    // Designation and manager are resolved before the create or
                                    // update branch. Each helper writes its own status into the
                                    // nested JSON, and each returns null when nothing usable was
                                    // found.
                                    Designation des = getDesignation(userObject);
                                    User usrManager = getManager(userObject);
                                    // Team edits are blocked for an existing user in any team that
                                    // has Jira groups set; getTeams then marks every listed team
                                    // as failed instead of touching it.
                                    boolean canEditTeams = true;
                                    if(user!=null && user.getTeams() != null && user.getTeams().size() > 0){
                                        for(Team team : user.getTeams()){
                                            if(StringUtils.isNotBlank(team.getJiraGroups())){
                                                canEditTeams = false;
                                                break;
                                            }
                                        }
                                    }
                                    List<Team> teams = getTeams(userObject,ju,canEditTeams,user);
                                    // A null list means getTeams hit an exception. The entry is
                                    // marked failed, and because the closing success mark needs
                                    // teams non-null, it stays failed even if the user is saved.
                                    if(teams == null){
                                        userObject.put("status", "fail");
                                    }
                                    boolean canAccess = true;
                                    boolean validUserRole = true;

                                    List<UserRole> roles = new ArrayList<>();
                                    // The roles are fetched by name for each entry. The access and
                                    // role rules below apply only when IS_LIMITED_ROLLOUT parses
                                    // as true; a blank or missing setting counts as false.
                                    String limitedRolloutStr = settingsService.get("IS_LIMITED_ROLLOUT");
                                    boolean limitedRollout = false;
                                    Role dbUserRole = roleService.getRoleByName("USER");
                                    Role dbCompanyOkrRole = roleService.getRoleByName("COMPANY_OKR");
                                    Role dbNoAccessRole = roleService.getRoleByName("NO_ACCESS");

                                    if(StringUtils.isNotBlank(limitedRolloutStr)){
                                        limitedRollout = Boolean.parseBoolean(limitedRolloutStr);
                                    }
                                    // Under limited rollout a stored group-access answer decides
                                    // access on its own; only when it is null does the entry's
                                    // userrole decide both access and role.
                                    if(limitedRollout){
                                        Boolean groupAccess = checkGroupAccess(userName);
                                        if(groupAccess != null){
                                            canAccess = groupAccess;
                                        }
                                        else{
                                            if(userObject.has("userrole")){
                                                UserRole role = new UserRole();
                                                String userRole = userObject.getString("userrole");
                                                // userrole must equal one of the three role names
                                                // exactly, case included. NO_ACCESS denies access,
                                                // USER and COMPANY_OKR grant it, and any other value
                                                // fails the entry with validUserRole cleared.
                                                if(userRole.equals(dbNoAccessRole.getName())){
                                                    canAccess = false;
                                                    role.setRole(dbNoAccessRole);
                                                }
                                                else if(userRole.equals(dbUserRole.getName())){
                                                    canAccess = true;
                                                    role.setRole(dbUserRole);
                                                }
                                                else if(userRole.equals(dbCompanyOkrRole.getName())){
                                                    canAccess = true;
                                                    role.setRole(dbCompanyOkrRole);
                                                }
                                                else {
                                                    userObject.put("status", "fail");
                                                    userObject.put("reason", i18n.getText("upraise.user.role.invalid"));
                                                    userObject.put("extrainfo", i18n.getText("upraise.user.role.not.created.info"));
                                                    validUserRole = false;
                                                    statusFail = true;
                                                }
                                                roles.add(role);
                                            }
                                            else{
                                                // A missing userrole is a failure only under limited
                                                // rollout with no group answer. Without limited
                                                // rollout, roles stays empty and canAccess stays
                                                // true.
                                                userObject.put("status", "fail");
                                                userObject.put("reason", i18n.getText("upraise.user.role.required"));
                                                userObject.put("extrainfo", i18n.getText("upraise.user.role.not.created.info"));
                                                validUserRole = false;
                                                statusFail = true;
                                            }
                                        }
                                    }
                                    // No stored user matched, so a new one is built from the Jira
                                    // account: keyed and named by its Jira user key, with its
                                    // display name as full name.
                                    if(user == null){
                                        //add user
                                        userObject.put("action", "add");
                                        user = new User(ju.getKey());
                                        user.setCreator(loggedInUser);
                                        user.setModifiedBy(loggedInUser);
                                        user.setExternalId(extId);
                                        user.setUsername(ju.getKey());
                                        user.setFullName(ju.getDisplayName());
                                        user.setJiraUsername(userName);
                                        user.setCanAccess(canAccess);
                                        // New users with no parsed role get USER, which is always
                                        // the case when limited rollout is off or group access
                                        // decided access.
                                        if(roles.size()==0) {
                                            UserRole role = new UserRole();
                                            role.setRole(dbUserRole);
                                            roles.add(role);
                                        }
                                        user.setRoles(roles);
                                        if(des != null){
                                            user.setDesignation(des);
                                        }
                                        if(usrManager != null){
                                            user.setManager(usrManager);
                                        }
                                        // An empty team list is not set, so the new user's teams
                                        // stay as the User constructor left them.
                                        if(teams != null && teams.size()>0){
                                            user.setTeams(teams);
                                        }
                                        try{
                                            // An invalid role skips creation; the entry already
                                            // carries its failure from the role checks above.
                                            if(validUserRole)
                                                user = createUser(user, true);
                                        }
                                        catch (Exception e){
                                            // A creation failure is recorded on this entry with a
                                            // stack trace, and the loop goes on to the next entry
                                            // instead of stopping the import.
                                            userObject.put("status", "fail");
                                            userObject.put("stacktrace", Util.getStackTraceString(e));
                                            userObject.put("reason", i18n.getText("upraise.hrms.msg.failed.create.user"));
                                            statusFail = true;
                                        }

                                    }
                                    else{
                                        //update user
                                        userObject.put("action", "update");

                                        // A resolved designation replaces the old one. With none
                                        // resolved, the old one is cleared unless the entry's
                                        // designation object reports fail. So a malformed
                                        // designation keeps what the user had, while an absent one
                                        // removes it.
                                        if(des != null){
                                            user.setDesignation(des);
                                        }
                                        else if(userObject.optJSONObject("designation") == null
                                                || !"fail".equals(userObject.optJSONObject("designation").optString("status"))){
                                            user.setDesignation(null);
                                        }

                                        // The manager is replaced only by a resolved manager other
                                        // than the user. An absent, failed, recheck or self
                                        // manager clears it here, and the second pass fills in
                                        // recheck managers.
                                        if(usrManager != null && !Objects.equals(usrManager.getId(), user.getId())){
                                            user.setManager(usrManager);
                                        }
                                        else{
                                            user.setManager(null);
                                        }
                                        boolean inactiveTeamError = false;
                                        // Team changes apply only when editing is allowed and
                                        // getTeams succeeded. Adding the user to an inactive team
                                        // it was not already in fails the entry, though the new
                                        // list is still set on the object; an empty list clears
                                        // all teams.
                                        if(canEditTeams && teams != null){
                                            List<Team> oldTeams = user.getTeams();
                                            if(teams != null && teams.size()>0){
                                                for(Team team : teams){
                                                    if(!team.getIsActive() && (oldTeams == null ||
                                                            (oldTeams != null && !oldTeams.contains(team)))){
                                                        inactiveTeamError = true;
                                                        statusFail = true;
                                                        userObject.put("status", "fail");
                                                        userObject.put("reason", i18n.getText(
                                                                "upraise.inactive.team.add.user.error",team.getName()));
                                                        break;
                                                    }
                                                }
                                                user.setTeams(teams);
                                            }
                                            else{
                                                user.setTeams(null);
                                            }
                                            // removeAll works on the list that getTeams returned
                                            // before setTeams, leaving the teams the user is
                                            // leaving. With old teams [A, B] and new [A], [B]
                                            // remains, and if B is inactive the entry fails.
                                            if(!inactiveTeamError && oldTeams != null && oldTeams.size()>0 && teams != null){
                                                //a user cannot be removed from an inactive team
                                                oldTeams.removeAll(teams);
                                                for(Team team : oldTeams){
                                                    if(!team.getIsActive()){
                                                        inactiveTeamError = true;
                                                        statusFail = true;
                                                        userObject.put("status", "fail");
                                                        userObject.put("reason", i18n.getText(
                                                                "upraise.inactive.team.remove.user.error",team.getName()));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // A team error skips saving entirely, so none of the
                                        // designation, manager or team changes made above reach
                                        // the store for this entry.
                                        if(!inactiveTeamError){
                                            user.setModifiedBy(loggedInUser);
                                            user.setExternalId(extId);
                                            try {
                                                // Roles change only for users with neither the HR
                                                // role nor super admin. For them a valid parsed role
                                                // is applied through changeRole, while an invalid
                                                // one lets the update go ahead and clears the
                                                // failure, with a note that the role was not
                                                // applied.
                                                if(!user.hasHRRole() && !user.isSuperAdmin()){
                                                    if(validUserRole) {
                                                        if (roles.size() > 0) {
                                                            changeRole(user.getId(), roles.get(0).getRole(), loggedInUser);
                                                        }
                                                    }
                                                    else{
                                                        statusFail = false;
                                                        userObject.put("extrainfo", i18n.getText("upraise.user.updated.without.role.info"));
                                                    }
                                                }
                                                else{
                                                    // HR and super admin users keep their role. If one
                                                    // was parsed, access is forced on and a note
                                                    // explains that the update went ahead without it.
                                                    if(roles.size() > 0) {
                                                        canAccess = true;
                                                        statusFail = false;
                                                        userObject.put("extrainfo", i18n.getText("upraise.user.admin.updated.without.role.info"));
                                                    }
                                                }
                                                // Access is written only here and at creation.
                                                // Without limited rollout canAccess is still true,
                                                // so an update always grants access in that case.
                                                user.setCanAccess(canAccess);
                                                user = updateUser(user);
                                            } catch (InvalidManagerException e) {
                                                // The InvalidManagerException reason names both the
                                                // manager and the user; other failures carry a stack
                                                // trace and the generic update reason.
                                                log.error("InvalidManagerException updating user ", e);
                                                userObject.put("status", "fail");
                                                userObject.put("reason", i18n.getText("upraise.user.manager.invalid",
                                                        usrManager.getUsername(), user.getUsername()));
                                                statusFail = true;
                                            } catch (Exception e) {
                                                log.error("Exception updating user ", e);
                                                userObject.put("status", "fail");
                                                userObject.put("stacktrace", Util.getStackTraceString(e));
                                                userObject.put("reason", i18n.getText("upraise.hrms.msg.failed.update.user"));
                                                statusFail = true;
                                            }
                                        }
                                    }
                                    // Success needs no recorded failure and a non-null team list;
                                    // a failed designation or manager object alone does not stop
                                    // it.
                                    if(!statusFail && teams != null) {
                                        userObject.put("status", "success");
                                    }
                                }
                                else{
                                    //User id and username mismatch
                                    userObject.put("status", "fail");
                                    userObject.put("reason", i18n.getText("upraise.hrms.msg.id.username.mismatch"));
                                    statusFail = true;
                                }
                            }
                            else{
                                //jira username is not present in jira
                                userObject.put("status", "fail");
                                userObject.put("reason", i18n.getText("upraise.hrms.msg.user.not.in.jira"));
                                statusFail = true;
                            }
                        }
                        else{
                            //id and jira username not present
                            userObject.put("status", "fail");
                            userObject.put("reason", i18n.getText("upraise.hrms.msg.id.username.missing"));
                            statusFail = true;
                        }
                    }

                    //manager updation
                    for(int i=0; i< usersArray.length();i++){
                        JSONObject userObject = usersArray.getJSONObject(i);
                        if(userObject.has("manager")){
                            JSONObject managerObject = userObject.getJSONObject("manager");
                            String status = managerObject.has("status") ? managerObject.getString("status") : null;
                            if("recheck".equals(status)){
                                //check if now its there or not
                                User usrManager = getManager(userObject);
                                if(usrManager != null){
                                  String extId = userObject.getString("id");
                                  String userName = userObject.getString("jirausername");
                                  // The user is found again by external id, then by Jira user
                                  // name, because the first pass may have just created it.
                                  User user = StringUtils.isNotBlank(extId) ? findByExternalId(extId) : null;
                                  if(user == null){
                                      user = findByJIRAUsername(null, userName);
                                  }
                                  // A manager equal to the user is skipped without a message. A
                                  // successful update removes the earlier not-found reason from
                                  // the manager object.
                                  if(user != null && !Objects.equals(usrManager.getId(), user.getId())){
                                      user.setManager(usrManager);
                                      try {
                                          user = updateUser(user);
                                          managerObject.remove("reason");
                                      }
                                      catch (InvalidManagerException e){
                                          // A rejected manager fails the whole entry, overriding a
                                          // success written in the first pass.
                                          userObject.put("status", "fail");
                                          userObject.put("reason", i18n.getText("upraise.user.manager.invalid",
                                                  usrManager.getUsername(), user.getUsername()));
                                      }
                                  }
                                }
                                else{
                                    // Still not stored after the first pass, so the entry fails
                                    // with the not-found reason.
                                    userObject.put("status", "fail");
                                    userObject.put("reason", i18n.getText("upraise.hrms.msg.manager.not.found"));
                                }
                            }
                        }
                    }
                    result.put("users", usersArray);
                }
            }
            catch (JSONException e){
                // A JSON error ends the run. The result then has a fail status and a stack trace
                // but no users array, even for entries processed before the error.
                log.error("Exception while importing users from json", e);
                try {
                    result.put("status", "fail");
                    result.put("reason", i18n.getText("upraise.hrms.msg.invalid.json"));
                    result.put("stacktrace", Util.getStackTraceString(e));
                }
                catch (JSONException ee){
                    log.error("Exception in setting failure status",ee);
                }
            }
        }
        else{
            try {
                // Reached when the payload has no users key, or its users value is unreadable or
                // empty.
                result.put("status", "fail");
                result.put("reason", i18n.getText("upraise.hrms.msg.invalid.json"));
            }
            catch (JSONException ee){
                log.error("Exception in setting failure status",ee);
            }
        }
        return result;
    }

    /**
     * Resolves an entry's designation by external id, then by name, and creates one if neither
     * matches. Missing id or name marks the designation object fail and returns null; importUsers
     * reads that fail status to keep the user's old designation. A designation that matches
     * exactly gets no status at all.
     */
    private Designation getDesignation(JSONObject userObject){
        Designation designation = null;
        try {
            if(userObject.has("designation")){
                JSONObject designationObject = userObject.getJSONObject("designation");
                String extId = designationObject.has("id") ? designationObject.getString("id") : "";
                String designationName = designationObject.has("name") ? designationObject.getString("name") : "";
                if(StringUtils.isNotBlank(extId) && StringUtils.isNotBlank(designationName)){
                    designation = designationService.findByExternalId(extId);
                    if(designation == null){
                        designation = designationService.findByName(designationName);
                    }
                    // Creation records action add and success on the designation object, which
                    // importUsers returns to the caller.
                    if(designation == null){
                        designation = new Designation(null, designationName);
                        designation.setExternalId(extId);
                        designation = designationService.createDesignation(designation);
                        designationObject.put("action", "add");
                        designationObject.put("status", "success");
                    }
                    else{
                        // A designation found by external id whose name differs is renamed, and
                        // marked update and success.
                        if(!designation.getName().equals(designationName)) {
                            designation = designationService.updateDesignation(designation.getId(), designationName, null);
                            designationObject.put("action", "update");
                            designationObject.put("status", "success");
                        }
                        // Checked after the rename; a designation found by name with a new
                        // external id has only its id updated.
                        if(!extId.equals(designation.getExternalId())){
                            designation = designationService.updateDesignationExtId(designation.getId(), extId);
                            designationObject.put("action", "update");
                            designationObject.put("status", "success");
                        }
                    }
                }
                else{
                    designationObject.put("status", "fail");
                    designationObject.put("reason", i18n.getText("upraise.hrms.msg.id.name.missing"));
                    userObject.put("designation", designationObject);
                }
            }
        }
        catch (Exception e){
            // On any failure the designation object is marked fail with a stack trace, and the
            // designation found so far, if any, is still returned.
            log.error("Exception while setting designation from json",e);
            try {
                JSONObject designationObject = userObject.optJSONObject("designation");
                if(designationObject != null){
                    designationObject.put("status", "fail");
                    designationObject.put("stacktrace", Util.getStackTraceString(e));
                }
            }
            catch (JSONException ee){
                log.error("Exception in setting failure status",ee);
            }
        }
        return designation;
    }

    /**
     * Resolves the manager named in an entry to a stored user, recording the outcome in the
     * manager object. It records fail for blank id or user name, a missing or inactive Jira
     * account, or an id and user name on different records. It records recheck when the account is
     * fine but no stored user matches yet. It returns null when fields are blank, the account is
     * missing or inactive, or no stored user matches.
     */
    private User getManager(JSONObject userObject){
        User manager = null;
        try {
            if(userObject.has("manager")){
                JSONObject managerObject = userObject.getJSONObject("manager");
                if(!(managerObject.has("id") && StringUtils.isNotBlank(managerObject.getString("id")) &&
                        managerObject.has("jirausername") && StringUtils.isNotBlank(managerObject.getString("jirausername")))){
                    managerObject.put("status", "fail");
                    managerObject.put("reason", i18n.getText("upraise.hrms.msg.id.username.missing"));
                }
                else{
                    // The manager must be an active Jira account; imported users are only checked
                    // for existence.
                    ApplicationUser ju = userManager.getUserByName(managerObject.getString("jirausername"));
                    if(ju != null){
                        if(ju.isActive()){
                            boolean flag = true;
                            manager = findByExternalId(managerObject.getString("id"));
                            if(manager == null){
                                manager = findByJIRAUsername(null, managerObject.getString("jirausername"));
                            }
                            else{
                                User uNameUser = findByJIRAUsername(null, managerObject.getString("jirausername"));
                                if(uNameUser == null || !manager.getId().equals(uNameUser.getId())){
                                    flag = false;
                                }
                            }
                            if(flag) {
                                if (manager != null) {
                                    managerObject.put("status", "success");
                                } else {
                                    //this will be checked at the end
                                    managerObject.put("status", "recheck");
                                    managerObject.put("reason", i18n.getText("upraise.hrms.msg.manager.not.found"));
                                }
                            }
                            else{
                                managerObject.put("status", "fail");
                                managerObject.put("reason", i18n.getText("upraise.hrms.msg.id.username.mismatch"));
                            }
                        }
                        else{
                            managerObject.put("status", "fail");
                            managerObject.put("reason", i18n.getText("upraise.hrms.msg.user.inactive.in.jira"));
                        }
                    }
                    else{
                        managerObject.put("status", "fail");
                        managerObject.put("reason", i18n.getText("upraise.hrms.msg.user.not.in.jira"));
                    }
                }
                // Puts the same object back, so the statuses written above are seen by importUsers
                // and its second pass.
                userObject.put("manager", managerObject);
            }
        }
        catch (Exception e){
            // Errors are only logged: the manager object keeps whatever status it had, and any
            // manager found so far is returned.
            log.error("Exception while setting manager from json",e);
        }
        return manager;
    }

    /**
     * Turns an entry's teams array into stored teams and marks each team object with its outcome.
     * It returns the list to assign: empty when there is no teams key or nothing resolved, null
     * when an exception occurred.
     */
    private List<Team> getTeams(JSONObject userObject, ApplicationUser ju, boolean canEditTeams, User user){
        List<Team> userTeams = new ArrayList<>();
        try {
            if(userObject.has("teams")){
                JSONArray userTeamsArray = userObject.getJSONArray("teams");
                for(int j=0; j<userTeamsArray.length();j++){
                    JSONObject userTeamObject = userTeamsArray.getJSONObject(j);
                    String extId = userTeamObject.has("id") ? userTeamObject.getString("id") : "";
                    String userTeamName = userTeamObject.has("name") ? userTeamObject.getString("name") : "";
                    // Each team needs both an external id and a name; otherwise only that team
                    // fails and the rest are still processed.
                    if(StringUtils.isNotBlank(extId) && StringUtils.isNotBlank(userTeamName)){
                        if(canEditTeams){
                            // Same lookup order as designations: external id first, then name. A
                            // team found by neither is created, and is added only if creation
                            // succeeds.
                            Team team = teamService.findByExternalId(extId);
                            if(team == null){
                                team = teamService.findByName(userTeamName);
                            }
                            if(team == null){
                                team = new Team();
                                team.setName(userTeamName);
                                team.setExternalId(extId);
                                try{
                                    team = teamService.create(team);
                                    userTeams.add(team);
                                    userTeamObject.put("action", "add");
                                    userTeamObject.put("status", "success");
                                }
                                catch (Exception e){
                                    userTeamObject.put("action", "add");
                                    userTeamObject.put("status", "fail");
                                    userTeamObject.put("reason", i18n.getText("upraise.hrms.msg.error.creating.team"));
                                    log.error("Exception creating team",e);
                                }
                            }
                            else if(team != null){
                                GroupManager groupManager = ComponentAccessor.getGroupManager();
                                // For an existing team with Jira groups set, the user must be in
                                // at least one listed group. The list is split on commas without
                                // trimming, so with "dev,qa" a user in qa passes and a user in
                                // neither fails.
                                boolean flag = StringUtils.isNotBlank(team.getJiraGroups());
                                if(flag){
                                    String[] groups = team.getJiraGroups().split(",");
                                    for(String group : groups){
                                        if(groupManager.isUserInGroup(ju, group)){
                                            flag = false;
                                            break;
                                        }
                                    }
                                }
                                if(flag){
                                    userTeamObject.put("action", "update");
                                    userTeamObject.put("status", "fail");
                                    userTeamObject.put("reason", i18n.getText(
                                            "upraise.user.team.auto.sync.jira.group.enabled", team.getName(),
                                            team.getJiraGroups()));
                                }
                                else{
                                    // A changed external id is written back to the team; a rename
                                    // happens only when no other team already has the new name,
                                    // otherwise that team object fails.
                                    if(!extId.equals(team.getExternalId())){
                                        team.setExternalId(extId);
                                        team = teamService.update(team);
                                        userTeamObject.put("action", "update");
                                        userTeamObject.put("status", "success");
                                    }
                                    if(StringUtils.isNotBlank(userTeamName) && !userTeamName.equals(team.getName())){
                                        if(teamService.findByName(userTeamName) == null) {
                                            team.setName(userTeamName);
                                            team = teamService.update(team);
                                            userTeamObject.put("action", "update");
                                            userTeamObject.put("status", "success");
                                        }
                                        else{
                                            userTeamObject.put("action", "update");
                                            userTeamObject.put("status", "fail");
                                            userTeamObject.put("reason", i18n.getText("upraise.hrms.msg.teamname.unique"));
                                        }
                                    }
                                    //User add teams
                                    if(user != null || team.getIsActive()){
                                        userTeams.add(team);
                                    }
                                }
                            }
                        }
                        else{
                            //can't edit teams if it is auto synced with jira groups
                            userTeamObject.put("status", "fail");
                            // Every listed team fails here, leaving the returned list empty;
                            // importUsers does not apply teams when editing is blocked.
                            userTeamObject.put("reason", i18n.getText("upraise.hrms.msg.cant.edit.team.synced.with.jira.group"));
                        }
                    }
                    else{
                        userTeamObject.put("status", "fail");
                        userTeamObject.put("reason", i18n.getText("upraise.hrms.msg.id.name.missing"));
                    }
                    // The array slot is rewritten with the same object, whose annotations are
                    // already in place.
                    userTeamsArray.put(j, userTeamObject);
                }
                userObject.put("teams", userTeamsArray);
            }
        }
        catch (Exception e){
            // Any exception abandons the whole list: the stack trace goes on the entry, and null
            // tells importUsers to mark it failed.
            log.error("Exception while setting teams",e);
            try {
                userObject.put("stacktrace", Util.getStackTraceString(e));
            }
            catch (JSONException ee){
                log.error("Exception in setting failure status",ee);
            }
            return null;
        }
        // Duplicates by name are dropped, keeping each name at its first position but holding the
        // last object with that name; [A, B, A] becomes [A, B].
        if(userTeams.size()>0){
            Map<String, Team> map = new LinkedHashMap<>();
            for (Team t : userTeams)
                map.put(t.getName(), t);
            userTeams.clear();
            userTeams.addAll(map.values());
        }
        return userTeams;
    }

    @Override
    public List<String> getNavigationUsers(UserFilter filter) {
        return userDAO.getNavigationUsers(filter);
    }

    @Override
    public UpraiseSearchResults<UsageReport> getUsageReport(Date startDate, Date endDate, UserFilter userFilter,
            boolean okrsEnabled, boolean feedbacksEnabled, boolean formsEnabled) {
        // Each report row carries only a user key. The keys are gathered into a set so each
        // distinct user is resolved once, and the details are then attached to every row with that
        // key. Rows whose key resolves to nothing get null details.
        UpraiseSearchResults<UsageReport> filturedResult = userDAO.getUsageReport(startDate, endDate,
                userFilter, okrsEnabled, feedbacksEnabled, formsEnabled);
        // Needs a logged-in user for the current request; that user's key is passed as the viewer
        // for avatar lookups.
        String loggedInUserKey = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey();
        Set<String> userSet = new HashSet<>();
        for(UsageReport report : filturedResult.getResults()){
            userSet.add(report.getUser());
        }
        Map<String, UserDetails> userDetails = findJiraUsers(loggedInUserKey, userSet);
        for(UsageReport report : filturedResult.getResults()) {
            report.setUserDetails(userDetails.get(report.getUser()));
        }

        return filturedResult;
    }

    /**
     * Valid only when "users" exists, reads as a JSONArray and has at least one element; a missing
     * key leaves usersArray null and so fails.
     */
    private boolean validateUsersJson(JSONObject usersJson){
        boolean valid = true;
        JSONArray usersArray = null;
        if(usersJson.has("users")){
            try{
                usersArray = (JSONArray) usersJson.get("users");
            } catch (JSONException e) {
                log.error("Exception while getting users array from json", e);
                valid = false;
            }
        }
        // An empty array is rejected here, so importUsers never returns an empty users list.
        if(usersArray == null || usersArray.length() == 0){
            valid = false;
        }
        return valid;
    }

    @Override
    public String decryptTaggedUsersWithoutHtmlFromMessage(final String messageText) {
        return userDAO.decryptTaggedUsersWithoutHtmlFromMessage(messageText);
    }

    @Override
    public Map<String, List<Team>> getUserTeams(final Set<String> owners) {
        return userDAO.getUserTeams(owners);
    }

    /**
     * Passes the primitive id and reviewer array through unchanged; which users count as peers is
     * decided by the DAO.
     */
    @Override
    public List<User> getPeerUsers(long teamMemberId, long[] reviewers) {
        return userDAO.getPeerUsers(teamMemberId, reviewers);
    }

    @Override
    public void setUserRoleId(final Role role) {
        userDAO.setUserRoleId(role);
    }

    @Override
    public void clearCache() {
        // Forwards to the DAO.
        userDAO.clearCache();
    }

    @Override
    public boolean isIndirectManager(String username,Long managerId){//to check if the manager id is an indirect manager of the user
        return userDAO.isIndirectManager(username, managerId);
    }
}
