// Stand-in for the Jira host: collects the terminal clauses on given clause names from a where-clause tree. Only the members the plugin calls.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walk a where-clause with it ({@code clause.accept(visitor)}), then read the clauses found. The collection is valid
 * when each clause found must hold for the whole query, that is, it is reached through AND clauses only; a clause found
 * below an OR makes it invalid.
 */
public class SimpleNavigatorCollectorVisitor implements ClauseVisitor<Void> {

    private final Collection<String> clauseNames;
    private final List<TerminalClause> clauses = new ArrayList<TerminalClause>();
    private boolean valid = true;

    /**
     * @param clauseNames the clause names whose clauses are collected
     */
    public SimpleNavigatorCollectorVisitor(Collection<String> clauseNames) {
        this.clauseNames = clauseNames;
    }

    @Override
    public Void visit(AndClause andClause) {
        for (Clause clause : andClause.getClauses()) {
            clause.accept(this);
        }
        return null;
    }

    @Override
    public Void visit(OrClause orClause) {
        final int before = clauses.size();
        for (Clause clause : orClause.getClauses()) {
            clause.accept(this);
        }
        if (clauses.size() > before) {
            valid = false;
        }
        return null;
    }

    @Override
    public Void visit(TerminalClause clause) {
        if (clauseNames.contains(clause.getName())) {
            clauses.add(clause);
        }
        return null;
    }

    /** The collected clauses, in the order met. */
    public List<TerminalClause> getClauses() {
        return clauses;
    }

    /** Whether every collected clause was reached through AND clauses only (see the class comment). */
    public boolean isValid() {
        return valid;
    }
}
