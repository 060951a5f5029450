// Stand-in for the Jira host: one literal value (text or number) in a clause. Only what the clause types of this stand-in need.
package com.atlassian.query.operand;

import java.util.Objects;

public class SingleValueOperand implements Operand {

    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(final String stringValue) {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public SingleValueOperand(final Long longValue) {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    @Override
    public String getName() {
        return "SingleValueOperand";
    }

    @Override
    public String getDisplayString() {
        if (longValue != null) {
            return longValue.toString();
        }
        return "\"" + stringValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SingleValueOperand)) {
            return false;
        }
        final SingleValueOperand other = (SingleValueOperand) o;
        return Objects.equals(stringValue, other.stringValue) && Objects.equals(longValue, other.longValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringValue, longValue);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
