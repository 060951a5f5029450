// Stand-in for the Jira host: query factory for number custom-field clauses; the host's search does not use it, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class NumberCustomFieldClauseQueryFactory implements ClauseQueryFactory {

    public NumberCustomFieldClauseQueryFactory(final String documentConstant, final JqlOperandResolver operandResolver,
            final DoubleConverter doubleConverter, final boolean supportsRelational) {
    }
}
