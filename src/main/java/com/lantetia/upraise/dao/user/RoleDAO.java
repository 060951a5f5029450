/*
 * Declares role creation, listing, lookup by name or id, and an update of a role's
 * editable-permission flag selected by name.
 */
package com.lantetia.upraise.dao.user;

import com.lantetia.upraise.models.user.Role;

import java.util.List;

public interface RoleDAO {
    Role create(Role role);

    List<Role> findAllRoles();

    Role getRoleByName(String roleName);

    Role getRoleById(long roleId);

    void update(String name, boolean isEditablePermission);
}
