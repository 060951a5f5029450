// Stand-in for the Jira host: index value converter for numbers. Only the members the plugin calls.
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
        final Double number;
        if (rawValue.getLongValue() != null) {
            number = rawValue.getLongValue().doubleValue();
        } else if (rawValue.getStringValue() != null) {
            try {
                number = Double.valueOf(rawValue.getStringValue().trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (number.isNaN() || number.isInfinite()) {
                return null;
            }
        } else {
            return null;
        }
        return doubleConverter.getStringForLucene(number);
    }
}
