package com.lantetia.upraise.models.objectives.activeobjects;

import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the objective cycle in Upraise</p>
 */
@Preload
@Table("OBJECTIVE_CYCLE")
public interface ObjectiveCycleMapping extends Entity
{
    /**
     * The title of the cycle.
     *
     * @return the title
     */
    String getTitle();

    /**
     * Setter for the title
     *
     * @param title String
     */
    void setTitle(String title);

    /**
     * The duration(s) for cycle.
     *
     * @return the duration
     */
    String getDuration();

    /**
     * Setter for the duration
     *
     * @param duration String
     */
    void setDuration(String duration);

    /**
     * The message for cycle.
     *
     * @return the message
     */
    @StringLength(StringLength.UNLIMITED)
    String getMessage();

    /**
     * The message for cycle.
     *
     * @param message String
     */
    void setMessage(String message);

    /**
     * Date from which the cycle is being used.
     *
     * @return the date
     */
    Date getStartDate();

    /**
     * The start date
     *
     * @param startDate Date
     */
    void setStartDate(Date startDate);

    /**
     * Date till which the cycle will be used.
     *
     * @return the date
     */
    Date getEndDate();

    /**
     * The End Date
     *
     * @param endDate Date
     */
    void setEndDate(Date endDate);

    /**
     * The Obsolete Field for New Objective Added till Date
     *
     * @return NewObjAddedTill Date
     */
    @Deprecated
    Date getNewObjAddedTill();

    /**
     * The value to be Obsoleted for New Objective Added till Date
     *
     * @param newObjAddedTill Date
     */
    void setNewObjAddedTill(Date newObjAddedTill);

    /**
     * The Obsolete Field for Exiting Objective Edited till Date
     *
     * @return ExistingObjEditedTill Date
     */
    @Deprecated
    Date getExistingObjEditedTill();

    /**
     * The value to be Obsoleted for Exiting Objective Edited till Date
     *
     * @param existingObjEditedTill Date
     */
    void setExistingObjEditedTill(Date existingObjEditedTill);

    /**
     * The value for Objective Can Be Added By
     *
     * @return objCanBeAddedBy Integer
     */
    @Default("30")
    Integer getObjCanBeAddedBy();

    /**
     * The value for Objective Can Be Added By
     *
     * @param objCanBeAddedBy Integer
     */
    void setObjCanBeAddedBy(Integer objCanBeAddedBy);

    /**
     * The value for Objective Can Be Edited By
     *
     * @return objCanBeEditedBy Integer
     */
    @Default("6")
    Integer getObjCanBeEditedBy();

    /**
     * The value for Objective Can Be Edited By
     *
     * @param objCanBeEditedBy Integer
     */
    void setObjCanBeEditedBy(Integer objCanBeEditedBy);

    /**
     * The value for Team Objective Can Be Added By
     *
     * @return teamObjCanBeAddedBy Integer
     */
    @NotNull
    @Default("2")
    Integer getTeamObjCanBeAddedBy();

    /**
     * The value for Team Objective Can Be Added By
     *
     * @param teamObjCanBeAddedBy Integer
     */
    void setTeamObjCanBeAddedBy(Integer teamObjCanBeAddedBy);

    /**
     * The value for Team Objective Can Be Edited By
     *
     * @return teamObjCanBeEditedBy Integer
     */
    @NotNull
    @Default("2")
    Integer getTeamObjCanBeEditedBy();

    /**
     * The value for Team Objective Can Be Edited By
     *
     * @param teamObjCanBeEditedBy Integer
     */
    void setTeamObjCanBeEditedBy(Integer teamObjCanBeEditedBy);
    
    /**
     * Gets created by value.
     *
     * @return CreatedBy String
     */
    String getCreatedBy();

    /**
     * Sets created by value
     *
     * @param createdBy String username
     */
    void setCreatedBy(String createdBy);

    /**
     * Gets created date and the
     * time on which this cycle
     * was created.
     *
     * @return the time
     */
    Timestamp getCreated();

    /**
     * Sets created date and time for objective cycle
     *
     * @param created Timestamp
     */
    void setCreated(Timestamp created);

    /**
     * Gets modified by value.
     *
     * @return modifiedBy String
     */
    String getModifiedBy();

    /**
     * Sets modified by value
     *
     * @param modifiedBy String username
     */
    void setModifiedBy(String modifiedBy);

    /**
     * Gets date and the
     * time on which this cycle
     * was modified.
     *
     * @return the time
     */
    Timestamp getModified();

    /**
     * Sets modified date and time for objective cycle
     *
     * @param modified Timestamp
     */
    void setModified(Timestamp modified);

    /**
     * Gets the status
     * of the objective cycle
     *
     * @return status the status
     */
    Integer getStatus();

    /**
     * Sets the status of the objective cycle
     *
     * @param status Integer objective cycle status
     */
    void setStatus(Integer status);

    /**
     * Gets the value that shows whether the objective Cycle was marked for deletion
     *
     * @return Boolean
     */
    @NotNull
    @Default("false")
    Boolean getIsDeleted();

    /**
     * Sets the value that shows whether the objective Cycle was marked for deletion
     *
     * @param isDeleted Boolean
     */
    void setIsDeleted(Boolean isDeleted);

    /**
     * Gets the grading type of the cycle
     * 1 - Objective Grading
     * 2 - Key Result Grading
     *
     * @return gradingType Integer
     */
    @NotNull
    @Default("2")
    Integer getGradingType();

    /**
     * Sets the grading type of the cycle
     *
     * @param gradingType Integer
     */
    void setGradingType(Integer gradingType);

    /**
     * Gets the grading settings for the cycle,Title, weightage or
     * grade and levels
     *
     * @return String JSON Data which relates to settings table in objective setting page.
     */
    @StringLength(StringLength.UNLIMITED)
    String getGradingSettings();

    /**
     * Sets the grading settings for the cycle,Title, weightage or
     * grade and levels.Will store the values from  settings table in
     * objective setting page as JSON string
     *
     * @param gradingSettings String
     */
    void setGradingSettings(String gradingSettings);

    /**
     * The objectives in this cycle.
     *
     * @return the objectives
     */
    @OneToMany(reverse = "getObjectiveCycle")
    ObjectiveMapping[] getObjectives();
}
