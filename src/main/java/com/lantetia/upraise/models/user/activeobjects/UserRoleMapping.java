/*
 * Active Objects entity for the USER_ROLE table, a row tying a user to a role, with a name column
 * next to it.
 */
package com.lantetia.upraise.models.user.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("USER_ROLE")
public interface UserRoleMapping extends Entity
{
    /**
     * Both the name and the role link are nullable; only the user link is required.
     */
    String getName();
    void setName(String name);

    RoleMapping getRole();
    void setRole(RoleMapping role);

    @NotNull
    UserMapping getUser();
    void setUser(UserMapping user);
}
