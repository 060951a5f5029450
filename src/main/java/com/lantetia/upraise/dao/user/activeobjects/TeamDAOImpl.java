/*
 * Creates, updates, soft-deletes and queries teams, their membership rows and their parent/child
 * hierarchy through ActiveObjects. Each change to a team row is followed by a row written through
 * createTeamHistory. Each membership row added or removed is followed by a user-history entry,
 * built from the user transformed before and after the change and attributed to the logged-in user
 * when there is one. Teams linked to Jira groups have their membership rebuilt by
 * syncTeamMembersWithJiraGroups, which clears the members and re-adds the users found in each
 * group. Filtered searches share one where-clause builder, and two read-only checks run raw JDBC
 * through a TransactionalExecutor.
 */
package com.lantetia.upraise.dao.user.activeobjects;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.ao.JdbcQuery;
import com.lantetia.upraise.dao.user.TeamDAO;
import com.lantetia.upraise.dao.user.UserHistoryDAO;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.common.activeobjects.UnitMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.RoleMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamHistoryMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleMapping;
import com.lantetia.upraise.models.user.activeobjects.UserTeamMapping;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.vos.TeamFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; every field is an injected collaborator set once in the
 * constructor.
 */
public class TeamDAOImpl implements TeamDAO {

	private static final Logger log = LoggerFactory.getLogger(TeamDAOImpl.class);

	/**
	 * Entity manager behind almost every read and write here; the two JDBC methods also pass it to
	 * JdbcQuery to resolve table and column names.
	 */
	private final ActiveObjects ao;
	/**
	 * Used only to create read-only executors for checkAndRemoveDeletedTeams and isIndirectTL.
	 */
	private final TransactionalExecutorFactory executorFactory;
	/**
	 * Resolves the members of each Jira group during a membership sync.
	 */
	private final GroupManager groupManager;
	/**
	 * Read only for the SUPPORT_MULTIPLE_UNITS flag that switches the unit filter on in
	 * findFilteredTeams.
	 */
	private final SettingsService settingsService;
	/**
	 * Looks up a Jira user by key when a group member has no local user record yet, so that one
	 * can be created.
	 */
	private final UserManager userManager;
	/**
	 * Receives one before/after entry for every membership row this class inserts or deletes.
	 */
	private final UserHistoryDAO userHistoryDAO;

	public TeamDAOImpl(ActiveObjects ao, TransactionalExecutorFactory executorFactory, GroupManager groupManager
			, SettingsService settingsService, UserManager userManager, UserHistoryDAO userHistoryDAO) {
		this.ao = ao;
		this.executorFactory = executorFactory;
		this.groupManager = groupManager;
		this.settingsService = settingsService;
		this.userManager = userManager;
		this.userHistoryDAO = userHistoryDAO;
	}


	/**
	 * Non-admins get the count of membership rows whose user is active and holds a role other than
	 * NO_ACCESS, found by joining user, user-role and role rows; admins get the plain number of
	 * membership rows for the team, inactive users included.
	 */
	@Override
	public int getTeamHeadCount(Long teamId, boolean isAdmin) {

		int count = 0;
		if (!isAdmin) {
			Query query = Query.select().alias(UserTeamMapping.class, "utm")
					.join(UserMapping.class, "utm.USER_ID = um.ID").alias(UserMapping.class, "um")
					.join(UserRoleMapping.class, "um.ID = urm.USER_ID").alias(UserRoleMapping.class, "urm")
					.join(RoleMapping.class, "urm.ROLE_ID = rm.ID").alias(RoleMapping.class, "rm")
					.where("utm.TEAM_ID = ? AND rm.NAME != ? AND um.STATUS = ?", teamId, "NO_ACCESS", User.ACTIVE);

			count = ao.count(UserTeamMapping.class, query);
		} else {
			count = ao.count(UserTeamMapping.class, Query.select().where("TEAM_ID = ?", teamId));
		}

		return count;
	}

	/**
	 * Soft-deleted objectives are left out of the count.
	 */
	@Override
	public int getTeamObjectivesCount(Long teamId) {
		return ao.count(ObjectiveMapping.class, Query.select().where("TEAM_ID = ? AND IS_DELETED = ?", teamId, false));
	}

	/**
	 * Inserts the team row with its encoded group list, then attaches lead, parent, level and unit
	 * one by one, saving after each, writes one history row and returns the lighter transform.
	 * Membership is rebuilt from Jira groups only when the input names at least one group.
	 */
	@Override
	public Team create(Team team) {

		final TeamMapping teamMapping = ao.create(TeamMapping.class,
				new DBParam("NAME", team.getName())
				, new DBParam("EXTERNAL_ID", team.getExternalId())
				, new DBParam("DESCRIPTION", team.getDescription())
				, new DBParam("JIRA_GROUPS", Team.getEncodeJiraGroupsArray(team.getJiraGroups())));

		if (team.getTeamLead() != null) {
			Long teamLeadId = team.getTeamLead().getId();
			final UserMapping teamLead = ao.get(UserMapping.class, teamLeadId.intValue());

			/* Mapped directly for team lead */
			teamMapping.setTeamLead(teamLead);
			teamMapping.save();

			/* The team lead should also belong to the team */
			final UserTeamMapping[] utms = ao.find(UserTeamMapping.class, "TEAM_ID = ? AND USER_ID = ?",
					teamMapping.getID(), teamLead.getID());
			// The lead must also be a member; a membership row and a user-history entry are added
			// only when none exists, so the lead is never entered twice.
			if (utms == null || utms.length == 0) {
				// Captured before the membership row exists so that the history entry shows the
				// user without and then with this team.
				User oldUser = TransformationUtils.transformUser(teamLead, false);
				final UserTeamMapping utm = ao.create(UserTeamMapping.class);
				utm.setTeam(teamMapping);
				utm.setUser(teamLead);
				utm.save();

				final UserMapping newMapping = ao.get(UserMapping.class, teamLead.getID());
				User newUser = TransformationUtils.transformUser(newMapping, false);

				// With no logged-in user, as in a background run, the history entry is still
				// written, with a null creator.
				ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
				User createdBy = null;
				if (loggedInUser != null) {
					UserService userService = StaticAccessor.getUserService();
					createdBy = userService.findByUsername(null, loggedInUser.getKey());
				}

				userHistoryDAO.createNewUserHistory(oldUser, newUser, true, false, false, createdBy);
			}
		}

		if (team.getParentTeam() != null) {
			TeamMapping parentTeam = ao.get(TeamMapping.class, team.getParentTeam().getId());
			teamMapping.setParentTeam(parentTeam);
			teamMapping.save();
		}

		// A level is linked only when both the level object and its id are present.
		if (team.getLevel() != null && team.getLevel().getId() != null) {
			final LabelMapping level = ao.get(LabelMapping.class, team.getLevel().getId().intValue());
			teamMapping.setLabel(level);
			teamMapping.save();
		}

		if (team.getUnit() != null) {
			UnitMapping unit = ao.get(UnitMapping.class, team.getUnit().getId());
			teamMapping.setUnit(unit);
			teamMapping.save();
		}
		// Written once, after every field is set, so the history row holds the new team's full
		// state.
		createTeamHistory(teamMapping);

		Team t = TransformationUtils.transformLighterTeam(teamMapping);

		// The sync clears all members first, including the lead row just added, and clears the
		// lead when the lead is not found in any group; a lead outside every group therefore ends
		// up neither lead nor member.
		if (StringUtils.isNotBlank(team.getJiraGroups())) {
			syncTeamMembersWithJiraGroups(t);
		}

		return t;
	}

	/**
	 * Fields missing from the input are cleared: description, lead, parent, level and unit become
	 * null. Name and external id are only overwritten when supplied, and the group list is only
	 * touched when the request is not flagged as JSON data.
	 */
	@Override
	public Team update(final Team team) {

		final TeamMapping teamMapping = ao.get(TeamMapping.class, team.getId());
		// A second fetch, made before any setter runs; this is the mapping handed to
		// createTeamHistory after the save.
		final TeamMapping oldTeam = ao.get(TeamMapping.class, team.getId());
		if (team.getName() != null) {
			teamMapping.setName(team.getName());
		}
		if (team.getDescription() != null) {
			teamMapping.setDescription(team.getDescription());
		} else {
			teamMapping.setDescription(null);
		}
		// Same lead rule as in create: the lead gets a membership row and a history entry when not
		// already a member.
		if (team.getTeamLead() != null) {
			Long teamLeadId = team.getTeamLead().getId();

			final UserMapping teamLead = ao.get(UserMapping.class, teamLeadId.intValue());

			final UserTeamMapping[] utms = ao.find(UserTeamMapping.class, "TEAM_ID = ? AND USER_ID = ?",
					teamMapping.getID(), teamLead.getID());

			teamMapping.setTeamLead(teamLead);

			if (utms == null || utms.length == 0) {
				User oldUser = TransformationUtils.transformUser(teamLead, false);
				final UserTeamMapping utm = ao.create(UserTeamMapping.class);
				utm.setTeam(teamMapping);
				utm.setUser(teamLead);
				utm.save();

				final UserMapping newMapping = ao.get(UserMapping.class, teamLead.getID());
				User newUser = TransformationUtils.transformUser(newMapping, false);

				ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
				User createdBy = null;
				if (loggedInUser != null) {
					UserService userService = StaticAccessor.getUserService();
					createdBy = userService.findByUsername(null, loggedInUser.getKey());
				}

				userHistoryDAO.createNewUserHistory(oldUser, newUser, true, false, false, createdBy);

			}
		} else {
			teamMapping.setTeamLead(null);
		}
		if (team.getParentTeam() != null) {
			TeamMapping parentTeam = ao.get(TeamMapping.class, team.getParentTeam().getId());
			teamMapping.setParentTeam(parentTeam);
		} else {
			teamMapping.setParentTeam(null);
		}

		if (team.getLevel() != null && team.getLevel().getId() != null) {
			final LabelMapping level = ao.get(LabelMapping.class, team.getLevel().getId().intValue());
			teamMapping.setLabel(level);
		} else {
			teamMapping.setLabel(null);
		}
		if (team.getUnit() != null) {
			UnitMapping unit = ao.get(UnitMapping.class, team.getUnit().getId());
			teamMapping.setUnit(unit);
		} else {
			teamMapping.setUnit(null);
		}

		/** Set team group */
		if (!team.getIsJsonData()) {
			// A blank group value clears the stored list; JSON-data requests leave the stored list
			// as it is.
			if (StringUtils.isNotBlank(team.getJiraGroups())) {
				teamMapping.setJiraGroups(Team.getEncodeJiraGroupsArray(team.getJiraGroups()));
			} else {
				teamMapping.setJiraGroups(null);
			}
		}

		/** Sync external id */
		if (StringUtils.isNotBlank(team.getExternalId())) {
			// A blank external id keeps the stored one, so this method cannot clear it.
			teamMapping.setExternalId(team.getExternalId());
		}

		// One save covers every field changed above; history is written only after it.
		teamMapping.save();
		createTeamHistory(oldTeam);

		/** Re-sync team members when the Jira groups changed */
		final Team updatedTeam = TransformationUtils.transformLighterTeam(teamMapping);


		// JSON-data requests never resync membership and never touch the lead here.
		if (!team.getIsJsonData()) {

			// Resyncs when the transformed new group string differs from Team.getJira_Groups of
			// oldTeam's stored value, or when the new list is empty while oldTeam still had one.
			// With an unchanged non-blank list and a lead set, the only check is that the lead is
			// still a member.
			if ((updatedTeam.getJiraGroups() != null && !updatedTeam.getJiraGroups().equals(Team.getJira_Groups(oldTeam.getJiraGroups()))) || (updatedTeam.getJiraGroups() == null && oldTeam.getJiraGroups() != null)) {
				syncTeamMembersWithJiraGroups(updatedTeam);
			} else if (StringUtils.isNotBlank(updatedTeam.getJiraGroups()) && updatedTeam.getTeamLeadId() != null) {
				//Check if the team lead is a member of the team
				boolean exists = checkTeamMemberExists(updatedTeam.getId(), updatedTeam.getTeamLeadId());

				//If the team lead is not a member, remove the team lead
				if (!exists) {
					// On a group-linked team a lead who is not a member loses the lead role.
					removeTeamLead(updatedTeam.getId());
				}
			}
		}
		return updatedTeam;
	}

	/**
	 * Rebuilds membership from the team's Jira groups: deletes every membership row with history,
	 * then adds each group member that has a local user record. Members without a record get one
	 * created from their Jira account but are not added in this pass. The lead is cleared unless
	 * found among the added members.
	 */
	@Override
	public void syncTeamMembersWithJiraGroups(Team team) {
		TimeLogger.logEntry("syncTeamMembersWithJiraGroups");
		final String jiraGroups = team.getJiraGroups();

		// Clearing first drops users who left every group, and also drops members added by hand.
		deleteAllTeamMembers(team.getId());

		// A team without a lead has no lead to lose, so it starts as found.
		boolean teamLeadFound = (team.getTeamLeadId() == null ? true : false);
		if (StringUtils.isNotBlank(jiraGroups)) {

			// Group names are split on commas and trimmed before being passed to groupManager, so
			// this method expects the plain comma-separated names and not the encoded form.
			final String[] groups = jiraGroups.split(",");
			for (final String group : groups) {
				final Collection<ApplicationUser> users = groupManager.getUsersInGroup(group.trim());
				final List<String> userKeys = new ArrayList<String>();

				if (users != null) {
					for (final ApplicationUser appUser : users) {
						userKeys.add(appUser.getKey());
					}
				}
				if (userKeys != null && !userKeys.isEmpty()) {

					// The index advances only inside the inner loop, which takes at most 200 keys
					// per batch; 450 keys give batches of 200, 200 and 50 and so bound the IN-list
					// size of each query.
					for (int index = 0; index < userKeys.size();) {
						final StringBuilder paramPlaceHolder = new StringBuilder();
						final List<String> paramValues = new ArrayList<String>();

						for (int i = index, cntr = 0; cntr < 200 && i < userKeys.size(); cntr++, i++) {
							paramPlaceHolder.append("?,");
							paramValues.add(userKeys.get(i));
							index++;
						}
						// Removes the trailing comma; each batch holds at least one key, so the
						// string is never empty.
						final String paramPlaceHolderStr = paramPlaceHolder.substring(0, paramPlaceHolder.length() - 1);

						// Jira user keys are matched against the USERNAME column of local user
						// records.
						final UserMapping[] mappings = ao.find(UserMapping.class,
								Query.select().where("USERNAME IN (" + paramPlaceHolderStr + ")",
								paramValues.toArray()));
						if (mappings != null && mappings.length > 0) {
							for (final UserMapping mapping : mappings) {
								// addTeamMember skips an existing row, so a user found in two
								// groups keeps one membership row.
								addTeamMember(team.getId(), mapping.getID());
								// Matched keys are taken out, leaving only keys with no local
								// record found by this query.
								paramValues.remove(mapping.getUsername());
								if (team.getTeamLeadId() != null && team.getTeamLeadId().intValue() == mapping.getID()) {
									teamLeadFound = true;
								}
							}
						}

						if (paramValues.size() > 0) {
							final UserService userService = StaticAccessor.getUserService();
							for (final String newUserName : paramValues) {
								// Checked again through UserService before creating, so an
								// existing user is never created twice.
								User user = userService.findByUsername(null, newUserName);
								if (user == null) {
									ApplicationUser ju = userManager.getUserByKey(newUserName);
									if (ju != null) {
										final ApplicationUser loggedInAppUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
										User create = new User(ju.getKey());
										create.setFullName(ju.getDisplayName());
										create.setJiraUsername(ju.getUsername());
										// Creator and modifier fall back to "System" when nobody
										// is logged in.
										create.setCreator(loggedInAppUser == null ? "System" : loggedInAppUser.getKey());
										create.setModifiedBy(loggedInAppUser == null ? "System" : loggedInAppUser.getKey());
										// A failed creation is logged and the loop moves on to the
										// next key.
										try {
											userService.createUser(create, true);
										} catch (Exception e) {
											log.error("Exception in creating user from groupMembershipCreatedEventListener", e);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Example: a lead with id 7 who is in none of the groups is never matched, so the team is
		// left without a lead.
		if (!teamLeadFound) {
			removeTeamLead(team.getId());
		}
		// Timing of the whole sync is logged, then the last and average durations are printed.
		TimeLogger.logExit("syncTeamMembersWithJiraGroups");
		TimeLogger.printLast();
		TimeLogger.printAverage();
	}

	/**
	 * Soft delete: removes every membership row with history, detaches objectives already flagged
	 * deleted, then marks the team deleted and inactive and writes history. The team row itself
	 * stays, and objectives not flagged deleted keep their link.
	 */
	@Override
	public void delete(Long teamId) {
		final TeamMapping team = ao.get(TeamMapping.class, teamId);
		// Second fetch, made before any change, handed to createTeamHistory after the save.
		final TeamMapping oldTeam = ao.get(TeamMapping.class, teamId);

		if (team.getUsers() != null && team.getUsers().length > 0) {
			for (final UserMapping userMapping : team.getUsers()) {
				// Each removal also clears the lead when the removed user is the lead.
				deleteTeamMember(team, userMapping.getID());
			}
		}

		if (team.getObjectives() != null && team.getObjectives().length > 0) {
			for (final ObjectiveMapping objective : team.getObjectives()) {
				// Only soft-deleted objectives lose their team link.
				if (objective.getIsDeleted()) {
					objective.setTeam(null);
					objective.save();
				}
			}
		}

		team.setIsDeleted(true);
		/** Mark delete teams as in active status */
		team.setIsActive(false);

		team.save();
		createTeamHistory(oldTeam);
	}

	/**
	 * Full transform of the team; getByIdLighter below uses the lighter transform of the same row.
	 */
	@Override
	public Team getById(Long teamId) {
		final TeamMapping ret = ao.get(TeamMapping.class, teamId);
		return TransformationUtils.transformTeam(ret);
	}

	@Override
	public Team getByIdLighter(Long teamId) {
		final TeamMapping ret = ao.get(TeamMapping.class, teamId);
		return TransformationUtils.transformLighterTeam(ret);
	}

	/**
	 * Non-deleted teams sorted by name; the two flags are forwarded to the transform.
	 */
	@Override
	public List<Team> getAll(boolean setTeamLead, boolean setParent) {
		final TeamMapping[] teams = ao.find(TeamMapping.class, Query.select().where("IS_DELETED = ?", false).order("NAME ASC"));
		return TransformationUtils.transformTeamCollection(Lists.newArrayList(teams), setTeamLead, setParent);
	}

	/**
	 * A null or non-positive parentId counts every non-deleted team, not only root teams;
	 * countTeams(0) therefore equals the total.
	 */
	@Override
	public int countTeams(Long parentId) {
		if (parentId != null && parentId > 0) {
			return ao.count(TeamMapping.class, Query.select().where("PARENT_TEAM_ID = ? AND IS_DELETED = ?", parentId, false));
		} else {
			return ao.count(TeamMapping.class, Query.select().where("IS_DELETED = ?", false));
		}
	}

	/**
	 * Finds active, non-deleted teams whose name contains the query, case-insensitively, then
	 * walks each candidate's ancestor chain and drops any that is the excluded team or lies below
	 * it. Example: with B under A and C under B, excluding B drops C, whose walk meets B, and
	 * keeps A.
	 */
	@Override
	public List<Team> getFilteredTeamAndChildren(final long excludedTeamId, final String query) {

		// The column name is quoted through DaoHelper before going into the raw LOWER()
		// expression.
		String nameColumn = DaoHelper.quote("NAME", ao);
		final TeamMapping[] teams = ao.find(TeamMapping.class, Query.select()
				.where("LOWER(" + nameColumn + ") LIKE LOWER(?) AND (ID != ? OR PARENT_TEAM_ID != ?) AND IS_DELETED = ? AND IS_ACTIVE = ?",
				"%" + query + "%", excludedTeamId, excludedTeamId, false, true));

		final List<TeamMapping> filteredTeams = new ArrayList<TeamMapping>();
		if (teams != null && teams.length > 0) {
			for (int i = 0; i < teams.length; i++) {
				TeamMapping team = teams[i];

				boolean isValid = true;
				// The walk stops at a root team or at the first hit on the excluded id.
				while (team.getParentTeam() != null && isValid) {
					if (team.getParentTeam().getID() == excludedTeamId || team.getID() == excludedTeamId) {
						isValid = false;
					}
					team = team.getParentTeam();
				}
				if (isValid) {
					filteredTeams.add(teams[i]);
				}
			}
		}

		return TransformationUtils.transformTeamCollection(filteredTeams, false, false);
	}

	/**
	 * Same parent rule as getTeamChildrenMappings: a null or non-positive id yields the root
	 * teams.
	 */
	@Override
	public List<Team> getTeamChildren(Long parentTeamId) {
		final TeamMapping[] teams = getTeamChildrenMappings(parentTeamId);
		return TransformationUtils.transformTeamCollection(Lists.newArrayList(teams), false, false);
	}

	/**
	 * Null or non-positive ids select teams with no parent; otherwise the direct, non-deleted
	 * children of the given team. Unlike countTeams, zero here means root teams.
	 */
	private TeamMapping[] getTeamChildrenMappings(Long parentTeamId) {
		TeamMapping[] teams = null;
		if (parentTeamId != null && parentTeamId > 0) {
			teams = ao.find(TeamMapping.class, Query.select()
					.where("PARENT_TEAM_ID = ? AND IS_DELETED = ?",
					parentTeamId, false));
		} else {
			teams = ao.find(TeamMapping.class, Query.select()
					.where("PARENT_TEAM_ID IS NULL AND IS_DELETED = ?", false));
		}
		return teams;
	}

	/**
	 * A team cannot parent itself; otherwise the candidate is valid only when it is in
	 * getFilteredTeamAndChildren(teamId, ""), which holds active, non-deleted teams outside this
	 * team's subtree.
	 */
	@Override
	public boolean checkValidParent(long teamId, long parentTeamId) {
		boolean valid = false;
		if (teamId == parentTeamId) {
			return valid;
		}
		List<Team> validParents = getFilteredTeamAndChildren(teamId, "");
		if (validParents != null && validParents.size() > 0) {

			for (Team team : validParents) {
				if (team.getId() == parentTeamId) {
					valid = true;
					break;
				}
			}
		}

		return valid;

	}

	/**
	 * True when at least one membership row links the user to the team.
	 */
	@Override
	public boolean checkTeamMemberExists(long teamId, long userId) {
		final UserTeamMapping[] utms = ao.find(UserTeamMapping.class, "TEAM_ID = ? AND USER_ID = ?", teamId, userId);
		return (utms != null && utms.length > 0);
	}

	/**
	 * One placeholder per team id; for teams [3, 5] the clause is "TEAM_ID IN (?, ?) AND USER_ID =
	 * ?" with parameters 3, 5 and the user id.
	 */
	@Override
	public boolean hasTeamMemberExists(List<Long> teamIds, long userId) {
		String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(teamIds, Functions.constant("?")));
		List<Object> params = new ArrayList<Object>();
		params.addAll(teamIds);
		params.add(userId);
		final UserTeamMapping[] utms = ao.find(UserTeamMapping.class, "TEAM_ID IN (" + csvPlaceHolder + ") AND USER_ID = ?", params.toArray());
		return (utms != null && utms.length > 0);
	}

	/**
	 * Does nothing when the membership already exists; otherwise inserts the row and writes one
	 * user-history entry from the user transformed before and after.
	 */
	@Override
	public void addTeamMember(long teamId, long userId) {
		if (!checkTeamMemberExists(teamId, userId)) {
			// Loaded before the insert so that the history entry records the change.
			final UserMapping mapping = ao.get(UserMapping.class, Long.valueOf(userId).intValue());
			User oldUser = TransformationUtils.transformUser(mapping, false);

			ao.create(UserTeamMapping.class, new DBParam("TEAM_ID", teamId), new DBParam(
					"USER_ID", userId));

			final UserMapping newMapping = ao.get(UserMapping.class, Long.valueOf(userId).intValue());
			User newUser = TransformationUtils.transformUser(newMapping, false);

			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			User createdBy = null;
			if (loggedInUser != null) {
				UserService userService = StaticAccessor.getUserService();
				createdBy = userService.findByUsername(null, loggedInUser.getKey());
			}

			userHistoryDAO.createNewUserHistory(oldUser, newUser, true, false, false, createdBy);

		}
	}

	/**
	 * Loads the team and delegates, so the lead rule in deleteTeamMember applies here too.
	 */
	@Override
	public void deleteteamMember(long teamId, long userId) {
		final TeamMapping t = ao.get(TeamMapping.class, teamId);
		deleteTeamMember(t, userId);
	}

	/**
	 * Deletes every membership row matching team and user, duplicates included, with one history
	 * entry. Clears the lead when this user is the lead, even when no membership row matched.
	 */
	private void deleteTeamMember(TeamMapping t, long userId) {
		final UserTeamMapping[] utms = ao.find(UserTeamMapping.class, "TEAM_ID = ? AND USER_ID = ?", t.getID(), userId);
		if (utms != null && utms.length > 0) {
			final UserMapping mapping = ao.get(UserMapping.class, Long.valueOf(userId).intValue());
			User oldUser = TransformationUtils.transformUser(mapping, false);

			ao.delete(utms);

			final UserMapping newMapping = ao.get(UserMapping.class, Long.valueOf(userId).intValue());
			User newUser = TransformationUtils.transformUser(newMapping, false);

			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			User createdBy = null;
			if (loggedInUser != null) {
				UserService userService = StaticAccessor.getUserService();
				createdBy = userService.findByUsername(null, loggedInUser.getKey());
			}

			userHistoryDAO.createNewUserHistory(oldUser, newUser, true, false, false, createdBy);
		}

		// getID is widened to long before the comparison with userId.
		if (t.getTeamLead() != null && Long.valueOf(t.getTeamLead().getID()).equals(userId)) {
			t.setTeamLead(null);
			t.save();
		}
	}

	/**
	 * Clears the lead role only; membership rows stay.
	 */
	@Override
	public void removeTeamLead(long teamId) {
		TeamMapping t = ao.get(TeamMapping.class, Long.valueOf(teamId));
		t.setTeamLead(null);
		t.save();
	}

	/**
	 * Deletes every membership row of the team, writing one user-history entry per row.
	 */
	@Override
	public void deleteAllTeamMembers(long teamId) {
		//Team members are fetched and deleted in batches
		int total = ao.count(UserTeamMapping.class, Query.select().where("TEAM_ID = ?", teamId));
		// Stays 0 for every batch.
		int startAt = 0;
		int pageSize = 100;

		// The creator is resolved once and shared by all history entries of this run.
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		User createdBy = null;
		if (loggedInUser != null) {
			UserService userService = StaticAccessor.getUserService();
			createdBy = userService.findByUsername(null, loggedInUser.getKey());
		}

		if (total > 0) {
			// Example: 250 rows with a page size of 100 give ceil(2.5) = 3 batches.
			int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
			for (int i = 0; i < pages; i++) {

				//Deleted rows drop out of the result, so every batch is read from the same offset
				UserTeamMapping[] mappings = ao.find(UserTeamMapping.class, Query.select().where("TEAM_ID = ?", teamId).offset(startAt).limit(pageSize));
				for (final UserTeamMapping map : mappings) {

					// Loaded before the delete so that the history entry shows the user with and
					// then without this team.
					final UserMapping mapping = ao.get(UserMapping.class, map.getUser().getID());
					User oldUser = TransformationUtils.transformUser(mapping, false);

					ao.delete(map);

					final UserMapping newMapping = ao.get(UserMapping.class, map.getUser().getID());
					User newUser = TransformationUtils.transformUser(newMapping, false);

					userHistoryDAO.createNewUserHistory(oldUser, newUser, true, false, false, createdBy);
				}
			}
		}
	}

	/**
	 * Non-deleted teams whose name contains the query, case-insensitively, sorted by name.
	 */
	@Override
	public List<Team> getByName(String query) {

		String col = DaoHelper.quote("NAME", ao);
		final TeamMapping[] lst = ao.find(TeamMapping.class,
				Query.select().where("LOWER(" + col + ") LIKE LOWER(?) AND IS_DELETED = ?", "%" + query + "%", false).order("NAME ASC"));

		return TransformationUtils.transformTeamCollection(Lists.newArrayList(lst), false, false);
	}

	@Override
	public Team getTeamByTeamLead(Long teamLeadId) {
		// Deleted teams are skipped; when a user leads several teams, the first by name is
		// returned, and null when none match.
		final TeamMapping[] mappings = ao.find(TeamMapping.class, Query.select().where("TEAM_LEAD_ID = ? AND IS_DELETED = ?", teamLeadId.intValue(), false).order("NAME ASC").limit(1));
		if (mappings.length > 0) {
			return TransformationUtils.transformLighterTeam(mappings[0]);
		}
		return null;
	}

	/**
	 * Exact name match ignoring case among non-deleted teams; when nothing matches, null is passed
	 * to transformLighterTeam.
	 */
	@Override
	public Team findByName(String name) {
		String col = DaoHelper.quote("NAME", ao);
		final TeamMapping[] lst = ao.find(TeamMapping.class,
				Query.select().where("LOWER(" + col + ") = LOWER(?) AND IS_DELETED = ?", name, false).order("NAME ASC"));

		TeamMapping team = null;
		if (lst != null && lst.length > 0) {
			team = lst[0];
		}
		return TransformationUtils.transformLighterTeam(team);
	}

	@Override
	public Team findByExternalId(String externalId) {
		// First non-deleted team with this exact external id, or null when there is none.
		final TeamMapping[] mappings = ao.find(TeamMapping.class, Query.select().where("EXTERNAL_ID = ? AND IS_DELETED = ?", externalId, false));
		if (mappings.length > 0) {
			return TransformationUtils.transformLighterTeam(mappings[0]);
		}
		return null;
	}

	/**
	 * Runs the shared filtered query, transforms the page with the filter's lead and parent flags,
	 * and rewraps it with the same page data and total.
	 */
	@Override
	public UpraiseSearchResults<Team> findTeams(TeamFilter teamFilter) {

		final UpraiseSearchResults<TeamMapping> teams = findFilteredTeams(teamFilter);
		final List<Team> results = TransformationUtils.transformTeamCollection(teams.getResults(),
				teamFilter.isSetTeamLead(), teamFilter.isSetParent());
		return new UpraiseSearchResults<Team>(teams.getPage(),
				teams.getPageSize(), teams.getTotalRows(), results);
	}

	/**
	 * Team ids as strings, in the order the filtered query returns them, within the same page
	 * limits.
	 */
	@Override
	public List<String> getNavigationTeam(final TeamFilter filter) {

		final UpraiseSearchResults<TeamMapping> teams = findFilteredTeams(filter);
		final List<String> teamStr = new ArrayList<String>();
		for (final TeamMapping mapping : teams.getResults()) {
			teamStr.add(String.valueOf(mapping.getID()));
		}
		return teamStr;
	}

	/**
	 * Builds one where clause and a matching parameter list, appended in step; each placeholder's
	 * value must be added in the same order as its text. Every condition is ANDed onto IS_DELETED
	 * = false.
	 */
	private UpraiseSearchResults<TeamMapping> findFilteredTeams(TeamFilter filter) {
		final Query query = Query.select();
		final StringBuilder q = new StringBuilder();
		final List<Object> params = new ArrayList<Object>();
		q.append("IS_DELETED = ?");
		params.add(false);

		// The same pattern is added twice because name and description each take a placeholder.
		if (StringUtils.isNotBlank(filter.getSearchBy())) {
			String nameColumn = DaoHelper.quote("NAME", ao);
			String descColumn = DaoHelper.quote("DESCRIPTION", ao);
			q.append(" AND (LOWER(" + nameColumn + ") LIKE LOWER(?) OR LOWER(" + descColumn + ") LIKE LOWER(?))");
			params.add("%" + filter.getSearchBy() + "%");
			params.add("%" + filter.getSearchBy() + "%");
		}

		// Each id array becomes an IN list; teams [4, 9] add " AND ID IN (?,?)" with 4 and 9.
		if (filter.getTeams() != null && filter.getTeams().length > 0) {
			long[] teams = filter.getTeams();
			q.append(" AND ID IN (");
			for (int i = 0; i < teams.length; i++) {
				q.append("?");
				params.add(teams[i]);
				if (i < teams.length - 1) {
					q.append(",");
				}
			}
			q.append(")");
		}
		if (filter.getTeamLeads() != null && filter.getTeamLeads().length > 0) {
			long[] teamLeads = filter.getTeamLeads();
			q.append(" AND TEAM_LEAD_ID IN (");
			for (int i = 0; i < teamLeads.length; i++) {
				q.append("?");
				params.add(teamLeads[i]);
				if (i < teamLeads.length - 1) {
					q.append(",");
				}
			}
			q.append(")");
		}

		if (filter.getParents() != null && filter.getParents().length > 0) {
			long[] parents = filter.getParents();
			q.append(" AND PARENT_TEAM_ID IN (");
			for (int i = 0; i < parents.length; i++) {
				q.append("?");
				params.add(parents[i]);
				if (i < parents.length - 1) {
					q.append(",");
				}
			}
			q.append(")");
		}

		// A level list takes precedence; only without one does teamsWithoutType add the LABEL_ID
		// IS NULL test.
		if (filter.getLevels() != null && filter.getLevels().length > 0) {
			long[] levels = filter.getLevels();
			q.append(" AND LABEL_ID IN (");
			for (int i = 0; i < levels.length; i++) {
				q.append("?");
				params.add(levels[i]);
				if (i < levels.length - 1) {
					q.append(",");
				}
			}
			q.append(")");
		} else if (filter.isTeamsWithoutType()) {
			q.append(" AND LABEL_ID IS NULL");
		}

		// Boolean.valueOf is true only for "true" in any case, so a missing or other setting turns
		// the whole unit filter off.
		boolean supportMultipleUnits = Boolean.valueOf(settingsService.get("SUPPORT_MULTIPLE_UNITS"));
		if (supportMultipleUnits) {
			if (filter.getUnits() != null && filter.getUnits().length > 0) {
				q.append(" AND UNIT_ID IN (");
				for (int i = 0; i < filter.getUnits().length; i++) {
					q.append("?");
					params.add(filter.getUnits()[i]);
					if (i < filter.getUnits().length - 1) {
						q.append(",");
					}
				}
				q.append(")");
			} else if (filter.isCheckUnit()) {
				q.append(" AND UNIT_ID IS NULL");
			}
		}

		// Status 0 selects inactive teams and 1 active ones; any other value applies no activity
		// filter.
		if (filter.getStatus() == 0) {
			q.append(" AND IS_ACTIVE = ?");
			params.add(false);
		} else if (filter.getStatus() == 1) {
			q.append(" AND IS_ACTIVE = ?");
			params.add(true);
		}

		query.where(q.toString(), params.toArray());
		// Counted before paging, so the total covers every match and not only the returned page.
		final int count = ao.count(TeamMapping.class, query);
		// Pages start at 1: page 3 with size 20 gives offset 40 and limit 20. Otherwise from is
		// used as the offset with pageSize as the limit; when neither case holds, no paging is
		// applied.
		if (filter.getPageSize() > 0 && filter.getPage() > 0) {
			query.offset((filter.getPage() - 1) * filter.getPageSize()).limit(filter.getPageSize());
		} else if (filter.getFrom() >= 0 || filter.isTeamProfilePage()) {
			query.offset(filter.getFrom()).limit(filter.getPageSize());
		}

		// Sorted by ID when the filter asks for it, otherwise by name.
		String orderBy = filter.getIsOrderById() ? " ID ASC" : " NAME ASC";
		final TeamMapping[] teams = ao.find(TeamMapping.class, query.order(orderBy));
		return new UpraiseSearchResults<TeamMapping>(filter.getPage(), filter.getPageSize(), count, Lists.newArrayList(teams));
	}

	/**
	 * Writes a snapshot of the given mapping's current fields, with a timestamp from a UTC
	 * calendar and the logged-in user's key, or "System" when nobody is logged in. Related rows
	 * are stored by id, and the group list in the form Team.getJira_Groups gives for the stored
	 * value.
	 */
	private void createTeamHistory(TeamMapping oldteam) {
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		final Timestamp current = new Timestamp(cal.getTimeInMillis());
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String modifiedBy = null;
		if (loggedInUser == null) {
			modifiedBy = "System";
		} else {
			modifiedBy = loggedInUser.getKey();
		}
		ao.create(TeamHistoryMapping.class, new DBParam("NAME", oldteam.getName()),
				new DBParam("TEAM_ID", oldteam.getID()),
				new DBParam("MODIFIED", current),
				new DBParam("MODIFIED_BY", modifiedBy),
				new DBParam("TEAM_LEAD_ID",
						oldteam.getTeamLead() != null ? oldteam.getTeamLead().getID() : null),
				new DBParam("LABEL_ID",
						oldteam.getLabel() != null ? oldteam.getLabel().getID() : null),
				new DBParam("DESCRIPTION", oldteam.getDescription()),
				new DBParam("EXTERNAL_ID", oldteam.getExternalId()),
				new DBParam("PARENT_TEAM_ID",
						oldteam.getParentTeam() != null ? oldteam.getParentTeam().getID() : null),
				new DBParam("IS_DELETED", oldteam.getIsDeleted()),
				new DBParam("IS_ACTIVE", oldteam.getIsActive()),
				new DBParam("JIRA_GROUPS", Team.getJira_Groups(oldteam.getJiraGroups())),
				new DBParam("UNIT_ID", oldteam.getUnit() != null ? oldteam.getUnit().getID() : null));
	}

	/**
	 * Same query as findTeams but returns the raw mappings; the paging data is dropped.
	 */
	@Override
	public List<TeamMapping> getSearchTeams(TeamFilter filter) {

		final UpraiseSearchResults<TeamMapping> results = findFilteredTeams(filter);
		return results.getResults();
	}

	/**
	 * Joins membership rows to teams with no deleted or active filter, so deleted and inactive
	 * teams are included.
	 */
	@Override
	public List<Team> getTeamsByUserId(Integer userId) {

		Query query = Query.select()
				.alias(UserTeamMapping.class, "utm")
				.alias(TeamMapping.class, "um")
				.join(UserTeamMapping.class, "um.ID = utm.TEAM_ID")
				.where("utm.USER_ID = ?", userId);
		final TeamMapping[] teams = ao.find(TeamMapping.class, query);

		return TransformationUtils.transformTeamCollection(Lists.newArrayList(teams), false, false);
	}

	/**
	 * The LIKE on the encoded name only narrows the candidates; each stored entry is then
	 * Base64-decoded and compared exactly, and every active, non-deleted team listing the group
	 * gains the user as a member.
	 */
	@Override
	public void addUserToGroup(long userId, String jiraGroup) {
		String encodedGrp = Team.getEncodeJiraGroups(jiraGroup);

		final TeamMapping[] teams = ao.find(TeamMapping.class, Query.select().where("IS_DELETED = ? AND IS_ACTIVE = ? AND JIRA_GROUPS like ?", false, true, "%" + encodedGrp + "%"));
		for (TeamMapping t : teams) {
			String[] jiraGroups = t.getJiraGroups().split(",");
			for (String jg : jiraGroups) {
				String grp = new String(Base64.getDecoder().decode(jg));
				if (grp.trim().equals(jiraGroup)) {
					addTeamMember(t.getID(), userId);
				}
			}
		}
	}

	/**
	 * Uses Team.getJira_Groups to turn the stored list into names, then removes the user from each
	 * active, non-deleted team listing the group exactly; the lead role goes too when this user
	 * held it.
	 */
	@Override
	public void removeUserFromGroup(long userId, String jiraGroup) {
		String encodedGrp = Team.getEncodeJiraGroups(jiraGroup);
		final TeamMapping[] teams = ao.find(TeamMapping.class, Query.select().where("IS_DELETED = ? AND IS_ACTIVE = ? AND JIRA_GROUPS like ?", false, true, "%" + encodedGrp + "%"));

		for (TeamMapping t : teams) {
			String[] jiraGroups = Team.getJira_Groups(t.getJiraGroups()).split(",");
			for (String jg : jiraGroups) {
				if (jg.trim().equals(jiraGroup)) {
					deleteTeamMember(t, userId);
				}
			}
		}
	}

	/**
	 * Relies only on the LIKE match of the encoded name among active, non-deleted teams; no
	 * per-entry comparison is made here.
	 */
	@Override
	public boolean isGroupSynced(String groupName) {
		String encodedGrp = Team.getEncodeJiraGroups(groupName);
		int count = ao.count(TeamMapping.class, Query.select().where("IS_DELETED = ? AND IS_ACTIVE = ? AND JIRA_GROUPS like ?", false, true, "%" + encodedGrp + "%"));
		return count > 0;
	}

	/**
	 * Removes the group from every team whose stored list matches, deleted and inactive teams
	 * included, re-encodes the remaining names and saves when the string changed. Each changed
	 * team is resynced, given a history row and returned.
	 */
	@Override
	public List<Team> deleteGroupSync(String groupName) {
		List<Team> updatedTeams = new ArrayList<Team>();
		String encodedGrp = Team.getEncodeJiraGroups(groupName);
		final TeamMapping[] teams = ao.find(TeamMapping.class, Query.select().where("JIRA_GROUPS like ?", "%" + encodedGrp + "%"));

		for (TeamMapping t : teams) {
			String[] jiraGroups = Team.getJira_Groups(t.getJiraGroups()).split(",");
			List<String> newJiraGroups = new ArrayList<String>();
			for (String jg : jiraGroups) {
				if (!jg.trim().equals(groupName)) {
					newJiraGroups.add(Team.getEncodeJiraGroups(jg));
				}
			}
			// A list that becomes empty is stored as an empty string, not null.
			String newJiraGroupsStr = "";
			if (newJiraGroups.size() > 0) {
				newJiraGroupsStr = String.join(",", newJiraGroups);
			}

			// Teams whose list did not change, as when the LIKE matched inside another entry, are
			// left untouched.
			if (!newJiraGroupsStr.equals(t.getJiraGroups())) {
				// Fetched before the setter runs and handed to createTeamHistory after the resync.
				TeamMapping old = ao.get(TeamMapping.class, t.getID());
				t.setJiraGroups(newJiraGroupsStr);
				t.save();
				Team updatedTeam = TransformationUtils.transformLighterTeam(t);
				updatedTeams.add(updatedTeam);
				// With an empty list the sync still removes every member, and the lead when there
				// is one.
				syncTeamMembersWithJiraGroups(updatedTeam);
				createTeamHistory(old);
			}
		}
		return updatedTeams;
	}

	/**
	 * Returns the subset of the given ids whose team rows exist and are not deleted, read through
	 * JDBC in a read-only transaction; null input gives null. Example: [3, 8, 11] with team 8
	 * deleted returns [3, 11], in the order the query yields them.
	 */
	@Override
	public long[] checkAndRemoveDeletedTeams(final long[] teams) {
		if (teams == null) return null;
		final TransactionalExecutor executor = executorFactory.createExecutor().readOnly();

		List<Long> result = executor.execute(new ConnectionCallback<List<Long>>() {
			@Override
			public List<Long> execute(Connection connection) {
				List<Long> result = new ArrayList<Long>();
				try {
					List<Object> params = new ArrayList<Object>();
					String where = new String("IS_DELETED = ?");
					params.add(false);
					where += " AND ID IN (";
					for (long team : teams) {
						where += "?,";
						params.add(team);
					}
					where = StringUtils.chop(where) + ")";

					// The query selects only the ID column, so column 1 of each result row is the
					// team id.
					final JdbcQuery query = new JdbcQuery(connection, ao, "ID", false);
					query.where(where, params.toArray());
					final String sql = query.getSql(TeamMapping.class, false);
					try (final PreparedStatement stmt = connection.prepareStatement(sql,
							ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						query.setParameters(stmt);
						query.setQueryStatementProperties(stmt);
						try (final ResultSet rs = stmt.executeQuery()) {
							query.setQueryResultSetProperties(rs);
							while (rs.next()) {
								int index = 1;
								long id = rs.getLong(index);
								result.add(id);
							}
						}
					} catch (Exception e) {
						log.error("Error in checkAndRemoveDeletedTeams", e);
						throw e;
					}
				} catch (Exception e) {
					log.error("Error in checkAndRemoveDeletedTeams", e);
					throw new RuntimeException(e);
				}
				return result;
			}
		});
		// The boxed ids are unboxed to a long array.
		return  ArrayUtils.toPrimitive(result.toArray(new Long[result.size()]));
	}

	/**
	 * Tests for non-deleted teams without a level, limited to active teams on request.
	 */
	@Override
	public boolean isTeamWithoutTypePresent(boolean onlyActiveTeams) {
		Query q = Query.select();
		if (onlyActiveTeams) {
			q.where("IS_DELETED = ? AND IS_ACTIVE = ? AND LABEL_ID IS NULL", false, true);
		} else {
			q.where("IS_DELETED = ? AND LABEL_ID IS NULL", false);
		}
		int count = ao.count(TeamMapping.class, q);
		return (count > 0);
	}

	/**
	 * Does nothing when the team is missing or deleted, or already has the requested state.
	 * Deactivating keeps the members; only activating a group-linked team triggers a resync.
	 */
	@Override
	public void updateIsActiveFlag(long teamId, boolean isActive) {
		final TeamMapping team = ao.get(TeamMapping.class, Long.valueOf(teamId));
		if (team == null || team.getIsActive() == isActive || team.getIsDeleted()) {
			return;
		}
		final TeamMapping oldTeam = ao.get(TeamMapping.class, Long.valueOf(teamId));
		team.setIsActive(isActive);
		team.save();
		createTeamHistory(oldTeam);

		/** sync team members only when team is active */
		if (isActive && StringUtils.isNotBlank(team.getJiraGroups())) {
			final Team updatedTeam = TransformationUtils.transformLighterTeam(team);
			syncTeamMembersWithJiraGroups(updatedTeam);
		}
	}

	/**
	 * True when every non-deleted descendant carries exactly unitId; with unitId 0 or less,
	 * descendants without a unit pass. Example: unitId 0 and a child with unit 5 fails, since 5
	 * differs from 0.
	 */
	@Override
	public boolean validateChildUnits(Long teamId, int unitId) {
		List<Team> children = getTeamChildren(teamId);
		boolean valid = true;

		for (Team t : children) {
			if (!valid) {
				break;
			}

			if (t.getUnit() != null && t.getUnit().getId() != unitId) {
				return false;
			}

			if (t.getUnit() == null && unitId > 0) {
				return false;
			}

			// Recurses only into children that have children of their own; a false result stops
			// the loop at the next child.
			if (countTeams(t.getId()) > 0) {
				valid = validateChildUnits(t.getId(), unitId);
			}
		}
		return valid;
	}

	/**
	 * Only root teams take a unit directly; child teams return at once. A null unitId clears the
	 * unit, and the change goes down to every non-deleted descendant.
	 */
	@Override
	public void addTeamToUnit(long teamId, Integer unitId) {
		final TeamMapping team = ao.get(TeamMapping.class, Long.valueOf(teamId));
		if (team == null || team.getParentTeam() != null) {
			return;
		}
		UnitMapping unit = null;
		if (unitId != null) {
			unit = ao.get(UnitMapping.class, unitId);
		}
		team.setUnit(unit);
		team.save();
		addTeamChildrenToUnit(teamId, unit);
	}

	/**
	 * Depth-first; deleted children and the subtrees below them are not reached because the child
	 * query skips deleted teams.
	 */
	private void addTeamChildrenToUnit(long teamId, UnitMapping unit) {
		TeamMapping[] teams = getTeamChildrenMappings(teamId);
		if (teams != null) {
			for (TeamMapping t : teams) {
				t.setUnit(unit);
				t.save();
				addTeamChildrenToUnit(t.getID(), unit);
			}
		}
	}

	/**
	 * True when the team or any non-deleted descendant has a non-deleted objective.
	 */
	@Override
	public boolean teamObjExistsForTeamHierarchy(long teamId) {
		if (getTeamObjectivesCount(teamId) > 0) {
			return true;
		}
		return teamObjForChildTeamExists(teamId);
	}

	/**
	 * Depth-first over non-deleted children, returning at the first team that has an objective.
	 */
	private boolean teamObjForChildTeamExists(long teamId) {
		final TeamMapping[] children = getTeamChildrenMappings(teamId);
		boolean valid = false;
		if (children != null) {
			for (TeamMapping t : children) {
				if (!valid) {
					if (getTeamObjectivesCount(t.getID()) > 0) {
						return true;
					}
					valid = teamObjForChildTeamExists(t.getID());
				}
			}
		}
		return valid;
	}


	/**
	 * True when userId leads a team in teamId's ancestor chain, the team itself left out. Oracle
	 * uses CONNECT BY, other databases except MySQL use a recursive CTE, and MySQL gets a Java
	 * walk after the callback ends. A query error is logged and counts as false.
	 */
	@Override
	public boolean isIndirectTL(final Long teamId, final Long userId) {
		// A StringBuilder lets the anonymous callback pass the product name out, since it can only
		// capture effectively final locals.
		final StringBuilder databaseProductName = new StringBuilder();

		final TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
		boolean result = executor.execute(new ConnectionCallback<Boolean>() {
			@Override
			public Boolean execute(Connection connection) {
				long count = 0;
				try {
					JdbcQuery query = new JdbcQuery(connection, ao, "", false);
					query.from(TeamMapping.class);
					final String tableName = query.getQueryTableName();

					databaseProductName.append(connection.getMetaData().getDatabaseProductName());

					// Starts at the team and follows PARENT_TEAM_ID upward, counting rows led by
					// the user other than the team itself.
					if ("oracle".equalsIgnoreCase(databaseProductName.toString())) {
						StringBuilder qStr = new StringBuilder();
						qStr.append("SELECT COUNT(").append(query.processId("ID")).append(") FROM ").append(tableName)
								.append(" WHERE ").append(query.processId("TEAM_LEAD_ID")).append(" = ").append(userId)
								.append(" AND ").append(query.processId("ID")).append(" != ").append(teamId)
								.append(" START WITH ").append(query.processId("ID")).append(" = ").append(teamId)
								.append(" CONNECT BY PRIOR ").append(query.processId("PARENT_TEAM_ID")).append(" = ").append(query.processId("ID"));

						String sql = qStr.toString();
						count = isIndirectTL(query, sql, connection);
					} else if (!"mysql".equalsIgnoreCase(databaseProductName.toString())) {
						String recursiveTable = "ANCESTRY";

						final StringBuilder initialSelect = new StringBuilder();
						initialSelect.append("SELECT").append(" ").append(query.processId("ID")).append(", ").append(query.processId("PARENT_TEAM_ID")).append(", ")
								.append(query.processId("TEAM_LEAD_ID")).append(", 1 AS LVL FROM ").append(tableName).append(" WHERE ").append(query.processId("ID")).append(" = ").append(teamId);

						final StringBuilder recursiveSelect = new StringBuilder();
						recursiveSelect.append("SELECT C.").append(query.processId("ID")).append(", C.").append(query.processId("PARENT_TEAM_ID")).append(", C.")
								.append(query.processId("TEAM_LEAD_ID")).append(", P.LVL + 1 FROM ").append(tableName).append(" AS C JOIN ").append(recursiveTable).append(" AS P ON P.")
								.append(query.processId("PARENT_TEAM_ID")).append(" = C.").append(query.processId("ID"));

						final StringBuilder finalSelect = new StringBuilder();
						finalSelect.append("SELECT COUNT(").append(query.processId("ID")).append(") FROM ").append(recursiveTable).append(" WHERE ")
								.append(query.processId("TEAM_LEAD_ID")).append(" = ").append(userId).append(" AND ").append(query.processId("ID")).append(" != ").append(teamId);

						StringBuilder qStr = new StringBuilder();
						qStr.append("WITH ");
						// Only PostgreSQL gets the RECURSIVE keyword.
						if ("postgresql".equalsIgnoreCase(databaseProductName.toString())) {
							qStr.append("RECURSIVE ");
						}
						qStr.append(recursiveTable).append(" AS (");
						qStr.append(initialSelect);
						qStr.append(" UNION ALL ");
						qStr.append(recursiveSelect);
						qStr.append(") ");
						qStr.append(finalSelect);

						String sql = qStr.toString();
						count = isIndirectTL(query, sql, connection);

					}
				} catch (Exception e) {
					log.error("Error in isIndirectTL ", e);
				}
				return count > 0;
			}
		});

		// For MySQL no query ran and the callback returned false, so the result is replaced by the
		// Java walk.
		if ("mysql".equalsIgnoreCase(databaseProductName.toString())) {
			result = isIndirectTLMysql(teamId, userId);
		}
		return result;
	}

	/**
	 * Runs the count query and returns the first column of the first row, or 0 when no row comes
	 * back.
	 */
	private long isIndirectTL(JdbcQuery query, String sql, Connection connection) throws SQLException {
		try (final PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			query.setQueryStatementProperties(stmt);
			try (final ResultSet rs = stmt.executeQuery()) {
				query.setQueryResultSetProperties(rs);
				if (rs.next()) {
					return rs.getLong(1);
				}
			}
		}

		return 0;
	}


	/**
	 * Walks at most 20 ancestors through getById, starting at the parent, and returns true at the
	 * first whose lead equals userId; ancestors beyond 20 levels are not checked.
	 */
	private boolean isIndirectTLMysql(Long teamId, Long userId) {
		final TeamMapping team = ao.get(TeamMapping.class, teamId);
		Team teamDetails = TransformationUtils.transformTeam(team);
		if (teamDetails.getParentTeamId() != null && teamDetails.getParentTeamId() > 0) {
			Team t = teamDetails;
			for (int level = 0; level < 20 && t.getParentTeamId() != null && t.getParentTeamId() > 0; level++) {
				t = getById(t.getParentTeamId());
				if (t.getTeamLeadId() != null && t.getTeamLeadId().equals(userId)) {
					return true;
				}
			}
		}

		return false;
	}

}
