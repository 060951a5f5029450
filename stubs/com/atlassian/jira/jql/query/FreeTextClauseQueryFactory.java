// Stand-in for the Jira host: query factory for free-text clauses. Only the members the plugin calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class FreeTextClauseQueryFactory implements ClauseQueryFactory {

    private final JqlOperandResolver operandResolver;
    private final String documentConstant;

    public FreeTextClauseQueryFactory(final JqlOperandResolver operandResolver, final String documentConstant) {
        this.operandResolver = operandResolver;
        this.documentConstant = documentConstant;
    }
}
