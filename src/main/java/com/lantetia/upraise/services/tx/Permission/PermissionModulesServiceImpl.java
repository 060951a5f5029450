/*
 * Implements the permission-module service by forwarding each call unchanged to the injected DAO.
 * All querying and persistence happen in the DAO, and this class keeps no state beyond that
 * reference.
 */
package com.lantetia.upraise.services.tx.Permission;

import com.lantetia.upraise.dao.permission.PermissionModulesDao;
import com.lantetia.upraise.models.permission.PermissionModules;

import java.util.List;

public class PermissionModulesServiceImpl implements PermissionModulesService {

	private final PermissionModulesDao dao;

	public PermissionModulesServiceImpl(PermissionModulesDao dao) {
		this.dao = dao;
	}

	@Override
	public PermissionModules create(PermissionModules permissionModules) {
		return dao.create(permissionModules);
	}

	@Override
	public List<String> getPermissionModules() {
		// Returns whatever name list the DAO produces, with no filtering or copying here.
		return dao.getPermissionModules();
		
	}

	@Override
	public List<PermissionModules> getAllPermissionModules(String moduleName) {
		return dao.getAllPermissionModules(moduleName);
	}

	@Override
	public PermissionModules getById(String moduleId) {
		return dao.getById(moduleId);
	}



}
