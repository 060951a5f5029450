package com.lantetia.upraise.dao.ao.db;

import com.lantetia.upraise.dao.ao.JdbcQuery;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * 
 * @Class Name SQLServerQueryBuilder.java
 * @Description SQL Server: SELECT TOP (offset + limit) ...; the offset rows are skipped on the result set
 *              by the provider (JdbcQuery.setQueryResultSetProperties), so the SQL has no OFFSET
 * 
 */
public class SQLServerQueryBuilder extends QueryBuilder {

    public SQLServerQueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        super(provider, query, converter, count);
    }

    @Override
    protected String renderSelect() {
        if (count) {
            return super.renderSelect();
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        if (query.isDistinct()) {
            sql.append("DISTINCT ");
        }
        if (query.getLimit() >= 0) {
            sql.append("TOP ").append(query.getLimit() + Math.max(query.getOffset(), 0)).append(" ");
        }
        sql.append(renderFields());
        return sql.toString();
    }

    @Override
    protected String renderLimit() {
        return "";
    }
}
