/*
 * Contract for storing activity log entries, paging through them with a filter, and counting
 * recent punch-in activity.
 */
package com.lantetia.upraise.dao.activitystream;

import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.vos.ActivityLogSearchFilter;
import com.lantetia.upraise.vos.ActivityLogSearchResult;

public interface ActivityLogDAO {

    public void createActivityLog(ActivityLog activityLog);

    /**
     * In the log views, the boolean decides whether the user's own entries are excluded (true) or
     * are the only ones kept.
     */
    public ActivityLogSearchResult renderActivityLog(ActivityLogSearchFilter filter,String username,boolean checkingCompanyLog);
    
    public int findLastWeekPunchedIn();

}
