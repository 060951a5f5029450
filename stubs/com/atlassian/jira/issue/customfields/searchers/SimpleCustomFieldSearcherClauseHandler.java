// Stand-in for the Jira host: clause handler of a searchable custom field (validator, query factory, supported operators); the host's JQL search does not ask it, so it keeps none of them. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {

    public SimpleCustomFieldSearcherClauseHandler(ClauseValidator clauseValidator,
            ClauseQueryFactory clauseQueryFactory, Set<Operator> supportedOperators, JiraDataTypes dataType) {
    }
}
