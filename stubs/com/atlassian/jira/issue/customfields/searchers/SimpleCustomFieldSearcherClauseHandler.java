// Stand-in for the Jira host: clause handler made of a clause validator, a query factory and the supported operators. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {

    private final ClauseValidator clauseValidator;
    private final ClauseQueryFactory clauseQueryFactory;
    private final Set<Operator> supportedOperators;
    private final JiraDataTypes dataType;

    /**
     * @param clauseValidator checks the field's clauses
     * @param clauseQueryFactory makes the index query of a clause
     * @param supportedOperators the operators the field's clauses may use
     * @param dataType the kind of value the field holds
     */
    public SimpleCustomFieldSearcherClauseHandler(ClauseValidator clauseValidator,
            ClauseQueryFactory clauseQueryFactory, Set<Operator> supportedOperators, JiraDataTypes dataType) {
        this.clauseValidator = clauseValidator;
        this.clauseQueryFactory = clauseQueryFactory;
        this.supportedOperators = supportedOperators;
        this.dataType = dataType;
    }
}
