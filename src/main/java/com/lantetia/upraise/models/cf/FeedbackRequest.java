/*
 * Holds one feedback request as a JAXB-bindable bean: who asked (creator), who is asked to answer
 * (reviewer), whom the feedback is about (feedbackFor), the linked resource and the feedback given
 * in reply. Field access means the XML form is built from the declared fields, so derived getters
 * add nothing to it. Neither constructor sets companyId, the three UserDetails fields or
 * resourceObject, so callers fill these through setters after construction. The ownership checks
 * and the read-mode formatter work only on the stored strings.
 */
package com.lantetia.upraise.models.cf;

import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.vos.UserDetails;

import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
public class FeedbackRequest {
	private Long companyId;
	
	// Stays null when the five-argument constructor is used, until setID is called.
	private Long ID;
	private String message;
	private String creator;
	// Filled only through setCreatorDetails; no constructor resolves it from the creator string.
	private UserDetails creatorDetails;
	private String reviewer;
	private UserDetails reviewerDetails;
	private String resourceId;
	private String resourceType;
	private Timestamp created;
	private Timestamp modified;
	private List<Feedback> feedbacks;
	private String feedbackFor;
	private UserDetails feedbackForDetails;
	// Untyped holder for whatever resourceId and resourceType point at, so callers must cast it
	// themselves.
	private Object resourceObject;
	// Starts true for every instance, including those built by the no-arg constructor that JAXB
	// needs, and stays true unless setJiraPermission(false) is called.
	private boolean isJiraPermission = Boolean.TRUE;
	
	public FeedbackRequest(){	
	}
	
	// Copies the stored values only; companyId, resourceObject and all UserDetails fields stay
	// null.
	public FeedbackRequest(Long ID, String message, String creator, String reviewer, String resourceId, String resourceType,
			Timestamp created, Timestamp modified, List<Feedback> feedbacks, String feedbackFor){
		this.ID = ID;
		this.message = message;
		this.creator = creator;
		this.reviewer = reviewer;
		this.resourceId = resourceId;
		this.resourceType = resourceType;
		this.created = created;
		this.modified = modified;
		this.feedbacks = feedbacks;
		this.feedbackFor = feedbackFor;
	}
	
	// Leaves ID, both timestamps, feedbacks and feedbackFor null, so these need setters before any
	// code reads them.
	public FeedbackRequest(String message, String creator, String reviewer, String resourceId, String resourceType){
		this.message = message;
		this.creator = creator;
		this.reviewer = reviewer;
		this.resourceId = resourceId;
		this.resourceType = resourceType;
	}
	

	public Long getCompanyId() {
		return companyId;
	}
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}
	
	public Long getID() {
		return ID;
	}
	public void setID(Long ID) {
		this.ID = ID;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getCreator() {
		return this.creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public UserDetails getCreatorDetails() {
		return creatorDetails;
	}
	public void setCreatorDetails(UserDetails creatorDetails) {
		this.creatorDetails = creatorDetails;
	}
	public String getReviewer() {
		return reviewer;
	}
	public void setReviewer(String reviewer) {
		this.reviewer = reviewer;
	}
	public UserDetails getReviewerDetails() {
		return reviewerDetails;
	}
	public void setReviewerDetails(UserDetails reviewerDetails) {
		this.reviewerDetails = reviewerDetails;
	}
	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	public String getResourceType() {
		return resourceType;
	}
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
	public Timestamp getCreated() {
		return created;
	}
	// Computed from created on each call; no field backs it, so it is not part of the XML form.
	public String getCreatedFormatted(){
		return DateFormatter.formatDateTime(getCreated());
	}	
	public String getRelativeCreatedFormatted(){
		return DateFormatter.getRelativeFormattedDate(getCreated());
	}
	public void setCreated(Timestamp created) {
		this.created = created;
	}
	public Timestamp getModified() {
		return modified;
	}
	public void setModified(Timestamp modified) {
		this.modified = modified;
	}

	public List<Feedback> getFeedbacks() {
		return feedbacks;
	}

	public void setFeedbacks(List<Feedback> feedbacks) {
		this.feedbacks = feedbacks;
	}

	public String getFeedbackFor() {
		return this.feedbackFor;
	}

	public void setFeedbackFor(String feedbackFor) {
		this.feedbackFor = feedbackFor;
	}
	
	
	// A null username gives false instead of throwing, and a null creator also gives false because
	// equals(null) is false.
	public boolean isOwner(String username) {
        return username != null ? username.equals(this.getCreator()) : false; 
    }
    
    // Same null rule as isOwner, checked against the reviewer.
    public boolean isReviewer(String username) {
        return username != null ? username.equals(this.getReviewer()) : false; 
    }
    
    // Blank messages (null, empty or only whitespace) give empty text. Otherwise each platform
    // line separator becomes an HTML break: with separator "\n", "Good\nwork" becomes
    // "Good<br>work".
    public String formatFeedbackReadMode() {
		if(StringUtils.isBlank(getMessage())) {
			return StringUtils.EMPTY;
		}
		return getMessage().replace(System.getProperty("line.separator"), "<br>");
	}
    
    public UserDetails getFeedbackForDetails() {
		return feedbackForDetails;
	}

	public void setFeedbackForDetails(UserDetails feedbackForDetails) {
		this.feedbackForDetails = feedbackForDetails;
	}

	@Override
	public String toString() {
		// Leaves out the UserDetails fields, feedbacks, resourceObject and the Jira flag.
		return "FeedbackRequest [companyId=" + companyId + ", ID=" + ID + ", message=" + message + ", creator=" + creator
				+ ", reviewer=" + reviewer + ", resourceId=" + resourceId + ", resourceType=" + resourceType
				+ ", created=" + created + ", modified=" + modified + ", feedbackFor=" + feedbackFor + "]";
	}

	public Object getResourceObject() {
		return resourceObject;
	}

	public void setResourceObject(Object resourceObject) {
		this.resourceObject = resourceObject;
	}

	public boolean isJiraPermission() {
		return isJiraPermission;
	}

	public void setJiraPermission(boolean isJiraPermission) {
		this.isJiraPermission = isJiraPermission;
	}
	
}
