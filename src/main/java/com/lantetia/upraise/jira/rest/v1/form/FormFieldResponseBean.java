/*
 * Holds the answer to one question, serialized as response: the chosen values as id/name pairs,
 * the comment box text, and the score as a string. FormFieldBean and
 * FormObjectiveFieldResponseBean both embed it.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class FormFieldResponseBean {

    /**
     * A list, so one answer can carry several id/name pairs.
     */
    @XmlElement
    private List<IdNameBean> value;
    @XmlElement
    private String commentBox;
    @XmlElement
    private String score;

    public List<IdNameBean> getValue() {

        return value;
    }

    public void setValue(List<IdNameBean> value) {

        this.value = value;
    }

    public String getCommentBox() {

        return commentBox;
    }

    public void setCommentBox(String commentBox) {

        this.commentBox = commentBox;
    }

    public String getScore() {

        return score;
    }

    public void setScore(String score) {

        this.score = score;
    }
}
