// Stand-in for the Jira host: the queue of mail to send. Only the members the plugin calls.
package com.atlassian.mail.queue;

public interface MailQueue {

    void addItem(MailQueueItem item);
}
