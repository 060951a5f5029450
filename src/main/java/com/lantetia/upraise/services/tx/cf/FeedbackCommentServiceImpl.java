/*
 * Handles feedback comments by passing every call to the injected comment DAO and returning its
 * result unchanged.
 */
package com.lantetia.upraise.services.tx.cf;

import com.lantetia.upraise.dao.cf.FeedbackCommentDAO;
import com.lantetia.upraise.models.cf.FeedbackComment;

public class FeedbackCommentServiceImpl implements FeedbackCommentService {

	private final FeedbackCommentDAO fcDAO;
	
	
	public FeedbackCommentServiceImpl(FeedbackCommentDAO fcDAO) {
		this.fcDAO = fcDAO;
	}
	
	@Override
	public FeedbackComment createFeedbackComment(FeedbackComment comment) {
		return fcDAO.createFeedbackComment(comment);
	}

	@Override
	public FeedbackComment updateFeedbackComment(Long feedbackCommentId, String message) {
		// Only the identifier and the new message text are supplied; the entity returned is
		// whatever the DAO hands back after applying that message.
		return fcDAO.updateFeedbackComment(feedbackCommentId, message);
	}

	@Override
	public void deleteFeedbackComment(Long feedbackCommentId) {
		fcDAO.deleteFeedbackComment(feedbackCommentId);
	}
	@Override
	public FeedbackComment retriveFeedbackComment(Long commentId) {
		// Lookup goes straight to the DAO; nothing here checks the identifier or the result for
		// null.
		return fcDAO.retriveFeedbackComment(commentId);
	}
}
