/*
 * JAXB bean rendered as objectiveGrades that wraps one grader's entry, an ObjectiveGradeItemBean,
 * under the gradedBy element.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "objectiveGrades")
public class ObjectiveGradeBean
{
    @XmlElement
    private ObjectiveGradeItemBean gradedBy;

    public ObjectiveGradeItemBean getGradedBy()
    {
        return gradedBy;
    }

    public void setGradedBy(ObjectiveGradeItemBean gradedBy)
    {
        this.gradedBy = gradedBy;
    }

}
