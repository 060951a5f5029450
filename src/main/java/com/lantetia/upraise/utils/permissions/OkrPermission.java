/*
 * Decides whether a user may create, view, edit, delete, punch in, reopen, grade, close or
 * otherwise act on objectives, key results, comments, attachments, key-result actions, reminders
 * and grades. Each leaf check pairs a permission key with one option key through
 * PermissionUtils.hasPermission. Options tied to a relation add a test linking the user to the
 * item: owner or creator username, team lead id, team membership or indirect lead via TeamService,
 * or direct or indirect manager via UserService. Per-kind methods OR the leaf checks behind a type
 * guard (1, 2 and 3 route to the company, team and individual methods), and the *Perm methods
 * dispatch on the objective's type. Single-argument overloads only ask whether any option is
 * granted, with no item to match, and the class keeps no state between calls.
 */
package com.lantetia.upraise.utils.permissions;

import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.objectives.ObjectiveTeamSharing;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and the constructor is private, so callers reach the checks as
 * OkrPermission.hasX(...) and never hold an instance. Nothing is cached, so each call re-reads
 * grants and, where a relation is needed, team or user data through StaticAccessor.
 */
public class OkrPermission {

	private OkrPermission() {
		// ignore
	}

	/**
	 * True when any create option for any of the three objective kinds is held. No objective is
	 * inspected, so a relational option such as team-lead creation counts even when the user leads
	 * no team; answers for a specific objective come from hasCreateObjectivePerm.
	 */
	public static boolean hasCreateAnyObjective(User loggedinUser) {

		return hasCreateCompanyObjective(loggedinUser) || hasCreateTeamObjective(loggedinUser) || hasCreateIndividualObjective(loggedinUser);
	}

	public static boolean hasCreateCompanyObjective(User loggedinUser) {
		// Company creation is a single grant: the option argument is null, so only the base key is
		// handed to PermissionUtils and no relation to the user is tested.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_company_obj", null);
	}

	public static boolean hasCreateTeamObjective(User loggedinUser) {
		// Any one of the four team-creation options is enough here; the lead, member and
		// indirect-lead options are not matched against a team because there is no objective to
		// match. PermissionUtils is called at most four times and evaluation stops at the first
		// grant.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_obj", "prm_okr_create_team_obj_for_team_lead")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_obj", "prm_okr_create_team_obj_for_team_member")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_obj", "prm_okr_create_team_obj_for_indirect_team_lead")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_obj", "prm_okr_create_team_obj_for_any");
	}

	public static boolean hasCreateIndividualObjective(User loggedinUser) {
		// Same pattern for individual creation with the self, direct-manager, indirect-manager and
		// for-any options; none of them is compared with an owner here.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_obj", "prm_okr_create_indi_obj_for_self")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_obj", "prm_okr_create_indi_obj_for_dir_mngr")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_obj", "prm_okr_create_indi_obj_for_indir_mngr")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_obj", "prm_okr_create_indi_obj_for_any");
	}

	public static boolean hasCreateTeamObjectiveForTeamLead(User loggedinUser, Objective objective) {
		// Passes the create keys to the shared team-lead helper, which needs an objective of type
		// 2 whose team has a positive lead id equal to the user's id before the grant is even
		// asked.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_create_team_obj", "prm_okr_create_team_obj_for_team_lead");
	}

	public static boolean hasCreateTeamObjectiveForTeamMember(User loggedinUser, Objective objective) {
		// Membership is looked up through TeamService by team id and user id; a non-member gets
		// false without the grant being checked, and the lookup runs even for users lacking the
		// option.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_create_team_obj", "prm_okr_create_team_obj_for_team_member");
	}

	public static boolean hasCreateTeamObjectiveForIndirectTeamLead(User loggedinUser, Objective objective) {
		// Indirect team lead is decided by TeamService.isIndirectTL for the objective's team; the
		// grant is checked only when that lookup answers true.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_create_team_obj", "prm_okr_create_team_obj_for_indirect_team_lead");
	}

	/**
	 * to create a team objective with any user
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasCreateTeamObjectiveForAny(User loggedinUser) {
		// The objective plays no part, so a user holding this option may create a team objective
		// for any team, and the three objective-bound terms in hasCreateTeamObjectivePermission
		// never decide the outcome for such a user.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_obj", "prm_okr_create_team_obj_for_any");
	}


	/**
	 * to create a team objective
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateTeamObjectivePermission(User loggedinUser, Objective objective) {
		// Stops at the first true term. The lead term makes no service call, while the member and
		// indirect-lead terms each query TeamService, so they run only after the lead term fails;
		// for-any comes last and needs no objective. An objective lacking type 2 or a team can
		// pass only through for-any, and the objective must be non-null because the helpers call
		// getType() on it.
		return hasCreateTeamObjectiveForTeamLead(loggedinUser, objective) || hasCreateTeamObjectiveForTeamMember(loggedinUser, objective)
				|| hasCreateTeamObjectiveForIndirectTeamLead(loggedinUser, objective) || hasCreateTeamObjectiveForAny(loggedinUser);
	}

	public static boolean hasCreateIndividualObjectiveForSelf(User loggedinUser, Objective objective) {

		// Starts false so that objectives of another type and blank owners fall through without
		// consulting PermissionUtils.
		boolean hasPermission = false;
		// Self creation means the objective's owner is the user: owner "u1" grants only to the
		// user whose username equals "u1" exactly (case-sensitive) and only when the self option
		// is also held. StringUtils.isBlank treats null, empty and whitespace-only owners alike,
		// so none of them can pass.
		if (objective.getType() == 3 && !StringUtils.isBlank(objective.getOwner())) {
			hasPermission = PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_obj", "prm_okr_create_indi_obj_for_self")
					&& loggedinUser.getUsername().equals(objective.getOwner());
		}
		return hasPermission;
	}

	public static boolean hasCreateIndividualObjectiveForDirectManager(User loggedinUser, Objective objective) {

		// Delegates with the create keys; the helper loads the owner by username and compares the
		// owner's manager's username with the user's.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_create_indi_obj", "prm_okr_create_indi_obj_for_dir_mngr");
	}

	public static boolean hasCreateIndividualObjectiveForIndirectManager(User loggedinUser, Objective objective) {

		// Delegates with the create keys; UserService.isIndirectManager decides the relation from
		// the owner's username and the user's id.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_create_indi_obj", "prm_okr_create_indi_obj_for_indir_mngr");
	}

	/**
	 * Create an individual objective for any employee
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasCreateIndividualObjectiveForAny(User loggedinUser) {
		// Ignores the objective, so the grant alone lets the user create an individual objective
		// for any owner.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_obj", "prm_okr_create_indi_obj_for_any");
	}

	public static boolean hasCreateIndividualObjectivePermission(User loggedinUser, Objective objective) {
		// Short-circuit order: self (no service call), direct manager (one UserService lookup of
		// the owner), indirect manager (one UserService query), then for-any. Every term except
		// for-any needs type 3 and a non-blank owner on the objective.
		return hasCreateIndividualObjectiveForSelf(loggedinUser, objective) || hasCreateIndividualObjectiveForDirectManager(loggedinUser, objective)
				|| hasCreateIndividualObjectiveForIndirectManager(loggedinUser, objective) || hasCreateIndividualObjectiveForAny(loggedinUser);
	}

	/**
	 * The kind is taken from the type argument, not from the objective, and okrTypeEnabled must be
	 * true for that kind. Integer.valueOf(n).equals(type) lets a null type compare false instead
	 * of throwing, so null or unknown types reach the final false. For types 2 and 3 the objective
	 * must be non-null, and because the team and individual helpers still read
	 * objective.getType(), any option other than for-any grants only when the objective carries
	 * the same type as the argument.
	 */
	public static boolean hasCreateObjectivePerm(User loggedinUser, Objective objective, Integer type, boolean okrTypeEnabled) {
		if (Integer.valueOf(1).equals(type)) {
			// Company creation never looks at the objective; the grant and the enabled flag alone
			// decide, so a null objective is accepted for type 1.
			if (hasCreateCompanyObjective(loggedinUser) && okrTypeEnabled) {
				return true;
			}
		} else if (Integer.valueOf(2).equals(type)) {
			if (hasCreateTeamObjectivePermission(loggedinUser, objective) && okrTypeEnabled) {
				return true;
			}
		} else if (Integer.valueOf(3).equals(type) && okrTypeEnabled) {
			if (hasCreateIndividualObjectivePermission(loggedinUser, objective)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasEditCompanyObjectiveForOwner(User loggedinUser, Objective objective) {
		// hasOwner compares with String.equals, so a null owner never matches. No type check
		// happens here; hasEditCompanyObjectivePermission adds the type-1 guard, so calling this
		// directly on a team objective can still answer true.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_edit_company_obj", "prm_okr_edit_company_obj_for_owner");
	}

	public static boolean hasEditCompanyObjectiveForCreator(User loggedinUser, Objective objective) {
		// Matches the objective's creator username rather than its owner; the two fields can
		// differ, so a user may pass one of these checks and fail the other.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_edit_company_obj", "prm_okr_edit_company_obj_for_creator");
	}

	public static boolean hasEditCompanyObjectiveForAny(User loggedinUser) {
		// Needs no objective; the grant alone covers every company objective once the caller's
		// type guard passes.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_edit_company_obj", "prm_okr_edit_company_obj_for_any");
	}

	public static boolean hasEditCompanyObjectivePermission(User loggedinUser, Objective objective) {

		// Stays false for every objective not of type 1, so even the for-any option does not grant
		// edit on a team objective through this method.
		boolean hasPermission = false;
		if (objective.getType() == 1) {

			// Owner first, then creator, then for-any; each term is one PermissionUtils call plus,
			// for the first two, a username comparison, and no service lookup is involved.
			hasPermission = hasEditCompanyObjectiveForOwner(loggedinUser, objective) || hasEditCompanyObjectiveForCreator(loggedinUser, objective)
					|| hasEditCompanyObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasEditTeamObjectiveForTeamLead(User loggedinUser, Objective objective) {
		// Reuses the team-lead helper with the edit keys; a team whose lead id is null, zero or
		// negative never grants through this term.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_edit_team_obj", "prm_okr_edit_team_obj_for_team_lead");
	}

	public static boolean hasEditTeamObjectiveForTeamMember(User loggedinUser, Objective objective) {
		// TeamService membership check with the edit keys; the lookup runs before the grant check.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_edit_team_obj", "prm_okr_edit_team_obj_for_team_member");
	}

	public static boolean hasEditTeamObjectiveForIndirectTeamLead(User loggedinUser, Objective objective) {
		// TeamService indirect-lead check with the edit keys; the team id and user id are passed
		// as they are.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_edit_team_obj", "prm_okr_edit_team_obj_for_indirect_team_lead");
	}

	public static boolean hasEditTeamObjectiveForOwner(User loggedinUser, Objective objective) {
		// Team objectives are also editable by their owner username, compared exactly; the team
		// itself is not consulted for this term.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_edit_team_obj", "prm_okr_edit_team_obj_for_owner");
	}

	public static boolean hasEditTeamObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the team edit keys; no team data is read.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_edit_team_obj", "prm_okr_edit_team_obj_for_creator");
	}

	public static boolean hasEditTeamObjectiveForAny(User loggedinUser) {
		// Grant alone; applies to every team objective once the type guard passes.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_edit_team_obj", "prm_okr_edit_team_obj_for_any");
	}

	public static boolean hasEditTeamObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Only type 2 reaches the six terms; every other type returns false.
		if (objective.getType() == 2) {
			// Order matters only for cost: team lead (no lookup), member and indirect lead
			// (TeamService calls), owner and creator (string compares), for-any (grant only). The
			// first true term ends evaluation, so later lookups are skipped once one relation
			// grants.
			hasPermission = hasEditTeamObjectiveForTeamLead(loggedinUser, objective) || hasEditTeamObjectiveForTeamMember(loggedinUser, objective)
					|| hasEditTeamObjectiveForIndirectTeamLead(loggedinUser, objective) || hasEditTeamObjectiveForOwner(loggedinUser, objective)
					|| hasEditTeamObjectiveForCreator(loggedinUser, objective) ||hasEditTeamObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasEditIndividualObjectiveForDirectManager(User loggedinUser, Objective objective) {

		// Direct-manager edit: the owner is loaded by username and the owner's manager must carry
		// the user's username; a missing owner or manager gives false.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_edit_indi_obj", "prm_okr_edit_indi_obj_for_dir_mngr");
	}

	public static boolean hasEditIndividualObjectiveForIndirectManager(User loggedinUser, Objective objective) {

		// Indirect-manager edit via UserService.isIndirectManager, given the owner's username and
		// the user's id.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_edit_indi_obj", "prm_okr_edit_indi_obj_for_indir_mngr");
	}

	public static boolean hasEditIndividualObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the individual edit keys; no UserService call.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_edit_indi_obj", "prm_okr_edit_indi_obj_for_owner");
	}

	public static boolean hasEditIndividualObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the individual edit keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_edit_indi_obj", "prm_okr_edit_indi_obj_for_creator");
	}

	public static boolean hasEditIndividualObjectiveForAny(User loggedinUser) {
		// Grant alone for every individual objective once the type guard passes.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_edit_indi_obj", "prm_okr_edit_indi_obj_for_any");
	}

	public static boolean hasEditIndividualObjectivePermission(User loggedinUser, Objective objective) {
		boolean hasPermission = false;
		// Guarded by type 3; the manager helpers also require a non-blank owner, but the owner,
		// creator and for-any terms do not.
		if (objective.getType() == 3) {
			// Manager terms come first and each involves a UserService call, so a user who only
			// owns the objective still triggers the owner lookup and the indirect-manager query
			// before the owner term grants.
			hasPermission = hasEditIndividualObjectiveForDirectManager(loggedinUser, objective) || hasEditIndividualObjectiveForIndirectManager(loggedinUser, objective)
					|| hasEditIndividualObjectiveForOwner(loggedinUser, objective) || hasEditIndividualObjectiveForCreator(loggedinUser, objective) || hasEditIndividualObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	/**
	 * getType() is compared with ==, which unboxes it, so a null type throws NullPointerException;
	 * types other than 1, 2 and 3 return false. Each branch calls the matching kind method, which
	 * repeats its own type check.
	 */
	public static boolean hasEditObjectivePerm(User loggedInUser, Objective objective) {

		if (objective.getType() == 1) {
			if (hasEditCompanyObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasEditTeamObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasEditIndividualObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		}

		// Reached for unknown types and whenever the chosen kind method refuses.
		return false;
	}





	/************ OBJ-DELETE  ***********/


	public static boolean hasdeleteCompanyObjectiveForOwner(User loggedinUser, Objective objective) {
		// Delete follows the edit layout with delete keys: for company objectives the owner,
		// creator and for-any options; this term compares the objective's owner username.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_delete_company_obj", "prm_okr_delete_company_obj_for_owner");
	}

	public static boolean hasdeleteCompanyObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the company delete keys; a null creator never matches.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_delete_company_obj", "prm_okr_delete_company_obj_for_creator");
	}

	public static boolean hasdeleteCompanyObjectiveForAny(User loggedinUser) {
		// Grant alone for every company objective once the type guard passes.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_delete_company_obj", "prm_okr_delete_company_obj_for_any");
	}

	public static boolean hasdeleteCompanyObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Objectives not of type 1 return false here regardless of grants.
		if (objective.getType() == 1) {

			// First true term wins; only PermissionUtils calls and string comparisons are
			// involved, with no service lookups.
			hasPermission = hasdeleteCompanyObjectiveForOwner(loggedinUser, objective) || hasdeleteCompanyObjectiveForCreator(loggedinUser, objective)
					|| hasdeleteCompanyObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasdeleteTeamObjectiveForTeamLead(User loggedinUser, Objective objective) {
		// Team-lead delete: requires type 2, a team and a positive lead id equal to the user's id,
		// and only then asks for the grant.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_delete_team_obj", "prm_okr_delete_team_obj_for_team_lead");
	}

	public static boolean hasdeleteTeamObjectiveForTeamMember(User loggedinUser, Objective objective) {
		// Membership lookup through TeamService before the delete grant is checked.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_delete_team_obj", "prm_okr_delete_team_obj_for_team_member");
	}

	public static boolean hasdeleteTeamObjectiveForIndirectTeamLead(User loggedinUser, Objective objective) {
		// Indirect-lead lookup through TeamService before the delete grant is checked.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_delete_team_obj", "prm_okr_delete_team_obj_for_indirect_team_lead");
	}

	public static boolean hasdeleteTeamObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the team delete keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_delete_team_obj", "prm_okr_delete_team_obj_for_owner");
	}

	public static boolean hasdeleteTeamObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the team delete keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_delete_team_obj", "prm_okr_delete_team_obj_for_creator");
	}

	public static boolean hasdeleteTeamObjectiveForAny(User loggedinUser) {
		// Grant alone for every team objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_delete_team_obj", "prm_okr_delete_team_obj_for_any");
	}

	public static boolean hasdeleteTeamObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Type 2 only; the same six relations as team edit, evaluated in the same order, with
		// delete keys.
		if (objective.getType() == 2) {
			hasPermission = hasdeleteTeamObjectiveForTeamLead(loggedinUser, objective) || hasdeleteTeamObjectiveForTeamMember(loggedinUser, objective)
					|| hasdeleteTeamObjectiveForIndirectTeamLead(loggedinUser, objective) || hasdeleteTeamObjectiveForOwner(loggedinUser, objective)
					|| hasdeleteTeamObjectiveForCreator(loggedinUser, objective) ||hasdeleteTeamObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasdeleteIndividualObjectiveForDirectManager(User loggedinUser, Objective objective) {

		// Direct-manager delete, decided through the owner's loaded manager record.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_delete_indi_obj", "prm_okr_delete_indi_obj_for_dir_mngr");
	}

	public static boolean hasdeleteIndividualObjectiveForIndirectManager(User loggedinUser, Objective objective) {

		// Indirect-manager delete via UserService.isIndirectManager.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_delete_indi_obj", "prm_okr_delete_indi_obj_for_indir_mngr");
	}

	public static boolean hasdeleteIndividualObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the individual delete keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_delete_indi_obj", "prm_okr_delete_indi_obj_for_owner");
	}

	public static boolean hasdeleteIndividualObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the individual delete keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_delete_indi_obj", "prm_okr_delete_indi_obj_for_creator");
	}

	public static boolean hasdeleteIndividualObjectiveForAny(User loggedinUser) {
		// Grant alone for every individual objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_delete_indi_obj", "prm_okr_delete_indi_obj_for_any");
	}

	public static boolean hasdeleteIndividualObjectivePermission(User loggedinUser, Objective objective) {
		boolean hasPermission = false;

		// Type 3 only; five relations as in individual edit, manager terms first.
		if (objective.getType() == 3) {
			hasPermission = hasdeleteIndividualObjectiveForDirectManager(loggedinUser, objective) || hasdeleteIndividualObjectiveForIndirectManager(loggedinUser, objective)
					|| hasdeleteIndividualObjectiveForOwner(loggedinUser, objective) || hasdeleteIndividualObjectiveForCreator(loggedinUser, objective) || hasdeleteIndividualObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	/**
	 * Dispatch mirrors hasEditObjectivePerm, including the NullPointerException on a null type and
	 * false for unknown types.
	 */
	public static boolean hasdeleteObjectivePerm(User loggedInUser, Objective objective) {

		if (objective.getType() == 1) {
			if (hasdeleteCompanyObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasdeleteTeamObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasdeleteIndividualObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		}

		return false;
	}




	/*************** OBJ-VIEW ****************/

	/**
	 * Has view company objective only for objective level
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewCompanyObjectiveForObjLevel(User loggedinUser) {
		// Checks only the obj-level grant; the overload taking an objective also needs
		// hasUserAccess to pass.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_company_obj", "prm_okr_view_company_obj_for_obj_level");
	}

	/**
	* view company objective only for owner
	* @param loggedinUser
	* @return
	*/
	public static boolean hasViewCompanyObjectiveForOwner(User loggedinUser) {
		// Without an objective, holding the owner option is enough; no owner is compared.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_company_obj", "prm_okr_view_company_obj_for_owner");
	}

	/**
	* view company objective only for creator
	* @param loggedinUser
	* @return
	*/
	public static boolean hasViewCompanyObjectiveForCreator(User loggedinUser) {
		// Without an objective, holding the creator option is enough; no creator is compared.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_company_obj", "prm_okr_view_company_obj_for_creator");
	}
	/**
	* view company objective for any user
	* @param loggedinUser
	* @return
	*/
	public static boolean hasViewCompanyObjectiveForAny(User loggedinUser) {
		// Shared by both hasViewCompanyObjective overloads, since the for-any option needs no
		// objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_company_obj", "prm_okr_view_company_obj_for_any");
	}
	/**
	 * Has view company objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewCompanyObjective(User loggedinUser) {
		// True if any of the four company view options is held, with no objective to match against
		// and no sharing walk.
		return hasViewCompanyObjectiveForObjLevel(loggedinUser)
				|| hasViewCompanyObjectiveForOwner(loggedinUser)
				|| hasViewCompanyObjectiveForCreator(loggedinUser)
				|| hasViewCompanyObjectiveForAny(loggedinUser);
	}

	/**
	 * view company objective for objective level, when the user has access to the objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewCompanyObjectiveForObjLevel(User loggedinUser, Objective objective) {
		// The grant is checked first, so hasUserAccess, which walks the sharing lists and team
		// units, runs only for users holding the obj-level option.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_company_obj", "prm_okr_view_company_obj_for_obj_level") &&
				hasUserAccess(loggedinUser, objective);
	}

	/**
	* view company objective only for owner
	* @param loggedinUser
	* @return
	*/
	public static boolean hasViewCompanyObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the company view keys; sharing is not consulted for this term.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_view_company_obj", "prm_okr_view_company_obj_for_owner");
	}

	/**
	* view company objective only for creator
	* @param loggedinUser
	* @return
	*/
	public static boolean hasViewCompanyObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the company view keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_view_company_obj", "prm_okr_view_company_obj_for_creator");
	}
	/**
	* Has view company objective
	* @param loggedinUser
	* @return
	*/
	public static boolean hasViewCompanyObjective(User loggedinUser, Objective objective) {
		// Unlike the edit and delete groups there is no type guard here.
		// hasViewObjectivePermission routes only type 1 to this method, but when called directly
		// on another kind, every term can still grant.
		return hasViewCompanyObjectiveForObjLevel(loggedinUser, objective)
				|| hasViewCompanyObjectiveForOwner(loggedinUser, objective)
				|| hasViewCompanyObjectiveForCreator(loggedinUser, objective)
				|| hasViewCompanyObjectiveForAny(loggedinUser);
	}


	/**
	 * Has view team objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewTeamObjectiveForObjLevel(User loggedinUser) {
		// Obj-level team view grant without the sharing check that the objective overload adds.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_obj_level");
	}

	/**
	 * Has view team objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewTeamObjectiveForTeamLead(User loggedinUser) {
		// Team-lead view grant alone; no team is compared.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_team_lead");
	}

	/**
	 * Has view team objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewTeamObjectiveForTeamMember(User loggedinUser) {
		// Team-member view grant alone; membership is not looked up.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_team_member");
	}
	/**
	 * Has view team objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewTeamObjectiveForIndTeamLead(User loggedinUser) {
		// Indirect team-lead view grant alone; no TeamService call is made.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_indirect_team_lead");
	}

	/**
	 * view team objective only for owner
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewTeamObjectiveForOwner(User loggedinUser) {
		// Owner view grant alone; no owner is compared.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_owner");
	}

	/**
	 * view team objective only for creator
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewTeamObjectiveForCreator(User loggedinUser) {
		// Creator view grant alone; no creator is compared.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_creator");
	}

	/**
	 * view team objective for any user
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewTeamObjectiveForAny(User loggedinUser) {
		// Shared by both hasViewTeamObjective overloads because for-any needs no objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_any");
	}
	/**
	 * Has view team objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewTeamObjective(User loggedinUser) {
		// Seven options; holding any one of them is enough, and no service is called because no
		// objective is given.
		return hasViewTeamObjectiveForObjLevel(loggedinUser)
				|| hasViewTeamObjectiveForTeamLead(loggedinUser)
				|| hasViewTeamObjectiveForTeamMember(loggedinUser)
				|| hasViewTeamObjectiveForIndTeamLead(loggedinUser)
				|| hasViewTeamObjectiveForOwner(loggedinUser)
				|| hasViewTeamObjectiveForCreator(loggedinUser)
				|| hasViewTeamObjectiveForAny(loggedinUser);
	}

	public static boolean hasViewTeamObjectiveForObjLevel(User loggedinUser, Objective objective) {
		// Grant first, then sharing through hasUserAccess.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_obj_level") &&
				hasUserAccess(loggedinUser, objective);
	}

	public static boolean hasViewTeamObjectiveForTeamLead(User loggedinUser, Objective objective) {
		// Team-lead view needs type 2 and a positive lead id equal to the user's id.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_team_lead");
	}

	public static boolean hasViewTeamObjectiveForTeamMember(User loggedinUser, Objective objective) {
		// Membership lookup through TeamService with the view keys.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_team_member");
	}

	public static boolean hasViewTeamObjectiveForIndTeamLead(User loggedinUser, Objective objective) {
		// Indirect-lead lookup through TeamService with the view keys.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_indirect_team_lead");
	}

	/**
	* view team objective only for owner
	* @param loggedinUser
	* @return
	*/
	public static boolean hasViewTeamObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the team view keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_owner");
	}

	/**
	* view team objective only for creator
	* @param loggedinUser
	* @return
	*/
	public static boolean hasViewTeamObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the team view keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_creator");
	}

	/**
	* Has view team objective
	* @param loggedinUser
	* @return
	*/
	public static boolean hasViewTeamObjective(User loggedinUser, Objective objective) {
		// The lead, member and indirect-lead helpers check for type 2 themselves, while the
		// obj-level, owner, creator and for-any terms do not, so this method can grant on other
		// kinds when called directly.
		return hasViewTeamObjectiveForObjLevel(loggedinUser, objective)
				|| hasViewTeamObjectiveForTeamLead(loggedinUser, objective)
				|| hasViewTeamObjectiveForTeamMember(loggedinUser, objective)
				|| hasViewTeamObjectiveForIndTeamLead(loggedinUser, objective)
				|| hasViewTeamObjectiveForOwner(loggedinUser, objective)
				|| hasViewTeamObjectiveForCreator(loggedinUser, objective)
				|| hasViewTeamObjectiveForAny(loggedinUser);
	}


	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjectiveForObjLevel(User loggedinUser) {
		// Obj-level individual view grant, without the sharing check of the objective overload.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_obj_level");
	}

	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjectiveForDirectManager(User loggedinUser) {
		// Direct-manager view grant alone; no owner or manager is loaded.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_dir_mngr");
	}

	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjectiveForInDirectManager(User loggedinUser) {
		// Indirect-manager view grant alone; UserService is not called.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_indir_mngr");
	}
	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjectiveForOwner(User loggedinUser) {
		// Owner view grant alone; no owner is compared.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_owner");
	}
	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjectiveForCreator(User loggedinUser) {
		// Creator view grant alone; no creator is compared.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_creator");
	}

	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjectiveForAny(User loggedinUser) {
		// Shared by both hasViewIndividualObjective overloads, since for-any needs no objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_any");
	}

	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjective(User loggedinUser) {
		// Six options; any one of them suffices and no service lookup takes place.
		return hasViewIndividualObjectiveForObjLevel(loggedinUser)
				|| hasViewIndividualObjectiveForDirectManager(loggedinUser)
				|| hasViewIndividualObjectiveForInDirectManager(loggedinUser)
				|| hasViewIndividualObjectiveForOwner(loggedinUser)
				|| hasViewIndividualObjectiveForCreator(loggedinUser)
				|| hasViewIndividualObjectiveForAny(loggedinUser);
	}


	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjectiveForObjLevel(User loggedinUser, Objective objective) {
		// Grant first, then hasUserAccess, the same sharing rules used for company and team
		// objectives.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_obj_level") &&
				hasUserAccess(loggedinUser, objective);
	}

	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjectiveForDirectManager(User loggedinUser, Objective objective) {
		// Direct-manager view: loads the owner by username and compares its manager's username
		// with the user's.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_dir_mngr");
	}

	/**
	 * to view an individual objective as indirect manager
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjectiveForInDirectManager(User loggedinUser, Objective objective) {
		// Indirect-manager view via UserService.isIndirectManager with the owner's username and
		// the user's id.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_indir_mngr");
	}

	public static boolean hasViewIndividualObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the individual view keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_owner");
	}

	public static boolean hasViewIndividualObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the individual view keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_creator");
	}

	/**
	 * Has view individual objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewIndividualObjective(User loggedinUser, Objective objective) {
		// The manager terms need type 3 and a non-blank owner; the obj-level, owner, creator and
		// for-any terms do not check the type.
		return hasViewIndividualObjectiveForObjLevel(loggedinUser, objective)
				|| hasViewIndividualObjectiveForDirectManager(loggedinUser, objective)
				|| hasViewIndividualObjectiveForInDirectManager(loggedinUser, objective)
				|| hasViewIndividualObjectiveForOwner(loggedinUser, objective)
				|| hasViewIndividualObjectiveForCreator(loggedinUser, objective)
				|| hasViewIndividualObjectiveForAny(loggedinUser);
	}

	/**
	 * Has view any objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasViewObjective(User loggedinUser) {
		// True when any view option of any kind is held; no sharing or ownership is checked.
		return hasViewCompanyObjective(loggedinUser)
				|| hasViewTeamObjective(loggedinUser)
				|| hasViewIndividualObjective(loggedinUser);
	}

	public static boolean hasViewObjectivePermission(User user, Objective objective) {
		// A null user is rejected here before any kind method dereferences it; the objective
		// itself must be non-null.
		if(user == null) {
			return false;
		}

		// getType().equals(...) is called on the returned value, so a null type throws
		// NullPointerException; types other than 1, 2 and 3 fall through to false.
		if (objective.getType().equals(1)) {

			return hasViewCompanyObjective(user, objective);

		} else if (objective.getType().equals(2)) {

			return hasViewTeamObjective(user, objective);

		} else if (objective.getType().equals(3)) {

			return hasViewIndividualObjective(user, objective);
		}

		return false;
	}


	/**************** OBJ-PUNCH-IN ******************/


	public static boolean hasPunchInCompanyObjectiveForOwner(User loggedinUser, Objective objective) {
		// Punch-in uses the same relation sets as edit and delete; for company objectives this
		// term matches the objective's owner username.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_punch_in_company_obj", "prm_okr_punch_in_company_obj_for_owner");
	}

	public static boolean hasPunchInCompanyObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the company punch-in keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_punch_in_company_obj", "prm_okr_punch_in_company_obj_for_creator");
	}

	public static boolean hasPunchInCompanyObjectiveForAny(User loggedinUser) {
		// Grant alone for every company objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_punch_in_company_obj", "prm_okr_punch_in_company_obj_for_any");
	}

	public static boolean hasPunchInCompanyObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Objectives not of type 1 return false regardless of grants.
		if (objective.getType() == 1) {

			// Owner, creator, then for-any; no service lookups for company objectives.
			hasPermission = hasPunchInCompanyObjectiveForOwner(loggedinUser, objective) || hasPunchInCompanyObjectiveForCreator(loggedinUser, objective)
					|| hasPunchInCompanyObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasPunchInTeamObjectiveForTeamLead(User loggedinUser, Objective objective) {
		// Team-lead punch-in: type 2, a team, a positive lead id equal to the user's id, then the
		// grant.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_team_lead");
	}

	public static boolean hasPunchInTeamObjectiveForTeamMember(User loggedinUser, Objective objective) {
		// Membership lookup through TeamService before the punch-in grant.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_team_member");
	}

	public static boolean hasPunchInTeamObjectiveForIndirectTeamLead(User loggedinUser, Objective objective) {
		// Indirect-lead lookup through TeamService before the punch-in grant.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_indirect_team_lead");
	}

	public static boolean hasPunchInTeamObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the team punch-in keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_owner");
	}

	public static boolean hasPunchInTeamObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the team punch-in keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_creator");
	}

	public static boolean hasPunchInTeamObjectiveForAny(User loggedinUser) {
		// Grant alone for every team objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_any");
	}

	public static boolean hasPunchInTeamObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Type 2 only; six relations in the same order as team edit.
		if (objective.getType() == 2) {
			hasPermission = hasPunchInTeamObjectiveForTeamLead(loggedinUser, objective) || hasPunchInTeamObjectiveForTeamMember(loggedinUser, objective)
					|| hasPunchInTeamObjectiveForIndirectTeamLead(loggedinUser, objective) || hasPunchInTeamObjectiveForOwner(loggedinUser, objective)
					|| hasPunchInTeamObjectiveForCreator(loggedinUser, objective) ||hasPunchInTeamObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasPunchInIndividualObjectiveForDirectManager(User loggedinUser, Objective objective) {

		// Direct-manager punch-in via the owner's loaded manager record.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_dir_mngr");
	}

	public static boolean hasPunchInIndividualObjectiveForIndirectManager(User loggedinUser, Objective objective) {

		// Indirect-manager punch-in via UserService.isIndirectManager.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_indir_mngr");
	}

	public static boolean hasPunchInIndividualObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the individual punch-in keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_owner");
	}

	public static boolean hasPunchInIndividualObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the individual punch-in keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_creator");
	}

	public static boolean hasPunchInIndividualObjectiveForAny(User loggedinUser) {
		// Grant alone for every individual objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_any");
	}

	public static boolean hasPunchInIndividualObjectivePermission(User loggedinUser, Objective objective) {
		boolean hasPermission = false;

		// Type 3 only; five relations with the manager lookups evaluated first.
		if (objective.getType() == 3) {
			hasPermission = hasPunchInIndividualObjectiveForDirectManager(loggedinUser, objective) || hasPunchInIndividualObjectiveForIndirectManager(loggedinUser, objective)
					|| hasPunchInIndividualObjectiveForOwner(loggedinUser, objective) || hasPunchInIndividualObjectiveForCreator(loggedinUser, objective) || hasPunchInIndividualObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	/**
	 * Same type dispatch as the other objective-level *Perm methods; a null type throws on
	 * unboxing.
	 */
	public static boolean hasPunchInObjectivePerm(User loggedInUser, Objective objective) {

		if (objective.getType() == 1) {
			if (hasPunchInCompanyObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasPunchInTeamObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasPunchInIndividualObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		}

		return false;
	}





	/*************** KR-CREATE *****************/



	public static boolean hasCreateCompanyKRForObjOwner(User loggedinUser, Objective objective) {
		// Key-result creation on a company objective is granted by the parent objective's owner,
		// creator or the for-any option; this term compares the objective's owner.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_create_company_kr", "prm_okr_create_company_kr_for_obj_owner");
	}

	public static boolean hasCreateCompanyKRForObjCreator(User loggedinUser, Objective objective) {
		// Creator username match of the parent objective with the company KR create keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_create_company_kr", "prm_okr_create_company_kr_for_obj_creator");
	}

	public static boolean hasCreateCompanyKRForAny(User loggedinUser) {
		// Grant alone for any company objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_company_kr", "prm_okr_create_company_kr_for_any");
	}

	public static boolean hasCreateCompanyKR(User loggedinUser) {
		// Checks the obj-owner and obj-creator options directly through PermissionUtils instead of
		// calling the ForObjOwner and ForObjCreator methods, because those need an objective to
		// compare usernames against.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_company_kr", "prm_okr_create_company_kr_for_obj_owner") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_company_kr", "prm_okr_create_company_kr_for_obj_creator") ||
				hasCreateCompanyKRForAny(loggedinUser);
	}


	/**
	 * has permission to create company key result
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateCompanyKRPermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Only type 1 objectives reach the three terms; any other type returns false.
		if (objective.getType() == 1) {

			// No service lookups: two username comparisons against the objective and one plain
			// grant.
			hasPermission = hasCreateCompanyKRForObjOwner(loggedinUser, objective) || hasCreateCompanyKRForObjCreator(loggedinUser, objective)
					|| hasCreateCompanyKRForAny(loggedinUser);
		}
		return hasPermission;
	}





	/**
	 * has a create new key result permission for team objective's team lead
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateTeamKRForObjTeamLead(User loggedinUser, Objective objective) {

		// Relation to the parent objective's team: type 2, a team, and a positive lead id equal to
		// the user's id.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_team_lead");
	}

	/**
	 * has a create new key result permission for team objective's team member
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateTeamKRForObjTeamMember(User loggedinUser, Objective objective) 	 {

		// Membership of the parent objective's team, looked up through TeamService before the
		// grant.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_team_member");
	}

	/**
	 * has a create new key result permission for team objective's indirect team lead
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateTeamKRForObjIndirectTeamLead(User loggedinUser, Objective objective)	 {

		// Indirect lead of the parent objective's team, looked up through TeamService before the
		// grant.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_indirect_team_lead");
	}

	/**
	 * has a create new key result permission for team objective's owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateTeamKRForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent team objective, compared exactly.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_owner");
	}

	/**
	 * has a create new key result permission for team objective's creator
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateTeamKRForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent team objective, compared exactly.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_creator");
	}

	/**
	 * has a create new team key result permission for any
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasCreateTeamKRForAny(User loggedinUser) {
		// Grant alone for any team objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_any");
	}

	public static boolean hasCreateTeamKR(User loggedinUser) {
		// Six options, checked directly because there is no objective; holding any one is enough.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_team_lead") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_team_member") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_indirect_team_lead") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_owner") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_creator") ||
				hasCreateTeamKRForAny(loggedinUser);
	}

	/**
	 * checks whether user has a permission to create team key result
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateTeamKRPermission(User loggedinUser, Objective objective) {
		boolean hasPermission = false;
		// Only type 2 reaches the six terms; other types return false.
		if (objective.getType() == 2) {
			// Team-lead term first (no lookup), then member and indirect lead (TeamService calls),
			// then owner, creator and for-any; the first true term ends evaluation.
			hasPermission = hasCreateTeamKRForObjTeamLead(loggedinUser, objective) || hasCreateTeamKRForObjTeamMember(loggedinUser, objective)
					|| hasCreateTeamKRForObjIndirectTeamLead(loggedinUser, objective)
					|| hasCreateTeamKRForObjOwner(loggedinUser, objective)
					|| hasCreateTeamKRForObjCreator (loggedinUser, objective) ||hasCreateTeamKRForAny(loggedinUser);
		}
		return hasPermission;
	}



	/**
	 * has a create new key result permission for individual objective's direct manager
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateIndividualKRForObjOwnDirectManager(User loggedinUser, Objective objective) {
		// Direct manager of the parent objective's owner, found by loading the owner and comparing
		// its manager's username.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_obj_own_dir_mngr");
	}

	/**
	 * has a create new key result permission for individual objective's indirect manager
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateIndividualKRForObjOwnIndirectManager(User loggedinUser, Objective objective) {

		// Indirect manager of the parent objective's owner, decided by
		// UserService.isIndirectManager.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_obj_own_indir_mngr");
	}

	/**
	 * has permission to create key result for individual objective of owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateIndividualKRForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent individual objective, compared exactly.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_obj_owner");
	}

	public static boolean hasCreateIndividualKRForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent individual objective, compared exactly.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_obj_creator");
	}

	public static boolean hasCreateIndividualKRForAny(User loggedinUser) {

		// Grant alone for any individual objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_any");
	}

	public static boolean hasCreateIndividualKR(User loggedinUser) {

		// Five options, checked directly because there is no objective; any one suffices.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_obj_own_dir_mngr") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_obj_own_indir_mngr") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_obj_owner") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_obj_creator") ||
				hasCreateIndividualKRForAny(loggedinUser);
	}

	/**
	 *  has permission to create individual key result
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasCreateIndividualKRPermission(User loggedinUser, Objective objective) {
		boolean hasPermission = false;
		// Only type 3 reaches the five terms; the manager terms also need a non-blank owner.
		if (objective.getType() == 3) {

			// Manager terms run first and each calls UserService, so an owner-only grant is
			// reached after both lookups fail.
			hasPermission = hasCreateIndividualKRForObjOwnDirectManager(loggedinUser, objective) ||
					hasCreateIndividualKRForObjOwnIndirectManager(loggedinUser, objective) ||
					hasCreateIndividualKRForObjOwner(loggedinUser, objective) ||
					hasCreateIndividualKRForObjCreator(loggedinUser, objective) ||
					hasCreateIndividualKRForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasCreateKeyResult(User loggedInUser) {
		// True when any key-result create option of any kind is held, with no objective to match.
		return hasCreateCompanyKR(loggedInUser) || hasCreateTeamKR(loggedInUser) || hasCreateIndividualKR(loggedInUser);
	}

	public static boolean hasCreateKeyResultPerm(User loggedInUser, Objective objective) {

		// Dispatch by objective type; a null type throws when unboxed, unknown types return false.
		if (objective.getType() == 1) {
			if (hasCreateCompanyKRPermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasCreateTeamKRPermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasCreateIndividualKRPermission(loggedInUser, objective)) {
				return true;
			}
		}

		return false;
	}





	/******************* KR-EDIT *****************/



	/**
	 * [KR-EDIT-COMPANY-OBJ] has permission to edit key result for company objective of owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasEditCompanyKRForObjOwner(User loggedinUser, Objective objective) {

		// Objective-level term: the parent company objective's owner may edit its key results when
		// holding this option.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_edit_company_kr", "prm_okr_edit_company_kr_for_obj_owner");
	}

	/**
	 * [KR-EDIT-COMPANY-OBJ] has permission to edit key result for company objective of creator
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasEditCompanyKRForObjCreator(User loggedinUser, Objective objective) {

		// Objective-level term: the parent company objective's creator with the matching option.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_edit_company_kr", "prm_okr_edit_company_kr_for_obj_creator");
	}

	public static boolean hasEditCompanyKRForAny(User loggedinUser) {

		// Grant alone for every key result on a company objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_edit_company_kr", "prm_okr_edit_company_kr_for_any");
	}

	/**
	 * [KR-EDIT-COMPANY-KR] has permission to edit company key result of owner
	 * @param loggedinUser
	 * @param objectiveKeyResult
	 * @return
	 */
	public static boolean hasEditCompanyKRForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// For a key result backed by a JQL link the key-result owner option is not consulted and
		// this returns false; the creator term has no such switch.
		if (!isJiraIssueAsJQL) {
			// Compares the key result's own owner username, not the objective's.
			hasPermission = hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_edit_company_kr", "prm_okr_edit_company_kr_for_owner");
		}
		return hasPermission;
	}

	/**
	 * [KR-EDIT-COMPANY-KR] has permission to edit company key result of creator
	 * @param loggedinUser
	 * @param objectiveKeyResult
	 * @return
	 */
	public static boolean hasEditCompanyKRForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Compares the key result's own creator username; a null creator never matches.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_edit_company_kr", "prm_okr_edit_company_kr_for_creator");
	}



	/**
	 * has the permission to edit the company key result
	 * @param loggedinUser
	 * @param objective
	 * @param objectiveKeyResult
	 * @param isJiraIssueAsJQL
	 * @return
	 */
	public static boolean hasEditCompanyKRPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// Only type 1 objectives reach the five terms.
		if (objective.getType() == 1) {

			// Three objective-level terms come before the two key-result-level terms, so the key
			// result is read only when the objective relations and for-any fail;
			// objectiveKeyResult must be non-null when that happens.
			hasPermission = hasEditCompanyKRForObjOwner(loggedinUser, objective)
					|| hasEditCompanyKRForObjCreator(loggedinUser, objective)
					|| hasEditCompanyKRForAny(loggedinUser)
					|| hasEditCompanyKRForOwner(loggedinUser, objectiveKeyResult, isJiraIssueAsJQL)
					|| hasEditCompanyKRForCreator(loggedinUser, objectiveKeyResult);
		}
		return hasPermission;
	}

	public static boolean hasEditTeamKRForObjTeamLead(User loggedinUser, Objective objective) {

		// Team-lead relation to the parent objective's team with the KR edit keys.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_obj_team_lead");
	}

	public	static boolean hasEditTeamKRForObjTeamMember(User loggedinUser, Objective objective) {

		// Membership of the parent objective's team with the KR edit keys; TeamService is queried
		// first.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_obj_team_member");
	}

	public static boolean hasEditTeamKRForObjIndirectTeamLead(User loggedinUser, Objective objective) {

		// Indirect lead of the parent objective's team with the KR edit keys.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_obj_indirect_team_lead");
	}

	/**
	 * has permission to edit key result of a team objective for the objective's owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasEditTeamKRForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent team objective.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_obj_owner");
	}

	public static boolean hasEditTeamKRForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent team objective.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_obj_creator");
	}

	public static boolean hasEditTeamKRForAny(User loggedinUser) {
		// Grant alone for every key result on a team objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_any");
	}

	public static boolean hasEditTeamKRForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// JQL-backed key results skip the key-result owner option, as in the company variant.
		if (!isJiraIssueAsJQL) {
			hasPermission = hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_owner");
		}
		return hasPermission;
	}

	public static boolean hasEditTeamKRForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator username with the team KR edit keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_creator");
	}


	/**
	 *  has the permission to edit the team key result
	 * @param loggedinUser
	 * @param objective
	 * @param objectiveKeyResult
	 * @param isJiraIssueAsJQL
	 * @return
	 */
	public static boolean hasEditTeamKRPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {
		boolean hasPermission = false;
		// Only type 2 objectives reach the eight terms.
		if (objective.getType() == 2) {

			// Five relations to the parent objective, then for-any, then two relations to the key
			// result; the team lookups run before any key-result field is read.
			hasPermission = hasEditTeamKRForObjTeamLead(loggedinUser, objective) 	||
					hasEditTeamKRForObjTeamMember(loggedinUser, objective) 			||
					hasEditTeamKRForObjIndirectTeamLead(loggedinUser, objective) 	||
					hasEditTeamKRForObjOwner(loggedinUser, objective) 				||
					hasEditTeamKRForObjCreator(loggedinUser, objective) 			||
					hasEditTeamKRForAny(loggedinUser) 								||
					hasEditTeamKRForOwner(loggedinUser, objectiveKeyResult, isJiraIssueAsJQL) 		||
					hasEditTeamKRForCreator(loggedinUser, objectiveKeyResult);
		}

		return hasPermission;
	}

	public static boolean hasEditIndividualKRForObjOwnDirectManager(User loggedinUser, Objective objective) {

		// Direct manager of the parent objective's owner with the KR edit keys.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_obj_own_dir_mngr");
	}

	public static boolean hasEditIndividualKRForObjOwnIndirectManager(User loggedinUser, Objective objective) {

		// Indirect manager of the parent objective's owner with the KR edit keys.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_obj_own_indir_mngr");
	}

	public static boolean hasEditIndividualKRForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent individual objective.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_obj_owner");
	}

	public static boolean hasEditIndividualKRForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent individual objective.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_obj_creator");
	}

	public static boolean hasEditIndividualKRForAny(User loggedinUser) {
		// Grant alone for every key result on an individual objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_any");
	}

	public static boolean hasEditIndividualKRForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// JQL-backed key results skip the key-result owner option.
		if (!isJiraIssueAsJQL) {
			hasPermission = hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_owner");
		}
		return hasPermission;
	}

	public static boolean hasEditIndividualKRForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator username with the individual KR edit keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_creator");
	}

	/**
	* has the permission to edit the individual key result
	* @param loggedinUser
	* @param objective
	* @param objectiveKeyResult
	* @param isJiraIssueAsJQL
	* @return
	*/
	public static boolean hasEditIndividualKRPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// Only type 3 objectives reach the seven terms.
		if (objective.getType() == 3) {

			// Manager lookups first, then objective owner and creator, for-any, and finally the
			// key-result owner and creator.
			hasPermission = hasEditIndividualKRForObjOwnDirectManager(loggedinUser, objective) ||
					hasEditIndividualKRForObjOwnIndirectManager(loggedinUser, objective) ||
					hasEditIndividualKRForObjOwner(loggedinUser, objective) ||
					hasEditIndividualKRForObjCreator(loggedinUser, objective) ||
					hasEditIndividualKRForAny(loggedinUser) ||
					hasEditIndividualKRForOwner(loggedinUser, objectiveKeyResult, isJiraIssueAsJQL) ||
					hasEditIndividualKRForCreator(loggedinUser, objectiveKeyResult);
		}
		return hasPermission;
	}

	public static boolean hasEditKeyResultPerm(User loggedInUser, Objective objective, ObjectiveKeyResult objectiveKeyResult) {
		// Regular key results always pass false for the JQL flag, so the key-result owner option
		// applies to them; a null type throws on unboxing.
		if (objective.getType() == 1) {
			if (hasEditCompanyKRPermission(loggedInUser, objective, objectiveKeyResult, false)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasEditTeamKRPermission(loggedInUser, objective, objectiveKeyResult, false)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasEditIndividualKRPermission(loggedInUser, objective, objectiveKeyResult, false)) {
				return true;
			}
		}

		return false;
	}

	public static boolean hasEditIssueOrJQLKeyResultPerm(User loggedInUser, Objective objective, ObjectiveLink objectivelink) {

		// Builds a transient ObjectiveKeyResult carrying only the link's creator and owner so the
		// key-result-level checks can be reused for links.
		ObjectiveKeyResult objectiveKeyResult = new ObjectiveKeyResult();
		objectiveKeyResult.setCreator(objectivelink.getCreator());
		// A null owner becomes the empty string, so hasOwner compares the username with "" and
		// matches no non-empty username. The creator is copied as is; a null creator simply fails
		// String.equals.
		objectiveKeyResult.setOwner((objectivelink.getOwner() != null) ? objectivelink.getOwner() : "");
		// link type 6: Jira issues given as a JQL
		boolean isJiraIssueAsJQL = Integer.valueOf(6).equals(objectivelink.getLinkType());

		// From here the dispatch matches hasEditKeyResultPerm except that the JQL flag comes from
		// the link.
		if (objective.getType() == 1) {
			if (hasEditCompanyKRPermission(loggedInUser, objective, objectiveKeyResult, isJiraIssueAsJQL)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasEditTeamKRPermission(loggedInUser, objective, objectiveKeyResult, isJiraIssueAsJQL)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasEditIndividualKRPermission(loggedInUser, objective, objectiveKeyResult, isJiraIssueAsJQL)) {
				return true;
			}
		}

		return false;
	}



	/************ KR - DELETE **************/



	/**
	 *  [KR-DELETE-COMPANY-OBJ] has permission to delete key result for company objective of owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasDeleteCompanyKRForObjOwner(User loggedinUser, Objective objective) {

		// Objective-level delete term for the parent company objective's owner.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_delete_company_kr", "prm_okr_delete_company_kr_for_obj_owner");
	}

	/**
	 * [KR-DELETE-COMPANY-OBJ] has permission to delete key result for company objective of creator
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasDeleteCompanyKRForObjCreator(User loggedinUser, Objective objective) {

		// Objective-level delete term for the parent company objective's creator.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_delete_company_kr", "prm_okr_delete_company_kr_for_obj_creator");
	}

	/**
	 * [KR-DELETE-COMPANY-OBJ]
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasDeleteCompanyKRForAny(User loggedinUser) {

		// Grant alone for every key result on a company objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_delete_company_kr", "prm_okr_delete_company_kr_for_any");
	}

	/**
	 * [KR-DELETE-COMPANY-KR] has permission to delete company key result of owner
	 * @param loggedinUser
	 * @param objectiveKeyResult
	 * @return
	 */
	public static boolean hasDeleteCompanyKRForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// JQL-backed key results cannot be deleted through the key-result owner option; this
		// returns false for them.
		if (!isJiraIssueAsJQL) {
			hasPermission = hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_delete_company_kr", "prm_okr_delete_company_kr_for_owner");
		}
		return hasPermission;
	}

	/**
	 * [KR-DELETE-COMPANY-KR] has permission to delete company key result of creator
	 * @param loggedinUser
	 * @param objectiveKeyResult
	 * @return
	 */
	public static boolean hasDeleteCompanyKRForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator username with the company KR delete keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_delete_company_kr", "prm_okr_delete_company_kr_for_creator");
	}



	/**
	 * has the permission to delete the company key result
	 * @param loggedinUser
	 * @param objective
	 * @param objectiveKeyResult
	 * @param isJiraIssueAsJQL
	 * @return
	 */
	public static boolean hasDeleteCompanyKRPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// Only type 1 objectives reach the five terms.
		if (objective.getType() == 1) {

			// Objective-level terms and for-any first, key-result terms last, the same order as
			// company KR edit.
			hasPermission = hasDeleteCompanyKRForObjOwner(loggedinUser, objective)
					|| hasDeleteCompanyKRForObjCreator(loggedinUser, objective)
					|| hasDeleteCompanyKRForAny(loggedinUser)
					|| hasDeleteCompanyKRForOwner(loggedinUser, objectiveKeyResult, isJiraIssueAsJQL)
					|| hasDeleteCompanyKRForCreator(loggedinUser, objectiveKeyResult);
		}
		return hasPermission;
	}

	public static boolean hasDeleteTeamKRForObjTeamLead(User loggedinUser, Objective objective) {

		// Team-lead relation to the parent objective's team with the KR delete keys.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_delete_team_kr", "prm_okr_delete_team_kr_for_obj_team_lead");
	}

	public	static boolean hasDeleteTeamKRForObjTeamMember(User loggedinUser, Objective objective) {

		// Membership of the parent objective's team with the KR delete keys.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_delete_team_kr", "prm_okr_delete_team_kr_for_obj_team_member");
	}

	public static boolean hasDeleteTeamKRForObjIndirectTeamLead(User loggedinUser, Objective objective) {

		// Indirect lead of the parent objective's team with the KR delete keys.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_delete_team_kr", "prm_okr_delete_team_kr_for_obj_indirect_team_lead");
	}

	/**
	 * has permission to delete key result of a team objective for the objective's owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasDeleteTeamKRForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent team objective.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_delete_team_kr", "prm_okr_delete_team_kr_for_obj_owner");
	}

	public static boolean hasDeleteTeamKRForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent team objective.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_delete_team_kr", "prm_okr_delete_team_kr_for_obj_creator");
	}

	public static boolean hasDeleteTeamKRForAny(User loggedinUser) {
		// Grant alone for every key result on a team objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_delete_team_kr", "prm_okr_delete_team_kr_for_any");
	}

	public static boolean hasDeleteTeamKRForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// JQL-backed key results skip the key-result owner option.
		if (!isJiraIssueAsJQL) {
			hasPermission = hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_delete_team_kr", "prm_okr_delete_team_kr_for_owner");
		}
		return hasPermission;
	}

	public static boolean hasDeleteTeamKRForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator username with the team KR delete keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_delete_team_kr", "prm_okr_delete_team_kr_for_creator");
	}


	/**
	 *  has the permission to delete the team key result
	 * @param loggedinUser
	 * @param objective
	 * @param objectiveKeyResult
	 * @param isJiraIssueAsJQL
	 * @return
	 */
	public static boolean hasDeleteTeamKRPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {
		boolean hasPermission = false;
		// Only type 2 objectives reach the eight terms, in the same order as team KR edit.
		if (objective.getType() == 2) {

			hasPermission = hasDeleteTeamKRForObjTeamLead(loggedinUser, objective) 	||
					hasDeleteTeamKRForObjTeamMember(loggedinUser, objective) 			||
					hasDeleteTeamKRForObjIndirectTeamLead(loggedinUser, objective) 	||
					hasDeleteTeamKRForObjOwner(loggedinUser, objective) 				||
					hasDeleteTeamKRForObjCreator(loggedinUser, objective) 			||
					hasDeleteTeamKRForAny(loggedinUser) 								||
					hasDeleteTeamKRForOwner(loggedinUser, objectiveKeyResult, isJiraIssueAsJQL) 		||
					hasDeleteTeamKRForCreator(loggedinUser, objectiveKeyResult);
		}

		return hasPermission;
	}

	public static boolean hasDeleteIndividualKRForObjOwnDirectManager(User loggedinUser, Objective objective) {

		// Direct manager of the parent objective's owner with the KR delete keys.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_delete_indi_kr", "prm_okr_delete_indi_kr_for_obj_own_dir_mngr");
	}

	public static boolean hasDeleteIndividualKRForObjOwnIndirectManager(User loggedinUser, Objective objective) {

		// Indirect manager of the parent objective's owner with the KR delete keys.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_delete_indi_kr", "prm_okr_delete_indi_kr_for_obj_own_indir_mngr");
	}

	public static boolean hasDeleteIndividualKRForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent individual objective.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_delete_indi_kr", "prm_okr_delete_indi_kr_for_obj_owner");
	}

	public static boolean hasDeleteIndividualKRForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent individual objective.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_delete_indi_kr", "prm_okr_delete_indi_kr_for_obj_creator");
	}

	public static boolean hasDeleteIndividualKRForAny(User loggedinUser) {
		// Grant alone for every key result on an individual objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_delete_indi_kr", "prm_okr_delete_indi_kr_for_any");
	}

	public static boolean hasDeleteIndividualKRForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// JQL-backed key results skip the key-result owner option.
		if (!isJiraIssueAsJQL) {
			hasPermission = hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_delete_indi_kr", "prm_okr_delete_indi_kr_for_owner");
		}
		return hasPermission;
	}

	public static boolean hasDeleteIndividualKRForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator username with the individual KR delete keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_delete_indi_kr", "prm_okr_delete_indi_kr_for_creator");
	}

	/**
	* has the permission to delete the individual key result
	* @param loggedinUser
	* @param objective
	* @param objectiveKeyResult
	* @param isJiraIssueAsJQL
	* @return
	*/
	public static boolean hasDeleteIndividualKRPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// Only type 3 objectives reach the seven terms.
		if (objective.getType() == 3) {

			hasPermission = hasDeleteIndividualKRForObjOwnDirectManager(loggedinUser, objective) ||
					hasDeleteIndividualKRForObjOwnIndirectManager(loggedinUser, objective) ||
					hasDeleteIndividualKRForObjOwner(loggedinUser, objective) ||
					hasDeleteIndividualKRForObjCreator(loggedinUser, objective) ||
					hasDeleteIndividualKRForAny(loggedinUser) ||
					hasDeleteIndividualKRForOwner(loggedinUser, objectiveKeyResult, isJiraIssueAsJQL) ||
					hasDeleteIndividualKRForCreator(loggedinUser, objectiveKeyResult);
		}
		return hasPermission;
	}

	public static boolean hasDeleteKeyResultPerm(User loggedInUser, Objective objective, ObjectiveKeyResult objectiveKeyResult) {
		// Regular key results pass false for the JQL flag, so the key-result owner option applies.
		if (objective.getType() == 1) {
			if (hasDeleteCompanyKRPermission(loggedInUser, objective, objectiveKeyResult, false)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasDeleteTeamKRPermission(loggedInUser, objective, objectiveKeyResult, false)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasDeleteIndividualKRPermission(loggedInUser, objective, objectiveKeyResult, false)) {
				return true;
			}
		}

		return false;
	}

	public static boolean hasDeleteIssueOrJQLKeyResultPerm(User loggedInUser, Objective objective, ObjectiveLink objectivelink) {

		// Same transient key result as the edit variant: the link's creator as is, a null owner
		// replaced by the empty string.
		ObjectiveKeyResult objectiveKeyResult = new ObjectiveKeyResult();
		objectiveKeyResult.setCreator(objectivelink.getCreator());
		objectiveKeyResult.setOwner((objectivelink.getOwner() != null) ? objectivelink.getOwner() : "");

		// Link type 6 switches off the key-result owner option in every kind method below; other
		// link types leave it active.
		boolean isJiraIssueAsJQL = Integer.valueOf(6).equals(objectivelink.getLinkType());

		if (objective.getType() == 1) {
			if (hasDeleteCompanyKRPermission(loggedInUser, objective, objectiveKeyResult, isJiraIssueAsJQL)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasDeleteTeamKRPermission(loggedInUser, objective, objectiveKeyResult, isJiraIssueAsJQL)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasDeleteIndividualKRPermission(loggedInUser, objective, objectiveKeyResult, isJiraIssueAsJQL)) {
				return true;
			}
		}

		return false;
	}






	/****************** punch in  *************************/


	/**
	 * has permission to punch in a key result of company objective for company objective's owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasPunchInCompanyKRForObjOwner(User loggedinUser, Objective objective) {

		// Objective-level punch-in term for the parent company objective's owner.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_punch_in_company_kr", "prm_okr_punch_in_company_kr_for_obj_owner");
	}

	/**
	 * has permission to punch in a key result of company objective for company objective's creator
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasPunchInCompanyKRForObjCreator(User loggedinUser, Objective objective) {

		// Objective-level punch-in term for the parent company objective's creator.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_punch_in_company_kr", "prm_okr_punch_in_company_kr_for_obj_creator");
	}

	/**
	 * has permission to punch in a key result of company objective for any user
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasPunchInCompanyKRForAny(User loggedinUser) {

		// Grant alone for every key result on a company objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_punch_in_company_kr", "prm_okr_punch_in_company_kr_for_any");
	}

	public static boolean hasPunchInCompanyKRForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// JQL-backed key results skip the key-result owner option for punch-in as well.
		if (!isJiraIssueAsJQL) {
			hasPermission = hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_punch_in_company_kr", "prm_okr_punch_in_company_kr_for_owner");
		}
		return hasPermission;
	}

	public static boolean hasPunchInCompanyKRForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator username with the company punch-in keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_punch_in_company_kr", "prm_okr_punch_in_company_kr_for_creator");
	}

	public static boolean hasPunchInCompanyKRPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// Only type 1 objectives reach the five terms.
		if (objective.getType() == 1) {

			hasPermission = hasPunchInCompanyKRForObjOwner(loggedinUser, objective)
					|| hasPunchInCompanyKRForObjCreator(loggedinUser, objective)
					|| hasPunchInCompanyKRForAny(loggedinUser)
					|| hasPunchInCompanyKRForOwner(loggedinUser, objectiveKeyResult, isJiraIssueAsJQL)
					|| hasPunchInCompanyKRForCreator(loggedinUser, objectiveKeyResult);
		}
		return hasPermission;
	}





	/**
	 * has a punch in key result permission for team objective's team lead
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasPunchInTeamKRForObjTeamLead(User loggedinUser, Objective objective) {

		// Team-lead relation to the parent objective's team with the KR punch-in keys.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_punch_in_team_kr", "prm_okr_punch_in_team_kr_for_obj_team_lead");
	}

	/**
	 * has a punch in key result permission for team objective's team member
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasPunchInTeamKRForObjTeamMember(User loggedinUser, Objective objective) {

		// Membership of the parent objective's team with the KR punch-in keys.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_punch_in_team_kr", "prm_okr_punch_in_team_kr_for_obj_team_member");
	}

	/**
	 * has a punch in key result permission for team objective's indirect team lead
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasPunchInTeamKRForObjIndirectTeamLead(User loggedinUser, Objective objective){

		// Indirect lead of the parent objective's team with the KR punch-in keys.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_punch_in_team_kr", "prm_okr_punch_in_team_kr_for_obj_indirect_team_lead");
	}

	/**
	 * has a punch in key result permission for team objective's owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasPunchInTeamKRForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent team objective.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_punch_in_team_kr", "prm_okr_punch_in_team_kr_for_obj_owner");
	}

	/**
	 * has a punch in key result permission for team objective's creator
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasPunchInTeamKRForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent team objective.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_punch_in_team_kr", "prm_okr_punch_in_team_kr_for_obj_creator");
	}

	/**
	 * has a punch in team key result permission for any user
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasPunchInTeamKRForAny(User loggedinUser) {

		// Grant alone for every key result on a team objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_punch_in_team_kr", "prm_okr_punch_in_team_kr_for_any");
	}

	public static boolean hasPunchInTeamKRForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// JQL-backed key results skip the key-result owner option.
		if (!isJiraIssueAsJQL) {
			hasPermission = hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_punch_in_team_kr", "prm_okr_punch_in_team_kr_for_owner");
		}
		return hasPermission;
	}

	public static boolean hasPunchInTeamKRForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator username with the team punch-in keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_punch_in_team_kr", "prm_okr_punch_in_team_kr_for_creator");
	}

	public static boolean hasPunchInTeamKRPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// Only type 2 objectives reach the eight terms, lookups before key-result fields.
		if (objective.getType() == 2) {

			hasPermission = hasPunchInTeamKRForObjTeamLead(loggedinUser, objective) ||
					hasPunchInTeamKRForObjTeamMember(loggedinUser, objective) ||
					hasPunchInTeamKRForObjIndirectTeamLead(loggedinUser, objective) ||
					hasPunchInTeamKRForObjOwner(loggedinUser, objective) ||
					hasPunchInTeamKRForObjCreator(loggedinUser, objective) ||
					hasPunchInTeamKRForAny(loggedinUser) ||
					hasPunchInTeamKRForOwner(loggedinUser, objectiveKeyResult, isJiraIssueAsJQL) ||
					hasPunchInTeamKRForCreator(loggedinUser, objectiveKeyResult);
		}

		return hasPermission;
	}

	public static boolean hasPunchInIndividualKRForObjOwnDirectManager(User loggedinUser, Objective objective) {

		// Direct manager of the parent objective's owner with the KR punch-in keys.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_punch_in_indi_kr", "prm_okr_punch_in_indi_kr_for_obj_own_dir_mngr");
	}


	public static boolean hasPunchInIndividualKRForObjOwnIndirectManager(User loggedinUser, Objective objective) {
		// Indirect manager of the parent objective's owner with the KR punch-in keys.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_punch_in_indi_kr", "prm_okr_punch_in_indi_kr_for_obj_own_indir_mngr");
	}

	public static boolean hasPunchInIndividualKRForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent individual objective.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_punch_in_indi_kr", "prm_okr_punch_in_indi_kr_for_obj_owner");
	}

	public static boolean hasPunchInIndividualKRForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent individual objective.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_punch_in_indi_kr", "prm_okr_punch_in_indi_kr_for_obj_creator");
	}
	public static boolean hasPunchInIndividualKRForAny(User loggedinUser) {
		// Grant alone for every key result on an individual objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_punch_in_indi_kr", "prm_okr_punch_in_indi_kr_for_any");
	}

	public static boolean hasPunchInIndividualKRForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// JQL-backed key results skip the key-result owner option.
		if (!isJiraIssueAsJQL) {
			hasPermission = hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_punch_in_indi_kr", "prm_okr_punch_in_indi_kr_for_owner");
		}
		return hasPermission;
	}

	public static boolean hasPunchInIndividualKRForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator username with the individual punch-in keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_punch_in_indi_kr", "prm_okr_punch_in_indi_kr_for_creator");
	}

	public static boolean hasPunchInIndividualKRPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult, boolean isJiraIssueAsJQL) {

		boolean hasPermission = false;
		// Only type 3 objectives reach the seven terms.
		if (objective.getType() == 3) {

			hasPermission = hasPunchInIndividualKRForObjOwnDirectManager(loggedinUser, objective) ||
					hasPunchInIndividualKRForObjOwnIndirectManager(loggedinUser, objective) ||
					hasPunchInIndividualKRForObjOwner(loggedinUser, objective) ||
					hasPunchInIndividualKRForObjCreator(loggedinUser, objective) ||
					hasPunchInIndividualKRForAny(loggedinUser) ||
					hasPunchInIndividualKRForOwner(loggedinUser, objectiveKeyResult, isJiraIssueAsJQL) ||
					hasPunchInIndividualKRForCreator(loggedinUser, objectiveKeyResult);
		}
		return hasPermission;
	}

	public static boolean hasPunchInKeyResultPerm(User loggedInUser, Objective objective, ObjectiveKeyResult objectiveKeyResult) {

		// Regular key results pass false for the JQL flag; a null type throws on unboxing.
		if (objective.getType() == 1) {
			if (hasPunchInCompanyKRPermission(loggedInUser, objective, objectiveKeyResult, false)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasPunchInTeamKRPermission(loggedInUser, objective, objectiveKeyResult, false)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasPunchInIndividualKRPermission(loggedInUser, objective, objectiveKeyResult, false)) {
				return true;
			}
		}

		return false;
	}

	public static boolean hasPunchInIssueOrJQLKeyResultPerm(User loggedInUser, Objective objective, ObjectiveLink objectivelink) {

		// Transient key result built from the link so the punch-in checks apply to links; a null
		// owner becomes "".
		ObjectiveKeyResult objectiveKeyResult = new ObjectiveKeyResult();
		objectiveKeyResult.setCreator(objectivelink.getCreator());
		objectiveKeyResult.setOwner((objectivelink.getOwner() != null) ? objectivelink.getOwner() : "");

		// Link type 6 suppresses the key-result owner option below.
		boolean isJiraIssueAsJQL = Integer.valueOf(6).equals(objectivelink.getLinkType());

		if (objective.getType() == 1) {
			if (hasPunchInCompanyKRPermission(loggedInUser, objective, objectiveKeyResult, isJiraIssueAsJQL)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasPunchInTeamKRPermission(loggedInUser, objective, objectiveKeyResult, isJiraIssueAsJQL)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasPunchInIndividualKRPermission(loggedInUser, objective, objectiveKeyResult, isJiraIssueAsJQL)) {
				return true;
			}
		}

		return false;
	}




	/* Comments */
	/**
	 * has permission to add the comments to the objective
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasCreateComment(User loggedinUser) {
		// A single grant with a null option; no comment or objective is inspected.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_comment", null);
	}

	/**
	 * has permission to edit the comment only if prm_okr_edit_comment_for_any or created by same user
	 * @param loggedinUser
	 * @param objComment
	 * @return
	 */
	public static boolean hasEditComment(User loggedinUser, ObjectiveComment objComment) {
		// The for-any option lets the user edit every comment; otherwise the comment's creator
		// must equal the username and the creator option must be held. Example: creator "u1", user
		// "u1" holding only the creator option gives true; user "u2" with the same grant gives
		// false.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_edit_comment", "prm_okr_edit_comment_for_any") ||
				hasCreator(loggedinUser, objComment.getCreator(), "prm_okr_edit_comment", "prm_okr_edit_comment_for_creator");

	}

	/**
	 * has permission to delete the comment only if prm_okr_delete_comment_for_any or created by same user
	 * @param loggedinUser
	 * @param objComment
	 * @return
	 */
	public static boolean hasDeleteComment(User loggedinUser, ObjectiveComment objComment) {
		// Same rule as editing: for-any, or creator match plus the creator option.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_delete_comment", "prm_okr_delete_comment_for_any") ||
				hasCreator(loggedinUser, objComment.getCreator(), "prm_okr_delete_comment", "prm_okr_delete_comment_for_creator");

	}




	/* Attachments */

	/**
	 * has permission to create an attachment
	 * @param loggedinUser
	 * @return
	 */
	public static boolean hasCreateAttachment(User loggedinUser) {
		// A single grant with a null option; no attachment is inspected.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_create_attach", null);
	}

	public static boolean hasDeleteAttachment(User loggedinUser, Attachment attchment) {
		// For-any, or the attachment's creator equal to the username together with the creator
		// option.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_delete_attach", "prm_okr_delete_attach_for_any") ||
				hasCreator(loggedinUser, attchment.getCreator(), "prm_okr_delete_attach", "prm_okr_delete_attach_for_creator");

	}


	/*************** OBJ-REOPEN ***********************/

	public static boolean hasReopenCompanyObjectiveForOwner(User loggedinUser, Objective objective) {
		// Reopen uses the owner, creator and for-any trio for company objectives; this term
		// compares the objective's owner.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_reopen_company_obj", "prm_okr_reopen_company_obj_for_owner");
	}

	public static boolean hasReopenCompanyObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the company reopen keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_reopen_company_obj", "prm_okr_reopen_company_obj_for_creator");
	}

	public static boolean hasReopenCompanyObjectiveForAny(User loggedinUser) {
		// Grant alone for every company objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_reopen_company_obj", "prm_okr_reopen_company_obj_for_any");
	}

	public static boolean hasReopenCompanyObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Objectives not of type 1 return false regardless of grants.
		if (objective.getType() == 1) {

			hasPermission = hasReopenCompanyObjectiveForOwner(loggedinUser, objective) || hasReopenCompanyObjectiveForCreator(loggedinUser, objective)
					|| hasReopenCompanyObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasReopenTeamObjectiveForTeamLead(User loggedinUser, Objective objective) {
		// Team-lead reopen: type 2, a team, a positive lead id equal to the user's id, then the
		// grant.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_team_lead");
	}

	public static boolean hasReopenTeamObjectiveForTeamMember(User loggedinUser, Objective objective) {
		// Membership lookup through TeamService before the reopen grant.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_team_member");
	}

	public static boolean hasReopenTeamObjectiveForIndirectTeamLead(User loggedinUser, Objective objective) {
		// Indirect-lead lookup through TeamService before the reopen grant.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_indirect_team_lead");
	}

	public static boolean hasReopenTeamObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the team reopen keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_owner");
	}

	public static boolean hasReopenTeamObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the team reopen keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_creator");
	}

	public static boolean hasReopenTeamObjectiveForAny(User loggedinUser) {
		// Grant alone for every team objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_any");
	}

	public static boolean hasReopenTeamObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Type 2 only; six relations in the usual team order.
		if (objective.getType() == 2) {

			hasPermission = hasReopenTeamObjectiveForTeamLead(loggedinUser, objective) || hasReopenTeamObjectiveForTeamMember(loggedinUser, objective)
					|| hasReopenTeamObjectiveForIndirectTeamLead(loggedinUser, objective) || hasReopenTeamObjectiveForOwner(loggedinUser, objective)
					|| hasReopenTeamObjectiveForCreator(loggedinUser, objective) ||hasReopenTeamObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasReopenIndividualObjectiveForDirectManager(User loggedinUser, Objective objective) {

		// Direct-manager reopen; the option keys are passed exactly as written and must match the
		// stored keys character for character.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_grades_for_dir_mngr");
	}

	public static boolean hasReopenIndividualObjectiveForIndirectManager(User loggedinUser, Objective objective) {

		// Indirect-manager reopen via UserService.isIndirectManager.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_grades_for_indir_mngr");
	}

	public static boolean hasReopenIndividualObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the individual reopen keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_grades_for_owner");
	}

	public static boolean hasReopenIndividualObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the individual reopen keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_grades_for_creator");
	}

	public static boolean hasReopenIndividualObjectiveForAny(User loggedinUser) {
		// Grant alone for every individual objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_grades_for_any");
	}

	public static boolean hasReopenIndividualObjectivePermission(User loggedinUser, Objective objective) {
		boolean hasPermission = false;
		// Type 3 only; manager lookups first, then owner, creator and for-any.
		if (objective.getType() == 3) {
			hasPermission = hasReopenIndividualObjectiveForDirectManager(loggedinUser, objective) || hasReopenIndividualObjectiveForIndirectManager(loggedinUser, objective)
					|| hasReopenIndividualObjectiveForOwner(loggedinUser, objective) || hasReopenIndividualObjectiveForCreator(loggedinUser, objective)
					|| hasReopenIndividualObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasReopenObjectivePerm(User loggedInUser, Objective objective) {

		// Type dispatch as in the other objective-level *Perm methods.
		if (objective.getType() == 1) {
			if (hasReopenCompanyObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasReopenTeamObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasReopenIndividualObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		}

		return false;
	}




	/************************* OBJ-ADD-GRADE *****************/

	public static boolean hasAddGradeCompanyObjectiveForOwner(User loggedinUser, Objective objective) {
		// Adding grades uses the owner, creator and for-any trio for company objectives; this term
		// compares the objective's owner.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_add_company_obj_grades", "prm_okr_add_company_obj_grades_for_owner");
	}

	public static boolean hasAddGradeCompanyObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the company grade keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_add_company_obj_grades", "prm_okr_add_company_obj_grades_for_creator");
	}

	public static boolean hasAddGradeCompanyObjectiveForAny(User loggedinUser) {
		// Grant alone for every company objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_company_obj_grades", "prm_okr_add_company_obj_grades_for_any");
	}

	public static boolean hasAddGradeCompanyObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Objectives not of type 1 return false regardless of grants.
		if (objective.getType() == 1) {

			hasPermission = hasAddGradeCompanyObjectiveForOwner(loggedinUser, objective) || hasAddGradeCompanyObjectiveForCreator(loggedinUser, objective)
					|| hasAddGradeCompanyObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasAddGradeTeamObjectiveForTeamLead(User loggedinUser, Objective objective) {
		// Team-lead grading: type 2, a team, a positive lead id equal to the user's id.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_team_lead");
	}

	public static boolean hasAddGradeTeamObjectiveForTeamMember(User loggedinUser, Objective objective) {
		// Membership lookup through TeamService before the grade grant.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_team_member");
	}

	public static boolean hasAddGradeTeamObjectiveForIndirectTeamLead(User loggedinUser, Objective objective) {
		// Indirect-lead lookup through TeamService before the grade grant.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_indirect_team_lead");
	}

	public static boolean hasAddGradeTeamObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the team grade keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_owner");
	}

	public static boolean hasAddGradeTeamObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the team grade keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_creator");
	}

	public static boolean hasAddGradeTeamObjectiveForAny(User loggedinUser) {
		// Grant alone for every team objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_any");
	}

	public static boolean hasAddGradeTeamObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Type 2 only; six relations in the usual team order.
		if (objective.getType() == 2) {

			hasPermission = hasAddGradeTeamObjectiveForTeamLead(loggedinUser, objective) || hasAddGradeTeamObjectiveForTeamMember(loggedinUser, objective)
					|| hasAddGradeTeamObjectiveForIndirectTeamLead(loggedinUser, objective) || hasAddGradeTeamObjectiveForOwner(loggedinUser, objective)
					|| hasAddGradeTeamObjectiveForCreator(loggedinUser, objective) ||hasAddGradeTeamObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasAddGradeIndividualObjectiveForDirectManager(User loggedinUser, Objective objective) {

		// Direct manager of the owner with the individual grade keys.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_dir_mngr");
	}

	public static boolean hasAddGradeIndividualObjectiveForIndirectManager(User loggedinUser, Objective objective) {

		// Indirect manager of the owner with the individual grade keys.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_indir_mngr");
	}

	public static boolean hasAddGradeIndividualObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the individual grade keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_owner");
	}

	public static boolean hasAddGradeIndividualObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the individual grade keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_creator");
	}

	public static boolean hasAddGradeIndividualObjectiveForAny(User loggedinUser) {
		// Grant alone for every individual objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_any");
	}

	public static boolean hasAddGradeIndividualObjectivePermission(User loggedinUser, Objective objective) {
		boolean hasPermission = false;
		// Type 3 only; five relations, manager lookups first.
		if (objective.getType() == 3) {
			hasPermission = hasAddGradeIndividualObjectiveForDirectManager(loggedinUser, objective) || hasAddGradeIndividualObjectiveForIndirectManager(loggedinUser, objective)
					|| hasAddGradeIndividualObjectiveForOwner(loggedinUser, objective) || hasAddGradeIndividualObjectiveForCreator(loggedinUser, objective)
					|| hasAddGradeIndividualObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasAddGradeObjectivePerm(User loggedInUser, Objective objective) {

		// Type dispatch as in the other objective-level *Perm methods.
		if (objective.getType() == 1) {
			if (hasAddGradeCompanyObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasAddGradeTeamObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasAddGradeIndividualObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		}

		return false;
	}




/*************** OBJ-CLOSE *******************/


	public static boolean hasCloseCompanyObjectiveForOwner(User loggedinUser, Objective objective) {
		// Closing uses the owner, creator and for-any trio for company objectives; this term
		// compares the objective's owner.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_close_company_obj", "prm_okr_close_company_obj_for_owner");
	}

	public static boolean hasCloseCompanyObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the company close keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_close_company_obj", "prm_okr_close_company_obj_for_creator");
	}

	public static boolean hasCloseCompanyObjectiveForAny(User loggedinUser) {
		// Grant alone for every company objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_close_company_obj", "prm_okr_close_company_obj_for_any");
	}

	public static boolean hasCloseCompanyObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Objectives not of type 1 return false regardless of grants.
		if (objective.getType() == 1) {

			hasPermission = hasCloseCompanyObjectiveForOwner(loggedinUser, objective) || hasCloseCompanyObjectiveForCreator(loggedinUser, objective)
					|| hasCloseCompanyObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasCloseTeamObjectiveForTeamLead(User loggedinUser, Objective objective) {
		// Team-lead close: type 2, a team, a positive lead id equal to the user's id.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_team_lead");
	}

	public static boolean hasCloseTeamObjectiveForTeamMember(User loggedinUser, Objective objective) {
		// Membership lookup through TeamService before the close grant.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_team_member");
	}

	public static boolean hasCloseTeamObjectiveForIndirectTeamLead(User loggedinUser, Objective objective) {
		// Indirect-lead lookup through TeamService before the close grant.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_indirect_team_lead");
	}

	public static boolean hasCloseTeamObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the team close keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_owner");
	}

	public static boolean hasCloseTeamObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the team close keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_creator");
	}

	public static boolean hasCloseTeamObjectiveForAny(User loggedinUser) {
		// Grant alone for every team objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_any");
	}

	public static boolean hasCloseTeamObjectivePermission(User loggedinUser, Objective objective) {

		boolean hasPermission = false;
		// Type 2 only; six relations in the usual team order.
		if (objective.getType() == 2) {

			hasPermission = hasCloseTeamObjectiveForTeamLead(loggedinUser, objective) || hasCloseTeamObjectiveForTeamMember(loggedinUser, objective)
					|| hasCloseTeamObjectiveForIndirectTeamLead(loggedinUser, objective) || hasCloseTeamObjectiveForOwner(loggedinUser, objective)
					|| hasCloseTeamObjectiveForCreator(loggedinUser, objective) ||hasCloseTeamObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasCloseIndividualObjectiveForDirectManager(User loggedinUser, Objective objective) {

		// Direct manager of the owner with the individual close keys.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_dir_mngr");
	}

	public static boolean hasCloseIndividualObjectiveForIndirectManager(User loggedinUser, Objective objective) {

		// Indirect manager of the owner with the individual close keys.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_indir_mngr");
	}

	public static boolean hasCloseIndividualObjectiveForOwner(User loggedinUser, Objective objective) {
		// Owner username match with the individual close keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_owner");
	}

	public static boolean hasCloseIndividualObjectiveForCreator(User loggedinUser, Objective objective) {
		// Creator username match with the individual close keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_creator");
	}

	public static boolean hasCloseIndividualObjectiveForAny(User loggedinUser) {
		// Grant alone for every individual objective.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_any");
	}

	public static boolean hasCloseIndividualObjectivePermission(User loggedinUser, Objective objective) {
		boolean hasPermission = false;
		// Type 3 only; five relations, manager lookups first.
		if (objective.getType() == 3) {
			hasPermission = hasCloseIndividualObjectiveForDirectManager(loggedinUser, objective) || hasCloseIndividualObjectiveForIndirectManager(loggedinUser, objective)
					|| hasCloseIndividualObjectiveForOwner(loggedinUser, objective) || hasCloseIndividualObjectiveForCreator(loggedinUser, objective)
					|| hasCloseIndividualObjectiveForAny(loggedinUser);
		}
		return hasPermission;
	}

	public static boolean hasCloseObjectivePerm(User loggedInUser, Objective objective) {

		// Type dispatch as in the other objective-level *Perm methods.
		if (objective.getType() == 1) {
			if (hasCloseCompanyObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasCloseTeamObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasCloseIndividualObjectivePermission(loggedInUser, objective)) {
				return true;
			}
		}

		return false;
	}





/************* KR-ADD-DELETE-ACTION ***************/



	public static boolean hasAddDeleteCompanyKRActionForObjOwner(User loggedinUser, Objective objective) {
		// Key-result actions on company objectives can be granted by the parent objective's owner
		// or creator, by the key result's owner or creator, or by for-any; this term matches the
		// objective owner.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_obj_owner");
	}

	public static boolean hasAddDeleteCompanyKRActionForObjCreator(User loggedinUser, Objective objective) {
		// Parent objective creator with the company action keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_obj_creator");
	}

	public static boolean hasAddDeleteCompanyKRActionForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {
		// Key-result owner with the company action keys; unlike the edit, delete and punch-in
		// groups there is no JQL switch here.
		return hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_kr_owner");
	}

	public static boolean hasAddDeleteCompanyKRActionForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {
		// Key-result creator with the company action keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_kr_creator");
	}

	public static boolean hasAddDeleteCompanyKRActionForAny(User loggedinUser) {
		// Grant alone for every company key result.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_any");
	}

	public static boolean hasAddDeleteCompanyKRActionPermission(User loggedinUser) {

		boolean hasPermission = false;

		// Checks the five company action options directly, with no objective or key result, so it
		// answers whether the user holds any of them; the initial false is always overwritten.
		hasPermission = PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_obj_owner") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_obj_creator") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_kr_owner") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_kr_creator") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_any");
		return hasPermission;
	}

	public static boolean hasAddDeleteCompanyKRActionPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult) {

		boolean hasPermission = false;
		// Only type 1 objectives reach the five terms.
		if (objective.getType() == 1) {

			// Objective relations first, then key-result relations, then for-any;
			// objectiveKeyResult is read only when the objective terms fail.
			hasPermission = hasAddDeleteCompanyKRActionForObjOwner(loggedinUser, objective)
					|| hasAddDeleteCompanyKRActionForObjCreator(loggedinUser, objective)
					|| hasAddDeleteCompanyKRActionForOwner(loggedinUser, objectiveKeyResult)
					|| hasAddDeleteCompanyKRActionForCreator(loggedinUser, objectiveKeyResult)
					|| hasAddDeleteCompanyKRActionForAny(loggedinUser)	;
		}
		return hasPermission;
	}

	public static boolean hasAddDeleteTeamKRActionForObjTeamLead(User loggedinUser, Objective objective) {

		// Team-lead relation to the parent objective's team with the action keys.
		return hasTeamObjectiveForTeamLead(loggedinUser, objective, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_team_lead");
	}

	public	static boolean hasAddDeleteTeamKRActionForObjTeamMember(User loggedinUser, Objective objective) {

		// Membership of the parent objective's team with the action keys; TeamService is queried
		// first.
		return hasTeamObjectiveForTeamMember(loggedinUser, objective, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_team_member");
	}

	public static boolean hasAddDeleteTeamKRActionForObjIndirectTeamLead(User loggedinUser, Objective objective) {

		// Indirect lead of the parent objective's team with the action keys.
		return hasTeamObjectiveForIndirectTeamLead(loggedinUser, objective, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_indirect_team_lead");
	}

	/**
	 * add and delete key result action for the team objective's owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasAddDeleteTeamKRActionForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent team objective with the action keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_owner");
	}

	public static boolean hasAddDeleteTeamKRActionForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent team objective with the action keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_creator");
	}

	public static boolean hasAddDeleteTeamKRActionForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result owner with the team action keys; no JQL switch applies.
		return hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_kr_owner");
	}

	public static boolean hasAddDeleteTeamKRActionForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator with the team action keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_kr_creator");
	}

	public static boolean hasAddDeleteTeamKRActionForAny(User loggedinUser) {
		// Grant alone for every team key result.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_any");
	}

	public static boolean hasAddDeleteTeamKRActionPermission(User loggedinUser) {

		boolean hasPermission = false;

		// Eight team action options checked directly; holding any one is enough and no service is
		// called.
		hasPermission = PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_team_lead") 	     ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_team_member") 	 ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_indirect_team_lead") 	     ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_owner") 	     ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_creator") 	 ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_kr_owner") 	     ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_kr_creator") 	 ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_any");
		return hasPermission;
	}

	public static boolean hasAddDeleteTeamKRActionPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult) {

		boolean hasPermission = false;
		// Only type 2 objectives reach the eight terms.
		if (objective.getType() == 2) {

			// Team lookups come first, then objective and key-result username matches, with
			// for-any last.
			hasPermission = hasAddDeleteTeamKRActionForObjTeamLead(loggedinUser, objective)
					|| hasAddDeleteTeamKRActionForObjTeamMember(loggedinUser, objective)
					|| hasAddDeleteTeamKRActionForObjIndirectTeamLead(loggedinUser, objective)
					|| hasAddDeleteTeamKRActionForObjOwner(loggedinUser, objective)
					|| hasAddDeleteTeamKRActionForObjCreator(loggedinUser, objective)
					|| hasAddDeleteTeamKRActionForOwner(loggedinUser, objectiveKeyResult)
					|| hasAddDeleteTeamKRActionForCreator(loggedinUser, objectiveKeyResult)
					|| hasAddDeleteTeamKRActionForAny(loggedinUser)	;
		}
		return hasPermission;
	}


	/****************** ADD-DELETE-KR-ACTION ****************************/

	public static boolean hasAddDeleteIndividualKRActionForObjOwnDirectManager(User loggedinUser, Objective objective) {
		// Direct manager of the parent objective's owner with the individual action keys.
		return hasIndividualObjectiveForDirectManager(loggedinUser, objective, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_own_dir_mngr");
	}

	public static boolean hasAddDeleteIndividualKRActionForObjOwnIndirectManager(User loggedinUser, Objective objective) {
		// Indirect manager of the parent objective's owner with the individual action keys.
		return hasIndividualObjectiveForIndirectManager(loggedinUser, objective, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_own_indir_mngr");
	}

	/**
	 * add and delete key result action for the individual objective's owner
	 * @param loggedinUser
	 * @param objective
	 * @return
	 */
	public static boolean hasAddDeleteIndividualKRActionForObjOwner(User loggedinUser, Objective objective) {

		// Owner username of the parent individual objective with the action keys.
		return hasOwner(loggedinUser, objective.getOwner(), "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_owner");
	}

	public static boolean hasAddDeleteIndividualKRActionForObjCreator(User loggedinUser, Objective objective) {

		// Creator username of the parent individual objective with the action keys.
		return hasCreator(loggedinUser, objective.getCreator(), "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_creator");
	}

	public static boolean hasAddDeleteIndividualKRActionForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result owner with the individual action keys.
		return hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_kr_owner");
	}

	public static boolean hasAddDeleteIndividualKRActionForCreator(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		// Key-result creator with the individual action keys.
		return hasCreator(loggedinUser, objectiveKeyResult.getCreator(), "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_kr_creator");
	}

	public static boolean hasAddDeleteIndividualKRActionForAny(User loggedinUser) {
		// Grant alone for every individual key result.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_any");
	}

	public static boolean hasAddDeleteIndividualKRActionPermission(User loggedinUser) {

		boolean hasPermission = false;

		// Seven individual action options checked directly; any one suffices.
		hasPermission = PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_own_dir_mngr") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_own_indir_mngr") ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_owner") 	     ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_creator") 	 ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_kr_owner") 	     ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_kr_creator") 	 ||
				PermissionUtils.hasPermission(loggedinUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_any");
		return hasPermission;
	}

	public static boolean hasAddDeleteIndividualKRActionPermission(User loggedinUser, Objective objective, ObjectiveKeyResult objectiveKeyResult) {

		boolean hasPermission = false;
		// Only type 3 objectives reach the seven terms.
		if (objective.getType() == 3) {

			// Manager lookups first, then objective and key-result username matches, with for-any
			// last.
			hasPermission = hasAddDeleteIndividualKRActionForObjOwnDirectManager(loggedinUser, objective)
					|| hasAddDeleteIndividualKRActionForObjOwnIndirectManager(loggedinUser, objective)
					|| hasAddDeleteIndividualKRActionForObjOwner(loggedinUser, objective)
					|| hasAddDeleteIndividualKRActionForObjCreator(loggedinUser, objective)
					|| hasAddDeleteIndividualKRActionForOwner(loggedinUser, objectiveKeyResult)
					|| hasAddDeleteIndividualKRActionForCreator(loggedinUser, objectiveKeyResult)
					|| hasAddDeleteIndividualKRActionForAny(loggedinUser)	;
		}
		return hasPermission;
	}

	public static boolean hasAddDeleteKeyResultActionPerm(User loggedInUser) {

		// True when any action option of any kind is held, with no objective or key result to
		// match.
		return hasAddDeleteCompanyKRActionPermission(loggedInUser) ||
				hasAddDeleteTeamKRActionPermission(loggedInUser) ||
				hasAddDeleteIndividualKRActionPermission(loggedInUser);
	}

	public static boolean hasAddDeleteKeyResultActionPerm(User loggedInUser, Objective objective, ObjectiveKeyResult objectiveKeyResult) {

		// Type dispatch; a null type throws on unboxing and unknown types return false.
		if (objective.getType() == 1) {
			if (hasAddDeleteCompanyKRActionPermission(loggedInUser, objective, objectiveKeyResult)) {
				return true;
			}
		} else if (objective.getType() == 2) {
			if (hasAddDeleteTeamKRActionPermission(loggedInUser, objective, objectiveKeyResult)) {
				return true;
			}
		} else if (objective.getType() == 3) {
			if (hasAddDeleteIndividualKRActionPermission(loggedInUser, objective, objectiveKeyResult)) {
				return true;
			}
		}

		return false;
	}




/********************  MANAGE-OKR-SETTINGS ********************************/


	public static boolean hasManageOKRSettings(User loggedinUser) {


		// A single grant with a null option; no objective or key result is involved.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_manage_settings", null);
	}






/*******************  MANAGE-KR-REMAINDERS **********************************/

	public static boolean hasManageKRRemaindersForOwner(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {
		// Only the key result's own owner counts for this option, not the objective's owner or
		// creator; a null owner never matches.
		return hasOwner(loggedinUser, objectiveKeyResult.getOwner(), "prm_okr_manage_kr_reminders", "prm_okr_manage_kr_reminders_for_kr_owner");
	}

	public static boolean hasManageKRRemaindersForAny(User loggedinUser) {
		// Grant alone for reminders on every key result.
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_manage_kr_reminders", "prm_okr_manage_kr_reminders_for_any");
	}

	public static boolean hasManageKRRemaindersPermission(User loggedinUser, ObjectiveKeyResult objectiveKeyResult) {

		boolean hasPermission = false;
		// Owner term first, then for-any; the initial false is always overwritten.
		hasPermission = hasManageKRRemaindersForOwner(loggedinUser, objectiveKeyResult)	||
				hasManageKRRemaindersForAny(loggedinUser);

		return hasPermission;
	}


/********************  EDIT-OBJ-GRADE ********************************/


	public static boolean hasEditGradesForCreator(User loggedinUser, ObjectiveGrade objectiveGrades) {

		// A null grade returns false before it is dereferenced; hasEditGradesPermission can still
		// grant through for-any.
		if (objectiveGrades == null) {
			return false;
		}

		// Passes the grade's creator to hasOwner; hasOwner and hasCreator run the same comparison,
		// so the creator username decides.
		return hasOwner(loggedinUser, objectiveGrades.getCreator(), "prm_okr_edit_obj_grades", "prm_okr_edit_obj_grades_for_creator");
	}

	public static boolean hasEditGradesForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_okr_edit_obj_grades", "prm_okr_edit_obj_grades_for_any");
	}

	public static boolean hasEditGradesPermission(User loggedinUser, ObjectiveGrade objectiveGrades) {

		boolean hasPermission = false;
		 // Creator term, then for-any; the initial false is always overwritten.
		 hasPermission = hasEditGradesForCreator(loggedinUser, objectiveGrades)	||
				hasEditGradesForAny(loggedinUser);
		return hasPermission;
	}




/*********************  COMMON ************************************/

	private static boolean hasOwner(User loggedinUser, String owner, String permission, String permissionOption) {
		// Grant first, then an exact, case-sensitive username match; a null owner gives false. The
		// user and its username are dereferenced once the grant is present, so they must be
		// non-null at that point.
		return PermissionUtils.hasPermission(loggedinUser, permission, permissionOption) && loggedinUser.getUsername().equals(owner);
	}

	private static boolean hasCreator(User loggedinUser, String creator, String permission, String permissionOption) {
		// Same logic as hasOwner, applied to a creator username.
		return PermissionUtils.hasPermission(loggedinUser, permission, permissionOption) && loggedinUser.getUsername().equals(creator);
	}

	private static boolean hasTeamObjectiveForTeamLead(User loggedinUser, Objective objective, String permission, String permissionOption) {

		boolean hasPermission = false;
		// Requires type 2 and a team; getType().equals(2) throws for a null type.
		if (objective.getType().equals(2) && objective.getTeam() != null) {
			// A lead id that is null, zero or negative gives false without consulting
			// PermissionUtils; the match then uses equals on the user's id and the lead id.
			if (objective.getTeam().getTeamLeadId() != null && objective.getTeam().getTeamLeadId() > 0L) {
				hasPermission = PermissionUtils.hasPermission(loggedinUser, permission, permissionOption)
						&& loggedinUser.getId().equals(objective.getTeam().getTeamLeadId());
			}
		}
		return hasPermission;
	}

	public static boolean hasTeamObjectiveForTeamMember(User loggedinUser, Objective objective, String permission, String permissionOption) {

		boolean hasPermission = false;

		if (objective.getType().equals(2) && objective.getTeam() != null) {

			// The service is fetched from StaticAccessor on every call rather than held in a
			// field.
			TeamService teamService = StaticAccessor.getTeamService();
			// The membership lookup takes the team id and user id and runs before the grant, so it
			// happens even for users lacking the option.
			boolean isMember = teamService.checkTeamMemberExists(objective.getTeam().getId(), loggedinUser.getId());
			// Non-members get false without PermissionUtils being asked.
			hasPermission = isMember ?  PermissionUtils.hasPermission(loggedinUser, permission, permissionOption) : false;
		}

		return hasPermission;
	}

	private static boolean hasTeamObjectiveForIndirectTeamLead(User loggedinUser, Objective objective, String permission, String permissionOption) {

		boolean hasPermission = false;
		// Requires type 2 and a team before any lookup is made.
		if (objective.getType().equals(2) && objective.getTeam() != null) {
			TeamService teamService = StaticAccessor.getTeamService();
			// TeamService decides the indirect-lead relation from the team id and user id; the
			// grant is asked only when it answers true.
			boolean isExist = teamService.isIndirectTL(objective.getTeam().getId(), loggedinUser.getId());
			hasPermission = isExist ? PermissionUtils.hasPermission(loggedinUser, permission, permissionOption) : false;
		}
		return hasPermission;
	}

	private static boolean hasIndividualObjectiveForDirectManager(User loggedinUser, Objective objective, String permission, String permissionOption) {

		boolean hasPermission = false;
		// Requires type 3 and a non-blank owner before UserService is touched.
		if (objective.getType().equals(3) && !StringUtils.isBlank(objective.getOwner())) {


			UserService userService = StaticAccessor.getUserService();
			// Loads the owner record by username; the first argument is passed as null.
			User owner = userService.findByUsername(null, objective.getOwner());
			// A missing owner or an owner without a manager gives false.
			if(owner != null && owner.getManager() != null) {
				// The user must be the owner's manager by username. Example: owner u1 whose
				// manager is u2; u2 with the grant gives true, u3 gives false, u2 without the
				// grant gives false.
				hasPermission = loggedinUser.getUsername().equals(owner.getManager().getUsername()) ? PermissionUtils.hasPermission(loggedinUser, permission, permissionOption) : false;
			}
		}

		return hasPermission;
	}

	private static boolean hasIndividualObjectiveForIndirectManager(User loggedinUser, Objective objective, String permission, String permissionOption) {

		boolean hasPermission = false;
		// Requires type 3 and a non-blank owner before UserService is queried.
		if (objective.getType().equals(3) && !StringUtils.isBlank(objective.getOwner())) {
			UserService userService = StaticAccessor.getUserService();
			// UserService answers from the owner's username and the user's id; the grant is asked
			// only when it answers true.
			boolean isExist = userService.isIndirectManager(objective.getOwner(), loggedinUser.getId());
			hasPermission = isExist ? PermissionUtils.hasPermission(loggedinUser, permission, permissionOption) : false;
		}

		return hasPermission;
	}

	private static boolean hasUserAccess(User user, Objective objective) {

		// A null user has no access; the objective and its sharedWith value must be non-null for
		// the checks below.
		if(user == null) {
			return false;
		}

		// A sharedWith value of 1 grants access to every non-null user without looking at the
		// sharing lists.
		if(objective.getSharedWith().equals(1)) {
			return true;
		}

		// Direct sharing: each entry's username is compared with the user's; entries must carry a
		// non-null username since equals is called on it.
		List<ObjectiveSharing> sharingsList = objective.getObjectiveSharings();
		if (sharingsList != null) {
			for (ObjectiveSharing os : sharingsList) {
				if (os.getUsername().equals(user.getUsername())) {
					return true;
				}
			}
		}

		// Team sharing: access when the user's team collection contains a team the objective is
		// shared with, as decided by that collection's contains and so by Team equality.
		List<ObjectiveTeamSharing> teamSharingsList = objective.getObjectiveTeamSharings();
		if (teamSharingsList != null) {
			if (!teamSharingsList.isEmpty() && user.getTeams() != null
					&& !user.getTeams().isEmpty()) {
				for (ObjectiveTeamSharing ot : teamSharingsList) {
					if (user.getTeams().contains(ot.getTeam())) {
						return true;
					}
				}
			}
		}

		// shared with the units of the user's teams
		if (objective.getSharedWith().equals(4)) {
			// A user with no team collection and an objective with no unit count as a match.
			if (user.getTeams() == null && objective.getUnit() == null) {
				return true;
			}

			// An objective without a unit is treated as unit 0.
			int objUnit = (objective.getUnit() != null) ? objective.getUnit().getId() : 0;

			if (user.getTeams() != null) {
				// Collects the unit ids of the user's teams, with 0 standing in for a team that
				// cannot supply one.
				Set<Integer> usersUnits = new HashSet<Integer>();
				for (Team t : user.getTeams()) {
					// Only active teams with a unit contribute their unit id.
					if (t.getIsActive() && t.getUnit() != null) {
						usersUnits.add(t.getUnit().getId());
					} else {
						// Inactive teams and teams without a unit add 0, so they match only
						// objectives with no unit. Example: objective unit 5, user teams A
						// (active, unit 5) and B (inactive, unit 7) give {5, 0}, which contains 5,
						// so true; for objective unit 7 the set lacks 7, so false.
						usersUnits.add(0);
					}
				}

				// Membership of the objective's unit id in the collected set decides unit sharing.
				if (usersUnits.contains(objUnit)) {
					return true;
				}
			}
		}

		// Sharing modes other than 1 and 4 grant only through the direct or team sharing lists
		// checked above.
		return false;
	}

}
