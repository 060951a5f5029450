/*
 * Declares the transactional activity-log operations: record an entry, produce a filtered search
 * result for a user key with a flag selecting the company view, and count last week's punch-ins.
 */
package com.lantetia.upraise.services.tx.activitystream;

import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.vos.ActivityLogSearchFilter;
import com.lantetia.upraise.vos.ActivityLogSearchResult;
import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface ActivityLogService {
	void createActivityLog(ActivityLog activityLog);
	ActivityLogSearchResult renderActivityLog(
			ActivityLogSearchFilter activityLogSearchFilter, String userKey,
			boolean companyView);
	int findLastWeekPunchedIn();
}
