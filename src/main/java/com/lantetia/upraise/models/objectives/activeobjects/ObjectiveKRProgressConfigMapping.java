package com.lantetia.upraise.models.objectives.activeobjects;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the table that holds the progress calculation configurations
 * for objective Key results</p>
 */
@Preload
@Table("OBJ_KR_PROG_CONFIG")
public interface ObjectiveKRProgressConfigMapping extends Entity
{
    /**
     * The objective key result to
     * which first part of this mapping belongs.
     *
     * @return the key result
     */
    @NotNull
    ObjectiveKeyResultMapping getObjectiveKeyResult();

    /**
     * Sets the objective key result
     *
     * @param objectiveKeyResult ObjectiveKeyResultMapping
     */
    void setObjectiveKeyResult(ObjectiveKeyResultMapping objectiveKeyResult);

    /**
     * Get the Aggregating function that applies on.
     * Points to value 1 to 4 for float values
     * Other values are directly passed to JIRA
     * directly
     *
     * @return the aggregation function
     */
    @NotNull
    Integer getAggrFunction();

    /**
     * Sets The Aggregation Function
     *
     * @param aggregationFunction Integer
     */
    void setAggrFunction(Integer aggregationFunction);

    /**
     * Gets the field for the aggr mapping
     *
     * @return JIRA Field details for the mapping function
     */
    String getField();

    /**
     * Sets the field to which this is related
     *
     * @param field String
     */
    void setField(String field);

    /**
     * Gets the JQL to get the desired data from JIRA
     *
     * @return Actual Jira Query for returning the desired data
     */
    @NotNull
    String getJql();

    /**
     * Sets the JQL
     *
     * @param jql String for querying JIRA
     */
    void setJql(String jql);

    /**
     * Gets the username of the user who created this item
     *
     * @return the user
     */
    @NotNull
    String getCreator();

    /**
     * Sets the creator for this change
     *
     * @param creator String username
     */
    void setCreator(String creator);

    /**
     * Gets the username of the user who last modified this item
     *
     * @return String the user
     */
    @NotNull
    String getModifiedBy();

    /**
     * Sets the modifier for this change
     *
     * @param modifiedBy String username
     */
    void setModifiedBy(String modifiedBy);

    /**
     * Gets the date and the
     * time on which this config
     * was created.
     *
     * @return the time
     */
    @NotNull
    Timestamp getCreated();

    /**
     * Sets the created date and time
     *
     * @param created Timestamp
     */
    void setCreated(Timestamp created);

    /**
     * Gets the date and the
     * time on which this config
     * was last modified.
     *
     * @return the time
     */
    @NotNull
    Timestamp getModified();

    /**
     * Sets the modified date and time
     *
     * @param modified Timestamp
     */
    void setModified(Timestamp modified);
}
