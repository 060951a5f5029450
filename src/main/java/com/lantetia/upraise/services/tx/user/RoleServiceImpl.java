package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.dao.user.RoleDAO;
import com.lantetia.upraise.models.user.Role;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

/**
 * A transactional class for role handling.
 */
@Transactional
public class RoleServiceImpl implements RoleService {

    /** The role DAO. */
    private final RoleDAO dao;

    /**
     * Instantiates a new Role AO service impl with parameters.
     *
     * @param dao the dao
     */
    public RoleServiceImpl(final RoleDAO dao) {
        this.dao = dao;
    }

    /**
     * creates a new Role AO.
     * @param role role object
     * @return the Role
     */
    public Role create(final Role role) {
        return dao.create(role);
    }

    /**
     * Finds all roles.
     *
     * @return the list of all roles
     */
    public List<Role> findAllRoles() {
        return dao.findAllRoles();
    }

    /**
     * Gets role details from the role name.
     *
     * @param roleName The name of the role
     * @return role in Role AO class
     */
    public Role getRoleByName(final String roleName) {
        return this.dao.getRoleByName(roleName);
    }

    /**
     * Gets role details by role id.
     *
     * @param id The id of the role
     * @return Role based on the id
     */
    public Role getRoleById(final long id) {
        return this.dao.getRoleById(id);
    }

    /**
     * Updates the {@link com.lantetia.upraise.models.user.Role} with new permission settings.
     *
     * @param roleName name of the role
     * @param perm true if user has permissions of that particular task or page
     */
    public void update(final String roleName, boolean perm) {
        this.dao.update(roleName, perm);
    }
}
