/*
 * Declares role operations: create, list all, look up by name or id, and set a boolean permission
 * by role name.
 */
package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.models.user.Role;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface RoleService {
    Role create(final Role role);

    List<Role> findAllRoles();

    Role getRoleByName(String roleName);

    Role getRoleById(long Id);

    void update(String roleName, boolean perm);
}
