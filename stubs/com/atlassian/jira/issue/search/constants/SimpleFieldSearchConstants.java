// Stand-in for the Jira host: the names and operators under which a field is indexed and searched; the host keeps the index field only. Only the members the plugin and the host call.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleFieldSearchConstants {

    private final String indexField;

    public SimpleFieldSearchConstants(String indexField, ClauseNames jqlClauseNames, String urlParameter,
            String searcherId, String fieldId, Set<Operator> supportedOperators, JiraDataTypes dataType) {
        this.indexField = indexField;
    }

    /** The name of the index document field the values are in. */
    public String getIndexField() {
        return indexField;
    }
}
