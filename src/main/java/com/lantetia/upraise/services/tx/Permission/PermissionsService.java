/*
 * Declares transactional operations to persist a permission record and to create or update one
 * permission for a module, option, role and user.
 */
package com.lantetia.upraise.services.tx.Permission;

import com.lantetia.upraise.models.permission.Permissions;
import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface PermissionsService {

	Permissions create(Permissions permissions);
	void createUpdatePermissions(String selectedModule, String selectedOption,
			long permissionRoleId, boolean isPermitted, String userId);
}
