/*
 * Maps the FEEDBACK_REQUEST table: a request from a creator to a reviewer for feedback, optionally
 * about another user and a resource, with a read flag. Reviewer and feedbackFor are each kept both
 * as a string and as an optional UserMapping link.
 */
package com.lantetia.upraise.models.cf.activeobjects;

import com.lantetia.upraise.models.user.activeobjects.UserMapping;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("FEEDBACK_REQUEST")
public interface FeedbackRequestMapping extends Entity {

	@NotNull
	@StringLength(StringLength.UNLIMITED)
	String getMessage();
	void setMessage(String message);

	@NotNull
	String getCreator();
	void setCreator(String creatorId);
	
	@NotNull
	String getReviewer();
	void setReviewer(String receiverId);
	
	String getResourceId();
	void setResourceId(String resourceId);
	
	String getResourceType();
	void setResourceType(String resourceType);
	
	@NotNull
	Timestamp getCreated();
	void setCreated(Timestamp created);
	
	@NotNull
	Timestamp getModified();
	void setModified(Timestamp modified);
	
	/**
	 * Primitive boolean defaulting to false, so new requests start unread.
	 */
	@NotNull
	@Default("false")
	boolean getRead();
	void setRead(boolean read);
	
	String getFeedbackFor();
	void setFeedbackFor(String feedbackFor);
	
	UserMapping getFeedbackForUser();
    void setFeedbackForUser(UserMapping userMapping);
	
    UserMapping getReviewerUser();
    void setReviewerUser(UserMapping userMapping);
	
}
