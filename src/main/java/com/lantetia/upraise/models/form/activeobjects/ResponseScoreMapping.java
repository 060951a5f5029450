/*
 * Keeps in RESPONSE_SCORES a score and weightage for a numbered section of one distribution user.
 * DistributionUserMapping.getResponseScores finds the rows through getDistributionUser. The
 * responder here is a plain string, not a user link.
 */
package com.lantetia.upraise.models.form.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Score of a response section, per distribution user.
 */
@Deprecated
@Table(value = "RESPONSE_SCORES")
@Preload
public interface ResponseScoreMapping extends Entity {

    @NotNull
    DistributionUserMapping getDistributionUser();
    void setDistributionUser(DistributionUserMapping distributionUser);

    String getResponseBy();
    void setResponseBy(String responseBy);

    Integer getSection();
    void setSection(Integer section);

    Double getScore();
    void setScore(Double score);

    Double getWeightage();
    void setWeightage(Double weightage);

}
