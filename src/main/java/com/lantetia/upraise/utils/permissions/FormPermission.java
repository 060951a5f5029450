/*
 * Decides which form-template and distribution actions a user may take, each check passing a
 * module id and an optional option id to PermissionUtils.hasPermission, which reads only the
 * user's first role. The one-argument checks ask only whether the role grants an option. The
 * overloads taking a Form or Distribution also tie each "for_creator" option to ownership by
 * comparing the username with the record's creator or scheduler, and tie the "for_default" option
 * to the form's default flag. The checks keep no state, so they can be called in any order.
 */
package com.lantetia.upraise.utils.permissions;

import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.user.User;

public class FormPermission {

	/**
	 * The constructor is private so that the class holds only static checks.
	 */
	private FormPermission() {
		super();
	}

	/**
	 * Form Template Create permission
	 */
	public static boolean hasCreateTemlate(User loggedinUser) {
		// A null option id makes the role's module-level entry alone decide the result.
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_create_temp", null);
	}

	/**
	 * Form Template View permission
	 */

	//View Template Permission for Creator
	public static boolean hasViewTemlatePermForCreator(User loggedinUser) {
		// When no entry matches both module and option, PermissionUtils falls back to the first
		// entry for the module. A role holding only a module-level grant therefore passes every
		// option check of that module.
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_temp", "prm_frm_view_temp_for_creator");
	}

	// View Template Permission For Default Templates.
	public static boolean hasViewTemlatePermForDefault(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_temp", "prm_frm_view_temp_for_default");
	}

	// View Template Permission For Any.
	public static boolean hasViewTemlatePermForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_temp", "prm_frm_view_temp_for_any");
	}

	// View Template Permission
	public static boolean hasViewTemlatePermission(User loggedinUser) {
		// Returns true if any of the three options is granted, without looking at a particular
		// form. The per-form overload below narrows this.
		return hasViewTemlatePermForAny(loggedinUser) || hasViewTemlatePermForCreator(loggedinUser) || hasViewTemlatePermForDefault(loggedinUser);
	}
	
	// View Template Permission
	public static boolean hasViewTemlatePermission(User loggedinUser, Form form) {
		// Example: a user with only the creator option passes for a form whose createdBy equals
		// their username. A default form made by someone else passes only with the default option.
		return (hasViewTemlatePermForAny(loggedinUser) ||
				 (hasViewTemlatePermForCreator(loggedinUser) && loggedinUser.getUsername().equals(form.getCreatedBy()))
				 ||
				 (hasViewTemlatePermForDefault(loggedinUser) && form.isDefaultForm()));
	}

	/**
	 * Form Template Edit Permission
	 */

	// Edit Template Permission For Creator.
	public static boolean hasEditTemlatePermForCreator(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_edit_temp", "prm_frm_edit_temp_for_creator");
	}

	// Edit Template Permission For Any.
	public static boolean hasEditTemlatePermForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_edit_temp", "prm_frm_edit_temp_for_any");
	}
	
	// Edit Template Permission
	public static boolean hasEditTemlatePermission(User loggedinUser, Form form) {
		// A null createdBy makes equals false, so only the "for_any" option can then allow
		// editing.
		return (hasEditTemlatePermForAny(loggedinUser) || 
				(hasEditTemlatePermForCreator(loggedinUser) &&
				loggedinUser.getUsername().equals(form.getCreatedBy())));
	}

	/**
	 * Form Template delete permission
	 */

	// Delete Template Permission for Creator.
	public static boolean hasDeleteTemlatePermForCreator(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_delete_temp", "prm_frm_delete_temp_for_creator");
	}

	//Delete Template Permission for Any.
	public static boolean hasDeleteTemlatePermForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_delete_temp", "prm_frm_delete_temp_for_any");
	}
	
	//Delete Template Permission
	public static boolean hasDeleteTemlatePermission(User loggedinUser, Form form) {
		// Same shape as the edit check: "for_any" short-circuits, and otherwise the caller must
		// have created the form.
		return (hasDeleteTemlatePermForAny(loggedinUser) ||
				(hasDeleteTemlatePermForCreator(loggedinUser) &&
				loggedinUser.getUsername().equals(form.getCreatedBy())));
	}
	
	// Create Distribution Permission 
	public static boolean hasCreateDistribution(User loggedinUser) {
		// The null option id means the module-level entry decides, as for template creation.
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_create_dist", null);
	}
	
	//View Distribution Permission for Creator
	public static boolean hasViewDistributionPermForCreator(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_dist", "prm_frm_view_dist_for_creator");
	}
	
	//View Distribution Permission for Any
	public static boolean hasViewDistributionPermForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_dist", "prm_frm_view_dist_for_any");
	}
	
	//View Distribution Permission
	public static boolean hasViewDistributionPermission(User loggedinUser) {
		return hasViewDistributionPermForAny(loggedinUser) || hasViewDistributionPermForCreator(loggedinUser);
	}
	
	//View Distribution Permission
		public static boolean hasViewDistributionPermission(User loggedinUser, Distribution distribution) {
			// Ownership of a distribution is judged by scheduledBy rather than by a creator field.
			return hasViewDistributionPermForAny(loggedinUser) ||
					(hasViewDistributionPermForCreator(loggedinUser) &&  
							loggedinUser.getUsername().equals(distribution.getScheduledBy()));
		}
	
	//View Distribution Response Permission
	public static boolean hasViewDistributionResponsePermission(User loggedinUser, Distribution distribution) {
		// Responses use their own module, so a user allowed to view a distribution is not thereby
		// allowed to view its responses.
		return (PermissionUtils.hasPermission(loggedinUser,
				"prm_frm_view_dist_respo", 
				"prm_frm_view_dist_respo_for_any"))
				||
				(PermissionUtils.hasPermission(loggedinUser,
				"prm_frm_view_dist_respo", 
				"prm_frm_view_dist_respo_for_creator") &&
				loggedinUser.getUsername().equals(distribution.getScheduledBy()));
	}
	
	
	//delete Distribution Permission
	public static boolean hasDeleteDistributionPermission(User loggedinUser, Distribution distribution) {
		// The "for_any" branch is checked first, so the username comparison runs only when that
		// grant is absent.
		return (PermissionUtils.hasPermission(loggedinUser,
				"prm_frm_delete_dist", 
				"prm_frm_delete_dist_for_any"))
				||
				(PermissionUtils.hasPermission(loggedinUser,
				"prm_frm_delete_dist", 
				"prm_frm_delete_dist_for_creator") &&
				loggedinUser.getUsername().equals(distribution.getScheduledBy()));
	}
	
}
