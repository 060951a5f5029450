// Stand-in for the Jira host: one resolved value of an operand (text, number or empty). Only the members the plugin calls.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

import java.util.Objects;

public class QueryLiteral {

    private final Operand sourceOperand;
    private final String stringValue;
    private final Long longValue;

    /** The empty literal. */
    public QueryLiteral() {
        this(null, null, null);
    }

    public QueryLiteral(final Operand sourceOperand, final String stringValue) {
        this(sourceOperand, stringValue, null);
    }

    public QueryLiteral(final Operand sourceOperand, final Long longValue) {
        this(sourceOperand, null, longValue);
    }

    private QueryLiteral(final Operand sourceOperand, final String stringValue, final Long longValue) {
        this.sourceOperand = sourceOperand;
        this.stringValue = stringValue;
        this.longValue = longValue;
    }

    public Operand getSourceOperand() {
        return sourceOperand;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public boolean isEmpty() {
        return stringValue == null && longValue == null;
    }

    public String asString() {
        if (stringValue != null) {
            return stringValue;
        }
        return longValue == null ? null : longValue.toString();
    }

    /** Literals are equal when their values are; the source operand does not count. */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QueryLiteral)) {
            return false;
        }
        final QueryLiteral other = (QueryLiteral) o;
        return Objects.equals(stringValue, other.stringValue) && Objects.equals(longValue, other.longValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringValue, longValue);
    }
}
