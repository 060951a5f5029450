// Stand-in for the Jira host: converts numbers to their index form. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.converters;

public interface DoubleConverter {

    /** The number as a string that sorts as the number does in the search index. */
    String getStringForLucene(Double value);
}
