// Stand-in for the Jira host: a list of values in a clause, e.g. the right side of "in". Only what the clause types of this stand-in need.
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiValueOperand implements Operand {

    private final List<Operand> values;

    public MultiValueOperand(final String... values) {
        final List<Operand> list = new ArrayList<>(values.length);
        for (String value : values) {
            list.add(new SingleValueOperand(value));
        }
        this.values = Collections.unmodifiableList(list);
    }

    public List<Operand> getValues() {
        return values;
    }

    @Override
    public String getName() {
        return "MultiValueOperand";
    }

    @Override
    public String getDisplayString() {
        final StringBuilder text = new StringBuilder("(");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(values.get(i).getDisplayString());
        }
        return text.append(')').toString();
    }
}
