package com.lantetia.upraise.utils.permissions;

import com.lantetia.upraise.models.permission.Permissions;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.User;

import java.util.List;

public class PermissionUtils {

	private PermissionUtils() {
		super();
	}

	/**
	 * Return true -- if the permission is associated with the user's first role,
	 * otherwise false.
	 * 
	 * @param loggedinUser -
	 *            Logged in user
	 * @param permModuleId -
	 *            the permission module Id
	 * @param permOptsId -
	 *            the permission Option Id
	 * @return true or false
	 */
	public static boolean hasPermission(User loggedinUser, String permModuleId,
			String permOptsId) {

		if (loggedinUser != null && loggedinUser.isCanAccess()
				&& loggedinUser.getRoles() != null
				&& !loggedinUser.getRoles().isEmpty()
				&& loggedinUser.getRoles().get(0) != null
				&& loggedinUser.getRoles().get(0).getRole() != null) {
					Role role = loggedinUser.getRoles().get(0).getRole();
					return hasRolePermission(role, permModuleId, permOptsId);
		}
		return false;
	}

	/**
	 * Return true-- if the permission is associated with the role.
	 * 
	 * @param role -
	 *            Role entity instance
	 * @param permModuleId -
	 *            the permission module Id
	 * @param permOptsId -
	 *            the permission Option Id
	 * @return true or false
	 */
	public static boolean hasRolePermission(Role role, String permModuleId,
			String permOptsId) {

		// In case there is no associated permission with role.
		// If role instance is null, return false
		if (role == null || role.getPermissions() == null || permModuleId == null) {
			return false;
		}

		// Getting permission which is having same module id
		
		Permissions permission = getPermissionsByModule(role.getPermissions(), permModuleId);

	
		if (permOptsId != null ) {
			// Getting permission which is having same module and option id ,
			permission = getPermissionsByModuleWithOption(role.getPermissions(), permModuleId, permOptsId);
			if ( permission != null) {
				return permission.getPermission();
			}
		}

		if (permission != null) {
			return permission.getPermission();
		}

		return false;
	}

	/**
	 * 
	 * Return permission entity matching by permission module id.
	 * 
	 * @param permissions
	 * @param permModuleId
	 * @return the first matching permission, or null
	 */
	public static Permissions getPermissionsByModule(
			List<Permissions> permissions, String permModuleId) {

		Permissions permission = null;
		// Check the permission object for nullity.
		if (permissions != null  && !permissions.isEmpty()) {
			// Iterating the permissions to check with logged in user permission
			for (Permissions entry : permissions) {

				// checking for permission id.
				if (entry.getPermModule().getId().equals(permModuleId)) {
					permission = entry;
					break;
				}
			}
		}
		return permission;
	}

	/**
	 * 
	 * Return permission entity matching by permission module and option id.
	 * 
	 * @param permissions
	 * @param permModuleId
	 * @param permOptsId
	 * @return the first matching permission, or null
	 */
	public static Permissions getPermissionsByModuleWithOption(
			List<Permissions> permissions, String permModuleId,
			String permOptsId) {

		Permissions permission = null;
		
		// Check the permission object for nullity.
		if (permissions != null  && !permissions.isEmpty()) {
				// Iterating the permissions to check with logged in user permission
				for (Permissions entry : permissions) {

					// Getting permission option with its id for same permission.
					if (entry.getPermModule().getId().equals(permModuleId)
					&& entry.getPermOpts() != null
						&& entry.getPermOpts().getId().equals(permOptsId)) {
						permission = entry;
						break;
					}
				}
		}
		return permission;
	}
}
