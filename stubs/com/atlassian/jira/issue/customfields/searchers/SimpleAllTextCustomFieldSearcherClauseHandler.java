// Stand-in for the Jira host: clause handler of free-text fields. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleAllTextCustomFieldSearcherClauseHandler extends SimpleCustomFieldSearcherClauseHandler {

    public SimpleAllTextCustomFieldSearcherClauseHandler(ClauseValidator clauseValidator,
            ClauseQueryFactory clauseQueryFactory, Set<Operator> supportedOperators, JiraDataTypes dataType) {
        super(clauseValidator, clauseQueryFactory, supportedOperators, dataType);
    }
}
