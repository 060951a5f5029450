/*
 * Wraps a list of ObjectiveGradeBean with dateTimeFormat and dateFormat at the list level, the
 * same layout as ObjectiveCycleBaseBean. The list is stored and returned by reference, and nothing
 * here applies the format strings to the grades.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "objectiveGradeBase")
public class ObjectiveGradeBaseBean
{
    @XmlElement
    private List<ObjectiveGradeBean> grades;
    @XmlElement
    private String dateTimeFormat;
    @XmlElement
    private String dateFormat;

    public List<ObjectiveGradeBean> getGrades()
    {
        return grades;
    }
    public void setGrades(List<ObjectiveGradeBean> grades)
    {
        this.grades = grades;
    }
    public String getDateTimeFormat()
    {
        return dateTimeFormat;
    }
    public void setDateTimeFormat(String dateTimeFormat)
    {
        this.dateTimeFormat = dateTimeFormat;
    }
    public String getDateFormat()
    {
        return dateFormat;
    }
    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }

}
