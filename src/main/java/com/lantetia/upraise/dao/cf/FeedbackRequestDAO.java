/*
 * Declares how feedback requests are stored and queried. Single requests are looked up by company
 * and request ID together. List queries are scoped by company, logged-in user and either a search
 * filter or a resource ID and type. It also declares to-do listing for a User, with per-user
 * exclusion of items by type and entity ID.
 */
package com.lantetia.upraise.dao.cf;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.common.TodoSearchResults;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.FeedbackSummary;

import java.util.List;

public interface FeedbackRequestDAO {

    public FeedbackRequest createFeedbackRequest(FeedbackRequest feedbackRequest);

    public boolean isFeedbackRequestAssociatedWithIssue(String issueKey);

    /**
     * Needs both the company ID and the request ID, unlike the ID-only lookups in the other
     * feedback DAOs.
     */
    public FeedbackRequest retrieveFeedbackRequest(Long companyId, Long requestId);

    public FeedbackSearchResults getFeedbackRequests(Long companyId, String loggedInUserId, FeedbackSearchFilter filter);

    public List<FeedbackRequest> getIssueFeedbackRequests(Long companyId, String loggedInUserId, String resourceId, String resourceType);

    public List<FeedbackSummary> getFeedbackRequestsTrend(Long companyId, int months);

    public List<FeedbackRequest> getAllFeedbackRequests();

    /**
     * Returns nothing, unlike createFeedbackRequest, so a caller that needs the stored state must
     * read it again.
     */
    public void UpdateFeedbackRequest(Long requestID, FeedbackRequest feedbackRequest);

    /**
     * Returns the Feedback objects for one request ID, as full entities rather than summaries.
     */
    public List<Feedback> findRequestFeedback(Long requestID);

    public void deleteRequest(Long requestID);

    public TodoSearchResults getFeedbackTodos(int offset, TodoSearchResults results, User user);

    /**
     * The entity ID is a primitive long, so it cannot be null here, while the user ID is a boxed
     * Long.
     */
    public void removeTodoItem(long entityId,String type, Long userId);

    /**
     * Keyed by the same type and user ID pair that removeTodoItem takes, and returns entity IDs as
     * Longs.
     */
    public List<Long> getExcludedTodos(String type, Long userId);
}
