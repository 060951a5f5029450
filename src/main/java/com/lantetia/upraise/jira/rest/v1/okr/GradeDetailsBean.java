/*
 * Carries the grading result of a key result or an objective, together with the time it was
 * graded. The grades are Strings, so this bean enforces no numeric range. gradedOn goes through
 * DateTimeFormatAdapter when marshalled.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.utils.DateTimeFormatAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "gradeDetails")
public class GradeDetailsBean
{
    @XmlElement
    private String grade; // grade of a key result
    @XmlElement
    private String averageGrade; // grade of the objective itself
    @XmlElement
    private String comment; // grading comment of a key result
    @XmlElement
    private String remarks; // grading comment of the objective
    /**
     * Every field, this one included, starts null and changes only through its setter, so a reader
     * must allow for a missing grading time.
     */
    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date gradedOn;

    public String getGrade()
    {
        return grade;
    }
    public void setGrade(String grade)
    {
        this.grade = grade;
    }
    public String getAverageGrade()
    {
        return averageGrade;
    }
    public void setAverageGrade(String averageGrade)
    {
        this.averageGrade = averageGrade;
    }
    public String getComment()
    {
        return comment;
    }
    public void setComment(String comment)
    {
        this.comment = comment;
    }
    public String getRemarks()
    {
        return remarks;
    }
    public void setRemarks(String remarks)
    {
        this.remarks = remarks;
    }
    public Date getGradedOn()
    {
        return gradedOn;
    }
    public void setGradedOn(Date gradedOn)
    {
        this.gradedOn = gradedOn;
    }

}
