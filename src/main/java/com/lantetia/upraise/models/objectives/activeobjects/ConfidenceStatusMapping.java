package com.lantetia.upraise.models.objectives.activeobjects;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the table that holds the statuses for Confidences</p>
 */
@Preload
@Table("CONF_STATUS")
public interface ConfidenceStatusMapping extends Entity
{
    /**
     * Gets the human-understandable name for status
     *
     * @return display name (not key) of the status
     */
    @NotNull
    String getDisplayName();

    /**
     * Set the Display name of the status
     * @param displayName String
     */
    void setDisplayName(String displayName);

    /**
     * Gets the key for status
     *
     * @return key (not name) of the status
     */
    @NotNull
    String getKey();

    /**
     * Set the key of the status
     * @param key String
     */
    void setKey(String key);

    /**
     * Hex color code for the status.
     *
     * @return the color
     */
    @NotNull
    String getColorCode();

    /**
     * Set the color code
     * @param colorCode String "#XXXXXX"
     */
    void setColorCode(String colorCode);

    /**
     * Range of score.
     *
     * @return String JSON array of int array [- Min, Max - ]
     * Range will be decided by Entity.getConfidenceScore() value
     */
    String getScoreRange();

    /**
     * Set score percentage range
     * @param range String "*" || "[Min, Max]"
     */
    void setScoreRange(String range);

    /**
     * Objectives with this confidence as the current status of the objective
     *
     * @return null OR ObjectiveMappings
     */
    @OneToMany(reverse = "getConfStatus")
    ObjectiveMapping[] getObjectives();

    /**
     * Objective Key results with this confidence as the current status of the objective key result
     *
     * @return null OR ObjectiveKeyResultMappings
     */
    @OneToMany(reverse = "getConfStatus")
    ObjectiveKeyResultMapping[] getKeyResults();
}
