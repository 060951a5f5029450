package com.lantetia.upraise.models.activitystream;

import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;
import com.lantetia.upraise.vos.UserDetails;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Used to keep track of all the activites carried out in Upraise
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivityLog {

    private Long Id;
    private String creator;
    private UserDetails creatorDetails;
    private String message;
    @XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
    private Date created;
    private String category;
    private String objectId;
    private String objectType;
    private String objectParentId;
    private String objectParentName;
    private String activity;
    private UserDetails feedbackCreator, feedbackReceiver;
    private Form form;
    private UserDetails userForUserActivity;
    private String title;
    private Object parentObject;
    private boolean isShowLogLink = false;
    private boolean canCommentOnActivity = false;
    private boolean isAnonymous = false;
    private Integer entityUnitId;

    public ActivityLog() {
    }

    public ActivityLog(Long id, String creator, Date created, String message, String category, String objectId, String objectType, String objectParentId, String objectParentName, String activity) {
        Id = id;
        this.creator = creator;
        this.message = message;
        this.created = created;
        this.category = category;
        this.objectId = objectId;
        this.objectType = objectType;
        this.objectParentId = objectParentId;
        this.objectParentName = objectParentName;
        this.activity = activity;
    }

    /**
     * @return the Id
     */
    public Long getId() {
        return Id;
    }

    /**
     * @param Id the Id to set
     */
    public void setId(Long Id) {
        this.Id = Id;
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
     * @return the creatorDetails
     */
    public UserDetails getCreatorDetails() {
        return creatorDetails;
    }

    /**
     * @param creatorDetails the creatorDetails to set
     */
    public void setCreatorDetails(UserDetails creatorDetails) {
        this.creatorDetails = creatorDetails;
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
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return the objectId
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * @param objectId the objectId to set
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * @return the objectType
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     * @param objectType the objectType to set
     */
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * @return the objectParentId
     */
    public String getObjectParentId() {
        return objectParentId;
    }

    /**
     * @param objectParentId the objectParentId to set
     */
    public void setObjectParentId(String objectParentId) {
        this.objectParentId = objectParentId;
    }

    /**
     * @return the objectParentName
     */
    public String getObjectParentName() {
        return objectParentName;
    }

    /**
     * @param objectParentName the objectParentName to set
     */
    public void setObjectParentName(String objectParentName) {
        this.objectParentName = objectParentName;
    }

    /**
     * @return the activity
     */
    public String getActivity() {
        return activity;
    }

    /**
     * @param activity the activity to set
     */
    public void setActivity(String activity) {
        this.activity = activity;
    }

    /**
     * @return the feedbackCreator
     */
    public UserDetails getFeedbackCreator() {
        return feedbackCreator;
    }

    public void setFeedbackCreator(UserDetails creator) {
        this.feedbackCreator = creator;
    }

    public UserDetails getFeedbackReceiver() {
        return feedbackReceiver;
    }

    public void setFeedbackReceiver(UserDetails receiver) {
        this.feedbackReceiver = receiver;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public String getCreatedDateFormatted() {
        return DateFormatter.formatDateTime(getCreated());
    }

    public String getRelativeCreatedFormatted() {
        return DateFormatter.getRelativeFormattedDate(getCreated());
    }

    public UserDetails getUserForUserActivity() {
        return userForUserActivity;
    }

    public void setUserForUserActivity(UserDetails userForUserActivity) {
        this.userForUserActivity = userForUserActivity;
    }

    /**
     * @return the message parsed as JSON, or null if it cannot be parsed
     */
    public JsonObject getMessageJson() {
        JsonObject json = null;
        try {
            Gson gson = new Gson();
            json = gson.fromJson(getMessage(), JsonObject.class);
        } catch (Exception e) {
        }
        return json;

    }

    /**
     * @return the parentObject
     */
    public Object getParentObject() {
        return parentObject;
    }

    /**
     * @param parentObject the parentObject to set
     */
    public void setParentObject(Object parentObject) {
        this.parentObject = parentObject;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowLogLink() {
        return isShowLogLink;
    }

    public void setIsShowLogLink(boolean isShowLogLink) {
        this.isShowLogLink = isShowLogLink;
    }

    public boolean isCanCommentOnActivity() {
        return canCommentOnActivity;
    }

    public void setCanCommentOnActivity(boolean canCommentOnActivity) {
        this.canCommentOnActivity = canCommentOnActivity;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    /**
     * @return the entityUnitId
     */
    public Integer getEntityUnitId() {
        return entityUnitId;
    }

    /**
     * @param entityUnitId the entityUnitId to set
     */
    public void setEntityUnitId(Integer entityUnitId) {
        this.entityUnitId = entityUnitId;
    }
    
    

}
