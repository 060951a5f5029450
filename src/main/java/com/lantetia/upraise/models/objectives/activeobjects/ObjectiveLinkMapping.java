package com.lantetia.upraise.models.objectives.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the table that holds relations between objectives</p>
 */
@Preload
@Table("OBJECTIVE_LINK")
public interface ObjectiveLinkMapping extends EntityLong
{
    /**
     * Gets the link type
     *
     * @return the link type Integer
     */
    @NotNull
    Integer getLinkType();

    /**
     * Sets the link type
     *
     * @param value Integer
     * NOTE: TODO: Left side to right side links will have 1 mapping
     * other side without links will have 2 mapping
     */
    void setLinkType(Integer value);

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
     * Gets the Owner of the Linked items
     *
     * @return the user
     */
    @Indexed
    String getOwner();

    /**
     * Sets the Owner for this change
     *
     * @param owner String username
     */
    void setOwner(String owner);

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
     * time on which this link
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
     * time on which this link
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
     * The id of the linking entity
     *
     * @return the id
     */
    @NotNull
    @Indexed
    Long getSourceId();

    /**
     * Sets the id of the linking entity
     *
     * @param value Long
     */
    void setSourceId(Long value);

    /**
     * Get the KR Objective Key Result to
     * This field will be left null if this
     * link isn't related to any objective or key results
     *
     * @return Long okrId
     */
    Long getSourceOkrId();

    void setSourceOkrId(Long sourceOkrId);

    /**
     * Gets the Type of the source thing ( source is the thing that is linking to the core item )
     *
     * @return the value
     */
    Integer getSourceOkrType();

    /**
     * Set the OKR Type - 1 OBJECTIVE, 2 OBJECTIVE KEY RESULT
     *
     * @param value Integer
     */
    void setSourceOkrType(Integer value);

    /**
     * Gets the id of the already available entity which is considered as the main one
     *
     * @return the value
     */
    @NotNull
    Long getLinkedId();

    /**
     * Sets  the id of the already available entity which is considered as the main one
     *
     * @param value Long
     */
    void setLinkedId(Long value);

    /**
     * Weightage that the Key Result has on the objective. One objective may have both left weighted key results & right weighted key results
     * However two key results WONT link with one key result ( TECHNICALLY POSSIBLE ) but programatically handled. TODO: Need to handle that
     * <p>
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
     * Gets the value that shows whether the link was marked for deletion
     *
     * @return Boolean
     */
    @NotNull
    @Default("false")
    Boolean getIsDeleted();

    /**
     * Set is deleted flag ( Mark link for deletion )
     *
     * @param isDeleted Boolean
     */
    void setIsDeleted(Boolean isDeleted);

    /**
     * The progress of this Objective Key Result Link
     *
     * @return the progress
     */
    @NotNull
    @Default("0")
    Double getProgress();

    /**
     * Set the progress
     * @param progress double Progress value between 0 - 100
     */
    void setProgress(Double progress);

    /**
     * The Epic Field
     *
     * @return whether the link is an epic
     */
    @NotNull
    @Default("false")
    Boolean getIsEpic();

    /**
     * @param isEpic Boolean
     */
    void setIsEpic(Boolean isEpic);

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
     * Arranged Order
     *
     * @return Punched In
     */
    Timestamp getPunchedIn();

    /**
     * Set Arranged Order
     *
     * @param punchedIn Timestamp
     */
    void setPunchedIn(Timestamp punchedIn);

    /**
     * The JQL of the link it self.
     *
     * @return the value
     */
    @StringLength(450)
    String getJql();

    /**
     * Sets the JQL of the link.
     *
     * @param jql String
     */
    void setJql(String jql);

    /**
     * The Title of the member.
     *
     * @return the title
     */
    String getTitle();

    /**
     * The Title of the member.
     *
     * @param title String
     */
    void setTitle(String title);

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
}
