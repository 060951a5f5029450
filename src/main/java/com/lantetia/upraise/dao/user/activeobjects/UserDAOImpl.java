/*
 * Keeps user records in ActiveObjects tables, where each user row links to role rows, team
 * membership rows, a manager row and a designation, and answers lookups, filtered and paged
 * searches, access decisions and per-user activity counts over them. Lookups by username go
 * through a cluster cache that UserCacheLoader fills from findByUsernameDB, so most write paths
 * remove the changed username, or clear the whole cache, after saving. Most queries are
 * ActiveObjects Query objects using the aliases um, urm, rm, utm, tm and dum. Sub-selects and
 * recursive manager walks are built with JdbcQuery on a read-only transactional executor. Access
 * rules come from settings read on each call, and role, team, status and access changes are
 * recorded through UserHistoryDAO. The filtered searches share one helper that returns a where
 * fragment and a parameter list, and the order of that list must match the placeholders.
 */
package com.lantetia.upraise.dao.user.activeobjects;

import static com.lantetia.upraise.dao.TransformationUtils.transformUser;
import static com.lantetia.upraise.dao.TransformationUtils.transformUserCollection;
import static com.lantetia.upraise.dao.TransformationUtils.transformUserEntityCollection;
import static com.lantetia.upraise.dao.TransformationUtils.transformUserRole;
import static com.google.common.collect.Lists.newArrayList;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.ao.JdbcQuery;
import com.lantetia.upraise.dao.common.FilterDAO;
import com.lantetia.upraise.dao.user.RoleDAO;
import com.lantetia.upraise.dao.user.TeamDAO;
import com.lantetia.upraise.dao.user.UserDAO;
import com.lantetia.upraise.dao.user.UserHistoryDAO;
import com.lantetia.upraise.exception.InvalidManagerException;
import com.lantetia.upraise.exception.InvalidRoleException;
import com.lantetia.upraise.exception.UserExistsException;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.activitystream.activeobjects.ActivityLogMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackCommentMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackRequestMapping;
import com.lantetia.upraise.models.common.EmailNotification;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.common.UsageReport;
import com.lantetia.upraise.models.common.activeobjects.AttachmentMapping;
import com.lantetia.upraise.models.common.activeobjects.EmailNotificationsMapping;
import com.lantetia.upraise.models.common.activeobjects.WatcherMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionUserMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseAnswerMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCommentMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLinkMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.models.user.activeobjects.DesignationMapping;
import com.lantetia.upraise.models.user.activeobjects.RoleMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamHistoryMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserHistoryMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleHistoryMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleMapping;
import com.lantetia.upraise.models.user.activeobjects.UserTeamHistoryMapping;
import com.lantetia.upraise.models.user.activeobjects.UserTeamMapping;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.services.tx.common.EmailNotificationService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserSearchResult;
import com.lantetia.upraise.vos.UserWeeklySummary;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDAOImpl implements UserDAO
{
	public static final Logger log = LoggerFactory.getLogger(UserDAOImpl.class);
    /**
     * Allows only word characters, dots, double quotes and backticks. Sort columns such as
     * um.FULL_NAME or um."FULL_NAME" pass. Text containing spaces, commas, parentheses or
     * semicolons makes buildOrderClause return null, and the query then runs unordered.
     */
    private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[\\w.\"`]+");
    private final ActiveObjects ao;
    private final ActivityLogService activityLogService;
    private final SettingsService settingsService;
    /**
     * Users keyed by the username string given to findByUsername. UserCacheLoader loads a value on
     * a miss. After a row, its roles or its teams change, the entry must be removed; otherwise
     * other callers keep receiving the old User until it expires.
     */
    private final Cache<String, User> cache;
    private final I18nResolver i18n;
    private final EmailNotificationService notificationService;
    private final UserUtil userUtil;
    private final TeamDAO teamDAO;
    private final FilterDAO filterDAO;
    private final RoleDAO roleDao;
    private final TransactionalExecutorFactory executorFactory;
    private final UserHistoryDAO userHistoryDAO;

    /**
     * Create a new DAO instance
     * @param ao The ActiveObjects service to use
     * @param activityLogService The ActivityLogService to use
     * @param settingsService The settings service to use
     */
    public UserDAOImpl(ActiveObjects ao, ActivityLogService activityLogService, SettingsService settingsService, CacheManager cacheManager, I18nResolver i18n, UserUtil userUtil, AvatarService avatarService, EmailNotificationService notificationService, TeamDAO teamDAO, TransactionalExecutorFactory executorFactory, FilterDAO filterDAO, RoleDAO roleDao, UserHistoryDAO userHistoryDAO)
    {
        // Only the ActiveObjects service is null-checked. cacheManager is dereferenced in the next
        // statement, and the other collaborators are stored as given, so they fail only when first
        // used.
        this.ao = Preconditions.checkNotNull(ao);
        this.activityLogService = activityLogService;
        this.settingsService = settingsService;
        // The cache name comes from the class name, so all instances of this DAO built on the same
        // CacheManager share one cache. It is a cluster-wide cache that replicates by
        // invalidation: a remove on one node drops the entry on the other nodes rather than
        // copying the new value. Entries expire 60 minutes after their last read, and at most 1000
        // are held.
        cache = cacheManager.getCache(UserDAOImpl.class.getName() + ".cache",
                new UserCacheLoader(),
                new CacheSettingsBuilder()
                     .remote()
                     .replicateViaInvalidation()
                     .expireAfterAccess(60, TimeUnit.MINUTES)
                     .maxEntries(1000) 
                     .build());
        this.i18n = i18n;
        this.userUtil = userUtil;
        this.notificationService = notificationService;
        this.teamDAO = teamDAO;
        this.executorFactory = executorFactory;
        this.filterDAO = filterDAO;
        this.roleDao = roleDao;
        this.userHistoryDAO = userHistoryDAO;
    }

    /**
     * Reads the row by primary key without going through the cache. The Long id is narrowed with
     * intValue, so a null id throws a NullPointerException.
     */
    public User findById(Long id)
    {
        return transformUser(ao.get(UserMapping.class, id.intValue()),true);
    }

    /**
     * Served from the cache; companyId is not used. Any exception raised while reading or loading
     * the entry is swallowed and reported as null. That is the same result as a username with no
     * row, so callers cannot tell a failed lookup from a missing user.
     */
    public User findByUsername(Long companyId, String userName)
    {
    	User u = null;
    	try{
    		u = cache.get(userName);
    	}
    	catch(Exception e){ return null; }
    	return u;
    }
    
    /**
     * Passes cache misses on to the database. The cache key is the username exactly as the caller
     * passed it, but the database match ignores case. Different casings of one username are
     * therefore loaded and stored as separate entries. Removals elsewhere use the stored username
     * and clear only the entry under that exact key.
     */
    private class UserCacheLoader implements CacheLoader<String, User> {
		@Override
		public User load(String userKey) {
			return findByUsernameDB(userKey);
		}
    }
    
    /**
     * Matches the USERNAME column without regard to case and keeps the first row when several
     * match; DaoHelper quotes the column name for the current database. Returns null when nothing
     * matches. TimeLogger times the entry and exit; if the query throws, the exit call is skipped
     * and the exception reaches the cache.
     */
    private User findByUsernameDB(String userName)
    {
    	TimeLogger.logEntry("UserDAOImpl.findByUsernameDB");
        String userNameColumn = DaoHelper.quote("USERNAME",ao);
        UserMapping[] mappings = ao.find(UserMapping.class,Query.select().where("LOWER(" + userNameColumn + ") = LOWER(?)",new Object[] {userName}));
        User u = null;
        if(mappings.length > 0){
        	u = transformUser(mappings[0],true);
        }
        TimeLogger.logExit("UserDAOImpl.findByUsernameDB");
        return u;
    }

    /**
     * Suggestion search over users. The term is matched as a substring, ignoring case, against
     * username, full name and Jira username. Further conditions are appended with AND, and their
     * values are pushed onto params in the same order as the placeholders. isOnlyActive and
     * checkAccess are Boolean objects unboxed in if tests, so null for either throws a
     * NullPointerException. companyId is not used.
     */
    @Override
    public List<User> findUsers(Long companyId, String query, int maxResults, Boolean checkAccess, Boolean isOnlyActive , boolean checkUnit, Integer unitId)
    {
        String userNameColumn = DaoHelper.quote("USERNAME",ao);
        String fullNameColumn = DaoHelper.quote("FULL_NAME",ao);
        String jiraUserNameColumn = DaoHelper.quote("JIRA_USERNAME",ao);
        boolean supportMultipleUnits = Boolean.parseBoolean(settingsService.get("SUPPORT_MULTIPLE_UNITS"));
        Boolean isLimitedRollOut = Boolean.parseBoolean(settingsService.get("IS_LIMITED_ROLLOUT"));
        Query q = Query.select().from(UserMapping.class).alias(UserMapping.class, "um");
        StringBuilder where = new StringBuilder();
        // Example: query "ann" puts "%ann%" into params three times, once for each LIKE
        // placeholder. The opening parenthesis below and the closing one after the third LIKE
        // group the three alternatives, so the AND clauses that follow apply to the whole OR.
        List params = new ArrayList();
        where.append("(LOWER(").append(userNameColumn).append(") LIKE LOWER(?)");
        params.add("%" + query + "%");
        where.append(" OR ");
        where.append("LOWER(").append(fullNameColumn).append(") LIKE LOWER(?)");
        params.add("%" + query + "%");
        where.append(" OR ");
        where.append("LOWER(").append(jiraUserNameColumn).append(") LIKE LOWER(?))");
        params.add("%" + query + "%");
        if(isOnlyActive){
        	where.append(" AND um.STATUS").append(" = ?");
        	params.add(User.ACTIVE);
        }
        // When checkAccess and the limited-rollout setting are both true, the user-role rows are
        // joined and any row pointing at the NO_ACCESS role is excluded. This needs a NO_ACCESS
        // role row to exist, because its id is read without a null check.
        if(checkAccess && isLimitedRollOut){
        	Role dbRole = roleDao.getRoleByName("NO_ACCESS");
        	q.join(UserRoleMapping.class, "um.ID = urm.USER_ID").alias(UserRoleMapping.class, "urm");
        	where.append(" AND urm.ROLE_ID != ?");
        	params.add(dbRole.getId());
        }
        
        // Unit filtering runs only when the multiple-units setting is on and the caller asks for
        // it. A non-null, non-zero unitId keeps users who are in an active team of that unit.
        // distinct collapses the repeats a user would produce by belonging to several such teams.
        if(supportMultipleUnits && checkUnit){
        	if(unitId != null && unitId != 0){
        		q.join(UserTeamMapping.class, "um.ID = utm.USER_ID").alias(UserTeamMapping.class, "utm");
            	q.join(TeamMapping.class, "utm.TEAM_ID = tm.ID").alias(TeamMapping.class, "tm");
            	where.append(" AND tm.UNIT_ID").append(" = ?");
            	where.append(" AND tm.IS_ACTIVE").append(" = ?");
            	params.add(unitId);
            	params.add(true);
            	q = q.distinct();
        	}else{
        		// A null or zero unitId keeps users with no unit instead. These are members of a
        		// team whose unit is empty or whose team is inactive, plus users with no team rows
        		// at all. JdbcQuery produces both sets as SQL text on a read-only connection, and
        		// that text is then embedded as IN sub-selects in the ActiveObjects query.
        		TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
        		
        		String inQ1 = executor.execute(new ConnectionCallback<String>() {
    				@Override
    				public String execute(Connection connection) {
    					String inQ = null;
    					try {
    						JdbcQuery subQuery = new JdbcQuery(connection, ao, "USER_ID", false);
    						subQuery.from(UserTeamMapping.class);
    	    				
    						JdbcQuery inQuery = new JdbcQuery(connection, ao, "ID", false);
    						// JdbcQuery does not bind the IS_ACTIVE placeholder in this
    						// sub-select. Its value, false, is pushed onto the outer params when
    						// inQ1 is appended below, which keeps the embedded text and the
    						// parameter list aligned.
    						inQuery.from(TeamMapping.class).where("UNIT_ID IS NULL OR (IS_ACTIVE = ? AND UNIT_ID IS NOT NULL)", new Object[]{false});
    	    				String inSql = inQuery.getSql(TeamMapping.class);
    	    				subQuery.where("TEAM_ID IN (" + inSql + ")", new Object[]{});
    	    				inQ = subQuery.getSql(UserTeamMapping.class);
    					}
    					catch (Exception e) {
    						log.error("Error in findUsers without unit team in query", e);
    					}
    					return inQ;
    				}
    			});
        		
        		// Produces the ids of users that have no user-team row. It has no placeholders, so
        		// nothing is added to params for it.
        		String inQ2 = executor.execute(new ConnectionCallback<String>() {
    				@Override
    				public String execute(Connection connection) {
    					String inQ = null;
    					try {
    						JdbcQuery subQuery = new JdbcQuery(connection, ao, "ID", false);
    						subQuery.from(UserMapping.class);
    	    				
    						JdbcQuery inQuery = new JdbcQuery(connection, ao, "USER_ID", false);
    						inQuery.from(UserTeamMapping.class);
    	    				String inSql = inQuery.getSql(UserTeamMapping.class);
    	    				subQuery.where("ID NOT IN (" + inSql + ")", new Object[]{});
    	    				inQ = subQuery.getSql(UserMapping.class);
    					}
    					catch (Exception e) {
    						log.error("Error in findUsers without unit user in query", e);
    					}
    					return inQ;
    				}
    			});
        		
        		where.append(" AND (");
        		
        		// Each sub-select is used only if its SQL was produced. A failure inside a
        		// callback is logged and returns null, which leaves that alternative out of the
        		// OR.
        		if(StringUtils.isNotBlank(inQ1)){
        			where.append("um.ID IN ("+inQ1+")");
        			// Binds the IS_ACTIVE placeholder inside inQ1. It must be added here, after
        			// the values of the earlier clauses and only when inQ1 is appended, because
        			// placeholders are bound strictly by position.
        			params.add(false);
        		}
        		
        		if(StringUtils.isNotBlank(inQ2)){
        			if(StringUtils.isNotBlank(inQ1)){
        				where.append(" OR ");
        			}
        			where.append("um.ID IN ("+inQ2+")");
        		}
        		where.append(")");
        	}
        }
        
        // A maxResults of zero or less means no limit.
        if(maxResults > 0){
        	q = q.limit(maxResults);
        }
        // The where text and the params array are applied together, so each ? takes the value at
        // the same position. transformUserCollection turns the rows into User objects.
        final UserMapping[] lst = ao.find(UserMapping.class,q.where(where.toString(),params.toArray()));
        return transformUserCollection(newArrayList(lst));
    }
    
    /**
     * Searches users attached to distributions that are not marked deleted, using the same
     * substring match on username, Jira username and full name, optionally limited to the given
     * distribution ids. distIds are parsed with Integer.valueOf, so a non-numeric id throws
     * NumberFormatException. Example: distIds {"4","7"} gives dum.DISTRIBUTION_ID IN (?,?) with
     * params 4 and 7.
     */
    public List<User> findFromDistributionUsers(String term, int maxResults, String[] distIds, String searchFrom) {
        String userNameColumn = DaoHelper.quote("USERNAME",ao);
        String fullNameColumn = DaoHelper.quote("FULL_NAME",ao);
        String jiraUserNameColumn = DaoHelper.quote("JIRA_USERNAME",ao);
        List params = new ArrayList();
        StringBuilder query = new StringBuilder();
        query.append("dum.DELETED").append(" = ?");
        params.add(Boolean.FALSE);
        if (distIds != null && distIds.length > 0) {
            if (query.length() != 0) {
                query.append(" AND ");
            }
            query.append("dum.DISTRIBUTION_ID").append(" IN (");
            for (int i = 0; i < distIds.length; i++) {
                query.append("?");
                params.add(Integer.valueOf(distIds[i]));
                if (i < distIds.length - 1) {
                    query.append(",");
                }
            }
            query.append(") ");
        }
        if (query.length() != 0) {
            query.append(" AND ");
        }
        query.append("((LOWER(" + userNameColumn + ") LIKE LOWER(?) OR LOWER(" + jiraUserNameColumn + ") LIKE LOWER(?) OR LOWER(" + fullNameColumn + ") LIKE LOWER(?)))");
        params.add("%" + term + "%");
        params.add("%" + term + "%");
        params.add("%" + term + "%");
        Query usersQuery = null;
        // searchFrom picks which column of the distribution-user row is joined to the user:
        // REVIEWER_ID for "reviewer", HR_ID for "admin", and USER_ID for "team-member" and for any
        // other value, including null.
        if ("team-member".equals(searchFrom)) {
            usersQuery = Query.select().alias(UserMapping.class, "um").alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.USER_ID");
        } else if ("reviewer".equals(searchFrom)) {
            usersQuery = Query.select().alias(UserMapping.class, "um").alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.REVIEWER_ID");
        } else if ("admin".equals(searchFrom)) {
            usersQuery = Query.select().alias(UserMapping.class, "um").alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.HR_ID");
        } else {
            usersQuery = Query.select().alias(UserMapping.class, "um").alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.USER_ID");
        }
        // distinct removes the repeats that appear when one user sits in several matching
        // distribution rows; the limit is applied after that.
        usersQuery.where(query.toString(), params.toArray()).distinct().limit(maxResults);
        final UserMapping[] lst = ao.find(UserMapping.class, usersQuery);
        return transformUserCollection(newArrayList(lst));
    }

	/**
	 * Counts every user row regardless of status, deleted ones included; companyId is not used.
	 */
	@Override
	public int getAllUsersCount(Long companyId) {
		return ao.count(UserMapping.class);
	}

	/**
	 * Creates a user, or revives a deleted row with the same username. The order matters. First,
	 * duplicates and the super-admin rule are checked. Next, a deleted row is reused if one is
	 * found. Only after that is a new row written, followed by team memberships, one role row,
	 * notification preferences, three default objective filters, an activity log entry and a
	 * history record.
	 */
	@Override
	public User createUser(User user, boolean isCreateActivityLog) throws UserExistsException, InvalidRoleException
	{
		// -1 stands for an id that no row has, so no row is excluded. Any non-deleted row whose
		// username equals this one (compared with =, not LOWER) raises UserExistsException.
		if(isUserExists(-1L,user.getUsername())) throw new UserExistsException();
		
		// Outside the Jira admin page, requesting SUPER_ADMIN is allowed only when
		// canAddSuperAdmin says the logged-in user may grant it.
		if(!user.getIsFromJiraAdminPage() && "SUPER_ADMIN".equals(user.getRole()) && !canAddSuperAdmin()) throw new InvalidRoleException();
		
		String userNameColumn = DaoHelper.quote("USERNAME",ao);
        // Restore path: the first deleted row with this username has only its status reset, taken
        // from the incoming active flag. Full name, teams, role, manager and designation from the
        // argument are not applied, and no history record is written. The cache entry is dropped
        // because it may still describe the deleted user.
        UserMapping[] mappings = ao.find(UserMapping.class,Query.select().where(userNameColumn + " = ? AND STATUS = ?",new Object[] {user.getUsername(),User.DELETED}));
        if (mappings != null && mappings.length > 0)//restore username
        {
        	UserMapping restoredUserMapping = mappings[0];
        	restoredUserMapping.setStatus(user.isActive() ? User.ACTIVE : User.INACTIVE);
        	log.debug("Updated IsDeleted flag from createUser(restored).");
            restoredUserMapping.save();
            try{
            	cache.remove(user.getUsername());
            }
            catch(Exception e){	}
            User u = transformUser(restoredUserMapping, false);
        	EmailNotification notification = new EmailNotification(null, u.getId(), true, true, true, true, true);
    		notificationService.createNotification(notification);
    		if(isCreateActivityLog)
    			createActivityLog(u,"Created",null);
    		return u;
        }
        
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        
        // When no Jira username was supplied, the username is used as a Jira user key to look one
        // up. If Jira has no such key, it stays null.
        if(user.getJiraUsername() == null){
        	ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByKey(user.getUsername());
			if(appUser != null){
				user.setJiraUsername(appUser.getUsername());
			}
        }
        
        // When group-based access is configured, it decides canAccess. Otherwise, UPRAISE_ACCESS 1
        // grants access, 2 grants it unless the requested role is NO_ACCESS, and any other value
        // keeps the canAccess the caller set. The result is not stored as a column on the row; it
        // only chooses the role written further down.
        Boolean groupAccess = checkGroupAccess(user.getJiraUsername());
        if(groupAccess != null){
        	user.setCanAccess(groupAccess.booleanValue());
        }
        else{
        	int userAccess = NumberUtils.toInt(settingsService.get("UPRAISE_ACCESS"));
        	if(userAccess == 1)
    			user.setCanAccess(true);
        	else if(userAccess == 2)
        		user.setCanAccess("NO_ACCESS".equals(user.getRole()) ? false : true);
        }
        
        // The row gets both the STATUS column and the IS_ACTIVE/IS_DELETED flags, and isUserExists
        // reads one or the other depending on MODEL_VERSION. Designation and manager ids are
        // written as null when absent.
        UserMapping mapping = ao.create(UserMapping.class,new DBParam[] {new DBParam("USERNAME",user.getUsername()),new DBParam("CREATOR",user.getCreator()),new DBParam("CREATED",current),new DBParam("MODIFIED",current),new DBParam("MODIFIED_BY",user.getModifiedBy()),new DBParam("FULL_NAME",user.getFullName()),new DBParam("DESIGNATION_ID", user.getDesignation() != null ? user.getDesignation().getId() : null),new DBParam("MANAGER_ID",user.getManager() != null ? user.getManager().getId() : null),new DBParam("IS_ACTIVE",user.isActive()),new DBParam("IS_DELETED",false), new DBParam("STATUS",user.isActive() ? User.ACTIVE : User.INACTIVE), new DBParam("JIRA_USERNAME",user.getJiraUsername()), new DBParam("EXTERNAL_ID",user.getExternalId())});
        boolean isTeam = false;
        // Group names are fetched once and reused for every group-synced team check below. The
        // lookup uses the Jira username when known and the username otherwise.
        Collection<String> userGroups = userUtil.getGroupNamesForUser(user.getJiraUsername() != null ? user.getJiraUsername() : user.getUsername());
        List<Long> addedTeams = new ArrayList<>();
        // A requested team without Jira groups gets a membership row straight away. A team with
        // Jira groups gets one only if the user belongs to one of its groups. isTeam records only
        // that teams were requested, not whether any were added.
        if (user.getTeams() != null && user.getTeams().size() > 0)
        {
        	isTeam = true;
            for (Team team : user.getTeams())
            {
            	TeamMapping t = ao.get(TeamMapping.class,team.getId());
            	if(StringUtils.isBlank(t.getJiraGroups())){
            		ao.create(UserTeamMapping.class, new DBParam[] { new DBParam("TEAM_ID", team.getId()), new DBParam("USER_ID", mapping.getID()) });
            		addedTeams.add(team.getId());
            	}else{
            		checkGroupSynchedTeam(t, userGroups, mapping.getID(), addedTeams);
            	}
            }
        }
        
        // Next, every active, non-deleted team with Jira groups is matched against the user's
        // groups, so group-synced teams are joined even when not requested. addedTeams holds the
        // team ids already linked above, which prevents a second membership row for the same team.
        TeamMapping[] groupSynchedTeams = ao.find(TeamMapping.class,Query.select().where("IS_DELETED = ? AND IS_ACTIVE = ? AND JIRA_GROUPS is not null",new Object[] { false, true }));
        if (groupSynchedTeams != null && groupSynchedTeams.length > 0)
        {
            for (TeamMapping groupSynchedTeam : groupSynchedTeams) {
            	checkGroupSynchedTeam(groupSynchedTeam, userGroups, mapping.getID(), addedTeams);
            }
        }
        // A user without access gets the NO_ACCESS role. The role row is written only if a role
        // with that name exists; otherwise the user is saved with no role row.
        String roleName = user.getRole();
    	if(!user.isCanAccess()){
    		roleName = "NO_ACCESS";
    	}
    	
    	Role dbRole = roleDao.getRoleByName(roleName);
    	if(dbRole != null){
    		ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("ROLE_ID", dbRole.getId()),new DBParam("USER_ID", mapping.getID())});
    	}
    	
    	// The row is read again after the role and team rows were created, so the returned User
    	// reflects them.
    	UserMapping savedUsr = ao.get(UserMapping.class,mapping.getID());
    	User u = transformUser(savedUsr, false);
    	
    	// Creates one notification preferences row for the new user id, with all five boolean
    	// arguments true.
    	EmailNotification notification = new EmailNotification(null, u.getId(), true, true, true, true, true);
		notificationService.createNotification(notification);
		ObjectMapper mapper = new ObjectMapper();
		// Creates three stored objective filters, one for each level from 1 to 3. Each is a
		// JSON-serialised ObjectiveSearchFilter of that single type, with page size 20 and sorted
		// by CREATED ascending; it is marked as default and named from translated text. An
		// exception while building or saving one filter is swallowed, and the loop goes on to the
		// next level.
		for(int i = 1; i < 4; i++)
		{
			try
			{
				ObjectiveSearchFilter osf = new ObjectiveSearchFilter();
				osf.setLoggedInUser(user.getUsername());
				osf.setPageSize(20);
				osf.setSortBy("CREATED");
				osf.setSortOrder("ASC");
				int[] types = {i};
				osf.setTypes(types);
				String fName = i18n.getText("upraise.obj.level."+i) + " " + i18n.getText("upraise.main.dashboard.objectives");
				String json = mapper.writeValueAsString(osf); 
				StoredFilter sf = new StoredFilter(null, user.getUsername(), 0, json, fName, "OBJECTIVE");
				sf.setDefaultFilter(true);
				filterDAO.createStoredFilter(sf);
			}
			catch(Exception e){}
		}
		
		if(isCreateActivityLog)
			createActivityLog(u,"Created",null);
		
		// The history record gets the new user with no previous user. It is attributed to the
		// logged-in user, or to null when nobody is logged in.
		userHistoryDAO.createNewUserHistory(u, null, isTeam, true, true, getLoggedInUser());
		return u;
	}
	
	/**
	 * Resolves the current Jira user to this DAO's User through the cache, by Jira user key.
	 * Returns null when nobody is logged in or the key has no row.
	 */
	private User getLoggedInUser(){
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		User createdBy = null;
		if(loggedInUser != null){
			createdBy = findByUsername(null,loggedInUser.getKey());
		}
		return createdBy;
	}
	
	/**
	 * Adds a membership row when the team is not yet in addedTeams and the user is in at least one
	 * of its Jira groups, then records the team id so later calls skip it. Team.getJira_Groups
	 * yields a comma-separated list, and names are compared exactly, without trimming. Example:
	 * groups "devs,qa" and a user in "qa" give one row; break prevents a second row when the user
	 * is also in "devs".
	 */
	private void checkGroupSynchedTeam(TeamMapping groupSynchedTeam, Collection<String> userGroups, Integer userId, List<Long> addedTeams) {
		if(!addedTeams.contains(Long.valueOf(groupSynchedTeam.getID()))){
			String teamGroupsStr = Team.getJira_Groups(groupSynchedTeam.getJiraGroups());
			String[] teamGroups = teamGroupsStr.split(",");
			for (String tGroup : teamGroups) {
				if (userGroups.contains(tGroup)) {
					ao.create(UserTeamMapping.class, new DBParam[] { new DBParam("TEAM_ID", groupSynchedTeam.getID()), new DBParam("USER_ID", userId) });
					addedTeams.add(Long.valueOf(groupSynchedTeam.getID()));
					break;
				}
			}
		}
	}
	
	/**
	 * Decides whether the logged-in user may hand out the super-admin role. Nobody logged in gives
	 * false, and a super admin gives true. A holder of the HR role gets true only while no active
	 * user holds SUPER_ADMIN. Everyone else gets false.
	 */
	private boolean canAddSuperAdmin(){
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		if(loggedInUser == null) return false;
		User loggedIn = findByUsername(null,loggedInUser.getKey());
		if(loggedIn.isSuperAdmin()) return true;
		
		if(loggedIn.isHrRoleGranted()){
			Role role = roleDao.getRoleByName("SUPER_ADMIN");
			Query q = Query.select()
					.alias(UserRoleMapping.class, "urm")
					.alias(UserMapping.class, "um")
					.join(UserMapping.class,"um.ID=urm.USER_ID")
					.alias(RoleMapping.class, "rm")
					.join(RoleMapping.class,"rm.ID=urm.ROLE_ID")
					.where("urm.ROLE_ID = ? AND um.STATUS = ?", new Object[] { role.getId(), User.ACTIVE});
			// Counts SUPER_ADMIN role rows whose user has ACTIVE status. The joins to the user and
			// role tables limit the count to rows that have a matching user and role.
			int superCount = ao.count(UserRoleMapping.class,q);
			if(superCount == 0) return true;
		}
		return false;
	}

    /**
     * Updates teams, designation, manager and external id; role rows, full name and status are not
     * written here. Before saving, the manager chain is checked for loops. After saving, old and
     * new values are compared to decide whether to write history, an activity log message and a
     * cache removal.
     */
    @Override
    public User updateUser(User user) throws InvalidManagerException
    {
        if (!isManagerValid(user))
            throw new InvalidManagerException();
        
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        
        // The old state is captured before the team rows are deleted, so the comparison further
        // down sees the previous teams. oldTeamsSize is taken now for the same reason.
        UserMapping mapping = ao.get(UserMapping.class,user.getId().intValue());
        User oldUser = transformUser(mapping,false);
        Long oldDesignation = 0L;
        Long oldManager = 0L;
        List<Team> oldTeams = null;
        int oldTeamsSize = 0;
        if(oldUser.getDesignation() != null) oldDesignation = oldUser.getDesignation().getId();
        if(oldUser.getManager() != null) oldManager = oldUser.getManager().getId();
        oldTeams = oldUser.getTeams();
        if(oldTeams != null) oldTeamsSize = oldTeams.size();
        mapping.setModified(current);
        mapping.setModifiedBy(user.getModifiedBy());
        
        // Team membership is replaced, not merged. All of the user's rows are deleted, so a null
        // or empty team list leaves the user in no team.
        UserTeamMapping[] ut = ao.find(UserTeamMapping.class,"USER_ID = ?",new Object[] {user.getId()});
        ao.delete(ut);
        // A requested team with Jira groups is kept only if the Jira user is in one of those
        // groups; teams without groups are kept in every case. user.setTeams then holds only the
        // kept teams, so the change check below compares what was actually written.
        if (user.getTeams() != null && user.getTeams().size() > 0)
        {
        	List<Team> addedTeams = new ArrayList<>();
        	GroupManager grpMgr = ComponentAccessor.getGroupManager();
			ApplicationUser jirauser = ComponentAccessor.getUserManager().getUserByKey(user.getUsername());
        	for(com.lantetia.upraise.models.user.Team team : user.getTeams()){
        		TeamMapping t = ao.get(TeamMapping.class,team.getId());
				boolean flag = StringUtils.isBlank(t.getJiraGroups());
				if(!flag){
					String[] groups = Team.getJira_Groups(t.getJiraGroups()).split(",");
					for (String group : groups) {
						if(grpMgr.isUserInGroup(jirauser, group)) {
							flag = true;
							break;
						}
					}
				}
				if (flag) {
					ao.create(UserTeamMapping.class, new DBParam[] { new DBParam("TEAM_ID", team.getId()), new DBParam("USER_ID", user.getId()) });
					addedTeams.add(team);
				}
            }
        	user.setTeams(addedTeams);
        }

        if (user.getDesignation() != null)
        {
            DesignationMapping designationMapping = ao.get(DesignationMapping.class, user.getDesignation().getId().intValue());
            mapping.setDesignation(designationMapping);
        }
        else
        {
            mapping.setDesignation(null);
        }

        if (user.getManager() != null)
        {
            UserMapping managerMapping = ao.get(UserMapping.class, user.getManager().getId().intValue());
            mapping.setManager(managerMapping);
        }
        else
        {
            mapping.setManager(null);
        }

        // A blank external id leaves the stored one unchanged, so this method cannot clear it.
        if(StringUtils.isNotBlank(user.getExternalId()))
        	mapping.setExternalId(user.getExternalId());
        
        mapping.save();
        
        // A missing manager or designation counts as 0 on both sides. Example: old manager 12 and
        // no manager now gives 12 != 0, so "Manager," is appended. No manager before or after
        // gives 0 == 0, and nothing is appended.
        Long newManager = 0L,newDesignation = 0L;
        if(user.getManagerId() != null) newManager = user.getManagerId();
        if(user.getDesignation() != null) newDesignation = user.getDesignation().getId();
        String changedParameter = "";
        boolean isTeamChanged = false;
        
        if(oldManager != null){
        	if(newManager != null){
        		if(oldManager.longValue() != newManager.longValue())
        			changedParameter = changedParameter + "Manager" + ",";
        	}else{
        		changedParameter = changedParameter + "Manager" + ",";
        	}
        }else if(newManager != null){
        	changedParameter = changedParameter + "Manager" + ",";
        }
        
        if(oldDesignation != null){
        	if(newDesignation != null){
        		if(oldDesignation.longValue() != newDesignation.longValue())
        			changedParameter = changedParameter + "Designation" + ",";
        	}else{
        		changedParameter = changedParameter + "Designation" + ",";
        	}
        }else if(newDesignation != null){
        	changedParameter = changedParameter + "Designation" + ",";
        }
        
        //Check and update for Teams
        List<Team> newTeams = user.getTeams();
        // Empty lists are treated like null, so having no teams before and after is not a change.
        // When the sizes are equal, each old team id must appear among the new ones; any
        // difference in size counts as a change. Example: old {3,5} and new {5,3} is unchanged,
        // while old {3} and new {3,8} is changed.
        if(newTeams != null && newTeams.size() == 0) newTeams = null;
        if(oldTeams != null && oldTeams.size() == 0) oldTeams = null;
        if(oldTeams != null || newTeams != null){
        	if(oldTeams != null && newTeams != null){
        		if(oldTeamsSize == newTeams.size()){
            		boolean isExists = false;
            		for (Team oldTeam : oldTeams) {
            			isExists = false;
            			for (Team newTeam : newTeams) {
            				if(Objects.equals(oldTeam.getId(), newTeam.getId())){
            					isExists = true;
            					break;
            				}
            			}
            			if(!isExists){
            				changedParameter = changedParameter + "Team";
            				isTeamChanged = true;
            				break;
            			}
            		}
            	}else{
            		changedParameter = changedParameter + "Team";
            		isTeamChanged = true;
            	}
        	}else{
        		changedParameter = changedParameter + "Team";
        		isTeamChanged = true;
        	}
        }
        
        //Check and identify if role is changed
        List<UserRole> newRoles = user.getRoles();
        List<UserRole> oldRoles = oldUser.getRoles();
        boolean isRoleChanged = false;
        // Roles are compared by role name. A null list on either side counts as a change, so a
        // caller that passes no roles always produces a role history entry.
        if(oldRoles != null && newRoles != null){
        	if(oldRoles.size() == newRoles.size()){
        		boolean isExists = false;
        		for (UserRole oldR : oldRoles) {
        			isExists = false;
        			for (UserRole newR : newRoles) {
        				if(oldR.getRole().getName().equals(newR.getRole().getName())){
        					isExists = true;
        					break;
        				}
        			}
        			if(!isExists){
        				isRoleChanged = true;
        				break;
        			}
        		}
        	}else{
        		isRoleChanged = true;
        	}
        }else{
        	isRoleChanged = true;
        }
        
        User u = transformUser(mapping,false);
        
        // A history record is written when user.compare(oldUser) is false or when teams or roles
        // changed. Before that, designation, manager, deleted and active on the incoming object
        // are overwritten with the old values, so the object passed as the previous state carries
        // those old fields. The caller's object keeps these changes after the method returns.
        if (user.compare(oldUser) == false || isTeamChanged || isRoleChanged) 
		{
        	user.setDesignation(oldUser.getDesignation());
        	user.setManager(oldUser.getManager());
        	user.setDeleted(oldUser.isDeleted());
        	user.setActive(oldUser.isActive());
			userHistoryDAO.createNewUserHistory(u, user, isTeamChanged, isRoleChanged, false, getLoggedInUser());
		}
        
        // The activity log message lists what changed. Example: a manager and team change gives
        // "Manager,Team"; a change to the designation alone gives "Designation," with the trailing
        // comma kept.
        if(!changedParameter.isEmpty())
        	createActivityLog(user,"Updated",changedParameter);
        // compare runs again here, on the object as altered above, alongside the other change
        // signals; any of them drops the username's cache entry. Cache failures are ignored, so
        // the saved update still returns.
        try{
        	if(user.compare(oldUser) != true || !changedParameter.isEmpty() || isTeamChanged || isRoleChanged)
        		cache.remove(user.getUsername());
        }
        catch(Exception e){}
        return u;
    }
    
    /**
     * Records a User-category entry whose object id is the user's id and whose creator is the
     * user's modifiedBy value. A null id throws a NullPointerException when it is unboxed for
     * Long.toString.
     */
    public void createActivityLog(User user, String activity,String message){
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	ActivityLog activityLog = new ActivityLog();
    	activityLog.setCategory("User");
    	activityLog.setCreated(cal.getTime());
    	activityLog.setCreator(user.getModifiedBy());
    	activityLog.setMessage(message);
    	activityLog.setObjectId(Long.toString(user.getId()));
    	activityLog.setObjectType(UserMapping.class.getName());
    	activityLog.setObjectParentId(null);
    	activityLog.setObjectParentName(null);
    	activityLog.setActivity(activity);
    	activityLogService.createActivityLog(activityLog);
    }

    /**
     * Walks up from the proposed manager through each manager's manager. It fails if the user
     * being updated appears anywhere on that path, including as their own manager. New users with
     * no id pass. Example: B reports to A; giving A the manager B visits B, then A, and A equals
     * the user id, so the change is rejected. Each step reads the manager row with findById, not
     * the cache.
     */
    private boolean isManagerValid(User user)
    {
        boolean valid = true;
        Long userId = user.getId();
        if (userId != null)
        {
            User manager = user.getManager();
            while (manager != null && valid)
            {
                User managerUser = findById(manager.getId());
                if (userId.equals(manager.getId())) valid = false;
                manager = managerUser.getManager();
            }
        }

        return valid;
    }
    
    /**
     * Suggests up to 10 active users who share a team with teamMemberId, leaving out the given
     * reviewer ids. The member is not excluded unless listed among the reviewers. Returns null,
     * not an empty list, when the member has no team.
     */
    public List<User> getPeerUsers(long teamMemberId,long[] reviewers) {
		List<Team> teams = teamDAO.getTeamsByUserId((int) teamMemberId);
		if(teams == null || teams.size() == 0) return null;
		Query query = Query.select().from(UserMapping.class).alias(UserMapping.class, "um")
	                .join(UserTeamMapping.class, "um.ID = utm.USER_ID")
	                .alias(UserTeamMapping.class, "utm");
		StringBuilder where = new StringBuilder("um.STATUS = ?");
		List params = new ArrayList();
		params.add(User.ACTIVE);
		// Each reviewer id gets its own placeholder and parameter. Example: reviewers {4,9} give
		// um.ID NOT IN(?, ?), with 4 and 9 placed after the status value.
		if(reviewers != null && reviewers.length > 0){
			where.append(" AND um.ID NOT IN(");
			for (int i=0;i<reviewers.length;i++) {
				where.append("?");
				if(i < reviewers.length-1)
					where.append(", ");
				params.add(reviewers[i]);
			}
			where.append(")");
		}
		
		TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
		// The sub-select of the member's team ids leaves its USER_ID placeholder unbound.
		// teamMemberId is appended to params after the reviewer ids, which matches its position at
		// the end of the where text.
		String inQ = executor.execute(new ConnectionCallback<String>() {
			@Override
			public String execute(Connection connection) {
				String inQ = null;
				try {
					JdbcQuery subQuery = new JdbcQuery(connection, ao, "TEAM_ID", false);
					subQuery.from(UserTeamMapping.class).where("USER_ID = ?",new Object[]{});
					inQ = subQuery.getSql(UserTeamMapping.class);
				} catch (Exception e) {
					log.error("Error in getPeerUsers in query", e);
				}
				return inQ;
			}
		});
		
		// If the sub-select could not be built, the team restriction is dropped, and the query
		// returns any active users outside the reviewer list.
		if(StringUtils.isNotBlank(inQ)){
			where.append(" AND utm.TEAM_ID IN("+inQ+")");
			params.add(teamMemberId);
		}
		query.where(where.toString(), params.toArray()).distinct().limit(10);
		final UserMapping[] mappings = ao.find(UserMapping.class, query);
		return transformUserEntityCollection(newArrayList(mappings));
	}
	
	/**
	 * Lists active users holding the HR or SUPER_ADMIN role. When both role rows exist, the match
	 * is by role id, with distinct. Otherwise the match uses the NAME column on the user-role row
	 * and the CAN_ACCESS, IS_ACTIVE and IS_DELETED flag columns instead of STATUS. companyId is
	 * not used.
	 */
	@Override
	public List<User> findHRAdmins(Long companyId) {
		Role hrRole = roleDao.getRoleByName(Role.ROLE_HR);
		Role superAdminRole = roleDao.getRoleByName("SUPER_ADMIN");
		List<User> results = new ArrayList<>();
		Query joinQuery = null;
        if(hrRole != null && superAdminRole != null) {
			joinQuery = Query.select()
					.join(UserRoleMapping.class,"um.ID = urm.USER_ID")
					.alias(UserMapping.class, "um")
			        .alias(UserRoleMapping.class, "urm")
			        .alias(RoleMapping.class, "rm")
			        .join(RoleMapping.class,"rm.ID = urm.ROLE_ID")
					.where("um.STATUS = ? AND (urm.ROLE_ID = ? OR urm.ROLE_ID = ?)",new Object[]{User.ACTIVE,hrRole.getId(),superAdminRole.getId()})
					.distinct();
        }else{
        	joinQuery = Query.select().join(UserRoleMapping.class,"um.ID = urm.USER_ID")
					.alias(UserMapping.class, "um")
			        .alias(UserRoleMapping.class, "urm")
					.where("um.CAN_ACCESS = ? AND um.IS_ACTIVE = ? AND um.IS_DELETED = ? AND (urm.NAME = ? OR urm.NAME = ?)",new Object[]{true,true,false,Role.ROLE_HR,"SUPER_ADMIN"})
					.distinct();
        }
		final UserMapping[] mappings = ao.find(UserMapping.class, joinQuery);
		results = transformUserCollection(newArrayList(mappings));
		return results;
	}
	
	/**
	 * Shared search behind the filtered list, the usage report and the raw search. It runs two
	 * queries from one filter: a page of distinct users and a count of all distinct matches. The
	 * user-role join is always added because filter clauses can reference urm. The team join is
	 * added only when team ids are given, since only then do clauses reference utm.
	 */
	private UpraiseSearchResults<UserMapping> findFilteredUsers(Long companyId, UserFilter filter)
	{
		Map whereClause = buildFilterWhereClause(filter);
		StringBuffer query = (StringBuffer) whereClause.get("query");
		List params = (List) whereClause.get("params");
		
		Query joinQuery = Query.select().alias(UserMapping.class, "um");
		joinQuery.alias(UserRoleMapping.class, "urm").join(UserRoleMapping.class, "um.ID = urm.USER_ID");

		int pageSize = filter.getPageSize();
		int page = filter.getPage();
		String orderClause = buildOrderClause(filter.getSortBy(), filter.getSortOrder());
		if(orderClause != null){
			joinQuery.order(orderClause);
		}
		// Pages are 1-based. Example: page 3 with size 20 gives offset 40 and limit 20. A size or
		// page of zero or less returns every match.
		if(pageSize > 0 && page > 0){
			joinQuery.offset((page - 1) * pageSize).limit(pageSize);
		}
		
		if(filter.getTeams() != null && filter.getTeams().length > 0){
			joinQuery.alias(UserTeamMapping.class, "utm").join(UserTeamMapping.class, "um.ID = utm.USER_ID");
		}
		// Distribution filtering appends an IN list over dum.DISTRIBUTION_ID. It then joins the
		// distribution-user row on USER_ID for "team-member", "self" and "group", on REVIEWER_ID
		// for "reviewer" or on HR_ID for "admin", and keeps only rows not marked deleted.
		String[] distIds = filter.getDistIds();
		if (filter.isSearchDistriUsers() && distIds != null && distIds.length > 0) {
		    if (query.length() != 0) {
		        query.append(" AND ");
		    }
		    query.append("dum.DISTRIBUTION_ID").append(" IN (");
		    for (int i = 0; i < distIds.length; i++) {
		        query.append("?");
		        params.add(Integer.valueOf(distIds[i]));
		        if (i < distIds.length - 1) {
		            query.append(",");
		        }
		    }
		    query.append(") ");
		    String searchFrom = filter.getSearchFrom();
		    if ("team-member".equals(searchFrom) || "self".equals(searchFrom) || "group".equals(searchFrom)) {
		        joinQuery = joinQuery.alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.USER_ID");
		        if (query.length() != 0) {
		            query.append(" AND ");
		        }
		        query.append("dum.DELETED").append(" = ?");
		        params.add(Boolean.FALSE);
		    }else if ("reviewer".equals(searchFrom)) {
		        joinQuery = joinQuery.alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.REVIEWER_ID");
		        if (query.length() != 0) {
		            query.append(" AND ");
		        }
		        query.append("dum.DELETED").append(" = ?");
		        params.add(Boolean.FALSE);
		    }else if ("admin".equals(searchFrom)) {
		        joinQuery = joinQuery.alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.HR_ID");
		        if (query.length() != 0) {
		            query.append(" AND ");
		        }
		        query.append("dum.DELETED").append(" = ?");
		        params.add(Boolean.FALSE);
		    }
		    if (StringUtils.isNotBlank(query.toString())) {
                joinQuery.where(query.toString(), params.toArray());
            }
		}else if (StringUtils.isNotBlank(query.toString())) {
			joinQuery.where(query.toString(), params.toArray());
		}
        
		// distinct collapses the repeats produced by users with several role, team or distribution
		// rows.
		final UserMapping[] mappings = ao.find(UserMapping.class, joinQuery.distinct());
        
        // The count query repeats the joins but has no order, offset or limit, so its row count is
        // the total number of matches. With an empty where fragment it counts every user row.
        Query countQuery = Query.select().alias(UserMapping.class, "um");
        if (StringUtils.isNotBlank(query.toString())) {
            if(filter.getTeams() != null && filter.getTeams().length > 0){
    			countQuery.alias(UserTeamMapping.class, "utm").join(UserTeamMapping.class, "um.ID = utm.USER_ID");
    		}
            countQuery.alias(UserRoleMapping.class, "urm").join(UserRoleMapping.class, "um.ID = urm.USER_ID");
            // query and params are the same objects used for the page query. Anything appended in
            // this block extends the fragment already built above, and the later where call
            // replaces the earlier one with the extended text.
            if (filter.isSearchDistriUsers() && distIds != null && distIds.length > 0) {
                String searchFrom = filter.getSearchFrom();
                if (StringUtils.isNotBlank(query.toString())) {
                    countQuery.where(query.toString(), params.toArray());
                }
                if ("team-member".equals(searchFrom) || "self".equals(searchFrom) || "group".equals(searchFrom)) {
                    countQuery = countQuery.alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.USER_ID");
                    if (query.length() != 0) {
                        query.append(" AND ");
                    }
                    query.append("dum.DELETED").append(" = ?");
                    params.add(Boolean.FALSE);
                }else if ("reviewer".equals(searchFrom)) {
                    countQuery = countQuery.alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.REVIEWER_ID");
                    if (query.length() != 0) {
                        query.append(" AND ");
                    }
                    query.append("dum.DELETED").append(" = ?");
                    params.add(Boolean.FALSE);
                }else if ("admin".equals(searchFrom)) {
                    countQuery = countQuery.alias(DistributionUserMapping.class, "dum").join(DistributionUserMapping.class, "um.ID=dum.HR_ID");
                    if (query.length() != 0) {
                        query.append(" AND ");
                    }
                    query.append("dum.DELETED").append(" = ?");
                    params.add(Boolean.FALSE);
                }
            }
            countQuery.where(query.toString(), params.toArray());
        }
        // The total is the length of the fetched distinct rows, so users are counted the same way
        // the page query counts them; every matching row is loaded to get the total.
        final int cnt = (ao.find(UserMapping.class, countQuery.distinct())).length;
		
		// Page and size are echoed from the filter, not adjusted to the data.
		return new UpraiseSearchResults<UserMapping>(filter.getPage(), filter.getPageSize(), cnt, newArrayList(mappings));
	}
	
	/**
	 * Returns only the usernames in one window of the filtered users. The window starts at
	 * filter.getFrom() as a zero-based offset rather than a page number, and distribution filters
	 * are not applied here.
	 */
	@Override
	public List<String> getNavigationUsers(UserFilter filter){
		Map whereClause = buildFilterWhereClause(filter);
		StringBuffer query = (StringBuffer) whereClause.get("query");
		List params = (List) whereClause.get("params");
		Query joinQuery = Query.select().alias(UserMapping.class, "um");
		joinQuery.offset(filter.getFrom()).limit(filter.getPageSize());
		String orderClause = buildOrderClause(filter.getSortBy(), filter.getSortOrder());
		if(orderClause != null){
			joinQuery.order(orderClause);
		}
		if(filter.getTeams() != null && filter.getTeams().length > 0){
			joinQuery.alias(UserTeamMapping.class, "utm").join(UserTeamMapping.class, "um.ID = utm.USER_ID");
		}
		joinQuery.alias(UserRoleMapping.class, "urm").join(UserRoleMapping.class, "um.ID = urm.USER_ID");
		if(StringUtils.isNotBlank(query.toString())){
			joinQuery.where(query.toString(), params.toArray());
		}
		final UserMapping[] mappings = ao.find(UserMapping.class, joinQuery.distinct());
		List<String> users = new ArrayList<>();
		for(UserMapping mapping : mappings){
			users.add(mapping.getUsername());
		}
		return users;
	}
    
	/**
	 * escapeHtml4 leaves the apostrophe unchanged, so it is replaced with &#39;; the results are
	 * placed inside single-quoted attributes. Example: O'Neil & co becomes O&#39;Neil &amp; co.
	 */
	private static String escapeHtml(String value) {
		return StringUtils.replace(StringEscapeUtils.escapeHtml4(value), "'", "&#39;");
	}
    
	/**
	 * Returns null unless both arguments are non-blank, the order is ASC or DESC in any case, and
	 * the column passes SORT_COLUMN_PATTERN; callers then skip ordering. Example: (" um.FULL_NAME
	 * ", "desc") gives "um.FULL_NAME desc", while ("FULL_NAME;", "ASC") gives null.
	 */
	private static String buildOrderClause(String sortBy, String sortOrder) {
		if(StringUtils.isBlank(sortBy) || StringUtils.isBlank(sortOrder)) return null;
		String order = sortOrder.trim();
		if(!"ASC".equalsIgnoreCase(order) && !"DESC".equalsIgnoreCase(order)) return null;
		String column = sortBy.trim();
		if(!SORT_COLUMN_PATTERN.matcher(column).matches()) return null;
		return column + " " + order;
	}
    
	/**
	 * Builds the shared where fragment and its parameters. The map holds the fragment under
	 * "query" as a StringBuffer and the values under "params" as a List in placeholder order, and
	 * callers append to both. Clauses reference um, urm and, when teams are given, utm, so the
	 * caller must join those aliases. A clause is joined to the previous one with AND only when
	 * something came before it.
	 */
	private Map buildFilterWhereClause(UserFilter filter) {
		List params = new ArrayList();
		StringBuffer query = new StringBuffer();
		
		long[] userIds = filter.getUserIds();
		long[] des = filter.getDesignations();
		String[] usernames = filter.getUsernames();
		long[] managers = filter.getManagers();
		long[] teams = filter.getTeams();
		long[] statusIds = filter.getStatus();
		String role = filter.getRole();
		Boolean isLimitedRollOut = Boolean.parseBoolean(settingsService.get("IS_LIMITED_ROLLOUT"));
		
        // The search term is matched as a substring, ignoring case, against username, Jira
        // username and full name, with one parameter for each LIKE.
        if (StringUtils.isNotBlank(filter.getSearchBy())) {
        	String userNameColumn = DaoHelper.quote("USERNAME",ao);
            String fullNameColumn = DaoHelper.quote("FULL_NAME",ao);
            String jiraUserNameColumn = DaoHelper.quote("JIRA_USERNAME",ao);
        	query.append("(LOWER(" + userNameColumn + ") LIKE LOWER(?) OR LOWER(" + jiraUserNameColumn + ") LIKE LOWER(?) OR LOWER(" + fullNameColumn + ") LIKE LOWER(?))");
        	params.add("%" + filter.getSearchBy()+"%");
        	params.add("%" + filter.getSearchBy()+"%");
    		params.add("%" + filter.getSearchBy()+"%");
        }
        
    	// Each id list becomes an IN clause with one placeholder per element. Example:
    	// designations {2,5} append um.DESIGNATION_ID IN (?,?) and add 2 and 5.
    	if(des != null && des.length > 0){
    		if(StringUtils.isNotBlank(query.toString())){
    			query.append(" AND ");
    		}
    		query.append(" um.DESIGNATION_ID IN (");
    		for (int i=0;i<des.length;i++) {
    			query.append("?");
    			params.add(des[i]);
    			if(i < des.length-1){
    				query.append(",");
    			}
    		}
    		query.append(")");
    	}
    	if(userIds != null && userIds.length > 0){
    		if(StringUtils.isNotBlank(query.toString())){
    			query.append(" AND ");
    		}
    		query.append(" um.ID IN (");
    		for (int i=0;i<userIds.length;i++) {
    			query.append("?");
    			params.add(userIds[i]);
    			if(i < userIds.length-1){
    				query.append(",");
    			}
    		}
    		query.append(")");
    	}
    	if(usernames != null && usernames.length > 0){
    		if(StringUtils.isNotBlank(query.toString())){
    			query.append(" AND ");
    		}
    		query.append(" um.USERNAME IN (");
    		for (int i=0;i<usernames.length;i++) {
    			query.append("?");
    			params.add(usernames[i]);
    			if(i < usernames.length-1){
    				query.append(",");
    			}
    		}
    		query.append(")");
    	}
    	if(managers != null && managers.length > 0){
    		if(StringUtils.isNotBlank(query.toString())){
    			query.append(" AND ");
    		}
    		query.append(" um.MANAGER_ID IN (");
    		for (int i=0;i<managers.length;i++) {
    			query.append("?");
    			params.add(managers[i]);
    			if(i < managers.length-1){
    				query.append(",");
    			}
    		}
    		query.append(")");
    	}
    	// NO_ACCESS users are hidden in two cases: when the filter asks for the rollout check and
    	// limited rollout is on, or when the caller lacks the edit-any-user permission. This needs
    	// the NO_ACCESS role row to exist.
    	if((filter.isCheckLimitedRollout() && isLimitedRollOut)
    			|| !filter.isHasEditAnyUserPermission()){
    		if(StringUtils.isNotBlank(query.toString())){
    			query.append(" AND ");
    		}
    		Role dbRole = roleDao.getRoleByName("NO_ACCESS");
    		query.append(" urm.ROLE_ID != ?");
        	params.add(dbRole.getId());
    	}
    	if(filter.isGetActiveUsersOnly()){
    		if(StringUtils.isNotBlank(query.toString())){
    			query.append(" AND ");
    		}
    		query.append(" um.STATUS = ? ");
    		params.add(User.ACTIVE);
    	}
    	if(teams != null && teams.length > 0){
    		if(StringUtils.isNotBlank(query.toString())){
    			query.append(" AND ");
    		}
    		query.append(" utm.TEAM_ID IN (");
    		for (int i=0;i<teams.length;i++) {
    			query.append("?");
    			params.add(teams[i]);
    			if(i < teams.length-1){
    				query.append(",");
    			}
    		}
    		query.append(")");
    	}
    	// Status ids 0, 1 and 2 map to ACTIVE, INACTIVE and DELETED, and other values are ignored.
    	// Asking for all three, or for none of these values, adds no status clause.
    	if(statusIds != null && statusIds.length > 0){
    		boolean isActive = false,isInactive = false,isDeleted = false;
    		for(int i=0;i<statusIds.length;i++){
    			if((int)statusIds[i] == 0){
    				isActive = true;
    			}else if((int)statusIds[i] == 1){
    				isInactive = true;
    			}else if((int)statusIds[i] == 2){
    				isDeleted = true;
    			}
    		}
    		// Example: {0, 2} sets isActive and isDeleted and appends um.STATUS IN (?, ?) with
    		// ACTIVE and DELETED. {1} alone appends um.STATUS = ? with INACTIVE.
    		if(!(isActive && isInactive && isDeleted)){
    			if (isInactive && isDeleted) {
    				if(StringUtils.isNotBlank(query.toString())){
        				query.append(" AND ");
        			}
    				query.append(" um.STATUS IN (?, ?) ");
    				params.add(User.INACTIVE);
    				params.add(User.DELETED);
    			} else if (isActive && isDeleted) {
    				if(StringUtils.isNotBlank(query.toString())){
        				query.append(" AND ");
        			}
    				query.append(" um.STATUS IN (?, ?) ");
    				params.add(User.ACTIVE);
    				params.add(User.DELETED);
    			} else if (isActive && isInactive) {
    				if(StringUtils.isNotBlank(query.toString())){
        				query.append(" AND ");
        			}
    				query.append(" um.STATUS IN (?, ?) ");
    				params.add(User.ACTIVE);
    				params.add(User.INACTIVE);
    			} else if (isDeleted) {
    				if(StringUtils.isNotBlank(query.toString())){
        				query.append(" AND ");
        			}
    				query.append(" um.STATUS = ? ");
    				params.add(User.DELETED);
    			} else if (isInactive) {
    				if(StringUtils.isNotBlank(query.toString())){
        				query.append(" AND ");
        			}
    				query.append(" um.STATUS = ? ");
    				params.add(User.INACTIVE);
    			} else if (isActive) {
    				if(StringUtils.isNotBlank(query.toString())){
        				query.append(" AND ");
        			}
    				query.append(" um.STATUS = ? ");
    				params.add(User.ACTIVE);
    			}
    		}
    	}
    	// A role name limits the results to users with a role row for that role's id; the name is
    	// resolved through roleDao first.
    	if(StringUtils.isNotBlank(role)){
    		if(StringUtils.isNotBlank(query.toString())){
    			query.append(" AND ");
    		}
    		Role dbRole = roleDao.getRoleByName(role);
    		query.append(" urm.ROLE_ID = ? ");
    		params.add(dbRole.getId());
    	}
    	
    	Map result = new HashMap();
    	result.put("query", query);
    	result.put("params", params);
    	
    	return result;
	}

	/**
	 * Returns one page of filtered users with the total count, turned into User objects by
	 * transformUserEntityCollection. The findUsers overload below does the same with
	 * transformUserCollection.
	 */
	@Override
	public UpraiseSearchResults<User> findUsersWithManager(Long companyId, UserFilter filter) {
		UpraiseSearchResults<UserMapping> users = findFilteredUsers(companyId, filter);
		List results = transformUserEntityCollection(users.getResults());
		return new UpraiseSearchResults<User>(filter.getPage(), filter.getPageSize(), users.getTotalRows(), results);
	}
	
	@Override
	public UpraiseSearchResults<User> findUsers(Long companyId, UserFilter filter) {
		UpraiseSearchResults<UserMapping> users = findFilteredUsers(companyId, filter);
		List results = transformUserCollection(users.getResults());
		return new UpraiseSearchResults<User>(filter.getPage(), filter.getPageSize(), users.getTotalRows(), results);
	}
	
	/**
	 * True when another non-deleted row has this username; the row with id userId is excluded so a
	 * user does not collide with itself. When MODEL_VERSION is above 79, deletion is read from
	 * STATUS; otherwise it is read from the IS_DELETED flag. A missing or non-numeric setting
	 * parses as 0 and takes the flag branch.
	 */
	private boolean isUserExists(Long userId,String userName) {
		String userNameColumn = DaoHelper.quote("USERNAME",ao);
		Integer modelVersion = NumberUtils.toInt(settingsService.get("MODEL_VERSION"),0);
		int count = 0;
		if(modelVersion > 79)
			count = ao.count(UserMapping.class,Query.select().where(userNameColumn + " = ? AND ID != ? AND STATUS != ?",new Object[] {userName,userId.intValue(),User.DELETED}));
		else
			count = ao.count(UserMapping.class,Query.select().where(userNameColumn + " = ? AND ID != ? AND IS_DELETED = ?",new Object[] {userName,userId.intValue(),false}));
        return count > 0;
	}
	
	/**
	 * Grants or removes the HR role. The current role is NO_ACCESS when the row cannot access.
	 * Otherwise it is the name of the first role row, taken through its role or from its own NAME
	 * column when it has no linked role, or USER when there are no role rows. Only the first role
	 * row is consulted, and nothing is written unless the requested HR state differs from it.
	 */
	@Override
	public void updateHRRole(Long userId, Boolean hrRole, String modifiedBy) {
		UserMapping mapping = ao.get(UserMapping.class,userId.intValue());
		String currentRole = "NO_ACCESS";
		if(mapping.getCanAccess()){
			if(mapping.getRoles() != null && mapping.getRoles().length > 0){
				currentRole = mapping.getRoles()[0].getRole() != null ? mapping.getRoles()[0].getRole().getName() : mapping.getRoles()[0].getName();
			}else{
				currentRole = "USER";
			}
		}
		if((hrRole && !currentRole.equals(Role.ROLE_HR)) ||
				(!hrRole && currentRole.equals(Role.ROLE_HR))){
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        Timestamp current = new Timestamp(cal.getTimeInMillis());
	        mapping.setModified(current);
	        mapping.setModifiedBy(modifiedBy);
	        // Granting replaces every role row with a single HR row and turns access on. The row
	        // is linked by role id when an HR role exists and by name otherwise.
	        if(hrRole){
		        	ao.delete(mapping.getRoles());
		        	Role dbHrRole = roleDao.getRoleByName(Role.ROLE_HR);
		        	if(dbHrRole != null){
		        		 ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("ROLE_ID", dbHrRole.getId()),new DBParam("USER_ID", mapping.getID())});
		        	}else{
		        		ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("NAME", Role.ROLE_HR),new DBParam("USER_ID", mapping.getID())});
		        	}
		            mapping.setCanAccess(true);
			        mapping.save();
	        }else{
		        // Removing deletes only the first HR role row and leaves the rest. If HR was the
		        // only row, the user ends up with no role row.
		        if (mapping.getRoles() != null && mapping.getRoles().length > 0)
		        {
		        	UserRoleMapping hr = null;
		        	if (mapping.getRoles() != null && mapping.getRoles().length > 0){
			            for (UserRoleMapping ur : mapping.getRoles()) {
			            	if(ur.getRole().getName().equals(Role.ROLE_HR)){
			            		hr = ur;
			            		break;
			            	}
			            }
		        	}
		            if(hr != null){
		                ao.delete(hr);
		            	mapping.save();
		            }
		        }
	        }
	        // The cache entry is removed only when something changed. This method writes no
	        // history record.
	        try{
	        	cache.remove(mapping.getUsername());
	        }
	    	catch(Exception e){	}
		}
	}
	
	/**
	 * Direct reports only, of any status.
	 */
	@Override
	public List<User> findAllReporters(User user) {
		final UserMapping[] lst = ao.find(UserMapping.class,Query.select().where("MANAGER_ID = ?", new Object[] { user.getId() }));
		return transformUserCollection(newArrayList(lst));
	}
	
	/**
	 * Collects the distinct managers of active users; the manager's own status is not checked. A
	 * HashSet of mapping objects removes repeats, so the result order is unspecified. companyId is
	 * not used.
	 */
	@Override
	public List<User> getAllManagers(Long companyId) {
		Set<UserMapping> mappingSet = new HashSet<UserMapping>();
		List<UserMapping> mappingList = new ArrayList<UserMapping>();
		final UserMapping[] lst = ao.find(UserMapping.class,Query.select().where(" STATUS = ? AND MANAGER_ID > ?",new Object[] {User.ACTIVE, 0}));
		for (UserMapping u : lst) {
			if(u.getManager() != null)
				mappingSet.add(u.getManager());
		}
		mappingList.addAll(mappingSet);
		return transformUserCollection(mappingList);
	}

	/**
	 * Writes only when the flag actually changes, then drops the cache entry; no history record is
	 * written.
	 */
	@Override
	public void updateUpraiseAccess(Long userId, boolean canAccess, String modifiedBy) {
		UserMapping mapping = ao.get(UserMapping.class,userId.intValue());
		if(canAccess != mapping.getCanAccess()){
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Timestamp current = new Timestamp(cal.getTimeInMillis());
			mapping.setModified(current);
			mapping.setModifiedBy(modifiedBy);
			mapping.setCanAccess(canAccess);
			mapping.save();
			try{
	        	cache.remove(mapping.getUsername());
	        }
	    	catch(Exception e){	}
		}
	}
	
	/**
	 * True when at least one direct report has a role other than NO_ACCESS. The report's status is
	 * not considered, and a report with no role row does not match the joins.
	 */
	@Override
	public boolean isManager(Long userId) {
		final int count = ao.count(UserMapping.class,
					Query.select()
					.alias(UserMapping.class, "um")
	                .join(UserRoleMapping.class, "um.ID = urm.USER_ID")
	                .alias(UserRoleMapping.class, "urm")
	                .join(RoleMapping.class, "urm.ROLE_ID = rm.ID")
	                .alias(RoleMapping.class, "rm")
                    .where("um.MANAGER_ID = ? AND rm.NAME != ? ", new Object[] { 
                            userId, "NO_ACCESS" }));
		if(count > 0) return true;
		else return false;
	}

	/**
	 * Selects users by the NAME column of their user-role row rather than by role id. It sets
	 * CAN_ACCESS on each and removes its cache entry; no history is written.
	 */
	@Override
	public void setUpraiseAccessForHRAdmins() {
		Query joinQuery = null;
		joinQuery = Query.select().join(UserRoleMapping.class,"um.ID = urm.USER_ID")
				.alias(UserMapping.class, "um")
		        .alias(UserRoleMapping.class, "urm")
				.where("urm.NAME = ?",new Object[]{Role.ROLE_HR})
				.distinct();
		final UserMapping[] adminUsers = ao.find(UserMapping.class, joinQuery);
		if(adminUsers != null && adminUsers.length > 0){
			for(UserMapping user : adminUsers){
				user.setCanAccess(true);
				user.save();
				try{
		        	cache.remove(user.getUsername());
		        }
		    	catch(Exception e){	}
			}
		}
	}
	
	/**
	 * Applies group-based access to every user, but only when UPRAISE_ACCESS is 3. A user who
	 * fails the group check has all role rows replaced by one NO_ACCESS row and gets a history
	 * record. Users who pass are left unchanged. The group settings are read once before the loop,
	 * and the whole cache is cleared at the end.
	 */
	@Override
	public void updateUsersGroupAccess(){
		String upraiseAccessStr = settingsService.get("UPRAISE_ACCESS");
		int upraiseAccess = NumberUtils.toInt(upraiseAccessStr,0);
		if(upraiseAccess == 3){
			Role dbRole = roleDao.getRoleByName("NO_ACCESS");
			UserMapping[] allUsers = ao.find(UserMapping.class);
			if(allUsers != null && allUsers.length > 0){
				String upraiseGroupAccessDefaultStr = settingsService.get("GROUP_ACCESS_DEFAULT");
				String upraiseGroupAccessExceptions = settingsService.get("GROUP_ACCESS_EXCEPTIONS");
				String[] exceptionGroupNames = StringUtils.isNotBlank(upraiseGroupAccessExceptions) ? upraiseGroupAccessExceptions.split(",") : new String[]{};
				int upraiseGroupAccessDefault = NumberUtils.toInt(upraiseGroupAccessDefaultStr, 1);
				for(UserMapping user : allUsers){
					User oldUser = transformUser(user,false);
					boolean canAccess = checkGroupAccess(user.getJiraUsername(), upraiseGroupAccessDefault, exceptionGroupNames);
					if(!canAccess){
						ao.delete(user.getRoles());
						ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("ROLE_ID", dbRole.getId()),new DBParam("USER_ID", user.getID())});
						User u = transformUser(user,false);
						boolean isRoleChanged = isRoleChanged(u,oldUser);
						userHistoryDAO.createNewUserHistory(u, oldUser, false, isRoleChanged, false, getLoggedInUser());
					}
				}
				try{
		        	cache.removeAll();
		        }
		    	catch(Exception e){	}
			}
		}
	}
	
	/**
	 * Reports whether the role names differ. A null list on either side, or lists of different
	 * sizes, count as changed; otherwise every old name must appear among the new names. Example:
	 * old [USER] and new [HR] give true; old [USER, HR] and new [HR, USER] give false.
	 */
	private boolean isRoleChanged(User user, User oldUser) {
		List<UserRole> newRoles = user.getRoles();
        List<UserRole> oldRoles = oldUser.getRoles();
        boolean isRoleChanged = false;
        if(oldRoles != null && newRoles != null){
        	if(oldRoles.size() == newRoles.size()){
        		boolean isExists = false;
        		for (UserRole oldR : oldRoles) {
        			isExists = false;
        			for (UserRole newR : newRoles) {
        				if(oldR.getRole().getName().equals(newR.getRole().getName())){
        					isExists = true;
        					break;
        				}
        			}
        			if(!isExists){
        				return true;
        			}
        		}
        	}else{
        		return true;
        	}
        }else{
        	return true;
        }
        return isRoleChanged;
	}
	
	/**
	 * Runs only when group-based access is on. Each row with this Jira username gets the single
	 * role USER or NO_ACCESS, replacing any other role rows, admin ones included. Each row also
	 * gets a history record, and its cache entry is removed.
	 */
	@Override
	public void checkAndUpdateGroupAccess(String jiraUsername) {
		Boolean canAccess = checkGroupAccess(jiraUsername);
		if(canAccess != null){
			Role dbRole = roleDao.getRoleByName(canAccess ? "USER" : "NO_ACCESS");
			final UserMapping[] mappings = ao.find(UserMapping.class, Query.select().where("JIRA_USERNAME = ?", new Object[] { jiraUsername }));
			if(mappings != null && mappings.length > 0){
				for(UserMapping u : mappings){
					User oldUser = transformUser(u,false);
					if(u.getRoles() != null && u.getRoles().length > 0){
						ao.delete(u.getRoles());
					}
					ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("ROLE_ID", dbRole.getId()),new DBParam("USER_ID", u.getID())});
					// The row is fetched again after its role rows changed, so the new User shows
					// the new role.
					UserMapping newMapping = ao.get(UserMapping.class,u.getID());
					User newUser = transformUser(newMapping,false);
					boolean isRoleChanged = isRoleChanged(newUser,oldUser);
					userHistoryDAO.createNewUserHistory(newUser, oldUser, false, isRoleChanged, false, getLoggedInUser());
					try{
			        	cache.remove(u.getUsername());
			        }
			    	catch(Exception e){	}
				}
			}
		}
	}
	
	/**
	 * Returns null unless UPRAISE_ACCESS is 3; a missing or non-numeric value parses as 0. In mode
	 * 3 the group default falls back to 1 when missing. The exception groups are the
	 * comma-separated names, not trimmed.
	 */
	@Override
	public Boolean checkGroupAccess(String jiraUsername) {
		Boolean canAccess = null;
		String upraiseAccessStr = settingsService.get("UPRAISE_ACCESS");
		int upraiseAccess = NumberUtils.toInt(upraiseAccessStr,0);
		if(upraiseAccess == 3){
			String upraiseGroupAccessDefaultStr = settingsService.get("GROUP_ACCESS_DEFAULT");
			String upraiseGroupAccessExceptions = settingsService.get("GROUP_ACCESS_EXCEPTIONS");
			String[] exceptionGroupNames = StringUtils.isNotBlank(upraiseGroupAccessExceptions) ? upraiseGroupAccessExceptions.split(",") : new String[]{};
			int upraiseGroupAccessDefault = NumberUtils.toInt(upraiseGroupAccessDefaultStr, 1);
			canAccess = checkGroupAccess(jiraUsername,upraiseGroupAccessDefault,exceptionGroupNames);
		}
		return canAccess;
	}
	
	/**
	 * Default 1 grants access to everyone except members of an exception group. Default 2 grants
	 * it only to members of an exception group. Any other default gives false. Group names are
	 * looked up only when there are exception groups. Example: default 1 with exceptions
	 * {"contractors"} denies a user in contractors and grants one who is not.
	 */
	private boolean checkGroupAccess(String jiraUsername,int upraiseGroupAccessDefault,String[] exceptionGroupNames){
		boolean canAccess = false;
		if(upraiseGroupAccessDefault == 1 && exceptionGroupNames.length == 0){
			canAccess = true;
		}else if(upraiseGroupAccessDefault == 1){
			Collection<String> userGroups = userUtil.getGroupNamesForUser(jiraUsername);
			boolean groupExists = false;
			for(String groupName : exceptionGroupNames){
				groupExists = userGroups.contains(groupName);
				if(groupExists) break;
			}
			canAccess = !groupExists;
		}else if(upraiseGroupAccessDefault == 2 && exceptionGroupNames.length == 0){
			canAccess = false;
		}else if(upraiseGroupAccessDefault == 2){
			Collection<String> userGroups = userUtil.getGroupNamesForUser(jiraUsername);
			boolean groupExists = false;
			for(String groupName : exceptionGroupNames){
				groupExists = userGroups.contains(groupName);
				if(groupExists) break;
			}
			canAccess = groupExists;
		}
		return canAccess;
	}

	/**
	 * For every user whose first role row is NO_ACCESS, the roles are replaced with a single USER
	 * row and a history record is written. Users with no role rows, or whose first row is another
	 * role, are untouched. When there are any users, the cache is cleared once after the loop.
	 */
	@Override
	public void giveUpraiseAccessToAll() {
		UserMapping[] allUsers = ao.find(UserMapping.class);
		Role dbRole = roleDao.getRoleByName("USER");
	    if(allUsers != null && allUsers.length > 0){
	        for(UserMapping user : allUsers){
	            if(user.getRoles() != null && user.getRoles().length > 0 && "NO_ACCESS".equals(user.getRoles()[0].getRole().getName())){
	                User oldUser = transformUser(user,false);
	                ao.delete(user.getRoles());
	                ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("ROLE_ID", dbRole.getId()),new DBParam("USER_ID", user.getID())});
	                UserMapping newMapping = ao.get(UserMapping.class,user.getID());
			        User newUser = transformUser(newMapping,false);
			        boolean isRoleChanged = isRoleChanged(newUser,oldUser);
			        userHistoryDAO.createNewUserHistory(newUser, oldUser, false, isRoleChanged, false, getLoggedInUser());
	            }
	        }
	        try{
		        cache.removeAll();
		    }
		    catch(Exception e){	}
	    }
	}
	
	/**
	 * Gives the single NO_ACCESS role to every user who holds neither HR nor SUPER_ADMIN,
	 * including users with no role rows at all, and writes a history record for each. The cache is
	 * cleared once after the loop.
	 */
	public void removeUpRaiseAccessFromAll() {
		UserMapping[] allUsers = ao.find(UserMapping.class);
		Role dbRole = roleDao.getRoleByName("NO_ACCESS");
	    if(allUsers != null && allUsers.length > 0){
	        for(UserMapping user : allUsers){
	        	boolean giveAccess = false;
	            if(user.getRoles() != null && user.getRoles().length > 0)
	            {
	            	for(UserRoleMapping role : user.getRoles()){
	            		if(Role.ROLE_HR.equals(role.getRole().getName()) || "SUPER_ADMIN".equals(role.getRole().getName())){
	            			giveAccess = true;
	            			break;
	            		}
	            	}
	            }
	            if(!giveAccess){
	                User oldUser = transformUser(user,false);
	                ao.delete(user.getRoles());
	                ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("ROLE_ID", dbRole.getId()),new DBParam("USER_ID", user.getID())});
	                UserMapping newMapping = ao.get(UserMapping.class,user.getID());
			        User newUser = transformUser(newMapping,false);
			        boolean isRoleChanged = isRoleChanged(newUser,oldUser);
			        userHistoryDAO.createNewUserHistory(newUser, oldUser, false, isRoleChanged, false, getLoggedInUser());
	            }
	        }
	        try{
		        cache.removeAll();
		    }
		    catch(Exception e){	}
	    }
	}

	/**
	 * Counts one user's activity over roughly the last week. The counts are: feedback written for
	 * others, feedback received from others, feedback addressed to the user with SHARED_WITH 2,
	 * feedback requests created, owned objectives in status 0 or 1, and owned objectives in status
	 * 1. Feedback is matched by user id; requests and objectives are matched by user key.
	 */
	@Override
	public UserWeeklySummary getUserWeeklySummary(Long userId, String userKey) {
		UserWeeklySummary userWeeklySummary = new UserWeeklySummary();
		String ownerColumn = DaoHelper.quote("OWNER", ao);
		// The window starts at hour 0 seven days ago but keeps the current minutes and seconds,
		// and it ends today at 23:59:59 with the current milliseconds. Example: at 14:25:10 the
		// range runs from 00:25:10 seven days ago to 23:59:59 today.
		DateTime frm = new DateTime().minusDays(7);
		frm = frm.withHourOfDay(0);
		DateTime to = new DateTime();
		to = to.withHourOfDay(23);
		to = to.withMinuteOfHour(59);
		to = to.withSecondOfMinute(59);
		// Given excludes rows with SHARED_WITH 2 and feedback addressed to oneself. Received
		// excludes feedback the user wrote. The notes count below takes the received rows that
		// have SHARED_WITH 2.
		int feedbackGiven = ao.count(FeedbackMapping.class,
				Query.select().where("FEEDBACK_CREATOR_ID = ? AND SHARED_WITH != ? AND FEEDBACK_RECEIVER_ID != ? AND CREATED BETWEEN ? AND ?", 
						new Object[] { userId, Integer.valueOf(2), userId, frm.toDate(), to.toDate() }));
		int feedbackReceived = ao.count(FeedbackMapping.class,
						Query.select().where("FEEDBACK_RECEIVER_ID = ? AND FEEDBACK_CREATOR_ID != ? AND CREATED BETWEEN ? AND ?", 
								new Object[] { userId, userId, frm.toDate(), to.toDate() }));
		
		int notes = ao.count(FeedbackMapping.class,
						Query.select().where("FEEDBACK_RECEIVER_ID = ? AND SHARED_WITH = ? AND CREATED BETWEEN ? AND ? ", 
								new Object[] { userId, Integer.valueOf(2), frm.toDate(), to.toDate() }));
		
		int feedbackRequested = ao.count(FeedbackRequestMapping.class,
				Query.select().where("CREATOR = ? AND CREATED BETWEEN ? AND ? ", new Object[] { userKey, frm.toDate(), to.toDate()}));
		
		// IS_DELETED is compared with the literal text false, concatenated into the SQL. The owner
		// is matched without regard to case through the quoted OWNER column.
		int objectiveOwned = ao.count(ObjectiveMapping.class, Query.select().where("LOWER("+ownerColumn+") = LOWER(?) AND IS_DELETED = "+false+" AND STATUS IN(?, ?) AND CREATED BETWEEN ? AND ? ", 
				new Object[] { userKey, Integer.valueOf(0), Integer.valueOf(1), frm.toDate(), to.toDate() }));
		
		int objectiveProgressed = ao.count(ObjectiveMapping.class, Query.select().where("LOWER("+ownerColumn+") = LOWER(?) AND IS_DELETED = "+false+" AND STATUS = ? AND CREATED BETWEEN ? AND ? ", 
				new Object[] { userKey, Integer.valueOf(1), frm.toDate(), to.toDate() }));
		
		userWeeklySummary.setFeedbackGivenCount(feedbackGiven);
		userWeeklySummary.setFeedbackReceivedCount(feedbackReceived);
		userWeeklySummary.setFeedbackNotesCount(notes);
		userWeeklySummary.setFeedbackRequestedCount(feedbackRequested);
		userWeeklySummary.setObjectiveOwnedCount(objectiveOwned);
		userWeeklySummary.setObjectiveInProgressCount(objectiveProgressed);
		return userWeeklySummary;
	}
	
	/**
	 * When the requested state differs from User.isUserIsActive on the stored status, sets the
	 * status to ACTIVE or INACTIVE, then writes history and clears the cache entry. When a write
	 * happens, any other stored status, such as DELETED, is replaced by one of these two.
	 */
	public void updateIsActiveFlag(Long userId,boolean isActive, String modifiedBy)
	{
		UserMapping old = ao.get(UserMapping.class,userId.intValue());
		User oldUser = transformUser(old,false);
		if(isActive != User.isUserIsActive(old.getStatus())){
			UserMapping mapping = ao.get(UserMapping.class,userId.intValue());
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Timestamp current = new Timestamp(cal.getTimeInMillis());
			mapping.setModified(current);
			mapping.setModifiedBy(modifiedBy);
			mapping.setStatus(isActive ? User.ACTIVE : User.INACTIVE);
			mapping.save();
			
			User u = transformUser(mapping, false);
	        userHistoryDAO.createNewUserHistory(u, oldUser, false, false, false, getLoggedInUser());
			
			try{
	        	cache.remove(mapping.getUsername());
	        }
	    	catch(Exception e){	}
		}
    }
	
	/**
	 * Objects.equals makes the comparison null-safe on both sides. The cache entry is removed by
	 * username, which is the cache key, not by Jira username.
	 */
	@Override
	public void updateJiraUsername(Long userId, String jiraUsername) {
		UserMapping oldUser = ao.get(UserMapping.class, userId.intValue());
		if(!Objects.equals(oldUser.getJiraUsername(), jiraUsername)){
			UserMapping mapping = ao.get(UserMapping.class, userId.intValue());
			mapping.setJiraUsername(jiraUsername);
			mapping.save();
			try{
	        	cache.remove(mapping.getUsername());
	        }
	    	catch(Exception e){	}
		}
	}
	
	/**
	 * Copies details from Jira onto the row without checking for a change: status, full name and
	 * Jira username are written every time. In group-access mode, a user who fails the group check
	 * has their roles replaced by NO_ACCESS; passing the check leaves the roles as they are. Each
	 * of the user's Jira groups is then passed to teamDAO.addUserToGroup, and a history record is
	 * written.
	 */
	public User updateJIRAUserDetails(Long userId,String fullName,String userName, boolean active, String modifiedBy)
    {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        UserMapping mapping = ao.get(UserMapping.class,userId.intValue());
        User oldUser = transformUser(mapping,false);
        mapping.setModified(current);
        mapping.setModifiedBy(modifiedBy);
        mapping.setStatus(active ? User.ACTIVE : User.INACTIVE);
        mapping.setFullName(fullName);
        mapping.setJiraUsername(userName);
        Boolean groupAccess = checkGroupAccess(userName);
        if(groupAccess != null){
        	if(!groupAccess){
        		Role dbRole = roleDao.getRoleByName("NO_ACCESS");
        		if(mapping.getRoles() != null && mapping.getRoles().length > 0){
            		ao.delete(mapping.getRoles());
        		}
        		ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("ROLE_ID", dbRole.getId()),new DBParam("USER_ID", mapping.getID())});
        	}
        	try{
	        	cache.remove(mapping.getUsername());
	        }
	    	catch(Exception e){	}
        }
        mapping.save();
        Collection<String> groups = userUtil.getGroupNamesForUser(userName);
		if(groups != null){
	         	for(String jiraGroup : groups){
	         		teamDAO.addUserToGroup(userId,jiraGroup);
	        }
		}
		
		// The role-changed flag is set whenever group-access mode is on, even when the check
		// passed and no role row was touched.
		boolean isRoleChanged = groupAccess != null;
		User u = transformUser(mapping,false);
        userHistoryDAO.createNewUserHistory(u, oldUser, false, isRoleChanged, false, getLoggedInUser());
		
		try{
        	cache.remove(mapping.getUsername());
        }
    	catch(Exception e){	}
		return transformUser(mapping,false);
    }
	
	/**
	 * Marks or unmarks a user as deleted, and does nothing when the requested state already
	 * matches. Deleting sets status DELETED; for false, only the modified fields are saved and the
	 * status is left unchanged. After the history record and cache removal, a deletion also clears
	 * the links to the user.
	 */
	public void updateIsDeletedFlag(Long userId,boolean isDeleted, String modifiedBy) {
        UserMapping oldUserMapping = ao.get(UserMapping.class,userId.intValue());
        User oldUser = transformUser(oldUserMapping,false);
        if(isDeleted != User.isUserDeleted(oldUserMapping.getStatus())){
	        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        Timestamp current = new Timestamp(cal.getTimeInMillis());
	        UserMapping mapping = ao.get(UserMapping.class,userId.intValue());
	        mapping.setModified(current);
	        mapping.setModifiedBy(modifiedBy);
	        if(isDeleted){
	        	mapping.setStatus(User.DELETED);
	        }
	        log.debug("Updated IsDeleted="+isDeleted+" and IsActive="+User.isUserIsActive(mapping.getStatus())+" from updateIsDeletedFlag.");
	        mapping.save();
	        User u = transformUser(mapping, false);
	        userHistoryDAO.createNewUserHistory(u, oldUser, false, false, false, getLoggedInUser());
	        
	        try{
	        	cache.remove(mapping.getUsername());
	        }
	    	catch(Exception e){	}
	        
	        if(isDeleted){
	        	//Clean up the user's related data.
	        	deleteUserDataAfterDeletionFromJIRA(userId);
	        }
        }
    }
	
	/**
	 * Removes the user's notification preferences and team memberships. Clears the team-lead link
	 * on teams the user leads and the manager link on direct reports, dropping the reports' cache
	 * entries. Finally clears the user's own designation. Role rows and history rows are not
	 * touched here.
	 */
	private void deleteUserDataAfterDeletionFromJIRA(Long userId){
		EmailNotificationsMapping[] notifications = ao.find(EmailNotificationsMapping.class, "USER_ID = ?", new Object[]{userId});
		ao.delete(notifications);
		UserTeamMapping[] userTeam = ao.find(UserTeamMapping.class, "USER_ID = ?", new Object[]{userId});
		ao.delete(userTeam);
		TeamMapping[] teams = ao.find(TeamMapping.class, "TEAM_LEAD_ID = ?", new Object[]{userId});
		if(teams != null){
			for(TeamMapping teamMapping : teams){
				teamMapping.setTeamLead(null);
				teamMapping.save();
			}
		}
		UserMapping[] managerOfUsers = ao.find(UserMapping.class, "MANAGER_ID = ?", new Object[]{userId});
		if(managerOfUsers != null){
			for(UserMapping userMapping : managerOfUsers){
				userMapping.setManager(null);
				userMapping.save();
				try{
		        	cache.remove(userMapping.getUsername());
		        }
		    	catch(Exception e){	}
			}
		}
		UserMapping user = ao.get(UserMapping.class, userId.intValue());
		if(user != null){
			user.setDesignation(null);
			user.save();
		}
	}
	
	/**
	 * Compares with equals on the stored name, so a null stored full name throws
	 * NullPointerException. Writes and clears the cache only when the name changes.
	 */
	public void updateFullName(Long userId,String fullName)
    {
    	UserMapping oldUser = ao.get(UserMapping.class,userId.intValue());
    	if(!oldUser.getFullName().equals(fullName)){
    		UserMapping mapping = ao.get(UserMapping.class,userId.intValue());
    		mapping.setFullName(fullName);
    		mapping.save();
    		try{
	        	cache.remove(mapping.getUsername());
	        }
	    	catch(Exception e){	}
    	}
    }
	
	/**
	 * Counts active users joined to their role rows, so a user with no role row is not counted.
	 * With limited rollout, rows with the NO_ACCESS role are excluded by name.
	 */
	public int getDashboardUsersCount(){
		Boolean isLimitedRollOut = Boolean.parseBoolean(settingsService.get("IS_LIMITED_ROLLOUT"));
		String query = "um.STATUS = ? ";
		List params = new ArrayList();
		params.add(User.ACTIVE);
		if(isLimitedRollOut){
			query += " AND rm.NAME != ?";
			params.add("NO_ACCESS");
		}
		return ao.count(UserMapping.class,
					Query.select()
					.alias(UserMapping.class, "um")
	                .join(UserRoleMapping.class, "um.ID = urm.USER_ID")
	                .alias(UserRoleMapping.class, "urm")
	                .join(RoleMapping.class, "urm.ROLE_ID = rm.ID")
	                .alias(RoleMapping.class, "rm")
                    .where(query, params.toArray()));
	}

	/**
	 * Suggests watchers. It takes active users matching the search, with the access and unit
	 * checks applied, and removes those already watching this entity and type. The watcher check
	 * runs one query per candidate. Because the filtering happens after the limit, fewer than
	 * maxResults users can come back.
	 */
	@Override
	public List<User> findWatchers(Long companyId, String query,
			int maxResults,Long entityId,int type, boolean checkUnit, Integer unitId) {
		//Find Active users only
    	List<User> users = findUsers(companyId, query, maxResults, true, true, checkUnit, unitId);
    	//Filter them by existing watchers
    	List<User> suggestedUser = new ArrayList<User>();
    	for(User user : users){
    		WatcherMapping[] watcher = ao.find(WatcherMapping.class, Query.select().where("USER_ID = ? AND ENTITY_ID = ? AND TYPE = ?", new Object[]{user.getId(),entityId,type}));
    		if(watcher.length == 0) suggestedUser.add(user);
    	}
    	//Return result.
        return suggestedUser; 
	}

	/**
	 * Turns user mentions written as [~key] and team mentions written as [-id] into HTML links.
	 * User keys are resolved through the cache to the full name, with a translated suffix for
	 * deleted or inactive users, and an unknown key is shown as the key itself. Keys and names are
	 * HTML-escaped before they go into the link. A null message becomes empty.
	 */
	@Override
	public String decryptTaggedUsersFromMessage(String messageText) {	
		
		Set<String> userKeys = new HashSet<String>();
		
		messageText = messageText != null ? messageText : "";

	    // The lazy .*? stops at the first closing bracket, so "[~ann] and [~bob]" yields ann and
	    // bob rather than one long match. The set removes repeats, and String.replace then
	    // rewrites every occurrence of each token.
	    Matcher m = Pattern.compile("\\[~(.*?)\\]").matcher(messageText);
	    while(m.find()) {
	    	userKeys.add(m.group(1));
	    }
	    String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		
		for(String key : userKeys){
			User user = findByUsername(null, key);
			String userName = key;
			if(user != null){
				userName = user.getFullName();
				if(user.isDeleted())
    				userName += "("+i18n.getText("upraise.deleted.text.large")+")";//Deleted
				else if(!user.isActive())
					userName += "("+i18n.getText("upraise.inactive.text")+")";
			}
			messageText = messageText.replace("[~"+key+"]", "<a href='" + baseUrl + "/secure/upraise/admin/URUserAction!UserProfile.jspa?name=" + escapeHtml(key) + "' target='_top' class='upraise-username'>" + escapeHtml(userName) + "</a>");
		}
		
		Set<String> teamIds = new HashSet<String>();
	    // Team tokens are searched for in the text after the user links have been inserted.
	    Matcher n = Pattern.compile("\\[-(.*?)\\]").matcher(messageText);
	    while(n.find()) {
	    	teamIds.add(n.group(1));
	    }
	    for(String key : teamIds){
	    	// NumberUtils.toLong parses a non-numeric id as 0. A team that is not found is
	    	// labelled with the raw token text, and the link uses the parsed number.
	    	long id = NumberUtils.toLong(key);
	    	TeamMapping team = ao.get(TeamMapping.class, id);
	    	String teamName = key;
			if(team != null){
				teamName = team.getName();
				if(team.getIsDeleted())
    				teamName += "("+i18n.getText("upraise.deleted.text.large")+")";
				else if(!team.getIsActive())
    				teamName += "("+i18n.getText("upraise.inactive.text")+")";
			}
			messageText = messageText.replace("[-" + key + "]", "<a href='" + baseUrl + "/secure/upraise/admin/URTeamAction!TeamProfile.jspa?ID=" + id + "' target='_top' >" + escapeHtml(teamName) + "</a>");
		}
		return messageText;
	}
	
	/**
	 * Resolves mentions the same way as decryptTaggedUsersFromMessage, but replaces each token
	 * with the plain name, with no link and no HTML escaping.
	 */
	@Override
	public String decryptTaggedUsersWithoutHtmlFromMessage(String messageText) {	
		
		Set<String> userKeys = new HashSet<String>();
		
		messageText = messageText != null ? messageText : "";

	    Matcher m = Pattern.compile("\\[~(.*?)\\]").matcher(messageText);
	    while(m.find()) {
	    	userKeys.add(m.group(1));
	    }
		
		for(String key : userKeys){
			User user = findByUsername(null, key);
			String userName = key;
			if(user != null){
				userName = user.getFullName();
				if(user.isDeleted())
    				userName += "("+i18n.getText("upraise.deleted.text.large")+")";//Deleted
				else if(!user.isActive())
					userName += "("+i18n.getText("upraise.inactive.text")+")";
			}
			messageText = messageText.replace("[~"+key+"]", userName);
		}
		
		Set<String> teamIds = new HashSet<String>();
	    Matcher n = Pattern.compile("\\[-(.*?)\\]").matcher(messageText);
	    while(n.find()) {
	    	teamIds.add(n.group(1));
	    }
	    for(String key : teamIds){
	    	long id = NumberUtils.toLong(key);
	    	TeamMapping team = ao.get(TeamMapping.class, id);
	    	String teamName = key;
			if(team != null){
				teamName = team.getName();
				if(team.getIsDeleted())
    				teamName += "("+i18n.getText("upraise.deleted.text.large")+")";
				else if(!team.getIsActive())
    				teamName += "("+i18n.getText("upraise.inactive.text")+")";
			}
			messageText = messageText.replace("[-" + key + "]", teamName);
		}
		return messageText;
	}

	/**
	 * Picks up to two random active users, other than loggedIn, whose role is not NO_ACCESS. The
	 * number of matches sets the number of two-user pages, and one page is chosen at random.
	 * Example: 7 matches give ceil(3.5) = 4 pages, a page in 0..3, and an offset of 0, 2, 4 or 6.
	 * With two or fewer matches, the first rows are returned. No ORDER BY is set, so the database
	 * decides which users form a page.
	 */
	@Override
	public List<User> getOtherUsers(String loggedIn) {
		int totalUsers = ao.count(UserMapping.class,
				Query.select()
				.alias(UserMapping.class, "um")
                .join(UserRoleMapping.class, "um.ID = urm.USER_ID")
                .alias(UserRoleMapping.class, "urm")
                .join(RoleMapping.class, "urm.ROLE_ID = rm.ID")
                .alias(RoleMapping.class, "rm")
                .where(" um.STATUS = ? AND rm.NAME != ? AND um.USERNAME not in (?)", new Object[] { 
                        User.ACTIVE, "NO_ACCESS", loggedIn }));
		Random random = new Random();
		
		int pageSize = 2;
		int pages = 0;
		if(totalUsers > pageSize){
			pages = Double.valueOf(Math.ceil(Double.valueOf(totalUsers)/Double.valueOf(pageSize))).intValue();
		}
		int page = pages > 0 ? random.nextInt(pages) : 0;
		
		Query q = Query.select()
				.alias(UserMapping.class, "um")
                .join(UserRoleMapping.class, "um.ID = urm.USER_ID")
                .alias(UserRoleMapping.class, "urm")
                .join(RoleMapping.class, "urm.ROLE_ID = rm.ID")
                .alias(RoleMapping.class, "rm")
                .where(" um.STATUS = ? AND rm.NAME != ? AND um.USERNAME not in (?)", new Object[] { 
                        User.ACTIVE, "NO_ACCESS", loggedIn });
		// Page 0 leaves the offset unset, which reads from the first row.
		if(page > 0){
			q.setOffset(page * pageSize);
		}
		q.setLimit(pageSize);
		final UserMapping[] users = ao.find(UserMapping.class, q);
		return transformUserCollection(newArrayList(users));
	}
	
	@Override
	public boolean checkManagerOfUser(Long userId, Long managerId){
		return checkManagerOfUser(userId, managerId, 1);
	}
	
	/**
	 * Walks up the manager chain recursively looking for managerId. The level counter stops the
	 * walk after 49 steps, so a loop in the chain cannot recurse without end. Example: user -> A
	 * -> B with managerId B: level 1 sees A, recurses from A at level 2, finds B and returns true.
	 * A user with no manager returns false.
	 */
	private boolean checkManagerOfUser(Long userId, Long managerId,int level) {
		if(level >= 50) return false;
		UserMapping mapping = ao.get(UserMapping.class, userId.intValue());
		if(mapping.getManager() == null) return false;
		if(mapping.getManager().getID() == managerId.intValue()) return true;
		return checkManagerOfUser(Long.valueOf(mapping.getManager().getID()), managerId,level + 1);
	}
	
	/**
	 * Searches active holders of the HR or SUPER_ADMIN role, using the same substring match on
	 * username, Jira username and full name, limited to maxResults. Both roles must exist, because
	 * their ids are read without null checks.
	 */
	@Override
	public List<User> findAdmins(String query, int maxResults) {
		List<User> suggestedUser = new ArrayList<User>();
        String userNameColumn = DaoHelper.quote("USERNAME",ao);
        String fullNameColumn = DaoHelper.quote("FULL_NAME",ao);
        String jiraUserNameColumn = DaoHelper.quote("JIRA_USERNAME",ao);
        Role hrRole = roleDao.getRoleByName(Role.ROLE_HR);
		Role superAdminRole = roleDao.getRoleByName("SUPER_ADMIN");
		Query joinQuery = Query.select()
				.join(UserRoleMapping.class,"um.ID = urm.USER_ID")
				.alias(UserMapping.class, "um")
		        .alias(UserRoleMapping.class, "urm")
		        .alias(RoleMapping.class, "rm")
		        .join(RoleMapping.class,"rm.ID = urm.ROLE_ID")
				.where("(LOWER(" + userNameColumn + ") LIKE LOWER(?) OR LOWER(" + jiraUserNameColumn + ") LIKE LOWER(?) OR LOWER(" + fullNameColumn + ") LIKE LOWER(?)) AND um.STATUS = ? AND (urm.ROLE_ID = ? OR urm.ROLE_ID = ?)",new Object[]{"%" +query + "%","%" +query + "%","%" +query + "%",User.ACTIVE,hrRole.getId(),superAdminRole.getId()}).limit(maxResults);
		final UserMapping[] mappings = ao.find(UserMapping.class, joinQuery);
		
    	suggestedUser = transformUserCollection(newArrayList(mappings));
        
    	return suggestedUser; 
	}
	
	/**
	 * Exact match on EXTERNAL_ID; the first row wins, any status is accepted, and the cache is not
	 * used.
	 */
	@Override
	public User findByExternalId(String externalId) {
		final UserMapping[] mappings = ao.find(UserMapping.class, Query.select().where("EXTERNAL_ID = ?", new Object[]{externalId}));
		if(mappings.length > 0)
			return transformUser(mappings[0],false);
		return null;
	}
	
	/**
	 * Matches the Jira username without regard to case, and the first row wins. Reads the table
	 * directly rather than the username-keyed cache.
	 */
	@Override
	public User findByJIRAUsername(Long companyId, String userName) {
		String userNameColumn = DaoHelper.quote("JIRA_USERNAME",ao);
        final UserMapping[] mappings = ao.find(UserMapping.class, Query.select().where("LOWER(" + userNameColumn + ") = LOWER(?)", new Object[]{userName}));
        if(mappings.length > 0)
        	return transformUser(mappings[0],false);
        return null;
	}
	
	@Override
	public List<User> getAllUsers(Long companyId) {
		return null;
	}
	 
	/**
     * This method returns users object report with all required count for each user
     * @param filter holds filter contents such that type of user, type of objective and counts etc.
     * @return UserSearchResult custom pojo object that contains search result
     */
	@Override
	public UserSearchResult getUserObjReport(UserFilter filter) {
		// Loads active users once, then counts objectives and key results for each with separate
		// queries. User type 1 keeps users with no objectives or no key results, type 2 keeps
		// users with any, and other types keep nobody. Object types other than 1, 2 and 3 leave
		// the list empty. Filtering and paging happen in memory.
		int allCount = 0;
		List<User> usersList = new ArrayList<User>();
		List params = new ArrayList();
		try
		{
			Query q = Query.select().where(" STATUS = ?", new Object[] { User.ACTIVE });
			final UserMapping[] users = ao.find(UserMapping.class, q);
			long userType = filter.getUserType();
			StringBuilder query = new StringBuilder();
			// For object types 1 and 2, the objective count excludes deleted objectives. Unless a
			// status of -1 is present, it also keeps only the listed statuses.
			if(filter.getObjType() == 1L
					|| filter.getObjType() == 2L)
			{
				query.append("IS_DELETED").append(" = ?");
		        params.add(Boolean.FALSE);
		        long[] statuses = filter.getObjStatus();
		        if (statuses != null)
		        {
		        	boolean isAllStatuses = false;
		        	for(int i=0;i<statuses.length;i++){
    					if(statuses[i] == -1)
    						isAllStatuses = true;
    				}
		        	if (statuses != null && statuses.length > 0 && !isAllStatuses)
			        {
			            if (query.length() != 0)
			            {
			                query.append(" AND ");
			            }
			            query.append("STATUS").append(" IN (");
			            for (int i = 0; i < statuses.length; i++)
			            {
			                query.append("?");
			                params.add(Long.valueOf(statuses[i]));
			                if (i < statuses.length - 1)
			                {
			                    query.append(",");
			                }
			            }
			            query.append(") ");
			        }
		        }
		        for (UserMapping user : users)
				{
		        	// Each user works on a copy of the shared fragment and params, so the OWNER
		        	// clause does not pile up across users.
		        	StringBuilder userQuery = new StringBuilder(query);
		        	List userParams = new ArrayList(params);
					if(userQuery.length() != 0)
			        {
			            userQuery.append(" AND ");
			        }
		            userQuery.append("OWNER").append(" = ? ");
		            userParams.add(user.getUsername());
		            q = Query.select().where(userQuery.toString(), userParams.toArray());
		            int objCount = ao.count(ObjectiveMapping.class, q);
		            int okrCount = ao.count(ObjectiveKeyResultMapping.class, Query.select().where("OWNER = ? AND IS_DELETED = ?", new Object[] { user.getUsername(), false }));
		            // Key results are counted without the status filter; only deleted ones are
		            // excluded.
		            if(userType == 1 && (objCount == 0 || okrCount == 0))
		            {
		            	User u = transformUser(user,false);
		            	u.setOkrCount(okrCount);
		            	u.setObjCount(objCount);
		            	usersList.add(u);
		            }
		            if(userType == 2 && (objCount > 0 || okrCount > 0))
		            {
		            	User u = transformUser(user,false);
		            	u.setOkrCount(okrCount);
		            	u.setObjCount(objCount);
		            	usersList.add(u);
		            }
				}
			}
			else if(filter.getObjType() == 3L)
			{
				for (UserMapping user : users)
				{
					int okrCount = ao.count(ObjectiveKeyResultMapping.class, Query.select().where("OWNER = ? AND IS_DELETED = ?", new Object[] { user.getUsername(), false }));
					if(userType == 1 && okrCount == 0)
		            {
						User u = transformUser(user,false);
		            	u.setOkrCount(okrCount);
		            	usersList.add(u);
		            }
					if(userType == 2 && okrCount > 0)
		            {
						User u = transformUser(user,false);
		            	u.setOkrCount(okrCount);
		            	usersList.add(u);
		            }
				}
			}
			int page = filter.getPage();
	        int pageSize = filter.getPageSize();
	        int startIndex, endIndex;
	        // A page size of -1 returns every match. Otherwise pages are 1-based, and the start is
	        // clamped to the list size. Example: 45 matches, page 3 and size 20 give indices 40 to
	        // 45; page 4 gives 45 to 45, an empty page.
	        if(pageSize == -1)
	        {
	            allCount = usersList.size();
	            startIndex = 0;
	            endIndex = usersList.size();
	        }
	        else
	        {
	            allCount = usersList.size();
	            startIndex = Math.min(page <= 1 ? 0 : (page-1)*pageSize, allCount);
	            endIndex = startIndex + pageSize < allCount ? (startIndex + pageSize) : allCount;
	        }
	        usersList = usersList.subList(startIndex, endIndex);
		}
		catch(Exception e){
			// Any failure yields an empty page with total 0 rather than an exception.
			log.error("Error in getUserObjReport", e);
			usersList = new ArrayList<User>();
			allCount = 0;
		}
		return new UserSearchResult(filter,filter.getPage(),filter.getPageSize(),allCount,usersList);
	}

	/**
	 * Replaces all of a user's role rows with one row for the given role, unless the current role
	 * already has that name. The current role is NO_ACCESS when the row cannot access, otherwise
	 * the first role row's name, otherwise USER. Only the modified fields and the cache entry are
	 * updated; no history record is written.
	 */
	@Override
	public void changeRole(Long userId, Role role, String modifiedBy) {
		UserMapping mapping = ao.get(UserMapping.class,userId.intValue());
		String currentRole = "NO_ACCESS";
		if(User.isCanAccess(mapping)){
			if(mapping.getRoles() != null && mapping.getRoles().length > 0){
				UserRole result = transformUserRole(mapping.getRoles()[0],false);
				currentRole = result.getRole().getName();
			}else{
				currentRole = "USER";
			}
		}
		if(!currentRole.equals(role.getName())){
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        Timestamp current = new Timestamp(cal.getTimeInMillis());
	        mapping.setModified(current);
	        mapping.setModifiedBy(modifiedBy);
	        ao.delete(mapping.getRoles());
            ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("ROLE_ID", role.getId()),new DBParam("USER_ID", mapping.getID())});
	        mapping.save();
	        try{
	        	cache.remove(mapping.getUsername());
	        }
	    	catch(Exception e){	}
		}
	}

	/**
	 * Decides whether loggedIn may give user the named role. The map holds canChange as "true" or
	 * "false", msg as translated error text or empty, and mail as a code from 0 to 4 that tells
	 * the caller which notice applies. adminCount counts HR and SUPER_ADMIN role rows of users in
	 * any status.
	 */
	@Override
	public Map<String, String> canChangeRole(User loggedIn, User user, String role){
		Boolean canChange = false;String msg = "";
		int mail = 0;
		Role dbHrRole = roleDao.getRoleByName(Role.ROLE_HR);
    	Role dbSuperAdminRole = roleDao.getRoleByName("SUPER_ADMIN");
    	int adminCount = ao.count(UserRoleMapping.class,Query.select().where("ROLE_ID = ? OR ROLE_ID = ? ", new Object[]{dbHrRole.getId(),dbSuperAdminRole.getId()}));
		// A super admin may grant HR or SUPER_ADMIN in every case. Granting SUPER_ADMIN gives mail
		// 2. Granting HR to a current super admin gives mail 4 when exactly one SUPER_ADMIN row
		// exists, and 3 otherwise. Moving a current HR or super admin to any other role is allowed
		// only while adminCount is above 0, with mail 3 for a super admin. Other users can be
		// changed without restriction.
		if(loggedIn.isSuperAdmin()){
			if(dbHrRole.getName().equals(role) || dbSuperAdminRole.getName().equals(role)){
				canChange = true;
				if(dbSuperAdminRole.getName().equals(role)){//make super admin
					mail = 2;
				}else if(Role.ROLE_HR.equals(role)){
					if(user.isSuperAdmin()){
						Query q = Query.select()
								.alias(UserRoleMapping.class, "urm")
								.alias(UserMapping.class, "um")
                                .join(UserMapping.class, "um.ID=urm.USER_ID")
                                .alias(RoleMapping.class, "rm")
                                .join(RoleMapping.class, "rm.ID=urm.ROLE_ID")
                                .where("urm.ROLE_ID = ?", new Object[]{dbSuperAdminRole.getId()});
                        int superCount = ao.count(UserRoleMapping.class,q);
                        if(superCount == 1){
                        	mail = 4;//No more super admin.
                        }else{
                        	mail = 3;
                        }
					}
				}
			}else{
				if(user.isSuperAdmin() || user.hasHRRole()){
					if(adminCount > 0){
						canChange = true;
						if(user.isSuperAdmin()){
							mail = 3;
						}
					}
					else{
						msg = i18n.getText("upraise.super.admin.error.msg");
					}
				}else canChange = true;
			}
		}else{
			// Someone who is not a super admin may touch SUPER_ADMIN, as the new role or as the
			// user's current one, only when no active super admin exists; this gives mail 1. Doing
			// this to oneself also requires the HR role.
			if(role.equals("SUPER_ADMIN") || user.isSuperAdmin()){//If role is super admin or user is super admin
				Query q = Query.select()
	                   .alias(UserRoleMapping.class, "urm")
	                   .alias(UserMapping.class, "um")
		               .join(UserMapping.class, "um.ID=urm.USER_ID")
		               .alias(RoleMapping.class, "rm")
		               .join(RoleMapping.class, "rm.ID=urm.ROLE_ID")
		               .where("urm.ROLE_ID = ? AND um.STATUS = ?", new Object[]{dbSuperAdminRole.getId(),User.ACTIVE});
	           int superCount = ao.count(UserRoleMapping.class,q);
	           //check there are no exist super admins
	           if(superCount == 0) {
	        	   if(Objects.equals(loggedIn.getId(), user.getId())){//if logged in and user are same user
	        		   if(loggedIn.hasHRRole()){//logged in user has HR role then can change role as superadmin by mail
	        			   canChange = true;
	        			   mail = 1;
	        		   } else{
	        			   msg = i18n.getText("upraise.must.super.admin.msg");
	        		   }
	        	   }else{
	        		   canChange = true;
			           mail = 1;
	        	   }
	           } else {
	        	   msg = i18n.getText("upraise.must.super.admin.msg");
	           }
			}else{
				// For other roles, users cannot change their own role. Choosing HR for oneself
				// sets an error message; any other role returns false with an empty message.
				// Changing someone else is allowed.
				if(Objects.equals(loggedIn.getId(), user.getId())){
					if(role.equals(Role.ROLE_HR)){
						msg = i18n.getText("upraise.can.not.remove.access.error.msg");
					}
				}else{
					canChange = true;
				}
			}
		}
		Map<String, String> map = new HashMap<>();
		map.put("canChange", canChange.toString());
		map.put("msg", msg);
		map.put("mail", Integer.toString(mail));
		return map;
	}

	/**
	 * Without limited rollout, every active user is returned. With it, users are joined to their
	 * role rows and those with the NO_ACCESS role are excluded, so users with no role row are left
	 * out too.
	 */
	@Override
	public List<User> findAllActiveUsers() {
		Boolean isLimitedRollOut = Boolean.parseBoolean(settingsService.get("IS_LIMITED_ROLLOUT"));
		Query q;
		if(isLimitedRollOut){
			q = Query.select()
					.alias(UserMapping.class, "um")
	                .join(UserRoleMapping.class, "um.ID = urm.USER_ID")
	                .alias(UserRoleMapping.class, "urm")
	                .join(RoleMapping.class, "urm.ROLE_ID = rm.ID")
	                .alias(RoleMapping.class, "rm")
	                .where("rm.NAME != ? AND um.STATUS = ?",new Object[]{"NO_ACCESS",User.ACTIVE});
		}else{
			q = Query.select().where("STATUS = ?",new Object[]{User.ACTIVE});
		}
		final UserMapping[] users = ao.find(UserMapping.class, q);
		return transformUserCollection(newArrayList(users));
	}

	/**
	 * Gives each user with no role row a row that names USER only in its NAME column, with no role
	 * id. setUserRoleId can later link such name-only rows to a role id. No cache entry is
	 * removed.
	 */
	@Override
	public void setDefaultUserRole() {
		Query q = Query.select()
				.alias(UserMapping.class, "um");
		UserMapping[] mappings = ao.find(UserMapping.class, q);
		for(UserMapping userMapping : mappings){
			if(userMapping.getRoles().length == 0){
				ao.create(UserRoleMapping.class,new DBParam[] {new DBParam("NAME", "USER"),new DBParam("USER_ID", userMapping.getID())});
			}
		}
	}

	/**
	 * Uses the same conditions as findAllActiveUsers but counts instead of loading.
	 */
	@Override
	public int getActiveUsersCount() {
		Boolean isLimitedRollOut = Boolean.parseBoolean(settingsService.get("IS_LIMITED_ROLLOUT"));
		Query q;
		if(isLimitedRollOut){
			q = Query.select()
					.alias(UserMapping.class, "um")
	                .join(UserRoleMapping.class, "um.ID = urm.USER_ID")
	                .alias(UserRoleMapping.class, "urm")
	                .join(RoleMapping.class, "urm.ROLE_ID = rm.ID")
	                .alias(RoleMapping.class, "rm")
	                .where("rm.NAME != ? AND um.STATUS = ?",new Object[]{"NO_ACCESS",User.ACTIVE});
		}else{
			q = Query.select().where("STATUS = ?",new Object[]{User.ACTIVE});
		}
		return ao.count(UserMapping.class,q);
	}
	
	/**
	 * Writes a history snapshot of oldUser directly through ActiveObjects, stamped with newUser's
	 * modifiedBy and the current time; IS_DELETED is written as false. When teams changed, each
	 * membership in ut gets a team history row linked to the user history row. When roles changed,
	 * each role in ur gets a role history row by name.
	 */
	private void createUserHistory(UserMapping newUser, UserMapping oldUser, UserTeamMapping[] ut, boolean isTeamChanged, boolean isRoleChanged, UserRoleMapping[] ur){
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Timestamp current = new Timestamp(cal.getTimeInMillis());
		UserHistoryMapping userHistory = ao.create(UserHistoryMapping.class,new DBParam[] {new DBParam("USERNAME",oldUser.getUsername()),new DBParam("CREATOR",oldUser.getCreator()),new DBParam("CREATED",oldUser.getCreated()),new DBParam("MODIFIED",current),new DBParam("MODIFIED_BY",newUser.getModifiedBy()),new DBParam("FULL_NAME",oldUser.getFullName()),new DBParam("DESIGNATION_ID",oldUser.getDesignation() != null ? oldUser.getDesignation().getID() : null),new DBParam("MANAGER_ID",oldUser.getManager() != null ? oldUser.getManager().getID() : null),new DBParam("CAN_ACCESS",User.isCanAccess(oldUser)),new DBParam("IS_ACTIVE",User.isUserIsActive(oldUser.getStatus())),new DBParam("IS_DELETED",false), new DBParam("JIRA_USERNAME",oldUser.getJiraUsername()), new DBParam("EXTERNAL_ID",oldUser.getExternalId()),new DBParam("USER_ID",oldUser.getID())});
		if (isTeamChanged && ut != null)
        {
            for (UserTeamMapping userTeam : ut)
            {
            	TeamMapping team = userTeam.getTeam();
            	TeamHistoryMapping teamHistory = ao.create(TeamHistoryMapping.class,new DBParam[] {new DBParam("NAME",team.getName()),new DBParam("TEAM_ID",team.getID()),new DBParam("MODIFIED",current),new DBParam("MODIFIED_BY",newUser.getModifiedBy()),new DBParam("TEAM_LEAD_ID",team.getTeamLead() != null ? team.getTeamLead().getID() : null),new DBParam("LABEL_ID",team.getLabel() != null ? team.getLabel().getID() : null),new DBParam("DESCRIPTION",team.getDescription()), new DBParam("EXTERNAL_ID",team.getExternalId()),new DBParam("PARENT_TEAM_ID",team.getParentTeam() != null ? Long.valueOf(team.getParentTeam().getID()) : null)});
            	ao.create(UserTeamHistoryMapping.class,new DBParam[] {new DBParam("USER_HISTORY_ID",userHistory.getID()),new DBParam("MODIFIED_BY",newUser.getModifiedBy()),new DBParam("MODIFIED",current),new DBParam("TEAM_HISTORY_ID",teamHistory.getID())});
            }
        }
		if (isRoleChanged && ur != null){
            for (UserRoleMapping role : ur){
            	ao.create(UserRoleHistoryMapping.class,new DBParam[] {new DBParam("NAME",role.getRole().getName()),new DBParam("USER_HISTORY_ID",userHistory.getID()),new DBParam("MODIFIED_BY",newUser.getModifiedBy()),new DBParam("MODIFIED",current)});
            }
		}
	}

	/**
	 * Builds usage figures for one page of filtered users, with the total taken from the filtered
	 * count. Each enabled section adds its own queries per user: the last activity in that
	 * category, and counts between startDate and endDate.
	 */
	@Override
	public UpraiseSearchResults<UsageReport> getUsageReport(Date startDate, Date endDate, UserFilter userFilter, boolean okrsEnabled, boolean feedbacksEnabled,boolean formsEnabled) {
		List<UsageReport> reports = new ArrayList<>();
		
		UpraiseSearchResults<UserMapping> users = findFilteredUsers(null, userFilter);
		int allCount = users.getTotalRows();
		List<UserMapping> mappingList = users.getResults();
		
		// BETWEEN includes both ends, so the end date is moved forward a day to cover the whole
		// end day. Example: an end at midnight of one day becomes midnight of the next. The
		// default time zone is used, and a null end date stays null.
		if(endDate != null){
			Calendar c = Calendar.getInstance(); 
			c.setTime(endDate); 
			c.add(Calendar.DATE, 1);
			endDate = c.getTime();
		}
		
		for(UserMapping userMapping : mappingList){
			UsageReport usageReport = new UsageReport();
			String userStr = userMapping.getUsername();
			usageReport.setUser(userStr);
			int userId = userMapping.getID();
			if(okrsEnabled){
				// Fetches only ID and CREATED, newest first with limit 1, to get the user's most
				// recent Objective activity.
				ActivityLogMapping[] alm_okr = ao.find(ActivityLogMapping.class, Query.select("ID, CREATED").where("CREATOR = ? AND CATEGORY = ?", new Object[]{userStr,"Objective"}).order("CREATED DESC").limit(1));
				if(alm_okr != null && alm_okr.length > 0){
					usageReport.setOkrLastActivity(alm_okr[0].getCreated());
				}
				
				int obj_created = ao.count(ObjectiveMapping.class, Query.select("ID").where("CREATOR = ? AND CREATED BETWEEN ? AND ?", new Object[]{userStr,startDate,endDate}));
				usageReport.setObjectivesCreatedCount(obj_created);
				
				int okr_created = ao.count(ObjectiveKeyResultMapping.class, Query.select("ID").where("CREATOR = ? AND CREATED BETWEEN ? AND ?", new Object[]{userStr,startDate,endDate}));
				// The key-result count also adds objective links of the OKR_LINK_TYPE_OBJ_ISSUE
				// type that the user created in the range.
				okr_created = okr_created + ao.count(ObjectiveLinkMapping.class, Query.select("ID").where("CREATOR = ? AND LINK_TYPE = ? AND CREATED BETWEEN ? AND ?", new Object[]{userStr,Integer.valueOf(Constants.OKR_LINK_TYPE_OBJ_ISSUE),startDate,endDate}));
				usageReport.setKrsCreatedCount(okr_created);
				
				int progressUpdatedCount = ao.count(ActivityLogMapping.class, Query.select("ID").where("CREATOR = ? AND CATEGORY = ? AND ACTIVITY = ? AND CREATED BETWEEN ? AND ?", new Object[]{userStr,"Objective","Punched In",startDate,endDate}));
				usageReport.setProgressUpdateCount(progressUpdatedCount);
				
				int objCommentsCount = ao.count(ObjectiveCommentMapping.class, Query.select("ID").where("CREATOR = ? AND CREATED BETWEEN ? AND ?", new Object[]{userStr,startDate,endDate}));
				usageReport.setObjCommentsCount(objCommentsCount);
				
				int objAttachmentsCount = ao.count(AttachmentMapping.class, Query.select("ID").where("CREATOR = ? AND (PARENT_TYPE = ? OR PARENT_TYPE = ?) AND CREATED BETWEEN ? AND ?", new Object[]{userStr,"KR","OBJ",startDate,endDate}));
				usageReport.setObjAttachmentsCount(objAttachmentsCount);
			}
			if(feedbacksEnabled){
				ActivityLogMapping[] alm_cf = ao.find(ActivityLogMapping.class, Query.select("ID, CREATED").where("CREATOR = ? AND CATEGORY = ?", new Object[]{userStr,"Feedback"}).order("CREATED DESC").limit(1));
				if(alm_cf != null && alm_cf.length > 0){
					usageReport.setCfLastActivity(alm_cf[0].getCreated());
				}
				
				// Received and given exclude rows with SHARED_WITH 2; those rows are counted
				// separately as not yet shared.
				int cfReceivedCount = ao.count(FeedbackMapping.class, Query.select("ID").where("FEEDBACK_RECEIVER_ID = ? AND SHARED_WITH != ? AND CREATED BETWEEN ? AND ?", new Object[]{userId,Integer.valueOf(2),startDate,endDate}));
				usageReport.setCfReceivedCount(cfReceivedCount);
				int cfGivenCount = ao.count(FeedbackMapping.class, Query.select("ID").where("FEEDBACK_CREATOR_ID = ? AND SHARED_WITH != ? AND CREATED BETWEEN ? AND ?", new Object[]{userId,Integer.valueOf(2),startDate,endDate}));
				usageReport.setCfGivenCount(cfGivenCount);
				int cfRequestedCount = ao.count(FeedbackRequestMapping.class, Query.select("ID").where("CREATOR = ? AND CREATED BETWEEN ? AND ?", new Object[]{userStr,startDate,endDate}));
				usageReport.setCfRequestedCount(cfRequestedCount);
				int cfYetToBeSharedCount = ao.count(FeedbackMapping.class, Query.select("ID").where("FEEDBACK_CREATOR_ID = ? AND SHARED_WITH = ? AND CREATED BETWEEN ? AND ?", new Object[]{userId,Integer.valueOf(2),startDate,endDate}));
				usageReport.setCfNotSharedCount(cfYetToBeSharedCount);
				int cfCommentsCount = ao.count(FeedbackCommentMapping.class, Query.select("ID").where("CREATOR = ? AND CREATED BETWEEN ? AND ?", new Object[]{userStr,startDate,endDate}));
				usageReport.setCfCommentsCount(cfCommentsCount);
			}
			if(formsEnabled){
				ActivityLogMapping[] alm_rf = ao.find(ActivityLogMapping.class, Query.select("ID, CREATED").where("CREATOR = ? AND CATEGORY = ?", new Object[]{userStr,"Form"}).order("CREATED DESC").limit(1));
				if(alm_rf != null && alm_rf.length > 0){
					usageReport.setRfLastActivity(alm_rf[0].getCreated());
				}
                // Joins responses to their answers, so only responses the user answered count. The
                // join yields one row per answer, so the ids are streamed into a set whose size is
                // the number of distinct responses. Example: three answers in one response count
                // as one.
                Query responderCntQuery = Query.select("ID")
                        .alias(ResponseMapping.class, "r")
                        .alias(ResponseAnswerMapping.class, "ra")
                        .join(ResponseAnswerMapping.class,"ra.RESPONSE_ID = r.ID")
                        .where("ra.RESPONSE_BY_ID = ? AND r.MODIFIED BETWEEN ? AND ?",new Object[]{userId,startDate,endDate})
                        .distinct();
				
                final Set<Long> uniqueResponseIds = new HashSet<Long>();
                ao.stream(ResponseMapping.class, responderCntQuery, new EntityStreamCallback<ResponseMapping, Long>() {
                    public void onRowRead(ResponseMapping r) {
                    	uniqueResponseIds.add(r.getID());
                    }
                });
                usageReport.setRfResponded(uniqueResponseIds.size());
			}
			reports.add(usageReport);
		}
		
		UpraiseSearchResults<UsageReport> searchResults = new UpraiseSearchResults<UsageReport>(userFilter.getPage(), userFilter.getPageSize(), allCount, reports);
		searchResults.setFilter(userFilter);
		return searchResults;
	}

	/**
	 * Uses the same filter, joins and paging as findFilteredUsers, and returns the raw mappings
	 * without the count.
	 */
	@Override
	public List<UserMapping> getSearchUsers(UserFilter filter) {
		UpraiseSearchResults<UserMapping> results = findFilteredUsers(null, filter);
		return results.getResults();
	}

	/**
	 * Looks the user up by id to find the username, which is the cache key. Every Throwable,
	 * including one from a missing user, is ignored.
	 */
	@Override
	public void removeUserCache(long id) {
		try{
			User u = findById(id);
			if(u != null)
        		cache.remove(u.getUsername());
    	}
		catch(Throwable e){	}
	}

	/**
	 * Catches every Throwable, so a cache problem does not reach the caller.
	 */
	@Override
	public void removeUserCache(String username) {
		try{
        	cache.remove(username);
    	}
		catch(Throwable e){	}
	}

	@Override
	public void clearCache() {
		try{
        	cache.removeAll();
    	}
		catch(Throwable e){	}
	}

	/**
	 * Maps each given username to its teams, with team id and name only, using one JDBC query on a
	 * read-only connection. Usernames with no team are absent from the map, and the keys are the
	 * usernames as stored in the table. An empty or null set returns an empty map without running
	 * a query.
	 */
	@Override
	public Map<String, List<Team>> getUserTeams(Set<String> users) {
		if(users == null || users.size() == 0) return new HashMap<>();
		final TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
		Map<String, List<Team>> userTeams = (Map<String, List<Team>>)executor.execute(new ConnectionCallback<Map<String, List<Team>>>() {
            @Override
			public Map<String, List<Team>> execute(Connection connection) {
                Map<String, List<Team>> userTeams = new HashMap<String, List<Team>>();
				try {
					String fields = "um.USERNAME, tm.ID, tm.NAME";
					JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
					query.alias(UserMapping.class, "um")
					.join(UserTeamMapping.class, "um.ID = utm.USER_ID")
					.alias(UserTeamMapping.class, "utm")
					.join(TeamMapping.class, "utm.TEAM_ID = tm.ID")
					.alias(TeamMapping.class, "tm");
					List params = new ArrayList();
					StringBuilder where = new StringBuilder("um.USERNAME IN (");
					// One placeholder per username, with commas between them. Example: {"ann",
					// "bob"} gives um.USERNAME IN (?, ?).
					int k = 0;
					for(String owner : users){
						where.append("?");
						k++;
						if(k < users.size())
							where.append(", ");
						params.add(owner);
					}
					where.append(")");
					query.where(where.toString(),params.toArray());
					
					String sql = query.getSql(UserMapping.class);
		            PreparedStatement stmt = connection.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		            try {
		                query.setParameters(stmt);
		                ResultSet rs = stmt.executeQuery();
		                try {
		                	// Rows come back one per user-and-team pair and are grouped into each
		                	// user's list.
		                	while(rs.next()){
		                		String user = rs.getString(1);
		                		long teamId = rs.getLong(2);
		                		String teamName = rs.getString(3);
		                		Team team = new Team(Long.valueOf(teamId), teamName);
		                		List<Team> teams;
		                		if(userTeams.containsKey(user))
		                			teams = userTeams.get(user);
		                		else
		                			teams = new ArrayList<Team>();
		                		teams.add(team);
		                		userTeams.put(user, teams);
		                	}
		                } 
		                finally {
		                    if (rs != null) {
		                        rs.close();
		                    }
		                }
		            } 
		            finally {
		                if (stmt != null) {
		                    stmt.close();
		                }
		            }
				} 
				catch (SQLException e) {
					// An SQLException is logged, and the map built so far is returned.
					log.error("Exception in getUserTeams of UserDaoImpl", e);
				}
				return userTeams;
            }
        });
		return userTeams;
	}

	/**
	 * Links every user-role row whose NAME equals the role's name to that role's row, so name-only
	 * rows gain a role reference. Nothing changes when no role row has the given id. No cache
	 * entry is removed.
	 */
	@Override
	public void setUserRoleId(Role role) {
		UserRoleMapping[] roles = ao.find(UserRoleMapping.class, Query.select().where("NAME = ?", new Object[]{role.getName()}));
		RoleMapping[] mappings = ao.find(RoleMapping.class, Query.select().where("ID = ?", new Object[]{role.getId()}));
		if(mappings.length > 0){
			for(UserRoleMapping userRoleMapping : roles){
				userRoleMapping.setRole(mappings[0]);
				userRoleMapping.save();
			}
		}
	}

	/**
	 * True when the user is below managerId in the reporting tree but is not a direct report.
	 * Oracle uses CONNECT BY, MySQL walks the chain in Java, and other databases use a recursive
	 * WITH query. Example: U reports to M1 and M1 to M2. For M2, the walk from M2's reports
	 * reaches U with MANAGER_ID M1, so the count is 1 and the result is true. For M1, U's
	 * MANAGER_ID equals M1 and is excluded, giving false.
	 */
	@Override
	public boolean isIndirectManager(String username, Long managerId) {
		// Holds the database name set inside the callback, since a local String assigned there
		// could not be read after the callback returns.
		final StringBuilder databaseProductName = new StringBuilder();
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		boolean result = executor.execute(new ConnectionCallback<Boolean>() {
            @Override
			public Boolean execute(Connection connection) {
                long count = 0;
                try {
                	JdbcQuery query = new JdbcQuery(connection, ao, "", false);
    				query.from(UserMapping.class);
    				String userTableName = query.getQueryTableName();
    				
    				databaseProductName.append(connection.getMetaData().getDatabaseProductName());
    				if("oracle".equalsIgnoreCase(databaseProductName.toString())){
    					
    					StringBuilder qStr = new StringBuilder();
    					
    					// The username is inlined as a quoted literal with single quotes doubled,
    					// and managerId as a number, so the statement has no bind parameters.
    					// processId and getQueryTableName supply column and table names in the
    					// database's quoting.
    					qStr.append("SELECT COUNT(").append(query.processId("ID")).append(") FROM ").append(userTableName)
    					.append(" WHERE ").append(query.processId("USERNAME"))
    					.append(" = ").append("'"+StringUtils.replace(username, "'", "''")+"'")
    					.append(" AND ").append(query.processId("MANAGER_ID")).append(" != ").append(managerId)
    					.append(" START WITH ").append(query.processId("MANAGER_ID")).append(" = ").append(managerId)
    					.append(" CONNECT BY PRIOR ").append(query.processId("ID")).append(" = ").append(query.processId("MANAGER_ID"));
    					
    					String sql = qStr.toString();
    					count = isIndirectManager(query, sql, connection);
    				}
    				else if(!("mysql".equalsIgnoreCase(databaseProductName.toString()))) {
    					// Databases other than Oracle and MySQL get a recursive WITH. The anchor
    					// takes managerId's direct reports at level 1, the recursive part adds
    					// each row's reports, and the final select counts the user among them
    					// while excluding direct reports.
    					String recursiveTable = "ANCESTRY";//Use Temporary Table Name - ANCESTRY
    					
    					//Initial Condition
						StringBuilder initialSelect = new StringBuilder();
						initialSelect.append("SELECT").append(" ").append(query.processId("ID")).append(", ").append(query.processId("MANAGER_ID")).append(", ").append(query.processId("USERNAME")).append(", 1 AS LVL ")//Use LVL as Initial Field for Child Level
						.append("FROM ").append(userTableName).append(" ").append("WHERE ").append(query.processId("MANAGER_ID")).append(" = ").append(managerId);
						
						//Recursive part - we already have the initial query, now the recursive query goes here
						//Note that we are adding +1 to ancestry.lvl so the generation can be read from this variable
						StringBuilder recursiveSelect = new StringBuilder();
						recursiveSelect.append("SELECT C.").append(query.processId("ID")).append(", C.").append(query.processId("MANAGER_ID")).append(", C.").append(query.processId("USERNAME")).append(", P.LVL + 1 ")
						.append("FROM ").append(userTableName).append(" AS C ")
						.append("JOIN ").append(recursiveTable).append(" AS P")
						.append(" ON P.").append(query.processId("ID")).append(" = C.").append(query.processId("MANAGER_ID"));
						
						//Final select over the CTE
						StringBuilder finalSelect = new StringBuilder();
						finalSelect.append("SELECT COUNT(").append(query.processId("ID")).append(") FROM ").append(recursiveTable)
						.append(" WHERE ").append(query.processId("USERNAME"))
						.append(" = ").append("'"+StringUtils.replace(username, "'", "''")+"'")
						.append(" AND ").append(query.processId("MANAGER_ID")).append(" != ").append(managerId);
						
						StringBuilder qStr = new StringBuilder();
						qStr.append("WITH ");
						//PostgreSQL requires the RECURSIVE keyword for a recursive CTE
						if("postgresql".equalsIgnoreCase(databaseProductName.toString())){
							qStr.append("RECURSIVE ");
						}
						//Here is the body of CTE, which is made up with Initial Select, Recursive UNION ALL, and Final select
						qStr.append(recursiveTable).append(" AS (")
						.append(initialSelect).append(" UNION ALL ").append(recursiveSelect)
						.append(") ")
						.append(finalSelect);
						
                		String sql = qStr.toString();
                		count = isIndirectManager(query, sql, connection);
    				}
				} 
                catch (Exception e) {
					log.error("Error in isIndirectManager ", e);
				}
                // An error while building or running the query is logged and leaves the count at
                // 0, which gives false. For MySQL no SQL runs here, so this also returns false.
                return count > 0;
            }
        });
		// For MySQL the callback ran no SQL, so the answer is replaced by a walk up the manager
		// chain through the cache.
		if("mysql".equalsIgnoreCase(databaseProductName.toString())){
			result = isIndirectManagerMysql(username, managerId);
		}
		return result;
	}

	/**
	 * Runs the prepared SQL with JdbcQuery's statement and result-set settings and returns the
	 * first column of the first row, or 0 when there is no row. The statement and result set are
	 * closed in finally blocks.
	 */
	private long isIndirectManager(JdbcQuery query, String sql, Connection connection) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	    try 
	    {
	        query.setQueryStatementProperties(stmt);
	        ResultSet rs = stmt.executeQuery();
	        
	        try {
	            query.setQueryResultSetProperties(rs);
	            if (rs.next()) {
	                return rs.getLong(1);
	            }
	        } finally {
	            if (rs != null) {
	                rs.close();
	            }
	        }
	    } 
	    finally {
	        if (stmt != null) {
	            stmt.close();
	        }
	    }
	    return 0;
	}
	
	/**
	 * Starts from the user's direct manager and checks that manager's manager, then upward, for
	 * managerId, for up to 20 steps, so a direct manager alone does not match. Returns false when
	 * the user or their manager is missing. Example: U -> M1 -> M2: the walk starts at M1, and
	 * M1's manager M2 matches. Reads go through findByUsername and the cache.
	 */
	private boolean isIndirectManagerMysql(String userName,Long managerId)
    {
    	User owner = findByUsername(null, userName);
    	if(owner == null) return false;
    	if(owner.getManager() == null) return false;
    	User manager = findByUsername(null, owner.getManager().getUsername());
    	for(int level=0;level < 20;level++){
    		if(manager.getManager() == null) break;
    		if(manager.getManager().getId().equals(managerId)) return true;
    		manager = findByUsername(null, manager.getManager().getUsername());
    	}
    	return false;
    }
}
