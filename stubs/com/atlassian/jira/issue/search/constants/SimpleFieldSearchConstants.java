// Stand-in for the Jira host: the names and operators under which a field is indexed and searched. Only the members the plugin calls.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleFieldSearchConstants {

    private final String indexField;
    private final ClauseNames jqlClauseNames;
    private final String urlParameter;
    private final String searcherId;
    private final String fieldId;
    private final Set<Operator> supportedOperators;
    private final JiraDataTypes dataType;

    /**
     * @param indexField the index document field the values are in
     * @param jqlClauseNames the clause names of the field
     * @param urlParameter the name of the search input parameter
     * @param searcherId the searcher's id
     * @param fieldId the field's id
     * @param supportedOperators the operators its clauses may use
     * @param dataType the kind of value searched
     */
    public SimpleFieldSearchConstants(String indexField, ClauseNames jqlClauseNames, String urlParameter,
            String searcherId, String fieldId, Set<Operator> supportedOperators, JiraDataTypes dataType) {
        this.indexField = indexField;
        this.jqlClauseNames = jqlClauseNames;
        this.urlParameter = urlParameter;
        this.searcherId = searcherId;
        this.fieldId = fieldId;
        this.supportedOperators = supportedOperators;
        this.dataType = dataType;
    }
}
