/*
 * Pairs one key result with the list of its grade entries, plus two format strings. The format
 * strings are carried as plain values; nothing here applies them to dates inside keyResult or
 * grades.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "krGrades")
public class KrGradeBean
{
    @XmlElement
    private KeyResultBean keyResult;
    /**
     * The list is stored and returned by reference, and its order is whatever the caller supplied.
     */
    @XmlElement
    private List<ObjectiveGradeItemBean> grades;
    @XmlElement
    private String dateTimeFormat;
    @XmlElement
    private String dateFormat;

    public KeyResultBean getKeyResult()
    {
        return keyResult;
    }
    public void setKeyResult(KeyResultBean keyResult)
    {
        this.keyResult = keyResult;
    }
    public List<ObjectiveGradeItemBean> getGrades()
    {
        return grades;
    }
    public void setGrades(List<ObjectiveGradeItemBean> grades)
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
