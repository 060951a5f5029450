// Stand-in for the Jira host: visitor over the clause types of this stand-in. Only the members the plugin's visitors need.
package com.atlassian.query.clause;

public interface ClauseVisitor<R> {

    R visit(AndClause andClause);

    R visit(OrClause orClause);

    R visit(TerminalClause clause);
}
