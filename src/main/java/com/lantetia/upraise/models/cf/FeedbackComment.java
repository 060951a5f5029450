/*
 * Holds one comment on a feedback entry as a JAXB bean. Field access means fields, not getters,
 * are marshalled, and that includes the parent Feedback. Besides plain accessors, it offers
 * display helpers: an owner check against the creator name, an HTML-ready copy of the message, and
 * created-date strings from DateFormatter.
 */
package com.lantetia.upraise.models.cf;

import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.vos.UserDetails;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FeedbackComment {
	private Long ID;
	/**
	 * Back-reference to the parent feedback; toString prints only its ID, not the whole object.
	 */
	private Feedback feedback;
	private String message;
	private String creator;
	private UserDetails creatorDetails;
	private Date created;
	private Date modified;
	private String orignalMessage;
    public String getOrignalMessage() {
        return orignalMessage;
    }
    public void setOrignalMessage(String orignalMessage) {
        this.orignalMessage = orignalMessage;
    }

	/**
	 * Leaves creatorDetails and orignalMessage null; callers fill them through their setters.
	 */
	public FeedbackComment(Long ID, Feedback feedback, String message,
			String creator, Date created, Date modified) {
		super();
		this.ID = ID;
		this.feedback = feedback;
		this.message = message;
		this.creator = creator;
		this.created = created;
		this.modified = modified;
	}
	
	/**
	 * JAXB needs this no-argument constructor to create instances when unmarshalling.
	 */
	public FeedbackComment() {

	}
	/**
	 * @return the iD
	 */
	public Long getID() {
		return ID;
	}
	/**
	 * @param iD the iD to set
	 */
	public void setID(Long iD) {
		ID = iD;
	}
	/**
	 * @return the feedback
	 */
	public Feedback getFeedback() {
		return feedback;
	}
	/**
	 * @param feedback the feedback to set
	 */
	public void setFeedback(Feedback feedback) {
		this.feedback = feedback;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * @return the creator
	 */
	public String getCreator() {
		return creator;
	}
	/**
	 * @param creator the creator to set
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}
	/**
	 * @return the created
	 */
	public Date getCreated() {
		return created;
	}
	/**
	 * @param created the created to set
	 */
	public void setCreated(Date created) {
		this.created = created;
	}
	/**
	 * @return the modified
	 */
	public Date getModified() {
		return modified;
	}
	/**
	 * @param modified the modified to set
	 */
	public void setModified(Date modified) {
		this.modified = modified;
	}
	
	public UserDetails getCreatorDetails() {
        return creatorDetails;
    }
	
    public void setCreatorDetails(UserDetails creatorDetails) {
        this.creatorDetails = creatorDetails;
    }
    
	/**
	 * A null username gives false instead of throwing, and a null creator also gives false because
	 * equals(null) is false. The match is case-sensitive.
	 */
	public boolean isOwner(String username) {
		return (username!=null)?username.equals(getCreator()):false;
	}
	
    public String formatFeedbackReadMode(){
        // isBlank covers null, empty and whitespace-only messages, which all become "".
        if(StringUtils.isBlank(getMessage())){
            return "";
        }
        // Only the host's line separator is replaced: on a Unix host "a\nb" becomes "a<br>b",
        // while "a\r\nb" becomes "a\r<br>b".
        return getMessage().replace(System.getProperty("line.separator"), "<br>");
    }
    
    public String getCreatedFormatted() {
        return DateFormatter.formatDateTime(getCreated());
    }
    
    public String getRelativeCreatedFormatted() {
        return DateFormatter.getRelativeFormattedDate(getCreated());
    }

    @Override
    public String toString() {
        // Shows only the parent's ID, or null when no parent is set, so printing a comment never
        // prints the whole Feedback.
        return "FeedbackComment [ID=" + ID + ", feedback.id=" + (feedback!=null?feedback.getID():null) + ", message=" + message + ", creator=" + creator + ", created=" + created + ", modified=" + modified + "]";
    }
}
