// Stand-in for the Jira host: converter of clause values to the form the search index holds. Only the members the plugin and the host call.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.jql.operand.QueryLiteral;

public interface IndexValueConverter {

    /** The value as the index holds it; null when the literal cannot be converted. */
    String convertToIndexValue(QueryLiteral rawValue);
}
