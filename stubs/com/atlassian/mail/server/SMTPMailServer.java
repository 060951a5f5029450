// Stand-in for the Jira host: an outgoing mail server. Only the members the plugin calls.
package com.atlassian.mail.server;

public interface SMTPMailServer {

    String getDefaultFrom();
}
