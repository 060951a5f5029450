/*
 * Active Objects entity for the UNIT table: a named unit with its creator, last modifier, and
 * creation and modification timestamps, all required. Deletion is tracked by a flag. Teams and
 * objectives point to a unit through their own getUnit, and the two one-to-many getters return
 * those rows.
 */
package com.lantetia.upraise.models.common.activeobjects;

import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("UNIT")
public interface UnitMapping extends Entity {
    @NotNull
    public String getName();

    public void setName(String name);

    @NotNull
    public String getCreator();

    public void setCreator(String creator);

    @NotNull
    public String getModifiedBy();

    public void setModifiedBy(String modifiedBy);

    @NotNull
    public java.sql.Timestamp getCreated();

    public void setCreated(java.sql.Timestamp created);

    @NotNull
    public java.sql.Timestamp getModified();

    public void setModified(java.sql.Timestamp modified);

    /**
     * Defaults to false, so a unit inserted without this value counts as not deleted.
     */
    @NotNull
    @Default("false")
    public Boolean getIsDeleted();

    public void setIsDeleted(Boolean isDeleted);

    /**
     * The reverse attribute names the getter on TeamMapping and ObjectiveMapping that holds the
     * unit, so both relations read from those tables.
     */
    @OneToMany(reverse = "getUnit")
    public TeamMapping[] getTeams();

    @OneToMany(reverse = "getUnit")
    public ObjectiveMapping[] getObjectives();
}
