/*
 * Stores and queries feedback requests through Active Objects, writing an activity log entry
 * whenever a request is created or deleted. getFeedbackRequests first checks the caller's view
 * permissions, then adds the WHERE text and parameter list from buildFilterWhereClause, narrows
 * both to the caller's own requests unless super-admin view applies, counts, pages, sorts, and
 * attaches each request's feedback. getFeedbackTodos runs a read-only raw JDBC query for requests
 * the user received that have no feedback yet. It skips any the user dismissed, which
 * removeTodoItem records in the excluded-items table. deleteRequest clears those exclusion rows
 * for the request it removes.
 */
package com.lantetia.upraise.dao.cf.activeobjects;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.ao.JdbcQuery;
import com.lantetia.upraise.dao.ao.db.resultbuilder.FeedbackBuilder;
import com.lantetia.upraise.dao.ao.db.resultbuilder.FeedbackRequestBuilder;
import com.lantetia.upraise.dao.cf.FeedbackRequestDAO;
import com.lantetia.upraise.dao.user.UserDAO;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackRequestMapping;
import com.lantetia.upraise.models.common.TodoItem;
import com.lantetia.upraise.models.common.TodoSearchResults;
import com.lantetia.upraise.models.common.activeobjects.TodoExcludedItemMapping;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.FeedbackSummary;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.DatabaseProvider;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackRequestDAOImpl implements FeedbackRequestDAO {

  private static final Logger log = LoggerFactory.getLogger(FeedbackRequestDAOImpl.class);

  private final ActiveObjects ao;
  private final ActivityLogService activityLogService;
  private final TransactionalExecutorFactory executorFactory;
  private final UserDAO userDao;

  /**
   * All collaborators come in through the constructor; ao serves every read and write,
   * executorFactory only the read-only JDBC work in getFeedbackTodos.
   */
  public FeedbackRequestDAOImpl(ActiveObjects ao, ActivityLogService activityLogService, TransactionalExecutorFactory executorFactory, UserDAO userDao) {
    this.ao = ao;
    this.activityLogService = activityLogService;
    this.executorFactory = executorFactory;
    this.userDao = userDao;
  }

  @Override
  public FeedbackRequest createFeedbackRequest(FeedbackRequest feedbackRequest) {
    // CREATED and MODIFIED are both taken from this one UTC calendar, so a new row starts with
    // equal creation and modification instants.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    Timestamp current = new Timestamp(cal.getTimeInMillis());

    // Both users must be found, because their numeric IDs are stored alongside the usernames and
    // getId is called on each result without a null check.
    User reciverUser = userDao.findByUsername(null, feedbackRequest.getReviewer());
    User feedbackForUser = userDao.findByUsername(null, feedbackRequest.getFeedbackFor());

    // RESOURCE_TYPE is kept as given when it is "INDEPENDENT"; otherwise it is kept only when a
    // resource ID is present, so type "ISSUE" with a blank resource ID is stored as "".
    FeedbackRequestMapping mapping =
        ao.create(
            FeedbackRequestMapping.class,
            new DBParam("MESSAGE", feedbackRequest.getMessage()),
            new DBParam("CREATOR", feedbackRequest.getCreator()),
            new DBParam("REVIEWER", feedbackRequest.getReviewer()),
            new DBParam("RESOURCE_ID", feedbackRequest.getResourceId()),
            new DBParam("RESOURCE_TYPE", "INDEPENDENT".equals(feedbackRequest.getResourceType()) ? feedbackRequest.getResourceType(): (StringUtils.isNotBlank(feedbackRequest.getResourceId()) ? feedbackRequest.getResourceType() : "")),
            new DBParam("CREATED", cal.getTime()),
            new DBParam("MODIFIED", current),
            new DBParam("FEEDBACK_FOR", feedbackRequest.getFeedbackFor()),
            new DBParam("FEEDBACK_FOR_USER_ID", feedbackForUser.getId()),
            new DBParam("REVIEWER_USER_ID", reciverUser.getId())
        );
    // The row is read back by its generated ID so the returned model and the activity log reflect
    // what was actually stored.
    FeedbackRequestMapping created = ao.get(FeedbackRequestMapping.class, mapping.getID());
    FeedbackRequest createdComment = TransformationUtils.transformFeedbackRequest(created);

        createActivityLog(createdComment, "Created");

    return createdComment;
  }


  @Override
  public boolean isFeedbackRequestAssociatedWithIssue(String issueKey) {
	   // Only rows whose type is exactly "ISSUE" count; a request with the same resource ID but
	   // another type does not.
	   Query q = Query.select().from(FeedbackRequestMapping.class).where("RESOURCE_ID = ? AND RESOURCE_TYPE = ?", issueKey , "ISSUE");
	  
	    int count = ao.count(FeedbackRequestMapping.class, q);
	    
	    return count > 0;
  }

  
  @Override
  public FeedbackSearchResults getFeedbackRequests(Long companyId, String loggedInUserId, FeedbackSearchFilter filter) {
	  List<FeedbackRequest> dFeedbackRequests = new ArrayList<>();
	  // Without basic view permission the method returns an empty list with a total of 0, and the
	  // filter is never applied.
	  User loggedUser = userDao.findByUsername(null, loggedInUserId);
	  if(!FeedbackPermission.hasRequestFeedbackViewPermission(loggedUser)) {
		  return new FeedbackSearchResults(filter, 0, null, dFeedbackRequests);
	  } 
	  
	  // Joining users on the reviewer's numeric ID exposes the reviewer's USERNAME as urm, which
	  // the receivers filter in buildFilterWhereClause relies on.
	  Query query = Query.select().alias(FeedbackRequestMapping.class, "fr")
					     .join(UserMapping.class, "fr.REVIEWER_USER_ID = urm.ID")
					     .alias(UserMapping.class, "urm");
	 	    
	  Map whereClauseDirectQuery = buildFilterWhereClause(filter, loggedInUserId);
	  String q =  (String)  whereClauseDirectQuery.get("query");
	  // This list is the same mutable list built by buildFilterWhereClause; values appended below
	  // must stay in step with the "?" placeholders appended to q.
	  List params = (List)  whereClauseDirectQuery.get("params");
	  
	  boolean isRequestViewForCreator =  FeedbackPermission.hasRequestFeedbackViewForCreator(loggedUser);
	  boolean isRequestViewForReciver =  FeedbackPermission.hasRequestFeedbackViewForReqReceiver(loggedUser);
	  boolean isRequestViewForAny = FeedbackPermission.hasRequestFeedbackViewForAny(loggedUser);
	  
	  // Super-admin view needs both the filter flag and the view-any permission; only then are the
	  // creator and reviewer restrictions below skipped.
	  boolean isSuperAdminView = filter.isSuperAdminView() && isRequestViewForAny;
	  //If non-configurable user have no superadmin view and no access to grid then show his requests only
	  String nonAvailableUser = "0"; //it does not exist, just to bypass the filter
	  
	  if(!isSuperAdminView) {
		  if(filter.getReqTypes() != null && filter.getReqTypes().length > 0) {
			  String[] types = filter.getReqTypes();
			  // The filter clause is set aside so the request-type conditions can be built alone
			  // and later ANDed with it as one parenthesized OR group.
			  String filterWhere = q;
			  q = "";
			  for(String type : types) {
				  // Type 1 means requests the user created and type 2 requests the user received;
				  // a value that is not numeric makes parseInt throw.
				  if(Integer.parseInt(type) == 1) {
					  if(q.length() > 0) {
						  q += " OR ";
					  }
					  q += " fr.CREATOR = ?";
					  // When the user lacks the matching permission, the bound value is the
					  // placeholder user, so this branch of the OR matches no row.
					  params.add((isRequestViewForCreator || isRequestViewForAny) ? loggedInUserId : nonAvailableUser);
				  } 
				  if(Integer.parseInt(type) == 2) {
					  if(q.length() > 0) { 
						  if(types.length > 1) {
							  q += " OR ";
						  } else {
							  q += " AND ";
						  }
					  }
					  q += " fr.REVIEWER_USER_ID = ?";
					  // 0L plays the same role for the numeric reviewer ID when the receiver
					  // permission is missing.
					  params.add((isRequestViewForReciver || isRequestViewForAny) ? loggedUser.getId() : 0L);		 
				  }  				  			  
			  }  
			  // For example, a date filter plus types {1,2} gives "fr.CREATED BETWEEN ? AND ? AND
			  // ( fr.CREATOR = ? OR  fr.REVIEWER_USER_ID = ?)".
			  q = filterWhere.length() > 0 ? filterWhere + " AND (" + q + ")" : q;
		  } else {
			  // With no request types chosen, a user without view-any permission sees only the
			  // requests they created or received, as their permissions allow.
			  if(!isRequestViewForAny) { 
			  	if(q.length() > 0) {
					  q += " AND ";
				  }
				  if(isRequestViewForCreator && isRequestViewForReciver) {
					  	q += " (fr.REVIEWER_USER_ID = ? OR fr.CREATOR = ?)";
					  	params.add(loggedUser.getId());
				  		params.add(loggedInUserId);
				  }  else if (isRequestViewForCreator) {
					  	q += " fr.CREATOR = ? ";
				  		params.add(loggedInUserId);
				  } else if (isRequestViewForReciver) {
					  	q += " fr.REVIEWER_USER_ID = ? ";
					  	params.add(loggedUser.getId());
				  } 
			  }
		  }
	  } 
	  
	  // An empty clause leaves the query unfiltered, which happens for super-admin view with no
	  // filter values.
	  if(q.length()>0){
		  query = query.where(q, params.toArray());
	  }
	  
	  // The total is counted before offset and limit are set, so it covers every matching row
	  // rather than the current page.
	  int totalRecords = ao.count(FeedbackRequestMapping.class, query);
	  
	  if (!filter.isAllpages()) {
          int page = filter.getPage();
          int pageSize = filter.getPageSize();
          // Pages are 1-based: page 3 with pageSize 20 gives offset 40.
          int startIndexInclusive = page == 1 ? 0 : ((page - 1) * pageSize);
          query.setOffset(startIndexInclusive);
          query.setLimit(pageSize);
	  }
      // Sorting is applied only when isSafeOrder accepts both values; otherwise the database's
      // default order applies.
      if (isSafeOrder(filter.getSortBy(), filter.getSortOrder())) {
        query.order(filter.getSortBy() + " " + filter.getSortOrder());
      }
	  
      FeedbackRequestMapping[] allRequests = ao.find(FeedbackRequestMapping.class, query);
	  
	  dFeedbackRequests = TransformationUtils.transformFeedbackRequestCollection(Lists.newArrayList(allRequests));
	  
	  // Each returned request triggers its own feedback query, so one page of N requests costs N
	  // extra queries.
	  for(FeedbackRequest fr : dFeedbackRequests) {
		  Query feedbacksQuery = Query.select()
				  .alias(FeedbackMapping.class, "f")
				  .where("f.FEEDBACK_REQUEST_ID = ?", fr.getID());
		  FeedbackMapping[] feedbacks = ao.find(FeedbackMapping.class, feedbacksQuery);
		  List<Feedback> feedbacksLst = TransformationUtils.transformFeedbackCollection(Lists.newArrayList(feedbacks));
		  fr.setFeedbacks(feedbacksLst);
	  }
	  
	  return new FeedbackSearchResults(filter, totalRecords, null, dFeedbackRequests);
  }

  
  /**
   * Returns a map holding the WHERE text under "query" and the bound values under "params", in
   * placeholder order; with no filter values set, the text is "" and the list is empty.
   */
  private Map buildFilterWhereClause(FeedbackSearchFilter filter, String loggedInUser) {
	    List params = new ArrayList<>();

	    StringBuilder query = new StringBuilder();
	    
	    // The range is widened to whole days: 2 May to 5 May becomes 2 May at hour 0 through 5 May
	    // 23:59:59. Only the hour is reset on the start date, so its minutes and seconds remain.
	    if (filter.getFromDate() != null && filter.getToDate() != null) {
	        DateTime frm =  filter.getFromDate();
	        frm = frm.withHourOfDay(0);
	        DateTime to =  filter.getToDate();
	        to= to.withHourOfDay(23);
	        to = to.withMinuteOfHour(59);
	        to =to.withSecondOfMinute(59);
	        query.append("fr.CREATED BETWEEN ?").append(" AND ?");
	        params.add(frm.toDate());
	        params.add(to.toDate());
	      } else if (filter.getFromDate() != null) {
	    	DateTime frm =  filter.getFromDate();
	  		frm = frm.withHourOfDay(0);
	        query.append("fr.CREATED >= ?");
	        params.add(frm.toDate());
	      }
	    
	    String[] creators = filter.getCreators();
	    if(creators != null && creators.length > 0) {
	      if(query.length() != 0) query.append(" AND ");
	      query.append("fr.CREATOR IN (");
	      // One placeholder is emitted per creator, so three creators give "fr.CREATOR IN (?,?,?)
	      // " with the three names appended to params.
	      for(int i=0;i < creators.length; i++) {
        	query.append("?");
        	params.add(creators[i]);
        	if(i < creators.length -1) query.append(",");
	      }
	      query.append(") ");
	    }
	    
	    String[] reviewers = filter.getReceivers();
	    if(reviewers != null && reviewers.length > 0) {
	      if(query.length() != 0) query.append(" AND ");
	      // Receivers are matched by username through the joined urm alias, not by the stored
	      // REVIEWER column.
	      query.append("urm.USERNAME IN (");
	      for(int i=0;i < reviewers.length; i++) {
        	query.append("?");
        	params.add(reviewers[i]);
        	if(i < reviewers.length -1) query.append(",");
	      }
	      query.append(") ");
	    }
	    
	    String[] resourceIds = filter.getResourceIds();
	    if(resourceIds != null && resourceIds.length > 0) {
	    	// The resource-type condition is added only alongside resource IDs; a resource type
	    	// with no IDs filters nothing.
	    	if(StringUtils.isNotBlank(filter.getResourceType())){
	    		if(query.length() != 0) query.append(" AND ");
			      query.append("fr.RESOURCE_TYPE = ?");
			      params.add(filter.getResourceType());
	    	}
	    	if(query.length() != 0) query.append(" AND ");
			      query.append("fr.RESOURCE_ID IN (");
			      for(int i=0;i < resourceIds.length; i++) {
			       	query.append("?");
			       	params.add(resourceIds[i]);
			       	if(i < resourceIds.length -1) query.append(",");
			      }
			      query.append(") ");
	    }
	    
	    Map result = new HashMap();
	    result.put("query", query.toString());
	    result.put("params", params);
	    return result;
	  }

  private static boolean isSafeOrder(String sortBy, String sortOrder) {
    // sortBy must be one or more word identifiers joined by dots, each optionally wrapped in
    // double quotes or backticks, so "fr.CREATED" passes and "CREATED DESC" does not.
    if (sortBy == null || !sortBy.matches("[\"`]?\\w+[\"`]?(\\.[\"`]?\\w+[\"`]?)*")) {
      return false;
    }
    // After trimming, the order may be ASC or DESC in any case, or empty; a null order is
    // rejected.
    return sortOrder != null && sortOrder.trim().matches("(?i)(ASC|DESC)?");
  }


  @Override
  public List<FeedbackRequest> getIssueFeedbackRequests(Long companyId, String loggedInUserId, String resourceId, String resourceType) {


    return null;
  }

  @Override
  public List<FeedbackSummary> getFeedbackRequestsTrend(Long companyId, int months) {

    return null;
  }

  @Override
  public FeedbackRequest retrieveFeedbackRequest(Long companyId, Long requestId) {
    // Active Objects keys these entities by int, so the Long ID is narrowed before the lookup.
    FeedbackRequestMapping req = ao.get(FeedbackRequestMapping.class, requestId.intValue());

    return TransformationUtils.transformFeedbackRequest(req);
  }

  @Override
  public List<FeedbackRequest> getAllFeedbackRequests(){
    FeedbackRequestMapping[] requests = ao.find(FeedbackRequestMapping.class);
    return TransformationUtils.transformFeedbackRequestCollection(Lists.newArrayList(requests));
  }

  @Override
  public void UpdateFeedbackRequest(Long requestId, FeedbackRequest request) {
    // Only the FEEDBACK_FOR value is copied from the request, and an ID with no row is silently
    // ignored.
    FeedbackRequestMapping mapping = ao.get(FeedbackRequestMapping.class, requestId.intValue());
    if (mapping != null) {
      mapping.setFeedbackFor(request.getFeedbackFor());
      mapping.save();
    }
  }


  /**
   * Records the request's creator, message and ID under category "Feedback", typed by the mapping
   * class name and stamped with the current UTC time; the activity word ("Created" or "Deleted")
   * is supplied by the caller.
   */
  public void createActivityLog(FeedbackRequest feedback, String activity){
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ActivityLog activityLog = new ActivityLog();
        activityLog.setCategory("Feedback");
        activityLog.setCreated(cal.getTime());
        activityLog.setCreator(feedback.getCreator());
        activityLog.setMessage(feedback.getMessage());
        activityLog.setObjectId(Long.toString(feedback.getID()));
        activityLog.setObjectType(FeedbackRequestMapping.class.getName());
        activityLog.setObjectParentId(null);
        activityLog.setObjectParentName(null);
    		activityLog.setActivity(activity);
    	// save activity stream log
        activityLogService.createActivityLog(activityLog);
  }
  
  @Override
  public List<Feedback> findRequestFeedback(Long reqId) {
	  // Returns every feedback row linked to the request, in no specified order.
	  Query feedbacksQuery = Query.select()
				  .alias(FeedbackMapping.class, "f")
				  .where("f.FEEDBACK_REQUEST_ID = ?", reqId);
	  FeedbackMapping[] feedbacks = ao.find(FeedbackMapping.class, feedbacksQuery);
	  return TransformationUtils.transformFeedbackCollection(Lists.newArrayList(feedbacks));
  }


  
  @Override
  public void deleteRequest(Long requestId) {
	FeedbackRequestMapping feedback = ao.get(FeedbackRequestMapping.class, requestId.intValue());
	// The activity log is written before the delete because it needs the request's creator,
	// message and ID.
	FeedbackRequest deleted = TransformationUtils.transformFeedbackRequest(feedback);
	createActivityLog(deleted, "Deleted");
	// Exclusion rows for this request are removed for every user, so no dismissed to-do entry is
	// left pointing at a deleted request.
	ao.deleteWithSQL(TodoExcludedItemMapping.class, "ENTITY_ID = ? AND TYPE = ?", new Object[]{requestId, "Feedback"});
    ao.delete(feedback);
  }

  @Override
  public TodoSearchResults getFeedbackTodos(int offset, TodoSearchResults results, final User loggedIn) {
	  DatabaseProvider provider = DaoHelper.getEntityManager(ao).getProvider();
	      // The whole query runs in a read-only transaction on a raw JDBC connection supplied by
	      // the executor.
	      TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
	      
	      TodoSearchResults result = executor.execute(new ConnectionCallback<TodoSearchResults>() {
	        @Override
	        public TodoSearchResults execute(Connection connection)  {
	          TodoSearchResults result = new TodoSearchResults();
	          String fieldsStr = StringUtils.join(FeedbackRequestBuilder.REQUEST_FIELDS, ",");
	          // To-do lists are capped at 10 items in total, so with 3 items already in results
	          // only 7 more are fetched. Those earlier items are copied into the new result first.
	          int limit = 10 - results.getTodos().size();
	          result.getTodos().addAll(results.getTodos());
	          int total = 0;
	          try {
	            JdbcQuery query = new JdbcQuery(connection, ao, fieldsStr, false);
	            query.alias(FeedbackRequestMapping.class, FeedbackBuilder.FEEDBACK_REQ_ALIAS)
	                .alias(FeedbackMapping.class, FeedbackBuilder.FEEDBACK_ALIAS);
	            // The LEFT join combined with "FEEDBACK_REQUEST_ID IS NULL" below keeps only
	            // requests that have no feedback at all.
	            query.join(FeedbackMapping.class,
	                FeedbackBuilder.FEEDBACK_REQ_ALIAS + ".ID = " +
	                    FeedbackBuilder.FEEDBACK_ALIAS + ".FEEDBACK_REQUEST_ID", "LEFT");
	            JdbcQuery subQuery = new JdbcQuery(connection, ao, "tei.ENTITY_ID", false);
	            // The correlated subquery lists entries this user dismissed through
	            // removeTodoItem; its own two parameters are passed again in the outer where call.
	            subQuery.from(TodoExcludedItemMapping.class).alias(TodoExcludedItemMapping.class, "tei")
	            .where("tei.ENTITY_ID = " + FeedbackBuilder.FEEDBACK_REQ_ALIAS + "." + provider.processID("ID") + " AND tei.TYPE = ? AND tei.USER_ID = ?", new Object[] {"Feedback", loggedIn.getId()});
	            String subQuerySql = subQuery.getSql(TodoExcludedItemMapping.class);
	            // The parameters follow placeholder order: the reviewer's ID first, then
	            // "Feedback" and the user's ID for the embedded subquery.
	            query.where(FeedbackBuilder.FEEDBACK_ALIAS + ".FEEDBACK_REQUEST_ID IS NULL AND " +
	                FeedbackBuilder.FEEDBACK_REQ_ALIAS + ".REVIEWER_USER_ID = ? AND " +
	                FeedbackBuilder.FEEDBACK_REQ_ALIAS + ".ID NOT IN (" + subQuerySql + ")", loggedIn.getId(), "Feedback", loggedIn.getId());

	            // The count SQL is generated before offset, limit and order are set, so it counts
	            // every matching row.
	            String countSql = query.getSql(FeedbackRequestMapping.class, true);
	            query.offset(offset).limit(limit).order("ID ASC");
	            String sql = query.getSql(FeedbackRequestMapping.class);
	            List<TodoItem<FeedbackRequest>> requests = new ArrayList<>();
	            try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
	              query.setParameters(stmtCount);
	              try (ResultSet rsCount = stmtCount.executeQuery()){
	                total = rsCount.next() ? rsCount.getInt(1) : 0;
	              }
	              // The page query runs only when the count is positive.
	              if(total > 0) {
	                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
	                  query.setParameters(stmt);
	                  query.setQueryStatementProperties(stmt);

	                  try (ResultSet rs = stmt.executeQuery()){
	                    query.setQueryResultSetProperties(rs);
	                    while(rs.next()) {
	                      final FeedbackRequest fr = FeedbackRequestBuilder.buildFeedbackRequest(rs);
	                      final TodoItem<FeedbackRequest> item = new TodoItem<>("Feedback",fr);
	                      requests.add(item);
	                    }
	                  }
	                }
	              }
	              // More exist only when the page came back full and rows remain beyond it: offset
	              // 0, limit 7, total 12 gives 7 rows and 12 > 7, so true.
	              boolean showMore = limit > requests.size() ? false : total > offset + limit;
	              result.setShowMore(showMore);
	              // The next call should pass this start index as its offset.
	              result.setStartIndex(offset + requests.size());
	              result.getTodos().addAll(requests);
	            } catch (SQLException e) {
	                // Errors are only logged; the result is still returned, holding the earlier
	                // to-dos and whatever was added before the failure.
	                log.error("SQLException in getFeedbackTodos", e);
	            } catch (Throwable e) {
	              log.error("Exception in getFeedbackTodos", e);
	            }
	          } catch (Exception e) {
	            log.error("Error in getFeedbackTodos", e);
	          }
	          return result;
	        }
	      });
	      
	      return result;
  }

  @Override
  public void removeTodoItem(long entityId, String type, Long userId) {		
	  // The exclusion row is written only when none exists for the same entity, type and user, so
	  // repeated dismissals create no duplicates.
	  int count = ao.count(TodoExcludedItemMapping.class, Query.select().where("ENTITY_ID = ? AND TYPE = ? AND USER_ID = ?" , entityId, type, userId));
	  if (count == 0) {
	      ao.create(TodoExcludedItemMapping.class,
	          new DBParam("ENTITY_ID", entityId),
	          new DBParam("TYPE", type),
	          new DBParam("USER_ID", userId));
	    }
  }

  @Override
  public List<Long> getExcludedTodos(String type, Long userId) {
	  List<Long> list = new ArrayList<>();
	  // Returns the entity IDs this user dismissed for the given type, in no specified order; the
	  // list is empty when there are none.
	  TodoExcludedItemMapping[] mappings =  ao.find(TodoExcludedItemMapping.class, Query.select().where("TYPE = ? AND USER_ID = ?", type, userId));
	  for(TodoExcludedItemMapping mapping :  mappings) {
		  list.add(mapping.getEntityId());
	  }
	  return list;
  }
  
  
}
