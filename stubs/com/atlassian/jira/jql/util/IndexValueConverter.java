// Stand-in for the Jira host: turns a clause value into the form the search index holds. Only the members the plugin calls.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.jql.operand.QueryLiteral;

public interface IndexValueConverter {

    /** The index form of the value, or null when the value has none (e.g. text where a number is needed). */
    String convertToIndexValue(QueryLiteral rawValue);
}
