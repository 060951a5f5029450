/*
 * Records one link event with its id, creator, creation time, the two linked objects and a
 * weightage. creator is a plain String rather than a UserBean, and created is marshalled through
 * DateTimeFormatAdapter.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.utils.DateTimeFormatAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/*
 * A link between objectives (alignment, clone, carry forward: source and linked objects are ObjectiveBeans)
 * or the move of an objective between cycles (source and linked objects are the cycles as IdNameBeans).
 */
@XmlRootElement(name = "objectiveLink")
public class ObjectiveLinkBean {
    @XmlElement
    private Long id;

    @XmlElement
    private String creator;

    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date created;

    /**
     * Typed as Object so that either kind of value named in the class comment can be stored. A
     * reader must check the runtime type with instanceof before casting.
     */
    @XmlElement
    private Object sourceObject;

    @XmlElement
    private Object linkedObject;

    /**
     * An Integer, unlike the Number used for weightage in KeyResultBean, and null when no
     * weightage applies.
     */
    @XmlElement
    private Integer weightage;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Object getSourceObject() {
        return sourceObject;
    }

    public void setSourceObject(Object sourceObject) {
        this.sourceObject = sourceObject;
    }

    public Object getLinkedObject() {
        return linkedObject;
    }

    public void setLinkedObject(Object linkedObject) {
        this.linkedObject = linkedObject;
    }

    public Integer getWeightage() {
        return weightage;
    }

    public void setWeightage(Integer weightage) {
        this.weightage = weightage;
    }
}
