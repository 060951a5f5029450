// Stand-in for the Jira host: a node of a query's where-clause tree. Only the members the plugin calls.
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {

    /** The field name of a terminal clause, the operator name of a compound one. */
    String getName();

    /** The sub-clauses; empty for a terminal clause. */
    List<Clause> getClauses();

    <R> R accept(ClauseVisitor<R> visitor);
}
