package com.lantetia.upraise.models.objectives.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the objective grades in Upraise</p>
 */
@Preload
@Table("OBJECTIVE_GRADE")
public interface ObjectiveGradeMapping extends EntityLong
{
    /**
     * Gets the username of the user
     * who graded this objective.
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
     * Get the user that modified the grade
     * @return String
     */
    @NotNull
    String getModifiedBy();

    /**
     * Set modified by user details
     * @param modifiedBy String
     */
    void setModifiedBy(String modifiedBy);

    /**
     * Gets the date and the
     * time on which this grade
     * was added.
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
     * time on which this grade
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
     * Gets the objective
     * of the grade item
     *
     * @return the objective
     */
    @NotNull
    ObjectiveMapping getObjective();

    /**
     * Sets the objective
     * of the grading
     *
     * @param objective ObjectiveMapping
     */
    void setObjective(ObjectiveMapping objective);

    /**
     * Get the KR Objective Key Result Id related to the grade
     * This field will be set null if this
     * Grade isn't related to any objective or key results
     *
     * @return Long okrId
     */
    Long getOkrId();

    /**
     * @param okrId Long
     */
    void setOkrId(Long okrId);

    /**
     * Get the OKR Type
     *
     * @return Integer okrType
     */
    Integer getOkrType();

    /**
     * Set the OKR Type - 1 OBJECTIVE, 2 OBJECTIVE KEY RESULT
     *
     * @param okrType Integer
     */
    void setOkrType(Integer okrType);

    /**
     * Gets the grade value
     * of the grade item
     *
     * @return the grade
     */
    @NotNull
    Double getGrade();

    /**
     * Sets the grade value
     * of the grading
     *
     * @param grade Double
     */
    void setGrade(Double grade);


}
