// Stand-in for the Jira host: a leaf of the where-clause tree (field, operator, operand). Only the members the plugin calls.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

public interface TerminalClause extends Clause {

    Operand getOperand();

    Operator getOperator();
}
