// Stand-in for the Jira host: Jira's mail message with to, cc and bcc addresses. Only the members the plugin calls.
package com.atlassian.jira.mail;

public class Email extends com.atlassian.mail.Email {

    public Email(final String to, final String cc, final String bcc) {
        super(to, cc, bcc);
    }
}
