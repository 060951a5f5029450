/*
 * Stores feedback comments as ActiveObjects FeedbackCommentMapping rows and writes an activity log
 * entry for each create, edit and delete. Create and update read the row back, look up its parent
 * FeedbackMapping, attach it and convert the result with TransformationUtils. The returned
 * FeedbackComment and the log entry therefore both carry the parent feedback. createActivityLog is
 * the step these paths share: it turns a comment into an ActivityLog and passes it to
 * ActivityLogService. Deletes also pass a small JSON snapshot of the removed message, built with
 * escapeJson.
 */
package com.lantetia.upraise.dao.cf.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.cf.FeedbackCommentDAO;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.cf.FeedbackComment;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackCommentMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import net.java.ao.DBParam;

public class FeedbackCommentDAOImpl implements FeedbackCommentDAO {
    private final ActiveObjects ao;
    private final ActivityLogService activityLogService;

    public FeedbackCommentDAOImpl(ActiveObjects ao, ActivityLogService activityLogService) {
        // Only ao is checked here. A null activityLogService fails only when the first activity
        // log is written.
        this.ao = Preconditions.checkNotNull(ao);
        this.activityLogService = activityLogService;
    }

    @Override
    public FeedbackComment createFeedbackComment(FeedbackComment feedbackComment) {
        // One Calendar read gives CREATED and MODIFIED the same instant on a new comment.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // IS_SYSTEM_EVENT is true only when the creator is exactly System. A null creator makes
        // equals throw NullPointerException while the arguments are built, before any row is
        // created.
        FeedbackCommentMapping mapping = ao.create(FeedbackCommentMapping.class,
                new DBParam("FEEDBACK_ID", feedbackComment.getFeedback().getID()),
                new DBParam("MESSAGE", feedbackComment.getMessage()),
                new DBParam("CREATOR", feedbackComment.getCreator()),
                new DBParam("IS_SYSTEM_EVENT", feedbackComment.getCreator().equals("System")),
                new DBParam("CREATED", cal.getTime()),
                new DBParam("MODIFIED", cal.getTime()));

        // The row is read back by its generated ID and given its parent FeedbackMapping. This lets
        // the converted comment, and the log built from it, read the parent's ID and message.
        FeedbackCommentMapping created = ao.get(FeedbackCommentMapping.class, mapping.getID());
        FeedbackMapping feedback = ao.get(FeedbackMapping.class, feedbackComment.getFeedback().getID().intValue());
        created.setFeedback(feedback);
        FeedbackComment createdComment = TransformationUtils.transformFeedbackComment(created);
        // Create logs carry no message JSON, and the log's creator is the comment's creator.
        createActivityLog(createdComment, "Created", createdComment.getCreator(), null);

        return createdComment;
    }

    @Override
    public FeedbackComment updateFeedbackComment(Long feedbackCommentId, String message) {
        FeedbackCommentMapping mapping = ao.get(FeedbackCommentMapping.class, feedbackCommentId.intValue());
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        // An unknown ID returns null with nothing saved and no activity log written.
        if (mapping == null) {
            return null;
        }
        if (mapping != null) {
            mapping.setMessage(message);
            mapping.setModified(current);
            mapping.save();
        }

        // Read again after save, so the converted result is built from the stored message and
        // modified time.
        mapping = ao.get(FeedbackCommentMapping.class, feedbackCommentId.intValue());
        FeedbackMapping feedback = ao.get(FeedbackMapping.class, mapping.getFeedback().getID());
        mapping.setFeedback(feedback);
        FeedbackComment createdComment = TransformationUtils.transformFeedbackComment(mapping);
        // The edit is logged under the comment's original creator, because no editor is passed in.
        createActivityLog(createdComment, "Edited", createdComment.getCreator(), null);

        return createdComment;
    }

    @Override
    public void deleteFeedbackComment(Long feedbackCommentId) {
        FeedbackCommentMapping mapping = ao.get(FeedbackCommentMapping.class, feedbackCommentId.intValue());
        // Converted before ao.delete, so the message and parent ID are still readable for the log.
        FeedbackComment createdComment = TransformationUtils.transformFeedbackComment(mapping);
        ao.delete(mapping);
        // Example: the message say "hi" on feedback 42 gives {"message":"say \"hi\"",
        // "feedbackId":42}. A null message turns into the text null inside the quotes.
        String msgJson="{\"message\":\""+escapeJson(createdComment.getMessage())+"\", " +"\"feedbackId\":"+createdComment.getFeedback().getID()+"}";
        this.createActivityLog(createdComment, "Deleted", createdComment.getCreator() , msgJson);
    }

    @Override
    public FeedbackComment retriveFeedbackComment(Long feedbackCommentId) {
        // There is no null check here, so what an unknown ID yields depends on
        // TransformationUtils.
        FeedbackCommentMapping mapping = ao.get(FeedbackCommentMapping.class, feedbackCommentId.intValue());
        return TransformationUtils.transformFeedbackComment(mapping);
    }
    /**
     * The comment's own ID becomes the object ID, and its parent feedback supplies the parent ID
     * and name, so the comment must have its feedback set. msgJson is null for creates and edits.
     */
    public void createActivityLog(FeedbackComment feedback, String activity, String owner,String msgJson) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ActivityLog activityLog = new ActivityLog();
        activityLog.setCategory("Feedback");
        activityLog.setCreated(cal.getTime());
        activityLog.setCreator(owner);
        activityLog.setMessage(msgJson);
        activityLog.setObjectId(Long.toString(feedback.getID()));
        // The object type is the fully qualified name of the mapping class, not of the
        // FeedbackComment model.
        activityLog.setObjectType(FeedbackCommentMapping.class.getName());
        activityLog.setObjectParentId(Long.toString(feedback.getFeedback().getID()));
        activityLog.setObjectParentName(feedback.getFeedback().getMessage());
        activityLog.setActivity(activity);
        activityLogService.createActivityLog(activityLog);
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // Null is returned unchanged, and string concatenation in the caller renders it as null.
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first. Doing them after quotes would double the backslash just
        // added, turning a"b into a\\"b instead of a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
}
