// Stand-in for the Jira host: the names a date searcher works under. Only the members the plugin calls.
package com.atlassian.jira.issue.search.searchers.util;

import com.atlassian.jira.issue.search.ClauseNames;

public class DateSearcherConfig {

    private final String id;
    private final ClauseNames clauseNames;
    private final String fieldName;

    /**
     * @param id the searcher's (the field's) id
     * @param clauseNames the field's clause names
     * @param fieldName the field's name
     */
    public DateSearcherConfig(String id, ClauseNames clauseNames, String fieldName) {
        this.id = id;
        this.clauseNames = clauseNames;
        this.fieldName = fieldName;
    }
}
