// Stand-in for the Jira host: index value converter for text values (as they are, or lower case). Only the members the plugin and the host call.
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
        final String value = rawValue.asString();
        return value != null && lowerCase ? value.toLowerCase(Locale.ROOT) : value;
    }
}
