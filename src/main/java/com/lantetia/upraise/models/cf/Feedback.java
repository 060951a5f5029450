package com.lantetia.upraise.models.cf;

import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.UserDetails;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Represents an entity that is used to manage Upraise feedback data.
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Feedback {

    /*Feedback resource types*/
    public static final String RESOURCE_TYPE_INDEPENDENT = "INDEPENDENT";
    public static final String RESOURCE_TYPE_ISSUE = "ISSUE";
    public static final String RESOURCE_TYPE_OBJECTIVE = "OBJECTIVE";
    public static final String RESOURCE_TYPE_KEY_RESULT = "KEY_RESULT";

    /*Feedback sharing types*/
    public static final int SHARED_WITH_ALL = 1;
    public static final int SHARED_WITH_NONE = 2;
    public static final int SHARED_WITH_RECEIVER = 4;
    public static final int SHARED_WITH_SELECTED = 3;
    
    private  Long             companyId;
    private Long ID;
    private String message;
    private FeedbackTag feedbackTag;
    private String creator;
    private UserDetails creatorDetails, receiverDetails;
    private String resourceId;
    private String resourceType;
    private Integer sharedWith;
    @XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
    private Date created;
    @XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
    private Date modified;
    private FeedbackRequest feedbackRequest;
    private List<FeedbackComment> feedbackComments;
    private List<FeedbackSharing> feedbackSharings;
    private List<Label> labels;
    private String originalMessage;
    private Object resourceObject;
    private List<FeedbackTeamSharing> feedbackTeamSharings;
    private List<String> receivers;
    private boolean isJiraPermission = Boolean.TRUE;
    private long creatorId;

    public String getOriginalMessage() {
        return originalMessage;
    }

    public void setOriginalMessage(String orignalMessage) {
        this.originalMessage = orignalMessage;
    }

    /**
     * Instantiates a new feedback.
     */
    public Feedback() {
    }
    
    /**
     * Instantiates a new feedback.
     * 
     * @param iD
     * @param message
     * @param feedbackTag
     * @param creator
     * @param receivers
     * @param resourceId
     * @param resourceType
     * @param sharedWith
     * @param created
     * @param modified
     * @param feedbackRequest
     * @param feedbackComments
     * @param feedbackSharings
     */
    public Feedback(Long iD, String message, FeedbackTag feedbackTag, String creator, List<String> receivers, String resourceId, String resourceType, Integer sharedWith,
        Date created, Date modified, FeedbackRequest feedbackRequest, List<FeedbackComment> feedbackComments, List<FeedbackSharing> feedbackSharings) {
        ID = iD;
        this.message = message;
        this.feedbackTag = feedbackTag;
        this.creator = creator;
        this.receivers = receivers;
        this.resourceId = resourceId;
        this.resourceType = resourceType;
        this.sharedWith = sharedWith;
        this.created = created;
        this.modified = modified;
        this.feedbackRequest = feedbackRequest;
        this.feedbackComments = feedbackComments;
        this.feedbackSharings = feedbackSharings;
    }

    /**
     * Instantiates a new feedback.
     *
     * @param iD
     * @param message
     * @param model
     * @param creator
     * @param receivers
     * @param resourceId
     * @param resourceType
     * @param sharedWith
     * @param created
     * @param modified
     * @param feedbackRequest
     */
    public Feedback(Long iD, String message, FeedbackTag model, String creator, List<String> receivers, String resourceId, String resourceType, Integer sharedWith,
        Date created, Date modified, FeedbackRequest feedbackRequest) {
        this(iD, message, model, creator, receivers, resourceId, resourceType, sharedWith, created, modified, feedbackRequest, null, null);
    }
    
    /**
     * Instantiates a new feedback.
     * 
     * @param iD
     * @param message
     * @param feedbackTag
     * @param creator
     * @param receivers
     * @param resourceId
     * @param resourceType
     * @param sharedWith
     * @param feedbackRequest
     */
    public Feedback(Long iD, String message, FeedbackTag feedbackTag, String creator, List<String> receivers, String resourceId, String resourceType, Integer sharedWith,
        FeedbackRequest feedbackRequest) {
        this(iD, message, feedbackTag, creator, receivers, resourceId, resourceType, sharedWith, null, null, feedbackRequest, null, null);
    }
    
    public List<FeedbackTeamSharing> getFeedbackTeamSharings() {
        return feedbackTeamSharings;
    }

    public void setFeedbackTeamSharings(List<FeedbackTeamSharing> feedbackTeamSharings) {
        this.feedbackTeamSharings = feedbackTeamSharings;
    }

    /**
     * @return the companyId
     */
    public Long getCompanyId() {
        return companyId;
    }

    /**
     * @param companyId the companyId to set
     */
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /**
     * Gets the iD.
     * 
     * @return the iD
     */
    public Long getID() {
        return ID;
    }

    /**
     * Sets the iD.
     * 
     * @param iD the iD to set
     */
    public void setID(Long iD) {
        ID = iD;
    }

    /**
     * Gets the message.
     * 
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the message.
     * 
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Gets the feedback tag.
     * 
     * @return the feedbackTag
     */
    public FeedbackTag getFeedbackTag() {
        return feedbackTag;
    }

    /**
     * Sets the feedback tag.
     * 
     * @param feedbackTag the feedbackTag to set
     */
    public void setFeedbackTag(FeedbackTag feedbackTag) {
        this.feedbackTag = feedbackTag;
    }

    /**
     * Gets the creator.
     * 
     * @return the creator
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Sets the creator.
     * 
     * @param creator the creator to set
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    public UserDetails getCreatorDetails() {
        return creatorDetails;
    }

    public void setCreatorDetails(UserDetails creatorDetails) {
        this.creatorDetails = creatorDetails;
    }
    
    /**
     * Gets the receivers.
     * 
     * @return the receivers
     */
    public List<String> getReceivers() {
        return receivers;
    }
    
    
    /**
     * Gets the first receiver.
     * 
     * @return the receiver
     */
    public String getReceiver() {
        return receivers.get(0);
    }

    /**
     * Sets the receivers.
     * 
     * @param receivers the receivers to set
     */
    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }

    /**
     * Get feedback receivers as CSV(comma separated list)
     */
    public String getFeedbackReceiversCSV() {
        StringBuilder asStr = new StringBuilder();
        if (receivers != null && receivers.size() > 0) {
            int i = 0;
            final int size = receivers.size();
            for (final String elm : receivers) {
                asStr.append(elm);
                if (i++ < size - 1) {
                    asStr.append(",");
                }
            }
        }

        return asStr.toString();
    }

    public UserDetails getReceiverDetails() {
        return receiverDetails;
    }

    public void setReceiverDetails(UserDetails receiverDetails) {
        this.receiverDetails = receiverDetails;
    }

    /**
     * Gets the resource iD.
     * 
     * @return the resourceId
     */
    public String getResourceId() {
        return resourceId;
    }

    /**
     * Sets the resource iD.
     * 
     * @param resourceId the resourceId to set
     */
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Gets the resource type.
     * 
     * @return the resourceType
     */
    public String getResourceType() {
        return resourceType;
    }

    /**
     * Sets the resource type.
     * 
     * @param resourceType the resourceType to set
     */
    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * Gets the shared with.
     * 
     * @return the sharedWith
     */
    public Integer getSharedWith() {
        return sharedWith;
    }
    
    /**
     * Sets the shared with.
     * 
     * @param sharedWith the sharedWith to set
     */
    public void setSharedWith(Integer sharedWith) {
        this.sharedWith = sharedWith;
    }

    /**
     * Gets the created.
     * 
     * @return the created
     */
    public Date getCreated() {
        return created;
    }

    /**
     * Gets the created date in readable format.
     * 
     * @return
     */
    public String getCreatedFormatted() {
        return DateFormatter.formatDateTime(getCreated());
    }

    /**
     * Gets the created date relative format
     * 
     * @return
     */
    public String getRelativeCreatedFormatted() {
        return DateFormatter.getRelativeFormattedDate(getCreated());
    }

    /**
     * Sets the created.
     * 
     * @param created the created to set
     */
    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Gets the modified.
     * 
     * @return the modified
     */
    public Date getModified() {
        return modified;
    }

    /**
     * Sets the modified.
     * 
     * @param modified the modified to set
     */
    public void setModified(Date modified) {
        this.modified = modified;
    }

    /**
     * Gets the feedback request.
     * 
     * @return the feedbackRequest
     */
    public FeedbackRequest getFeedbackRequest() {
        return feedbackRequest;
    }

    /**
     * Sets the feedback request.
     * 
     * @param feedbackRequest the feedbackRequest to set
     */
    public void setFeedbackRequest(FeedbackRequest feedbackRequest) {
        this.feedbackRequest = feedbackRequest;
    }
    
    public List<FeedbackComment> getFeedbackComments() {
        return feedbackComments;
    }

    public void setFeedbackComments(List<FeedbackComment> feedbackComments) {
        this.feedbackComments = feedbackComments;
    }
    
    public List<FeedbackSharing> getFeedbackSharings() {
        return feedbackSharings;
    }
    
    /**
     * Get feedback sharings as CSV(comma separated list)
     */
    public String getFeedbackSharingsCSV() {
        StringBuilder asStr = new StringBuilder();
        if (feedbackSharings != null && feedbackSharings.size() > 0) {
            int i = 0;
            final int size = feedbackSharings.size();
            for (final FeedbackSharing elm : feedbackSharings) {
                asStr.append(elm.getUsername());
                if (i++ < size - 1) {
                    asStr.append(",");
                }
            }
        }

        return asStr.toString();
    }

    /**
     * Get feedback team sharings as CSV(comma separated list of team ids)
     */
    public String getFeedbackTeamSharingCSV() {
        StringBuilder asStr = new StringBuilder();
        if (feedbackTeamSharings != null && feedbackTeamSharings.size() > 0) {
            int i = 0;
            final int size = feedbackTeamSharings.size();

            for (FeedbackTeamSharing elm : feedbackTeamSharings) {
                asStr.append(elm.getTeam().getId());
                if (i++ < size - 1) {
                    asStr.append(",");
                }
            }
        }

        return asStr.toString();
    }

    /**
     * Get feedback team sharings as JSON
     */
    public JsonNode getFeedbackTeamSharingsJson() {
        ObjectMapper mapper = new ObjectMapper();
        JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
        ArrayNode sharings = jsonNodeFactory.arrayNode();

        if (feedbackTeamSharings != null && feedbackTeamSharings.size() > 0) {
            for (FeedbackTeamSharing elm : feedbackTeamSharings) {
                if (elm.getTeam() != null) {
                    ObjectNode obj = jsonNodeFactory.objectNode();
                    obj.put("id", elm.getTeam().getId());
                    obj.put("name", elm.getTeam().getName());
                    obj.put("isActive", elm.getTeam().getIsActive());
                    sharings.add(obj);
                }
            }
        }

        return sharings;
    }

    public void setFeedbackSharings(List<FeedbackSharing> feedbackSharings) {
        this.feedbackSharings = feedbackSharings;
    }

    /**
     * Gets the labels.
     * 
     * @return the labels
     */
    public List<Label> getLabels() {
        return labels;
    }

    /**
     * Sets the labels.
     * 
     * @param labels the labels to set
     */
    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }
    
    /**
     * Get Feedback labels as CSV(comma separated list)
     */
    public String getLabelsCSV() {
        StringBuilder asStr = new StringBuilder();
        if (labels != null && labels.size() > 0) {
            int i = 0;
            final int size = labels.size();
            for (final Label elm : labels) {
                asStr.append(elm.getName());
                if (i++ < size - 1) {
                    asStr.append(",");
                }
            }
        }
        return asStr.toString();
    }
    
    public boolean isOwner(String username) {
        return username != null ? username.equals(getCreator()) : false;
    }

    /**
     * Check whether the given user has the given permission.
     **/
    public boolean hasPermission(String permission, User loggedInUser) {
        switch (permission) {
            case "prm_feed_give_edit":
                return FeedbackPermission.hasEditGiveFeedbackPermission(loggedInUser, this);
            case "prm_feed_give_delete":
                return FeedbackPermission.hasDeleteGiveFeedbackPermission(loggedInUser, this);
            case "prm_feed_give_edit_sharing":
                return FeedbackPermission.hasGiveFeedbackEditSharingPermission(loggedInUser, this);
            default:
                return false;
        }
    }
    
    Map<String, String> getTeamInitials(){
        Map<String, String> map = new HashMap<String, String>();
        for(FeedbackTeamSharing ftm: getFeedbackTeamSharings()){         
            String initials = "";
            String[] temp = StringUtils.split(ftm.getTeam().getName(), ' ');
            int length = (temp.length > 2) ? 2:temp.length;
            for(int i=0; i<length; i++){
                initials = initials + temp[i].charAt(0);
            }
            initials = initials.toUpperCase();
            map.put(ftm.getTeam().getName(), initials);
        }
        return map;
    }

    public boolean isFeedbackVisible(User user) {
        return FeedbackPermission.hasGiveFeedbackViewPermission(user, this);
    }

    public String formatFeedbackReadMode(){
        if(StringUtils.isBlank(getMessage())){
            return "";
        }
        return getMessage().replace(System.getProperty("line.separator"), "<br>");
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Feedback [companyId=" + companyId + ", ID=" + ID + ", message=" + message + ", feedbackTag=" + feedbackTag + ", creator=" + creator + ", receivers=" + receivers
            + ", resourceId=" + resourceId + ", resourceType=" + resourceType + ", sharedWith=" + sharedWith + ", created=" + created + ", modified=" + modified
            + ", feedbackRequest=" + feedbackRequest + ", feedbackComments=" + feedbackComments + ", feedbackSharings=" + feedbackSharings + ", labels=" + labels + "]";
    }

    /**
     * @return the resourceTypeIndependent
     */
    public static String getResourceTypeIndependent() {
        return RESOURCE_TYPE_INDEPENDENT;
    }

    /**
     * @return the resourceTypeIssue
     */
    public static String getResourceTypeIssue() {
        return RESOURCE_TYPE_ISSUE;
    }

    /**
     * @return the resourceTypeObjective
     */
    public static String getResourceTypeObjective() {
        return RESOURCE_TYPE_OBJECTIVE;
    }

    /**
     * @return the resourceTypeKeyResult
     */
    public static String getResourceTypeKeyResult() {
        return RESOURCE_TYPE_KEY_RESULT;
    }

    
    public Object getResourceObject() {
        return resourceObject;
    }

    /**
    * Sets the resource object.
    * 
    * @param resourceObject
    */
    
    public void setResourceObject(Object resourceObject) {
        this.resourceObject = resourceObject;
    }

    /**
     * Determine whether the logged in user has due permission.
     **/
    public boolean isJiraPermission() {
        return isJiraPermission;
    }

    /**
     * Sets the JIRA permission flag.
     * 
     * @param isJiraPermission
     */
    public void setJiraPermission(boolean isJiraPermission) {
        this.isJiraPermission = isJiraPermission;
    }

    /**
     * @return the creatorId
     */
    public long getCreatorId() {
        return creatorId;
    }

    /**
     * @param creatorId the creatorId to set
     */
    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }
    
    
}
