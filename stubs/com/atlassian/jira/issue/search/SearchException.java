// Stand-in for the Jira host: thrown when an issue search cannot be run. Only the members the plugin calls.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }
}
