// Stand-in for the Jira host: static access to the mail server manager, which the host sets at start. Only the members the plugin calls.
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

public final class MailFactory {

    private static volatile MailServerManager serverManager;

    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return serverManager;
    }

    public static void setServerManager(final MailServerManager manager) {
        serverManager = manager;
    }
}
