// Stand-in for the Jira host: the operator/value step of the JQL builder for one field. Only the members the plugin calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operator.Operator;

public class ConditionBuilder {

    private final String fieldName;
    private final JqlClauseBuilder builder;

    ConditionBuilder(final String fieldName, final JqlClauseBuilder builder) {
        this.fieldName = fieldName;
        this.builder = builder;
    }

    public JqlClauseBuilder in(final String... values) {
        return builder.addClause(new TerminalClauseImpl(fieldName, Operator.IN, new MultiValueOperand(values)));
    }

    public JqlClauseBuilder notIn(final String... values) {
        return builder.addClause(new TerminalClauseImpl(fieldName, Operator.NOT_IN, new MultiValueOperand(values)));
    }
}
