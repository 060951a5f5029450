/*
 * Stores comments on objectives through ActiveObjects, together with per-user sharing rows that
 * point back at each comment, and records create, edit and delete activity through
 * ActivityLogService. Each write path saves the comment row, adjusts its CommentSharingMapping
 * rows, then reloads the comment and converts it with TransformationUtils before returning or
 * logging it. The isCreate flag on create and update decides whether an activity entry is written,
 * while a successful delete always logs one. A comment referenced by an objective history group is
 * refused deletion, and createActivityLog needs the comment's parent objective to be set.
 */
package com.lantetia.upraise.dao.objectives.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.objectives.ObjectiveCommentDAO;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.common.CommentSharing;
import com.lantetia.upraise.models.common.activeobjects.CommentSharingMapping;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCommentMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryGroupMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ObjectiveCommentDAOImpl
    implements ObjectiveCommentDAO
{
    private final ActiveObjects ao;
    private final ActivityLogService activityLogService;

    public ObjectiveCommentDAOImpl(ActiveObjects ao, ActivityLogService activityLogService)
    {
        this.ao = Preconditions.checkNotNull(ao);
        this.activityLogService = activityLogService;
    }

    @Override
    public ObjectiveComment getObjectiveComment(final Integer objectiveCommentId)
    {
        // The null second argument means no parent Objective is handed to the transform here,
        // unlike getObjectiveComments, which passes one.
        ObjectiveCommentMapping objectiveComment = ao.get(ObjectiveCommentMapping.class, objectiveCommentId);
        return TransformationUtils.transformObjectiveComment(objectiveComment, null);
    }

    @Override
    public ObjectiveComment createObjectiveComment(final ObjectiveComment objectiveComment, boolean isCreate)
    {
        // One UTC calendar supplies the fallback time for both CREATED and MODIFIED, so a new
        // comment with neither set gets the same instant in both columns.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Event defaults to 1 when the caller leaves it null; any other value is stored as given.
        Integer commentEvent = objectiveComment.getEvent();
        if (objectiveComment.getEvent() == null)
        {
            commentEvent = 1;
        }

        // The objective and sharedWith must be non-null here, because the objective's ID fills
        // OBJECTIVE_ID and sharedWith is read through longValue().
        final ObjectiveCommentMapping mapping = ao.create(ObjectiveCommentMapping.class,
                new DBParam("OBJECTIVE_ID", objectiveComment.getObjective().getID()),
                new DBParam("MESSAGE", objectiveComment.getMessage()),
                new DBParam("CREATOR", objectiveComment.getCreator()),
                new DBParam("CREATED", objectiveComment.getCreated() != null ? objectiveComment.getCreated() : cal.getTime()),
                new DBParam("MODIFIED", objectiveComment.getModified() != null ? objectiveComment.getModified() : cal.getTime()),
                new DBParam("OKR_ID", objectiveComment.getObjectiveKeyResultId()),
                new DBParam("SHARED_WITH", objectiveComment.getSharedWith().longValue()),
                new DBParam("OKR_TYPE", objectiveComment.getOkrType()),
                new DBParam("EVENT", commentEvent));

        // One sharing row is written per CommentSharing entry, keyed by the new comment's ID and
        // with TYPE 1. A null or empty list writes none, and a username listed twice gets two
        // rows.
        if (objectiveComment.getCommentSharing() != null && objectiveComment.getCommentSharing().size() > 0)
        {
            for (CommentSharing fs : objectiveComment.getCommentSharing())
            {
                ao.create(CommentSharingMapping.class,
                        new DBParam("OBJECTIVE_COMMENT_ID", mapping.getID()),
                        new DBParam("USERNAME", fs.getUsername()),
                        new DBParam("TYPE", 1L));
            }
        }



        // The comment is fetched again by ID, so the returned model is built from the stored
        // entity rather than from the input.
        ObjectiveCommentMapping created = ao.get(ObjectiveCommentMapping.class, mapping.getID());
        ObjectiveComment createdComment = TransformationUtils.transformObjectiveComment(created, null);

        // A "Created" entry is logged only when isCreate is true, with the stored creator as owner
        // and no message JSON.
        if(isCreate){
            createActivityLog(createdComment,"Created",created.getCreator(),null);
    	}
        return createdComment;
    }

    @Override
    public ObjectiveComment updateObjectiveComment(ObjectiveComment comment, boolean isCreate)
    {
        // comment.getID() must be non-null. Its int value selects the row, and its Long value is
        // written as OBJECTIVE_COMMENT_ID on any new sharing rows.
        Long objectiveCommentId = comment.getID();
        final ObjectiveCommentMapping mapping = ao.get(ObjectiveCommentMapping.class, comment.getID().intValue());

        // Modified is always reset to now in UTC; only message and sharedWith are copied from the
        // input, and creator, created, event and OKR fields keep their stored values.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        mapping.setModified(current);
        mapping.setMessage(comment.getMessage());
        mapping.setSharedWith(comment.getSharedWith().longValue());

        CommentSharingMapping[] oldSharings = mapping.getCommentSharing();
        List<CommentSharing> newSharings = comment.getCommentSharing();

        // With existing sharing rows, the two sets are reconciled by username: new names are
        // inserted, names no longer listed are deleted, and names in both are left alone. For
        // example, old {a, b} and new {b, c} creates c, deletes a and keeps b. newSharings is
        // iterated directly in this branch, so it must be non-null.
        if (oldSharings != null && oldSharings.length > 0)
        {
            for (CommentSharing n : newSharings)
            {
                boolean createnew = true;
                for (CommentSharingMapping o : oldSharings)
                {
                    if (n.getUsername().equals(o.getUsername()))
                    {
                        createnew = false;
                        break;
                    }
                }
                if (createnew)
                {
                    ao.create(CommentSharingMapping.class,
                            new DBParam("OBJECTIVE_COMMENT_ID", objectiveCommentId),
                            new DBParam("USERNAME", n.getUsername()),
                            new DBParam("TYPE", 1L));
                }
            }

            for (CommentSharingMapping o : oldSharings)
            {
                boolean deleteold = true;
                for (CommentSharing n : newSharings)
                {
                    if (o.getUsername().equals(n.getUsername()))
                    {
                        deleteold = false;
                        break;
                    }
                }
                if (deleteold)
                {
                    ao.delete(o);
                }
            }
        }
        else
        {
            // With no existing rows, every supplied username becomes a new row; a null list leaves
            // the comment unshared.
            if (newSharings != null)
            {
                for (CommentSharing s : newSharings)
                {
                    ao.create(CommentSharingMapping.class,
                            new DBParam("OBJECTIVE_COMMENT_ID", objectiveCommentId),
                            new DBParam("USERNAME", s.getUsername()),
                            new DBParam("TYPE", 1L));
                }
            }
        }
        // save() writes the modified, message and sharedWith changes; the sharing rows above were
        // created or deleted directly and do not depend on it.
        mapping.save();

        ObjectiveCommentMapping updatedMapping = ao.get(ObjectiveCommentMapping.class, comment.getID().intValue());
        ObjectiveComment createdComment = TransformationUtils.transformObjectiveComment(updatedMapping, null);
        // An "Edited" entry is logged only when isCreate is true; its owner is the creator carried
        // by the input comment.
        if(isCreate){
            createActivityLog(createdComment,"Edited",comment.getCreator(),null);
        }
        return createdComment;
    }

    @Override
    public boolean deleteObjectiveComment(Long objectiveCommentId, String user)
    {
	//Check whether the comment is referenced by a history group
        ObjectiveHistoryGroupMapping[] historyGroups =
                ao.find(ObjectiveHistoryGroupMapping.class,
                        Query.select().where("OBJECTIVE_COMMENT_MAPPING_ID = ?", objectiveCommentId).limit(1));

        // limit(1) is enough because only existence matters. Any reference returns false and
        // leaves the comment and its sharing rows in place.
        if (historyGroups != null && historyGroups.length > 0)
        {
            return false;
        }

        // Get the comment
        ObjectiveCommentMapping commentMapping = ao.get(ObjectiveCommentMapping.class, objectiveCommentId.intValue());
        // The comment is converted before anything is deleted, so its objective, message and
        // sharing data are still available for the activity entry afterwards.
        ObjectiveComment createdComment = TransformationUtils.transformObjectiveComment(commentMapping, null);
        String sharingCsv = "";

        // Each sharing row's username is appended with a trailing comma and the row is deleted.
        // The emptiness test reads the converted model, while the loop walks the entity's own
        // sharing array.
        if (createdComment.getCommentSharing() != null && createdComment.getCommentSharing().size() > 0)
        {
            for (CommentSharingMapping sharing : commentMapping.getCommentSharing())
            {
                sharingCsv += sharing.getUsername() + ",";
                ao.delete(sharing);
            }
        }

        // chop removes the final comma, so users a and b give "a,b"; with no sharing the string
        // stays empty.
        sharingCsv = StringUtils.chop(sharingCsv);
        // The snapshot is assembled by hand, e.g. {"objectiveId":5, "okrId":"7", "sharedWith":2,
        // "sharingCsv":"a,b", "message":"...", "creator":"..."}. The message goes through
        // escapeJson so that quotes or newlines in it keep the JSON well formed.
        String msgJson = "{\"objectiveId\":" + createdComment.getObjective().getID();
        		msgJson += ", \"okrId\":\"" + commentMapping.getOkrId() + "\"";        
        		msgJson += ", \"sharedWith\":" + createdComment.getSharedWith();		
        		msgJson += ", \"sharingCsv\":\"" + sharingCsv + "\"";
        		msgJson += ", \"message\":\"" + StringEscapeUtils.escapeJson(createdComment.getMessage()) + "\"";
        		msgJson += ", \"creator\":\"" + createdComment.getCreator()+ "\"}";			
        // The comment row is removed after its sharing rows. The activity entry then names the
        // deleting user as owner and carries the snapshot as its message.
        ao.delete(commentMapping);
        createActivityLog(createdComment,"Deleted",user,msgJson);		
	    	
        return true;
    }

    @Override
    public List<ObjectiveComment> getObjectiveComments(Long objectiveId)
    {
        // Selects the comments of one objective, newest first by descending ID, under the alias
        // objComment.
        Query query = Query.select().alias(ObjectiveCommentMapping.class, "objComment").where("objComment.OBJECTIVE_ID = ?",
                objectiveId.intValue()).order("ID DESC");
        ObjectiveCommentMapping[] mappings = ao.find(ObjectiveCommentMapping.class, query);

        // The parent objective is loaded and converted once and passed to the collection transform
        // along with all the comment entities.
        Objective obj = TransformationUtils.transformObjective(ao.get(ObjectiveMapping.class, objectiveId.intValue()), false, false, false);
        return TransformationUtils.transformObjectiveCommentCollection(Lists.newArrayList(mappings), obj);
    }
    
    /**
     * Builds an ActivityLog in category "Objective" whose object is the comment, typed by
     * ObjectiveCommentMapping's class name, and whose parent is the comment's objective by ID and
     * title. Both the comment and its objective must therefore be non-null. msgJson is null for
     * created and edited entries and holds the snapshot for deletions.
     */
    public void createActivityLog(ObjectiveComment objective,String activity,String owner,String msgJson) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	final ActivityLog activityLog = new ActivityLog();
    	activityLog.setCategory("Objective");
    	activityLog.setCreated(cal.getTime());
    	activityLog.setCreator(owner);
    	activityLog.setMessage(msgJson);
    	activityLog.setObjectId(Long.toString(objective.getID()));
    	activityLog.setObjectType(ObjectiveCommentMapping.class.getName());
    	activityLog.setObjectParentId(Long.toString(objective.getObjective().getID()));
    	activityLog.setObjectParentName(objective.getObjective().getTitle());
    	activityLog.setActivity(activity);
    	activityLogService.createActivityLog(activityLog);
    }
}
