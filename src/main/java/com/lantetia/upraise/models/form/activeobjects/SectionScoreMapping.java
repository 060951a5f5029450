/*
 * Stores a response's score for one section in SECTION_SCORE, which
 * ResponseMapping.getSectionScores finds. The per-group breakdown is held in GroupScoreMapping
 * rows that point back here through getSectionScore.
 */
package com.lantetia.upraise.models.form.activeobjects;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table(value = "SECTION_SCORE")
@Preload
public interface SectionScoreMapping extends Entity {

    ResponseMapping getResponse();

    void setResponse(ResponseMapping response);

    Integer getSectionId();

    void setSectionId(Integer sectionId);

    Double getScore();

    void setScore(Double score);

    @OneToMany(reverse = "getSectionScore")
    GroupScoreMapping[] getGroupScores();
}
