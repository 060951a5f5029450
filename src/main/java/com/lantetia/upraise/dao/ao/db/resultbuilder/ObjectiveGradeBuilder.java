/*
 * Turns one result row laid out as LIST_VIEW_FIELDS (9 columns, read by position) into an
 * ObjectiveGrade. The grade refers to its objective through a stub Objective holding only the ID.
 */
package com.lantetia.upraise.dao.ao.db.resultbuilder;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ObjectiveGradeBuilder {
  public static List<String> LIST_VIEW_FIELDS = new ArrayList<String>();

  public static String LIST_VIEW_GRADE_ALIAS = "og";

  static {
    LIST_VIEW_FIELDS.add("ID");
    LIST_VIEW_FIELDS.add("OBJECTIVE_ID");
    LIST_VIEW_FIELDS.add("OKR_ID");
    LIST_VIEW_FIELDS.add("OKR_TYPE");
    LIST_VIEW_FIELDS.add("GRADE");
    LIST_VIEW_FIELDS.add("CREATOR");
    LIST_VIEW_FIELDS.add("CREATED");
    LIST_VIEW_FIELDS.add("MODIFIED_BY");
    LIST_VIEW_FIELDS.add("MODIFIED");
  }

  public static ObjectiveGrade buildGradesWithListViewFields(final ResultSet rs) throws SQLException {

    int index = 1;

    long id = rs.getLong(index++);
    long objId = rs.getLong(index++);
    // OKR_ID and OKR_TYPE become null when their columns are NULL, checked with wasNull straight
    // after each read.
    Long okrId = rs.getLong(index++);
    if(rs.wasNull()) {
      okrId = null;
    }
    Integer okrType = rs.getInt(index++);
    if(rs.wasNull()) {
      okrType = null;
    }
    // The grade is a primitive double, so a NULL GRADE column reads as 0.0.
    double grade = rs.getDouble(index++);
    String creator = rs.getString(index++);
    Timestamp created = rs.getTimestamp(index++);
    String modifiedBy = rs.getString(index++);
    Timestamp modified = rs.getTimestamp(index++);

    // This Objective holds only its ID, taken from OBJECTIVE_ID.
    Objective obj = new Objective();
    obj.setID(objId);

    return new ObjectiveGrade(id, obj, creator, modifiedBy, created, modified, okrId, okrType, grade);
  }
}
