/*
 * Active Objects entity for the ROLES table: a role name and label, deletion and default flags,
 * and an edit-permission flag. Its permission rows are reached through PermissionsMapping.getRole.
 */
package com.lantetia.upraise.models.user.activeobjects;

import com.lantetia.upraise.models.permission.activeobjects.PermissionsMapping;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ROLES")
public interface RoleMapping extends Entity
{
    /**
     * Required, and at most 255 characters.
     */
    @NotNull
    @StringLength(255)
    String getName();
    void setName(String name);
    
    @StringLength(255)
    String getLabel();
    void setLabel(String label);

    /**
     * Deleted and IsDefault are nullable Booleans with no default, so null can appear as well as
     * true or false.
     */
    Boolean getDeleted();
    void setDeleted(Boolean deleted);

    Boolean getIsDefault();
    void setIsDefault(Boolean isDefault);

    @OneToMany(reverse = "getRole")
    PermissionsMapping[] getPermissions();

    /**
     * Defaults to true when a role is created without it.
     */
    @NotNull
    @Default("true")
    Boolean getIsEditPermission();
    void setIsEditPermission(Boolean IsEditPermission);
}
