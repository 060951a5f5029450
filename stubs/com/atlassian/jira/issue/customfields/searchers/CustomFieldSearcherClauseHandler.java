// Stand-in for the Jira host: what validates and answers the JQL clauses of a searchable custom field. Only the members the plugin and the host's JQL call.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;

public interface CustomFieldSearcherClauseHandler {

    /** Checks a clause on the field; its messages are the query's errors. */
    ClauseValidator getValidator();

    /** Gives the index query of a clause on the field. */
    ClauseQueryFactory getFactory();
}
