/*
 * Forwards every notification call to the injected DAO and returns its result unchanged; no
 * validation or caching is added here, so null ids and records reach the DAO as given.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.dao.common.EmailNotificationsDAO;
import com.lantetia.upraise.models.common.EmailNotification;

public class EmailNotificationServiceImpl implements EmailNotificationService {
	
	/**
	 * Constructor-supplied DAO that holds all notification storage logic.
	 */
	private final EmailNotificationsDAO notificationsDAO;
	
	public EmailNotificationServiceImpl(EmailNotificationsDAO notificationsDAO) {
		this.notificationsDAO = notificationsDAO;
	}

	@Override
	public EmailNotification createNotification(EmailNotification notification) {
		return notificationsDAO.createNotification(notification);
	}

	@Override
	public EmailNotification updateNotification(EmailNotification notification) {
		return notificationsDAO.updateNotification(notification);
	}

	@Override
	public EmailNotification getNotifications(Long userId) {
		// Returns a single notification object for the user, not a list, whatever the DAO yields
		// when none exists.
		return notificationsDAO.getNotifications(userId);
	}

	@Override
	public void deleteNotifications(Long userId) {
		notificationsDAO.deleteNotifications(userId);
	}

}
