/*
 * Maps the FEEDBACK_COMMENT table through ActiveObjects: each row is a comment tied to one
 * required feedback row, with its text, author and timestamps.
 */
package com.lantetia.upraise.models.cf.activeobjects;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("FEEDBACK_COMMENT")
public interface FeedbackCommentMapping extends Entity {

	@NotNull
    FeedbackMapping getFeedback();
    void setFeedback(FeedbackMapping feedback);
	
    /**
     * A plain int, not an entity link, so the schema does not check that it refers to an existing
     * row.
     */
    int getParentId();
    void setParentId(int parentId);
    
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	String getMessage();
	void setMessage(String message);
	
	@NotNull
	String getCreator();
	void setCreator(String creatorId);
	
	@NotNull
	Timestamp getCreated();
	void setCreated(Timestamp created);
	
	@NotNull
	Timestamp getModified();
	void setModified(Timestamp modified);
	
	/**
	 * Defaults to false, so comments saved without setting it are not system events.
	 */
	@Default("false")
	@NotNull
	Boolean getIsSystemEvent();
	void setIsSystemEvent(Boolean isSystemEvent);
}
