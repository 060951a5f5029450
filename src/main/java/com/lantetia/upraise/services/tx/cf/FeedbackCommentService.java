/*
 * Declares transactional create, update-message, delete and retrieve operations for feedback
 * comments; update, delete and lookup are keyed by the comment's Long identifier.
 */
package com.lantetia.upraise.services.tx.cf;

import com.lantetia.upraise.models.cf.FeedbackComment;
import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface FeedbackCommentService {

	FeedbackComment createFeedbackComment(FeedbackComment comment);

	FeedbackComment updateFeedbackComment(Long feedbackCommentId, String message);

	void deleteFeedbackComment(Long commentId);
	FeedbackComment retriveFeedbackComment(Long commentId);
}
