/*
 * Contract for creating a role permission, and for setting one by module, optional option and
 * role.
 */
package com.lantetia.upraise.dao.permission;

import com.lantetia.upraise.models.permission.Permissions;

public interface PermissionsDao {

	public Permissions create(final Permissions permission);
	public void createUpdatePermissions(final String moduleId,final String optionId,final long roleId,final boolean permission, final String modifiedBy);	
}
