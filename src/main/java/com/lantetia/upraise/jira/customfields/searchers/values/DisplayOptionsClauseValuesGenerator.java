/*
 * Supplies JQL autocomplete values from an Options set. It walks the options in order and keeps
 * the display text of each option whose text starts with the typed prefix, ignoring case, stopping
 * once maxNumResults values are collected.
 */
package com.lantetia.upraise.jira.customfields.searchers.values;

import com.lantetia.upraise.jira.customfields.config.Options;
import com.lantetia.upraise.vos.StringOption;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

/**
 * JQL clause value generator for attribute searchers
 */
public class DisplayOptionsClauseValuesGenerator<T> implements ClauseValuesGenerator {
    private final Options<T> options;

    public DisplayOptionsClauseValuesGenerator(final Options<T> options) {
        this.options = options;
    }

    @Override
    public Results getPossibleValues(final ApplicationUser searcher, final String jqlClauseName, final String valuePrefix, final int maxNumResults) {
        List<Result> results = new ArrayList<Result>();
        Result r;
        for (StringOption<T> opt: this.options.getOptions()) {
            // Checked before each add, so at most maxNumResults values are returned; zero or a
            // negative limit returns none.
            if (results.size() >= maxNumResults) {
                break;
            }
            final String display = opt.getDisplay();
            // A null prefix keeps every option, including those with null display text. Prefix
            // "gr" matches "Growth" but not "Big growth"; a null display is skipped whenever a
            // prefix is given.
            if (valuePrefix != null && (display == null || !display.toLowerCase().startsWith(valuePrefix.toLowerCase()))) {
                continue;
            }
            r = new Result(display);
            results.add(r);
        }
        return new Results(results);
    }
}
