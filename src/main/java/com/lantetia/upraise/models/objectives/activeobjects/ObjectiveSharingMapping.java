package com.lantetia.upraise.models.objectives.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the sharing of an objective to an user</p>
 */
@Preload
@Table("OBJECTIVE_SHARING")
public interface ObjectiveSharingMapping extends Entity
{
    /**
     * The objective to
     * which this sharing belongs.
     *
     * @return the objective
     */
    @NotNull
    ObjectiveMapping getObjective();

    /**
     * Sets the objective
     * @param objective ObjectiveMapping
     */
    void setObjective(ObjectiveMapping objective);


    /**
     * The user with whom this was shared to.
     *
     * @return the username
     */
    @NotNull
    @Indexed
    String getUsername();

    /**
     * Sets the user with whom this was shared to.
     * @param username String
     */
    void setUsername(String username);
}
