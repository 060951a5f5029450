/*
 * Converts the persistence mapping entities read by the DAO layer (the activeobjects packages)
 * into the plain model objects the rest of the code works with. Each entity has one static
 * single-item transform and usually a collection variant that maps a list element by element, in
 * order, with Commons Collections and an anonymous Transformer. Transforms call one another to
 * build nested models, and boolean flags decide how deep each graph goes. Children that point back
 * to a parent are either handed the parent model or build a shallow parent with the recursive
 * flags off, so chains such as feedback→comment→feedback stop after one level. Several collection
 * transforms also drop deleted items or sort the result.
 */
package com.lantetia.upraise.dao;

import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.activitystream.activeobjects.ActivityLogMapping;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackComment;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.cf.FeedbackTeamSharing;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackCommentMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackRequestMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackSharingMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackTagMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackTeamSharingMapping;
import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.models.common.CommentSharing;
import com.lantetia.upraise.models.common.EmailNotification;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.SFSharing;
import com.lantetia.upraise.models.common.SFTeamSharing;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.common.activeobjects.AttachmentMapping;
import com.lantetia.upraise.models.common.activeobjects.CommentSharingMapping;
import com.lantetia.upraise.models.common.activeobjects.EmailNotificationsMapping;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.common.activeobjects.SFSharingMapping;
import com.lantetia.upraise.models.common.activeobjects.SFTeamSharingMapping;
import com.lantetia.upraise.models.common.activeobjects.StoredFilterMapping;
import com.lantetia.upraise.models.common.activeobjects.UnitMapping;
import com.lantetia.upraise.models.common.activeobjects.UpraiseJobMapping;
import com.lantetia.upraise.models.common.activeobjects.WatcherMapping;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormTemplate;
import com.lantetia.upraise.models.form.GroupScore;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseAnswer;
import com.lantetia.upraise.models.form.ResponseScore;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.models.form.SectionScore;
import com.lantetia.upraise.models.form.activeobjects.DistributionMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionReminderMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionUserMapping;
import com.lantetia.upraise.models.form.activeobjects.FieldMapping;
import com.lantetia.upraise.models.form.activeobjects.FormMapping;
import com.lantetia.upraise.models.form.activeobjects.FormTemplateMapping;
import com.lantetia.upraise.models.form.activeobjects.GroupScoreMapping;
import com.lantetia.upraise.models.form.activeobjects.ImportedObjectivesMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseAnswerMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseScoreMapping;
import com.lantetia.upraise.models.form.activeobjects.ResponseShareMapping;
import com.lantetia.upraise.models.form.activeobjects.SectionScoreMapping;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveHistoryGroup;
import com.lantetia.upraise.models.objectives.ObjectiveHistoryItem;
import com.lantetia.upraise.models.objectives.ObjectiveKRProgressConfig;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.objectives.ObjectiveTeamSharing;
import com.lantetia.upraise.models.objectives.activeobjects.ConfidenceStatusMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCommentMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCycleMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveGradeMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryGroupMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryItemMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKRProgressConfigMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLinkMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveSharingMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveTeamSharingMapping;
import com.lantetia.upraise.models.permission.PermissionModules;
import com.lantetia.upraise.models.permission.PermissionOption;
import com.lantetia.upraise.models.permission.Permissions;
import com.lantetia.upraise.models.permission.activeobjects.PermissionModulesMapping;
import com.lantetia.upraise.models.permission.activeobjects.PermissionOptionMapping;
import com.lantetia.upraise.models.permission.activeobjects.PermissionsMapping;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.models.user.activeobjects.DesignationMapping;
import com.lantetia.upraise.models.user.activeobjects.RoleMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleMapping;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.models.workflow.WorkflowEntry;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowEntryMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

/**
 *
 * Transformation Utility class mainly to be used in DAO layer to map active objects to model objects.
 */
public class TransformationUtils {

    /**
     * Builds a Feedback with its request, tag, sharings, team sharings and labels, and adds
     * comments only when transformComments is true. Each comment transform calls back into this
     * method with false, so a feedback→comment→feedback chain ends after one level instead of
     * recursing. The receiver and creator usernames are read with no null check, so the mapping is
     * expected to have both linked. A null mapping returns null before anything else is read.
     */
    public static Feedback transformFeedback(FeedbackMapping fm, boolean transformComments) {
        if (fm == null)
            return null;

        // converting FeedbackRequest
        FeedbackRequestMapping frm = fm.getFeedbackRequest();
        // transformFeedbackRequest returns null for a null mapping, so a feedback that was not
        // requested simply carries a null request.
        FeedbackRequest fr = TransformationUtils.transformFeedbackRequest(frm);

        //single receiver is used for feedback but it is passed on as a receiver list
        List<String> recList = new ArrayList<>();
        // The mapping stores one receiver but the model takes a list, so this list always holds
        // exactly one username, the receiver's.
        recList.add(fm.getFeedbackReceiver().getUsername());

        // The tag goes through transformFeedbackTag, which yields null when no tag is linked, so
        // an untagged feedback still builds; sharedWith and the resource fields are copied
        // unchanged.
        Feedback feedback = new Feedback(
                Long.valueOf(fm.getID()),
                fm.getMessage(),
                TransformationUtils.transformFeedbackTag(fm.getFeedbackTag()),
                fm.getFeedbackCreator().getUsername(),
                // adding single receiver as list
                recList,
                fm.getResourceId(),
                fm.getResourceType(),
                fm.getSharedWith(),
                fm.getCreated(),
                fm.getModified(),
                // ading feedback request
                fr
        );
        
        // When transformComments is false the comment list is never set here, so callers see
        // whatever the Feedback constructor left in place rather than an empty list.
        if(transformComments) {
            // adding feedback comments
            List<FeedbackComment> comments = transformFeedbackCommentCollection
            (Lists.newArrayList(fm.getFeedbackComments()));
            feedback.setFeedbackComments(comments);
        }

        // adding feedback sharings
        List<FeedbackSharing> sharings = transformFeedbackSharingCollection(Lists.newArrayList(fm.getFeedbackSharings()), feedback);
        // Each sharing receives this same Feedback instance as its parent, so the back-references
        // point at the object being returned rather than at a separate copy.
        feedback.setFeedbackSharings(sharings);

        // adding feedback team sharings
        List<FeedbackTeamSharing> teamsharings = transformFeedbackTeamSharingCollection(Lists.newArrayList(fm.getFeedbackTeamSharings()), feedback);
        // Team sharings carry lighter teams, where the lead and the parent are kept only as IDs,
        // so building a feedback never walks into team hierarchies.
        feedback.setFeedbackTeamSharings(teamsharings);

        // adding labels
        List<Label> objectiveLabels = transformLabelCollection(Lists.newArrayList(fm.getLabels()));
        feedback.setLabels(objectiveLabels);

        // The original message is set from the same stored text as the message, so both fields are
        // equal when the model leaves this method.
        feedback.setOriginalMessage(fm.getMessage());
        return feedback;
    }

    /**
     * Default form used by the collection transform: comments are included.
     */
    public static Feedback transformFeedback(FeedbackMapping fm) {
        return TransformationUtils.transformFeedback(fm, true);
    }

    /**
     * Copies the activity fields positionally into ActivityLog; a null mapping yields null.
     */
    public static ActivityLog transformActivityLog(ActivityLogMapping acm) {
        if (acm == null)
            return null;

        ActivityLog activityLog = new ActivityLog(
                Long.valueOf(acm.getID()),
                acm.getCreator(),
                acm.getCreated(),
                acm.getMessage(),
                acm.getCategory(),
                acm.getObjectId(),
                acm.getObjectType(),
                acm.getObjectParentId(),
                acm.getObjectParent(),
                acm.getActivity()

        );

        // The title is applied only when present, so a mapping without a title keeps whatever
        // value the ActivityLog constructor set.
        if(acm.getTitle() != null) {
            activityLog.setTitle(acm.getTitle());
        };

        return activityLog;
    }

    /**
     * Builds a new list in input order; a null element becomes a null entry, because
     * transformActivityLog returns null for a null mapping.
     */
    public static List<ActivityLog> transformActivityLogCollection(List <ActivityLogMapping> acml) {

        return (List<ActivityLog>) CollectionUtils.collect(acml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ActivityLogMapping acm = (ActivityLogMapping)input;
                return TransformationUtils.transformActivityLog(acm);
            }
        });
    }

    /**
     * Each feedback goes through the default single transform, so every element of the result
     * carries its comments as well as its sharings and labels.
     */
    public static List<Feedback> transformFeedbackCollection(List<FeedbackMapping> fml) {

        return (List<Feedback>) CollectionUtils.collect(fml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final FeedbackMapping fm = (FeedbackMapping)input;
                return TransformationUtils.transformFeedback(fm);
            }
        });
    }

    /**
     * The parent feedback is transformed with comments turned off, which is what stops the mutual
     * recursion with transformFeedback. That parent is therefore a separate Feedback instance from
     * any feedback whose comment list holds this comment.
     */
    public static FeedbackComment transformFeedbackComment(FeedbackCommentMapping fcm) {
        if (fcm == null)
            return null;

        // For system events the creator is replaced by the literal "System" rather than the stored
        // creator, so callers cannot recover the stored creator from this model.
        FeedbackComment fc = new FeedbackComment(
                Long.valueOf(fcm.getID()),
                transformFeedback(fcm.getFeedback(), false),
                fcm.getMessage(),
                fcm.getIsSystemEvent() ? "System" : fcm.getCreator(),
                fcm.getCreated(),
                fcm.getModified()
        );
        // The original message is set from the same text as the message passed to the constructor.
        fc.setOrignalMessage(fcm.getMessage());
        return fc;
    }

    public static List<FeedbackComment> transformFeedbackCommentCollection(List<FeedbackCommentMapping> fcml) {

        return (List<FeedbackComment>) CollectionUtils.collect(fcml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final FeedbackCommentMapping fcm = (FeedbackCommentMapping)input;
                return TransformationUtils.transformFeedbackComment(fcm);
            }
        });
    }

    /**
     * Copies text, description, sequence and colour code into a FeedbackTag; a null mapping yields
     * null.
     */
    public static FeedbackTag transformFeedbackTag(FeedbackTagMapping fcm) {
        if (fcm == null)
            return null;

        FeedbackTag tag = new FeedbackTag(
                Long.valueOf(fcm.getID()),
                fcm.getText(),
                fcm.getDescription(),
                fcm.getSequence(),
                fcm.getColorCode()
        );
        // The enabled flag is not a constructor argument, so it is applied after construction.
        tag.setIsEnabled(fcm.isEnabled());
        return tag;
    }

    public static List<FeedbackTag> transformFeedbackTagCollection(List<FeedbackTagMapping> fcml) {

        return (List<FeedbackTag>) CollectionUtils.collect(fcml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final FeedbackTagMapping fcm = (FeedbackTagMapping)input;
                return TransformationUtils.transformFeedbackTag(fcm);
            }
        });
    }

    /**
     * The parent feedback is passed in rather than rebuilt, so all sharings of one feedback share
     * that instance; the linked user must be present because its username is read directly.
     */
    public static FeedbackSharing transformFeedbackSharing(FeedbackSharingMapping fsm, Feedback feedback) {
        if (fsm == null)
            return null;

        return new FeedbackSharing(
                Long.valueOf(fsm.getID()),
                feedback,
                fsm.getUser().getUsername()
        );
    }

    /**
     * The feedback parameter is final so the anonymous Transformer can capture it; every sharing
     * in the list gets that same parent.
     */
    public static List<FeedbackSharing> transformFeedbackSharingCollection(List<FeedbackSharingMapping> fsml,
                                                                           final Feedback feedback) {
        return (List<FeedbackSharing>) CollectionUtils.collect(fsml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final FeedbackSharingMapping fsm = (FeedbackSharingMapping)input;
                return TransformationUtils.transformFeedbackSharing(fsm, feedback);
            }
        });
    }

    /**
     * The team is built with transformLighterTeam, so a sharing without a linked team gets a null
     * team rather than failing.
     */
    public static FeedbackTeamSharing transformFeedbackTeamSharing(FeedbackTeamSharingMapping ftsm, Feedback feedback) {
        if (ftsm == null)
            return null;

        return new FeedbackTeamSharing(
                Long.valueOf(ftsm.getID()),
                feedback,
                transformLighterTeam(ftsm.getTeam())
        );
    }

    public static List<FeedbackTeamSharing> transformFeedbackTeamSharingCollection(List<FeedbackTeamSharingMapping> ftsml,
                                                                                   final Feedback feedback) {
        return (List<FeedbackTeamSharing>) CollectionUtils.collect(ftsml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final FeedbackTeamSharingMapping ftsm = (FeedbackTeamSharingMapping)input;
                return TransformationUtils.transformFeedbackTeamSharing(ftsm, feedback);
            }
        });
    }

    /**
     * The ninth constructor argument is always null here. The reviewer and the user the feedback
     * is for are read as usernames without a null check, so both links must be present.
     */
    public static FeedbackRequest transformFeedbackRequest(FeedbackRequestMapping frm) {
        if (frm == null)
            return null;

        return new FeedbackRequest(
                Long.valueOf(frm.getID()),
                frm.getMessage(),
                frm.getCreator(),
                frm.getReviewerUser().getUsername(),
                frm.getResourceId(),
                frm.getResourceType(),
                frm.getCreated(),
                frm.getModified(),
                null,
                frm.getFeedbackForUser().getUsername()
        );
    }

    /**
     * Maps each request in order; a null element yields a null entry.
     */
    public static List<FeedbackRequest> transformFeedbackRequestCollection(List<FeedbackRequestMapping> frml) {

        return (List<FeedbackRequest>) CollectionUtils.collect(frml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final FeedbackRequestMapping frm = (FeedbackRequestMapping)input;
                return TransformationUtils.transformFeedbackRequest(frm);
            }
        });
    }

    /**
     * The user count is the length of the designation's users array, so three linked users give a
     * count of 3 and an empty array gives 0.
     */
    public static Designation transformDesignation(DesignationMapping dm) {
        if (dm == null)
            return null;

        Designation designation = new Designation(
                Long.valueOf(dm.getID()),
                dm.getName(),
                dm.getUsers().length
        );

        // The external ID is not a constructor argument, so it is set afterwards.
        designation.setExternalId(dm.getExternalId());
        return designation;
    }

    public static List<Designation> transformDesignationCollection(List<DesignationMapping> dml) {

        return (List<Designation>) CollectionUtils.collect(dml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final DesignationMapping dm = (DesignationMapping)input;
                return TransformationUtils.transformDesignation(dm);
            }
        });
    }

    /**
     * Each user is transformed in full (manager one level up, designation, teams and roles) but
     * with setPermissions false, so roles carry empty permission lists.
     */
    public static List<User> transformUserCollection(List<UserMapping> userml) {

        return (List<User>) CollectionUtils.collect(userml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final UserMapping um = (UserMapping)input;
                return TransformationUtils.transformUser(um, false);
            }
        });
    }

    /**
     * Lighter user list: each user carries its manager as an entity one level deep, with no
     * designation or teams.
     */
    public static List<User> transformUserEntityCollection(List<UserMapping> userml) {

        return (List<User>) CollectionUtils.collect(userml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final UserMapping um = (UserMapping)input;
                return TransformationUtils.transformUserAndManagerEntity(um);
            }
        });
    }

    /**
     * Builds the user as an entity and attaches its manager as an entity. The manager comes from
     * transformUserEntity, which sets no manager of its own, so the chain is exactly one level
     * deep.
     */
    public static User transformUserAndManagerEntity(UserMapping um) {
        if (um == null)
            return null;

        User manager = null;

        if (um.getManager() != null) {
            manager = transformUserEntity(um.getManager());
        }

        User user = transformUserEntity(um);
        // transformUserEntity cannot return null here because um was already checked, so setting
        // the manager is safe from a null receiver.
        user.setManager(manager);

        return user;
    }

    /**
     * Entity-level user: the manager and designation slots are passed as null and roles are added
     * without permissions. Teams, external ID and created/modified dates are not set here.
     */
    public static User transformUserEntity(UserMapping um) {
        if (um == null)
            return null;

        User user = new User(
                Long.valueOf(um.getID()),
                um.getUsername(),
                um.getFullName(),
                null,
                null,
                um.getCreator(),
                um.getModifiedBy(),
                User.isCanAccess(um),
                // status may be null, then the active and deleted flags are used
                um.getStatus() != null ? User.isUserIsActive(um.getStatus()) : um.getIsActive(),
                um.getStatus() != null ? User.isUserDeleted(um.getStatus()) : um.getIsDeleted(),
                um.getJiraUsername()
        );

        // A null or empty role array skips the loop, leaving the user with no roles.
        if (um.getRoles() != null && um.getRoles().length > 0) {
            for (UserRoleMapping rm : um.getRoles()) {
                user.addRole(transformUserRole(rm, false));
            }
        }

        return user;
    }

    /**
     * Full user: manager one level deep through transformUserManager, designation, teams with the
     * ones this user leads marked, and roles whose permissions are loaded only when setPermissions
     * is true. It also sets external ID and created/modified dates, which the lighter user
     * transforms omit.
     */
    public static User transformUser(UserMapping um, boolean setPermissions) {
        if (um == null)
            return null;

        User manager = null;
        Designation designation = null;

        if (um.getManager() != null) {
            // transformUserManager never sets a manager on the manager, so a user's chain of
            // managers is always cut at one level.
            manager = transformUserManager(um.getManager());
        }

        if (um.getDesignation() != null) {
            designation = transformDesignation(um.getDesignation());
        }

        User user = new User(
                Long.valueOf(um.getID()),
                um.getUsername(),
                um.getFullName(),
                manager,
                designation,
                um.getCreator(),
                um.getModifiedBy(),
                User.isCanAccess(um),
                // status may be null, then the active and deleted flags are used
                um.getStatus() != null ? User.isUserIsActive(um.getStatus()) : um.getIsActive(),
                um.getStatus() != null ? User.isUserDeleted(um.getStatus()) : um.getIsDeleted(),
                um.getJiraUsername()
        );

        if (um.getTeams() != null && um.getTeams().length > 0) {
            // Teams are built without lead users or parent teams, but transformLighterTeam still
            // sets the lead ID, which is all setTeamLeadLocked needs.
            user.setTeams(transformTeamCollection(Lists.newArrayList(um.getTeams()), false, false));
            // This has to run after setTeams, because it walks the list that was just assigned to
            // the user.
            setTeamLeadLocked(user.getTeams(), user.getId());
        }

        if (um.getRoles() != null && um.getRoles().length > 0) {
            for (UserRoleMapping rm : um.getRoles()) {
                user.addRole(transformUserRole(rm, setPermissions));
            }
        }

        user.setJiraUsername(um.getJiraUsername());

        user.setExternalId(um.getExternalId());

        // Created and modified dates are copied only in this full variant; the entity and manager
        // variants leave them unset.
        user.setCreated(um.getCreated());
        user.setModified(um.getModified());

        return user;
    }

    /**
     * Marks every team this user leads as locked and as led by the current user. The null check
     * must come first because the lead ID is compared with a primitive long, which unboxes it. For
     * example, a team with lead ID 42 seen by user 42 is marked, while a team with no lead is
     * skipped rather than throwing.
     */
    private static void setTeamLeadLocked(final List<Team> teams, final long userId) {
        for(Team team: teams) {
            if(team.getTeamLeadId() != null && team.getTeamLeadId() == userId) {
                team.setLocked(true);
                team.setCurrentUserTL(true);
            }

        }
    }

    /**
     * Each team is built lighter, then setParent adds the parent as a lighter team and setTeamLead
     * adds the lead as a user entity without manager or designation. The flags are final so the
     * anonymous Transformer can read them.
     */
    public static List<Team> transformTeamCollection(List<TeamMapping> tml, final boolean setTeamLead, final boolean setParent) {

        return (List<Team>) CollectionUtils.collect(tml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final TeamMapping tm = (TeamMapping)input;


                final Team t = TransformationUtils.transformLighterTeam(tm);
                if(setParent) {
                    t.setParentTeam(transformLighterTeam(tm.getParentTeam()));
                }
                if(setTeamLead) {
                    t.setTeamLead(TransformationUtils.transformUserEntity(tm.getTeamLead()));
                }

                return t;
            }
        });
    }

    /**
     * Full team: the lead is built inline as a User with its manager and designation, plus the
     * level label, the Jira groups, the parent as a lighter team and the unit when it is not
     * deleted. A null mapping yields null.
     */
    public static Team transformTeam(TeamMapping tm) {
        if (tm == null)
            return null;

        User teamLead = null;

        if (tm.getTeamLead() != null) {
            Designation designation = null;

            if (tm.getTeamLead().getDesignation() != null)
                designation = transformDesignation(tm.getTeamLead().getDesignation());

            // Unlike transformUser, the lead's active and deleted flags come from the status
            // alone, with no fallback to the separate flags, and the lead's manager goes through
            // transformUserManager, so it stops one level up.
            teamLead = new User(
                    Long.valueOf(tm.getTeamLead().getID()),
                    tm.getTeamLead().getUsername(),
                    tm.getTeamLead().getFullName(),
                    transformUserManager(tm.getTeamLead().getManager()),
                    designation,
                    tm.getTeamLead().getCreator(),
                    tm.getTeamLead().getModifiedBy(),
                    User.isCanAccess(tm.getTeamLead()),
                    User.isUserIsActive(tm.getTeamLead().getStatus()),
                    User.isUserDeleted(tm.getTeamLead().getStatus()),
                    tm.getTeamLead().getJiraUsername()
                    );
        }

        Label level = transformLabel(tm.getLabel());

        // The member count argument is passed as 0; the level label may be null when no label is
        // linked.
        Team team = new Team(
                Long.valueOf(tm.getID()),
                tm.getName(),
                tm.getDescription(),
                teamLead,
                0,
                level,
                Team.getJira_Groups(tm.getJiraGroups())
        );

        // The lead ID mirrors the lead user's ID, so code that reads only the ID works the same on
        // full and lighter teams.
        if(teamLead != null) {
            team.setTeamLeadId(teamLead.getId());
        }

        if (tm.getParentTeam() != null) {
            Team parent = transformLighterTeam(tm.getParentTeam());
            team.setParentTeam(parent);
        }

        // A unit flagged deleted is dropped, leaving the team's unit unset rather than pointing at
        // a deleted unit.
        if (tm.getUnit() != null && !tm.getUnit().getIsDeleted())
            team.setUnit(TransformationUtils.transformUnit(tm.getUnit()));

        team.setExternalId(tm.getExternalId());
        team.setIsDeleted(tm.getIsDeleted());
        team.setIsActive(tm.getIsActive());

        return team;
    }

    /**
     * Lighter team: the lead and the parent are kept as IDs only, so this never walks up the
     * parent chain or into the lead's manager. It still copies the level, Jira groups, unit,
     * external ID and flags.
     */
    public static Team transformLighterTeam(TeamMapping tm) {
        if (tm == null)
            return null;

        Label level = transformLabel(tm.getLabel());

        Team team = new Team(
                Long.valueOf(tm.getID()),
                tm.getName(),
                tm.getDescription()
        );

        team.setLevel(level);

        team.setJiraGroups(Team.getJira_Groups(tm.getJiraGroups()));

        if (tm.getTeamLead() != null) {
            // The lead's ID is cast to long so it fits the Long lead ID that setTeamLeadLocked
            // later compares.
            team.setTeamLeadId((long)tm.getTeamLead().getID());
        }

        if (tm.getParentTeam() != null) {
            team.setParentTeamId(tm.getParentTeam().getID());
        }

        // As in transformTeam, a deleted unit is left unset.
        if (tm.getUnit() != null && !tm.getUnit().getIsDeleted())
            team.setUnit(TransformationUtils.transformUnit(tm.getUnit()));

        team.setExternalId(tm.getExternalId());

        team.setIsDeleted(tm.getIsDeleted());
        team.setIsActive(tm.getIsActive());

        return team;
    }

    /**
     * Lightest team, used on objectives: it keeps only the name, description, level, lead ID and
     * flags. There are no Jira groups, no parent, no unit and no external ID.
     */
    public static Team transformObjectiveTeam(TeamMapping tm) {
        if (tm == null)
            return null;

        Label level = transformLabel(tm.getLabel());

        Team team = new Team(
                Long.valueOf(tm.getID()),
                tm.getName(),
                tm.getDescription()
        );

        team.setLevel(level);

        if (tm.getTeamLead() != null) {
            team.setTeamLeadId((long)tm.getTeamLead().getID());
        }

        team.setIsDeleted(tm.getIsDeleted());
        team.setIsActive(tm.getIsActive());

        return team;
    }

    /**
     * Manager form of a user: its own manager is always null, so the chain ends one level above
     * the user who asked for it. Status flags come from getStatus only, designation is included,
     * and roles are added without permissions.
     */
    private static User transformUserManager(UserMapping um) {
        if (um == null)
            return null;

        User manager = null;
        Designation designation = null;

        if (um.getDesignation() != null) {
            designation = transformDesignation(um.getDesignation());
        }

        User user = new User(
                Long.valueOf(um.getID()),
                um.getUsername(),
                um.getFullName(),
                manager,
                designation,
                um.getCreator(),
                um.getModifiedBy(),
                User.isCanAccess(um),
                User.isUserIsActive(um.getStatus()),
                User.isUserDeleted(um.getStatus()),
                um.getJiraUsername()
        );

        if (um.getRoles() != null && um.getRoles().length > 0) {
            for (UserRoleMapping rm : um.getRoles()) {
                user.addRole(transformUserRole(rm, false));
            }
        }

        return user;
    }

    /**
     * Wraps a user-role link. The role is built with permissions only when setPermissions is true;
     * otherwise its permission list is empty, not null. A link with no role yields a UserRole
     * whose role is null.
     */
    public static UserRole transformUserRole(UserRoleMapping rm, boolean setPermissions) {
        if (rm == null)
            return null;

        Role role = null;
        if (rm.getRole() != null) {

            List<Permissions> permissions = new ArrayList<>();
            if(setPermissions && rm.getRole().getPermissions() != null && rm.getRole().getPermissions().length > 0) {
                // Each permission is transformed with its own Role copy whose permissions are
                // null, so role→permission→role never nests further.
                for(PermissionsMapping pm: rm.getRole().getPermissions()) {
                    permissions.add(transformPermissions(pm));
                }
            }

            role = new Role(
                rm.getRole().getID(),
                rm.getRole().getName(),
                rm.getRole().getLabel(),
                rm.getRole().getDeleted(),
                rm.getRole().getIsDefault(),
                permissions
            );
        }

        UserRole userRole = new UserRole(
                Long.valueOf(rm.getID()),

                role
        );

        // The name stored on the link is copied in addition to the role.
        userRole.setName(rm.getName());

        return userRole;
    }

    /**
     * Cycles flagged deleted are dropped after transforming; for example, three cycles with one
     * deleted return a new list of two in the original order.
     */
    public static List<ObjectiveCycle> transformObjectiveCycleCollection(List<ObjectiveCycleMapping> ocm) {

        List<ObjectiveCycle> cycles = (List<ObjectiveCycle>) CollectionUtils.collect(ocm, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveCycleMapping oc = (ObjectiveCycleMapping)input;
                return TransformationUtils.transformObjectiveCycle(oc);
            }
        });
        return filterDeletedObjectiveCycle(cycles);
    }

    /**
     * The cycle is built without its objectives. The ID is set after construction because the
     * constructor has no ID parameter.
     */
    public static ObjectiveCycle transformObjectiveCycle(ObjectiveCycleMapping oc) {
        if (oc == null)
            return null;
        final Long id = (long)oc.getID();
        ObjectiveCycle objectiveCycle = new ObjectiveCycle(
                oc.getTitle(),
                oc.getMessage(),
                oc.getStartDate(),
                oc.getEndDate(),
                oc.getCreatedBy(),
                oc.getCreated(),
                oc.getModifiedBy(),
                oc.getModified(),
                oc.getStatus(),
                oc.getDuration(),
                // objectives are not set here
                null,
                oc.getGradingType(),
                oc.getGradingSettings()
        );

        objectiveCycle.setId(id);
        objectiveCycle.setIsDeleted(oc.getIsDeleted());

        return objectiveCycle;
    }

    /**
     * Overload that always includes the objective cycle.
     */
    public static Objective transformObjective(ObjectiveMapping om, boolean setComments, boolean setHistory,
                                               boolean setKeyResults) {
        return  transformObjective(om, setComments, setHistory, true, setKeyResults);
    }

    public static Objective transformObjective(ObjectiveMapping om, boolean setComments, boolean setHistory,
                                               boolean setObjCycle, boolean setKeyResults) {
        // Passing null for the cycle cache means each call transforms its own cycle instance.
        return  transformObjective(om, setComments, setHistory, setObjCycle, setKeyResults, null);
    }

    /**
     * 
     * @param om
     * @param cyclesInCollection -- This is for list SELECT queries, to make sure the same Object cycle object
     * is reference is maintained for same Cycles, map is used, if it is already in memory, it is assigned through map
     */
    private static Objective transformObjective(ObjectiveMapping om, boolean setComments, boolean setHistory,
                                               boolean setObjCycle, boolean setKeyResults, Map<Long, ObjectiveCycle> cyclesInCollection) {
        if (om == null)
            return null;

        ObjectiveCycle cycle = null;
        // transforming objective cycle mapping
        if(setObjCycle && om.getObjectiveCycle() != null) {
            // The cache is consulted first, and the cycle is transformed only on a miss, so
            // objectives of one cycle in the same list share a single ObjectiveCycle. This method
            // never fills the cache itself; transformObjectiveCollection stores each result
            // afterwards. For example, three objectives in cycle 7 cause one transform and two
            // cache hits.
            if(cyclesInCollection != null) {
                cycle = cyclesInCollection.get((long)om.getObjectiveCycle().getID());
            }
            if(cycle == null) {
                cycle = transformObjectiveCycle(om.getObjectiveCycle());
            }
        }

        final Objective objective = new Objective(
                Long.valueOf(om.getID()),
                cycle,
                om.getMessage(),
                om.getTitle(),
                om.getCreator(),
                om.getModifiedBy(),
                om.getOwner(),
                om.getSharedWith(),
                om.getStatus(),
                om.getProgress(),
                om.getSharedWithManager(),
                om.getCreated(),
                om.getModified(),
                om.getDueDate(),
                om.getStartDate(),
                om.getType()
        );
        objective.setPunchedIn(om.getPunchedIn());
        objective.setIsDeleted(om.getIsDeleted());
        objective.setType(om.getType());
        // setting grading fields
        objective.setGradingSettings(om.getGradingSettings());
        objective.setGradingType(om.getGradingType());
        objective.setGradedOn(om.getGradedOn());
        // Grades are transformed whenever the grade array is present; each grade's objective
        // reference is left null.
        if(om.getObjectiveGrades() != null) {
            objective.setObjectiveGrades(transformObjectiveGradeCollection(Lists.newArrayList(om.getObjectiveGrades())));
        }
        // The team uses the lightest transform, with only name, level, lead ID and flags.
        if(om.getTeam() != null) {
            objective.setTeam(transformObjectiveTeam(om.getTeam()));
        }
        // A deleted unit is not attached, so the objective's unit stays unset.
        if (om.getUnit() != null && !om.getUnit().getIsDeleted())
            objective.setUnit(TransformationUtils.transformUnit(om.getUnit()));
        // Comments receive this objective as their parent, so transformObjectiveComment does not
        // rebuild it.
        if(setComments) {
            // adding objective comments
            List<ObjectiveComment> comments = transformObjectiveCommentCollection(Lists.newArrayList(om.getObjectiveComments()), objective);
            objective.setObjectiveComments(comments);
        }

        // adding objective sharings
        List<ObjectiveSharing> sharings = transformObjectiveSharingCollection(Lists.newArrayList(om.getObjectiveSharings()), objective);
        // Every sharing holds a back-reference to this same Objective instance.
        objective.setObjectiveSharings(sharings);

        // adding objective team sharings
        List<ObjectiveTeamSharing> teamSharings = transformObjectiveTeamSharingCollection(Lists.newArrayList(om.getObjectiveTeamSharings()), objective);
        objective.setObjectiveTeamSharings(teamSharings);

        // adding labels
        List<Label> objectiveLabels = transformLabelCollection(Lists.newArrayList(om.getLabels()));
        objective.setLabels(objectiveLabels);

        // cheers and likes
        objective.setLikeCount(om.getLikeCount());
        objective.setCheerCount(om.getCheerCount());

        // History groups receive this objective, so their comments and key results reuse it rather
        // than each building a fresh copy.
        if(setHistory) {
            // adding objective history groups (comment + key results history)
            List<ObjectiveHistoryGroup> historyGroups = transformObjectiveHistoryGroupCollection(Lists.newArrayList(om.getObjectiveHistoryGroups()), objective);
            objective.setObjectiveHistoryGroups(historyGroups);
        }
        if(setKeyResults) {
            // adding objective key results
            final List<ObjectiveKeyResult> objectiveKeyResults = filterDeletedKeyResults(transformObjectiveKeyResultsCollection(Lists.newArrayList(om.getObjectiveKeyResults()), objective));
            // Key results are sorted with Objective.okrComparator inside
            // transformObjectiveKeyResultsCollection, then the deleted ones are filtered out; the
            // filter keeps that sorted order.
            objective.setObjectiveKeyResults(objectiveKeyResults);
        }
        objective.setOriginalMessage(om.getMessage());
        //info: links are not set here

        // setting confidence status and score
        objective.setConfidenceStatus(transformConfidenceStatus(om.getConfStatus()));
        // transformConfidenceStatus returns null when no status is linked, so an objective without
        // one gets a null status.
        objective.setConfidenceScore(om.getConfidenceScore());

        return objective;
    }

    /**
     * Returns a new list with only the key results not flagged deleted; null or empty input gives
     * an empty list, never null.
     */
    private static List<ObjectiveKeyResult> filterDeletedKeyResults(List<ObjectiveKeyResult> objectiveKeyResults) {
        final List<ObjectiveKeyResult> filteredKeyResults = new ArrayList<>();
        if(objectiveKeyResults != null && objectiveKeyResults.size() > 0) {
            for(ObjectiveKeyResult objectiveKeyResult: objectiveKeyResults){
                if(!objectiveKeyResult.getIsDeleted()) {
                    filteredKeyResults.add(objectiveKeyResult);
                }
            }
        }
        return filteredKeyResults;
    }

    /**
     * Same filter for objectives: it builds a new list in input order and returns an empty list
     * for null or empty input.
     */
    private static List<Objective> filterDeletedObjective(List<Objective> objectives) {
        final List<Objective> filteredObjectives = new ArrayList<>();
        if(objectives != null && objectives.size() > 0) {
            for(Objective objective: objectives){
                if(!objective.getIsDeleted()) {
                    filteredObjectives.add(objective);
                }
            }
        }
        return filteredObjectives;
    }

    /**
     * Same filter for cycles; the input list is not modified.
     */
    private static List<ObjectiveCycle> filterDeletedObjectiveCycle(List<ObjectiveCycle> objectiveCycles) {
        final List<ObjectiveCycle> filteredcycles = new ArrayList<>();
        if(objectiveCycles != null && objectiveCycles.size() > 0) {
            for(ObjectiveCycle cycle: objectiveCycles){
                if(!cycle.getIsDeleted()) {
                    filteredcycles.add(cycle);
                }
            }
        }
        return filteredcycles;
    }

    /**
     * Default single-objective form: comments, cycle and key results, but no history.
     */
    public static Objective transformObjective(ObjectiveMapping om) {
        return transformObjective(om, true, false, true);
    }

    /**
     * Objectives are transformed without comments or history but with key results, and setObjCycle
     * controls the cycle. Deleted objectives are removed only after every element has been
     * transformed.
     */
    public static List<Objective> transformObjectiveCollection(List<ObjectiveMapping> oml, final boolean setObjCycle) {

        // cycles already transformed in this call, so objectives of the same cycle share one instance
        final Map<Long, ObjectiveCycle> cycles = new HashMap<>();
        final List<Objective> objectives = (List<Objective>) CollectionUtils.collect(oml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveMapping om = (ObjectiveMapping)input;

                // The shared cycle map is passed in, so an objective reuses a cycle already built
                // for an earlier element.
                final  Objective o = TransformationUtils.transformObjective(om, false, false, setObjCycle, true, cycles);
                // Storing the cycle after each objective fills the cache for the ones that follow.
                // A cycle reached through an objective that is later filtered as deleted still
                // enters the map, but the map lives only for this call.
                if(o.getObjectiveCycle() != null) {
                    cycles.put(o.getObjectiveCycle().getId(), o.getObjectiveCycle());
                }
                return o;
            }
        });
        return filterDeletedObjective(objectives);
    }

    /**
     * Default collection form: cycles are included.
     */
    public static List<Objective> transformObjectiveCollection(List<ObjectiveMapping> oml) {
        return transformObjectiveCollection(oml, true);
    }

    /**
     * Bare objectives with no comments, history, cycle or key results; deleted ones are removed.
     */
    public static List<Objective> transformObjectiveCollectionOnlyObjEntity(List<ObjectiveMapping> oml) {
        final List<Objective> objectives =(List<Objective>) CollectionUtils.collect(oml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveMapping om = (ObjectiveMapping)input;
                return TransformationUtils.transformObjective(om, false, false, false, false);
            }
        });
        return filterDeletedObjective(objectives);
    }

    /**
     * This is to return objectives as well as okrs
     * @param oml
     * @return
     */
    public static List<Objective> transformObjectiveCollectionWithOkrOnly(List<ObjectiveMapping> oml) {

        // Key results are included, but not the cycle, comments or history; deleted objectives are
        // removed.
        final List<Objective> objectives =(List<Objective>) CollectionUtils.collect(oml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveMapping om = (ObjectiveMapping)input;
                return TransformationUtils.transformObjective(om, false, false, false, true);
            }
        });
        return filterDeletedObjective(objectives);
    }

    /**
     * Every sharing gets the same parent objective, captured by the Transformer through the final
     * parameter.
     */
    public static List<ObjectiveSharing> transformObjectiveSharingCollection(List<ObjectiveSharingMapping> osml, final Objective o) {

        return (List<ObjectiveSharing>) CollectionUtils.collect(osml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveSharingMapping osm = (ObjectiveSharingMapping)input;
                return TransformationUtils.transformObjectiveSharing(osm, o);
            }
        });
    }

    /**
     * The username is copied as stored; a null mapping yields null.
     */
    public static ObjectiveSharing transformObjectiveSharing(ObjectiveSharingMapping osm, Objective o) {
        if (osm == null)
            return null;

        return new ObjectiveSharing(Long.valueOf(osm.getID()), o, osm.getUsername());
    }

    public static List<ObjectiveTeamSharing> transformObjectiveTeamSharingCollection(List<ObjectiveTeamSharingMapping> otsml, final Objective o) {

        return (List<ObjectiveTeamSharing>) CollectionUtils.collect(otsml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveTeamSharingMapping otsm = (ObjectiveTeamSharingMapping)input;
                return TransformationUtils.transformObjectiveTeamSharing(otsm, o);
            }
        });
    }

    /**
     * The team is a minimal object holding only ID, name and active flag, with no lead, level or
     * unit; a sharing without a team gets a null team.
     */
    public static ObjectiveTeamSharing transformObjectiveTeamSharing(ObjectiveTeamSharingMapping otsm, Objective o) {
        if (otsm == null)
            return null;

        Team team = null;
        if (otsm.getTeam() != null) {
            team = new Team();
            team.setId(otsm.getTeam().getID());
            team.setName(otsm.getTeam().getName());
            team.setIsActive(otsm.getTeam().getIsActive());
        }

        return new ObjectiveTeamSharing(Long.valueOf(otsm.getID()), o, team);
    }

    /**
     * A CommentSharing gets its parent comment, the username and the type; no ID is copied.
     */
    public static CommentSharing transformCommentSharing(CommentSharingMapping comsm, ObjectiveComment oc) {
        if (comsm == null)
            return null;

        final CommentSharing sharing = new CommentSharing();
        sharing.setObjectiveComment(oc);
        sharing.setUsername(comsm.getUsername());
        sharing.setType(comsm.getType());

        return sharing;
    }

    /**
     * When no parent is given, the parent objective is built through the four-argument overload,
     * which includes the cycle but no comments, history or key results. That ends the
     * comment→objective→comment recursion, and this comment is not in that objective's list.
     */
    public static ObjectiveComment transformObjectiveComment(ObjectiveCommentMapping ocm, Objective o) {
        if (ocm == null)
            return null;

        if(o == null) {
            o = transformObjective(ocm.getObjective(), false, false, false);
        }
        final ObjectiveComment oc =  new ObjectiveComment(
                Long.valueOf(ocm.getID()),
                o,
                Long.valueOf(ocm.getParentId()),
                ocm.getMessage(),
                ocm.getCreator(),
                ocm.getCreated(),
                ocm.getModified()
        );

        oc.setObjectiveKeyResultId(ocm.getOkrId());
        oc.setOkrType(ocm.getOkrType());
        oc.setEvent(ocm.getEvent());
        oc.setOriginalMessage(ocm.getMessage());
        // Comment sharings take this comment as their parent, so they can only be built after oc
        // exists.
        oc.setCommentSharing(transformCommentSharingCollection(Lists.newArrayList(ocm.getCommentSharing()), oc));
        // A null sharedWith stays null; otherwise it is narrowed with intValue before being
        // stored.
        oc.setSharedWith(ocm.getSharedWith() != null ? ocm.getSharedWith().intValue() : null);
        return oc;
    }

    public static List<CommentSharing> transformCommentSharingCollection(List<CommentSharingMapping> comsm, final ObjectiveComment oc) {

        return (List<CommentSharing>) CollectionUtils.collect(comsm, new Transformer() {
            @Override
            public Object transform(Object input) {
                final CommentSharingMapping com = (CommentSharingMapping)input;
                return TransformationUtils.transformCommentSharing(com, oc);
            }
        });
    }

    /**
     * Every comment gets the same parent objective; passing null makes each comment build its own
     * shallow parent.
     */
    public static List<ObjectiveComment> transformObjectiveCommentCollection(List<ObjectiveCommentMapping> ocml, final Objective o) {

        return (List<ObjectiveComment>) CollectionUtils.collect(ocml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveCommentMapping ocm = (ObjectiveCommentMapping)input;
                return TransformationUtils.transformObjectiveComment(ocm, o);
            }
        });
    }

    public static List<ObjectiveGrade> transformObjectiveGradeCollection(List<ObjectiveGradeMapping> ogm) {

        return (List<ObjectiveGrade>) CollectionUtils.collect(ogm, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveGradeMapping o = (ObjectiveGradeMapping)input;
                return TransformationUtils.transformObjectiveGrade(o);
            }
        });
    }

    /**
     * The grade keeps no objective reference (the second argument is null); the OKR ID, type and
     * grade are copied as stored.
     */
    public static ObjectiveGrade transformObjectiveGrade(ObjectiveGradeMapping ogm) {
        if (ogm == null)
            return null;

        return new ObjectiveGrade(
                ogm.getID(),
                null,
                ogm.getCreator(),
                ogm.getModifiedBy(),
                ogm.getCreated(),
                ogm.getModified(),
                ogm.getOkrId(),
                ogm.getOkrType(),
                ogm.getGrade());
    }

    /**
     * Every key result gets the same parent instance, and the list is sorted in place with
     * Objective.okrComparator before it is returned. Deleted key results are kept here and removed
     * by transformObjective.
     */
    public static List<ObjectiveKeyResult> transformObjectiveKeyResultsCollection(List<ObjectiveKeyResultMapping> okrm, final Objective objective) {

        List<ObjectiveKeyResult> okrs = (List<ObjectiveKeyResult>) CollectionUtils.collect(okrm, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveKeyResultMapping okrm = (ObjectiveKeyResultMapping)input;
                return TransformationUtils.transformObjectiveKeyResult(okrm, objective);
            }
        });

        Collections.sort(okrs, Objective.okrComparator);

        return okrs;
    }

    /**
     * When no parent is given the objective is built shallow, with no comments, history or key
     * results, so this key result is not in that objective's key result list.
     */
    public static ObjectiveKeyResult transformObjectiveKeyResult(ObjectiveKeyResultMapping okrm, Objective objective) {
        if (okrm == null)
            return null;

        if(objective == null) {
            objective = transformObjective(okrm.getObjective(), false, false, false);
        }

        final ObjectiveKeyResult okr = new ObjectiveKeyResult(
                Long.valueOf(okrm.getID()),
                objective,
                okrm.getName(),
                okrm.getType(),
                okrm.getOwner(),
                okrm.getCreator(),
                okrm.getModifiedBy(),
                okrm.getCreated(),
                okrm.getModified(),
                okrm.getOriginalValue(),
                okrm.getTargetValue(),
                okrm.getCurrentValue(),
                okrm.getDueDate(),
                okrm.getIsDeleted()
        );

        // Defaults fill missing values: a null weightage becomes 5, a null index number 1 and a
        // null message the empty string. For example, a mapping with weightage null and index 3
        // yields weightage 5 and index 3.
        okr.setWeightage(okrm.getWeightage() != null ? okrm.getWeightage() : 5);
        okr.setIndexNo(okrm.getIndexNo() != null ? okrm.getIndexNo() : 1);
        okr.setMessage(okrm.getMessage() != null ? okrm.getMessage() : "");
        okr.setPunchedIn(okrm.getPunchedIn());
        okr.setFrequency(okrm.getFrequency());
        okr.setReminder(okrm.getReminder());
        okr.setConfidenceStatus(transformConfidenceStatus(okrm.getConfStatus()));
        okr.setConfidenceScore(okrm.getConfidenceScore());
        okr.setProgressCalMode(okrm.getProgressCalMode());
        // Progress configurations are attached only when the type equals 2 and a config array is
        // present. equals is called on getType, so the type must not be null here. For other types
        // the config list is not set.
        if(okrm.getType().equals(2) && okrm.getObjectiveKRProgressConfig() != null)
        {
            final List<ObjectiveKRProgressConfig> itemList = new ArrayList<ObjectiveKRProgressConfig>();
            for(ObjectiveKRProgressConfigMapping item: okrm.getObjectiveKRProgressConfig())
            {
                // Each configuration is built with a null key result reference.
                final ObjectiveKRProgressConfig progressConfig = TransformationUtils.transformObjectiveKRProgressConfig(item);
                itemList.add(progressConfig);
            }
            okr.setObjectiveKRProgressConfig(itemList);
        }

        return okr;
    }

    /**
     * Maps each link in order; a null element yields a null entry.
     */
    public static List<ObjectiveLink> transformObjectiveLinkCollection(List<ObjectiveLinkMapping> olm) {

        return (List<ObjectiveLink>) CollectionUtils.collect(olm, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveLinkMapping olm = (ObjectiveLinkMapping)input;
                return TransformationUtils.transformObjectiveLink(olm);
            }
        });
    }

    /**
     * A link copies its source and linked IDs plus the source OKR ID and type; it holds no
     * objective objects, only IDs.
     */
    public static ObjectiveLink transformObjectiveLink(ObjectiveLinkMapping olm) {
        if (olm == null)
            return null;

        final ObjectiveLink ol = new ObjectiveLink(
                Long.valueOf(olm.getID()),
                olm.getCreator(),
                olm.getOwner(),
                olm.getModifiedBy(),
                olm.getCreated(),
                olm.getModified(),
                olm.getLinkType(),
                olm.getSourceId(),
                olm.getLinkedId(),
                olm.getSourceOkrId(),
                olm.getSourceOkrType()
        );

        // A null weightage defaults to 5 and a null index number to 1, matching the key result
        // defaults.
        ol.setWeightage(olm.getWeightage() != null ? olm.getWeightage().intValue() : 5);
        ol.setIsDeleted(olm.getIsDeleted());
        ol.setProgress(olm.getProgress());
        ol.setEpic(olm.getIsEpic());
        ol.setIndexNo(olm.getIndexNo() != null ? olm.getIndexNo() : 1);
        ol.setPunchedIn(olm.getPunchedIn());
        ol.setJql(olm.getJql());
        ol.setTitle(olm.getTitle());
        ol.setConfidenceStatus(transformConfidenceStatus(olm.getConfStatus()));
        ol.setConfidenceScore(olm.getConfidenceScore());
        return ol;
    }

    /**
     * Every group gets its items, and the shared objective is passed on to each group's comment
     * and key result.
     */
    public static List<ObjectiveHistoryGroup> transformObjectiveHistoryGroupCollection(List<ObjectiveHistoryGroupMapping> ohgm, final Objective objective) {

        return (List<ObjectiveHistoryGroup>) CollectionUtils.collect(ohgm, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveHistoryGroupMapping ohg = (ObjectiveHistoryGroupMapping)input;
                return TransformationUtils.transformObjectiveHistoryGroup(ohg, objective, true);
            }
        });
    }

    /**
     * The comment and key result are transformed with the given objective; when objective is null
     * each builds its own shallow parent separately. Items are attached only when setItems is
     * true, and each item gets this group as its parent.
     */
    public static ObjectiveHistoryGroup transformObjectiveHistoryGroup(ObjectiveHistoryGroupMapping ohgm, Objective objective, boolean setItems) {
        if (ohgm == null)
            return null;

        final ObjectiveHistoryGroup ohg = new ObjectiveHistoryGroup(
                Long.valueOf(ohgm.getID()),
                null,
                ohgm.getCreator(),
                ohgm.getCreated(),
                transformObjectiveComment(ohgm.getObjectiveCommentMapping(), objective),
                transformObjectiveKeyResult(ohgm.getObjectiveKeyResult(), objective),
                ohgm.getType()
        );
        // The link is transformed on its own, with no objective reference, and is null when none
        // is linked.
        ohg.setObjectiveLink(TransformationUtils.transformObjectiveLink(ohgm.getObjectiveLink()));
        if(setItems) {
            // adding objective history items
            List<ObjectiveHistoryItem> items = transformObjectiveHistoryItemCollection(Lists.newArrayList(ohgm.getObjectiveHistoryItems()), ohg);
            ohg.setObjectiveHistoryItems(items);
        }
        return ohg;
    }

    public static List<ObjectiveHistoryItem> transformObjectiveHistoryItemCollection(List<ObjectiveHistoryItemMapping> ohim, final ObjectiveHistoryGroup ohg) {

        return (List<ObjectiveHistoryItem>) CollectionUtils.collect(ohim, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ObjectiveHistoryItemMapping ohi = (ObjectiveHistoryItemMapping)input;
                return TransformationUtils.transformObjectiveHistoryItem(ohi, ohg);
            }
        });
    }

    /**
     * Without a group, the item's group is built with no objective and no items, which ends the
     * group→item→group recursion.
     */
    public static ObjectiveHistoryItem transformObjectiveHistoryItem(ObjectiveHistoryItemMapping ohim, ObjectiveHistoryGroup ohg) {
        if (ohim == null)
            return null;

        if(ohg == null) {
            ohg = transformObjectiveHistoryGroup(ohim.getObjectiveHistoryGroup(), null, false);
        }

        return new ObjectiveHistoryItem(
                Long.valueOf(ohim.getID()),
                ohg,
                ohim.getField(),
                ohim.getOldString(),
                ohim.getNewString()
        );
    }

    /**
     * Copies ID, name and type into a Label; a null mapping yields null.
     */
    public static Label transformLabel(LabelMapping lm) {
        if (lm == null)
            return null;

        return new Label(
                Long.valueOf(lm.getID()),
                lm.getName(),
                lm.getType()
        );
    }

    public static List<Label> transformLabelCollection(List<LabelMapping> lml) {

        return (List<Label>) CollectionUtils.collect(lml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final LabelMapping lm = (LabelMapping)input;
                return TransformationUtils.transformLabel(lm);
            }
        });
    }

    /**
     * Copies the attachment metadata positionally; the file content is not read here.
     */
    public static Attachment transformAttachment(AttachmentMapping am) {
        if(am == null)
            return null;

        return new Attachment(
                am.getID(),
                am.getParentType(),
                am.getParentId(),
                am.getFileName(),
                am.getMimeType(),
                am.getCreated(),
                am.getCreator(),
                am.getSize()
        );
    }

    public static List<Attachment> transformAttachmentCollection(List<AttachmentMapping> atl) {
        return (List<Attachment>) CollectionUtils.collect(atl, new Transformer(){
            @Override
            public Object transform(Object input) {
                final AttachmentMapping am = (AttachmentMapping)input;
                return TransformationUtils.transformAttachment(am);
            }
        });
    }

    /**
     * Fields are sorted in place with Field.sequenceComparator; each field's form reference is
     * left null.
     */
    private static List<Field> transformFieldCollection(List<FieldMapping> fml) {
        final List<Field> fields =(List<Field>) CollectionUtils.collect(fml, new Transformer() {
            @Override
            public Object transform(Object input) {
                final FieldMapping fm = (FieldMapping) input;
                return TransformationUtils.transformField(fm);
            }
        });

        Collections.sort(fields, Field.sequenceComparator);

        return fields;
    }

    /**
     * Every call returns a new Field instance, so settings changed on one field do not reach any
     * other model.
     */
    public static Field transformField(FieldMapping fm) {
        if(fm == null)
            return null;

        return new Field(
                Long.valueOf(fm.getID()),
                null,
                fm.getName(),
                fm.getSequenceNo(),
                fm.getType(),
                fm.getSettings(),
                fm.getSection()
        );
    }

    /**
     * Form entity: only the workflow, without its descriptor, is attached; template, fields,
     * labels and archive message are not set, and the two null constructor arguments stay null.
     */
    public static Form transformFormEntity(FormMapping formMapping) {
        if(formMapping == null)
            return null;

        final Form form = new Form(
                Long.valueOf(formMapping.getID()),
                formMapping.getName(),
                formMapping.getDescription(),
                formMapping.getStatus(),
                formMapping.getCreatedBy(),
                formMapping.getCreated(),
                formMapping.getModifiedBy(),
                formMapping.getModified(),
                formMapping.getSettings(),
                null,
                null,
                formMapping.getIsDeleted()
        );


        form.setWorkflow(transformWorkflow(formMapping.getWorkflow(),false));

        return form;
    }


    /**
     * Full form: workflow without descriptor, template, fields only when setFIelds is true and the
     * mapping has at least one field, labels when the array is present, and the archive message.
     */
    public static Form transformForm(FormMapping formMapping, boolean setFIelds) {
        if(formMapping == null)
            return null;

        final Form form = new Form(
                Long.valueOf(formMapping.getID()),
                formMapping.getName(),
                formMapping.getDescription(),
                formMapping.getStatus(),
                formMapping.getCreatedBy(),
                formMapping.getCreated(),
                formMapping.getModifiedBy(),
                formMapping.getModified(),
                formMapping.getSettings(),
                null,
                null,
                formMapping.getIsDeleted()
        );

        form.setWorkflow(transformWorkflow(formMapping.getWorkflow(),false));
        form.setFormTemplate(transformFormTemplate(formMapping.getFormTemplate()));

        // When fields are not requested or there are none, the field list is never set.
        if(formMapping.getFields() != null && formMapping.getFields().length > 0 && setFIelds) {
            form.setFields(transformFieldCollection(Lists.newArrayList(formMapping.getFields())));
        }

        if(formMapping.getLabels() != null) {
            List<Label> objectiveLabels = transformLabelCollection(Lists.newArrayList(formMapping.getLabels()));
            form.setLabels(objectiveLabels);
        }

        form.setArchiveMessage(formMapping.getArchiveMessage());

        return form;
    }

    /**
     * The setFields flag is final so the anonymous Transformer can pass it on to each form.
     */
    public static List<Form> transformFormCollection(List<FormMapping> fml, final boolean setFields) {
        return (List<Form>) CollectionUtils.collect(fml, new Transformer(){
            @Override
            public Object transform(Object input) {
                final FormMapping fm = (FormMapping)input;
                return TransformationUtils.transformForm(fm, setFields);
            }
        });
    }

    public static List<FormTemplate> transformFormTemplateCollection(List<FormTemplateMapping> ftl) {
        return (List<FormTemplate>) CollectionUtils.collect(ftl, new Transformer(){
            @Override
            public Object transform(Object input) {
                final FormTemplateMapping ftm = (FormTemplateMapping)input;
                return TransformationUtils.transformFormTemplate(ftm);
            }
        });
    }


    /**
     * Copies template fields positionally; a null mapping yields null.
     */
    public static FormTemplate transformFormTemplate(FormTemplateMapping ftm) {
        if(ftm == null)
            return null;

        return new FormTemplate(
                Long.valueOf(ftm.getID()),
                ftm.getInternalName(),
                ftm.getSettings(),
                ftm.getTemplateType(),
                ftm.getResponderType(),
                ftm.getCreatedBy(),
                ftm.getCreated(),
                ftm.getModifiedBy(),
                ftm.getModified()
        );
    }


    /**
     * Distribution entity: form and workflow slots stay null, and neither reminders nor anonymity
     * are set; the archive message and open-till date are still copied.
     */
    public static Distribution transformDistributionEntity(DistributionMapping dm) {
        if(dm == null)
            return null;

        final Distribution dist = new Distribution(
                Long.valueOf(dm.getID()),
                dm.getTitle(),
                dm.getDescription(),
                null,
                null,
                dm.getStartDate(),
                dm.getEndDate(),
                dm.getReviewPeriodStart(),
                dm.getReviewPeriodEnd(),
                dm.getStatus(),
                dm.getCreatedBy(),
                dm.getCreated(),
                dm.getModifiedBy(),
                dm.getModified(),
                null,
                dm.getAutoClose(),
                dm.getModifiedBy(),
                dm.getScheduled(),
                dm.getIsDeleted());

        dist.setArchiveMessage(dm.getArchiveMessage());
        dist.setOpenTill(dm.getOpenTill());
        return dist;
    }

    /**
     * When no form is given it is transformed in full, with fields. The workflow comes without its
     * descriptor, and reminders are flattened into a CSV string.
     */
    public static Distribution transformDistribution(DistributionMapping dm, Form form) {
        if(dm == null)
            return null;

        if(form == null) {
            form = transformForm(dm.getForm(), true);
        }

        final Distribution dist = new Distribution(
                Long.valueOf(dm.getID()),
                dm.getTitle(),
                dm.getDescription(),
                form,
                transformWorkflow(dm.getWorkflow(), false),
                dm.getStartDate(),
                dm.getEndDate(),
                dm.getReviewPeriodStart(),
                dm.getReviewPeriodEnd(),
                dm.getStatus(),
                dm.getCreatedBy(),
                dm.getCreated(),
                dm.getModifiedBy(),
                dm.getModified(),
                null,
                dm.getAutoClose(),
                dm.getModifiedBy(),
                dm.getScheduled(),
                dm.getIsDeleted());

        dist.setArchiveMessage(dm.getArchiveMessage());
        dist.setOpenTill(dm.getOpenTill());
        // Anonymity is derived from the stored setting through Distribution.getAnonymityValue and
        // is set only in this full variant.
        dist.setAnonymity(Distribution.getAnonymityValue(dm.getAnonymitySetting()));

        List<String> reminders = new ArrayList<>();
        if(dm.getDistributionReminder() != null) {
            for(DistributionReminderMapping distributionReminder: dm.getDistributionReminder()) {
                // Each reminder date is formatted as dd/MMM/yyyy; SimpleDateFormat built from a
                // pattern alone uses the JVM's default locale for the month abbreviation.
                DateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy");
                String rdate = formatter.format(distributionReminder.getReminderDate());
                reminders.add(rdate);
            }
        }

        // Two reminders produce two formatted dates joined by one comma with no spaces; a null or
        // empty reminder array produces the empty string.
        String reminderCsv = reminders.size() > 0 ? String.join(",", reminders) : "";
        dist.setReminderCsv(reminderCsv);

        return dist;
    }

    /**
     * All distributions share the given form; a null form makes each distribution transform its
     * own.
     */
    public static List<Distribution> transformDistributionCollection(List<DistributionMapping> dml, final Form form) {
        return (List<Distribution>) CollectionUtils.collect(dml, new Transformer(){
            @Override
            public Object transform(Object input) {
                final DistributionMapping dm = (DistributionMapping)input;
                return TransformationUtils.transformDistribution(dm, form);
            }
        });
    }

    /**
     * The descriptor is copied only when setDescriptor is true; the third constructor argument is
     * always null.
     */
    public static Workflow transformWorkflow(WorkflowMapping wfm, boolean setDescriptor) {
        if(wfm == null)
            return null;

        final Workflow workflow = new Workflow(
                Long.valueOf(wfm.getID()),
                wfm.getName(),
                null,
                wfm.getCreatedBy(),
                wfm.getCreated(),
                wfm.getModifiedBy(),
                wfm.getModified()
        );

        workflow.setDisplayName(wfm.getDisplayName());
        
        if(setDescriptor) {
            workflow.setDescriptor(wfm.getDescriptor());
        }

        return workflow;
    }

    /**
     * The collection never loads descriptors.
     */
    public static List<Workflow> transformWorkflowCollection(List <WorkflowMapping> wfml) {
        return (List<Workflow>) CollectionUtils.collect(wfml, new Transformer(){
            @Override
            public Object transform(Object input) {
                final WorkflowMapping wfm = (WorkflowMapping)input;
                return TransformationUtils.transformWorkflow(wfm, false);
            }
        });
    }

    /**
     * Copies ID, name, initialized flag and state; a null mapping yields null.
     */
    public static WorkflowEntry transformWorkflowEntry(WorkflowEntryMapping wem) {
        if(wem == null)
            return null;

        return new WorkflowEntry(
                wem.getID(),
                wem.getName(),
                wem.getInitialized(),
                wem.getState()
        );
    }

    public static List<ResponseScore> transformResponseScoreCollection(ArrayList<ResponseScoreMapping> rm) {
        return (List<ResponseScore>) CollectionUtils.collect(rm, new Transformer(){
            @Override
            public Object transform(Object input) {
                final ResponseScoreMapping rm = (ResponseScoreMapping)input;
                return TransformationUtils.transformResponseScore(rm);
            }
        });
    }

    /**
     * The score's response reference is left null.
     */
    public static ResponseScore transformResponseScore(ResponseScoreMapping rsm) {
        if(rsm == null)
            return null;

        return new ResponseScore(
                rsm.getID(),
                null,
                rsm.getResponseBy(),
                rsm.getSection(),
                rsm.getScore(),
                rsm.getWeightage()
        );
    }

    /**
     * Builds a distribution user with its distribution (transformed with its form when not given),
     * the workflow entry, and the about, reviewer, assignee and HR users through transformUser
     * without permissions. With setResponse the response comes with answers, shares and scores but
     * without its user and form, which prevents response→distribution user→response recursion.
     */
    public static DistributionUser transformDistributionUser(DistributionUserMapping dum, Distribution dist, boolean setResponse) {
        if(dum == null)
            return null;

        if(dist == null) {
            dist = transformDistribution(dum.getDistribution(), null);
        }

        final DistributionUser du = new DistributionUser(
                Long.valueOf(dum.getID()),
                dist,
                transformUser(dum.getUser(), false),
                transformUser(dum.getReviewer(), false),
                transformWorkflowEntry(dum.getWorkflowEntry()),
                dum.getStatus(),
                transformUser(dum.getAssignedTo(), false),
                dum.getIsClosed(),
                dum.getAboutUserStatus(),
                dum.getReviewerStatus(),
                dum.getShareWithAbout()
        );
        du.setFormOpenTill(dum.getFormOpenTill());

        if(dum.getResponse() != null && setResponse) {
            Response response = transformResponse(dum.getResponse(), true, true, false, true);
            du.setResponse(response);
        }

        // Imported objectives are attached when the array is present, each with a null objective
        // reference.
        if(dum.getImportedObjectives()!=null){
            List<ImportedObjective> objs =  transformImportedObjectivesCollection(Lists.newArrayList(dum.getImportedObjectives()));
            du.setImportedObjectives(objs);
        }

        du.setHr(transformUser(dum.getHr(), false));
        du.setResponderType(dum.getResponderType());

        return du;
    }

    /**
     * Maps each imported objective in order.
     */
    public static List<ImportedObjective> transformImportedObjectivesCollection(final ArrayList<ImportedObjectivesMapping> ioml){
        return (List<ImportedObjective>) CollectionUtils.collect(ioml, new Transformer(){
            @Override
            public Object transform(Object input) {
                final ImportedObjectivesMapping iom = (ImportedObjectivesMapping) input;
                return TransformationUtils.transformImportedObjective(iom);
            }
        });
    }

    /**
     * Keeps the objective ID and weightage; the fourth argument is always null.
     */
    public static ImportedObjective transformImportedObjective(ImportedObjectivesMapping iom){
        if(iom == null){
            return null;
        }

        return new ImportedObjective(Long.valueOf(iom.getID()),iom.getObjectiveId(),iom.getWeightage(),null);
    }

    /**
     * Entity variant: no distribution, response or imported objectives, and all users are entities
     * without manager or designation.
     */
    public static DistributionUser transformDistributionUserEntities(DistributionUserMapping dum) {
        if(dum == null)
            return null;

        final DistributionUser du = new DistributionUser(
                Long.valueOf(dum.getID()),
                null,
                transformUserEntity(dum.getUser()),
                transformUserEntity(dum.getReviewer()),
                transformWorkflowEntry(dum.getWorkflowEntry()),
                dum.getStatus(),
                transformUserEntity(dum.getAssignedTo()),
                dum.getIsClosed(),
                dum.getAboutUserStatus(),
                dum.getReviewerStatus(),
                dum.getShareWithAbout()
        );
        du.setFormOpenTill(dum.getFormOpenTill());
        du.setHr(transformUserEntity(dum.getHr()));
        return du;
    }

    /**
     * After transforming, the list is sorted in place with DistributionUser.statusComparator.
     */
    public static List<DistributionUser> transformDistributionUserCollection(List<DistributionUserMapping> dumml) {
        List<DistributionUser> dUsers = (List<DistributionUser>) CollectionUtils.collect(dumml, new Transformer(){
            @Override
            public Object transform(Object input) {
                final DistributionUserMapping dum = (DistributionUserMapping)input;
                return TransformationUtils.transformDistributionUserEntities(dum);
            }
        });
        Collections.sort(dUsers, DistributionUser.statusComparator);
        return dUsers;
    }

    /**
     * Each user gets its own Distribution entity, without form, and its response; two users of one
     * distribution therefore hold separate Distribution instances. The list is then sorted with
     * DistributionUser.statusComparator.
     */
    public static List<DistributionUser> transformDistributionUserList(List<DistributionUserMapping> dumml) {
        List<DistributionUser> dUsers = (List<DistributionUser>) CollectionUtils.collect(dumml, new Transformer(){
            @Override
            public Object transform(Object input) {
                final DistributionUserMapping dum = (DistributionUserMapping)input;
                return TransformationUtils.transformDistributionUser(
                        dum,
                        TransformationUtils.transformDistributionEntity(dum.getDistribution()),
                        true
                        );
            }
        });

        Collections.sort(dUsers, DistributionUser.statusComparator);
        return dUsers;
    }


    /**
     * The answer's response stays null unless setResponse is true; then it is built with form and
     * distribution user but without answers, shares or scores, so it never loops back into
     * answers.
     */
    public static ResponseAnswer transformResponseAnswer(ResponseAnswerMapping ansm, boolean setResponse) {
        if(ansm == null)
            return null;

        final ResponseAnswer ans = new ResponseAnswer(
                Long.valueOf(ansm.getID()),
                null,
                transformField(ansm.getField()),
                ansm.getValue(),
                ansm.getComment(),
                transformUser(ansm.getResponseBy(), false)
        );
        
        if(setResponse) {
            ans.setResponse(transformResponse(ansm.getResponse(),false, false, true, false));
        }

        if(ansm.getImportedObjective() != null){
            // The imported objective's weightage is copied into the field's settings JSON inside
            // the "en" object; for example, {"en":{"label":"X"}} with weightage 20 becomes
            // {"en":{"label":"X","weightage":20}}.
            ans.setImportedObjectiveId(ansm.getImportedObjective().getID());
            // Any exception, such as unparseable settings, no "en" object or a null field, is
            // caught and leaves the settings as they were, because setSettings runs only after
            // every step succeeds. The field is a fresh instance, so the change stays on this
            // answer.
            try {
                final JSONObject settingsJson = new JSONObject(ans.getField().getSettings());
                JSONObject settingsData = settingsJson.getJSONObject("en");
                settingsData.put("weightage", ansm.getImportedObjective().getWeightage());
                settingsJson.put("en", settingsData);

                ans.getField().setSettings(settingsJson.toString());
            }catch (Exception e){
            }
        }

        return ans;
    }

    /**
     * Answers are built without their response.
     */
    public static List<ResponseAnswer> transformResponseAnswerCollection(List<ResponseAnswerMapping> ansml) {
        return (List<ResponseAnswer>) CollectionUtils.collect(ansml, new Transformer(){
            @Override
            public Object transform(Object input) {
                final ResponseAnswerMapping ansm = (ResponseAnswerMapping)input;
                return TransformationUtils.transformResponseAnswer(ansm, false);
            }
        });
    }

    /**
     * Report variant: only the ID and value are copied, so no field, user or response is loaded.
     */
    public static List<ResponseAnswer> transformResponseAnswerCollectionForReport(List<ResponseAnswerMapping> ansml) {
        return (List<ResponseAnswer>) CollectionUtils.collect(ansml, new Transformer(){
            @Override
            public Object transform(Object input) {
                final ResponseAnswerMapping ansm = (ResponseAnswerMapping)input;
                return new ResponseAnswer(Long.valueOf(ansm.getID()),ansm.getValue());
            }
        });
    }


    /**
     * The response starts with every relational slot null, and each flag fills one part. Answers
     * are added without their response, so they never build this response again.
     */
    public static Response transformResponse(ResponseMapping rm, boolean setAns, boolean setShares, boolean setUserAndForm, boolean setScores) {
        if(rm == null)
            return null;

        Response response = new Response(
                Long.valueOf(rm.getID()),
                null,
                null,
                rm.getStatus(),
                rm.getCreated(),
                rm.getModified(),
                null,
                null
        );

        if(setAns) {
            response.setAnswers(
                    transformResponseAnswerCollection(Lists.newArrayList(rm.getAnswers())));
        }

        if(setShares) {
            response.setSharings(transformResponseShareCollection(Lists.newArrayList(rm.getSharings())));
        }

        // The distribution user is built without its response, which ends the
        // response→distribution user→response chain.
        if(setUserAndForm) {
            response.setForm(transformForm(rm.getForm(), true));
            response.setDistributionUser(transformDistributionUser(rm.getDistributionUser(), null, false));
        }

        if(setScores) {
            // Section scores are set only when at least one exists; otherwise the field is left
            // unset.
            if(rm.getSectionScores() != null && rm.getSectionScores().length > 0) {
                response.setSectionScores(transformSectionScoreCollection(Lists.newArrayList(rm.getSectionScores())));
            }
        }

        return response;
    }

    public static List<SectionScore> transformSectionScoreCollection(List<SectionScoreMapping> sm) {
        return (List<SectionScore>) CollectionUtils.collect(sm, new Transformer(){
            @Override
            public Object transform(Object input) {
                final SectionScoreMapping ssm = (SectionScoreMapping)input;
                return TransformationUtils.transformSectionScore(ssm);
            }
        });
    }

    /**
     * The score's response reference is left null.
     */
    public static SectionScore transformSectionScore(SectionScoreMapping ssm) {
        if(ssm == null)
            return null;

        SectionScore score = new SectionScore(
                ssm.getID(),
                null,
                ssm.getSectionId(),
                ssm.getScore()
        );

        // Group scores are attached only when the array is present and non-empty.
        if(ssm.getGroupScores() != null && ssm.getGroupScores().length > 0) {
            score.setGroupScores(transformGroupScoreCollection(Lists.newArrayList(ssm.getGroupScores())));
        }

        return score;
    }

    public static List<GroupScore> transformGroupScoreCollection(List<GroupScoreMapping> gm) {
        return (List<GroupScore>) CollectionUtils.collect(gm, new Transformer(){
            @Override
            public Object transform(Object input) {
                final GroupScoreMapping gm= (GroupScoreMapping)input;
                return TransformationUtils.transformGroupScore(gm);
            }
        });
    }

    /**
     * Copies group ID and score; the parent reference is null.
     */
    public static GroupScore transformGroupScore(GroupScoreMapping gsm) {
        if(gsm == null)
            return null;

        return new GroupScore(
                gsm.getID(),
                null,
                gsm.getGroupId(),
                gsm.getScore()
        );
    }

    /**
     * The response is bare, with all four flags false, and the user is transformed without
     * permissions.
     */
    public static ResponseShare transformResponseShare(ResponseShareMapping rsm) {
        if(rsm == null)
            return null;

        return new ResponseShare(
                Long.valueOf(rsm.getID()),
                transformResponse(rsm.getResponse(), false, false, false, false),
                transformUser(rsm.getUser(), false)
                );
    }

    public static List<ResponseShare> transformResponseShareCollection(List<ResponseShareMapping> rsm) {
        return (List<ResponseShare>) CollectionUtils.collect(rsm, new Transformer(){
            @Override
            public Object transform(Object input) {
                final ResponseShareMapping rsm = (ResponseShareMapping)input;
                return TransformationUtils.transformResponseShare(rsm);
            }
        });
    }

    /**
     * The user link must be present, since only its ID is read.
     */
    public static EmailNotification transformEmailNotification(EmailNotificationsMapping enm) {
        if(enm == null)
            return null;

        return new EmailNotification(
                Long.valueOf(enm.getID()),
                Long.valueOf(enm.getUser().getID()),
                enm.getFeedbackNotifications(),
                enm.getObjectiveNotifications(),
                enm.getReviewFormNotifications(),
                enm.getOtherNotifications(),
                enm.getUserNotifications()
        );
    }

    /**
     * The watcher's user is transformed in full but without permissions.
     */
    public static Watcher transformWatcher(WatcherMapping wm) {
        if(wm == null)
            return null;

        final User user = transformUser(wm.getUser(), false);
        return new Watcher(
                wm.getID(),
                wm.getEntityId(),
                user,
                wm.getType(),
                wm.getCreator(),
                wm.getCreated());
    }

    /**
     * Keeps only the ID and name.
     */
    public static UpraiseJob transformUpraiseJob(UpraiseJobMapping upraiseJobMapping) {
        if( null == upraiseJobMapping) {
            return null;
        }

        return new UpraiseJob(upraiseJobMapping.getID(), upraiseJobMapping.getName());
    }

    public static List<StoredFilter> transformStoredFilterCollection(List<StoredFilterMapping> sm) {
        return (List<StoredFilter>) CollectionUtils.collect(sm, new Transformer(){
            @Override
            public Object transform(Object input) {
                final StoredFilterMapping sfm = (StoredFilterMapping)input;
                return TransformationUtils.transformStoredFilter(sfm);
            }
        });
    }

    /**
     * User and team sharings hold the filter's ID as passed to the constructor, not the filter
     * object.
     */
    public static StoredFilter transformStoredFilter(StoredFilterMapping sfm) {
        if(null == sfm) {
            return null;
        }
        final StoredFilter sf = new StoredFilter(sfm.getID(),
                sfm.getUser(),
                sfm.getPage(),
                sfm.getFilterJson(),
                sfm.getName(),
                sfm.getType());
        sf.setDefaultFilter(sfm.getIsDefault());
        sf.setSharedWith(sfm.getSharedWith());
        // 2: shared with selected users and teams
        if(2 == sfm.getSharedWith()) {
            // For any other sharedWith value the sharing lists are never set, even when sharing
            // rows exist.
            if(sfm.getSFSharingMapping() != null && sfm.getSFSharingMapping().length > 0) {
                List<SFSharing> sharings = new ArrayList<>();
                for(SFSharingMapping usr : sfm.getSFSharingMapping()) {
                    sharings.add(new SFSharing(usr.getID(), sf.getId(),usr.getUserId()));
                }
                sf.setUserSharings(sharings);
            }
            if(sfm.getSFTeamSharingMapping() != null && sfm.getSFTeamSharingMapping().length > 0) {
                List<SFTeamSharing> sharings = new ArrayList<>();
                for (SFTeamSharingMapping tm : sfm.getSFTeamSharingMapping()) {
                    sharings.add(new SFTeamSharing(tm.getID(), sf.getId(), tm.getTeamId()));
                }
                sf.setTeamSharings(sharings);
            }
        }
        return sf;
    }

    public static List<UpraiseJob> transformUpraiseJobCollection(List<UpraiseJobMapping> upraiseJobMappingList) {
        return (List<UpraiseJob>) CollectionUtils.collect(upraiseJobMappingList, new Transformer() {
            @Override
            public Object transform(Object input) {
                final UpraiseJobMapping upraiseJobMapping = (UpraiseJobMapping) input;
                return TransformationUtils.transformUpraiseJob(upraiseJobMapping);
            }
        });
    }

    public static List<Watcher> transformWatcherCollection(List<WatcherMapping> watcherMappings) {
      return (List<Watcher>) CollectionUtils.collect(watcherMappings, new Transformer(){
          @Override
          public Object transform(Object input) {
              final WatcherMapping sfm = (WatcherMapping) input;
              return TransformationUtils.transformWatcher(sfm);
          }
      });
    }

    /**
     * Includes the cycle but no comments, history or key results; a deleted objective is still
     * returned.
     */
    public static Objective transformOnlyObjectiveEntity(ObjectiveMapping om) {
        return transformObjective(om, false, false, true, false, null);
    }

    /**
     * Maps each unit in order; deleted units are not filtered here.
     */
    public static List<Unit> transformUnitsCollection(final ArrayList<UnitMapping> um){
        return (List<Unit>) CollectionUtils.collect(um, new Transformer(){
            @Override
            public Object transform(Object input) {
                final UnitMapping unitMapping = (UnitMapping) input;
                return TransformationUtils.transformUnit(unitMapping);
            }
        });
    }
    /**
     * The deleted flag is copied so callers can filter; a null mapping yields null.
     */
    public static Unit transformUnit(UnitMapping um) {
        if (um == null)
            return null;

        return new Unit(
                um.getID(),
                um.getName(),
                um.getCreator(),
                um.getModifiedBy(),
                um.getCreated(),
                um.getModified(),
                um.getIsDeleted()
        );
    }

    /**
     * Copies the status fields; a null mapping yields null.
     */
    public static ConfidenceStatus transformConfidenceStatus(ConfidenceStatusMapping csm){
        if (csm == null)
            return null;

        return new ConfidenceStatus(
                csm.getID(),
                csm.getDisplayName(),
                csm.getKey(),
                csm.getColorCode(),
                csm.getScoreRange()
        );
    }

    /**
     * Maps each status in order; a null element becomes a null entry.
     */
    public static List<ConfidenceStatus> transformConfidenceStatusCollection(final ArrayList<ConfidenceStatusMapping> ohgm) {

        return (List<ConfidenceStatus>) CollectionUtils.collect(ohgm, new Transformer() {
            @Override
            public Object transform(Object input) {
                final ConfidenceStatusMapping cs = (ConfidenceStatusMapping)input;
                return TransformationUtils.transformConfidenceStatus(cs);
            }
        });
    }

    /**
     * The hide-permission flag is set after construction.
     */
    public static PermissionModules transformPermissionModules(PermissionModulesMapping mapping){
        if (mapping == null){
            return null;
        }
        PermissionModules permissionModules = new PermissionModules(
                mapping.getId(),
                mapping.getModuleName(),
                mapping.getSubModuleName(),
                mapping.getPermName(),
                mapping.getSequense()
        );
        permissionModules.setHidePermission(mapping.getHidePermission());
        return permissionModules;
    }

    /**
     * The module is rebuilt from the option's linked module, which must be present; the option's
     * sequence is set after construction.
     */
    public static PermissionOption transformPermissionOption(PermissionOptionMapping mapping){
        if (mapping == null){
            return null;
        }
        PermissionModules permissionModules = new PermissionModules(
                mapping.getPermModule().getId(),
                mapping.getPermModule().getModuleName(),
                mapping.getPermModule().getSubModuleName(),
                mapping.getPermModule().getPermName(),
                mapping.getPermModule().getSequense());

        PermissionOption permissionOption = new PermissionOption(
                mapping.getId(),
                permissionModules,
                mapping.getOptionName()
        );
        permissionOption.setSequense(mapping.getSequense());
        return permissionOption;
    }

    /**
     * The role inside each permission has null permissions, so roles never nest further. The
     * option is null when the mapping has none, and the linked module and role must both be
     * present.
     */
    public static Permissions transformPermissions(PermissionsMapping mapping){
        if(mapping == null){
            return null;
        }

        PermissionModules permissionModules = new PermissionModules(
                mapping.getPermModule().getId(),
                mapping.getPermModule().getModuleName(),
                mapping.getPermModule().getSubModuleName(),
                mapping.getPermModule().getPermName(),
                mapping.getPermModule().getSequense());

        PermissionOption permissionOption = null;
        if(mapping.getPermOpts() != null){
            permissionOption = new PermissionOption(
                    mapping.getPermOpts().getId(),
                    permissionModules,
                    mapping.getPermOpts().getOptionName());
        }

        Role role = new Role(
                mapping.getRole().getID(),
                mapping.getRole().getName(),
                mapping.getRole().getLabel(),
                mapping.getRole().getDeleted(),
                mapping.getRole().getIsDefault(),
                null
        );

        return new Permissions(
                mapping.getID(),
                role,
                mapping.getPermission(),
                permissionModules,
                permissionOption
        );
    }

    /**
     * Maps each permission in order.
     */
    public static List<Permissions> transformPermissionsCollection(final ArrayList<PermissionsMapping> ohgm) {

        return (List<Permissions>) CollectionUtils.collect(ohgm, new Transformer() {
            @Override
            public Object transform(Object input) {
                final PermissionsMapping mapping = (PermissionsMapping)input;
                return TransformationUtils.transformPermissions(mapping);
            }
        });
    }

    /**
     * There is no null guard, so the mapping must be non-null. The permission list is null when
     * there are none, unlike transformUserRole, which yields an empty list.
     */
    public static Role transformRole(RoleMapping mapping) {
        Role roleVo = new Role(
                mapping.getID(),
                mapping.getName(),
                mapping.getLabel(),
                mapping.getDeleted(),
                mapping.getIsDefault(),
                null
                );

        List<Permissions> permissions = null;
        if (mapping.getPermissions() != null && mapping.getPermissions().length > 0) {
            permissions = new ArrayList<>();
            for(PermissionsMapping p : mapping.getPermissions()){
                permissions.add(transformPermissions(p));
            }
        }

        roleVo.setPermissions(permissions);
        roleVo.setIsEditPermission(mapping.getIsEditPermission());

        return roleVo;
    }


    /**
     * Each role is built with its permissions.
     */
    public static List<Role> transformRoleCollection(final ArrayList<RoleMapping> roleMappings) {

        return (List<Role>) CollectionUtils.collect(roleMappings, new Transformer() {
            @Override
            public Object transform(Object input) {
                final RoleMapping mapping = (RoleMapping)input;
                return TransformationUtils.transformRole(mapping);
            }
        });
    }

    /**
     * The owning key result reference is left null; the caller keeps the link.
     */
    public static ObjectiveKRProgressConfig transformObjectiveKRProgressConfig(ObjectiveKRProgressConfigMapping progressConfigMapping) {
        if(progressConfigMapping == null)
            return null;

        return new ObjectiveKRProgressConfig(
                Long.valueOf(progressConfigMapping.getID()),
                null,
                progressConfigMapping.getAggrFunction(),
                progressConfigMapping.getField(),
                progressConfigMapping.getJql(),
                progressConfigMapping.getCreator(),
                progressConfigMapping.getModifiedBy(),
                progressConfigMapping.getCreated(),
                progressConfigMapping.getModified()
        );
    }
}
