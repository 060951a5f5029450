// Stand-in for the Jira host: query factory for free-text clauses (~, !~, is [not] EMPTY): every word of the value, as the index's analyzer takes it apart, in the field. Only the members the plugin and the host call.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

import host.jira.HostIssueIndex;

import org.apache.lucene.search.Query;

public class FreeTextClauseQueryFactory implements ClauseQueryFactory {

    private final JqlOperandResolver operandResolver;
    private final String documentConstant;

    public FreeTextClauseQueryFactory(final JqlOperandResolver operandResolver, final String documentConstant) {
        this.operandResolver = operandResolver;
        this.documentConstant = documentConstant;
    }

    @Override
    public Query getQuery(final ApplicationUser searcher, final TerminalClause terminalClause) {
        return HostIssueIndex.clauseQuery(documentConstant, OperatorClasses.TEXT_OPERATORS,
                operandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause), terminalClause.getOperator(),
                (operator, literal) -> HostIssueIndex.allWords(documentConstant, literal.asString()));
    }
}
