// Stand-in for the Jira host: orders issues by a field's indexed values. Only the members the plugin calls.
package com.atlassian.jira.issue.search;

public interface LuceneFieldSorter {
}
