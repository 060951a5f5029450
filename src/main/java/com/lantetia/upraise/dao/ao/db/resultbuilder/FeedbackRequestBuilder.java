/*
 * Turns one row of a feedback-request query into a FeedbackRequest, reading columns by position.
 * The query must select the REQUEST_FIELDS columns in the listed order.
 */
package com.lantetia.upraise.dao.ao.db.resultbuilder;

import com.lantetia.upraise.models.cf.FeedbackRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class FeedbackRequestBuilder {

	/**
	 * Nine columns in this order fix the positions buildFeedbackRequest reads, from ID at 1 to
	 * MODIFIED at 9.
	 */
	public static List<String> REQUEST_FIELDS = new ArrayList<String>();
	
	static {
		REQUEST_FIELDS.add("ID");
		REQUEST_FIELDS.add("CREATOR");
		REQUEST_FIELDS.add("FEEDBACK_FOR");
		REQUEST_FIELDS.add("REVIEWER");
		REQUEST_FIELDS.add("MESSAGE");
		REQUEST_FIELDS.add("RESOURCE_ID");
		REQUEST_FIELDS.add("RESOURCE_TYPE");
		REQUEST_FIELDS.add("CREATED");
		REQUEST_FIELDS.add("MODIFIED");
		
	}
	
	/**
	 * Build Feedback Request Object from Result Set
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public static FeedbackRequest buildFeedbackRequest(ResultSet rs) throws SQLException {
		
		int index = 1;
		
		long id = rs.getLong(index++);			
		String frCreator = rs.getString(index++);
		String frFeedbackFor = rs.getString(index++);
		String frReviewer = rs.getString(index++);
		String frMessage = rs.getString(index++);
		String frResourceId = rs.getString(index++);
		String frResourceType = rs.getString(index++);			
		Timestamp frCreated = rs.getTimestamp(index++);
		Timestamp frModified = rs.getTimestamp(index++);
		
		// The constructor takes message before creator and feedbackFor last, so the arguments do
		// not follow the column order.
		return new FeedbackRequest(id, frMessage, frCreator, frReviewer, 
				frResourceId, frResourceType, frCreated, frModified, null, frFeedbackFor);
		
	}
	
	
}
