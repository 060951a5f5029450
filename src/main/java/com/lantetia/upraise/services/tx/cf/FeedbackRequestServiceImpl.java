/*
 * Implements the feedback-request service; most methods forward to the injected request DAO and
 * return its result unchanged. Query building, filtering and persistence happen in the DAO, and
 * the class keeps only the final DAO reference.
 */
package com.lantetia.upraise.services.tx.cf;

import com.lantetia.upraise.dao.cf.FeedbackRequestDAO;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.FeedbackSummary;

import java.util.List;

public class FeedbackRequestServiceImpl implements FeedbackRequestService{

	private final FeedbackRequestDAO dao;
	
	public FeedbackRequestServiceImpl(FeedbackRequestDAO dao) {
		this.dao = dao;
	}
	

	@Override
	public FeedbackRequest createFeedbackRequest(FeedbackRequest frdRequest) {
		return dao.createFeedbackRequest(frdRequest);
	}


	@Override
	public boolean isFeedbackRequestAssociatedWithIssue(String issueKey) {
		return dao.isFeedbackRequestAssociatedWithIssue(issueKey);
	}


	@Override
	public FeedbackSearchResults getFeedbackRequests(Long companyId,
			String loggedInUserId, FeedbackSearchFilter filter) {
		// The company id, user id and filter reach the DAO in the same order; FeedbackServiceImpl
		// calls this DAO method directly, passing a null company id.
		return dao.getFeedbackRequests(companyId,loggedInUserId,filter);
	}


	@Override
	public List<FeedbackRequest> getIssueFeedbackRequests(Long companyId,
			String loggedInUserId, String issueId, String projectKey) {
		
		return null;
	}


	@Override
	public List<FeedbackSummary> getFeedbackRequestsTrend(Long companyId,
			int months) {
		
		return null;
	}


	@Override
	public FeedbackRequest retrieveFeedbackRequest(Long companyId, Long requestId) {
		
		// Both the company and the request identifier are handed to the DAO, so the lookup
		// receives the company scope as well as the id.
		return dao.retrieveFeedbackRequest(companyId,requestId);
	}


	@Override
	public List<FeedbackRequest> getAllFeedbackRequests() {
		return dao.getAllFeedbackRequests();
	}


	@Override
	public void UpdateFeedbackRequest(Long requestId, FeedbackRequest request) {
		dao.UpdateFeedbackRequest(requestId,request);
	}


	@Override
	public List<Feedback> findRequestFeedback(Long requestId) {
		// Returns the feedback entries the DAO associates with the given request identifier.
		return dao.findRequestFeedback(requestId);
	}


	@Override
	public void deleteRequest(Long requestId) {
		 dao.deleteRequest(requestId);
	}


	@Override
	public void removeTodoItem(long entityId, String type,
			Long userId) {
		// The entity id is a primitive long while the user id is a boxed Long, so a null user id
		// reaches the DAO as is, whereas the entity id can never be null.
		dao.removeTodoItem(entityId, type, userId);
		
	}

}
