/*
 * Stores and queries activity log rows through Active Objects. renderActivityLog starts from the
 * date and category condition built by buildFilterWhereClause. It then adds either a creator
 * condition (log views) or an object type list drawn from the modules enabled in SettingsService,
 * counts all matches and fetches one sorted page. findLastWeekPunchedIn counts "Punched In" rows
 * since midnight UTC seven days back. Every condition uses ? placeholders whose values sit in the
 * params list in the same order.
 */
package com.lantetia.upraise.dao.activitystream.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.activitystream.ActivityLogDAO;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.activitystream.activeobjects.ActivityLogMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackCommentMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.form.activeobjects.DistributionUserMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCommentMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.vos.ActivityLogSearchFilter;
import com.lantetia.upraise.vos.ActivityLogSearchResult;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ActivityLogDAOImpl implements ActivityLogDAO {

    /**
     * sortBy is concatenated into the ORDER BY clause. Only a bare identifier or one
     * alias-qualified identifier such as alm.CREATED is accepted; anything else leaves the query
     * unordered.
     */
    private static final Pattern SORT_COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    private final ActiveObjects ao;
    private final SettingsService settingsService;

    public ActivityLogDAOImpl(final ActiveObjects ao,SettingsService settingsService) {
        // ao is mandatory. settingsService is not checked here, but renderActivityLog dereferences
        // it for the object-type views.
        this.ao = Preconditions.checkNotNull(ao);
        this.settingsService = settingsService;
    }

    @Override
    public void createActivityLog(ActivityLog activityLog) {
    	
    	// The returned entity is not used. Every column is copied from the model, including the
    	// caller-supplied CREATED time.
    	ActivityLogMapping log = ao.create(
        ActivityLogMapping.class,
        new DBParam("CREATOR",activityLog.getCreator()),
        new DBParam("CREATED",activityLog.getCreated()),
        new DBParam("CATEGORY",activityLog.getCategory()),
        new DBParam("MESSAGE",activityLog.getMessage()),
        new DBParam("OBJECT_ID",activityLog.getObjectId()),
        new DBParam("OBJECT_PARENT_ID",activityLog.getObjectParentId()),
        new DBParam("OBJECT_PARENT",activityLog.getObjectParentName()),
        new DBParam("OBJECT_TYPE",activityLog.getObjectType()),
        new DBParam("ACTIVITY",activityLog.getActivity()),
        new DBParam("TITLE",activityLog.getTitle())
    );


    }

    @Override
    public ActivityLogSearchResult renderActivityLog(ActivityLogSearchFilter filter,String loggedInUser, boolean isCompanyLog) {
        // The map holds the SQL fragment under "query" and its placeholder values under "params".
        // The list is extended below, so each value must be added in the same order as its ?
        // marker.
        Map whereClauseDirectQuery = buildFilterWhereClause(filter);

        Query query = Query.select().alias(ActivityLogMapping.class,"alm");
        String q = (String)whereClauseDirectQuery.get("query");
        List params = (List)whereClauseDirectQuery.get("params");
        
        int page = filter.getPage();
        int pageSize = filter.getPageSize();
        // Views other than the three log views use the caller's start index as given.
        int startIndexInclusive = filter.getStartIndex();
        
        if("company-activity-log".equals(filter.getSearchBy()) || "activity-log".equals(filter.getSearchBy()) || "feedbacks-received".equals(filter.getSearchBy())) {

        	// Log views derive the offset from a 1-based page: page 3 with pageSize 20 gives
        	// offset 40.
        	startIndexInclusive = (page - 1) * pageSize;
        	
        	// The company log shows everyone's activity except the logged-in user's, while the
        	// personal views show only that user's.
        	if(isCompanyLog){
                if (q.length() > 0) {
                    q +=  " AND alm.CREATOR != ? ";
                } else {
                    q =  "alm.CREATOR != ? ";
                }
                
        	}else{
                if (q.length() > 0) {
                    q +=  " AND alm.CREATOR = ? ";
                } else {
                    q =  "alm.CREATOR = ? ";
                }
        	}
            
       	 	params.add(loggedInUser);
        	
        }else{
        	
        	if (q.length() > 0) {
                q += " AND ";
            }
        	
        	boolean isOkrEnabled =  Boolean.valueOf(settingsService.get("okr_enabled"));
			boolean isFeedbacksEnabled = Boolean.valueOf(settingsService.get("feedback_enabled"));
			boolean isFormsEnabled = Boolean.valueOf(settingsService.get("form_enabled"));
        	
    		// Each enabled module appends its placeholders with a trailing comma, and chop removes
    		// the last character before the list is closed. For "All" with OKR and forms enabled,
    		// "?, ?, ?, ?," becomes "?, ?, ?, ?" and four class names are bound.
    		q += "alm.OBJECT_TYPE IN (";
			
			// Object types are matched against fully qualified mapping class names, so only
			// entries whose OBJECT_TYPE holds exactly such a name are found.
			if(("All".equals(filter.getSearchBy()) || "Objective".equals(filter.getSearchBy())) && isOkrEnabled){
				q += "?, ?, ?,";
				params.add(ObjectiveMapping.class.getName());
				params.add(ObjectiveKeyResultMapping.class.getName());
				params.add(ObjectiveCommentMapping.class.getName());
			}
			
			if(("All".equals(filter.getSearchBy()) || "Feedback".equals(filter.getSearchBy())  ) && isFeedbacksEnabled){
				q += " ?, ?,";
				params.add(FeedbackMapping.class.getName());
				params.add(FeedbackCommentMapping.class.getName());
			}
			
			if(("All".equals(filter.getSearchBy()) || "Form".equals(filter.getSearchBy())) && isFormsEnabled){
				q += " ?,";
				params.add(DistributionUserMapping.class.getName());
			}
			
			if (q.endsWith("(")) {
				q += "NULL";
			} else {
				q = (StringUtils.chop(q));
			}
			q += ")";
        }

        // A where clause is set whenever there is a condition.
        if (q.length() > 0) {
            query = query.where(q, params.toArray());
        }

        // The count is taken before ordering, offset and limit, so totalSize covers all matching
        // rows, not just this page.
        final int totalSize = ao.count(ActivityLogMapping.class, query);
        String sortBy = filter.getSortBy();
        String sortOrder = filter.getSortOrder();
        if (sortBy != null && SORT_COLUMN.matcher(sortBy).matches()) {
            // The direction must be ASC or DESC in any case. A blank order uses the database
            // default direction, and any other value drops the ordering altogether.
            if ("ASC".equalsIgnoreCase(sortOrder) || "DESC".equalsIgnoreCase(sortOrder)) {
                query.order(sortBy + " " + sortOrder);
            } else if (StringUtils.isBlank(sortOrder)) {
                query.order(sortBy);
            }
        }

        ActivityLogMapping[] activityLog = ao.find(ActivityLogMapping.class, query.offset(startIndexInclusive).limit(pageSize));
        List<ActivityLog> activityLogList = TransformationUtils.transformActivityLogCollection(Lists.newArrayList(activityLog));
        return new ActivityLogSearchResult(filter, totalSize, activityLogList);
    }

    /**
     * Builds the date range and category conditions that every view shares, binding all values as
     * ? parameters instead of inlining them.
     */
    private Map buildFilterWhereClause(ActivityLogSearchFilter filter) {
        List params = new ArrayList();
        StringBuilder query = new StringBuilder();

        if (filter.getFromDate() != null && filter.getToDate() != null) {
            DateTime frm = filter.getFromDate();
            // Only the hour is reset, so the minutes and seconds of the given from-date stay as
            // they are.
            frm = frm.withHourOfDay(0);

            DateTime to = filter.getToDate();
            // The range end moves to 23:59:59 of the to-date so that day's entries are included;
            // milliseconds are left unchanged.
            to = to.withHourOfDay(23);
            to = to.withMinuteOfHour(59);
            to = to.withSecondOfMinute(59);

            query.append("alm.CREATED BETWEEN ? AND ?");
            params.add(frm.toDate());
            params.add(to.toDate());
            
        } else if (filter.getFromDate() != null) {
            DateTime frm = filter.getFromDate();
            frm = frm.withHourOfDay(0);

            query.append("alm.CREATED >= ?");
            params.add(frm.toDate());
        
        } else if (filter.getToDate() != null) {
            DateTime to = filter.getToDate();
            // With no from-date, the to-date's day is included by an exclusive bound at hour 0 of
            // the next day.
            to = to.withHourOfDay(0);
            to = to.plusDays(1);

            query.append("alm.CREATED < ?");
            params.add(to.toDate());
        }

        // Any other non-blank searchBy, such as "Objective" or "Feedback", is treated as a
        // CATEGORY value. "All" and the three log views add no category condition.
        if (StringUtils.isNotBlank(filter.getSearchBy()) && !"All".equals(filter.getSearchBy()) && !"company-activity-log".equals(filter.getSearchBy()) && !"activity-log".equals(filter.getSearchBy()) && !"feedbacks-received".equals(filter.getSearchBy())) {
            if (query.length() > 0) {
                query.append(" AND ");
            }
            query.append("alm.CATEGORY = ?");
            params.add(filter.getSearchBy());
        }
        
        Map result = new HashMap();
        result.put("query", query.toString());
        result.put("params", params);

        return result;
    }
    
	@Override
	public int findLastWeekPunchedIn() {
		
        // Holds the current UTC time. After the adjustments below, cal marks midnight UTC seven
        // days before today.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		cal.add(Calendar.DATE, -7);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		Timestamp lastSeven = new Timestamp(cal.getTimeInMillis());
		
		String curDate = null;
		String lastDate = null;
		Date currentDate = new Date();
		Date lastSevenDate = new Date();
		int count = 0;
		
        // Both Timestamps are rendered as text and reparsed through SimpleDateFormat,
        // DateFormatter and Joda. SimpleDateFormat ignores the fractional seconds, so both bounds
        // end up as whole seconds.
        try {
        	currentDate = format.parse(current.toString());
        	curDate = DateFormatter.format(currentDate,"yyyy-MM-dd HH:mm:ss");
        	
            lastSevenDate = format.parse(lastSeven.toString());
            lastDate = DateFormatter.format(lastSevenDate,"yyyy-MM-dd HH:mm:ss");
            
    		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    		DateTime currentDt = formatter.parseDateTime(curDate);
    		DateTime lastDt = formatter.parseDateTime(lastDate);
    		
    		// Counts rows whose ACTIVITY is exactly "Punched In", with both bounds inclusive.
    		Query query = Query.select().where("ACTIVITY = ? AND (CREATED BETWEEN ? AND ?)","Punched In",lastDt.toDate(),currentDt.toDate());
    		ActivityLogMapping[] activities = ao.find(ActivityLogMapping.class,query);
    		count = activities.length;
    		
        } catch (Exception e) {
            // A parse or query failure is printed, and the method then reports a count of 0.
            e.printStackTrace();
        }
		return count;
		
	}

}
