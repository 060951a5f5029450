// Stand-in for the Jira host: query factory for date clauses (=, !=, in, not in, <, <=, >, >=, is [not] EMPTY) on the dates as Jira's index holds them (seconds, prefix coded). Only the members the plugin and the host call.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.lucenelegacy.NumericUtils;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

import host.jira.HostIssueIndex;

import java.util.Date;

import org.apache.lucene.search.Query;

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

    /**
     * Takes the searcher and gives a bare Lucene query in this stub, unlike Jira, whose clause
     * query factories take a query creation context and give a QueryFactoryResult.
     */
    @Override
    public Query getQuery(final ApplicationUser searcher, final TerminalClause terminalClause) {
        return HostIssueIndex.clauseQuery(constants.getIndexField(), OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY,
                operandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause), terminalClause.getOperator(),
                (operator, literal) -> {
                    final Date date = literal.getLongValue() != null ? new Date(literal.getLongValue())
                            : dateSupport.convertToDate(literal.getStringValue());
                    return HostIssueIndex.compare(constants.getIndexField(), operator,
                            date == null ? null : NumericUtils.longToPrefixCoded(date.getTime() / 1000));
                });
    }
}
