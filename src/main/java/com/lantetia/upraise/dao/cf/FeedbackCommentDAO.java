/*
 * Declares creating, editing, deleting and fetching feedback comments by comment ID; an edit takes
 * only the new message text.
 */
package com.lantetia.upraise.dao.cf;

import com.lantetia.upraise.models.cf.FeedbackComment;

public interface FeedbackCommentDAO {
    public FeedbackComment createFeedbackComment(FeedbackComment feedbackComment);

    /**
     * Takes the comment ID and the replacement message rather than a whole comment, so only the
     * message is passed in for an edit.
     */
    public FeedbackComment updateFeedbackComment(Long feedbackCommentId, String message);

    public void deleteFeedbackComment(Long feedbackCommentId);

    public FeedbackComment retriveFeedbackComment(Long feedbackCommentId);
}
