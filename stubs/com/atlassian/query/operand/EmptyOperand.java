// Stand-in for the Jira host: the JQL operand EMPTY (no value). Only what the host's JQL needs.
package com.atlassian.query.operand;

public final class EmptyOperand implements Operand {

    public static final EmptyOperand EMPTY = new EmptyOperand();

    private EmptyOperand() {
    }

    @Override
    public String getName() {
        return "EMPTY";
    }

    @Override
    public String getDisplayString() {
        return "EMPTY";
    }
}
