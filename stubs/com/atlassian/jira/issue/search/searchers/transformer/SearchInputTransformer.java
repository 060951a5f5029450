// Stand-in for the Jira host: moves a searcher's values between search input and JQL. Only the members the plugin calls.
package com.atlassian.jira.issue.search.searchers.transformer;

public interface SearchInputTransformer {
}
