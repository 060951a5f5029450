// Stand-in for the Jira host: index value converter for text values; the plugin only creates it and passes it on.
package com.atlassian.jira.jql.util;

public class SimpleIndexValueConverter implements IndexValueConverter {

    public SimpleIndexValueConverter(final boolean lowerCase) {
    }
}
