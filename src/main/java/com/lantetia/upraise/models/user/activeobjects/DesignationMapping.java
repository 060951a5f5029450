/*
 * Active Objects entity for the DESIGNATION table: a named designation with an optional external
 * id and a soft-delete flag. The users that hold a designation are listed through the reverse
 * relation.
 */
package com.lantetia.upraise.models.user.activeobjects;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("DESIGNATION")
public interface DesignationMapping extends Entity
{
    @NotNull
    String getName();
    void setName(String name);

    /**
     * There is no column here; the array is filled from UserMapping rows whose getDesignation
     * points at this one.
     */
    @OneToMany(reverse = "getDesignation")
    UserMapping[] getUsers();
    
    String getExternalId();
    void setExternalId(String externalId);

    /**
     * Soft-delete flag that defaults to false, so a deletion keeps the row.
     */
    @NotNull
    @Default ("false")
    boolean getIsDeleted();
    void setIsDeleted(boolean isDeleted);
}
