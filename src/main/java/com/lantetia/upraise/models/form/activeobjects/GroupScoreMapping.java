/*
 * Stores one group's score inside a section score in GROUP_SCORE.
 * SectionScoreMapping.getGroupScores collects these rows through getSectionScore.
 */
package com.lantetia.upraise.models.form.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table(value = "GROUP_SCORE")
@Preload
public interface GroupScoreMapping extends Entity {

    SectionScoreMapping getSectionScore();

    void setSectionScore(SectionScoreMapping sectionScore);

    Integer getGroupId();

    void setGroupId(Integer groupId);

    Double getScore();

    void setScore(Double score);
}
