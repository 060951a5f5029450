// Stand-in for the Jira host: clause handler that also offers the values a clause can take (the host does not ask for them); it validates and searches as its base does. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleCustomFieldValueGeneratingClauseHandler extends SimpleCustomFieldSearcherClauseHandler {

    public SimpleCustomFieldValueGeneratingClauseHandler(ClauseValidator clauseValidator,
            ClauseQueryFactory clauseQueryFactory, ClauseValuesGenerator clauseValuesGenerator,
            Set<Operator> supportedOperators, JiraDataTypes dataType) {
        super(clauseValidator, clauseQueryFactory, supportedOperators, dataType);
    }
}
