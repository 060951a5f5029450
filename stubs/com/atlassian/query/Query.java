// Stand-in for the Jira host: a search query (where-clause, order and its text). Only the members the plugin calls.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

public interface Query {

    Clause getWhereClause();

    OrderBy getOrderByClause();

    String getQueryString();
}
