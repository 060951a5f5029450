// Stand-in for the Jira host: clause handler of a searchable custom field; the host's JQL checks a clause with its validator and searches with its query factory (the validator and the factory take only their operators, so the operators and data type are not kept). Only the members the plugin and the host call.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {

    private final ClauseValidator clauseValidator;
    private final ClauseQueryFactory clauseQueryFactory;

    public SimpleCustomFieldSearcherClauseHandler(ClauseValidator clauseValidator,
            ClauseQueryFactory clauseQueryFactory, Set<Operator> supportedOperators, JiraDataTypes dataType) {
        this.clauseValidator = clauseValidator;
        this.clauseQueryFactory = clauseQueryFactory;
    }

    @Override
    public ClauseValidator getValidator() {
        return clauseValidator;
    }

    @Override
    public ClauseQueryFactory getFactory() {
        return clauseQueryFactory;
    }
}
