/*
 * Declares a single transactional operation that persists a permission option and returns the
 * stored result.
 */
package com.lantetia.upraise.services.tx.Permission;

import com.lantetia.upraise.models.permission.PermissionOption;
import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface PermissionOptionService {
	PermissionOption create(PermissionOption permissionOption);

}
