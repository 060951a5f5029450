/*
 * Plain data holder that pairs a distribution with an objective cycle under an id, annotated for
 * JAXB binding. Because it uses field access, JAXB reads and writes the three private fields
 * directly rather than through the getters and setters.
 */
package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.objectives.ObjectiveCycle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class DistributionObjectiveCycle {
    private Long id;
    private Distribution distribution;
    private ObjectiveCycle objectiveCycle;

    /**
     * JAXB needs this no-argument constructor to create an instance before filling its fields; all
     * three start as null.
     */
    public DistributionObjectiveCycle() {

    }

    /**
     * Stores the given references as they are, including nulls.
     */
    public DistributionObjectiveCycle(Long id, Distribution distribution, ObjectiveCycle objectiveCycle) {
        this.id = id;
        this.distribution = distribution;
        this.objectiveCycle = objectiveCycle;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Distribution getDistribution() {
        return distribution;
    }

    public void setDistribution(Distribution distribution) {
        this.distribution = distribution;
    }

    public ObjectiveCycle getObjectiveCycle() {
        return objectiveCycle;
    }

    public void setObjectiveCycle(ObjectiveCycle objectiveCycle) {
        this.objectiveCycle = objectiveCycle;
    }

    @Override
    public String toString() {
        // The concatenation calls toString on the nested distribution and cycle, and prints "null"
        // for any unset field.
        return "DistributionObjectiveCycle [id=" + id + ", distribution=" + distribution + ", objectiveCycle=" + objectiveCycle + "]";
    }

}
