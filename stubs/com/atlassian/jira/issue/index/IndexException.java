// Stand-in for the Jira host: thrown when issues cannot be (re)indexed; the plugin only catches it.
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {

    private static final long serialVersionUID = 1L;

    public IndexException(Throwable cause) {
        super(cause);
    }
}
