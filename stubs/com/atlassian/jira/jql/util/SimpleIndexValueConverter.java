// Stand-in for the Jira host: index value converter that keeps the value as text (lower-cased if asked). Only the members the plugin calls.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.jql.operand.QueryLiteral;

import java.util.Locale;

public class SimpleIndexValueConverter implements IndexValueConverter {

    private final boolean lowerCase;

    public SimpleIndexValueConverter(final boolean lowerCase) {
        this.lowerCase = lowerCase;
    }

    @Override
    public String convertToIndexValue(final QueryLiteral rawValue) {
        if (rawValue.isEmpty()) {
            return null;
        }
        final String value = rawValue.asString();
        return lowerCase ? value.toLowerCase(Locale.ROOT) : value;
    }
}
