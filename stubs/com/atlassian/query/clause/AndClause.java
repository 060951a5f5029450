// Stand-in for the Jira host: clauses that must all hold (built by the JQL builder). Only the members the plugin calls.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndClause implements Clause {

    private final List<Clause> clauses;

    public AndClause(final List<Clause> clauses) {
        this.clauses = Collections.unmodifiableList(new ArrayList<>(clauses));
    }

    @Override
    public String getName() {
        return "AND";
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
                text.append(" AND ");
            }
            text.append(clauses.get(i));
        }
        return text.append('}').toString();
    }
}
