/*
 * Static checks of whether a logged-in user may use company directory features: adding, viewing
 * and editing users, designations, roles, HRMS sync, teams, reports and settings. Each check
 * passes a permission key, and sometimes an option key, to PermissionUtils.hasPermission. Scoped
 * checks also test how the logged-in user relates to the target user or team, through the
 * UserService and TeamService returned by StaticAccessor. The composite edit and delete checks OR
 * these together with the "for any" option first, so the relation lookups run only when that broad
 * option is not held. The class keeps no state.
 */
package com.lantetia.upraise.utils.permissions;

import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;

import org.apache.commons.lang3.StringUtils;

public class CompanyDirectoryPermission {

	/**
	 * The private constructor stops instantiation, since every member is static.
	 */
	private CompanyDirectoryPermission() {
	}

	/**
	 * True when the user holds any one of add-users, manage-designation or HRMS-sync; evaluation
	 * stops at the first granted one.
	 */
	public static boolean hasManageUserDesiHrmsPermission(final User loggedinUser) {
		return hasAddUsersPermission(loggedinUser) || hasManageDesignationPermission(loggedinUser)
				|| hasManageHrmsSynchPermission(loggedinUser);
	}

	public static boolean hasAddUsersPermission(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_add_users", null);
	}

	/**
	 * Both the edit option and an exact username match are required, so holding the for-self
	 * option never grants editing of another user.
	 */
	public static boolean hasEditUsersForSelf(final User loggedinUser, final User compDirUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_edit_users",
				"prm_comp_dir_edit_users_for_self")
				&& loggedinUser.getUsername().equals(compDirUser.getUsername());
	}

	public static boolean hasEditUsersForDirectManager(final User loggedinUser, final User compDirUser) {
		return hasEditUserForDirectManager(loggedinUser, compDirUser, "prm_comp_dir_edit_users",
				"prm_comp_dir_edit_users_dir_mngr");
	}

	public static boolean hasEditUsersForInDirectManager(final User loggedinUser, final User compDirUser) {
		return hasEditUserForInDirectManager(loggedinUser, compDirUser, "prm_comp_dir_edit_users",
				"prm_comp_dir_edit_users_for_indir_mngr");
	}

	public static boolean hasEditUsersForAny(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_edit_users",
				"prm_comp_dir_edit_users_for_any");
	}

	/**
	 * The OR runs left to right, so a "for any" grant returns true before the direct and indirect
	 * manager checks make their service lookups.
	 */
	public static boolean hasEditUsersPermission(final User loggedinUser, final User compDirUser) {
		boolean hasPermission = false;
		hasPermission = hasEditUsersForAny(loggedinUser)
				|| hasEditUsersForSelf(loggedinUser, compDirUser)
				|| hasEditUsersForDirectManager(loggedinUser, compDirUser)
				|| hasEditUsersForInDirectManager(loggedinUser, compDirUser);

		return hasPermission;
	}

	/**
	 * Checks whether any edit-users option is granted, without checking the relation to a specific user.
	 */
	public static boolean hasOnlyEditUsersPermission(final User loggedinUser) {
		// Unlike hasEditUsersPermission, this tests the option keys alone and does no relation
		// lookup. A user holding only the for-self option therefore gets true here, even though
		// that user could edit no one but themselves.
		boolean hasPermission = false;
		hasPermission = hasEditUsersForAny(loggedinUser)
				|| PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_edit_users",
						"prm_comp_dir_edit_users_for_self")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_edit_users",
						"prm_comp_dir_edit_users_dir_mngr")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_edit_users",
						"prm_comp_dir_edit_users_for_indir_mngr");

		return hasPermission;
	}

	public static boolean hasViewUsersPermission(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_view_users", null);
	}

	public static boolean hasManageDesignationPermission(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser,
				"prm_comp_dir_manage_designation", null);
	}

	public static boolean hasManageRolesPermissionTab(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser,
				"prm_comp_dir_manage_roles_perms", null);
	}

	public static boolean hasManageHrmsSynchPermission(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser,
				"prm_comp_dir_manage_hrms_synch", null);
	}

	public static boolean hasCreateTeamPermission(final User loggedinUser) {

		return PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_create_team",
				null);
	}

	/**
	 * Passes when the edit option for team leads is held and the logged-in user's id equals the
	 * team's lead id.
	 */
	public static boolean hasEditTeamForTeamLead(final User loggedinUser, final Team team) {
		return hasPermForTeamLead(loggedinUser, team, "prm_comp_dir_edit_team",
				"prm_comp_dir_edit_team_for_team_lead");
	}

	public static boolean hasEditTeamForTeamMember(final User loggedinUser, final Team team) {
		return hasPermForTeamMember(loggedinUser, team, "prm_comp_dir_edit_team",
				"prm_comp_dir_edit_team_for_team_member");
	}

	/**
	 * The indirect team lead relation is decided by TeamService.isIndirectTL, not in this class.
	 */
	public static boolean hasEditTeamForIndirectTeamLead(final User loggedinUser, final Team team) {
		return hasPermForIndirectTeamLead(loggedinUser, team, "prm_comp_dir_edit_team",
				"prm_comp_dir_edit_team_for_indirect_team_lead");
	}

	public static boolean hasEditTeamForAny(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_edit_team",
				"prm_comp_dir_edit_team_for_any");
	}

	/**
	 * The broad "for any" option is tried first; the team-based checks, some of which call
	 * TeamService, follow only if it fails.
	 */
	public static boolean hasEditTeamPermission(final User loggedinUser, final Team team) {
		return hasEditTeamForAny(loggedinUser)
				|| hasEditTeamForTeamLead(loggedinUser, team)
				|| hasEditTeamForTeamMember(loggedinUser, team)
				|| hasEditTeamForIndirectTeamLead(loggedinUser, team);
	}

	public static boolean hasDeleteTeamForTeamLead(final User loggedinUser, final Team team) {
		return hasPermForTeamLead(loggedinUser, team, "prm_comp_dir_delete_team",
				"prm_comp_dir_delete_team_for_team_lead");
	}

	public static boolean hasDeleteTeamForTeamMember(final User loggedinUser, final Team team) {
		return hasPermForTeamMember(loggedinUser, team, "prm_comp_dir_delete_team",
				"prm_comp_dir_delete_team_for_team_member");
	}

	public static boolean hasDeleteTeamForIndirectTeamLead(final User loggedinUser, final Team team) {
		return hasPermForIndirectTeamLead(loggedinUser, team, "prm_comp_dir_delete_team",
				"prm_comp_dir_delete_team_for_indirect_team_lead");
	}

	public static boolean hasDeleteTeamForAny(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_delete_team",
				"prm_comp_dir_delete_team_for_any");
	}

	public static boolean hasViewTeamPermission(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_comp_dir_view_team",
				null);
	}

	/**
	 * Same order as hasEditTeamPermission, but with the delete permission keys.
	 */
	public static boolean hasDeleteTeamPermission(final User loggedinUser, final Team team) {
		return hasDeleteTeamForAny(loggedinUser)
				|| hasDeleteTeamForTeamLead(loggedinUser, team)
				|| hasDeleteTeamForTeamMember(loggedinUser, team)
				|| hasDeleteTeamForIndirectTeamLead(loggedinUser, team);
	}

	/**
	 * Access to the directory as a whole needs only one of the five section permissions to be
	 * granted.
	 */
	public static boolean hasViewComoanyDirPermission(final User loggedinUser) {
		return hasViewUsersPermission(loggedinUser)
				|| hasViewTeamPermission(loggedinUser)
				|| hasManageDesignationPermission(loggedinUser)
				|| hasManageRolesPermissionTab(loggedinUser)
				|| hasManageHrmsSynchPermission(loggedinUser);
	}

	/**
	 * Gives the same result as hasManageSettingsPermission, which it calls.
	 */
	public static boolean hasManageSettingPermission(final User loggedinUser) {
		return hasManageSettingsPermission(loggedinUser);
	}

	/**
	 * The check is scoped to the team's lead: the option must be held and the logged-in user must
	 * be the lead.
	 */
	private static boolean hasPermForTeamLead(final User loggedinUser, final Team team,
			final String permission, final String permissionOption) {
		boolean hasPermission = false;
		// A lead id that is null, or zero or negative, returns false without consulting
		// PermissionUtils; for example, a lead id of 0 gives false even for a user who holds the
		// option.
		if (team.getTeamLeadId() != null && team.getTeamLeadId() > 0) {
			hasPermission = PermissionUtils.hasPermission(loggedinUser, permission, permissionOption)
					&& loggedinUser.getId().equals(team.getTeamLeadId());
		}
		return hasPermission;
	}

	public static boolean hasPermForTeamMember(final User loggedinUser, final Team team,
			final String permission, final String permissionOption) {
		// Membership is looked up through TeamService before the permission test, so the service
		// call happens even when the option is not held.
		boolean hasPermission = false;
		final TeamService teamService = StaticAccessor.getTeamService();
		final boolean isMember = teamService.checkTeamMemberExists(team.getId(), loggedinUser.getId());
		hasPermission = PermissionUtils.hasPermission(loggedinUser, permission, permissionOption) && isMember;
		return hasPermission;
	}

	private static boolean hasPermForIndirectTeamLead(final User loggedinUser, final Team team,
			final String permission, final String permissionOption) {
		boolean hasPermission = false;
		// A null team returns false without calling TeamService or PermissionUtils.
		if (team != null) {
			final TeamService teamService = StaticAccessor.getTeamService();
			final boolean isExist = teamService.isIndirectTL(team.getId(), loggedinUser.getId());
			hasPermission = PermissionUtils.hasPermission(loggedinUser, permission, permissionOption) && isExist;
		}
		return hasPermission;
	}

	/**
	 * The target's manager is read from the user record fetched by username, rather than from the
	 * compDirUser object passed in.
	 */
	private static boolean hasEditUserForDirectManager(final User loggedinUser, final User compDirUser,
			final String permission, final String permissionOption) {
		boolean hasPermission = false;
		// A null, empty or whitespace-only target username gives false, because there is nothing
		// to look the user up by.
		if (!StringUtils.isBlank(compDirUser.getUsername())) {
			final UserService userService = StaticAccessor.getUserService();
			// The first argument passed to findByUsername is null; the lookup key is the target's
			// username.
			final User owner = userService.findByUsername(null, compDirUser.getUsername());
			// If no user is found, or the user has no manager, the result stays false. Otherwise
			// the manager's username must equal the logged-in user's username.
			if (owner != null && owner.getManager() != null) {
				hasPermission = PermissionUtils.hasPermission(loggedinUser, permission, permissionOption)
						&& loggedinUser.getUsername().equals(owner.getManager().getUsername());
			}
		}
		return hasPermission;
	}

	private static boolean hasEditUserForInDirectManager(final User loggedinUser, final User compDirUser,
			final String permission, final String permissionOption) {
		boolean hasPermission = false;
		// Same blank-username guard as the direct-manager check; here the relation is decided by
		// UserService.isIndirectManager, using the target's username and the logged-in user's id.
		if (StringUtils.isNotBlank(compDirUser.getUsername())) {
			final UserService userService = StaticAccessor.getUserService();
			final boolean isExist = userService.isIndirectManager(compDirUser.getUsername(), loggedinUser.getId());
			hasPermission = PermissionUtils.hasPermission(loggedinUser, permission, permissionOption) && isExist;
		}
		return hasPermission;
	}

	/**
	 * A standalone permission with no option key, checked the same way as the directory
	 * permissions.
	 */
	public static boolean hasViewReportsPermission(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_view_reports", null);
	}

	public static boolean hasManageSettingsPermission(final User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_manage_settings", null);
	}
}
