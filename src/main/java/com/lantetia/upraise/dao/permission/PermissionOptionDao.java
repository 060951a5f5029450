/*
 * Contract for creating a single permission option record.
 */
package com.lantetia.upraise.dao.permission;

import com.lantetia.upraise.models.permission.PermissionOption;

public interface PermissionOptionDao {
	
	public PermissionOption create(final PermissionOption permissionOptionVo);

}
