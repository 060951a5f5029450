// Stand-in for the Jira host: the projects and issue types a search is made in. Only the members the plugin calls.
package com.atlassian.jira.issue.search;

public interface SearchContext {
}
