// Stand-in for the Jira host: the names a date searcher works under; the host's search does not use it, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.issue.search.searchers.util;

import com.atlassian.jira.issue.search.ClauseNames;

public class DateSearcherConfig {

    public DateSearcherConfig(String id, ClauseNames clauseNames, String fieldName) {
    }
}
