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

    public boolean isFeedbackRequestAssociatedWithIssue(String issueId);

    public FeedbackRequest retrieveFeedbackRequest(Long projectId, Long id);

    public FeedbackSearchResults getFeedbackRequests(Long projectId, String issueKey, FeedbackSearchFilter searchFilter);

    public List<FeedbackRequest> getIssueFeedbackRequests(Long projectId, String days, String futuredays, String issueId);

    public List<FeedbackSummary> getFeedbackRequestsTrend(Long projectId, int futuredays);

    public List<FeedbackRequest> getAllFeedbackRequests();

    public void UpdateFeedbackRequest(Long requestID, FeedbackRequest feedbackRequest);

    public List<Feedback> findRequestFeedback(Long requestID);

    public void deleteRequest(Long requestID);

    public TodoSearchResults getFeedbackTodos(int activeFeedbackUpdatedPeriod, TodoSearchResults feedbackTodoSearchResults, User user);

    public void removeTodoItem(long issueID,String entityType, Long userId);

    public List<Long> getExcludedTodos(String loggedInUser, Long projectId);
}
