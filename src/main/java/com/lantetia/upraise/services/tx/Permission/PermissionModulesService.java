/*
 * Declares the transactional contract for permission modules: create one, list module names, list
 * the modules under a given name, and fetch one by its string identifier.
 */
package com.lantetia.upraise.services.tx.Permission;

import com.lantetia.upraise.models.permission.PermissionModules;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface PermissionModulesService {
	PermissionModules create(PermissionModules permissionModules);
	List<String> getPermissionModules();
	List<com.lantetia.upraise.models.permission.PermissionModules> getAllPermissionModules(String moduleName);
	PermissionModules getById(String moduleId);
}
