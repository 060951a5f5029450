// Stand-in for the Jira host: builds a where-clause tree; a condition added after and() joins the clause built so far (or starts it). Only the members the plugin calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;

import java.util.ArrayList;
import java.util.List;

public class JqlClauseBuilder {

    private Clause current;
    private boolean andPending;

    JqlClauseBuilder(final Clause start) {
        this.current = start;
    }

    /** The next condition must hold as well; on an empty builder the next condition is the whole clause. */
    public JqlClauseBuilder and() {
        andPending = current != null;
        return this;
    }

    /** A condition on the "project" field. */
    public ConditionBuilder project() {
        return new ConditionBuilder("project", this);
    }

    public Clause buildClause() {
        if (andPending) {
            throw new IllegalStateException("and() needs a clause after it");
        }
        return current;
    }

    JqlClauseBuilder addClause(final Clause clause) {
        if (current == null) {
            current = clause;
        } else if (andPending) {
            final List<Clause> children = new ArrayList<>();
            if (current instanceof AndClause) {
                children.addAll(current.getClauses());
            } else {
                children.add(current);
            }
            children.add(clause);
            current = new AndClause(children);
            andPending = false;
        } else {
            throw new IllegalStateException("Clauses must be joined by an operator such as and()");
        }
        return this;
    }
}
