package com.lantetia.upraise.models.objectives.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the table that records the changes on objectives</p>
 */
@Preload
@Table("OBJ_HISTO_ITEM")
public interface ObjectiveHistoryItemMapping extends Entity
{
    /**
     * The group to
     * which this item belongs.
     *
     * @return the group
     */
    @NotNull
    ObjectiveHistoryGroupMapping getObjectiveHistoryGroup();

    /**
     * Setter for the group
     *
     * @param objectiveHistoryGroup ObjectiveHistoryGroupMapping
     */
    void setObjectiveHistoryGroup(ObjectiveHistoryGroupMapping objectiveHistoryGroup);

    /**
     * The objective field to
     * which this item belongs.
     *
     * @return the field name
     */
    @NotNull
    String getField();

    /**
     * Setter for the field name
     *
     * @param field String field name
     */
    void setField(String field);

    /**
     * The old string of
     * this item.
     *
     * @return the field old string value
     */
    @StringLength(StringLength.UNLIMITED)
    String getOldString();

    /**
     * Setter for the old string
     *
     * @param oldString String old string value
     */
    void setOldString(String oldString);

    /**
     * The new String of
     * this item.
     *
     * @return the field new string value
     */
    @StringLength(StringLength.UNLIMITED)
    String getNewString();

    /**
     * Setter for the new string
     *
     * @param newString String new string value
     */
    void setNewString(String newString);
}
