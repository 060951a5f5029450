// Stand-in for the Jira host: common type of the clause query factories a searcher hands to its clause handler; the host's issue search asks them for the Lucene query of a clause. The plugin calls no member.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

import org.apache.lucene.search.Query;

public interface ClauseQueryFactory {

    /** The query of the issue index documents the clause matches; none for an operator the factory does not take. */
    Query getQuery(ApplicationUser searcher, TerminalClause terminalClause);
}
