// Stand-in for the Jira host: the configured mail servers. Only the members the plugin calls.
package com.atlassian.mail.server;

public interface MailServerManager {

    /** The default outgoing server, or null when none is configured. */
    SMTPMailServer getDefaultSMTPMailServer();
}
