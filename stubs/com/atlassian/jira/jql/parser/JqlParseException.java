// Stand-in for the Jira host: JQL text that does not parse. Only the members the plugin calls.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public JqlParseException(final String message) {
        super(message);
    }
}
