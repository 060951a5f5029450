// Stand-in for the Jira host: entry point of the JQL builder. Only the members the plugin calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public final class JqlQueryBuilder {

    private JqlQueryBuilder() {
    }

    /** A clause builder that starts from the where-clause of the given query (none if the query is null). */
    public static JqlClauseBuilder newClauseBuilder(final Query query) {
        return new JqlClauseBuilder(query == null ? null : query.getWhereClause());
    }
}
