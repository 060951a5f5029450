package com.lantetia.upraise.dao.ao.db;

import com.lantetia.upraise.dao.ao.JdbcQuery;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * 
 * @Class Name H2QueryBuilder.java
 * @Description H2: an OFFSET needs a LIMIT before it, -1 for no limit
 * 
 */
public class H2QueryBuilder extends QueryBuilder {

    public H2QueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        super(provider, query, converter, count);
    }

    @Override
    protected String renderLimit() {
        if (query.getLimit() < 0 && query.getOffset() > 0) {
            return " LIMIT -1" + super.renderLimit();
        }
        return super.renderLimit();
    }
}
