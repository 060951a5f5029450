/*
 * Contract for storing permission modules and reading them back as module names, as per-module
 * lists, or by ID.
 */
package com.lantetia.upraise.dao.permission;

import com.lantetia.upraise.models.permission.PermissionModules;

import java.util.List;

public interface PermissionModulesDao {

	public PermissionModules create(final PermissionModules permissionModulesVo);
	public List<String> getPermissionModules();
	public List<PermissionModules> getAllPermissionModules(String moduleName);
	public PermissionModules getById(String id);	
}
