// Stand-in for the Jira host: what validates and answers the JQL clauses of a searchable custom field. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers;

public interface CustomFieldSearcherClauseHandler {
}
