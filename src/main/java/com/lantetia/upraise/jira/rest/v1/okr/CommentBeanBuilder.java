/*
 * Turns ObjectiveComment records into a CommentBaseBean for one viewing user, in two variants:
 * comments on the objective itself and comments on its key results. Both public methods first load
 * creator details for the whole list in one helper call. They then skip grade events, keep only
 * comments the user may view, and map each survivor through build. Finally they attach the JIRA
 * date formats. The order of the input list is kept in the output.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

public class CommentBeanBuilder {
    private final I18nResolver i18n;
    private final ObjectiveHelper helper;
    private final UserBeanBuilder userBeanBuilder;

    public CommentBeanBuilder(I18nResolver i18n,
                              ObjectiveHelper helper,
                              UserBeanBuilder userBeanBuilder) {
        this.i18n = i18n;
        this.helper = helper;
        this.userBeanBuilder = userBeanBuilder;
    }

    /**
     * Objective-level comments are those with no key result id; with an empty input the result
     * holds an empty list plus the two formats.
     */
    public CommentBaseBean getObjectiveComments(List<ObjectiveComment> objComments, User loggedIn) {
        // Runs before the loop so build can read getCreatorDetails from every comment; one batched
        // call covers the whole list, including comments later skipped.
        helper.setCommentCreatorDetails(objComments.toArray(new ObjectiveComment[objComments.size()]));

        List<CommentBean> comments = new ArrayList<CommentBean>();
        for (ObjectiveComment comment : objComments) {
            // Grade events are dropped in both variants, so they never reach the client through
            // these methods.
            if (comment.getEvent().equals(Constants.OBJ_COMMENT_EVENT_GRADE))
                continue;
            if (comment.getObjectiveKeyResultId() != null) {
                continue;
            }
            // Visibility is checked last, after the cheaper event and id filters.
            if (!comment.canView(loggedIn))
                continue;

            CommentBean c = build(comment);
            comments.add(c);
        }

        CommentBaseBean baseBean = new CommentBaseBean();
        // Both patterns are read on each call, so a change to these JIRA properties shows up on
        // the next request.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        baseBean.setDateTimeFormat(dateTimeFormat);
        baseBean.setDateFormat(dateFormat);
        baseBean.setComments(comments);
        return baseBean;
    }

    /**
     * Mirror of getObjectiveComments with the key-result filter inverted: a comment passes only if
     * it has a key result id and an okr type of 1 or 2.
     */
    public CommentBaseBean getKrComments(List<ObjectiveComment> objComments, User loggedIn) {
        helper.setCommentCreatorDetails(objComments.toArray(new ObjectiveComment[objComments.size()]));

        List<CommentBean> comments = new ArrayList<CommentBean>();
        for (ObjectiveComment comment : objComments) {
            if (comment.getEvent().equals(Constants.OBJ_COMMENT_EVENT_GRADE))
                continue;
            if (comment.getObjectiveKeyResultId() == null) {
                continue;
            }
            // Example: a comment with a key result id and okr type 3 is skipped here, and
            // getObjectiveComments skips it too.
            if (!(comment.getOkrType().equals(1) || comment.getOkrType().equals(2))) {
                continue;
            }
            if (!comment.canView(loggedIn))
                continue;

            CommentBean c = build(comment);
            comments.add(c);
        }
        CommentBaseBean baseBean = new CommentBaseBean();
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        baseBean.setDateTimeFormat(dateTimeFormat);
        baseBean.setDateFormat(dateFormat);
        baseBean.setComments(comments);
        return baseBean;
    }

    /**
     * Copies id, message, timestamps and a short creator bean, then sets a localized event label
     * for three known event kinds; any other event leaves eventType unset.
     */
    private CommentBean build(ObjectiveComment comment) {
        CommentBean c = new CommentBean();
        c.setId(comment.getID());
        c.setMessage(comment.getMessage());
        // Creator details come from the earlier setCommentCreatorDetails call; the middle argument
        // is passed as null.
        c.setCreator(userBeanBuilder.buildShort(comment.getCreator(), null, comment.getCreatorDetails()));
        c.setCreated(comment.getCreated());
        c.setModified(comment.getModified());
        if (comment.getEvent().equals(Constants.OBJ_COMMENT_EVENT_DEFAULT)) {
            c.setEventType(i18n.getText("upraise.objective.comment.from.details.page"));
        } else if (comment.getEvent().equals(Constants.OBJ_COMMENT_EVENT_PUNCH_IN)) {
            c.setEventType(i18n.getText("upraise.objective.comment.from.punch.in"));
        } else if (comment.getEvent().equals(Constants.OBJ_COMMENT_EVENT_UPDATE_CONFIDENCE)) {
            c.setEventType(i18n.getText("upraise.objective.comment.from.confidance.status.update"));
        }
        return c;
    }

}
