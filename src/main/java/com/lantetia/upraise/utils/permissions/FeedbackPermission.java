package com.lantetia.upraise.utils.permissions;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.models.cf.FeedbackTeamSharing;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;

import java.util.ArrayList;
import java.util.List;

public class FeedbackPermission {

	private FeedbackPermission() {
		super();
	}

	/**
	 * Feedback Give Create Permissions
	 */

	// Create give Feedback permission
	public static boolean hasCreateGiveFeedbackPermission(User loggedinUser) {
		return (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_create", "prm_feed_give_create_for_team_member")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_create", "prm_feed_give_create_for_direct_reports")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_create", "prm_feed_give_create_for_indirect_reports")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_create", "prm_feed_give_create_for_dir_mngr")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_create", "prm_feed_give_create_for_indirect_managers")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_create", "prm_feed_give_create_for_any"))
				&& hasShowFeedbackMenu(loggedinUser);
	}

	// Create give Feedback permission for Team Member
	public static boolean hasCreateGiveFeedbackForTeamMember(User loggedinUser, User feedbackFor) {
		return hasTeamMember(loggedinUser, feedbackFor, "prm_feed_give_create", "prm_feed_give_create_for_team_member");
	}

	// Create give Feedback permission for Direct Reports
	public static boolean hasCreateGiveFeedbackForDirectReports(User loggedinUser, User feedbackFor) {
		return hasDirectReports(loggedinUser, feedbackFor, "prm_feed_give_create", "prm_feed_give_create_for_direct_reports");
	}

	// Create give Feedback permission for Indirect Reports
	public static boolean hasCreateGiveFeedbackForIndirectReports(User loggedinUser, User feedbackFor) {
		return hasIndirectDirectReports(loggedinUser, feedbackFor, "prm_feed_give_create", "prm_feed_give_create_for_indirect_reports");
	}

	// Create give Feedback permission for Direct Manager
	public static boolean hasCreateGiveFeedbackForDirectManager(User loggedinUser, User feedbackFor) {
		return hasDirectManager(loggedinUser, feedbackFor, "prm_feed_give_create", "prm_feed_give_create_for_dir_mngr");

	}

	// Create give Feedback permission for inDirect Manager
	public static boolean hasCreateGiveFeedbackForInDirectManager(User loggedinUser, User feedbackFor) {
		return hasIndirectManager(loggedinUser, feedbackFor, "prm_feed_give_create", "prm_feed_give_create_for_indirect_managers");

	}

	// Create give Feedback permission for Any
	public static boolean hasCreateGiveFeedbackForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_create", "prm_feed_give_create_for_any");

	}

	// Create give Feedback permission
	public static boolean hasCreateGiveFeedback(User loggedinUser, User feedbackFor) {

		return (hasCreateGiveFeedbackForAny(loggedinUser) || hasCreateGiveFeedbackForTeamMember(loggedinUser, feedbackFor)
				|| hasCreateGiveFeedbackForDirectReports(loggedinUser, feedbackFor) || hasCreateGiveFeedbackForIndirectReports(loggedinUser, feedbackFor)
				|| hasCreateGiveFeedbackForDirectManager(loggedinUser, feedbackFor) || hasCreateGiveFeedbackForInDirectManager(loggedinUser, feedbackFor))
				&& hasShowFeedbackMenu(loggedinUser);

	}

	/**
	 * Feedback Give View Permissions
	 */

	// feedback give View permission for any
	public static boolean hasGiveFeedbackViewAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_view", "prm_feed_give_view_for_any") && hasShowFeedbackMenu(loggedinUser);
	}

	// feedback give View permission for Creator
	public static boolean hasGiveFeedbackViewForCreator(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_view", "prm_feed_give_view_for_creator")
				&& hasShowFeedbackMenu(loggedinUser);
	}

	// feedback give View permission for shared
	public static boolean hasGiveFeedbackViewForShared(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_view", "prm_feed_give_view_for_shared")
				&& hasShowFeedbackMenu(loggedinUser);
	}

	// feedback give View permission
	public static boolean hasGiveFeedbackView(User loggedinUser) {
		return (hasGiveFeedbackViewAny(loggedinUser) || hasGiveFeedbackViewForCreator(loggedinUser) || hasGiveFeedbackViewForShared(loggedinUser))
				&& hasShowFeedbackMenu(loggedinUser);
	}

	/**
	 * Feedback Give View Permissions for a given feedback
	 */
	// feedback give View permission for creator
	public static boolean hasGiveFeedbackViewPermForCreator(User loggedinUser, Feedback feedback) {
		return loggedinUser.getUsername().equals(feedback.getCreator()) && PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_view",
				"prm_feed_give_view_for_creator");
	}

	// feedback give View permission for shared
	public static boolean hasGiveFeedbackViewPermForShared(User loggedinUser, Feedback feedback) {
		return hasFeedbackShared(loggedinUser, feedback)
				&& PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_view", "prm_feed_give_view_for_shared");
	}

	// feedback give View permission for any
	public static boolean hasGiveFeedbackViewPermForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_view", "prm_feed_give_view_for_any");
	}

	// feedback give View permission
	public static boolean hasGiveFeedbackViewPermission(User loggedinUser, Feedback feedback) {
		return (hasGiveFeedbackViewPermForAny(loggedinUser) || hasGiveFeedbackViewPermForCreator(loggedinUser, feedback)
				|| hasGiveFeedbackViewPermForShared(loggedinUser, feedback)) && hasShowFeedbackMenu(loggedinUser);
	}

	/**
	 * Feedback Request View Permissions
	 */

	// feedback request View permission for Creator
	public static boolean hasRequestFeedbackViewForCreator(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_view", "prm_feed_req_view_for_creator")
				&& hasShowFeedbackMenu(loggedinUser);
	}

	// feedback request View permission for Req Receiver
	public static boolean hasRequestFeedbackViewForReqReceiver(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_view", "prm_feed_req_view_for_req_receiver")
				&& hasShowFeedbackMenu(loggedinUser);
	}

	// feedback request View permission for Any
	public static boolean hasRequestFeedbackViewForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_view", "prm_feed_req_view_for_any") && hasShowFeedbackMenu(loggedinUser);
	}

	// feedback request View permission
	public static boolean hasRequestFeedbackViewPermission(User loggedinUser) {
		return hasRequestFeedbackViewForAny(loggedinUser) || hasRequestFeedbackViewForCreator(loggedinUser) || hasRequestFeedbackViewForReqReceiver(loggedinUser);
	}

	/**
	 * Feedback Give Edit Permissions
	 */

	public static boolean hasEditGiveFeedbackPermission(User loggedinUser, Feedback feedback) {
		return (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_edit", "prm_feed_give_edit_for_any")
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_edit", "prm_feed_give_edit_for_creator")
						&& loggedinUser.getUsername().equals(feedback.getCreator()))
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_edit", "prm_feed_give_edit_for_shared")
						&& hasFeedbackShared(loggedinUser, feedback)))
				&& hasShowFeedbackMenu(loggedinUser);
	}

	/**
	 * Feedback Give Delete Permissions
	 */

	public static boolean hasDeleteGiveFeedbackPermission(User loggedinUser, Feedback feedback) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_delete", "prm_feed_give_delete_for_any")
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_delete", "prm_feed_give_delete_for_creator")
						&& loggedinUser.getUsername().equals(feedback.getCreator()))
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_delete", "prm_feed_give_delete_for_shared")
						&& hasFeedbackShared(loggedinUser, feedback) && hasShowFeedbackMenu(loggedinUser));
	}

	/**
	 * Feedback Request Create Permissions
	 */

	// feedback request create permission
	public static boolean hasCreateRequestFeedbackPermission(User loggedinUser) {
		return (hasCreateRequestFeedbackForAny(loggedinUser) || PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_create", "prm_feed_req_create_for_creator")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_create", "prm_feed_req_create_for_team_member")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_create", "prm_feed_req_create_for_direct_reports")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_create", "prm_feed_req_create_for_indirect_reports")) && hasShowFeedbackMenu(loggedinUser);
	}

	// feedback request create permission for any
	public static boolean hasCreateRequestFeedbackForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_create", "prm_feed_req_create_for_any");
	}

	// Create request Feedback permission for Self
	public static boolean hasCreateRequestFeedbackForSelf(User loggedinUser, User feedbackRequestFor) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_create", "prm_feed_req_create_for_creator") && loggedinUser.getUsername().equals(feedbackRequestFor.getUsername());
	}

	// Create request Feedback permission for Team Member
	public static boolean hasCreateRequestFeedbackForTeamMember(User loggedinUser, User feedbackRequestFor) {
		return hasTeamMember(loggedinUser, feedbackRequestFor, "prm_feed_req_create", "prm_feed_req_create_for_team_member");
	}

	// Create request Feedback permission for Direct Reports
	public static boolean hasCreateRequestFeedbackForDirectReports(User loggedinUser, User feedbackRequestFor) {
		return hasDirectReports(loggedinUser, feedbackRequestFor, "prm_feed_req_create", "prm_feed_req_create_for_direct_reports");
	}

	// Create request Feedback permission for Indirect Reports
	public static boolean hasCreateRequestFeedbackForIndirectReports(User loggedinUser, User feedbackRequestFor) {
		return hasIndirectDirectReports(loggedinUser, feedbackRequestFor, "prm_feed_req_create", "prm_feed_req_create_for_indirect_reports");
	}

	// feedback request create permission
	public static boolean hasCreateRequestFeedback(User loggedinUser, User feedbackRequestFor) {
		return ( hasCreateRequestFeedbackForAny(loggedinUser) || hasCreateRequestFeedbackForSelf(loggedinUser, feedbackRequestFor) || hasCreateRequestFeedbackForTeamMember(loggedinUser, feedbackRequestFor)
				|| hasCreateRequestFeedbackForDirectReports(loggedinUser, feedbackRequestFor) || hasCreateRequestFeedbackForIndirectReports(loggedinUser, feedbackRequestFor)) && hasShowFeedbackMenu(loggedinUser);
	}

	/**
	 * Feedback Request Delete Permissions
	 */
	public static boolean hasDeleteRequestFeedback(User loggedinUser, String createdBy) {
		return (PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_delete", "prm_feed_req_delete_for_creator") && loggedinUser.getUsername().equals(createdBy))
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_feed_req_delete", "prm_feed_req_delete_for_any") && hasShowFeedbackMenu(loggedinUser));
	}

	/**
	 * Feedback Manage Permissions
	 */

	//feedback manage
	public static boolean hasManageFeedback(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_manage", null) && hasShowFeedbackMenu(loggedinUser);
	}

	/**
	 * Feedback Show Menu Permissions
	 */

	//show feedback menus permission
	public static boolean hasShowFeedbackMenu(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_feed_show_menu", null);
	}

	/**
	 * Feedback Give Edit Sharing Permissions
	 */

	// Give feedback edit sharing permission
	public static boolean hasGiveFeedbackEditSharingPermission(User loggedinUser, Feedback dbFeedback) {
		return (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_edit_sharing", "prm_feed_give_edit_sharing_for_any")
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_edit_sharing", "prm_feed_give_edit_sharing_for_creator") && dbFeedback.getCreator().equals(loggedinUser.getUsername()))
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_edit_sharing", "prm_feed_give_edit_sharing_for_receiver") && dbFeedback.getReceiver().equals(loggedinUser.getUsername()))
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_feed_give_edit_sharing", "prm_feed_give_edit_shar_for_shared")
						&& hasFeedbackShared(loggedinUser, dbFeedback))) && hasShowFeedbackMenu(loggedinUser);
	}

	/**
	 * Validate the Logged In User shares a team with fedbackFor and has the permission.
	 * 
	 * @param loggedinUser - Logged In User
	 * @param fedbackFor - User instance
	 * @param permission - Permission
	 * @param permissionOption - permission option
	 * @return true or false
	 */
	public static boolean hasTeamMember(User loggedinUser, User fedbackFor, String permission, String permissionOption) {
		boolean hasPermission = false;
		if (loggedinUser.getTeams() != null && !loggedinUser.getTeams().isEmpty()) {
			List<Long> teams = new ArrayList<>();
			for (Team team : loggedinUser.getTeams()) {
				teams.add(team.getId());
			}

			TeamService teamService = StaticAccessor.getTeamService();

			boolean isMember = teamService.hasTeamMemberExists(teams, fedbackFor.getId());

			hasPermission = PermissionUtils.hasPermission(loggedinUser, permission, permissionOption)
					&& isMember;
		}
		return hasPermission;
	}

	/**
	 * Validate the Logged In User is the direct manager of fedbackFor and has the permission.
	 * 
	 * @param loggedinUser - Logged In User
	 * @param fedbackFor - User instance
	 * @param permission- Permission
	 * @param permissionOption - permission option
	 * @return true or false
	 */
	public static boolean hasDirectReports(User loggedinUser, User fedbackFor, String permission, String permissionOption) {

		boolean hasPermission = false;

		if (fedbackFor.getManager() != null) {
			hasPermission =  PermissionUtils.hasPermission(loggedinUser, permission, permissionOption)
					&& loggedinUser.getId().equals(fedbackFor.getManager().getId());
		}
		return hasPermission;
	}

	/**
	 * Validate the Logged In User is an indirect manager of fedbackFor and has the permission.
	 * 
	 * @param loggedinUser - Logged In User
	 * @param fedbackFor - User instance
	 * @param permission- Permission
	 * @param permissionOption - permission option
	 * @return true or false
	 */
	private static boolean hasIndirectDirectReports(User loggedinUser, User fedbackFor, String permission, String permissionOption) {
		boolean hasPermission = false;
		UserService userService = StaticAccessor.getUserService();
		if (fedbackFor != null) {
			boolean isExist = userService.isIndirectManager(fedbackFor.getUsername(), loggedinUser.getId());
			hasPermission = (isExist) ? PermissionUtils.hasPermission(loggedinUser, permission, permissionOption)
					: false;
		}
		return hasPermission;
	}

	/**
	 * Validate fedbackFor is the direct manager of the Logged In User and the user has the permission.
	 * 
	 * @param loggedinUser - Logged In User
	 * @param fedbackFor - User instance
	 * @param permission - Permission
	 * @param permissionOption - permission option
	 * @return true or false
	 */
	public static boolean hasDirectManager(User loggedinUser, User fedbackFor, String permission, String permissionOption) {
		boolean hasPermission = false;
		if (loggedinUser.getManager() != null) {
			hasPermission =  PermissionUtils.hasPermission(loggedinUser, permission, permissionOption)
					&& fedbackFor.getId().equals(loggedinUser.getManager().getId());
		}
		return hasPermission;
	}

	/**
	 * Validate fedbackFor is an indirect manager of the Logged In User and the user has the permission.
	 * 
	 * @param loggedinUser - Logged In User
	 * @param fedbackFor - User instance
	 * @param permission - Permission
	 * @param permissionOption - permission option
	 * @return true or false
	 */
	private static boolean hasIndirectManager(User loggedinUser, User fedbackFor, String permission, String permissionOption) {
		boolean hasPermission = false;
		UserService userService = StaticAccessor.getUserService();
		boolean isExist = userService.isIndirectManager(loggedinUser.getUsername(), fedbackFor.getId());
		hasPermission = (isExist) ? PermissionUtils.hasPermission(loggedinUser, permission, permissionOption)
				: false;
		return hasPermission;
	}

	/**
	 * Validate the feedback is shared with logged-in user/team
	 * 
	 * @param loggedinUser - Logged In User
	 * @param feedback - Feedback
	 * @return true or false
	 */

	public static boolean hasFeedbackShared(User loggedinUser, Feedback feedback) {
		boolean hasPermission = false;
		if (Constants.FEEDBACK_SHARED_WITH_ALL == feedback.getSharedWith()) {
			hasPermission = true;
		} else {
			for (FeedbackSharing sharing : feedback.getFeedbackSharings()) {
				if (sharing.getUsername().equals(loggedinUser.getUsername())) {
					hasPermission = true;
					break;
				}
			}
			if (!hasPermission) {
				List<FeedbackTeamSharing> teamSharingsList = feedback.getFeedbackTeamSharings();
				if (teamSharingsList != null && !teamSharingsList.isEmpty() && loggedinUser.getTeams() != null && loggedinUser.getTeams().size() > 0) {
					for (FeedbackTeamSharing teamSharing : teamSharingsList) {
						if (loggedinUser.getTeams().contains(teamSharing.getTeam())) {
							hasPermission = true;
							break;
						}
					}
				}
			}
		}
		return hasPermission;
	}
}
