/*
 * Writes paging as trailing OFFSET and FETCH clauses and leaves out each part that is unset. For
 * example, limit 10 with offset 0 gives " FETCH NEXT 10 ROWS ONLY", and with neither part set it
 * returns an empty string.
 */
package com.lantetia.upraise.dao.ao.db;

import com.lantetia.upraise.dao.ao.JdbcQuery;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * 
 * @Class Name OracleQueryBuilder.java
 * @Description Oracle (12c and later): OFFSET n ROWS FETCH NEXT n ROWS ONLY
 * 
 */
public class OracleQueryBuilder extends QueryBuilder {

    public OracleQueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        super(provider, query, converter, count);
    }

    @Override
    protected String renderLimit() {
        StringBuilder sql = new StringBuilder();
        // OFFSET is appended before FETCH because this syntax needs that order.
        if (query.getOffset() > 0) {
            sql.append(" OFFSET ").append(query.getOffset()).append(" ROWS");
        }
        if (query.getLimit() >= 0) {
            sql.append(" FETCH NEXT ").append(query.getLimit()).append(" ROWS ONLY");
        }
        return sql.toString();
    }
}
