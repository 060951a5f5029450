package com.lantetia.upraise.models.objectives.activeobjects;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the table that records the changes on objectives</p>
 */
@Preload
@Table("OBJ_HISTO_GROUP")
public interface ObjectiveHistoryGroupMapping extends Entity
{
    /**
     * the objective to
     * which this history belongs.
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
     * the objective key result to
     * which this history belongs.
     *
     * @return the objective key result
     */
    ObjectiveKeyResultMapping getObjectiveKeyResult();

    /**
     * Sets the objective key result
     *
     * @param objectiveKeyResult ObjectiveKeyResultMapping
     */
    void setObjectiveKeyResult(ObjectiveKeyResultMapping objectiveKeyResult);

    /**
     * the objective link to
     * which this history belongs.
     *
     * @return the objective link
     */
    ObjectiveLinkMapping getObjectiveLink();

    /**
     * Sets the objective link
     *
     * @param objectiveLink ObjectiveLinkMapping
     */
    void setObjectiveLink(ObjectiveLinkMapping objectiveLink);

    /**
     * the objective comment to
     * which this history belongs.
     *
     * @return the objective comment
     */
    ObjectiveCommentMapping getObjectiveCommentMapping();

    /**
     * Sets the objective comment mapping
     *
     * @param objectiveCommentMapping ObjectiveCommentMapping
     */
    void setObjectiveCommentMapping(ObjectiveCommentMapping objectiveCommentMapping);
    /**
     * The type of history.
     *
     * @return the type
     */
    @NotNull
    @Default("1")
    Integer getType();

    /**
     * Sets the Type of history.
     *
     * @param type Integer
     */
    void setType(Integer type);

    /**
     * Gets the username of the user
     * who made the changes.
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
     * Gets the date and the
     * time on which this group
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
     * The items in this group.
     *
     * @return the items
     */
    @OneToMany(reverse = "getObjectiveHistoryGroup")
    ObjectiveHistoryItemMapping[] getObjectiveHistoryItems();

}
