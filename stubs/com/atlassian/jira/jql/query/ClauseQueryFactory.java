// Stand-in for the Jira host: common type of the clause query factories a searcher hands to its clause handler. The plugin calls no member.
package com.atlassian.jira.jql.query;

public interface ClauseQueryFactory {
}
