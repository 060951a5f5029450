/*
 * Renders HSQLDB's paging inside the select list rather than after the query: renderSelect writes
 * LIMIT offset limit straight after SELECT, and renderLimit returns nothing, so the base class
 * adds no trailing clause. Count mode keeps the base COUNT(*) select.
 */
package com.lantetia.upraise.dao.ao.db;

import com.lantetia.upraise.dao.ao.JdbcQuery;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * 
 * @Class Name HSQLQueryBuilder.java
 * @Description HSQLDB: SELECT LIMIT offset limit ..., where a limit of 0 means no limit
 * 
 */
public class HSQLQueryBuilder extends QueryBuilder {

    public HSQLQueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        super(provider, query, converter, count);
    }

    @Override
    protected String renderSelect() {
        if (count) {
            return super.renderSelect();
        }
        int limit = query.getLimit();
        int offset = query.getOffset();
        StringBuilder sql = new StringBuilder("SELECT ");
        if (limit >= 0 || offset > 0) {
            // An unset part is written as 0. For example, offset 20 with limit -1 gives "SELECT
            // LIMIT 20 0 ", where 0 means no limit, and limit 10 with offset 0 gives "LIMIT 0 10
            // ".
            sql.append("LIMIT ").append(offset > 0 ? offset : 0).append(" ").append(limit >= 0 ? limit : 0).append(" ");
        }
        if (query.isDistinct()) {
            sql.append("DISTINCT ");
        }
        sql.append(renderFields());
        return sql.toString();
    }

    @Override
    protected String renderLimit() {
        return "";
    }
}
