// Stand-in for the Jira host: index value converter for numbers, written as the double converter writes them. Only the members the plugin and the host call.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.QueryLiteral;

public class NumberIndexValueConverter implements IndexValueConverter {

    private final DoubleConverter doubleConverter;

    public NumberIndexValueConverter(final DoubleConverter doubleConverter) {
        this.doubleConverter = doubleConverter;
    }

    @Override
    public String convertToIndexValue(final QueryLiteral rawValue) {
        try {
            return rawValue.isEmpty() ? null : doubleConverter.getStringForLucene(Double.valueOf(rawValue.asString().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
