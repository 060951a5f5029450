/*
 * Turns JDBC result rows into Objective models by reading columns by position, so each static
 * field list fixes the SELECT column order that its build method expects. OBJECTIVE_FIELDS (23
 * columns) feeds buildWithObjectiveFields. LIST_VIEW_FIELDS adds 11 objective-cycle columns under
 * alias "ocm" and 5 team columns under "tm", giving 39 columns for
 * buildObjectiveWithListViewFields. OBJ_ISSUE_LINK_FIELDS (13 columns, in its own order) feeds
 * buildIssueCustomFieldVal. The lists are public static mutable lists shared by every caller,
 * filled once by the static initializer.
 */
package com.lantetia.upraise.dao.ao.db.resultbuilder;

import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.Team;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ObjectiveBuilder {
  public static List<String> LIST_VIEW_FIELDS = new ArrayList<String>();
  public static List<String> OBJECTIVE_FIELDS = new ArrayList<String>();
  
  public static List<String> OBJ_ISSUE_LINK_FIELDS = new ArrayList<String>();

  public static String LIST_VIEW_OBJ_ALIAS = "om";
  /**
   * Queries using LIST_VIEW_FIELDS or OBJ_ISSUE_LINK_FIELDS must join the objective-cycle table
   * under this alias and the team table under the next one, or the qualified column names will not
   * resolve.
   */
  public static String LIST_VIEW_OC_ALIAS = "ocm";
  public static String LIST_VIEW_TEAM_ALIAS = "tm";
  public static String OBJ_LINK_ALIAS = "ol";

  static {
    OBJECTIVE_FIELDS.add("ID");
    OBJECTIVE_FIELDS.add("TITLE");
    OBJECTIVE_FIELDS.add("MESSAGE");
    OBJECTIVE_FIELDS.add("TYPE");
    OBJECTIVE_FIELDS.add("OWNER");
    OBJECTIVE_FIELDS.add("SHARED_WITH");
    OBJECTIVE_FIELDS.add("STATUS");
    OBJECTIVE_FIELDS.add("PROGRESS");
    OBJECTIVE_FIELDS.add("CREATOR");
    OBJECTIVE_FIELDS.add("CREATED");
    OBJECTIVE_FIELDS.add("MODIFIED_BY");
    OBJECTIVE_FIELDS.add("MODIFIED");
    OBJECTIVE_FIELDS.add("PUNCHED_IN");
    OBJECTIVE_FIELDS.add("START_DATE");
    OBJECTIVE_FIELDS.add("DUE_DATE");
    OBJECTIVE_FIELDS.add("GRADING_TYPE");
    OBJECTIVE_FIELDS.add("GRADING_SETTINGS");
    OBJECTIVE_FIELDS.add("GRADED_ON");
    OBJECTIVE_FIELDS.add("LIKE_COUNT");
    OBJECTIVE_FIELDS.add("CHEER_COUNT");
    OBJECTIVE_FIELDS.add("CONF_STATUS_ID");
    OBJECTIVE_FIELDS.add("CONF_SCORE");
    OBJECTIVE_FIELDS.add("UNIT_ID");

    // The unqualified objective columns come first, so positions 1 to 23 mean the same thing in
    // the list view and in OBJECTIVE_FIELDS. This lets both builders share the same reading
    // sequence for that prefix.
    LIST_VIEW_FIELDS.addAll(OBJECTIVE_FIELDS);

    // The AS labels rename cycle columns that share names with objective columns, such as ID,
    // TITLE and STATUS. The builders read by position, so these labels only keep the result set's
    // column names distinct.
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".ID AS OBJ_CYCLE_ID");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".TITLE AS OBJ_CYCLE_TITLE");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".START_DATE AS OBJ_CYCLE_START_DATE");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".END_DATE");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".OBJ_CAN_BE_ADDED_BY");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".OBJ_CAN_BE_EDITED_BY");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".STATUS AS OBJ_CYCLE_STATUS");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".TEAM_OBJ_CAN_BE_ADDED_BY");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".TEAM_OBJ_CAN_BE_EDITED_BY");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".GRADING_TYPE AS OBJ_CYCLE_GRADING_TYPE");
    LIST_VIEW_FIELDS.add(LIST_VIEW_OC_ALIAS + ".GRADING_SETTINGS AS OBJ_CYCLE_GRADING_SETTINGS");

    LIST_VIEW_FIELDS.add(LIST_VIEW_TEAM_ALIAS + ".ID AS TEAM_ID");
    LIST_VIEW_FIELDS.add(LIST_VIEW_TEAM_ALIAS + ".NAME");
    LIST_VIEW_FIELDS.add(LIST_VIEW_TEAM_ALIAS + ".TEAM_LEAD_ID");
    LIST_VIEW_FIELDS.add(LIST_VIEW_TEAM_ALIAS + ".LABEL_ID");
    LIST_VIEW_FIELDS.add(LIST_VIEW_TEAM_ALIAS + ".IS_ACTIVE");

    OBJ_ISSUE_LINK_FIELDS.add("ID");
    OBJ_ISSUE_LINK_FIELDS.add("TITLE");
    OBJ_ISSUE_LINK_FIELDS.add("TYPE");
    OBJ_ISSUE_LINK_FIELDS.add("START_DATE");
    OBJ_ISSUE_LINK_FIELDS.add("DUE_DATE");
    OBJ_ISSUE_LINK_FIELDS.add("STATUS");
    OBJ_ISSUE_LINK_FIELDS.add("PROGRESS");
    OBJ_ISSUE_LINK_FIELDS.add("SHARED_WITH");
    OBJ_ISSUE_LINK_FIELDS.add("UNIT_ID");
    OBJ_ISSUE_LINK_FIELDS.add("CREATOR");
    OBJ_ISSUE_LINK_FIELDS.add(LIST_VIEW_OC_ALIAS + ".ID AS OBJ_CYCLE_ID");
    OBJ_ISSUE_LINK_FIELDS.add(LIST_VIEW_OC_ALIAS + ".TITLE AS OBJ_CYCLE_TITLE");
    OBJ_ISSUE_LINK_FIELDS.add(LIST_VIEW_OC_ALIAS + ".STATUS AS OBJ_CYCLE_STATUS");
  }
  
  /**
   * Reads a row laid out exactly as LIST_VIEW_FIELDS and returns a full Objective. The cycle and
   * team are attached only when their ID columns are non-null, as happens with rows from an outer
   * join that found no match. Each read advances index, so adding, removing or reordering a column
   * in the list needs the same change here.
   */
  public static Objective buildObjectiveWithListViewFields(final ResultSet rs) throws SQLException {

    int index = 1;

    long id = rs.getLong(index++);
    String title = rs.getString(index++);
    String message = rs.getString(index++);
    int type = rs.getInt(index++);
    String owner = rs.getString(index++);
    int sharedWith = rs.getInt(index++);
    int status = rs.getInt(index++);
    // getDouble returns 0 for SQL NULL, so wasNull must be checked straight after the read to tell
    // a missing progress from a real 0.0.
    Double progress = rs.getDouble(index++);
    if(rs.wasNull()) {
      progress = null;
    }
    String creator = rs.getString(index++);
    Timestamp created = rs.getTimestamp(index++);
    String modifiedBy = rs.getString(index++);
    Timestamp modified = rs.getTimestamp(index++);
    Timestamp punchedIn = rs.getTimestamp(index++);
    Timestamp startDate = rs.getTimestamp(index++);
    Timestamp dueDate = rs.getTimestamp(index++);
    Integer gradingType = rs.getInt(index++);
    if(rs.wasNull()) {
      gradingType = null;
    }
    String gradingSettings = rs.getString(index++);
    Timestamp gradedOn = rs.getTimestamp(index++);

    int likeCount = rs.getInt(index++);
    int cheerCount = rs.getInt(index++);

    Integer confStatus = rs.getInt(index++);
    Double confScore = rs.getDouble(index++);
    if(rs.wasNull()) {
      confScore = null;
    }

    Integer unitId = rs.getInt(index++);
    if(rs.wasNull()) {
      unitId = null;
    }
    Unit unit = null;
    if(unitId != null) {
      unit = new Unit(unitId);
    }

    // The cycle ID sits in column 24. When it is NULL, the 10 cycle columns after it (25 to 34)
    // are skipped rather than read, so that the team columns stay aligned.
    Long ocId = rs.getLong(index++);
    if(rs.wasNull()) {
      ocId = null;
    }
    ObjectiveCycle oc = null;
    if(ocId != null) {
      String ocTitle = rs.getString(index++);
      Timestamp ocStart = rs.getTimestamp(index++);
      Timestamp ocEnd = rs.getTimestamp(index++);
      int can_be_added_by = rs.getInt(index++);
      int can_be_edited_by = rs.getInt(index++);
      int ocStatus = rs.getInt(index++);
      int can_be_added_by_team = rs.getInt(index++);
      int can_be_edited_by_team = rs.getInt(index++);
      Integer ocGradingType = rs.getInt(index++);
      if(rs.wasNull()) {
        ocGradingType = null;
      }
      String ocGradingSettings = rs.getString(index++);

      oc = new ObjectiveCycle(ocId, ocTitle, ocStart, ocEnd, ocStatus, ocGradingType, ocGradingSettings);
      oc.setId(ocId);
    } else {
      // skip the remaining objective cycle columns
      index = index + 10;
    }

    // The team block always starts at column 35 whichever cycle branch ran: either by reading 10
    // columns after the cycle ID or by jumping 10 columns ahead.
    Long teamId = rs.getLong(index++);
    if(rs.wasNull()) {
      teamId = null;
    }
    String teamName = rs.getString(index++);
    Long teamLeadId = rs.getLong(index++);
    if(rs.wasNull()) {
      teamLeadId = null;
    }
    // The LABEL_ID column is read into this value and stored on the team through setTypeId, but
    // only when it is non-null.
    Long teamTypeId = rs.getLong(index++);
    if(rs.wasNull()) {
      teamTypeId = null;
    }
    // getBoolean yields false for a NULL IS_ACTIVE. The value is ignored anyway when no team is
    // built.
    boolean isActive = rs.getBoolean(index++);

    Team tm = null;
    if(teamId != null) {
      tm = new Team(teamId, teamName, teamLeadId);
      tm.setIsActive(isActive);
      if(teamTypeId != null) {
        tm.setTypeId(teamTypeId);
      }
    }
    // Either oc or tm may be null here, when the row has no matching cycle or team.
    Objective obj = new Objective(id, title, type, owner, sharedWith, status, progress, creator, created, startDate, dueDate, gradingType, gradingSettings, gradedOn, likeCount, cheerCount, oc, tm);
    obj.setMessage(message);
    obj.setModified(modified);
    obj.setModifiedBy(modifiedBy);
    obj.setPunchedIn(punchedIn);
    ConfidenceStatus cs = new ConfidenceStatus(confStatus);
    obj.setConfidenceStatus(cs);
    obj.setUnit(unit);
    obj.setConfidenceScore(confScore);
    return obj;
  }

  /**
   * Reads only the 23 OBJECTIVE_FIELDS columns, in the same order as the first part of the list
   * view. It returns an Objective with no cycle or team attached.
   */
  public static Objective buildWithObjectiveFields(final ResultSet rs) throws SQLException {

    int index = 1;

    long id = rs.getLong(index++);
    String title = rs.getString(index++);
    String message = rs.getString(index++);
    int type = rs.getInt(index++);
    String owner = rs.getString(index++);
    int sharedWith = rs.getInt(index++);
    int status = rs.getInt(index++);
    Double progress = rs.getDouble(index++);
    if(rs.wasNull()) {
      progress = null;
    }
    String creator = rs.getString(index++);
    Timestamp created = rs.getTimestamp(index++);
    String modifiedBy = rs.getString(index++);
    Timestamp modified = rs.getTimestamp(index++);
    Timestamp punchedIn = rs.getTimestamp(index++);
    Timestamp startDate = rs.getTimestamp(index++);
    Timestamp dueDate = rs.getTimestamp(index++);
    Integer gradingType = rs.getInt(index++);
    if(rs.wasNull()) {
      gradingType = null;
    }
    String gradingSettings = rs.getString(index++);
    Timestamp gradedOn = rs.getTimestamp(index++);

    int likeCount = rs.getInt(index++);
    int cheerCount = rs.getInt(index++);

    Integer confStatus = rs.getInt(index++);
    Double confScore = rs.getDouble(index++);
    if(rs.wasNull()) {
      confScore = null;
    }

    Integer unitId = rs.getInt(index++);
    if(rs.wasNull()) {
      unitId = null;
    }
    Unit unit = null;
    if(unitId != null) {
      unit = new Unit(unitId);
    }

    Objective obj = new Objective(id, title, type, owner, sharedWith, status, progress, creator, created, startDate, dueDate, gradingType, gradingSettings, gradedOn, likeCount, cheerCount);
    obj.setMessage(message);
    obj.setModified(modified);
    obj.setModifiedBy(modifiedBy);
    obj.setPunchedIn(punchedIn);
    ConfidenceStatus cs = new ConfidenceStatus(confStatus);
    obj.setConfidenceStatus(cs);
    obj.setUnit(unit);
    obj.setConfidenceScore(confScore);
    return obj;
  }

  /**
   * Reads a row in OBJ_ISSUE_LINK_FIELDS order, which differs from OBJECTIVE_FIELDS. For example,
   * TYPE is column 3 here, not 4, and CREATOR comes after UNIT_ID.
   */
  public static Objective buildIssueCustomFieldVal(final ResultSet rs) throws SQLException {
    int index = 1;

    long id = rs.getLong(index++);
    String title = rs.getString(index++);
    int type = rs.getInt(index++);
    Timestamp startDate = rs.getTimestamp(index++);
    Timestamp dueDate = rs.getTimestamp(index++);
    int status = rs.getInt(index++);
    Double progress = rs.getDouble(index++);
    if(rs.wasNull()) {
      progress = null;
    }
    int sharedWith = rs.getInt(index++);
    Integer unitId = rs.getInt(index++);
    if(rs.wasNull()) {
      unitId = null;
    }
    String creator = rs.getString(index++);

    // This is read with a primitive getLong and no wasNull check, so a NULL cycle ID becomes 0. A
    // cycle object is attached to the objective in every case.
    long ocId = rs.getLong(index++);
    String ocTitle = rs.getString(index++);
    int ocStatus = rs.getInt(index++);

    // Only the fields present in the issue-link projection are set. Fields such as message,
    // grading and confidence are left at whatever the Objective constructor gives them.
    Objective obj = new Objective(Long.valueOf(id));
    obj.setTitle(title);
    obj.setType(type);
    obj.setStartDate(startDate);
    obj.setDueDate(dueDate);
    obj.setStatus(status);
    obj.setProgressPercent(progress);
    obj.setSharedWith(sharedWith);
    obj.setCreator(creator);
    if(unitId != null) {
      obj.setUnit(new Unit(unitId));
    }

    ObjectiveCycle oc = new ObjectiveCycle();
    oc.setId(ocId);
    oc.setTitle(ocTitle);
    oc.setStatus(ocStatus);

    obj.setObjectiveCycle(oc);
    return obj;
  }
}
