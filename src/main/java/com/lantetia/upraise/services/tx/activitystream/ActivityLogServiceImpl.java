/*
 * Serves activity-log operations by forwarding each call to the injected DAO, which does the
 * storage, filtering and counting. The class holds only that DAO reference.
 */
package com.lantetia.upraise.services.tx.activitystream;

import com.lantetia.upraise.dao.activitystream.ActivityLogDAO;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.vos.ActivityLogSearchFilter;
import com.lantetia.upraise.vos.ActivityLogSearchResult;

public class ActivityLogServiceImpl implements ActivityLogService {
	private final ActivityLogDAO dao;

	public ActivityLogServiceImpl(ActivityLogDAO dao) {
		this.dao = dao;
	}

	@Override
	public void createActivityLog(ActivityLog activityLog) {
		dao.createActivityLog(activityLog);
		
	}

	@Override
	public ActivityLogSearchResult renderActivityLog(
			ActivityLogSearchFilter activityLogSearchFilter, String userKey,
			boolean companyView) {
		// The filter, user key and company-view flag are passed unchanged, so any paging or
		// scoping they imply is applied by the DAO.
		return dao.renderActivityLog(activityLogSearchFilter,userKey,companyView);
	}
	
	@Override
	public int findLastWeekPunchedIn(){
		return dao.findLastWeekPunchedIn();
	}

}
