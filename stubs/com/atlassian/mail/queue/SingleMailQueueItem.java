// Stand-in for the Jira host: a mail queue entry holding one message. Only the members the plugin calls, and a getter for the queue.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

public class SingleMailQueueItem implements MailQueueItem {

    private final Email email;

    public SingleMailQueueItem(final Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }
}
