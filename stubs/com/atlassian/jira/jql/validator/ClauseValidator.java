// Stand-in for the Jira host: checks a terminal clause of a search. Only the members the plugin calls or implements.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;

public interface ClauseValidator {

    MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause);
}
