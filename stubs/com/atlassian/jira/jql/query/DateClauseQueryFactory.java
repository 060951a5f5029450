// Stand-in for the Jira host: query factory for date clauses. Only the members the plugin calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.JqlDateSupport;

public class DateClauseQueryFactory implements ClauseQueryFactory {

    private final SimpleFieldSearchConstants constants;
    private final JqlDateSupport dateSupport;
    private final JqlOperandResolver operandResolver;

    public DateClauseQueryFactory(final SimpleFieldSearchConstants constants, final JqlDateSupport dateSupport,
            final JqlOperandResolver operandResolver) {
        this.constants = constants;
        this.dateSupport = dateSupport;
        this.operandResolver = operandResolver;
    }
}
