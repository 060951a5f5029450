/*
 * Names one graded item by id and name and attaches its GradeDetailsBean. The bean only groups the
 * three and computes no grade itself.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "objectiveGradeDetails")
public class ObjectiveGradeDetailsBean
{
    @XmlElement
    private Long id;
    @XmlElement
    private String name;
    /**
     * May be null when the item has no grading details attached yet.
     */
    @XmlElement
    private GradeDetailsBean grades;

    public Long getId()
    {
        return id;
    }
    public void setId(Long id)
    {
        this.id = id;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public GradeDetailsBean getGrades()
    {
        return grades;
    }
    public void setGrades(GradeDetailsBean grades)
    {
        this.grades = grades;
    }

}
