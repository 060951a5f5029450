// Stand-in for the Jira host: a plain search query value. Only the members the plugin calls.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

public class QueryImpl implements Query {

    private final Clause whereClause;
    private final OrderBy orderByClause;
    private final String queryString;

    public QueryImpl(final Clause whereClause, final OrderBy orderByClause, final String queryString) {
        this.whereClause = whereClause;
        this.orderByClause = orderByClause;
        this.queryString = queryString;
    }

    @Override
    public Clause getWhereClause() {
        return whereClause;
    }

    @Override
    public OrderBy getOrderByClause() {
        return orderByClause;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }
}
