// Stand-in for the Jira host: an entry of the mail queue; the plugin only creates and queues them.
package com.atlassian.mail.queue;

public interface MailQueueItem {
}
