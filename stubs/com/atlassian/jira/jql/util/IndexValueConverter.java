// Stand-in for the Jira host: converter of clause values to the form the search index holds; the plugin only passes converters on.
package com.atlassian.jira.jql.util;

public interface IndexValueConverter {
}
