// Stand-in for the Jira host: query factory for number custom-field clauses. Only the members the plugin calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class NumberCustomFieldClauseQueryFactory implements ClauseQueryFactory {

    private final String documentConstant;
    private final JqlOperandResolver operandResolver;
    private final DoubleConverter doubleConverter;
    private final boolean supportsRelational;

    public NumberCustomFieldClauseQueryFactory(final String documentConstant, final JqlOperandResolver operandResolver,
            final DoubleConverter doubleConverter, final boolean supportsRelational) {
        this.documentConstant = documentConstant;
        this.operandResolver = operandResolver;
        this.doubleConverter = doubleConverter;
        this.supportsRelational = supportsRelational;
    }
}
