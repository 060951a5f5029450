/*
 * Declares creating, updating, per-user lookup and delete-by-id operations for EmailNotification
 * records.
 */
package com.lantetia.upraise.dao.common;

import com.lantetia.upraise.models.common.EmailNotification;

public interface EmailNotificationsDAO {

	public EmailNotification createNotification(
			EmailNotification notifications);

	public EmailNotification updateNotification(
			EmailNotification notifications);

	public EmailNotification getNotifications(Long userId);

	public void deleteNotifications(Long id);

}
