// Stand-in for the Jira host: a plain terminal clause value. Only the members the plugin calls.
package com.atlassian.query.clause;

import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.List;

public class TerminalClauseImpl implements TerminalClause {

    private final String name;
    private final Operator operator;
    private final Operand operand;

    public TerminalClauseImpl(final String name, final Operator operator, final Operand operand) {
        this.name = name;
        this.operator = operator;
        this.operand = operand;
    }

    /** {@code name operator "value"}. */
    public TerminalClauseImpl(final String name, final Operator operator, final String value) {
        this(name, operator, new SingleValueOperand(value));
    }

    /** {@code name in ("v1", "v2", ...)}. */
    public TerminalClauseImpl(final String name, final String... values) {
        this(name, Operator.IN, new MultiValueOperand(values));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public Operand getOperand() {
        return operand;
    }

    @Override
    public List<Clause> getClauses() {
        return Collections.emptyList();
    }

    @Override
    public <R> R accept(final ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }

    /** JQL text in braces, e.g. {@code {project in ("A", "B")}}. */
    @Override
    public String toString() {
        return "{" + name + " " + operator.getDisplayString() + " " + operand.getDisplayString() + "}";
    }
}
