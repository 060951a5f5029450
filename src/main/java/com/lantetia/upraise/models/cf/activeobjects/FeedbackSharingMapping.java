/*
 * Maps the FEEDBACK_SHARING table: each row links one feedback row to one username, and
 * FeedbackMapping.getFeedbackSharings reads these rows back.
 */
package com.lantetia.upraise.models.cf.activeobjects;

import com.lantetia.upraise.models.user.activeobjects.UserMapping;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("FEEDBACK_SHARING")
public interface FeedbackSharingMapping extends Entity {
	@NotNull 
    FeedbackMapping getFeedback();
    public void setFeedback(FeedbackMapping feedback);
    
	@NotNull 
	String getUsername();
	public void setUsername(String username);
	
	/**
	 * Optional link kept beside the required username string; setting one does not fill the other.
	 */
	UserMapping getUser();
    public void setUser(UserMapping user);
}
