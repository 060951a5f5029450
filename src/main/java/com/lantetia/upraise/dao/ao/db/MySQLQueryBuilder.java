package com.lantetia.upraise.dao.ao.db;

import com.lantetia.upraise.dao.ao.JdbcQuery;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * 
 * @Class Name MySQLQueryBuilder.java
 * @Description MySQL: LIMIT offset, count; an offset without a limit reads up to the largest row count
 * 
 */
public class MySQLQueryBuilder extends QueryBuilder {
    private static final String MAX_ROWS = "18446744073709551615";

    public MySQLQueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        super(provider, query, converter, count);
    }

    @Override
    protected String renderLimit() {
        int limit = query.getLimit();
        int offset = query.getOffset();
        if (offset > 0) {
            return " LIMIT " + offset + ", " + (limit >= 0 ? Integer.toString(limit) : MAX_ROWS);
        }
        if (limit >= 0) {
            return " LIMIT " + limit;
        }
        return "";
    }
}
