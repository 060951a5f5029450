// Stand-in for the Jira host: query factory for free-text clauses; the host's search does not use it, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class FreeTextClauseQueryFactory implements ClauseQueryFactory {

    public FreeTextClauseQueryFactory(final JqlOperandResolver operandResolver, final String documentConstant) {
    }
}
