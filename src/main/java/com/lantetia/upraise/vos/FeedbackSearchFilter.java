/*
 * Carries every criterion for a feedback search on top of Filter's paging and sorting: creators,
 * receivers, resource ids, tags, labels, request types, created and modified date ranges, plus
 * several flags. Constructors and the String setters turn comma-separated input into arrays with
 * regEx. The Csv getters join those arrays back with commas, so a quoted value survives the round
 * trip. Array setters marked @JsonProperty and getters marked @JsonIgnore steer Jackson, while
 * JAXB maps the fields directly. FeedbackSearchResults reads the page, start and page size back
 * from this object.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.utils.DateFormatter;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FeedbackSearchFilter extends Filter {
    private String loggedInUser;
    private String[] creators;
    private String[] receivers;
    private String[] resourceIds;
    /**
     * Starts as "ISSUE" until setResourceType replaces it.
     */
    private String resourceType = "ISSUE";
    private String[] tags;
    private String[] sharedWithUsers;
    private DateTime fromDate;
    private DateTime toDate;
    private DateTime fromModifiedDate;
    private DateTime toModifiedDate;
    /**
     * A comma splits only outside double quotes: x,"y,z" gives x and "y,z", with the quotes kept
     * in the value.
     */
    private String regEx = ",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))";
    private String[] labels;
    private String[] reqTypes;
    private boolean isAllReceivers;
    private int filter_id;
    private String myTeam;
    /**
     * Starts true until setNotFromProfile changes it.
     */
    private boolean notFromProfile = true;
    @Deprecated
    private boolean getTotalCount = false;
    private boolean onlyCount = false;
    private boolean superAdminView = false;
    /**
     * Starts at -1 until setQuick_date_filter sets it.
     */
    private int quick_date_filter = -1;
    private String feedbackForUser;
    private boolean isAllCreators;
    
    /**
     * Lets JAXB and Jackson create an empty instance before filling it; every array starts null.
     */
    public FeedbackSearchFilter() {}
    
    /**
     * Defaults to page 1, page size -1, sort by "CREATED" and order "DESC". With that page size,
     * FeedbackSearchResults.hasNext is false, because 45 rows / -1 gives -45, which is not above
     * page 1.
     */
    public FeedbackSearchFilter( String searchBy ) {
        super(searchBy, 1, -1, "CREATED", "DESC");
    }
    
    /**
     * Creators and receivers go through their String setters. The other CSV arguments are split
     * only when non-blank, so a null or blank one leaves its array null. For example, tagCsv "a,b"
     * gives tags ["a","b"].
     */
    public FeedbackSearchFilter(String searchBy, int page, int pageSize, String sortBy, String sortOrder,
            String creatorsCsv, String receiversCsv, String resourceIdCsv, String tagCsv, String sharedWithUsersCsv, DateTime from, DateTime to) {
        super(searchBy, page, pageSize, sortBy, sortOrder);
        
        setCreators(creatorsCsv);
        setReceivers(receiversCsv);
        if ( ! StringUtils.isBlank(resourceIdCsv) ) {
            this.resourceIds = resourceIdCsv.split(this.regEx);
        }
        
        if ( ! StringUtils.isBlank(tagCsv) ) {
            this.tags = tagCsv.split(this.regEx);
        }
        
        if ( ! StringUtils.isBlank(sharedWithUsersCsv) ) {
            this.sharedWithUsers = sharedWithUsersCsv.split(this.regEx);
        }
        
        this.fromDate = from;
        this.toDate = to;
    }

    /**
     * Parses the arguments the same way as the paged constructor, but passes an all-pages flag to
     * Filter in place of a page number and page size.
     */
    public FeedbackSearchFilter(String searchBy, boolean allpages, String sortBy, String sortOrder, String creatorsCsv,
            String receiversCsv, String resourceIdCsv, String tagCsv, String sharedWithUsersCsv, DateTime from,
            DateTime to) {
        super(searchBy, sortBy, sortOrder, allpages);
        setCreators(creatorsCsv);
        setReceivers(receiversCsv);
        if ( ! StringUtils.isBlank(resourceIdCsv) ) {
            this.resourceIds = resourceIdCsv.split(this.regEx);
        }

        if ( ! StringUtils.isBlank(tagCsv) ) {
            this.tags = tagCsv.split(this.regEx);
        }

        if ( ! StringUtils.isBlank(sharedWithUsersCsv) ) {
            this.sharedWithUsers = sharedWithUsersCsv.split(this.regEx);
        }

        this.fromDate = from;
        this.toDate = to;
    }
    /**
     * Parses like the paged constructor and also splits requestsTypeCsv into reqTypes when it is
     * non-blank.
     */
    public FeedbackSearchFilter(String searchBy, int page, int pageSize, String sortBy, String sortOrder,
            String creatorsCsv, String receiversCsv, String resourceIdCsv, String tagCsv, String sharedWithUsersCsv, DateTime from, DateTime to, String requestsTypeCsv) {
        super(searchBy, page, pageSize, sortBy, sortOrder);
        
        setCreators(creatorsCsv);
        setReceivers(receiversCsv);
        if ( ! StringUtils.isBlank(resourceIdCsv) ) {
            this.resourceIds = resourceIdCsv.split(this.regEx);
        }
        
        if ( ! StringUtils.isBlank(tagCsv) ) {
            this.tags = tagCsv.split(this.regEx);
        }
        
        if ( ! StringUtils.isBlank(sharedWithUsersCsv) ) {
            this.sharedWithUsers = sharedWithUsersCsv.split(this.regEx);
        }
        
        if ( ! StringUtils.isBlank(requestsTypeCsv) ) {
            this.reqTypes = requestsTypeCsv.split(this.regEx);
        }
        
        this.fromDate = from;
        this.toDate = to;
    }
    
    public boolean isAllCreators() {
        return isAllCreators;
    }

    public void setAllCreators(boolean isAllCreators) {
        this.isAllCreators = isAllCreators;
    }

    /**
     * A null or blank value clears creators. Otherwise the value is split, so "a,b" gives
     * ["a","b"]. A string of only commas such as ",," gives an empty array, because split drops
     * trailing empty strings, and isCustomFilterApplied then treats creators as unset.
     */
    public void setCreators(String creatorsCsv) {
        if ( ! StringUtils.isBlank(creatorsCsv) ) {
            this.creators = creatorsCsv.split(this.regEx);
        }else {
            this.creators = null;
        }
    }

    public boolean isAllReceivers() {
        return isAllReceivers;
    }

    public void setAllReceivers(boolean isAllReceivers) {
        this.isAllReceivers = isAllReceivers;
    }

    public String getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(String loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    public String[] getCreators() {
        return creators;
    }

    public String[] getReceivers() {
        return receivers;
    }

    public String[] getResourceIds() {
        return resourceIds;
    }

    public String[] getTags() {
        return tags;
    }

    public String[] getSharedWithUsers() {
        return sharedWithUsers;
    }

    public DateTime getFromDate() {
        return fromDate;
    }

    public DateTime getToDate() {
        return toDate;
    }
    
    public String[] getReqTypes() {
        return reqTypes;
    }

    @JsonIgnore
    public boolean isCustomFilterApplied() {
        return ( ( this.getCreators() != null && this.getCreators().length > 0 ||
                   this.getReceivers() != null && this.getReceivers().length > 0 ||
                   this.getResourceIds() != null && this.getResourceIds().length > 0 ||
                   this.getTags() != null && this.getTags().length > 0 ||
                   this.getSharedWithUsers() != null && this.getSharedWithUsers().length > 0 ||
                   this.getFromDate() != null 
                ) );
    }
    
    @JsonProperty
    public void setReceivers(String[] receivers) {
        this.receivers = receivers;
    }
    
    /**
     * A null or blank value clears receivers. A non-blank value that splits into nothing, such as
     * ",,", fails the length check and leaves the previous receivers in place; setCreators would
     * store an empty array instead.
     */
    public void setReceivers(String receiversCsv) {
    	if ( ! StringUtils.isBlank(receiversCsv) ) {
    		 if ( receiversCsv.split(this.regEx).length > 0 ) {
    			 this.receivers = receiversCsv.split(this.regEx);
    		 }
    	} else {
    		this.receivers = null;
    	}
    }
    
    /**
     * Puts a comma after every element, so ["a","b"] gives "a,b," and null gives "".
     */
    private String getStringfromArray(String[] arr) {
        if ( arr == null ) {
            return "";
        }
        
        StringBuffer sb = new StringBuffer();
        
        for ( String string : arr ) {
            
            sb.append(string +",");
        }
        
        return sb.toString();
    }
    
    /**
     * Has no blank check. An empty string splits into [""], so labels holds one empty label, and a
     * null argument throws NullPointerException from split.
     */
    public void setLables(String labelsCsv) {
        this.labels = labelsCsv.split(this.regEx);
    }
    
    public String[] getLabels() {
        return labels;
    }
    
    /**
     * Joins with commas between elements and none at the end. ["x", "\"y,z\""] gives x,"y,z",
     * which regEx splits back into the same two values. Null or empty labels give "".
     */
    @JsonIgnore
    public String getLabelsCsv() {
        
        if ( labels == null || labels.length == 0 ) {
            return "";
        }
        
        StringBuffer sb = new StringBuffer();
        for ( int i=0; i<labels.length; i++ ) {
            sb.append(labels[i]);
            if ( i < labels.length - 1 ) {
                sb.append(",");
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Joins receivers in the same way as getLabelsCsv, so null or empty gives "" and ["a","b"]
     * gives "a,b".
     */
    @JsonIgnore
    public String getReceiversCsv() {
        
        if ( receivers == null || receivers.length == 0 ) {
            return "";
        }
        
        StringBuffer sb = new StringBuffer();
        for ( int i=0; i<receivers.length; i++ ) {
            sb.append(receivers[i]);
            if ( i < receivers.length - 1 ) {
                sb.append(",");
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Joins creators with commas between elements and none at the end; null or empty gives "".
     */
    @JsonIgnore
    public String getCreatorsCsv() {
        
        if ( creators == null || creators.length == 0 ) {
            return "";
        }
        
        StringBuffer sb = new StringBuffer();
        for ( int i=0; i<creators.length; i++ ) {
            sb.append(creators[i]);
            if ( i < creators.length - 1 ) {
                sb.append(",");
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Joins resource ids with commas between elements and none at the end; null or empty gives "".
     */
    @JsonIgnore
    public String getResourceIdsCsv() {
        if ( resourceIds == null || resourceIds.length == 0 ) {
            return "";
        }
        
        StringBuffer sb = new StringBuffer();
        for ( int i=0; i<resourceIds.length; i++ ) {
            sb.append(resourceIds[i]);
            if ( i < resourceIds.length - 1 ) {
                sb.append(",");
            }
        }
        
        return sb.toString();
    }

    public int getFilter_id() {
        return filter_id;
    }
    
    @JsonIgnore
    public void setFilter_id(int filter_id) {
        this.filter_id = filter_id;
    }

    public boolean isNotFromProfile() {
        return notFromProfile;
    }
    
    @JsonIgnore
    public void setNotFromProfile(boolean notFromProfile) {
        this.notFromProfile = notFromProfile;
    }

    /**
     * This array overload is the one Jackson uses; the String overload above splits CSV input
     * instead.
     */
    @JsonProperty
    public void setCreators(String[] creators) {
        this.creators = creators;
    }
    
    
    @JsonProperty
    public void setResourceIds(String[] resourceIds) {
        this.resourceIds = resourceIds;
    }

    
    
    @JsonProperty
    public void setTags(String[] tags) {
        this.tags = tags;
    }
    
    @JsonProperty
    public void setSharedWithUsers(String[] sharedWithUsers) {
        this.sharedWithUsers = sharedWithUsers;
    }

    @JsonProperty
    public void setFromDate(DateTime fromDate) {
        this.fromDate = fromDate;
    }

    @JsonProperty
    public void setToDate(DateTime toDate) {
        this.toDate = toDate;
    }
    
    
    /**
     * Formats fromDate with the pattern dd/MMM/yyyy through DateFormatter.formatWithoutTz; a null
     * date gives "".
     */
    @JsonIgnore
    public String getFromDateCsv() {
        if ( this.fromDate != null ) {
            return DateFormatter.formatWithoutTz(fromDate.toDate(),"dd/MMM/yyyy");
        }
        return "";
    }
    
    /**
     * Formats toDate with the same dd/MMM/yyyy pattern; a null date gives "".
     */
    @JsonIgnore
    public String getToDateCsv() {
        if ( this.toDate != null ) {
            return DateFormatter.formatWithoutTz(toDate.toDate(),"dd/MMM/yyyy");
        }
        return "";
    }

    public boolean isSuperAdminView() {
        return superAdminView;
    }

    public void setSuperAdminView(boolean superAdminView) {
        this.superAdminView = superAdminView;
    }

    public String getMyTeam() {
        return myTeam;
    }

    public void setMyTeam(String myTeam) {
        this.myTeam = myTeam;
    }

    @JsonIgnore
    public boolean isGetTotalCount() {
        return getTotalCount;
    }

    public void setGetTotalCount(boolean getTotalCount) {
        this.getTotalCount = getTotalCount;
    }

    public int getQuick_date_filter() {
        return quick_date_filter;
    }

    public void setQuick_date_filter(int quick_date_filter) {
        this.quick_date_filter = quick_date_filter;
    }

    public boolean isOnlyCount() {
        return onlyCount;
    }

    public void setOnlyCount(boolean onlyCount) {
        this.onlyCount = onlyCount;
    }
    
    public String getFeedbackForUser() {
        return feedbackForUser;
    }

    public void setFeedbackForUser(String feedbackForUser) {
        this.feedbackForUser = feedbackForUser;
    }
    
    /**
     * Lists most criteria followed by Filter's own toString. It leaves out resourceType, the
     * modified dates, filter_id and the count flags.
     */
    @Override
    public String toString() {
        return "FeedbackSearchFilter [loggedInUser=" + loggedInUser + ", creators=" + Arrays.toString(creators)
                + ", receivers=" + Arrays.toString(receivers) + ", resourceIds=" + Arrays.toString(resourceIds)
                + ", tags=" + Arrays.toString(tags) + ", sharedWithUsers=" + Arrays.toString(sharedWithUsers)
                + ", fromDate=" + fromDate + ", toDate=" + toDate + ", labels=" + Arrays.toString(labels)
                + ", reqTypes=" + Arrays.toString(reqTypes) + ", isAllReceivers=" + isAllReceivers + ", myTeam="
                + myTeam + ", superAdminView=" + superAdminView + ", quick_date_filter=" + quick_date_filter
                + ", feedbackForUser=" + feedbackForUser + ", Filter.toString()="
                + super.toString() + "]";
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * The modified-date range is set only through these setters, never by the constructors, and
     * isCustomFilterApplied ignores it.
     */
    public DateTime getFromModifiedDate() {
        return fromModifiedDate;
    }

    public void setFromModifiedDate(DateTime fromModifiedDate) {
        this.fromModifiedDate = fromModifiedDate;
    }

    public DateTime getToModifiedDate() {
        return toModifiedDate;
    }

    public void setToModifiedDate(DateTime toModifiedDate) {
        this.toModifiedDate = toModifiedDate;
    }
}
