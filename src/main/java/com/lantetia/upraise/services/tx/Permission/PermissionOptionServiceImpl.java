/*
 * Persists permission options by handing each create call straight to the injected DAO and
 * returning its result; the class holds no other state.
 */
package com.lantetia.upraise.services.tx.Permission;

import com.lantetia.upraise.dao.permission.PermissionOptionDao;
import com.lantetia.upraise.models.permission.PermissionOption;

public class PermissionOptionServiceImpl implements PermissionOptionService {

	private final PermissionOptionDao dao;

	public PermissionOptionServiceImpl(PermissionOptionDao dao) {
		this.dao = dao;
	}

	@Override
	public PermissionOption create(PermissionOption permissionOption) {
		return dao.create(permissionOption);
	}

}
