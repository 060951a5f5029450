/*
 * Turns one result row laid out as LIST_VIEW_FIELDS (9 columns, read by position) into an
 * ObjectiveComment. The comment's objective is a stub that carries only its ID.
 */
package com.lantetia.upraise.dao.ao.db.resultbuilder;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ObjectiveCommentBuilder {
  public static List<String> LIST_VIEW_FIELDS = new ArrayList<String>();

  static {
    LIST_VIEW_FIELDS.add("ID");
    LIST_VIEW_FIELDS.add("OBJECTIVE_ID");
    LIST_VIEW_FIELDS.add("OKR_ID");
    LIST_VIEW_FIELDS.add("OKR_TYPE");
    LIST_VIEW_FIELDS.add("MESSAGE");
    LIST_VIEW_FIELDS.add("CREATOR");
    LIST_VIEW_FIELDS.add("CREATED");
    LIST_VIEW_FIELDS.add("EVENT");
    LIST_VIEW_FIELDS.add("SHARED_WITH");
  }

  public static ObjectiveComment buildCommentWithListViewFields(final ResultSet rs) throws SQLException {

    int index = 1;

    long id = rs.getLong(index++);
    long objId = rs.getLong(index++);
    // OKR_ID and OKR_TYPE are nullable, so wasNull turns a NULL into null instead of the 0 that
    // getLong or getInt would return. EVENT and SHARED_WITH are read as primitives.
    Long okrId = rs.getLong(index++);
    if(rs.wasNull()) {
      okrId = null;
    }
    Integer okrType = rs.getInt(index++);
    if(rs.wasNull()) {
      okrType = null;
    }
    String message = rs.getString(index++);
    String creator = rs.getString(index++);
    Timestamp created = rs.getTimestamp(index++);
    int event = rs.getInt(index++);

    int sharedWith = rs.getInt(index++);

    // Only the ID is set on this Objective, so a caller that needs the objective's other fields
    // must load it separately.
    Objective obj = new Objective();
    obj.setID(objId);

    ObjectiveComment comment = new ObjectiveComment(id, obj, message, creator, event, okrId, okrType, sharedWith);
    comment.setCreated(created);

    return comment;
  }
}
