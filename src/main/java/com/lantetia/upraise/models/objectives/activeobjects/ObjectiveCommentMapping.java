package com.lantetia.upraise.models.objectives.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.CommentSharingMapping;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the table that holds the comments for objectives</p>
 */
@Preload
@Table("OBJECTIVE_COMMENT")
public interface ObjectiveCommentMapping extends Entity
{
    /**
     * The objective to
     * which this comment belongs.
     *
     * @return the objective
     */
    @NotNull
    ObjectiveMapping getObjective();

    /**
     * Set the objective
     * @param objective ObjectiveMapping
     */
    void setObjective(ObjectiveMapping objective);

    /**
     * Gets the id of the comment
     * to which this comment replies
     *
     * @return the parent id
     */
    int getParentId();

    /**
     * Sets the id of the comment
     * to which this comment replies
     *
     * @param parentId the parent's id
     */
    void setParentId(int parentId);

    /**
     * The content of the
     * comment.
     *
     * @return the message
     */
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getMessage();

    /**
     * Set the message
     * @param message String
     */
    void setMessage(String message);

    /**
     * Gets the username of the user
     * who posted this message.
     *
     * @return the user
     */
    @NotNull
    String getCreator();

    /**
     * Set the creator
     * @param creator String username
     */
    void setCreator(String creator);

    /**
     * Gets the date and the
     * time on which this comment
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
     * time on which this comment
     * was modified.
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
     * Gets the value that shows whether the comment was marked for deletion
     *
     * @return Boolean
     */
    @NotNull
    @Default("false")
    Boolean getIsDeleted();

    /**
     * Set is deleted flag ( Mark comment for deletion )
     *
     * @param isDeleted Boolean
     */
    void setIsDeleted(Boolean isDeleted);


    /**
     * Objective Key Result to
     * which this objective is related
     * This field will be left null if this
     * objective isn't related to any key results
     *
     * @return the objective
     */
    @Deprecated
    ObjectiveKeyResultMapping getObjectiveKeyResult();

    /**
     * @param objectiveKeyResult ObjectiveKeyResultMapping
     * This field will be left null if this
     * objective isn't related to any key results
     */
    @Deprecated
    void setObjectiveKeyResult(ObjectiveKeyResultMapping objectiveKeyResult);

    /**
     * Get the KR/OBJ Objective Key Result to
     * This field will be set null if this
     * comment isn't related to any objective or key results
     *
     * @return Long okrId
     */
    Long getOkrId();

    /**
     * @param okrId Long
     */
    void setOkrId(Long okrId);

    /**
     * Shared comments
     *
     * @return CommentSharingMapping[]
     */
    @OneToMany( where="TYPE = 1")
    CommentSharingMapping[] getCommentSharing();

    /**
     * Default share setting
     * @return Long Share With EntityType
     */
    @NotNull
    @Default("1")
    Long getSharedWith();

    /**
     * Set Share With Commet Default
     * @param sharedWith Long
     */
    void setSharedWith(Long sharedWith);

    /**
     * Event
     * 1 - updated
     * 2 - Prograss Updated
     * 3 - Marked as Complete
     */
    Integer getEvent();

    void setEvent(Integer event);

    /**
     * Get the OKR Type - 1 OBJECTIVE, 2 OBJECTIVE KEY RESULT
     * @return Integer okrType
     */
    Integer getOkrType();

    void setOkrType(Integer okrType);
}
