/*
 * JAXB bean for one grader's entry in the objective grades view: the grading user, the objective
 * with its overall grade, and a list of key results that each carry their own grades.
 * ObjectiveGradeBeanBuilder fills user, objective and keyResults, and appends to keyResults after
 * the entry is created.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.rest.v1.user.UserBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "objectiveGradeItem")
public class ObjectiveGradeItemBean
{
    @XmlElement
    private UserBean user; // The user who created the grades
    @XmlElement
    private UserBean gradesBy;
    @XmlElement
    private ObjectiveGradeDetailsBean objective; // This is the objective details
    /**
     * Each KeyResultBean carries its own GradeDetailsBean with the grade, date and comment for
     * that key result.
     */
    @XmlElement
    private List<KeyResultBean> keyResults;
    @XmlElement
    private GradeDetailsBean grades;

    public UserBean getUser()
    {
        return user;
    }
    public void setUser(UserBean user)
    {
        this.user = user;
    }
    public ObjectiveGradeDetailsBean getObjective()
    {
        return objective;
    }
    public void setObjective(ObjectiveGradeDetailsBean objective)
    {
        this.objective = objective;
    }
    public List<KeyResultBean> getKeyResults()
    {
        return keyResults;
    }
    public void setKeyResults(List<KeyResultBean> keyResults)
    {
        this.keyResults = keyResults;
    }
    public GradeDetailsBean getGrades()
    {
        return grades;
    }
    public void setGrades(GradeDetailsBean grades)
    {
        this.grades = grades;
    }
    public UserBean getGradesBy()
    {
        return gradesBy;
    }
    public void setGradesBy(UserBean gradesBy)
    {
        this.gradesBy = gradesBy;
    } 

}
