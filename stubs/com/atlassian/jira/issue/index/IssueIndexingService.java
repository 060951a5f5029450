// Stand-in for the Jira host: (re)indexes issues for search. Only the members the plugin calls.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

public interface IssueIndexingService {

    /**
     * Indexes the issues again.
     *
     * @return the time it took, in milliseconds
     */
    long reIndexIssueObjects(Collection<? extends Issue> issues) throws IndexException;
}
