/*
 * Attaches display-ready user details to objectives, key results, links, grades, sharings,
 * comments and history entries, as seen by the logged-in user. The user-lookup methods share one
 * two-pass pattern. The first pass gathers every referenced user key into a set. A single
 * findJiraUsers call then resolves the whole set on behalf of the logged-in user. The second pass
 * walks the same objects again and copies entries from the returned map. History groups also load
 * their linked Jira issues with a browse-permission flag and rewrite owner and sharing values into
 * display names, while the message methods pass text through the user service's tagged-user
 * decoding in HTML or plain form.
 */
package com.lantetia.upraise.jira.helpers.okr;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveHistoryGroup;
import com.lantetia.upraise.models.objectives.ObjectiveHistoryItem;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Stateless apart from the injected services, so one instance can serve any number of calls; every
 * method mutates the objects passed in and returns nothing.
 */
public class ObjectiveHelper {

    /**
     * Supplies the logged-in user whose key is passed to every batch lookup; a call with nobody
     * logged in fails on getKey with a NullPointerException.
     */
    private final JiraAuthenticationContext jiraAuthContext;
    private final UserService userService;
    private final IssueManager issueManager;
    private final PermissionManager permissionManager;

    public ObjectiveHelper(UserService userService,
                           JiraAuthenticationContext jiraAuthContext,
                           IssueManager issueManager,
                           PermissionManager permissionManager) {
        this.userService = userService;
        this.jiraAuthContext = jiraAuthContext;
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Shortcut that passes setChildCreator as false, so key results get only owner details and
     * issue links only assignee details, never creator or modifier details.
     */
    public void setOwnerDetails(boolean setLinkOwners, Objective ... objectives) {
        setOwnerDetails(false, setLinkOwners, objectives);
    }

    /**
     * Both passes must visit exactly the same objects under the same flags: any key read in the
     * second pass but not gathered in the first is absent from the map, and Map.get then sets null
     * details.
     */
    public void setOwnerDetails(boolean setChildCreator, boolean setLinkOwners, Objective ... objectives) {
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();

        // A set, so an owner shared by many objectives, key results or links is requested only
        // once in the batch lookup.
        Set<String> newUsers = new HashSet<String>();
        for(Objective o : objectives) {
            newUsers.add(o.getOwner());
            newUsers.add(o.getCreator());
            newUsers.add(o.getModifiedBy());
            if (setLinkOwners) {
                // Null child collections are treated as empty, so objectives loaded without their
                // key results or links are simply skipped here.
                for (ObjectiveKeyResult okr : emptyIfNull(o.getObjectiveKeyResults())) {
                    newUsers.add(okr.getOwner());
                    if (setChildCreator) {
                        newUsers.add(okr.getCreator());
                        newUsers.add(okr.getModifiedBy());
                    }
                }
                for (ObjectiveLink link : emptyIfNull(o.getObjectiveIssueLinks())) {
                    // Issue-link targets are expected to be Jira issues; the cast throws
                    // ClassCastException for any other linked object.
                    MutableIssue issue = (MutableIssue)link.getLinkedObject();
                    if (setChildCreator) {
                        newUsers.add(link.getCreator());
                        newUsers.add(link.getModifiedBy());
                    }
                    // Only a real assignee id is gathered; unassigned or missing issues get the
                    // placeholder avatar in the second pass instead.
                    if(issue != null ) {
                        if(issue.getAssigneeId() != null) {
                            newUsers.add(issue.getAssigneeId());
                        }
                    }
                }
                // For parent alignments the other objective sits on the source side of the link,
                // whereas child alignments keep it on the linked side.
                for (ObjectiveLink link : emptyIfNull(o.getParentObjectiveAlignments())) {
                    Objective linkedObj = (Objective)link.getSourceObject();
                    if (linkedObj != null)
                        newUsers.add(linkedObj.getOwner());
                }

                for (ObjectiveLink link : emptyIfNull(o.getChildObjectiveAlignments())) {
                    Objective linkedObj = (Objective)link.getLinkedObject();
                    if (linkedObj != null)
                        newUsers.add(linkedObj.getOwner());
                }
            }
        }

        // Placeholder details used for issue links that have no issue or no assignee.
        UserDetails unassigned = userService.getUnassignedUserAvatar(loggedInUser);
        // One batch lookup for all gathered keys, made in the logged-in user's context.
        Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), newUsers);
        for (Objective obj : objectives) {
            obj.setOwnerDetails(userDetails.get(obj.getOwner()));
            obj.setCreatorDetails(userDetails.get(obj.getCreator()));
            obj.setModifierDetails(userDetails.get(obj.getModifiedBy()));
            if (setLinkOwners) {
                for (ObjectiveKeyResult okr : emptyIfNull(obj.getObjectiveKeyResults())) {
                    okr.setOwnerDetails(userDetails.get(okr.getOwner()));
                    if (setChildCreator) {
                        okr.setCreatorDetails(userDetails.get(okr.getCreator()));
                        okr.setModifierDetails(userDetails.get(okr.getModifiedBy()));
                    }
                }
                for (ObjectiveLink link : emptyIfNull(obj.getObjectiveIssueLinks())) {
                    MutableIssue issue = (MutableIssue)link.getLinkedObject();
                    if (setChildCreator) {
                        link.setCreatorDetails(userDetails.get(link.getCreator()));
                        link.setModifierDetails(userDetails.get(link.getModifiedBy()));
                    }
                    // Mirrors the gathering rule: an issue with an assignee uses that user's
                    // details, anything else falls back to the unassigned placeholder, so every
                    // issue link ends up with non-null owner details as long as the placeholder
                    // itself is non-null.
                    if(issue != null && issue.getAssigneeId() != null) {
                        link.setOwnerDetails(userDetails.get(issue.getAssigneeId()));
                    } else{
                        link.setOwnerDetails(unassigned);
                    }
                }
                for (ObjectiveLink link : emptyIfNull(obj.getParentObjectiveAlignments())) {
                    Objective linkedObj = (Objective)link.getSourceObject();
                    if (linkedObj != null) {
                        // Sets details on the aligned objective object itself, so the same
                        // instance reached through another link shares the result.
                        linkedObj.setOwnerDetails(userDetails.get(linkedObj.getOwner()));
                    }
                }

                for (ObjectiveLink link : emptyIfNull(obj.getChildObjectiveAlignments())) {
                    Objective linkedObj = (Objective)link.getLinkedObject();
                    if (linkedObj != null) {
                        linkedObj.setOwnerDetails(userDetails.get(linkedObj.getOwner()));
                    }
                }
            }
        }
        // Drops the local references once both passes are done.
        newUsers = null;
        userDetails = null;
    }
    /**
     * Resolves the creator of every grade on the given objectives in one lookup; objectives
     * without grades contribute nothing.
     */
    public void setGradersDetails(Objective ... objectives) {
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();

        Set<String> newUsers = new HashSet<String>();
        for(Objective o : objectives) {
                for (ObjectiveGrade grade : emptyIfNull(o.getObjectiveGrades())) {
                    newUsers.add(grade.getCreator());
                }
        }
        Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), newUsers);
        for (Objective o : objectives) {
            for (ObjectiveGrade grade : emptyIfNull(o.getObjectiveGrades())) {
                grade.setCreatorDetails(userDetails.get(grade.getCreator()));
            }
        }
        newUsers = null;
        userDetails = null;
    }

    /**
     * Resolves the user named on each sharing entry; the username doubles as the lookup key.
     */
    public void setSharingDetails(ObjectiveSharing ... sharings) {
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();

        Set<String> newUsers = new HashSet<String>();
        for (ObjectiveSharing os : sharings) {
            newUsers.add(os.getUsername());
        }

        Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), newUsers);

        for (ObjectiveSharing os : sharings) {
            os.setUserDetails(userDetails.get(os.getUsername()));
        }
        newUsers = null;
        userDetails = null;
    }

    /**
     * Resolves key result owners in one batch and then also fills in each key result's parent
     * objective.
     */
    public void setKrOwnerDetails(ObjectiveKeyResult ... okrs) {
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();

        Set<String> newUsers = new HashSet<String>();
        for(ObjectiveKeyResult kr : okrs) {
            newUsers.add(kr.getOwner());
        }
        Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), newUsers);

        for(ObjectiveKeyResult kr : okrs) {
            kr.setOwnerDetails(userDetails.get(kr.getOwner()));
            // Resolves the parent objective's owner, creator and modifier without link owners,
            // through a separate lookup for each key result; three key results of the same
            // objective trigger three extra lookups for that objective.
            setOwnerDetails(false, kr.getObjective());
        }
        newUsers = null;
        userDetails = null;
    }

    /**
     * Returns an immutable empty list for null, so callers can loop without a null check but must
     * not add to the result.
     */
    protected static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        return iterable == null ? Collections.<T>emptyList() : iterable;
    }

    /**
     * Resolves creator details for the given comments in one lookup; duplicate creators are
     * requested once.
     */
    public void setCommentCreatorDetails(ObjectiveComment... comments){
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();

        Set<String> newUsers = new HashSet<String>();
        for (ObjectiveComment comment : comments) {
            newUsers.add(comment.getCreator());
        }
        Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), newUsers);

        for (ObjectiveComment comment : comments) {
            comment.setCreatorDetails(userDetails.get(comment.getCreator()));
        }
        newUsers = null;
        userDetails = null;
    }

    /**
     * Two passes over the history groups: the first gathers user keys and, for issue-link groups,
     * loads each linked issue; the second attaches creator details and rewrites owner and sharing
     * values into display names. A null list still triggers one lookup with an empty set.
     */
    public void setHistoryGroupUserDetails(List<ObjectiveHistoryGroup> historyGroupsList) {
        ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        // The permission checks use the user read from the static ComponentAccessor context, while
        // the batch lookup uses the injected context.
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        Set<String> users = new HashSet<String>();
        if(null != historyGroupsList) {
            for (ObjectiveHistoryGroup ohg : historyGroupsList) {
                users.add(ohg.getCreator());
                // The group type must be non-null here, since equals is called on it.
                if(ohg.getType().equals(Constants.HISTORY_TYPE_OBJ_ISSUE_LINK)){
                    for(ObjectiveHistoryItem item : ohg.getObjectiveHistoryItems()){
                        Long issueId = null;
                        // A group-level link takes precedence; otherwise the issue id is read from
                        // the item's new value, but only for link-added or link-deleted fields,
                        // and those items must have a non-null field name.
                        if(ohg.getObjectiveLink() != null){
                            issueId = ohg.getObjectiveLink().getLinkedId();
                        } else if(item.getField().equals("objectiveIssueLink") || item.getField().equals("objectiveIssueLinkDeleted")){
                            // NumberUtils.toLong yields 0 for a blank or non-numeric value, so
                            // issueId is then non-null and the issue lookup is still attempted
                            // with id 0.
                            issueId = NumberUtils.toLong(item.getNewString());
                        }
                        if(null != issueId) {
                            MutableIssue issue = issueManager.getIssueObject(issueId);
                            item.setLinkedObject(issue);
                            if(issue != null) {
                                // The permission flag is set only when the issue was found; a
                                // missing issue leaves the item's flag untouched while its linked
                                // object becomes null.
                                item.setJiraPermission(permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, currentUser));
                            }
                        }
                    }
                } else if(ohg.getType().equals(Constants.HISTORY_TYPE_KR_ISSUE_LINK)){
                    // Same issue resolution as the objective branch, keyed on the key-result link
                    // field names instead.
                    for(ObjectiveHistoryItem item : ohg.getObjectiveHistoryItems()){
                        Long issueId = null;
                        if(ohg.getObjectiveLink()!= null){
                            issueId = ohg.getObjectiveLink().getLinkedId();
                        } else if(item.getField().equals("krIssueLink") || item.getField().equals("krIssueLinkDeleted")){
                            issueId = NumberUtils.toLong(item.getNewString());
                        }
                        if(null != issueId){
                            MutableIssue issue = issueManager.getIssueObject(issueId);
                            item.setLinkedObject(issue);
                            if(issue != null) {
                                item.setJiraPermission(permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, currentUser));
                            }
                        }
                    }
                } else {
                    // For every other group type, both the old and the new owner keys, plus the
                    // users listed in sharing changes, are gathered for the lookup.
                    for (ObjectiveHistoryItem item : ohg.getObjectiveHistoryItems()) {
                        if ("owner".equals(item.getField())) {
                            users.add(item.getNewString());
                            users.add(item.getOldString());
                        } else if ("objectiveSharings".equals(item.getField())) {
                            // Sharing values are comma-separated user keys, with "All" and "None"
                            // as markers that name no user and are skipped; for example "u1,u2"
                            // adds u1 and u2 to the set.
                            if (StringUtils.isNotBlank(item.getOldString()) && !item.getOldString().equals("All") && !item.getOldString().equals("None")) {
                                if (StringUtils.isNotBlank(item.getOldString())) {
                                    String[] sharings = item.getOldString().split(",");
                                    List<String> oldList = Arrays.asList(sharings);
                                    users.addAll(oldList);
                                }
                            }
                            if (StringUtils.isNotBlank(item.getNewString()) && !item.getNewString().equals("None") && !item.getNewString().equals("All")) {
                                if (StringUtils.isNotBlank(item.getNewString())) {
                                    String[] sharings = item.getNewString().split(",");
                                    List<String> newList = Arrays.asList(sharings);
                                    users.addAll(newList);
                                }
                            }
                        }
                    }
                }
            }
        }
        // One lookup covers group creators, owners and sharing users from every group.
        Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), users);

        if(null != historyGroupsList) {
            for (ObjectiveHistoryGroup ohg : historyGroupsList) {
                // Creator details are set for every group regardless of type; a creator missing
                // from the map gives null.
                ohg.setUserDetails(userDetails.get(ohg.getCreator()));
                for (ObjectiveHistoryItem item : ohg.getObjectiveHistoryItems()) {
                    if ("owner".equals(item.getField())) {
                        // An owner value is replaced with the display name only when its key
                        // resolved; an unresolved key stays as the raw key.
                        UserDetails oldDetails = userDetails.get(item.getOldString());
                        if (null != oldDetails) {
                            item.setOldString(oldDetails.getDisplayName());
                        }

                        UserDetails newDetails = userDetails.get(item.getNewString());
                        if (null != newDetails) {
                            item.setNewString(newDetails.getDisplayName());
                        }
                    }else if ("objectiveSharings".equals(item.getField())) {
                        // Markers "All" and "None" and blank values are left as they are; any
                        // other value is rebuilt from display names.
                        String[] sharingArr;
                        if (StringUtils.isNotBlank(item.getOldString()) && !item.getOldString().equals("All") && !item.getOldString().equals("None")) {
                            sharingArr = item.getOldString().split(",");
                            StringBuilder uiString = new StringBuilder();
                            if (sharingArr != null && sharingArr.length > 0) {
                                // Unresolved keys add nothing, but the separator is still written:
                                // with "u1,u2" where only u1 resolves to "Name1", the result is
                                // "Name1,".
                                for (int i = 0; i < sharingArr.length; i++) {
                                    UserDetails d = userDetails.get(sharingArr[i]);
                                    if (d != null) {
                                        uiString.append(d.getDisplayName());
                                    }
                                    if (i < sharingArr.length - 1) {
                                        uiString.append(",");
                                    }
                                }
                            }
                            item.setOldString(uiString.toString());
                        }
                        if (StringUtils.isNotBlank(item.getNewString()) && !item.getNewString().equals("All") && !item.getNewString().equals("None")) {
                            sharingArr = item.getNewString().split(",");
                            StringBuilder uiString = new StringBuilder();
                            if (sharingArr != null && sharingArr.length > 0) {
                                for (int i = 0; i < sharingArr.length; i++) {
                                    UserDetails d = userDetails.get(sharingArr[i]);
                                    if (d != null) {
                                        uiString.append(d.getDisplayName());
                                    }
                                    if (i < sharingArr.length - 1) {
                                        uiString.append(",");
                                    }
                                }
                            }
                            // The new value is rebuilt the same way, replacing the stored keys
                            // with display names in the same order.
                            item.setNewString(uiString.toString());
                        }
                    }
                }
            }
        }
        users = null;
        userDetails = null;
    }

    /**
     * Decodes tagged users in the objective message and, when setChildMessages is set, in key
     * result messages and linked issue descriptions; isHtml chooses between the HTML and the
     * plain-text decoder for all of them.
     */
    public void setTaggedUsersMessage(boolean setChildMessages,boolean isHtml, Objective... objectives) {

        for (Objective obj : objectives) {
            if(isHtml) {
                obj.setMessage(userService.decryptTaggedUsersFromMessage(obj.getMessage()));
            } else{
                obj.setMessage(userService.decryptTaggedUsersWithoutHtmlFromMessage(obj.getMessage()));
            }

            if(setChildMessages) {
                //set tagged users for KR messages
                if(obj.getObjectiveKeyResults() != null) {
                    for (ObjectiveKeyResult kr : obj.getObjectiveKeyResults()) {
                        if(isHtml) {
                            kr.setMessage(userService.decryptTaggedUsersFromMessage(kr.getMessage()));
                        } else{
                            kr.setMessage(userService.decryptTaggedUsersWithoutHtmlFromMessage(kr.getMessage()));
                        }
                    }
                }
                if(obj.getObjectiveIssueLinks() != null) {
                    for(ObjectiveLink link : obj.getObjectiveIssueLinks()){
                        // Only links of the objective-to-issue type with a loaded target are
                        // touched; the link type must be non-null, since intValue is called on it.
                        if(link.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_ISSUE && link.getLinkedObject() != null) {
                            MutableIssue issue = (MutableIssue)link.getLinkedObject();
                            //set tagged users for objective link descriptions
                            if (issue != null) {
                                if(isHtml) {
                                    // Changes the description on the issue object held by the
                                    // link; nothing here stores the issue.
                                    issue.setDescription(userService.decryptTaggedUsersFromMessage(issue.getDescription()));
                                } else{
                                    issue.setDescription(userService.decryptTaggedUsersWithoutHtmlFromMessage(issue.getDescription()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers the comments shown in list views: the objective's latest comment, each key result's
     * latest comment and all of the objective's comments. The list is not deduplicated, so a
     * comment reachable twice is processed twice.
     */
    public void setListViewCommentDetails(boolean isHtml, Objective ... objectives) {

        List<ObjectiveComment> comments = new ArrayList<ObjectiveComment>();

        for(Objective obj : objectives) {
            if (obj.getLatestComment() != null) {
                comments.add(obj.getLatestComment());
            }
            if(obj.getObjectiveKeyResults() != null) {
                for (ObjectiveKeyResult kr : obj.getObjectiveKeyResults()) {
                    if (kr.getLatestComment() != null) {
                        comments.add(kr.getLatestComment());
                    }
                }
            }
            if (obj.getObjectiveComments() != null) {
                comments.addAll(obj.getObjectiveComments());
            }
        }
        // Creator details are resolved first and the messages are then decoded; both calls receive
        // arrays holding the same comment objects.
        setCommentCreatorDetails(comments.toArray(new ObjectiveComment[comments.size()]));
        setTaggedUsersComment(isHtml,comments.toArray(new ObjectiveComment[comments.size()]));
    }

    /**
     * Replaces each comment message with its tagged-user decoded form, using the HTML or the
     * plain-text decoder according to isHtml.
     */
    public void setTaggedUsersComment(boolean isHtml,ObjectiveComment... comments) {

        for (ObjectiveComment obj : comments) {
            if(isHtml) {
                obj.setMessage(userService.decryptTaggedUsersFromMessage(obj.getMessage()));
            } else{
                obj.setMessage(userService.decryptTaggedUsersWithoutHtmlFromMessage(obj.getMessage()));
            }
        }
    }

}
