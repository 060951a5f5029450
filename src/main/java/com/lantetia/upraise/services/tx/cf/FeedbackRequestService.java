/*
 * Declares the transactional operations on feedback requests. They cover create, retrieve within a
 * company, update and delete by identifier, and search by company, user and filter. They also
 * cover listing all requests, finding the feedback given for a request, checking whether an issue
 * has requests, and clearing a to-do item for a user.
 */
package com.lantetia.upraise.services.tx.cf;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.FeedbackSummary;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface FeedbackRequestService {

	FeedbackRequest createFeedbackRequest(FeedbackRequest frdRequest);

	FeedbackRequest retrieveFeedbackRequest(Long companyId, Long requestId);

	boolean isFeedbackRequestAssociatedWithIssue(String issueKey);

	FeedbackSearchResults getFeedbackRequests(Long companyId,
			String loggedInUserId, FeedbackSearchFilter filter);

	List<FeedbackRequest> getIssueFeedbackRequests(Long companyId,
			String loggedInUserId, String issueId, String projectKey);

	List<FeedbackSummary> getFeedbackRequestsTrend(Long companyId, int months);

	List<FeedbackRequest> getAllFeedbackRequests();

	void UpdateFeedbackRequest(Long requestId, FeedbackRequest request);

	List<Feedback> findRequestFeedback(Long requestId);

	void deleteRequest(Long requestId);

	void removeTodoItem(long entityId, String type, Long userId);

}
