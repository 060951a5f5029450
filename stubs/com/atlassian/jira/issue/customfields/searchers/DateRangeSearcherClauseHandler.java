// Stand-in for the Jira host: clause handler of date fields. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class DateRangeSearcherClauseHandler extends SimpleCustomFieldSearcherClauseHandler {

    public DateRangeSearcherClauseHandler(ClauseValidator clauseValidator, ClauseQueryFactory clauseQueryFactory,
            Set<Operator> supportedOperators) {
        super(clauseValidator, clauseQueryFactory, supportedOperators, JiraDataTypes.DATE);
    }
}
