// Stand-in for the Jira host: identity of an issue searcher for fields of type T. Only the members the plugin calls.
package com.atlassian.jira.issue.search.searchers.information;

public interface SearcherInformation<T> {

    String getId();
}
