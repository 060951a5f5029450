// Stand-in for the Jira host: index value converter for numbers; the plugin only creates it and passes it on.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;

public class NumberIndexValueConverter implements IndexValueConverter {

    public NumberIndexValueConverter(final DoubleConverter doubleConverter) {
    }
}
