/*
 * Declares creation, update, fetch and deletion of a user's email notification record, looked up
 * by user id, each call running in an Active Objects transaction.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.models.common.EmailNotification;
import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface EmailNotificationService {

	public EmailNotification createNotification(EmailNotification notification);
	public EmailNotification updateNotification(EmailNotification notification);
	public EmailNotification getNotifications(Long userId);
	public void deleteNotifications(Long userId);
	
}
