/*
 * Maps the FEEDBACK table: one row per feedback message from a creator to a receiver, with one
 * required tag and an optional link to a resource and to a feedback request. Comments, per-user
 * sharings and team sharings point back at this row and load through the OneToMany getters, while
 * labels come through the FeedbackLabelMapping join table. Creator and receiver are each stored
 * both as an indexed string and as an optional UserMapping link; setting one does not set the
 * other.
 */
package com.lantetia.upraise.models.cf.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("FEEDBACK")
public interface FeedbackMapping extends Entity {
	
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	String getMessage();
	void setMessage(String message);
	
	@NotNull
	FeedbackTagMapping getFeedbackTag();
	void setFeedbackTag(FeedbackTagMapping feedbackTag);

	@NotNull
	@Indexed
	String getCreator();
	void setCreator(String creatorId);
	
	@NotNull
	@Indexed
	String getReceiver();
	void setReceiver(String receiverId);
	
	@Indexed
	String getResourceId();
	void setResourceId(String resourceId);
	
	String getResourceType();
	void setResourceType(String resourceType);
	
	@NotNull
	@Default("false")
	Boolean isGeneralGuideline();
	void setGeneralGuideline(Boolean generalGuideline);
	
	/**
	 * Required and without a default, so it has to be set before a new row is saved.
	 */
	@NotNull
	Integer getSharedWith();
	void setSharedWith(Integer sharedWith);
	
	@NotNull
	@Default("false")
	Boolean getSharedWithManager();
	void setSharedWithManager(Boolean shared);
	
	@NotNull
	@Indexed
	Timestamp getCreated();
	void setCreated(Timestamp created);
	
	@NotNull
	@Indexed
	Timestamp getModified();
	void setModified(Timestamp modified);
	
	FeedbackRequestMapping getFeedbackRequest();
	void setFeedbackRequest(FeedbackRequestMapping feedbackRequest);
	
	/**
	 * The reverse value names the getFeedback method on the child entity; renaming that method
	 * breaks this mapping and the two below.
	 */
	@OneToMany(reverse="getFeedback")
    FeedbackCommentMapping[] getFeedbackComments();
    
    @OneToMany(reverse="getFeedback")
    FeedbackSharingMapping[] getFeedbackSharings();
    
    @OneToMany(reverse="getFeedback")
    FeedbackTeamSharingMapping[] getFeedbackTeamSharings();
    
    @ManyToMany(FeedbackLabelMapping.class)
    LabelMapping[] getLabels();
     
    UserMapping getFeedbackCreator();
    void setFeedbackCreator(UserMapping userMapping);
	
    UserMapping getFeedbackReceiver();
    void setFeedbackReceiver(UserMapping userMapping);
    
	
}
