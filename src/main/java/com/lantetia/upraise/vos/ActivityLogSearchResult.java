/*
 * Wraps one page of activity-log entries with the total row count and the filter that produced
 * them. Paging state comes from the filter's page and page size, so hasPrev, hasNext and
 * getDisplayXtoYofZ all call into the filter and need it non-null.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.activitystream.ActivityLog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivityLogSearchResult {

	/**
	 * A null list is replaced by an empty one, so getActivityLog and getDisplayXtoYofZ never see
	 * null.
	 */
	public ActivityLogSearchResult(ActivityLogSearchFilter filter, int totalRows, List<ActivityLog> activityLogs) {
		this.totalRows = totalRows;
		this.filter = filter;
		this.activityLogs = activityLogs != null ? activityLogs : new ArrayList<ActivityLog>();
	}
	
	private final int totalRows;
	private final List<ActivityLog> activityLogs;
	private final ActivityLogSearchFilter filter;

	public ActivityLogSearchFilter getFilter() {
		return filter;
	}
	
	public int getTotalRows() {
		return this.totalRows;
	}
	
	public List<ActivityLog> getActivityLog() {
		return activityLogs;
	}
	
	public boolean hasPrev()
	{
		return filter.getPage() > 1;
	}
	
	public boolean hasNext()
	{
		// Pages are counted in floating point so that a partial last page still counts: 45 rows at
		// 20 per page gives ceil(2.25) = 3, so page 2 has a next page and page 3 does not.
		return Math.ceil(Double.valueOf(this.totalRows) / Double.valueOf(this.filter.getPageSize()))  > Double.valueOf(this.filter.getPage());
	}

	public String getDisplayXtoYofZ()
	{
		// Page 3 with a page size of 20 and 5 entries gives start 41 and end 41 + 5 - 1 = 45, so
		// the text is "41 to 45 of 45". An empty list makes end one less than start.
		int start = (this.filter.getPage() - 1) * this.filter.getPageSize() + 1;
		int end = start + Math.min(this.filter.getPageSize(),this.activityLogs.size()) - 1;
		return start + " to " + end + " of " + this.totalRows;
	}
	
	@Override
	public String toString() {
		return "ActivityLogSearchResult [totalRows=" + totalRows + ", activityLogs=" + activityLogs + ", filter=" + filter
				+ "]";
	}
	
}
