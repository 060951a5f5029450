// Stand-in for the Jira host: thrown when issues cannot be (re)indexed. Only the members the plugin calls.
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {

    private static final long serialVersionUID = 1L;

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
