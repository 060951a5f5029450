/*
 * Turns one row of a feedback query into a Feedback, with its optional FeedbackRequest and
 * FeedbackTag filled in. FEEDBACK_FIELDS gives the select-list order, and buildFeedback reads
 * columns by position in that same order. Any query whose rows go to buildFeedback must therefore
 * select exactly these columns in this order.
 */
package com.lantetia.upraise.dao.ao.db.resultbuilder;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.cf.FeedbackTag;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class FeedbackBuilder {

	/**
	 * The order is 11 feedback columns, then 8 request columns, then 5 tag columns, 24 in all.
	 * Reordering or inserting entries shifts every position buildFeedback reads.
	 */
	public static List<String> FEEDBACK_FIELDS = new ArrayList<String>();
	public static String FEEDBACK_ALIAS = "f";
	public static String FEEDBACK_SHARING_ALIAS = "fs";
	public static String FEEDBACK_TEAM_SHARING_ALIAS = "ts";
	public static String FEEDBACK_REQ_ALIAS = "fr";
	public static String FEEDBACK_TAG_ALIAS = "ft";
	
	static {
		FEEDBACK_FIELDS.add("ID");
		FEEDBACK_FIELDS.add("MESSAGE");
		FEEDBACK_FIELDS.add("FEEDBACK_TAG_ID");		
		FEEDBACK_FIELDS.add("CREATOR");
		FEEDBACK_FIELDS.add("RECEIVER");
		FEEDBACK_FIELDS.add("RESOURCE_ID");
		FEEDBACK_FIELDS.add("RESOURCE_TYPE");
		FEEDBACK_FIELDS.add("SHARED_WITH");
		FEEDBACK_FIELDS.add("CREATED");
		FEEDBACK_FIELDS.add("MODIFIED");
		FEEDBACK_FIELDS.add("FEEDBACK_REQUEST_ID");
		// Request and tag columns are qualified with their table alias and renamed, so they do not
		// clash with the feedback columns of the same name.
		FEEDBACK_FIELDS.add(FEEDBACK_REQ_ALIAS+".MESSAGE AS REQ_MESSAGE");
		FEEDBACK_FIELDS.add(FEEDBACK_REQ_ALIAS+".CREATOR AS REQ_CREATOR");
		FEEDBACK_FIELDS.add(FEEDBACK_REQ_ALIAS+".REVIEWER AS REQ_REVIEWER");
		FEEDBACK_FIELDS.add(FEEDBACK_REQ_ALIAS+".RESOURCE_ID AS REQ_RESOURCE");
		FEEDBACK_FIELDS.add(FEEDBACK_REQ_ALIAS+".RESOURCE_TYPE AS REQ_RESOURCE_TYPE");
		FEEDBACK_FIELDS.add(FEEDBACK_REQ_ALIAS+".CREATED AS REQ_CREATED");
		FEEDBACK_FIELDS.add(FEEDBACK_REQ_ALIAS+".MODIFIED AS REQ_MODIFIED");
		FEEDBACK_FIELDS.add(FEEDBACK_REQ_ALIAS+".FEEDBACK_FOR AS REQ_FEEDBACK_FOR");
		FEEDBACK_FIELDS.add(FEEDBACK_TAG_ALIAS+".TEXT AS TAG_TEXT");
		FEEDBACK_FIELDS.add(FEEDBACK_TAG_ALIAS+".DESCRIPTION AS TAG_DESC");
		FEEDBACK_FIELDS.add(FEEDBACK_TAG_ALIAS+".SEQUENCE AS TAG_SEQUENCE");
		FEEDBACK_FIELDS.add(FEEDBACK_TAG_ALIAS+".COLOR_CODE AS TAG_COLOR_CODE");
		FEEDBACK_FIELDS.add(FEEDBACK_TAG_ALIAS+".ENABLED AS TAG_ENABLED");
	}
	
	/**
	 * Build Feedback Object from ResultSet
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public static Feedback buildFeedback(ResultSet rs) throws SQLException {
		
		// JDBC column positions start at 1, and each read moves the position on by one.
		int index = 1;
		
		long id = rs.getLong(index++);
		String message = rs.getString(index++);
		// getLong returns 0 for SQL NULL, so wasNull is what tells a missing tag apart from one
		// with id 0.
		Long feedbackTagId = rs.getLong(index++);
		if(rs.wasNull()) {
			feedbackTagId = null;
		}
		String creator = rs.getString(index++);
		String receiver = rs.getString(index++);
		String resourceId = rs.getString(index++);
		String resourceType = rs.getString(index++);
		int sharedWith = rs.getInt(index++);
		
		Timestamp created = rs.getTimestamp(index++);
		Timestamp modified = rs.getTimestamp(index++);
		
		// Column 11 decides whether columns 12 to 19 hold a request.
		Long feedbackReqId =rs.getLong(index++);
		FeedbackRequest fr = null;
		if(rs.wasNull()) {
			// With no request, its 8 columns are skipped so the position lands on the first tag
			// column, 20, just as it does after reading all 8.
			index +=8;
		} else {
			
			String frMessage = rs.getString(index++);
			String frCreator = rs.getString(index++);
			String frReviewer = rs.getString(index++);
			String frResourceId = rs.getString(index++);
			String frResourceType = rs.getString(index++);
			
			Timestamp frCreated = rs.getTimestamp(index++);
			Timestamp frModified = rs.getTimestamp(index++);
			String frFeedbackFor = rs.getString(index++);
			
			fr = new FeedbackRequest(feedbackReqId, frMessage, frCreator, frReviewer, 
					frResourceId, frResourceType, frCreated, frModified, null, frFeedbackFor);
			
		}
		
		
		FeedbackTag tag = null;
		//Tag
		if(feedbackTagId != null) {
		
			String ftText = rs.getString(index++);
			String ftDesc = rs.getString(index++);
			int ftSeq = rs.getInt(index++);
			String ftColorCode = rs.getString(index++);
			boolean isEnabled = rs.getBoolean(index++);
			tag = new FeedbackTag(feedbackTagId, ftText, ftDesc, ftSeq, ftColorCode, isEnabled);
			
		}
		
		// One row carries a single receiver, so it is wrapped in a one-element list for the
		// Feedback constructor.
		List<String> rec = new ArrayList<String>();
		rec.add(receiver);
		return new Feedback(id, message, tag, creator, rec, resourceId, resourceType, 
				sharedWith, created, modified, fr);
	}
}
