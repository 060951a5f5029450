// Stand-in for the Jira host: clauses of which at least one must hold (from JQL text with OR). Only what the host's JQL needs.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrClause implements Clause {

    private final List<Clause> clauses;

    public OrClause(final List<Clause> clauses) {
        this.clauses = Collections.unmodifiableList(new ArrayList<>(clauses));
    }

    @Override
    public String getName() {
        return "OR";
    }

    @Override
    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public <R> R accept(final ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < clauses.size(); i++) {
            if (i > 0) {
                text.append(" OR ");
            }
            text.append(clauses.get(i));
        }
        return text.append('}').toString();
    }
}
