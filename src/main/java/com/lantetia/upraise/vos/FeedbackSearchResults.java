/*
 * Wraps one page of feedback, plus the feedback requests and the filter that produced them. The
 * page, start index, page size and total rows go to UpraiseSearchResults, and getTotalRows reads
 * them back. hasPrev, hasNext and getDisplayXtoYofZ are overridden to compute paging from the
 * filter's page and page size and from the size of the feedback list; feedback requests do not
 * count toward the displayed range.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.cf.FeedbackTag;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FeedbackSearchResults extends UpraiseSearchResults<Feedback> {

    /**
     * The filter must not be null, because its getters are called in the super call before
     * anything else. Null lists are replaced by empty ones so that later size checks work.
     */
    public FeedbackSearchResults(FeedbackSearchFilter filter, int totalRows, List<Feedback> feedbacks, List<FeedbackRequest> feedbackRequests) {
    	super(filter.getPage(),filter.getStartAt(),filter.getPageSize(),totalRows,null);
        
        this.filter = filter;
        this.feedbacks = feedbacks != null ? feedbacks : new ArrayList<Feedback>();
        this.feedbackRequests = feedbackRequests != null ? feedbackRequests : new ArrayList<FeedbackRequest>();
        this.allTags = null;
    }
    
    
    private final List<Feedback> feedbacks;
    private final List<FeedbackRequest> feedbackRequests;
    private final FeedbackSearchFilter filter;
    private final List<FeedbackTag> allTags;
    
    @Override
    public FeedbackSearchFilter getFilter() {
        return filter;
    }


    public List<Feedback> getFeedbacks() {
        return feedbacks;
    }
    
    @Override
    public boolean hasPrev()
    {
        return filter.getPage() > 1;
    }
    
    @Override
    public boolean hasNext()
    {
        // The page count is rounded up: 45 total rows at 20 per page gives 3 pages, so page 3
        // reports no next page.
        return Math.ceil(Double.valueOf(this.getTotalRows()) / Double.valueOf(this.filter.getPageSize()))  > Double.valueOf(this.filter.getPage());
    }

    @Override
    public String getDisplayXtoYofZ()
    {
        // Only feedbacks count toward end. Page 2 with a page size of 10, 4 feedbacks and 6
        // requests gives "11 to 14 of" the total.
        int start = (this.filter.getPage() - 1) * this.filter.getPageSize() + 1;
        int end = start + Math.min(this.filter.getPageSize(),this.feedbacks.size()) - 1;
        return start + " to " + end + " of " + this.getTotalRows();
    }

    public List<FeedbackRequest> getFeedbackRequests() {
        return feedbackRequests;
    }

    public List<FeedbackTag> getAllTags() {
        return allTags;
    }

    @Override
    public String toString() {
        return "FeedbackSearchResults [totalRows=" + this.getTotalRows() + ", feedbacks=" + feedbacks + ", feedbackRequests=" + feedbackRequests + ", filter=" + filter
                + "]";
    }
    
    
    
}
