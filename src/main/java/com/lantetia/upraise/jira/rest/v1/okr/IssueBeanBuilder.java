/*
 * Builds a short IssueBean from an ObjectiveLink whose linked object is a JIRA issue. Id and key
 * are always present, but the fields map is filled only when the link reports JIRA permission. The
 * owner is rendered through UserBeanBuilder. Type and status, with its category, are copied into
 * their own bean classes, and a null value at any level is skipped instead of failing.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

import java.util.HashMap;
import java.util.Map;

public class IssueBeanBuilder {

    private final UserBeanBuilder userBeanBuilder;

    public IssueBeanBuilder(UserBeanBuilder userBeanBuilder) {
        this.userBeanBuilder = userBeanBuilder;
    }

    public IssueBean buildShort(ObjectiveLink link) {
        // Returns null for a missing link or missing linked object, so callers must allow null
        // entries.
        if (link == null || link.getLinkedObject() == null) return null;

        // The cast assumes the linked object is an Issue; any other type throws
        // ClassCastException.
        Issue issue = (Issue) link.getLinkedObject();
        Map<String, Object> fields = new HashMap<String, Object>();
        // Without permission the bean still carries id and key, but its fields map stays empty.
        if (link.isJiraPermission()) {
            fields.put("summary", issue.getSummary());
            // The "assignee" entry is built from the link's owner and its preloaded details, not
            // from the issue's own assignee.
            UserBean owner = userBeanBuilder.buildShort(link.getOwner(), null, link.getOwnerDetails());
            fields.put("assignee", owner);
            IssueType issueType = issue.getIssueType();
            if (issueType != null) {
                // A type without an avatar yields a null avatarId rather than skipping the type
                // bean.
                Long avatarId = issueType.getAvatar() != null ? issueType.getAvatar().getId() : null;
                IssueTypeBean issueTypeBean = new IssueTypeBean(null, issue.getIssueType().getId(), issueType.getDescTranslation(), issueType.getIconUrl(), issueType.getNameTranslation(), issueType.isSubTask(), avatarId);
                fields.put("issuetype", issueTypeBean);
            }
            Status status = issue.getStatus();
            if (status != null)  {
                StatusCategory statusCat = status.getStatusCategory();
                // Stays null when the status has no category, so the status bean is still emitted
                // with a null category.
                StatusCategoryBean statusCategoryBean = null;
                if(statusCat != null)  {
                    statusCategoryBean = new StatusCategoryBean(null, statusCat.getId(), statusCat.getKey(), statusCat.getColorName(), statusCat.getTranslatedName());
                }
                StatusBean statusBean = new StatusBean(null, status.getId(), status.getNameTranslation(), status.getDescTranslation(), status.getIconUrl(), statusCategoryBean);
                fields.put("status", statusBean);
            }
        }

        // self is always null here; getId must be non-null or toString throws.
        return new IssueBean(issue.getId().toString(), null, issue.getKey(), fields);
    }

}
