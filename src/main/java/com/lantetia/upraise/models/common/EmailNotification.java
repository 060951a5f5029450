/*
 * Carries one user's e-mail notification preferences as a nullable Boolean flag for each category,
 * keyed by a record id and a user id. It is a JAXB root element with field access, so the private
 * fields themselves are bound rather than the getters, and the id element takes the field's name,
 * Id.
 */
package com.lantetia.upraise.models.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailNotification {
	
	private Long Id;
	private Long userId;
    /**
     * Boolean wrappers allow null to mean unset; unboxing a null flag into a boolean throws
     * NullPointerException.
     */
    private Boolean feedbackNotification;
    private Boolean objectiveNotification;
    private Boolean reviewFormNotification;
    private Boolean otherNotification;
    private Boolean userNotification;
    
	/**
	 * No-argument constructor, which JAXB needs for unmarshalling; all fields start null.
	 */
	public EmailNotification() {
		
	}
	
	public EmailNotification(Long id, Long userId,
			Boolean feedbackNotification, Boolean objectiveNotification,
			Boolean reviewFormNotification, Boolean otherNotification, Boolean userNotification) {
		super();
		// The capitalised field Id differs from the parameter id, so no "this." is needed.
		Id = id;
		this.userId = userId;
		this.feedbackNotification = feedbackNotification;
		this.objectiveNotification = objectiveNotification;
		this.reviewFormNotification = reviewFormNotification;
		this.otherNotification = otherNotification;
		// Only this flag goes through its setter, which simply assigns it.
		this.setUserNotification(userNotification);
	}

	public Long getId() {
		return Id;
	}
	public void setId(Long id) {
		Id = id;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public Boolean getFeedbackNotification() {
		return feedbackNotification;
	}
	public void setFeedbackNotification(Boolean feedbackNotification) {
		this.feedbackNotification = feedbackNotification;
	}
	public Boolean getObjectiveNotification() {
		return objectiveNotification;
	}
	public void setObjectiveNotification(Boolean objectiveNotification) {
		this.objectiveNotification = objectiveNotification;
	}
	public Boolean getReviewFormNotification() {
		return reviewFormNotification;
	}
	public void setReviewFormNotification(Boolean reviewFormNotification) {
		this.reviewFormNotification = reviewFormNotification;
	}
	public Boolean getOtherNotification() {
		return otherNotification;
	}
	public void setOtherNotification(Boolean otherNotification) {
		this.otherNotification = otherNotification;
	}

	public Boolean getUserNotification() {
		return userNotification;
	}

	public void setUserNotification(Boolean userNotification) {
		this.userNotification = userNotification;
	}
	
	
}
