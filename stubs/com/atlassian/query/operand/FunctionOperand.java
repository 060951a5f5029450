// Stand-in for the Jira host: a JQL function call as operand, e.g. currentUser(). Only what the host's JQL needs.
package com.atlassian.query.operand;

public class FunctionOperand implements Operand {

    private final String name;

    public FunctionOperand(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayString() {
        return name + "()";
    }
}
