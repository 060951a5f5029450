/*
 * Delegates permission persistence to the injected DAO without changing arguments or results.
 */
package com.lantetia.upraise.services.tx.Permission;

import com.lantetia.upraise.dao.permission.PermissionsDao;
import com.lantetia.upraise.models.permission.Permissions;

public class PermissionsServiceImpl implements PermissionsService {

	private final PermissionsDao dao;

	public PermissionsServiceImpl(PermissionsDao dao) {
		this.dao = dao;
	}

	@Override
	public Permissions create(Permissions permissions) {
		return dao.create(permissions);
	}

	@Override
	public void createUpdatePermissions(String selectedModule,
			String selectedOption, long permissionRoleId, boolean isPermitted,
			String userId) {
		// The DAO alone decides whether a row is created or updated; all five arguments pass
		// through in the same order.
		dao.createUpdatePermissions(selectedModule, selectedOption,
				permissionRoleId, isPermitted, userId);
	}

}
