/*
 * Turns one result row laid out as FIELDS (20 columns, read by position) into an ObjectiveLink.
 * ALIAS is the table alias that callers can use when building the query. The core identity columns
 * go to the constructor, and the rest are applied through setters afterwards.
 */
package com.lantetia.upraise.dao.ao.db.resultbuilder;

import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.ObjectiveLink;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ObjectiveLinkBuilder {
  public static List<String> FIELDS = new ArrayList<String>();

  public static String ALIAS = "ol";

  static {
    FIELDS.add("ID");
    FIELDS.add("LINK_TYPE");
    FIELDS.add("OWNER");
    FIELDS.add("CREATOR");
    FIELDS.add("CREATED");
    FIELDS.add("MODIFIED_BY");
    FIELDS.add("MODIFIED");
    FIELDS.add("SOURCE_ID");
    FIELDS.add("SOURCE_OKR_ID");
    FIELDS.add("SOURCE_OKR_TYPE");
    FIELDS.add("LINKED_ID");
    FIELDS.add("WEIGHTAGE");
    FIELDS.add("PROGRESS");
    FIELDS.add("IS_EPIC");
    FIELDS.add("INDEX_NO");
    FIELDS.add("PUNCHED_IN");
    FIELDS.add("TITLE");
    FIELDS.add("JQL");
    FIELDS.add("CONF_STATUS_ID");
    FIELDS.add("CONF_SCORE");
  }

  public static ObjectiveLink buildObjectiveLink(final ResultSet rs) throws SQLException {

    int index = 1;

    Long id = rs.getLong(index++);
    Integer type = rs.getInt(index++);
    String owner = rs.getString(index++);
    String creator = rs.getString(index++);
    Timestamp created = rs.getTimestamp(index++);
    String modifiedBy = rs.getString(index++);
    Timestamp modified = rs.getTimestamp(index++);
    Long sourceId = rs.getLong(index++);
    Long sourceOkrId = rs.getLong(index++);
    Integer sourceOkrType = rs.getInt(index++);
    Long linkedId = rs.getLong(index++);
    Double weightage = rs.getDouble(index++);
    Double progress = rs.getDouble(index++);
    // getBoolean returns false for a NULL IS_EPIC, and the value is then boxed.
    Boolean isEpic = rs.getBoolean(index++);
    int indexNo = rs.getInt(index++);
    Timestamp punchedIn = rs.getTimestamp(index++);
    String title = rs.getString(index++);
    String jql = rs.getString(index++);
    Integer confStatus = rs.getInt(index++);
    // Only CONF_SCORE is checked with wasNull, so a NULL confidence score becomes null instead of
    // 0.0.
    Double confScore = rs.getDouble(index++);
    if(rs.wasNull()) {
      confScore = null;
    }

    // The constructor takes its arguments in a different order from the columns. linkedId (column
    // 11) comes before sourceOkrId (column 9) and sourceOkrType (column 10), so keep this argument
    // order when editing.
    ObjectiveLink link = new ObjectiveLink(id, creator, owner, modifiedBy, created, modified, type, sourceId, linkedId, sourceOkrId, sourceOkrType);
    // The weight is narrowed to an int with intValue, which truncates a fractional value; for
    // example, 2.7 is stored as 2.
    link.setWeightage(weightage != null ? weightage.intValue() : 5);
    link.setProgress(progress);
    link.setEpic(isEpic);
    link.setIndexNo(indexNo);
    link.setPunchedIn(punchedIn);
    link.setTitle(title);
    link.setJql(jql);
    ConfidenceStatus cs = new ConfidenceStatus(confStatus);
    link.setConfidenceStatus(cs);
    link.setConfidenceScore(confScore);

    return link;
  }
}
