// Stand-in for the Jira host: renders a searcher's input in the issue navigator. Only the members the plugin calls.
package com.atlassian.jira.issue.search.searchers.renderer;

public interface SearchRenderer {
}
