// Stand-in for the Jira host: one literal value (text or number) in a clause. Only what the clause types of this stand-in need.
package com.atlassian.query.operand;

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
}
