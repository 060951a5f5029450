/*
 * Active Objects entity for the PERMISSIONS table. Each row holds a role, a module, an optional
 * option, a required Boolean permission flag, and creator and modifier audit columns. Extending
 * Entity gives each row a generated integer ID.
 */
package com.lantetia.upraise.models.permission.activeobjects;

import com.lantetia.upraise.models.user.activeobjects.RoleMapping;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("PERMISSIONS")
public interface PermissionsMapping extends Entity
{
    /**
     * RoleMapping.getPermissions lists rows through this reference.
     */
    @NotNull
    RoleMapping getRole();
    void setRole(RoleMapping role);

    @NotNull
    Boolean getPermission();
    void setPermission(Boolean permission);

    @NotNull
    PermissionModulesMapping getPermModule();
    void setPermModule(PermissionModulesMapping permMpdule);

    /**
     * The option link is optional, unlike the role and module links, which are both required.
     */
    PermissionOptionMapping getPermOpts();
    void setPermOpts(PermissionOptionMapping permOpts);

    /**
     * The audit fields are all required, so they must be set before the row is saved.
     */
    @NotNull
    String getCreator();
    void setCreator(String creator);

    @NotNull
    Timestamp getCreated();
    void setCreated(Timestamp created);

    @NotNull
    String getModifiedBy();
    void setModifiedBy(String modifiedBy);

    @NotNull
    Timestamp getModified();
    void setModified(Timestamp modified);
}
