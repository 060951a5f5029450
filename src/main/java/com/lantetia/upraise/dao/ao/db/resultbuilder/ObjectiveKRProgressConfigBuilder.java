/*
 * Turns one result row laid out as LIST_VIEW_FIELDS into an ObjectiveKRProgressConfig. The last
 * column is qualified as okr.OBJECTIVE_ID, so the query must join the key-result table under the
 * alias okr. The result links to a stub key result, which in turn holds a stub objective, each
 * with only its ID.
 */
package com.lantetia.upraise.dao.ao.db.resultbuilder;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKRProgressConfig;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ObjectiveKRProgressConfigBuilder {
  public static List<String> LIST_VIEW_FIELDS = new ArrayList<String>();

  static {
    LIST_VIEW_FIELDS.add("ID");
    LIST_VIEW_FIELDS.add("OBJECTIVE_KEY_RESULT_ID");
    LIST_VIEW_FIELDS.add("AGGR_FUNCTION");
    LIST_VIEW_FIELDS.add("FIELD");
    LIST_VIEW_FIELDS.add("JQL");
    LIST_VIEW_FIELDS.add("okr.OBJECTIVE_ID");
  }

  public static ObjectiveKRProgressConfig buildKRProgressConfigWithListViewFields(final ResultSet rs)
      throws SQLException
  {
    int index = 1;

    Long id = rs.getLong(index++);
    Long okrId = rs.getLong(index++);
    // AGGR_FUNCTION is the only column here checked with wasNull. The ID columns are read with
    // getLong, which returns 0 for NULL.
    Integer aggFun = rs.getInt(index++);
    if(rs.wasNull()) {
      aggFun = null;
    }
    String field = rs.getString(index++);
    String jql = rs.getString(index++);
    Long objId = rs.getLong(index++);

    // The key result stub gets its ID from OBJECTIVE_KEY_RESULT_ID (column 2), and its objective
    // stub gets its ID from the joined OBJECTIVE_ID (column 6).
    ObjectiveKeyResult kr = new ObjectiveKeyResult();
    kr.setID(okrId);

    Objective obj = new Objective();
    obj.setID(objId);
    kr.setObjective(obj);

    return new ObjectiveKRProgressConfig(id, kr, aggFun, field, jql);
  }
}
