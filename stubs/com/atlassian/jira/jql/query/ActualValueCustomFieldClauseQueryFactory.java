// Stand-in for the Jira host: query factory matching a custom field's indexed value (=, !=, in, not in, is [not] EMPTY), the value converted as the index holds it. Only the members the plugin and the host call.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

import host.jira.HostIssueIndex;

import org.apache.lucene.search.Query;

/**
 * Relational operators are not taken: the plugin asks for none.
 */
public class ActualValueCustomFieldClauseQueryFactory implements ClauseQueryFactory {

    private final String documentConstant;
    private final JqlOperandResolver operandResolver;
    private final IndexValueConverter indexValueConverter;

    public ActualValueCustomFieldClauseQueryFactory(final String documentConstant, final JqlOperandResolver operandResolver,
            final IndexValueConverter indexValueConverter, final boolean supportsRelational) {
        this.documentConstant = documentConstant;
        this.operandResolver = operandResolver;
        this.indexValueConverter = indexValueConverter;
    }

    @Override
    public Query getQuery(final ApplicationUser searcher, final TerminalClause terminalClause) {
        return HostIssueIndex.clauseQuery(documentConstant, OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY,
                operandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause), terminalClause.getOperator(),
                (operator, literal) -> HostIssueIndex.compare(documentConstant, operator,
                        indexValueConverter.convertToIndexValue(literal)));
    }
}
