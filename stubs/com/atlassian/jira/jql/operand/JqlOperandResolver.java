// Stand-in for the Jira host: turns a clause's operand into literal values. Only the members the plugin calls.
package com.atlassian.jira.jql.operand;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;

import java.util.List;

public interface JqlOperandResolver {

    List<QueryLiteral> getValues(ApplicationUser searcher, Operand operand, TerminalClause terminalClause);

    boolean isFunctionOperand(Operand operand);
}
