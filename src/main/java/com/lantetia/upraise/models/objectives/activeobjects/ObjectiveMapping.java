package com.lantetia.upraise.models.objectives.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.common.activeobjects.UnitMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;

import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the objective in Upraise</p>
 */
@Preload
@Table("OBJECTIVE")
public interface ObjectiveMapping extends Entity
{
    /**
     * The objective cycle which
     * has this objective.
     *
     * @return the objective cycle
     */
    ObjectiveCycleMapping getObjectiveCycle();

    /**
     * @param objectiveCycle ObjectiveCycleMapping
     */
    void setObjectiveCycle(ObjectiveCycleMapping objectiveCycle);

    /**
     * Message
     *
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
     * The content of the
     * objective.
     *
     * @return the title
     */
    @NotNull
    String getTitle();

    /**
     * Sets the Title of the objective
     *
     * @param title String
     */
    void setTitle(String title);

    /**
     * Gets the username of the user
     * who created this objective.
     *
     * @return the user
     */
    @NotNull
    @Indexed
    String getCreator();

    /**
     * Sets the creator for this change
     *
     * @param creator String username
     */
    void setCreator(String creator);

    /**
     * User who last modified the objective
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
     * User who last graded the objective
     *
     * @return the string
     * TODO: MAY BE OBSOLETED
     */
    @Deprecated
    String getGradedBy();

    /**
     * Sets the user who last graded the objective
     *
     * @param gradedBy String
     */
    @Deprecated
    void setGradedBy(String gradedBy);

    /**
     * User who owns this objective.
     *
     * @return the owner username
     */
    @NotNull
    @Indexed
    String getOwner();

    /**
     * Set the owner by the owner username
     *
     * @param owner Username of Owner
     */
    void setOwner(String owner);

    /**
     * Gets the shared with value
     *
     * @return value Integer
     */
    @NotNull
    @Indexed
    Integer getSharedWith();

    /**
     * Sets the sharing with value 1 -Pubic, 2- Private, 3- Manager
     *
     * @param sharing Integer
     */
    void setSharedWith(Integer sharing);

    /**
     * Get the Like count
     *
     * @return Like Count Integer
     */
    @Default("0")
    @NotNull
    Integer getLikeCount();

    /**
     * Set the Like count
     * @param likeCount Integer count
     */
    void setLikeCount(Integer likeCount);

    /**
     * Get the Liked User List
     * @return Liked user JSON List
     */
    @StringLength(StringLength.UNLIMITED)
    String getLikedUser();

    /**
     * Set the Liked user List
     * @param likedUser JSON List
     */
    void setLikedUser(String likedUser);

    /**
     * Get the Cheer Count
     *
     * @return Cheer Count Integer
     */
    @Default("0")
    @NotNull
    Integer getCheerCount();

    /**
     * Set the Cheer count
     * @param cheerCount Integer count
     */
    void setCheerCount(Integer cheerCount);

    /**
     * Get the Cheer User List
     * @return Cheer user JSON List
     */
    @StringLength(StringLength.UNLIMITED)
    String getCheerUser();

    /**
     * Set the Cheer user List
     * @param cheerUser JSON List
     */
    void setCheerUser(String cheerUser);

    /**
     * Gets the Status
     * of the objective
     *
     * @return status Integer
     * TODO: MAY BE OBSOLETED
     */
    @NotNull
    @Indexed
    Integer getStatus();

    /**
     * Sets the status of the objective
     * @param status Integer
     */
    void setStatus(Integer status);

    /**
     * Gets the Progress
     * of the objective
     *
     * @return progress Progress Integer
     * TODO: MAY BE OBSOLETED
     *
     */
    @NotNull
    @Default("0")
    @Deprecated
    Integer getProgressPercent();

    /**
     * Sets the Progress of the objective
     * @param progressPercent Progress Integer
     */
    @Deprecated
    void setProgressPercent(Integer progressPercent);

    /**
     * Gets the Progress
     * of the objective
     *
     * @return progress Progress Double
     */
    @NotNull
    @Default("0")
    Double getProgress();

    /**
     * Sets the Progress of the objective
     * @param progress Double Decimal Number Range( 0 - 100 )
     */
    void setProgress(Double progress);

    /**
     * Gets the visibility of the manager
     *
     * @return Boolean
     */
    Boolean getSharedWithManager();

    /**
     * Sets the visibility to the manager
     * @param sharedWithManager Boolean
     */
    void setSharedWithManager(Boolean sharedWithManager);

    /**
     * Gets the date and the
     * time on which this objective
     * was created.
     *
     * @return the time
     */
    @NotNull
    Timestamp getCreated();

    /**
     * Set the created date and time
     * @param created Timestamp
     */
    void setCreated(Timestamp created);

    /**
     * Gets the date and the
     * time on which this objective
     * was modified
     *
     * @return the time
     */
    @NotNull
    Timestamp getModified();

    /**
     * Set the modified date and time
     * @param modified Timestamp
     */
    void setModified(Timestamp modified);

    /**
     * Gets the date and the
     * time on which this objective
     * was arranged for selecting it as first
     *
     * @return the time
     */
    Timestamp getPunchedIn();

    /**
     * Set the arranged date and time
     * @param punchedIn Timestamp
     */
    void setPunchedIn(Timestamp punchedIn);

    /**
     * Obsolete Field.
     * Gets the date and the
     * time on which this objective
     * record was graded
     *
     * @return null or the date
     *
     * TODO: NEED TO OBSOLETE THIS
     */
    Timestamp getGradedOn();

    /**
     * Set the Graded on
     * @param gradedOn Timestamp
     */
    void setGradedOn(Timestamp gradedOn);

    /**
     * Due date for the objective
     *
     * @return the date
     */
    @NotNull
    @Indexed
    Date getDueDate();

    /**
     * Sets the due date of this objective
     *
     * @param dueDate Date
     */
    void setDueDate(Date dueDate);

    /**
     * Start date for the objective
     *
     * @return the date
     */
    @Indexed
    Date getStartDate();

    /**
     * Sets the start date of this objective
     *
     * @param startDate Date
     */
    void setStartDate(Date startDate);

    /**
     * Type of the objective record
     *
     * @return the Type
     *
     * 1 - Learn
     * 2 - Develop
     * 3 - Perform
     */
    @NotNull
    @Default("3")
    @Indexed
    Integer getType();

    /**
     * Sets the type of this objective
     *
     * @param type Integer
     */
    void setType(Integer type);

    /**
     * The comments on this objective
     *
     * @return the comments
     */
    @OneToMany(reverse = "getObjective")
    ObjectiveCommentMapping[] getObjectiveComments();

    /**
     * The shared users of this objective.
     *
     * @return the sharings
     */
    @OneToMany(reverse = "getObjective")
    ObjectiveSharingMapping[] getObjectiveSharings();

    /**
     * The team sharings of this objective
     *
     * @return the team sharings
     */
    @OneToMany(reverse = "getObjective")
    ObjectiveTeamSharingMapping[] getObjectiveTeamSharings();

    /**
     * The history groups for this objective
     *
     * @return the history groups
     */
    @OneToMany(reverse = "getObjective")
    ObjectiveHistoryGroupMapping[] getObjectiveHistoryGroups();

    /**
     * The grades of this objective
     *
     * @return the grades
     */
    @OneToMany(reverse = "getObjective")
    ObjectiveGradeMapping[] getObjectiveGrades();

    /**
     * The objective Key Results of this objective
     *
     * @return the key results
     */
    @OneToMany(reverse = "getObjective")
    ObjectiveKeyResultMapping[] getObjectiveKeyResults();

    /**
     * The labels on this objective.
     *
     * @return the labels
     */
    @ManyToMany(ObjectiveLabelMapping.class)
    LabelMapping[] getLabels();

    /**
     * The value that shows whether this objective record was marked for deletion
     *
     * @return Boolean
     */
    @NotNull
    @Default("false")
    Boolean getIsDeleted();

    /**
     * Sets the value that shows whether the objective was marked for deletion
     *
     * @param isDeleted Boolean
     */
    void setIsDeleted(Boolean isDeleted);

    /**
     * The Team to which this objective was shared.
     *
     * @return the team
     */
    TeamMapping getTeam();

        /**
         * Sets the team that this objective was shared with
         *
         * @param team TeamMapping
         */
        void setTeam(TeamMapping team);

    /**
     * Gets the Objective grading type
     * 1 - Objective Grading
     * 2 - Key Result Grading
     *
     * @return gradingType Integer
     */
    Integer getGradingType();

    /**
     * Sets the Objective grading type
     *
     * @param gradingType Integer
     */
    void setGradingType(Integer gradingType);

    /**
     * Gets the grading settings for the objective,Title, weightage or
     * grade and levels
     *
     * @return String JSON Data which relates to settings table in objective setting page.
     */
    @StringLength(StringLength.UNLIMITED)
    String getGradingSettings();

    /**
     * Sets the grading settings for the objective,Title, weightage or
     * grade and levels.Will store the values from  settings table in
     * objective setting page as JSON string
     *
     * @param gradingSettings String
     */
    void setGradingSettings(String gradingSettings);

    /**
     * Current confidence status
     * @return constant value of the status
     * TODO: MAY BE OBSOLETED
     */
    @NotNull
    @Default("0")
    @Deprecated
    Integer getConfidenceStatus();

    /**
     * @param confidenceStatus Integer value
     */
    @Deprecated
    void setConfidenceStatus(Integer confidenceStatus);

    /**
     * Get the current conf status
     * @return ConfidenceStatusMapping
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
     * Obj unit
     *
     * @return Unit saved in DB
     */
    UnitMapping getUnit();

    /**
     * Sets a new unit for this objective
     * @param unit UnitMapping
     */
    void setUnit(UnitMapping unit);
}
