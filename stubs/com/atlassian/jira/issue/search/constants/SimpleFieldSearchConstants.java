// Stand-in for the Jira host: the names and operators under which a field is indexed and searched; the host's search does not use it, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleFieldSearchConstants {

    public SimpleFieldSearchConstants(String indexField, ClauseNames jqlClauseNames, String urlParameter,
            String searcherId, String fieldId, Set<Operator> supportedOperators, JiraDataTypes dataType) {
    }
}
