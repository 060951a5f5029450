/*
 * Join table DISTRI_OBJ_CYCLE linking one distribution to one objective cycle.
 * DistributionMapping.getDistributionObjectiveCycles reads these rows back through
 * getDistribution, so that link must be set for a row to appear there.
 */
package com.lantetia.upraise.models.form.activeobjects;

import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCycleMapping;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table(value = "DISTRI_OBJ_CYCLE")
@Preload
public interface DistributionObjectiveCycleMapping extends Entity {

    ObjectiveCycleMapping getObjectiveCycle();

    void setObjectiveCycle(ObjectiveCycleMapping objectiveCycle);

    DistributionMapping getDistribution();

    void setDistribution(DistributionMapping distribution);

}
