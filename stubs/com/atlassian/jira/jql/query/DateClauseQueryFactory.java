// Stand-in for the Jira host: query factory for date clauses; the host's search does not use it, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.JqlDateSupport;

public class DateClauseQueryFactory implements ClauseQueryFactory {

    public DateClauseQueryFactory(final SimpleFieldSearchConstants constants, final JqlDateSupport dateSupport,
            final JqlOperandResolver operandResolver) {
    }
}
