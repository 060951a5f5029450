package com.lantetia.upraise.models.objectives.activeobjects;

import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the table that holds the data for objective key results</p>
 */
@Preload
@Table("OBJECTIVE_KEY_RESULT")
public interface ObjectiveKeyResultMapping extends Entity
{
    /**
     * the objective to
     * which this key result belongs.
     *
     * @return the objective
     */
    @NotNull
    ObjectiveMapping getObjective();

    /**
     * Sets the objective
     *
     * @param objective ObjectiveMapping
     */
    void setObjective(ObjectiveMapping objective);

    /**
     * The key result display name.
     *
     * @return the name
     */
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getName();

    /**
     * Set the display name
     *
     * @param name String
     */
    void setName(String name);

    /**
     * Owner to
     * which this key result belongs.
     *
     * @return the owner username
     */
    @Indexed
    String getOwner();

    /**
     * Set the owner by the owner username
     *
     * @param owner Username of Owner
     */
    void setOwner(String owner);

    /**
     * Gets the username of the user
     * who created this key result.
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
     * User who last modified the key result
     *
     * @return the string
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
     * time on which this key result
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
     * time on which this key result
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

    /**
     * Gets the type of the value of the Key Result
     *
     * @return Integer 1 - Float, 2 - Currency, 3 - Percentage, 4 - Duration
     */
    @NotNull
    Integer getType();

    /**
     * Sets the Type of the value of the key result Currency
     * 1 - Integer Value ( > 1 )
     * 2 - Monetary Value ( Currency ) values > 0
     * 3 - Percentage values 0 - 100
     * 4 - Duration Value [ Left side will have values from the JIRA Time Group by ]
     *
     * @param type Integer
     */
    void setType(Integer type);

    /**
     * Gets the original value of the key result
     *
     * @return the original value
     */
    @NotNull
    Double getOriginalValue();

    /**
     * Set the original Value when creating the key result
     *
     * @param originalValue Double value
     */
    void setOriginalValue(Double originalValue);

    /**
     * Gets the target value of the key result
     *
     * @return the target value
     */
    @NotNull
    Double getTargetValue();

    /**
     * Set the target Value of the key result.
     *
     * @param targetValue double
     */
    void setTargetValue(Double targetValue);

    /**
     * Get the current value of the key result
     *
     * @return the current value
     */
    @NotNull
    Double getCurrentValue();

    /**
     * Set the current value of the Key Result
     *
     * @param currentValue Double
     */
    void setCurrentValue(Double currentValue);

    /**
     * Get the due date of the Key-result
     *
     * @return The Date
     */
    @NotNull
    Date getDueDate();

    /**
     * Set the due date of the key Result
     *
     * @param dueDate Date
     */
    void setDueDate(Date dueDate);

    /**
     * Gets the value that shows whether the Key Result was marked for deletion
     *
     * @return Boolean
     */
    @NotNull
    @Default("false")
    Boolean getIsDeleted();

    /**
     * Set is deleted flag ( Mark key result for deletion )
     *
     * @param isDeleted Boolean
     */
    void setIsDeleted(Boolean isDeleted);

    /**
     * Weightage
     *
     * @return Double weightage
     */
    @NotNull
    @Default("5.0d")
    Double getWeightage();

    /**
     * @param weightage Double
     */
    void setWeightage(Double weightage);

    /**
     * Index number for Objective ( Order )
     *
     * @return Integer indexNo
     */
    @Default("1")
    Integer getIndexNo();

    /**
     * @param indexNo Integer
     */
    void setIndexNo(Integer indexNo);

    /**
     * Last Message
     * @return Message
     */
    @StringLength(StringLength.UNLIMITED)
    String getMessage();

    /**
     * Set Message
     * @param message String
     */
    void setMessage(String message);

    /**
     * Arranged Order
     * @return Punched In
     */
    Timestamp getPunchedIn();

    /**
     * Set Arranged Order
     * @param punchedIn Timestamp
     */
    void setPunchedIn(Timestamp punchedIn);

    /**
     * Frequency in days
     * @return Integer frequency
     */
    Integer getFrequency();

    void setFrequency(Integer frequency);

    /**
     * Next notification date
     * @return Date
     */
    Date getReminder();

    void setReminder(Date reminder);

    /**
     * Get the current conf status
     *  @return ConfidenceStatusMapping
     */
    ConfidenceStatusMapping getConfStatus();

    /**
     * @param confStatus ConfidenceStatusMapping
     */
    void setConfStatus(ConfidenceStatusMapping confStatus);

    /**
     * Get confidence Score
     */
    @Accessor("CONF_SCORE")
    Double getConfidenceScore();

    /**
     * Set confidence Score
     *
     * @param confidenceScore Double
     */
    @Mutator("CONF_SCORE")
    void setConfidenceScore(Double confidenceScore);

    /**
     * Progress Calculation mode
     * 1 - From JIRA
     */
    @NotNull
    @Default("2")
    Integer getProgressCalMode();

    /**
     * @param progressCalMode Integer
     */
    void setProgressCalMode(Integer progressCalMode);

    /**
     * Formula for calculating
     */
    String getProgressCalFormula();

    /**
     * @param progressCalFormula String
     */
    void setProgressCalFormula(String progressCalFormula);

    /**
     * The configs for progress calculation of this key result
     *
     * @return the progress configs
     */
    @OneToMany(reverse = "getObjectiveKeyResult")
    ObjectiveKRProgressConfigMapping[] getObjectiveKRProgressConfig();

}
