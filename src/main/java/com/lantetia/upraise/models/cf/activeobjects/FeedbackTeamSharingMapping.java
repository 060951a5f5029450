/*
 * Maps the CF_TEAM_SHARING table: each row links one feedback row to one team, both required, and
 * FeedbackMapping.getFeedbackTeamSharings reads these rows back.
 */
package com.lantetia.upraise.models.cf.activeobjects;

import com.lantetia.upraise.models.user.activeobjects.TeamMapping;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("CF_TEAM_SHARING")
public interface FeedbackTeamSharingMapping extends Entity {
	@NotNull 
    FeedbackMapping getFeedback();
    public void setFeedback(FeedbackMapping feedback);
    
	@NotNull
    TeamMapping getTeam();
    public void setTeam(TeamMapping team);
}
