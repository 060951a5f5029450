/*
 * Records an objective imported into one distribution user's review, with an optional weightage,
 * in IMPORTED_OBJECTIVES. DistributionUserMapping.getImportedObjectives lists the rows through the
 * required getDistributionUser link, and a ResponseAnswerMapping can point at one of them.
 */
package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "IMPORTED_OBJECTIVES")
@Preload
public interface ImportedObjectivesMapping extends EntityLong {

    @NotNull
    DistributionUserMapping getDistributionUser();

    void setDistributionUser(DistributionUserMapping distributionUser);

    @NotNull
    int getObjectiveId();

    void setObjectiveId(int objectiveId);

    /**
     * The Double wrapper lets the weightage be null.
     */
    Double getWeightage();

    void setWeightage(Double weightage);

    String getCreatedBy();

    void setCreatedBy(String createdBy);

    Timestamp getCreated();

    void setCreated(Timestamp created);

    String getModifiedBy();

    void setModifiedBy(String modifiedBy);

    Timestamp getModified();

    void setModified(Timestamp modified);
}
