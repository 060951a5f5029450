// Stand-in for the Jira host: one page of the issues an issue search found. Only the members the plugin calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

/**
 * The plugin reads the page's issues by reflection, through "getIssues" or else "getResults".
 */
public class SearchResults {

    private final List<Issue> results;

    public SearchResults(List<Issue> results) {
        this.results = results;
    }

    /** The issues of this page. */
    public List<Issue> getResults() {
        return results;
    }
}
