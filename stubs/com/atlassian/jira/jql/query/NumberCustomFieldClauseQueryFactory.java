// Stand-in for the Jira host: query factory for number custom-field clauses (=, !=, in, not in, is [not] EMPTY and, when relational, <, <=, >, >=) on the numbers as the converter writes them to the index. Only the members the plugin and the host call.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

import host.jira.HostIssueIndex;

import org.apache.lucene.search.Query;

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

    @Override
    public Query getQuery(final ApplicationUser searcher, final TerminalClause terminalClause) {
        return HostIssueIndex.clauseQuery(documentConstant, supportsRelational
                ? OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY : OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY,
                operandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause), terminalClause.getOperator(),
                (operator, literal) -> HostIssueIndex.compare(documentConstant, operator, doubleConverter.getStringForLucene(
                        literal.getLongValue() != null ? literal.getLongValue().doubleValue()
                                : Double.valueOf(literal.getStringValue().trim()))));
    }
}
