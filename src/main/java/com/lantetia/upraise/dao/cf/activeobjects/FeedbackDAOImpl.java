/*
 * Stores feedback entries through Active Objects and answers the read-side questions about them:
 * single lookups, per-receiver insight views, tag summaries, trend charts, dashboard counts and a
 * paged search. Each create, edit or delete also writes an activity-log entry through
 * createActivityLog. Visibility comes from FeedbackPermission checks, turned into extra WHERE
 * conditions on SHARED_WITH, on the creator id and on user- or team-sharing join rows.
 * buildFilterWhereClause and buildCommonWhereClause turn a FeedbackSearchFilter into an SQL
 * fragment plus a positional parameter list, and callers append to both in the same order.
 * searchFeedback runs hand-built SQL on a JDBC connection from a read-only executor, then loads
 * comments, sharings and labels for each row through ao.
 */
package com.lantetia.upraise.dao.cf.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.ao.JdbcQuery;
import com.lantetia.upraise.dao.ao.db.resultbuilder.FeedbackBuilder;
import com.lantetia.upraise.dao.cf.FeedbackDAO;
import com.lantetia.upraise.dao.cf.FeedbackTagDAO;
import com.lantetia.upraise.dao.user.UserDAO;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackComment;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.cf.FeedbackTeamSharing;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackCommentMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackLabelMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackRequestMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackSharingMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackTagMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackTeamSharingMapping;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.common.activeobjects.TodoExcludedItemMapping;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.RoleMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleMapping;
import com.lantetia.upraise.models.user.activeobjects.UserTeamMapping;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.FeedbackTagSummary;
import com.lantetia.upraise.vos.FeedbackTrend;
import com.lantetia.upraise.vos.IssueFeedbackSummary;
import com.lantetia.upraise.vos.LineChartTrend;
import com.lantetia.upraise.vos.UserFeedback;
import com.lantetia.upraise.vos.UserFeedbackResult;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own; everything lives in the database. Several methods do change
 * the FeedbackSearchFilter they receive (receivers, feedbackForUser), and callers see those
 * changes after the call returns.
 */
public class FeedbackDAOImpl implements FeedbackDAO {

    private static final Logger log = LoggerFactory.getLogger(FeedbackDAOImpl.class);
    
    private final ActiveObjects ao;
    private final FeedbackTagDAO tagDao;
    private final UserDAO userDao;
    private final SettingsService settingsService;
    private final ActivityLogService activityLogService;
    /**
     * Used only by searchFeedback, to get a read-only transactional executor that hands over a raw
     * JDBC Connection.
     */
    private final TransactionalExecutorFactory executorFactory;
    
    public FeedbackDAOImpl(ActiveObjects ao, FeedbackTagDAO tagDao, UserDAO userDao, ActivityLogService activityLogService,
    		SettingsService settingsService,
    		TransactionalExecutorFactory executorFactory) {
        // Only ao is checked for null when the object is built; the other collaborators are stored
        // as given and fail later, at first use, if missing.
        this.ao = Preconditions.checkNotNull(ao);
        this.tagDao = tagDao;
        this.userDao = userDao;
        this.settingsService = settingsService;
        this.activityLogService = activityLogService;
        this.executorFactory = executorFactory;
    }
    
    /**
     * Writes one FeedbackMapping row per receiver username, each with its own user-sharing,
     * team-sharing and label link rows and its own "Created" activity entry. The return value is
     * the transformed row of the last receiver only. An empty receivers list creates nothing and
     * returns null.
     */
    public Feedback createFeedback(Feedback feedback) {
    	Feedback createdFeedback =null;
    	for(String reciver :feedback.getReceivers()){
    		// A fresh UTC calendar is taken per receiver, and the same instant is written to both
    		// CREATED and MODIFIED, so a new row starts out unmodified.
    		Calendar cal =Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    		// The receiver's id is read straight from the lookup result, so every receiver name
    		// must resolve to a user.
    		User reciverUser=userDao.findByUsername(null, reciver);
    		// RESOURCE_TYPE rule: "INDEPENDENT" is stored as given. Any other type is kept only
    		// when the resource id is non-blank; otherwise an empty string is stored. Example:
    		// type "ISSUE" with resource id "" stores "", while "ISSUE" with "ABC-1" stores
    		// "ISSUE".
    		FeedbackMapping mapping = ao.create(FeedbackMapping.class, new DBParam("MESSAGE", feedback.getMessage()),
                    new DBParam("FEEDBACK_TAG_ID", feedback.getFeedbackTag().getId()),
                    new DBParam("CREATOR", feedback.getCreator()), new DBParam("FEEDBACK_CREATOR_ID", feedback.getCreatorId()),
                    new DBParam("RECEIVER", reciver),new DBParam("FEEDBACK_RECEIVER_ID", reciverUser.getId()),
                    new DBParam("RESOURCE_ID", feedback.getResourceId()), 
                    new DBParam("RESOURCE_TYPE", ("INDEPENDENT".equals(feedback.getResourceType())) ? feedback.getResourceType() :
                    	(StringUtils.isNotBlank(feedback.getResourceId())) ? feedback.getResourceType() : ""),
                    new DBParam("SHARED_WITH", feedback.getSharedWith()),
                    new DBParam("FEEDBACK_REQUEST_ID",(feedback.getFeedbackRequest()!=null?feedback.getFeedbackRequest().getID():null)),
                    new DBParam("CREATED", cal.getTime()), new DBParam("MODIFIED", cal.getTime()));
            
            // Re-reads the new row by id so that the relation setters below work on a loaded
            // entity rather than on the object returned by create.
            FeedbackMapping created = ao.get(FeedbackMapping.class, mapping.getID());
            FeedbackTagMapping tag = ao.get(FeedbackTagMapping.class, feedback.getFeedbackTag().getId().intValue());
            
            if (feedback.getFeedbackRequest() != null) {
                FeedbackRequestMapping fr = ao.get(FeedbackRequestMapping.class, feedback.getFeedbackRequest().getID().intValue());
                created.setFeedbackRequest(fr);
                ao.deleteWithSQL(TodoExcludedItemMapping.class, "ENTITY_ID = ? AND TYPE = ?", feedback.getFeedbackRequest().getID(), "Feedback");
            }
            
            // The tag is linked as an entity here as well as written as the raw FEEDBACK_TAG_ID
            // column above.
            created.setFeedbackTag(tag);
            
            // Each sharing row stores both the username and the resolved user id. The visibility
            // queries in this class match on USER_ID, so every shared name must resolve to a user.
            if (feedback.getFeedbackSharings() != null && feedback.getFeedbackSharings().size() > 0) {
                for (FeedbackSharing fs : feedback.getFeedbackSharings()) {
                	User sharedUser=userDao.findByUsername(null, fs.getUsername());
                    ao.create(FeedbackSharingMapping.class, new DBParam("FEEDBACK_ID", mapping.getID()), 
                            new DBParam("USERNAME", fs.getUsername()),
                            new DBParam("USER_ID", sharedUser.getId()));
                }
            }
            
            if (feedback.getFeedbackTeamSharings() != null && feedback.getFeedbackTeamSharings().size() > 0) {
                for (FeedbackTeamSharing fs : feedback.getFeedbackTeamSharings()) {
                    ao.create(FeedbackTeamSharingMapping.class, new DBParam("FEEDBACK_ID", mapping.getID()), 
                            new DBParam("TEAM_ID", fs.getTeam().getId()));
                }
            }
            
            if (feedback.getLabels() != null && feedback.getLabels().size() > 0) {
                for (Label ol : feedback.getLabels()) {
                    ao.create(FeedbackLabelMapping.class, new DBParam("FEEDBACK_ID", mapping.getID()), 
                            new DBParam("LABEL_ID", ol.getId()));
                }
            }
            // Overwritten on every loop pass, which is why only the last receiver's feedback is
            // returned.
            createdFeedback= TransformationUtils.transformFeedback(created);
            createActivityLog(createdFeedback, "Created", feedback.getCreator(),null);
    	}   
        return createdFeedback;
    }
    
    public boolean isFeedbackAssociatedWithIssue(final String issueKey) {
        // Matches only rows whose type is exactly "ISSUE", so an issue key stored under another
        // resource type does not count.
        Query q = Query.select().from(FeedbackMapping.class).where("RESOURCE_ID = ? AND RESOURCE_TYPE = ?", issueKey, "ISSUE");
        
        int count = ao.count(FeedbackMapping.class, q);
        
        return count > 0;
    }
    
    public Feedback retrieveFeedback(Long id) {
        // The Long id is narrowed with intValue before lookup, because entity ids here are ints.
        FeedbackMapping feedback = ao.get(FeedbackMapping.class, id.intValue());
        
        return TransformationUtils.transformFeedback(feedback);
    }
    
    /**
     * Overwrites the scalar fields of an existing row from the model, using only the first
     * receiver. User sharings are replaced as a whole; team sharings and labels are compared
     * against the stored rows so that unchanged links keep their rows. Logs "Edited" with the
     * incoming object's creator as owner.
     */
    public Feedback updateFeedback(Feedback feedback) {
        FeedbackMapping mapping = ao.get(FeedbackMapping.class, feedback.getID().intValue());
        // The tag is loaded before the mapping is null-checked, so the tag id must be valid even
        // when the feedback row is missing.
        FeedbackTagMapping tag = ao.get(FeedbackTagMapping.class, feedback.getFeedbackTag().getId().intValue());
        
        Calendar cal =Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	Timestamp current = new Timestamp(cal.getTimeInMillis());
        
        if (mapping != null) {
            mapping.setFeedbackTag(tag);
            mapping.setMessage(feedback.getMessage());
            mapping.setResourceId(feedback.getResourceId());
            mapping.setResourceType(("INDEPENDENT".equals(feedback.getResourceType())) ? feedback.getResourceType() :
            	(StringUtils.isNotBlank(feedback.getResourceId())) ? feedback.getResourceType() : "");
            // Index 0 means the receivers list must hold at least one name; any further receivers
            // are ignored on edit.
            mapping.setReceiver(feedback.getReceivers().get(0));
            
            User reciverUser=userDao.findByUsername(null, feedback.getReceivers().get(0));
            // The receiver relation is set through its UserMapping entity, while the RECEIVER
            // column takes the username.
            UserMapping recivermapping = ao.get(UserMapping.class, reciverUser.getId().intValue());
            mapping.setFeedbackReceiver(recivermapping);
            mapping.setSharedWith(feedback.getSharedWith());
            mapping.setModified(current);
            // save() writes the scalar setters. The link rows below are separate entities created
            // and deleted directly, and they do not depend on this save.
            mapping.save();
            
            // User sharings are not compared: every old row is deleted and each new one is created
            // again, so sharing rows get new ids on every edit.
            FeedbackSharingMapping[] oldSharings = mapping.getFeedbackSharings();
            
            if (oldSharings != null && oldSharings.length > 0) {
                ao.delete(oldSharings);
            }
            
            List<FeedbackSharing> newSharings = feedback.getFeedbackSharings();
            
            if (newSharings != null) {
	            for (FeedbackSharing s : newSharings) {
	            	User sharedUser=userDao.findByUsername(null, s.getUsername());
	                ao.create(FeedbackSharingMapping.class, new DBParam("FEEDBACK_ID", mapping.getID()), 
	                        new DBParam("USERNAME", s.getUsername()),new DBParam("USER_ID", sharedUser.getId()));
	            }
            }
            
            // Compare old and new team sharings
            FeedbackTeamSharingMapping[] oldTeamSharings = mapping.getFeedbackTeamSharings();
            List<FeedbackTeamSharing> newTeamSharings = feedback.getFeedbackTeamSharings() != null
                    ? feedback.getFeedbackTeamSharings() : Collections.<FeedbackTeamSharing>emptyList();
            
            // Team sharings are compared by team id. New teams missing from the old rows get a
            // row, old rows whose team is missing from the new list are deleted, and matching ones
            // are left untouched. Example: old {5,7}, new {7,9} creates a row for 9, deletes the
            // row for 5 and keeps the one for 7. A null list counts as empty.
            if (oldTeamSharings != null && oldTeamSharings.length > 0) {
            	for (FeedbackTeamSharing n : newTeamSharings) {
            		boolean createnew = true;
	                for (FeedbackTeamSharingMapping o : oldTeamSharings) {
	                    if (n.getTeam().getId().equals(o.getTeam().getID())) {
	                        createnew = false;
	                        break;
	                    }
					}
	                if (createnew) {
		                ao.create(FeedbackTeamSharingMapping.class, new DBParam("FEEDBACK_ID", mapping.getID()), 
	                            new DBParam("TEAM_ID", n.getTeam().getId()));
	                }
				}

                // The second pass over the old rows finds the deletions. It is kept separate from
                // the creation pass so that rows created above are never checked for deletion.
                for (FeedbackTeamSharingMapping o : oldTeamSharings) {
	                boolean deleteold = true;

                    for (FeedbackTeamSharing n : newTeamSharings) {
                        if (n.getTeam().getId().equals(o.getTeam().getID())) {
                            deleteold = false;
                            break;
                        }
					}
                    if (deleteold) {
                        ao.delete(o);
                    }
				}
            } else {
            	// With no stored team rows, every requested team is simply created.
            	if (newTeamSharings != null) {
	            	for (FeedbackTeamSharing s : newTeamSharings) {
	                    ao.create(FeedbackTeamSharingMapping.class, new DBParam("FEEDBACK_ID", mapping.getID()), 
	                            new DBParam("TEAM_ID", s.getTeam().getId()));
	            	}
            	}
            }
            
            // Compare old and new labels list
            mapping = ao.get(FeedbackMapping.class, feedback.getID().intValue());
            mapping.setFeedbackTag(tag);
            
            // mapping was fetched again just above, so the label array reflects the link rows as
            // they are now in the database.
            LabelMapping[] oldLabels = mapping.getLabels();
            List<Label> newLabels = feedback.getLabels() != null ? feedback.getLabels() : Collections.<Label>emptyList();

            // Labels are compared by name, not by id. A new label whose name matches an old one
            // creates nothing; otherwise a link row is created with the new label's id. Example:
            // old names {bug, ui}, new {ui, api} adds api, removes bug and keeps ui.
            if (oldLabels != null && oldLabels.length > 0) {
            	for (Label n : newLabels) {
            		boolean createnew = true;
	                for (LabelMapping o : oldLabels) {
	                    if (n.getName().equals(o.getName())) {
	                        createnew = false;
	                        break;
	                    }
					}
	                if (createnew) {
		                ao.create(FeedbackLabelMapping.class, new DBParam("FEEDBACK_ID", mapping.getID()), 
	                            new DBParam("LABEL_ID", n.getId()));
	                }
				}

                for (LabelMapping o : oldLabels) {
	                boolean deleteold = true;

                    for (Label n : newLabels) {
                        if (o.getName().equals(n.getName())) {
                            deleteold = false;
                            break;
                        }
					}
                    if (deleteold) {
                    	// The link row to drop is found by feedback id and the old label's id,
                    	// limited to a single row.
                    	FeedbackLabelMapping[] forDelete = ao.find(FeedbackLabelMapping.class, Query.select().where("FEEDBACK_ID = ? AND LABEL_ID = ?", 
                    			mapping.getID(), o.getID()).limit(1));
                        ao.delete(forDelete);
                    }
				}
            } else {
            	// With no stored labels, every requested label gets a link row; a null list leaves
            	// labels empty.
            	if (newLabels != null) {
	                for (Label s : newLabels) {
	                    ao.create(FeedbackLabelMapping.class, new DBParam("FEEDBACK_ID", mapping.getID()), 
	                            new DBParam("LABEL_ID", s.getId()));
	                }
            	}
            }
        }
        // The activity entry uses a transform of the saved mapping, and a separate transform of
        // the same mapping is what gets returned.
        Feedback createdFeedback= TransformationUtils.transformFeedback(mapping);
        createActivityLog(createdFeedback, "Edited", feedback.getCreator(),null);
        return TransformationUtils.transformFeedback(mapping);
    }

    /**
     * Removes dependent rows first (comments, user sharings, team sharings, label links), then the
     * feedback row itself, then logs "Deleted" with a JSON snapshot. The snapshot has to be taken
     * before the feedback row is deleted.
     */
    public void deleteFeedback(Long feedbackId) {
        FeedbackMapping feedback = ao.get(FeedbackMapping.class, feedbackId.intValue());
        FeedbackCommentMapping[] comments = feedback.getFeedbackComments();
        
        if (comments != null && comments.length > 0) {
            ao.delete(comments);
        }
        
        FeedbackSharingMapping[] sharings = feedback.getFeedbackSharings();
        // Usernames are collected as "a,b," with a trailing comma; the chop below turns this into
        // "a,b", and an empty string stays empty.
        String sharingCsv="";
        
        if (sharings != null && sharings.length > 0) {
            for(FeedbackSharingMapping sharing : sharings){
            	sharingCsv = sharingCsv + sharing.getUser().getUsername()+",";
            }
        	ao.delete(sharings);
        }
        
        FeedbackTeamSharingMapping[] teamSharings = feedback.getFeedbackTeamSharings();
        String teamSharingCsv="";
        
        if (teamSharings != null && teamSharings.length > 0) {
        	for(FeedbackTeamSharingMapping sharing : teamSharings){
            	teamSharingCsv = teamSharingCsv + sharing.getTeam().getName()+",";
            }
            ao.delete(teamSharings);
        }

        // Label links are found with an explicit FEEDBACK_ID query instead of through an entity
        // relation.
        FeedbackLabelMapping[] labels = ao.find(FeedbackLabelMapping.class, "FEEDBACK_ID = ?", feedback.getID());

        if (labels != null && labels.length > 0) {
            ao.delete(labels);
        }
        
        // Transformed before ao.delete so that the creator, receiver, tag and created date can
        // still be read for the log message.
        Feedback deleted= TransformationUtils.transformFeedback(feedback);
        ao.delete(feedback);
        sharingCsv=StringUtils.chop(sharingCsv);
        String tag=deleted.getFeedbackTag()!=null ? deleted.getFeedbackTag().getText() : "";
        String color=deleted.getFeedbackTag()!=null ? deleted.getFeedbackTag().getColorCode() : "";
        // The created date is written into the message as dd/MMM/yyyy text rather than as a
        // timestamp.
        String created=DateFormatter.format(deleted.getCreated(), "dd/MMM/yyyy");
        // The JSON is built by hand. Every string value goes through escapeJson so quotes and
        // control characters in messages cannot break the structure. sharedWith is inserted
        // unquoted as a number. The receiver is taken from index 0.
        String msgJson="{\"creator\":\""+StringEscapeUtils.escapeJson(deleted.getCreator())+
        		"\", \"receiver\":\""+StringEscapeUtils.escapeJson(deleted.getReceivers().get(0))+"\", \"sharedWith\":"+deleted.getSharedWith()+", \"sharingCsv\":\""+StringEscapeUtils.escapeJson(sharingCsv)+
        		"\", \"teamSharingCsv\":\""+StringEscapeUtils.escapeJson(teamSharingCsv)+"\", \"message\":\""+StringEscapeUtils.escapeJson(deleted.getMessage())+
        		"\", \"tagText\":\""+StringEscapeUtils.escapeJson(tag)+"\", \"tagColor\":\""+StringEscapeUtils.escapeJson(color)+"\", \"created\":\""+StringEscapeUtils.escapeJson(created)+"\"}";
        
        // The owner of the "Deleted" entry is the feedback's creator, not whoever performed the
        // deletion.
        createActivityLog(deleted, "Deleted", deleted.getCreator(), msgJson);
    }
    
    public IssueFeedbackSummary getIssueFeedbackSummary(Long companyId, String loggedInUserId, String issueKey) {
    	// TODO Check permission to access this company
    	// TODO Check permission to access this project
    	// TODO Check permission to access this issue
    	// TODO Check permission to view issue summary
    	
    	int total = ao.count(FeedbackMapping.class, "RESOURCE_ID = ?", issueKey);
    	// The count matches RESOURCE_ID for any resource type, unlike
    	// isFeedbackAssociatedWithIssue. The second summary figure is always 0.
    	return new IssueFeedbackSummary(total, 0L);
    }
    
    /**
     * Turns the filter into a WHERE fragment plus a parameter list in placeholder order, returned
     * in a raw Map under "query" and "params". The fragment refers to the aliases fm, f, um and
     * olm, and the caller's Query must define whichever of them appear. The returned list is
     * mutable, and callers append their own conditions and values to both parts in step.
     */
    private Map buildFilterWhereClause(FeedbackSearchFilter filter,boolean setSharedWith,String loggedInUser){
    	List params = new ArrayList();
        StringBuilder query = new StringBuilder();
        // A full date range covers whole days. The lower bound's hour is set to 0 and the upper
        // bound becomes 23:59:59. Only the hour is reset on the lower bound, so any minutes or
        // seconds carried by the filter value remain.
        if(filter.getFromDate() != null && filter.getToDate() != null) {
            DateTime frm = filter.getFromDate();
            frm = frm.withHourOfDay(0);
            DateTime to = filter.getToDate();
            to = to.withHourOfDay(23);
            to = to.withMinuteOfHour(59);
            to = to.withSecondOfMinute(59);
        	query.append("fm.CREATED BETWEEN ? AND ?");
        	params.add(frm.toDate());
        	params.add(to.toDate());
        }else if(filter.getFromDate() != null) {
            DateTime frm = filter.getFromDate();
            frm = frm.withHourOfDay(0);
        	query.append("fm.CREATED >= ?");
        	params.add(frm.toDate());
        } else if(filter.getToDate() != null) {
            // With only an end date, the bound is exclusive and falls at the hour-0 mark of the
            // following day. Example: to-date at day D 15:00 becomes D+1 00:00, and the test is
            // CREATED < that.
            DateTime to = filter.getToDate();
            to = to.withHourOfDay(0);
            to = to.plusDays(1);
        	query.append("fm.CREATED < ?");
        	params.add(to.toDate());
        }
        
        // Modified-date conditions follow the same three cases as the created date, with " AND "
        // added only when a condition is already present.
        if(filter.getFromModifiedDate() != null && filter.getToModifiedDate() != null) {
        	if (query.length() != 0)
        		query.append(" AND ");
            DateTime frm = filter.getFromModifiedDate();
            frm = frm.withHourOfDay(0);
            DateTime to = filter.getToModifiedDate();
            to = to.withHourOfDay(23);
            to = to.withMinuteOfHour(59);
            to = to.withSecondOfMinute(59);
        	query.append("f.MODIFIED BETWEEN ? AND ?");
        	params.add(frm.toDate());
        	params.add(to.toDate());
        }else if(filter.getFromModifiedDate() != null) {
        	if (query.length() != 0)
	        	query.append(" AND ");
            DateTime frm = filter.getFromModifiedDate();
            frm = frm.withHourOfDay(0);
        	query.append("f.MODIFIED >= ?");
        	params.add(frm.toDate());
        } else if(filter.getToModifiedDate() != null) {
	    	if (query.length() != 0)
	    		query.append(" AND ");
            DateTime to = filter.getToModifiedDate();
            to = to.withHourOfDay(0);
            to = to.plusDays(1);
	    	query.append("f.MODIFIED < ?");
	    	params.add(to.toDate());
        }

        // Receivers
        String[] recs = filter.getReceivers();
        // One placeholder per receiver username. Example: ["ann","bob"] yields "um.USERNAME IN
        // (?,?) " with params ann, bob.
        if (recs != null && recs.length > 0) {
        	if (query.length() != 0)
        		query.append(" AND ");
        	query.append("um.USERNAME IN (");
        	for (int i = 0; i < recs.length; i++) {
        		query.append("?");
        		params.add(recs[i]);
        		if (i < recs.length - 1)
        			query.append(",");
        	}
        	query.append(") ");
        }
        
        // Creators
        String[] creators = filter.getCreators();
        // Creators are matched by numeric user id here, parsed with Integer.valueOf. A non-numeric
        // entry throws NumberFormatException out of this method, unlike tags, whose bad entries
        // are skipped.
        if (creators != null && creators.length > 0) {
        	if (query.length() != 0)
        		query.append(" AND ");
        	query.append("fm.FEEDBACK_CREATOR_ID IN (");
        	for (int i = 0; i < creators.length; i++) {
        		query.append("?");
        		params.add(Integer.valueOf(creators[i]));
        		if (i < creators.length - 1)
        			query.append(",");
        	}
        	query.append(") ");
        }
        // Tags
        String[] tags = filter.getTags();
        // Tag entries are parsed one by one. -2 expands to every tag returned by tagDao.findAll,
        // unparsable entries are silently skipped, and the trailing comma of the built list is
        // trimmed. Example: ["3","x","-2"] with existing tags 1 and 2 yields "IN (?,?,?)" with
        // params 3, 1, 2.
        if (tags != null && tags.length > 0) {
        	if (query.length() != 0)
        		query.append(" AND ");
        	query.append("fm.FEEDBACK_TAG_ID IN (");
        	StringBuilder subQuery = new StringBuilder();
        	for (int i = 0; i < tags.length; i++) {
        		try {
        			Integer tagId = Integer.valueOf(tags[i]);
        			if (tagId == -2) {
        				List<FeedbackTag> intTags = tagDao.findAll(null);
        				if (intTags != null && intTags.size() > 0) {
        					for (int j = 0; j < intTags.size(); j++) {
        						params.add(intTags.get(j).getId().intValue());
        						subQuery.append("?,");
        					}
        				}
        			} else {
        				params.add(tagId);
        				subQuery.append("?,");
        			}
        		} catch (NumberFormatException e) {}
        	}
        	// Every placeholder is written as "?,", so the last character is cut off before
        	// closing the list.
        	String subQueryStr = subQuery.toString();
        	if (subQueryStr.length() > 0)
        		query.append(subQueryStr.substring(0, subQueryStr.length()-1));
        	query.append(") ");
        }
        // Resource IDs
        String[] resourceIds = filter.getResourceIds();
        if (resourceIds != null && resourceIds.length > 0) {
        	if (query.length() != 0)
        		query.append(" AND ");
        	query.append("fm.RESOURCE_ID IN (");
        	for (int i = 0; i < resourceIds.length; i++) {
        		query.append("?");
        		params.add(resourceIds[i]);
        		if (i < resourceIds.length - 1)
        			query.append(",");
        	}
        	query.append(") ");
        }
        
        // Labels
        String[] labels = filter.getLabels();
        if (labels != null && labels.length > 0) {
        	if (query.length() != 0)
        		query.append(" AND ");
        	query.append("olm.LABEL_ID IN (");
        	for (int i = 0; i < labels.length; i++) {
        		query.append("?");
        		// NumberUtils.toInt returns 0 for non-numeric label entries, so they become a
        		// search for label id 0 instead of an error.
        		params.add(NumberUtils.toInt(labels[i]));
        		if (i < labels.length - 1)
        			query.append(",");
        	}
        	query.append(") ");
        }
        
        Map result=new HashMap();
        result.put("query", query.toString());
        result.put("params", params);
        return result;
    }
    
    /**
     * Builds one UserFeedback block per receiver, and paging counts receivers, not feedback items.
     * With an explicit receivers list, those users are shown. Without one, the receivers are found
     * from the feedback the logged-in user is allowed to see.
     */
    public UserFeedbackResult getInsightViewDetails(final Long companyId, final String loggedInUserId, final FeedbackSearchFilter filter) {
        String[] receivers = filter.getReceivers();
        List<UserFeedback> userFeedbacks = new ArrayList<UserFeedback>();
        
        int page = filter.getPage(); 
        int pageSize =  filter.getPageSize();
        // Start offset is (page-1)*pageSize. Example: page 3 with size 10 starts at 20; page 1
        // always starts at 0.
        int startIndexInclusive = (page == 1) ? 0 : (page-1)*pageSize;
    	int totalRecords = 0;
        
        if (receivers != null && receivers.length != 0) {
        	// The total is the number of names requested, even when some of them match no user.
        	totalRecords = receivers.length;
            List<String> receiversList = Arrays.asList(receivers);
        	
            List<UserMapping> users= new ArrayList<UserMapping>();
            for(String receiverId: receiversList){
            	// Only the first UserMapping matching each username is kept; names with no match
            	// are dropped.
            	UserMapping[] user =ao.find(UserMapping.class, Query.select().where("USERNAME = ? ", receiverId));
                if(user !=null && user.length>0 && user[0]!=null)
                    users.add(user[0]);
            }
            
            Collections.sort(users, new Comparator<UserMapping>() {
    
                @Override
                public int compare(UserMapping u1, UserMapping u2) {
                    return u1.getFullName().compareTo(u2.getFullName());
                }
            });
            
            // The filter is shared with getAllFeedbacksFor, which sets its receivers to one
            // username per call. The original list is cleared here because it has already been
            // copied.
            filter.setReceivers("");
            
            // A page size of -1 turns paging off. Example: 25 users, page 3, size 10 gives start
            // 20 and end min(30,25)=25, so users 20 to 24. The slice is taken only when the list
            // actually reaches endIndex, so if some names were dropped the whole list is kept.
            if (filter.getPageSize()!= -1) {
                int endIndex = ((startIndexInclusive + pageSize) < totalRecords) ? (startIndexInclusive + pageSize) : totalRecords;
                
                if ((startIndexInclusive < endIndex) && (users.size() >= endIndex))
                    users = users.subList(startIndexInclusive, endIndex);
            }
            
            for (UserMapping u : users) {
            	List<Feedback> feedbacks = getAllFeedbacksFor(u.getUsername(), loggedInUserId, filter);
	            UserFeedback userFeedback = constructInsightViewForUser(loggedInUserId , u.getUsername() , feedbacks, filter);
	            userFeedbacks.add(userFeedback);
            }
        } else {
        	// When the IS_LIMITED_ROLLOUT setting parses as true, users whose role name is
        	// NO_ACCESS are left out of the discovered receivers.
        	Boolean isLimitedRollOut = Boolean.parseBoolean(settingsService.get("IS_LIMITED_ROLLOUT"));
        	Set<UserMapping> userSet = new HashSet<UserMapping>();
        	User loggedUser = userDao.findByUsername(null, loggedInUserId);
        	
        	Map whereClause=buildFilterWhereClause(filter, false, loggedInUserId);
	       	String query=(String)whereClause.get("query");
	       	List params=(List)whereClause.get("params");
       		// The active-status condition is always added, joined with AND only when the filter
       		// produced something. Its value is added to params right after, keeping placeholders
       		// and values in order.
       		if(query.length()>0)
       			query+=" AND ";
        	query+=" um.STATUS = ? ";
        	params.add(User.ACTIVE);
        	if (isLimitedRollOut) {
        		query+=" AND rm.NAME != ? ";
        		params.add("NO_ACCESS");
        	}
        	// The base query joins users to their roles and to the feedback they received (alias
        	// fm), so the filter fragment can refer to um and fm.
        	Query q=Query.select();
        	q.alias(UserMapping.class, "um")
        	.join(UserRoleMapping.class, "um.ID = urm.USER_ID")
        	.alias(UserRoleMapping.class, "urm")
        	.join(RoleMapping.class, "urm.ROLE_ID = rm.ID")
        	.alias(RoleMapping.class, "rm")	;
        	
        	q.alias(FeedbackMapping.class, "fm")
        	.join(FeedbackMapping.class, "um.ID = fm.FEEDBACK_RECEIVER_ID");
        	// The olm join is added only when labels are filtered, because only then does the
        	// fragment refer to olm.
        	if(filter.getLabels() != null && filter.getLabels().length > 0) {
        		q.alias(FeedbackLabelMapping.class, "olm")
        		.join(FeedbackLabelMapping.class, "fm.ID = olm.FEEDBACK_ID");
        	}
        	
        	// flag is true when no creator filter is set or when the filter includes the logged-in
        	// user's id. Only then may feedback the user wrote themselves add receivers.
        	boolean flag=false;
        	if (filter.getCreators() != null && filter.getCreators().length!=0) {
	        	for (String creator : filter.getCreators()){
	        		if(loggedUser.getId().toString().equals(creator)){
	        			flag=true;
	        			break;
	        		}
	        	}
        	}
        	else
        		flag=true;
        	
        	// With view-any permission, one query finds receivers of any feedback whose
        	// SHARED_WITH is not 2, widened to everything the user wrote when flag is set. The
        	// creator id goes in before the 2, matching the placeholder order in
        	// "(fm.FEEDBACK_CREATOR_ID = ? OR fm.SHARED_WITH != ?)".
        	if(FeedbackPermission.hasGiveFeedbackViewAny(loggedUser)){
        		if(flag){
        			query+=" AND (fm.FEEDBACK_CREATOR_ID = ? OR fm.SHARED_WITH != ?)";
        			params.add(loggedUser.getId());
        		}
        		else
        			query+=" AND fm.SHARED_WITH != ?";
        		
        		params.add(2);
    			q.where(query, params.toArray());
    			UserMapping[] users =ao.find(UserMapping.class, q);
            	for(UserMapping user : users){
        			userSet.add(user);
        		}
        	}
        	else{
        		// Without view-any, receivers are combined from several queries: the user's own
        		// SHARED_WITH 2 items (only when flag is set), SHARED_WITH 1 items, items shared
        		// with the user through a sharing row, and items shared with one of the user's
        		// teams. Each query copies the base params so the lists do not grow across
        		// queries.
        		if(flag){
        			// The base query string and params are copied so that they stay unchanged for
        			// the following queries.
        			String query_rec=query;
        			List params_rec=new ArrayList(params);
        			query_rec+=" AND fm.FEEDBACK_CREATOR_ID = ? ";
        			params_rec.add(loggedUser.getId());
        			query_rec += " AND fm.SHARED_WITH IN (?) ";
                    params_rec.add(2);
                    q.where(query_rec, params_rec.toArray());
                    UserMapping[] users =ao.find(UserMapping.class, q);
                	for(UserMapping user : users){
            			userSet.add(user);
                	}
        		}
                List params1=new ArrayList(params);
                params1.add(1);
                // Each where call on q replaces the previous clause and its parameters, so q can
                // be reused for the SHARED_WITH = 1 query.
                q.where(query + " AND fm.SHARED_WITH = ? ", params1.toArray());
                UserMapping[] users1 =ao.find(UserMapping.class, q);
            	for(UserMapping user : users1){
            		userSet.add(user);
            	}
            	
            	// Only allows user to view those shared feedback which is shared with him/her directly
            	String sharedWith=query+" AND fsm.USER_ID = ? ";
            	List params2=new ArrayList(params);
            	params2.add(loggedUser.getId());
                // The fsm join stays on q after this call; that is why the team query below starts
                // from a new Query.
                q.join(FeedbackSharingMapping.class, 
                        "fm.ID = fsm.FEEDBACK_ID").alias(FeedbackSharingMapping.class, "fsm")
                        .where(sharedWith, params2.toArray());
                UserMapping[] sharedWiths =ao.find(UserMapping.class, q);
            	for(UserMapping user : sharedWiths){
            		userSet.add(user);
            	}
                
            	// Team sharing
            	Query q3 = Query.select();
            	// A fresh query with the same user, feedback, label and role joins, extended to
            	// team sharing rows and the logged-in user's team memberships.
            	q3.alias(UserMapping.class, "um");
            	
            	q3.alias(FeedbackMapping.class, "fm")
	        	.join(FeedbackMapping.class, "um.ID = fm.FEEDBACK_RECEIVER_ID");
	        	if(filter.getLabels() != null && filter.getLabels().length > 0) {
	        		q3.alias(FeedbackLabelMapping.class, "olm")
	        		.join(FeedbackLabelMapping.class, "fm.ID = olm.FEEDBACK_ID");
	        	}
	        	
	        	q3.join(UserRoleMapping.class, "um.ID = urm.USER_ID")
	        	.alias(UserRoleMapping.class, "urm")
	        	.join(RoleMapping.class, "urm.ROLE_ID = rm.ID")
	        	.alias(RoleMapping.class, "rm")	;
            	
            	String sharedWithTeam = query + " AND utm.USER_ID = ? ";
            	List params4 = new ArrayList(params);
            	params4.add(loggedUser.getId());
                q3.join(FeedbackTeamSharingMapping.class, 
                        "fm.ID = ftsm.FEEDBACK_ID").alias(FeedbackTeamSharingMapping.class, "ftsm")
                        .join(UserTeamMapping.class, "ftsm.TEAM_ID = utm.TEAM_ID")
                        .alias(UserTeamMapping.class, "utm")
                        .where(sharedWithTeam, params4.toArray());
                
                UserMapping[] sharedWithTeams =ao.find(UserMapping.class, q3);
            	for(UserMapping user : sharedWithTeams){
            		userSet.add(user);
            	}
        	}
        	
        	// The set removes receivers found by more than one query before they are sorted by
        	// full name.
        	List<UserMapping> receiversList = new ArrayList<UserMapping>(userSet);
        	Collections.sort(receiversList, new Comparator<UserMapping>() {

                @Override
                public int compare(UserMapping u1, UserMapping u2) {
                    return u1.getFullName().compareTo(u2.getFullName());
                }
            });
        	
        	totalRecords = receiversList.size();
        	filter.setReceivers("");
	        if (filter.getPageSize() != -1) {
	        	int endIndex = ((startIndexInclusive + pageSize) < totalRecords) ? (startIndexInclusive + pageSize) : totalRecords;
	        	// This path slices only when there are more receivers than one page. Example: 8
	        	// receivers with size 10 are all shown; 25 on page 2 give entries 10 to 19.
	        	if (receiversList.size() > filter.getPageSize() && startIndexInclusive < endIndex)
	        		receiversList = receiversList.subList(startIndexInclusive, endIndex);
	        }
	
	        // Each receiver's feedback is fetched separately, applying the logged-in user's
	        // permissions and the shared filter.
	        for (UserMapping user : receiversList) {
	        	List<Feedback> feedbacks = getAllFeedbacksFor(user.getUsername(), loggedInUserId, filter);
	            UserFeedback userFeedback = constructInsightViewForUser(loggedInUserId , user.getUsername() , feedbacks, filter);
	            userFeedbacks.add(userFeedback);
	        }
        }
        
        // All tags are returned with the result, whether or not any feedback uses them.
        List<FeedbackTag> allTags = tagDao.findAll(null);
        return new UserFeedbackResult(filter, totalRecords, userFeedbacks, allTags);
    }

    /**
     * Sorts the receiver's feedback newest first and splits it into three groups. Manager feedback
     * is written by the receiver's manager (username compared ignoring case) and is not
     * SHARED_WITH 2. Personal notes are SHARED_WITH 2. Everything else goes to others. The
     * external list is always empty. Tag summaries come from a second, separate fetch through
     * getFeedbackTagSummary.
     */
    private UserFeedback constructInsightViewForUser(String loggedInUserId, String userName, List<Feedback> allFeedbacks, FeedbackSearchFilter filter) {
        String managerName = null;
        User user = userDao.findByUsername(null, userName);
        
        if (user != null && user.getManager()!=null) {
            managerName = user.getManager().getUsername();
        }

        Feedback[] feedbacks = new Feedback[allFeedbacks.size()];
        
        feedbacks = allFeedbacks.toArray(feedbacks);
        
        // The comparator compares o2 to o1, which gives descending creation order.
        Arrays.sort(feedbacks, new Comparator<Feedback>() {

            @Override
            public int compare(Feedback o1, Feedback o2) {
                return o2.getCreated().compareTo(o1.getCreated());
            }
        });
        
        List<Feedback> managerFeedbacks = new ArrayList<Feedback>() ;
        List<Feedback> otherFeedbacks = new ArrayList<Feedback>() ;
        List<Feedback> personalNotes = new ArrayList<Feedback>() ;
        List<Feedback> externalFeedbacks = new ArrayList<Feedback>() ;
        List<FeedbackTagSummary> feedbackTagSummaries = getFeedbackTagSummary(null, loggedInUserId, userName, filter );
        
        for (Feedback feedback : feedbacks) {
            // equalsIgnoreCase(null) is false, so a receiver without a manager gets no manager
            // group, and everything falls into notes or others.
            if(feedback.getCreator().equalsIgnoreCase(managerName) && feedback.getSharedWith() != 2){
                managerFeedbacks.add(feedback);
            }
            else if(feedback.getSharedWith() == 2) {
                personalNotes.add(feedback);
            }
            else{
                otherFeedbacks.add(feedback);
            }
        }
        UserFeedback userFeedback=new UserFeedback(userName, user, managerFeedbacks,otherFeedbacks,personalNotes,feedbackTagSummaries);
        userFeedback.setExternalFeedback(externalFeedbacks);
        return userFeedback ;
    }
    
    /**
     * Returns the feedback received by userName that the logged-in user may see. Without
     * give-feedback view permission the result is empty. The filter's receivers are set to
     * userName before the clause is built, and that change stays on the caller's filter.
     */
    private List<Feedback> getAllFeedbacksFor(String userName, String loggedInUserId, FeedbackSearchFilter filter) {
        List<Feedback> resultSet = new ArrayList<Feedback>();
        
        User loggedIn = userDao.findByUsername(null, loggedInUserId);
        if(!FeedbackPermission.hasGiveFeedbackView(loggedIn))
        	return resultSet;
        boolean hasGiveFeedbackViewPermForAny=FeedbackPermission.hasGiveFeedbackViewAny(loggedIn);
        
        filter.setReceivers(userName);
        // Feedback is joined to its receiver as um, matching the receiver condition the filter
        // fragment produces.
        Query query = Query.select().alias(FeedbackMapping.class, "fm").join(UserMapping.class, "fm.FEEDBACK_RECEIVER_ID = um.ID").alias(UserMapping.class, "um");
        Map whereClauseDirectQuery=buildFilterWhereClause(filter, false, loggedInUserId);
        String q= (String)whereClauseDirectQuery.get("query");
        List params = (List)whereClauseDirectQuery.get("params");
        // Without view-any, the main query admits SHARED_WITH 1 items and the user's own items.
        // With view-any, it admits anything not SHARED_WITH 2, plus the user's own items of any
        // kind. Both branches read loggedIn.getId(), so the logged-in user must resolve.
        if(loggedIn != null && !hasGiveFeedbackViewPermForAny) {
        	q = q + " AND (fm.SHARED_WITH = ? OR fm.FEEDBACK_CREATOR_ID = ?)";
        	params.add(1);
        	params.add(loggedIn.getId());
        }
        else {
        	q = q + " AND (fm.SHARED_WITH != ? OR fm.FEEDBACK_CREATOR_ID = ?)";
        	params.add(2);
        	params.add(loggedIn.getId());
        }
        if(filter.getLabels() != null && filter.getLabels().length > 0) {
        	query.alias(FeedbackLabelMapping.class, "olm")
        		.join(FeedbackLabelMapping.class, "fm.ID = olm.FEEDBACK_ID");
        }
        query=query.where(q, params.toArray());
        
        FeedbackMapping[] allFeedbacks = ao.find(FeedbackMapping.class, query);
        
        // addAll with an empty array copies the results into a new array that the extra queries
        // below extend.
        FeedbackMapping[] dFeedbacks = (FeedbackMapping[]) ArrayUtils.addAll(allFeedbacks, new FeedbackMapping[] {});
        
        // Users without view-any also get items shared with them directly or through a team. Items
        // they wrote are excluded there because the main query already returned them.
        if(loggedIn != null && !hasGiveFeedbackViewPermForAny) {
        	// Only allows user to view those shared feedback which is shared with him/her directly
	        Query sharedWithQuery = Query.select()
	                .alias(FeedbackMapping.class, "fm")
	                .join(FeedbackSharingMapping.class, "fm.ID = fsm.FEEDBACK_ID")
	                .alias(FeedbackSharingMapping.class, "fsm")
	                .join(UserMapping.class, "fm.FEEDBACK_RECEIVER_ID = um.ID")
	                .alias(UserMapping.class, "um");
	        // The fragment is rebuilt for each extra query, because each build returns a fresh
	        // params list that is then appended to.
	        Map whereClauseSharedDirectQuery=buildFilterWhereClause(filter, false, loggedInUserId);
	        String sharedq=(String)whereClauseSharedDirectQuery.get("query");
	        List sharedParams=(List)whereClauseSharedDirectQuery.get("params");
	        
	        sharedq=sharedq +" AND fm.FEEDBACK_CREATOR_ID != ? AND fsm.USER_ID = ?";
	        sharedParams.add(loggedIn.getId());
	        sharedParams.add(loggedIn.getId());
	        if(filter.getLabels() != null && filter.getLabels().length > 0) {
	        	sharedWithQuery.alias(FeedbackLabelMapping.class, "olm")
	        		.join(FeedbackLabelMapping.class, "fm.ID = olm.FEEDBACK_ID");
	        }
	        sharedWithQuery=sharedWithQuery.where(sharedq, sharedParams.toArray());
	        
	        FeedbackMapping[] sharedFeedbacks = ao.find(FeedbackMapping.class, sharedWithQuery); 
	        dFeedbacks = (FeedbackMapping[]) ArrayUtils.addAll(dFeedbacks, sharedFeedbacks);
	        
	        // Team sharing
	        sharedWithQuery = Query.select()
                    .alias(FeedbackMapping.class, "fm")
                    .alias(FeedbackTeamSharingMapping.class, "ftsm")
                    .alias(UserTeamMapping.class, "utm")
                    .join(FeedbackTeamSharingMapping.class, "fm.ID = ftsm.FEEDBACK_ID")
                    .join(UserTeamMapping.class, "utm.TEAM_ID = ftsm.TEAM_ID")
                    .join(UserMapping.class, "fm.FEEDBACK_RECEIVER_ID = um.ID")
                    .alias(UserMapping.class, "um");

	        Map whereClauseSharedDirectQuery2=buildFilterWhereClause(filter, false, loggedInUserId);
	        String sharedq_2=(String)whereClauseSharedDirectQuery2.get("query");
	        List sharedParams_2=(List)whereClauseSharedDirectQuery2.get("params");
	        
	        String q_sharedWithTeam = "";
	        if(sharedq_2.length()>0){
	        	q_sharedWithTeam = sharedq_2 + "AND fm.FEEDBACK_CREATOR_ID != ? AND utm.USER_ID = ?";
	        }
	        else{
	        	q_sharedWithTeam = " AND fm.FEEDBACK_CREATOR_ID != ? AND utm.USER_ID = ?";
	        }
            // A copy of the fragment's params gets the creator and team-member ids, in the order
            // of the two trailing placeholders.
            List params_sharedWithTeam = new ArrayList(sharedParams_2);
            params_sharedWithTeam.add(loggedIn.getId());
            params_sharedWithTeam.add(loggedIn.getId());
            
	        if(filter.getLabels() != null && filter.getLabels().length > 0) {
	        	sharedWithQuery.alias(FeedbackLabelMapping.class, "olm")
	        		.join(FeedbackLabelMapping.class, "fm.ID = olm.FEEDBACK_ID");
	        }
	        sharedWithQuery=sharedWithQuery.where(q_sharedWithTeam, params_sharedWithTeam.toArray());
	        FeedbackMapping[] sharedFeedbacks_2 = ao.find(FeedbackMapping.class, sharedWithQuery);
	        dFeedbacks = (FeedbackMapping[]) ArrayUtils.addAll(dFeedbacks, sharedFeedbacks_2);
        }
        
        List<FeedbackMapping> feedbacksList = Arrays.asList(dFeedbacks);
        // The set merges duplicates across the three queries, including repeated rows caused by a
        // label join when several filtered labels match one item.
        Set<FeedbackMapping> feedbacksSet = new HashSet<FeedbackMapping>();
        feedbacksSet.addAll(feedbacksList);
        FeedbackMapping[] result = feedbacksSet.toArray(new FeedbackMapping[feedbacksSet.size()]);
        
        resultSet = TransformationUtils.transformFeedbackCollection(Lists.newArrayList(result));
        // For users without view-any, each item is checked again through
        // hasGiveFeedbackViewPermission, and only those that pass are returned.
        if(!hasGiveFeedbackViewPermForAny){
        	List<Feedback> finalList=new ArrayList<Feedback>();
        	for(Feedback feedback: resultSet){
        		if(FeedbackPermission.hasGiveFeedbackViewPermission(loggedIn, feedback))
        			finalList.add(feedback);
        	}
        	return finalList;
        }
        else
        	return resultSet;
    }

    /**
     * Runs one company-dashboard count search per tag, each with a filter holding just that tag's
     * id, so the number of searches grows with the number of tags.
     */
    public List<FeedbackTagSummary> getFeedbackTagSummary(Long companyId) {
    	
        List<FeedbackTag> allTags = tagDao.findAll(null);
        List<FeedbackTagSummary> results = new ArrayList<FeedbackTagSummary>();
        
        for (FeedbackTag ft : allTags) {
        	FeedbackSearchFilter filter = new FeedbackSearchFilter("feedbacks-company-dashboard");
        	filter.setTags(new String[] {ft.getId().toString()});
            int totalRecords = searchFeedbackCount(filter);
            // searchFeedbackCount does not return negatives in the code shown, but the count is
            // clamped at 0 anyway.
            totalRecords = totalRecords < 0 ? 0 : totalRecords;
            
            FeedbackTagSummary tagSummary = new FeedbackTagSummary(0, ft.getText(), ft.getColorCode(), ft.getSequence(), totalRecords);
            results.add(tagSummary);
        }
        
        return results;
    }

    /**
     * Fetches the visible feedback for userId once, then counts it per tag by id. Feedback whose
     * tag id is not among findAll's tags is never counted.
     */
    public List<FeedbackTagSummary> getFeedbackTagSummary(Long companyId, String loggedAppUser, String userId, FeedbackSearchFilter feedbackSearchFilter) {

        List<FeedbackTag> allTags = tagDao.findAll(null);
        List<FeedbackTagSummary> results = new ArrayList<FeedbackTagSummary>();
        
        List<Feedback> feedbacks = getAllFeedbacksFor(userId, loggedAppUser, feedbackSearchFilter);
        
        int totalRecords = 0;
        for (FeedbackTag ft : allTags) {
        	for (Feedback feedback : feedbacks) {
        		// The feedback tag is read without a null check, so every fetched item must carry
        		// a tag.
        		if (feedback.getFeedbackTag().getId().equals(ft.getId()))
        			totalRecords++;
        	}
            totalRecords = totalRecords < 0 ? 0 : totalRecords;
            
            FeedbackTagSummary tagSummary = new FeedbackTagSummary(0, ft.getText(), ft.getColorCode(), ft.getSequence(), totalRecords);
            tagSummary.setTagId(ft.getId());
            results.add(tagSummary);
            
            // The counter is reset after each tag; without this reset, counts would add up across
            // tags.
            totalRecords=0;
        }
        
        return results;
    }

    /**
     * Collects feedback created between start and end that loggedIn may see, loading only the ID,
     * CREATED and SHARED_WITH columns. With view-any, every item is included. With creator
     * permission only, the user's own items are included. With shared permission and no view-any,
     * it adds SHARED_WITH 1 items and SHARED_WITH 3 items shared with the user directly or through
     * a team.
     */
    private Set<FeedbackMapping> getFeedbacksForGraph(Calendar start,
			Calendar end, User loggedIn) {
		boolean isViewPermissionForAny = FeedbackPermission.hasGiveFeedbackViewAny(loggedIn);
		boolean isViewPermissionForCrator = FeedbackPermission.hasGiveFeedbackViewForCreator(loggedIn);
		boolean isViewPermissionForSahred = FeedbackPermission.hasGiveFeedbackViewForShared(loggedIn);
		Set<FeedbackMapping> feedbacksSet = new HashSet<FeedbackMapping>();
		
		List params = new ArrayList();
		String whereClause = "F.CREATED BETWEEN ? and ?" ;
		// The creator condition is put in front of the date range, and its id is added first so
		// the values line up with the placeholders.
		if(!isViewPermissionForAny && isViewPermissionForCrator)
		{
		    whereClause = "F.FEEDBACK_CREATOR_ID = ? AND "+whereClause;
		    params.add(loggedIn.getId());
		}
		params.add(start.getTime());
		params.add(end.getTime());
		
		if(isViewPermissionForAny || isViewPermissionForCrator)
		{
		    Query query = Query.select("F.ID, F.CREATED, F.SHARED_WITH").alias(FeedbackMapping.class,
		            "F").where(whereClause, params.toArray()).order("F.CREATED asc, F.SHARED_WITH asc");
		    FeedbackMapping[] feedbacks = ao.find(FeedbackMapping.class, query);
		    feedbacksSet.addAll(Arrays.asList(feedbacks));
		}
		
		if(!isViewPermissionForAny && isViewPermissionForSahred ){
		    Query query1 = Query
		            .select("F.ID, F.CREATED, F.SHARED_WITH")
		            .alias(FeedbackMapping.class, "F")
		            .where("F.SHARED_WITH = ? AND F.CREATED BETWEEN ? and ?",
		                    1, start.getTime(),
		                    end.getTime()).order("F.CREATED asc, F.SHARED_WITH asc");
		    // The same item can be returned by several of these queries; the set keeps one copy of
		    // each.
		    FeedbackMapping[] feedbacks1 = ao.find(FeedbackMapping.class, query1);
		    feedbacksSet.addAll(Arrays.asList(feedbacks1));
		    
		    // Directly shared
		    
		    Query query2 = Query.select("F.ID, F.CREATED, F.SHARED_WITH").alias(FeedbackMapping.class, "F")
		    		.join(FeedbackSharingMapping.class, "F.ID = FS.FEEDBACK_ID")
		    		.alias(FeedbackSharingMapping.class, "FS")
		            .where("F.SHARED_WITH = ? AND FS.USER_ID = ? AND F.CREATED BETWEEN ? and ?",
		                    3, loggedIn.getId(), start.getTime(),
		                    end.getTime()).order("F.CREATED asc, F.SHARED_WITH asc");
		    // Direct sharing requires SHARED_WITH 3 and a sharing row naming the user.
		    FeedbackMapping[] feedbacks2 = ao.find(FeedbackMapping.class, query2);
		    feedbacksSet.addAll(Arrays.asList(feedbacks2));
		    
		    // Team sharing
		    if (loggedIn.getTeams() != null && loggedIn.getTeams().size() > 0) {
			    
			    // Builds one placeholder per team with commas between them. Example: teams 4 and 6
			    // give "TS.TEAM_ID IN (?,?) AND F.SHARED_WITH = ? AND F.CREATED BETWEEN ? and ?"
			    // with params 4, 6, 3, start, end.
			    StringBuilder teamWhere = new StringBuilder();
			    teamWhere.append("TS.TEAM_ID IN (");
		
			    List teamParams = new ArrayList();
	        	int i = 0;
			    for (Team t : loggedIn.getTeams()) {
			    	teamWhere.append("?");
			    	teamParams.add(t.getId());
					if (i < loggedIn.getTeams().size()-1)
						teamWhere.append(",");
					
					i++;
				}
			    teamWhere.append(")");
			
			    teamWhere.append(" AND F.SHARED_WITH = ? AND F.CREATED BETWEEN ? and ?");
			    teamParams.add(3);
			    teamParams.add(start.getTime());
			    teamParams.add(end.getTime());
		    			    
			    Query query3 = Query.select("F.ID, F.CREATED, F.SHARED_WITH").alias(FeedbackMapping.class, "F")
			    					.join(FeedbackTeamSharingMapping.class, "F.ID = TS.FEEDBACK_ID")
			    					.alias(FeedbackTeamSharingMapping.class, "TS")
			    					.where(teamWhere.toString(), teamParams.toArray())
			    					.order("F.CREATED asc, F.SHARED_WITH asc");
			    FeedbackMapping[] feedbacks3 = ao.find(FeedbackMapping.class, query3);
			    feedbacksSet.addAll(Arrays.asList(feedbacks3));
		    }
		}
		return feedbacksSet;
	}

	/**
	 * Counts the visible feedback and feedback requests created in a window, bucketed by day or by
	 * month, and builds the axis labels. type 2 with value above 1 means months, type 3 means
	 * years, and any other case means days. value is changed to the number of steps the label loop
	 * takes beyond the first.
	 */
	public FeedbackTrend getFeedbacksTrend(Long companyId, int value, int type) {
        // The end bound uses the default time zone, unlike the UTC calendars used when rows are
        // created.
        Calendar end = Calendar.getInstance();
        // Setting HOUR_OF_DAY to 24 on a lenient calendar rolls over to midnight at the start of
        // tomorrow, so the window includes all of today.
        end.set(Calendar.HOUR_OF_DAY, 24);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        
        Calendar start = Calendar.getInstance();
        boolean isMonthWise=false;
        
        // Month mode: start at the 1st of the month value-1 months back. Example: value 6 gives
        // the current month and five earlier ones, value becomes 5, and the loop emits 6 labels.
        if (type == 2 && value != 1) {
            start.set(Calendar.DATE, 1);
            start.add(Calendar.MONTH, -(value-1));
            isMonthWise = true;
            value = value - 1;
        }
        else if (type == 3) {
            // Year mode: go back value years from the 1st of this month. Example: value 1 gives
            // value 12, and the loop emits 13 monthly labels.
            start.set(Calendar.DATE, 1);
            start.add(Calendar.YEAR, -value);

            value= value*12;
            isMonthWise = true;
        }
        else {
        	// Day mode: type 2 with value 1 means 30 days, otherwise value is a number of weeks.
        	// Example: value 2 gives 14 days back and 15 daily labels.
        	if (type == 2 && value == 1) {
        		value = 30; 
        	} else {
        		value = value * 7;
        		if (value == 1)
        			value = value + 1;
        	}
            start.add(Calendar.DATE, -value);
            isMonthWise = false;
        }
        
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        
        // The user comes from the Jira authentication context and must be logged in, because its
        // key is read right away.
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        User loggedIn = userDao.findByUsername(null, loggedInUser.getKey());
        Set<FeedbackMapping> feedbacksSet=new HashSet<FeedbackMapping>();
        feedbacksSet.addAll(getFeedbacksForGraph(start, end, loggedIn));
        FeedbackMapping[] result = feedbacksSet.toArray(new FeedbackMapping[feedbacksSet.size()]);
        List<Feedback> resultSet = TransformationUtils.transformFeedbackCollection(Lists.newArrayList(result));
        
        FeedbackTrend trend = new FeedbackTrend();
        for (Feedback feedback : resultSet) {
        	// Bucket keys are formatted with the same pattern as the axis labels built below, so
        	// counts and labels match. SHARED_WITH 2 items count as personal notes; all others
        	// count as shared feedback.
        	if (isMonthWise) {
	            String monthYear = DateFormatter.format(feedback.getCreated(), "MMM-yyyy");
	        	if(feedback.getSharedWith() == 2) {
	        		trend.addPersonalNote(monthYear, 1);
	        	}
	        	else {
	        		trend.addSharedFeedback(monthYear, 1);
	        	}
        	} else {
	            String monthYear = DateFormatter.format(feedback.getCreated(), "dd/MMM/yyyy");
	        	if(feedback.getSharedWith() == 2) {
	        		trend.addPersonalNote(monthYear, 1);
	        	}
	        	else {
	        		trend.addSharedFeedback(monthYear, 1);
	        	}
        	}
        }
        
        if(FeedbackPermission.hasRequestFeedbackViewPermission(loggedIn)){
        	boolean isRequestViewForAny = FeedbackPermission.hasRequestFeedbackViewForAny(loggedIn);
            List params = new ArrayList();
            // Requests are filtered on their own CREATED time. Restriction values go first and the
            // two dates last, matching the placeholder order.
            String WhereClause = "f.CREATED BETWEEN ? and ?";
            
            if(!isRequestViewForAny){
        		boolean isRequestViewForCreator = FeedbackPermission.hasRequestFeedbackViewForCreator(loggedIn);
        		boolean isRequestViewForReciver = FeedbackPermission.hasRequestFeedbackViewForReqReceiver(loggedIn);
	    		
                // Creator matches by username and receiver matches by reviewer id. If neither flag
                // is set, no restriction is added and every request in the window is counted.
                if(isRequestViewForCreator && isRequestViewForReciver){
                    WhereClause = "(f.REVIEWER_USER_ID = ? OR f.CREATOR = ?) AND "+WhereClause;
                    params.add(loggedIn.getId());
                    params.add(loggedIn.getUsername());
                }
                else if(isRequestViewForCreator){
                    WhereClause = "f.CREATOR = ? AND "+WhereClause;
                    params.add(loggedIn.getUsername());
                }
                else if(isRequestViewForReciver){
                    WhereClause = "f.REVIEWER_USER_ID = ? AND "+WhereClause;
                    params.add(loggedIn.getId());
                }
            }
            
            params.add(start.getTime());
            params.add(end.getTime());
            
            Query reqQuery = Query.select("ID, CREATED").alias(FeedbackRequestMapping.class, "f")
                    .where(WhereClause, params.toArray()).order("CREATED asc");
            FeedbackRequestMapping[] feedbackRequests = ao.find(FeedbackRequestMapping.class, reqQuery);
            List<FeedbackRequest> feedbackRequestList = TransformationUtils.transformFeedbackRequestCollection(Lists.newArrayList(feedbackRequests));
            
            for (FeedbackRequest request : feedbackRequestList) {
            	if (isMonthWise) {
	                String monthYear = DateFormatter.format(request.getCreated(), "MMM-yyyy");
	                trend.addRequestFeedback(monthYear, 1);
            	} else {
	                String monthYear = DateFormatter.format(request.getCreated(), "dd/MMM/yyyy");
	                trend.addRequestFeedback(monthYear, 1);
            		
            	}
            }
        }
        
        String MONTH_YEAR_LABEL = "MMM-yyyy";
        String MONTH_YEAR_NUMBER = "MMyyyy";
        if (!isMonthWise) {
        	MONTH_YEAR_LABEL = "dd/MMM/yyyy";
        	MONTH_YEAR_NUMBER = "ddMMyyyy";
        }
        
        // The loop is inclusive (i <= value), so labels run from start through the current day or
        // month.
        for (int i = 0; i <= value; i++) {
            String monthYearLabel = DateFormatter.format(start, MONTH_YEAR_LABEL);
			String monthYearNumberStr = DateFormatter.format(start, MONTH_YEAR_NUMBER);
			// The number is the date text parsed as an int, so a leading zero in the day or month
			// is lost. The largest ddMMyyyy value, 31129999, still fits in an int.
			int monthYearNumber = Integer.parseInt(monthYearNumberStr);
	        trend.addMonthYear(monthYearLabel, monthYearNumber);
            
        	if (isMonthWise)
        		start.add(Calendar.MONTH, 1);
        	else 
        		start.add(Calendar.DATE, 1);
        }
        
        return trend;
    }
    
	/**
	 * Counts the visible feedback received by userId that carries tagId, per month, and emits
	 * months labels starting at the 1st of the month months-1 back. Example: months 3 gives the
	 * current month and the two before it.
	 */
	public LineChartTrend getLineChartsTrend(Long companyId, String loggedAppUser, String userId, int months, Long tagId, FeedbackSearchFilter feedbackSearchFilter) {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone(DateFormatter.getTimeZone()));
        start.set(Calendar.DATE, 1);
        start.add(Calendar.MONTH, -(months-1));
        
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        
        List<Feedback> feedbacks = getAllFeedbacksFor(userId, loggedAppUser, feedbackSearchFilter);
        
        LineChartTrend trend = new LineChartTrend();
        for (Feedback feedback : feedbacks) {
        	// Compares tag ids with equals, so a null tagId matches nothing.
        	if (feedback.getFeedbackTag().getId().equals(tagId)) {
	            String monthYear = DateFormatter.format(feedback.getCreated(), "MMM-yyyy");
	            trend.addTagWiseTotal(monthYear, 1);
        	}
        }
        
        for (int i = 0; i < months; i++) {
            String monthYearLabel = DateFormatter.format(start, "MMM-yyyy");
            String monthYearNumberStr = DateFormatter.format(start, "MMyyyy");
            int monthYearNumber = Integer.parseInt(monthYearNumberStr);
            trend.addMonthYear(monthYearLabel, monthYearNumber);
            start.add(Calendar.MONTH, 1);
        }
        
        return trend;
    }
    
    /**
     * Builds an entry with category "Feedback", the entity class name as object type, the feedback
     * id as object id and no parent. msgJson is null for create and edit and carries the snapshot
     * on delete.
     */
    public void createActivityLog(Feedback feedback, String activity, String owner, String msgJson) {
    	
    	Calendar cal =Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ActivityLog activityLog = new ActivityLog();
        activityLog.setCategory("Feedback");
        activityLog.setCreated(cal.getTime());
        activityLog.setCreator(owner);
        
        activityLog.setMessage(msgJson);
        activityLog.setObjectId(Long.toString(feedback.getID()));
        activityLog.setObjectType(FeedbackMapping.class.getName());
        activityLog.setObjectParentId(null);
        activityLog.setObjectParentName(null);
        activityLog.setActivity(activity);
        
        activityLogService.createActivityLog(activityLog);
    }

	/**
	 * Sum of the feedback requests the user may view and the feedback counted by a
	 * company-dashboard search. Users without request view permission contribute 0 requests.
	 */
	public int totalCompanyDashboardCount(){
	    int requestCount = 0;
	    ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	    User loggedIn = userDao.findByUsername(null, loggedInUser.getKey());
	    if(FeedbackPermission.hasRequestFeedbackViewPermission(loggedIn)){
	        boolean isRequestViewForAny = FeedbackPermission.hasRequestFeedbackViewForAny(loggedIn);

	        // Counts the feedback requests visible to the user
	        if(!isRequestViewForAny){
	            
	            boolean isRequestViewForCreator = FeedbackPermission.hasRequestFeedbackViewForCreator(loggedIn);
	            boolean isRequestViewForReciver = FeedbackPermission.hasRequestFeedbackViewForReqReceiver(loggedIn);
	            List params = new ArrayList();
	            String WhereClause = "";
	            
	            // The same creator and reviewer rules as the trend query, but with no date range.
	            // Creator matches by username and receiver by reviewer id.
	            if(isRequestViewForCreator && isRequestViewForReciver){
	                WhereClause = "(f.REVIEWER_USER_ID = ? OR f.CREATOR = ?)";
	                params.add(loggedIn.getId());
	                params.add(loggedIn.getUsername());
	            }
	            else if(isRequestViewForCreator){
	                WhereClause = "f.CREATOR = ?";
	                params.add(loggedIn.getUsername());
	            }
	            else if(isRequestViewForReciver){
	                WhereClause = "f.REVIEWER_USER_ID = ?";
	                params.add(loggedIn.getId());
	            }
	            
	            Query reqQuery = Query.select().alias(FeedbackRequestMapping.class, "f").where(WhereClause, params.toArray());
	            requestCount = ao.count(FeedbackRequestMapping.class, reqQuery);
	        }
	        else{
	            requestCount = ao.count(FeedbackRequestMapping.class);
	        }
	    }
	    
	    FeedbackSearchFilter filter = new FeedbackSearchFilter("feedbacks-company-dashboard");
	    
	    // Adds the count of feedback requests to the count of feedbacks
	    return requestCount+ searchFeedbackCount(filter);
	}

	/**
	 * Collects the ids of every feedback linked to the label, then deletes all of the label's link
	 * rows and returns the ids gathered before deletion.
	 */
	@Override
	public List<Long> findFeedbacksAndDeleteLabels(Label label) {
		final List<Long> feedbacks = new ArrayList<Long>();
		
		Query query = Query.select().alias(FeedbackMapping.class, "fm")
				.join(FeedbackLabelMapping.class, "fm.ID = lm.FEEDBACK_ID")
				.alias(FeedbackLabelMapping.class, "lm")
				.where("lm.LABEL_ID = ?", label.getId());
		
		// Streams the matching rows through a callback that records only the id, instead of
		// loading an array of entities.
		ao.stream(FeedbackMapping.class, query, new EntityStreamCallback<FeedbackMapping, Integer>() {
			@Override
			public void onRowRead(FeedbackMapping f) {
				feedbacks.add(Long.valueOf(f.getID()));
			}
		});
		
		// Delete the label references
		int total = feedbacks.size();
		Query q = Query.select().where("LABEL_ID = ?", label.getId());
		// Deletes in batches of up to 1000 rows and counts again after each batch. Example: 2500
		// links are removed as 1000, 1000, then 500. If no feedback is linked, nothing is deleted.
		while (total > 0) {
			 FeedbackLabelMapping[] labels = ao.find(FeedbackLabelMapping.class,  q.limit(1000));
			 ao.delete(labels);
			 total = ao.count(FeedbackLabelMapping.class, q);
		}
		return feedbacks;
	}
    
	/**
	 * Same date, receiver and tag rules as buildFilterWhereClause, but with aliases f (feedback)
	 * and userm (receiver) and the key "where". Creators and labels are left out because
	 * searchFeedback adds them as EXISTS subqueries.
	 */
	private Map<String, Object> buildCommonWhereClause(FeedbackSearchFilter filter) {
        List<Object> params = new ArrayList<Object>();
        StringBuilder query = new StringBuilder();
        if(filter.getFromDate() != null && filter.getToDate() != null) {
            DateTime frm = filter.getFromDate();
            frm = frm.withHourOfDay(0);
            DateTime to = filter.getToDate();
            to = to.withHourOfDay(23);
            to = to.withMinuteOfHour(59);
            to = to.withSecondOfMinute(59);
        	query.append("f.CREATED BETWEEN ? AND ?");
        	params.add(frm.toDate());
        	params.add(to.toDate());
        } else if(filter.getFromDate() != null) {
            DateTime frm = filter.getFromDate();
            frm = frm.withHourOfDay(0);
        	query.append("f.CREATED >= ?");
        	params.add(frm.toDate());
        } else if(filter.getToDate() != null) {
            DateTime to = filter.getToDate();
            to = to.withHourOfDay(0);
            to = to.plusDays(1);
        	query.append("f.CREATED < ?");
        	params.add(to.toDate());
        }
        
        if(filter.getFromModifiedDate() != null && filter.getToModifiedDate() != null) {
        	if (query.length() != 0)
        		query.append(" AND ");
            DateTime frm = filter.getFromModifiedDate();
            frm = frm.withHourOfDay(0);
            DateTime to = filter.getToModifiedDate();
            to = to.withHourOfDay(23);
            to = to.withMinuteOfHour(59);
            to = to.withSecondOfMinute(59);
        	query.append("f.MODIFIED BETWEEN ? AND ?");
        	params.add(frm.toDate());
        	params.add(to.toDate());
        } else if(filter.getFromModifiedDate() != null) {
        	if (query.length() != 0)
	        	query.append(" AND ");
            DateTime frm = filter.getFromModifiedDate();
            frm = frm.withHourOfDay(0);
        	query.append("f.MODIFIED >= ?");
        	params.add(frm.toDate());
        } else if(filter.getToModifiedDate() != null) {
	    	if (query.length() != 0)
	    		query.append(" AND ");
            DateTime to = filter.getToModifiedDate();
            to = to.withHourOfDay(0);
            to = to.plusDays(1);
	    	query.append("f.MODIFIED < ?");
	    	params.add(to.toDate());
        }

        // Receivers
        String[] recs = filter.getReceivers();
        if (recs != null && recs.length > 0) {
        	if (query.length() != 0)
        		query.append(" AND ");
        	query.append("userm.USERNAME IN (");
        	for (int i = 0; i < recs.length; i++) {
        		query.append("?");
        		params.add(recs[i]);
        		if (i < recs.length - 1)
        			query.append(",");
        	}
        	query.append(") ");
        }
        
        // Tags
        String[] tags = filter.getTags();
        if (tags != null && tags.length > 0) {
        	if (query.length() != 0)
        		query.append(" AND ");
        	query.append("f.FEEDBACK_TAG_ID IN (");
        	StringBuilder subQuery = new StringBuilder();
        	for (int i = 0; i < tags.length; i++) {
        		try {
        			Integer tagId = Integer.valueOf(tags[i]);
        			if (tagId == -2) {
        				List<FeedbackTag> intTags = tagDao.findAll(null);
        				if (intTags != null && intTags.size() > 0) {
        					for (int j = 0; j < intTags.size(); j++) {
        						params.add(intTags.get(j).getId().intValue());
        						subQuery.append("?,");
        					}
        				}
        			} else {
        				params.add(tagId);
        				subQuery.append("?,");
        			}
        		} catch (NumberFormatException e) {}
        	}
        	String subQueryStr = subQuery.toString();
        	if (subQueryStr.length() > 0)
        		query.append(subQueryStr.substring(0, subQueryStr.length()-1));
        	query.append(") ");
        }
        // Resource IDs
        String[] resourceIds = filter.getResourceIds();
        if (resourceIds != null && resourceIds.length > 0) {
        	// The resource type is restricted only when resource ids are given and the type is
        	// non-blank; a type without ids is ignored.
        	if (StringUtils.isNotBlank(filter.getResourceType())) {
        		if (query.length() != 0)
        			query.append(" AND ");
        		query.append("f.RESOURCE_TYPE = ?");
        		params.add(filter.getResourceType());
        	}
        	
        	if (query.length() != 0)
        		query.append(" AND ");
        	query.append("f.RESOURCE_ID IN (");
        	for (int i = 0; i < resourceIds.length; i++) {
        		query.append("?");
        		params.add(resourceIds[i]);
        		if (i < resourceIds.length - 1)
        			query.append(",");
        	}
        	query.append(") ");
        }
        
        Map<String, Object> result=new HashMap<String, Object>();
        result.put("where", query.toString());
        result.put("params", params);
        return result;
    }
    
    /**
     * Runs the search in count mode, which skips fetching rows, and returns the total or 0 when
     * there is no result.
     */
    public int searchFeedbackCount(FeedbackSearchFilter filter) {
    	FeedbackSearchResults results = searchFeedback(filter, true);
    	
    	int total = 0;
    	if (results != null)
    		total = results.getTotalRows();
    	return total;
    }
   
    public FeedbackSearchResults searchFeedback(FeedbackSearchFilter filter) {
    	return searchFeedback(filter, false);
    }

    /**
     * Checks the user and permissions, builds the WHERE text for filter.getSearchBy(), runs a
     * count query and, unless only counting, a page query through JDBC. It then loads comments,
     * sharings, team sharings and labels for each returned item through ao.
     */
    private FeedbackSearchResults searchFeedback(FeedbackSearchFilter filter, boolean count) {
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        FeedbackSearchResults results = null;
        
        // Without a logged-in Jira user the result is empty, with total 0.
        if (loggedInUser != null) {
	        User upraiseLoggedInUser = userDao.findByUsername(null, loggedInUser.getKey());
	        
	        if(!FeedbackPermission.hasGiveFeedbackView(upraiseLoggedInUser)){
	            results = new FeedbackSearchResults(filter, 0, null, null);
	            return results;
	        }
	        
	        final boolean isViewPermissionForAny = FeedbackPermission.hasGiveFeedbackViewAny(upraiseLoggedInUser);
			// Super-admin view requires view-any plus either the filter's super-admin flag or the
			// "feedbacks-received" mode. It turns off the sharing-based visibility clause for the
			// modes that would otherwise add it.
			final boolean isSuperAdmin =  (upraiseLoggedInUser != null) ? (isViewPermissionForAny) &&
					( filter.isSuperAdminView() || "feedbacks-received".equals(filter.getSearchBy()) ) : false;

			final boolean isViewPermissionForCrator = FeedbackPermission.hasGiveFeedbackViewForCreator(upraiseLoggedInUser);
		    final boolean isViewPermissionForSahred = FeedbackPermission.hasGiveFeedbackViewForShared(upraiseLoggedInUser);
	        
	        // An empty feedbackForUser defaults to the current user's key, and this stays on the
	        // caller's filter.
	        if (StringUtils.isBlank(filter.getFeedbackForUser())) {
		        filter.setFeedbackForUser(loggedInUser.getKey());
	        }
	
	        User feedbackForUser=userDao.findByUsername(null, filter.getFeedbackForUser());
	        
			TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
			
	        results = executor.execute(new ConnectionCallback<FeedbackSearchResults>() {
	            @Override
	            public FeedbackSearchResults execute(Connection connection) {
	                FeedbackSearchResults results = null;
	                
	                // The selected columns come from FeedbackBuilder.FEEDBACK_FIELDS so that
	                // buildFeedback can read each row.
	                String fieldsStr=StringUtils.join(FeedbackBuilder.FEEDBACK_FIELDS, ",");
	            	
	                try {
	                    Map<String, Object> commonWhereClause = buildCommonWhereClause(filter);
	                    String commonWhere = (String) commonWhereClause.get("where");
	                    List<Object> params = (List) commonWhereClause.get("params");
	                    
	                    StringBuilder where = new StringBuilder(commonWhere);
	                    JdbcQuery query = new JdbcQuery(connection, ao, fieldsStr, false);
	                    query.alias(FeedbackMapping.class, "f").alias(UserMapping.class, "userm")
	                    	.alias(FeedbackRequestMapping.class, FeedbackBuilder.FEEDBACK_REQ_ALIAS)
	                    	.alias(FeedbackTagMapping.class, FeedbackBuilder.FEEDBACK_TAG_ALIAS);
	                    // The receiver join is inner. Tag and request are LEFT joins, so feedback
	                    // with no tag or request is still returned.
	                    query.join(UserMapping.class, "f.FEEDBACK_RECEIVER_ID = userm.ID");
	                    query.join(FeedbackTagMapping.class, FeedbackBuilder.FEEDBACK_TAG_ALIAS+".ID = f.FEEDBACK_TAG_ID", "LEFT");
	                    query.join(FeedbackRequestMapping.class, FeedbackBuilder.FEEDBACK_REQ_ALIAS+".ID = f.FEEDBACK_REQUEST_ID", "LEFT");
	
	                    String[] labels = filter.getLabels();
	                    // An EXISTS subquery's SQL text only exists after getSql, so a marker
	                    // token goes into the WHERE text. It is replaced in both the count and
	                    // page SQL after they are generated. The subquery's values are appended to
	                    // params at the marker's position so the placeholders stay in order.
	                    String labelsQueryPlaceHolder = "$LABELS_EXISTS_QUERY$",
	                    		labelsQuerySql = "";
	                    if (labels != null && labels.length > 0) {
                    		JdbcQuery labelsSubQuery = new JdbcQuery(connection, ao, "olm.FEEDBACK_ID", false);

                    		StringBuilder labelsWhere = new StringBuilder();
                    		labelsWhere.append("olm.FEEDBACK_ID = f.").append(labelsSubQuery.processId("ID")).append(" AND olm.LABEL_ID IN (");

                    		List<Object> labelsParams = new ArrayList<Object>();
	                		for (int i = 0; i < labels.length; i++) {
	                			labelsWhere.append("?");
	            				// Label ids are parsed with Integer.valueOf. A non-numeric entry
	            				// throws, the outer catch logs it, and the search returns an empty
	            				// result.
	            				labelsParams.add(Integer.valueOf(labels[i]));
	                			if (i < labels.length - 1)
	                				labelsWhere.append(",");
	                        }
	                		labelsWhere.append(")");
	                        
	                		labelsSubQuery.from(FeedbackLabelMapping.class)
	                        	.alias(FeedbackLabelMapping.class, "olm")
	                        	.where(labelsWhere.toString(), new Object[] {labelsParams});
	                		
	                		labelsQuerySql = labelsSubQuery.getSql(FeedbackLabelMapping.class);
	                		if (where.length() > 0) {
	                			where.append(" AND ");
	                		}
	                		where.append("EXISTS (").append(labelsQueryPlaceHolder).append(")");
	                		params.addAll(labelsParams);
	                    }

	            		String[] creators = filter.getCreators();
	                    String creatorsQueryPlaceHolder = "$CREATORS_EXISTS_QUERY$",
	                    		creatorsQuerySql = "";
	                    // Here creators are usernames matched through a user1 subquery on the
	                    // feedback's creator id, unlike the numeric ids used in
	                    // buildFilterWhereClause.
	                    if (creators != null && creators.length > 0) {
                    		JdbcQuery creatorsSubQuery = new JdbcQuery(connection, ao, "user1.ID", false);

                    		StringBuilder creatorsWhere = new StringBuilder();
                    		creatorsWhere.append("user1.ID = f.").append(creatorsSubQuery.processId("FEEDBACK_CREATOR_ID")).append(" AND user1.USERNAME IN (");

                    		List<Object> creatorsParams = new ArrayList<Object>();
	                		for (int i = 0; i < creators.length; i++) {
	                			creatorsWhere.append("?");
	                			creatorsParams.add(creators[i]);
	                			if (i < creators.length - 1)
	                				creatorsWhere.append(",");
	                        }
	                		creatorsWhere.append(")");
	                        
	                		creatorsSubQuery.from(UserMapping.class)
	                        	.alias(UserMapping.class, "user1")
	                        	.where(creatorsWhere.toString(), new Object[] {creatorsParams});
	                		
	                		creatorsQuerySql = creatorsSubQuery.getSql(UserMapping.class);
	                		if (where.length() > 0) {
	                			where.append(" AND ");
	                		}
	                		where.append("EXISTS (").append(creatorsQueryPlaceHolder).append(")");
	                		params.addAll(creatorsParams);
	                    }
	                    
	                    // permCheck decides whether the sharing-based visibility clause is
	                    // appended. It is set only by modes that have already written a condition,
	                    // so the clause's leading " AND " always follows one.
	                    boolean permCheck=false;
	                    if(("feedbacks-given").equals(filter.getSearchBy())){
	                    	if (where.length() > 0) {
	                			where.append(" AND ");
	                		}
	                    	where.append(" f.FEEDBACK_CREATOR_ID = ? and f.SHARED_WITH != ? ");
	                    	// Given mode lists feedbackForUser's authored items except SHARED_WITH
	                    	// 2. Without view-any or creator permission, id 0 is bound instead.
	                    	// Viewing another person's given list turns on permCheck unless in
	                    	// super-admin view.
	                    	params.add((isViewPermissionForAny || isViewPermissionForCrator) ?
	                    			feedbackForUser.getId() : 0);
	                    	params.add(2);
	                    	if(!loggedInUser.getKey().equals(filter.getFeedbackForUser()))
	                    		permCheck=!isSuperAdmin;
	                    }
	                    else if(("feedbacks-received").equals(filter.getSearchBy())){
	                    	// Received mode matches the receiver's username to feedbackForUser and
	                    	// excludes SHARED_WITH 2.
	                    	if (where.length() > 0) {
	                			where.append(" AND ");
	                		}
	                    	where.append(" userm.USERNAME = ? and f.SHARED_WITH != ? ");
	                    	params.add(filter.getFeedbackForUser());
	                    	params.add(2);
	                    	permCheck=!isSuperAdmin;
	                    }
	                    else if(("feedbacks-shared").equals(filter.getSearchBy())){
	                    	if (where.length() > 0) {
	                			where.append(" AND ");
	                		}
	                    	// With view-any or shared permission, shared mode excludes items the
	                    	// user wrote or received, and personal notes. Otherwise it searches
	                    	// for SHARED_WITH 0.
	                    	if(isViewPermissionForAny || isViewPermissionForSahred){
	                            where.append(" f.FEEDBACK_CREATOR_ID != ? AND userm.USERNAME != ? AND f.SHARED_WITH != ? ");
	                            params.add(upraiseLoggedInUser.getId());
	                            params.add(loggedInUser.getKey());
	                            params.add(2);
	                    	}else{
	                    		where.append(" f.SHARED_WITH = ? ");
	                            params.add(0);
	                    	}
	                    	permCheck=!isSuperAdmin;
	                    }
	                    else if(("feedbacks-not-shared").equals(filter.getSearchBy()) || ("feedbacks-not-shared-with-user").equals(filter.getSearchBy())){
	                    	if (where.length() > 0) {
	                			where.append(" AND ");
	                		}
	                    	where.append(" f.FEEDBACK_CREATOR_ID = ? and f.SHARED_WITH = ? ");
	                    	// Not-shared modes list the logged-in user's own SHARED_WITH 2 items.
	                    	// When looking at someone else, they are narrowed to items received by
	                    	// that person.
	                    	params.add((isViewPermissionForAny || isViewPermissionForCrator) ?
	                    			upraiseLoggedInUser.getId() : 0);
	                    	params.add(2);
	
	                    	if (!loggedInUser.getKey().equals(filter.getFeedbackForUser())) {
	                            where.append(" AND userm.USERNAME = ? ");
	                        	params.add(filter.getFeedbackForUser());
	                    	}
	                    }
	                    else if (("feedbacks-shared-with-all").equals(filter.getSearchBy())) {
	                    	if (where.length() > 0) {
	                			where.append(" AND ");
	                		}
	                    	where.append(" f.SHARED_WITH = ? ");
	                    	// Binds 1 when the user has view-any or shared permission, and 0
	                    	// otherwise.
	                    	params.add((isViewPermissionForAny || isViewPermissionForSahred) ? 1 : 0);
	                	}
	                    else if (("linked-feedbacks").equals(filter.getSearchBy())) {
	                    	// With only creator permission, linked mode is limited to items the
	                    	// user wrote.
	                    	if(!isViewPermissionForAny && isViewPermissionForCrator && !isViewPermissionForSahred){
		                    	if (where.length() > 0) {
		                			where.append(" AND ");
		                		}
		                    	where.append(" f.FEEDBACK_CREATOR_ID = ? ");
		                    	params.add(upraiseLoggedInUser.getId());
	                    	}
	                    	permCheck=!isSuperAdmin;
		                }
	                    else if (("feedbacks-company-dashboard").equals(filter.getSearchBy())) {
		                    	// Dashboard mode counts everything except SHARED_WITH 2. With
		                    	// creator permission only, it is limited to feedbackForUser's
		                    	// authored items, and the sharing clause is added unless the user
		                    	// has view-any.
		                    	if (where.length() > 0) {
		                			where.append(" AND ");
		                		}
		                    	where.append(" f.SHARED_WITH != ? ");
		                    	params.add(2);
		                    	
		                    	if(!isViewPermissionForAny && isViewPermissionForCrator){
		                    		where.append(" AND f.FEEDBACK_CREATOR_ID = ? ");
			                    	params.add(feedbackForUser.getId());
		                    	}
		                    	permCheck=!isViewPermissionForAny;
			            }
	                    
	                    String userSharingPlaceHolder = "$USER_SHARING_EXISTS_QUERY$", userSharingSubQuerySql = "";
	                    String teamSharingPlaceHolder = "$TEAM_SHARING_EXISTS_QUERY$", teamSharingSubQuerySql = "";
	                    // Builds "AND (SHARED_WITH = 1 OR [creator = me OR] (SHARED_WITH = 3 AND
	                    // EXISTS user-sharing) [OR (SHARED_WITH = 3 AND EXISTS team-sharing)])".
	                    // Values are appended in that same order.
	                    if(permCheck && isViewPermissionForSahred) {
	                        List sharingParams = new ArrayList();
	                        sharingParams.add(upraiseLoggedInUser.getId());
	                    	
	                        JdbcQuery userSharingSubQuery = new JdbcQuery(connection, ao, "fs.FEEDBACK_ID", false);
	                        userSharingSubQuery.from(FeedbackSharingMapping.class)
	                        		.alias(FeedbackSharingMapping.class, "fs")
	                        		.where("fs.FEEDBACK_ID = f." + userSharingSubQuery.processId("ID")+" and fs.USER_ID = ?", new Object[] {sharingParams});
	                        userSharingSubQuerySql = userSharingSubQuery.getSql(FeedbackSharingMapping.class);
	                        
	                        where.append(" AND (f.SHARED_WITH = ? OR ");
	                        params.add(1);
	                        
	                        if (("linked-feedbacks").equals(filter.getSearchBy()) && isViewPermissionForCrator) {
	                        	where.append(" f.FEEDBACK_CREATOR_ID = ? OR ");
	                        	params.add(upraiseLoggedInUser.getId());
	                        }
	                    
	                        where.append(" (f.SHARED_WITH = ? AND EXISTS (").append(userSharingPlaceHolder).append("))");
	                        params.add(3);
	                        // The user id is the user-sharing subquery's own placeholder, placed
	                        // where that subquery's text replaces the marker.
	                        params.add(upraiseLoggedInUser.getId());
	
	                        // Team sharing
	                        if (upraiseLoggedInUser != null && ( upraiseLoggedInUser.getTeams() != null && upraiseLoggedInUser.getTeams().size() > 0)) {
	                            JdbcQuery teamSharingSubQuery = new JdbcQuery(connection, ao, "ts.FEEDBACK_ID", false);
	
	                            StringBuilder teamWhere = new StringBuilder();
	                            teamWhere.append("ts.FEEDBACK_ID = f.").append(teamSharingSubQuery.processId("ID")).append(" AND ts.TEAM_ID IN (");
	                            int i = 0;
	                            List teamSharingParams = new ArrayList();
	                            for (Team t : upraiseLoggedInUser.getTeams()) {
	                                teamWhere.append("?");
	                                teamSharingParams.add(t.getId());
	                                if (i < upraiseLoggedInUser.getTeams().size()-1)
	                                    teamWhere.append(",");
	                                
	                                i++;
	                            }
	                            teamWhere.append(")");
	                            
	                            teamSharingSubQuery.from(FeedbackTeamSharingMapping.class)
	                                    .alias(FeedbackTeamSharingMapping.class, "ts")
	                                    .where(teamWhere.toString(), new Object[] {sharingParams});
	                            teamSharingSubQuerySql = teamSharingSubQuery.getSql(FeedbackTeamSharingMapping.class);
                                where.append(" OR (f.SHARED_WITH = ? AND EXISTS (").append(teamSharingPlaceHolder).append(")))");
                                // After the team clause's 3, the team ids are appended in the
                                // order the IN list was built.
                                params.add(3);
                                params.addAll(teamSharingParams);
	                        } else {
		                        where.append(")");
	                        }
	                    }
	                    
	                    query.where(where.toString(), params.toArray());
	                    query.order("CREATED DESC");
	                    
	                    // The count SQL is generated before offset and limit are set, so it counts
	                    // every match while sharing the same parameters.
	                    String countSql = query.getSql(FeedbackMapping.class, true);
	
	                    // When all pages are requested, offset and limit are skipped and the whole
	                    // ordered result is read.
	                    if (!filter.isAllpages()) {
	                        int offset = filter.getStartAt();
	    
	                        query.offset(offset);
	                        query.limit(filter.getPageSize());
	                    }
	                    
	                    String sql = query.getSql(FeedbackMapping.class);
	                    
	                    // Each marker is replaced in both the page SQL and the count SQL, because
	                    // both contain the same WHERE text.
	                    if (sql.indexOf(labelsQueryPlaceHolder) != -1) {
	                    	sql = sql.replace(labelsQueryPlaceHolder, labelsQuerySql);
	                    	countSql = countSql.replace(labelsQueryPlaceHolder, labelsQuerySql);
	                    }

	                    if (sql.indexOf(creatorsQueryPlaceHolder) != -1) {
	                    	sql = sql.replace(creatorsQueryPlaceHolder, creatorsQuerySql);
	                    	countSql = countSql.replace(creatorsQueryPlaceHolder, creatorsQuerySql);
	                    }

	                    if (sql.indexOf(userSharingPlaceHolder) != -1) {
	                    	sql = sql.replace(userSharingPlaceHolder, userSharingSubQuerySql);
	                    	countSql = countSql.replace(userSharingPlaceHolder, userSharingSubQuerySql);
	                    }

	                    if (sql.indexOf(teamSharingPlaceHolder) != -1) {
	                    	sql = sql.replace(teamSharingPlaceHolder, teamSharingSubQuerySql);
	                    	countSql = countSql.replace(teamSharingPlaceHolder, teamSharingSubQuerySql);
	                    }
	                    
	
	                    int total = 0;
	                    List<Feedback> feedbacks = new ArrayList<Feedback>();
	                    
	                    try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
	                        query.setParameters(stmtCount);
	                        
	                        try (ResultSet rsCount = stmtCount.executeQuery()) {
	                            total = rsCount.next() ? rsCount.getInt(1) : 0;
	                        }
	
	                        // The row query runs only when the count is positive and not in count
	                        // mode, so an empty match costs one query.
	                        if (total > 0 && !count) {
	                            try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
	                                query.setParameters(stmt);
	                                query.setQueryStatementProperties(stmt);
	                                
	                                try (ResultSet rs = stmt.executeQuery()) {
	                                    query.setQueryResultSetProperties(rs);
	                                    
	                                    while (rs.next()) {
	                                        Feedback f = FeedbackBuilder.buildFeedback(rs);
	                                        feedbacks.add(f);
	                                    }
	                                }
	                            }
	                        }
	                        
	                        results = new FeedbackSearchResults(filter, total, feedbacks, null);
	                        return results;
	                    } catch (SQLException e) {
	                    	log.error("Failed to search feedback for user "+filter.toString(), e);
	                    }
	                } catch (Exception e) {
	                	log.error("Failed to search feedback for user "+filter.toString(), e);
	                }
	                
	                return new FeedbackSearchResults(filter, 0, null, null);
	            }
	        });
	        
	        // Runs after the transaction has finished, with four ao queries per returned item for
	        // comments, user sharings, team sharings and labels.
	        if (results.getFeedbacks() != null && results.getFeedbacks().size() > 0) {
	        	for (Feedback feedback : results.getFeedbacks()) {
	            	FeedbackCommentMapping[] comments = ao.find(FeedbackCommentMapping.class, Query.select().where("FEEDBACK_ID = ?", feedback.getID()));	            	
	                List<FeedbackComment> commentsVo = TransformationUtils.transformFeedbackCommentCollection(Lists.newArrayList(comments));
	                feedback.setFeedbackComments(commentsVo);
	                
	                FeedbackSharingMapping[] sharings = ao.find(FeedbackSharingMapping.class, Query.select().where("FEEDBACK_ID = ?", feedback.getID()));	            	
	                List<FeedbackSharing> sharingsVo = TransformationUtils.transformFeedbackSharingCollection(Lists.newArrayList(sharings), feedback);
	                feedback.setFeedbackSharings(sharingsVo);

	                FeedbackTeamSharingMapping[] teamSharings = ao.find(FeedbackTeamSharingMapping.class, Query.select().where("FEEDBACK_ID = ?", feedback.getID()));	                
	                List<FeedbackTeamSharing> teamSharingsVo = TransformationUtils.transformFeedbackTeamSharingCollection(Lists.newArrayList(teamSharings), feedback);
	                feedback.setFeedbackTeamSharings(teamSharingsVo);

	                Query labelsQuery = Query.select()
	                		.alias(LabelMapping.class, "l")
	                        .alias(FeedbackLabelMapping.class, "ol")
		                    .join(FeedbackLabelMapping.class, "ol.LABEL_ID = l.ID")
	                        .where("ol.FEEDBACK_ID = ?", feedback.getID());
	                LabelMapping[] labels = ao.find(LabelMapping.class, labelsQuery);
	                List<Label> labelsVo = TransformationUtils.transformLabelCollection(Lists.newArrayList(labels));
	                feedback.setLabels(labelsVo);
	            }
	        }
        } else {
            results = new FeedbackSearchResults(filter, 0, null, null);
        }
        
        return results;
    }

	@Override
	public int countTotalFeedbacks() {
		// Counts every feedback row, with no permission or filter applied.
		return ao.count(FeedbackMapping.class);
	}    
}
