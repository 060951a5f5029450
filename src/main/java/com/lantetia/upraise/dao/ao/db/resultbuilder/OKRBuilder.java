/*
 * Turns one row of a key-result list query into an ObjectiveKeyResult, reading columns by
 * position. LIST_VIEW_FIELDS gives the first 20 columns in order, and the builder also reads a
 * 21st column after them. The parent Objective is filled in with its id only.
 */
package com.lantetia.upraise.dao.ao.db.resultbuilder;

import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class OKRBuilder {
	
	/**
	 * These 20 names fix positions 1 to 20, and the query must add one more column at position 21,
	 * read as the link count.
	 */
	public static List<String> LIST_VIEW_FIELDS = new ArrayList<String>();
	public static String LIST_VIEW_OKR_ALIAS = "okr";
	
	static {
		LIST_VIEW_FIELDS.add("ID");
		LIST_VIEW_FIELDS.add("OBJECTIVE_ID");		
		LIST_VIEW_FIELDS.add("NAME");
		LIST_VIEW_FIELDS.add("MESSAGE");
		LIST_VIEW_FIELDS.add("TYPE");
		LIST_VIEW_FIELDS.add("OWNER");
		LIST_VIEW_FIELDS.add("CREATOR");
		LIST_VIEW_FIELDS.add("CREATED");
		LIST_VIEW_FIELDS.add("MODIFIED_BY");
		LIST_VIEW_FIELDS.add("MODIFIED");
		LIST_VIEW_FIELDS.add("ORIGINAL_VALUE");
		LIST_VIEW_FIELDS.add("TARGET_VALUE");
		LIST_VIEW_FIELDS.add("CURRENT_VALUE");
		LIST_VIEW_FIELDS.add("DUE_DATE");
		LIST_VIEW_FIELDS.add("WEIGHTAGE");
		LIST_VIEW_FIELDS.add("INDEX_NO");
		LIST_VIEW_FIELDS.add("PUNCHED_IN");
		LIST_VIEW_FIELDS.add("CONF_STATUS_ID");
		LIST_VIEW_FIELDS.add("CONF_SCORE");
		LIST_VIEW_FIELDS.add("PROGRESS_CAL_MODE");
		
	}
	
	/**
	 * Build KR minimal Info from ResultSet
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public static ObjectiveKeyResult buildOKRWithListViewFields(ResultSet rs) throws SQLException {
				
		int index = 1;
		
		long id = rs.getLong(index++);
		long objId = rs.getLong(index++);
		String name = rs.getString(index++);
		// A NULL message becomes an empty string instead of null.
		String message = rs.getString(index++);
		if(rs.wasNull()) {
			message = "";
		}
		
		int type = rs.getInt(index++);
		String owner = rs.getString(index++);
		String creator = rs.getString(index++);
		Timestamp created = rs.getTimestamp(index++);
		String modifiedBy = rs.getString(index++);
		Timestamp modified = rs.getTimestamp(index++);
		
		// Boxed Doubles with wasNull checks keep a NULL value as null rather than letting it
		// become 0.0.
		Double orignalVal = rs.getDouble(index++);
		if(rs.wasNull()) {
			orignalVal = null;
		}
		Double targetVal = rs.getDouble(index++);
		if(rs.wasNull()) {
			targetVal = null;
		}
		Double currentVal = rs.getDouble(index++);
		if(rs.wasNull()) {
			currentVal = null;
		}
		Timestamp dueDate = rs.getTimestamp(index++);
		// WEIGHTAGE has no NULL check, so NULL becomes 0.0. It is later truncated by intValue, so
		// 33.7 becomes 33.
		Double weightage = rs.getDouble(index++);
		int indexNo = rs.getInt(index++);
		Timestamp punchedIn = rs.getTimestamp(index++);
		// NULL here becomes 0, since there is no wasNull check.
		Integer confStatus = rs.getInt(index++);
		Double confScore = rs.getDouble(index++);
		if(rs.wasNull()) {
			confScore = null;
		}
		
		Integer progressCalMode = rs.getInt(index++);
		
		// Column 21 lies past the listed fields, and a NULL here is stored as a count of 0.
		Integer actionLinkCount = rs.getInt(index++);
		if(rs.wasNull()) {
			actionLinkCount = 0;
		}
		//Objective
		
		Objective obj = new Objective();
		// Only the id is set on the Objective, so its other properties stay at their defaults.
		obj.setID(objId);
				
		ObjectiveKeyResult okr= new ObjectiveKeyResult(id, name, message, type, owner, creator, 
				created, orignalVal, targetVal, currentVal, dueDate, weightage.intValue(), 
				indexNo, punchedIn, obj);
		okr.setKrIssueLinksCount(actionLinkCount);
		okr.setModifiedBy(modifiedBy);
		okr.setModified(modified);		
		ConfidenceStatus cs = new ConfidenceStatus(confStatus);
		okr.setConfidenceStatus(cs);
		okr.setConfidenceScore(confScore);
		okr.setProgressCalMode(progressCalMode);
		return okr;
	}
	
}
