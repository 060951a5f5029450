/*
 * Fills display data into feedback and feedback-request objects in place. Messages are rewritten
 * through UserService to resolve tagged users, as HTML or plain text. Resource objects are
 * resolved from type and id, and issues get a browse-permission flag for the logged-in user. User
 * details come in two passes: usernames are collected into a set, all are fetched in one
 * findJiraUsers call, and each object then takes its details from the resulting map. Callers using
 * the set and map variants separately must pass the same flags to both passes.
 */
package com.lantetia.upraise.jira.helpers.feedback;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackComment;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Utility to handle feedback data manipulation.
 */
public class FeedbackHelper {
    private final JiraAuthenticationContext jiraAuthContext;
    private final UserService userService;
    private final ObjectiveService objectiveService;
    private final IssueManager issueManager;
    private final PermissionManager permissionManager;

    public FeedbackHelper(final UserService userService, final JiraAuthenticationContext jiraAuthContext, final ObjectiveService objectiveService, final IssueManager issueManager, final PermissionManager permissionManager) {
        this.userService = userService;
        this.jiraAuthContext = jiraAuthContext;
        this.objectiveService = objectiveService;
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Every feedback message is rewritten, and its comments too when setComments is true;
     * convertMsgHtml selects the HTML variant. The list must not be null.
     */
    public void setTaggedFeedbackMessages(final boolean convertMsgHtml, final boolean setComments, final List<Feedback> feedbacks) {
        for (Feedback f: feedbacks) {
            if (convertMsgHtml)
                f.setMessage(userService.decryptTaggedUsersFromMessage(f.getMessage()));
            else
                f.setMessage(userService.decryptTaggedUsersWithoutHtmlFromMessage(f.getMessage()));
            if (setComments) {
                List<FeedbackComment> comments = f.getFeedbackComments();
                if (comments != null) {
                    for (FeedbackComment fc: comments) {
                        if (convertMsgHtml)
                            fc.setMessage(userService.decryptTaggedUsersFromMessage(fc.getMessage()));
                        else fc.setMessage(userService.decryptTaggedUsersWithoutHtmlFromMessage(fc.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Only the nested feedbacks are rewritten; requests whose feedback list is null are skipped.
     */
    public void setTaggedFeedbackRequestMessages(final boolean convertMsgHtml, final boolean setComments, final List<FeedbackRequest> feedbacks) {
        for (FeedbackRequest f: feedbacks) {
            if (f.getFeedbacks() != null) {
                setTaggedFeedbackMessages(convertMsgHtml, setComments, f.getFeedbacks());
            }
        }
    }

    /**
     * The logged-in user comes from ComponentAccessor here, not from the injected context. Only
     * ISSUE resources get a permission flag.
     */
    public void setResourceObject(final List<Feedback> feedbacks) {
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        for (Feedback f: feedbacks) {
            f.setResourceObject(getResourceObject(f.getResourceType(), f.getResourceId()));
            // The cast holds because getResourceObject returns the issue from IssueManager for
            // ISSUE; an unresolved issue leaves the flag unset.
            if ("ISSUE".equals(f.getResourceType()) && f.getResourceObject() != null) {
                f.setJiraPermission(permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, (MutableIssue)f.getResourceObject(), loggedInUser));
            }
        }
    }

    /**
     * Resolves the request's own resource and then that of each nested feedback, with the same
     * issue permission rule.
     */
    public void setRequestResourceObject(final List<FeedbackRequest> feedbacks) {
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        for (FeedbackRequest f: feedbacks) {
            f.setResourceObject(getResourceObject(f.getResourceType(), f.getResourceId()));
            if ("ISSUE".equals(f.getResourceType()) && f.getResourceObject() != null) {
                f.setJiraPermission(permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, (MutableIssue)f.getResourceObject(), loggedInUser));
            }
            List<Feedback> resFeedbacks = f.getFeedbacks();
            if (resFeedbacks != null) {
                for (Feedback rf: resFeedbacks) {
                    rf.setResourceObject(getResourceObject(rf.getResourceType(), rf.getResourceId()));
                    if ("ISSUE".equals(rf.getResourceType()) && rf.getResourceObject() != null) {
                        rf.setJiraPermission(permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, (MutableIssue)rf.getResourceObject(), loggedInUser));
                    }
                }
            }
        }
    }

    /**
     * Adds to the caller's set, so names repeated across feedbacks are collected once.
     */
    public void setUsers(final boolean setSharingUsers, final boolean setCommentCreators, final List<Feedback> feedbacks, final Set<String> users) {
        for (Feedback f: feedbacks) {
            setUsers(setSharingUsers, setCommentCreators, f, users);
        }
    }

    private void setUsers(final boolean setSharingUsers, final boolean setCommentCreators, final Feedback f, final Set<String> users) {
        // The creator and all receivers are always collected, so the receiver list must not be
        // null; sharing users and comment creators depend on the flags.
        users.add(f.getCreator());
        users.addAll(f.getReceivers());
        if (setSharingUsers) {
            List<FeedbackSharing> sharings = f.getFeedbackSharings();
            if (sharings != null) {
                for (FeedbackSharing fs: sharings) {
                    users.add(fs.getUsername());
                }
            }
        }
        if (setCommentCreators) {
            List<FeedbackComment> comments = f.getFeedbackComments();
            if (comments != null) {
                for (FeedbackComment fc: comments) {
                    users.add(fc.getCreator());
                }
            }
        }
    }

    public void setUserDetails(final boolean setSharingUsers, final boolean setCommentCreators, final List<Feedback> feedbacks, final Map<String, UserDetails> userDetails) {
        for (Feedback f: feedbacks) {
            setUserDetails(setSharingUsers, setCommentCreators, f, userDetails);
        }
    }

    private void setUserDetails(final boolean setSharingUsers, final boolean setCommentCreators, final Feedback f, final Map<String, UserDetails> userDetails) {
        f.setCreatorDetails(userDetails.get(f.getCreator()));
        // Only the first receiver's details are set, so the receiver list must hold at least one
        // name.
        f.setReceiverDetails(userDetails.get(f.getReceivers().get(0)));
        List<FeedbackSharing> sharings = f.getFeedbackSharings();
        // Names not collected in the first pass are missing from the map and get null details,
        // which is why the flags must match those used in setUsers.
        if (setSharingUsers && sharings != null) {
            for (FeedbackSharing fs: sharings) {
                fs.setUserDetails(userDetails.get(fs.getUsername()));
            }
        }
        if (setCommentCreators) {
            List<FeedbackComment> comments = f.getFeedbackComments();
            if (comments != null) {
                for (FeedbackComment fc: comments) {
                    fc.setCreatorDetails(userDetails.get(fc.getCreator()));
                }
            }
        }
    }

    /**
     * Needs a logged-in user, since its key is passed to findJiraUsers.
     */
    public void setFeedbackUserDetails(final boolean setSharingUsers, final boolean setCommentCreators, final Feedback f) {
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        final Set<String> users = new HashSet<String>();
        setUsers(setSharingUsers, setCommentCreators, f, users);
        Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), users);
        setUserDetails(setSharingUsers, setCommentCreators, f, userDetails);
    }

    /**
     * The collecting pass must finish before the lookup, so all feedbacks share one findJiraUsers
     * call instead of one per feedback.
     */
    public void setFeedbackUserDetails(final boolean setSharingUsers, final boolean setCommentCreators, final List<Feedback> feedbacks) {
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        final Set<String> users = new HashSet<String>();
        for (Feedback f : feedbacks) {
            setUsers(setSharingUsers, setCommentCreators, f, users);
        }
        Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), users);
        for (Feedback f : feedbacks) {
            setUserDetails(setSharingUsers, setCommentCreators, f, userDetails);
        }
    }

    public void setRequestUsers(final boolean setSharingUsers, final boolean setCommentCreators, final List<FeedbackRequest> feedbackRequests, final Set<String> users) {
        for (FeedbackRequest f: feedbackRequests) {
            setRequestUsers(setSharingUsers, setCommentCreators, f, users);
        }
    }

    /**
     * Collects the request's creator, reviewer and the user the feedback is for, plus the users of
     * every nested feedback.
     */
    private void setRequestUsers(final boolean setSharingUsers, final boolean setCommentCreators, final FeedbackRequest f, final Set<String> users) {
        users.add(f.getCreator());
        users.add(f.getReviewer());
        users.add(f.getFeedbackFor());

        if (f.getFeedbacks() != null) {
            for (Feedback fb : f.getFeedbacks()) {
                setUsers(setSharingUsers, setCommentCreators, fb, users);
            }
        }
    }

    public void setRequestUserDetails(final boolean setSharingUsers, final boolean setCommentCreators, final List<FeedbackRequest> feedbackRequests, final Map<String, UserDetails> userDetails) {
        for (FeedbackRequest f: feedbackRequests) {
            setRequestUserDetails(setSharingUsers, setCommentCreators, f, userDetails);
        }
    }

    /**
     * Mirrors setRequestUsers: the request's three users and then each nested feedback take their
     * details from the shared map.
     */
    private void setRequestUserDetails(final boolean setSharingUsers, final boolean setCommentCreators, final FeedbackRequest f, final Map<String, UserDetails> userDetails) {
        f.setCreatorDetails(userDetails.get(f.getCreator()));
        f.setReviewerDetails(userDetails.get(f.getReviewer()));
        f.setFeedbackForDetails(userDetails.get(f.getFeedbackFor()));

        if (f.getFeedbacks() != null) {
            for (Feedback fb : f.getFeedbacks()) {
                setUserDetails(setSharingUsers, setCommentCreators, fb, userDetails);
            }
        }
    }

    /**
     * The same collect, look up and assign sequence as for plain feedback, applied to requests and
     * their nested feedbacks.
     */
    public void setFeedbackRequestUserDetails(final boolean setSharingUsers, final boolean setCommentCreators, final List<FeedbackRequest> feedbackRequests) {
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        final Set<String> users = new HashSet<String>();
        setRequestUsers(setSharingUsers, setCommentCreators, feedbackRequests, users);
        final Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), users);
        setRequestUserDetails(setSharingUsers, setCommentCreators, feedbackRequests, userDetails);
    }

    /**
     * Returns null for a blank id or an unknown type. An ISSUE id is passed to IssueManager as is.
     * Objective and key-result ids are parsed with NumberUtils.toLong, so "12" becomes 12 and a
     * non-numeric "abc" becomes 0 before the service call.
     */
    public Object getResourceObject(final String resourceType, final String resourceId) {
        Object obj = null;
        if (StringUtils.isNotBlank(resourceId)) {
            if ("ISSUE".equals(resourceType)) {
                obj = issueManager.getIssueObject(resourceId);
            } else if ("OBJECTIVE".equals(resourceType)) {
                obj = objectiveService.retrieveObjectiveWithoutLinks(NumberUtils.toLong(resourceId));
            } else if ("KEY_RESULT".equals(resourceType)) {
                obj = objectiveService.retrieveObjectiveKeyResult(NumberUtils.toLong(resourceId));
            }
        }
        return obj;
    }
}
