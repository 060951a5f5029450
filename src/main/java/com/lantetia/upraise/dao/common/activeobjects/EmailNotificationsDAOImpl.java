/*
 * Treats email notification settings as one row per user, located by USER_ID. Creation is skipped
 * when a row already exists. Deletion first looks the row up by user and then removes it by its
 * id.
 */
package com.lantetia.upraise.dao.common.activeobjects;

import static com.lantetia.upraise.dao.TransformationUtils.transformEmailNotification;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.common.EmailNotificationsDAO;
import com.lantetia.upraise.models.common.EmailNotification;
import com.lantetia.upraise.models.common.activeobjects.EmailNotificationsMapping;
import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class EmailNotificationsDAOImpl implements EmailNotificationsDAO{

	  private final ActiveObjects ao;

	    public EmailNotificationsDAOImpl(ActiveObjects ao)
	    {
	        this.ao = ao;
	    }

	@Override
	public EmailNotification createNotification(EmailNotification notification) {
		
		// When the user already has settings, those stored settings are returned as they are and
		// the values in notification are not applied.
		EmailNotification noti = getNotifications(notification.getUserId());
		
		if(noti == null){
		
		EmailNotificationsMapping mapping = ao.create(EmailNotificationsMapping.class, 
				new DBParam("USER_ID", notification.getUserId()),
				new DBParam("FEEDBACK_NOTIFICATIONS", notification.getFeedbackNotification()),
				new DBParam("OBJECTIVE_NOTIFICATIONS", notification.getObjectiveNotification()),
				new DBParam("REVIEW_FORM_NOTIFICATIONS", notification.getReviewFormNotification()),
				new DBParam("OTHER_NOTIFICATIONS", notification.getOtherNotification()),
				new DBParam("USER_NOTIFICATIONS", notification.getUserNotification()));
		
		mapping.save();
		
		// The row is read back after save so the returned model reflects what was stored.
		EmailNotificationsMapping created  = ao.get(EmailNotificationsMapping.class, mapping.getID());
		return transformEmailNotification(created);
		
		}
		
		return noti;
	}

	@Override
	public EmailNotification updateNotification(EmailNotification notification) {		
		
		return null;
	}

	@Override
	public void deleteNotifications(Long userId) {

		EmailNotification notification = getNotifications(userId);
		if(notification != null){
			// getNotifications only returns the model, so the mapping is fetched again by its id
			// to get an entity to delete; a user without settings means nothing is deleted.
			EmailNotificationsMapping del = ao.get(EmailNotificationsMapping.class, notification.getId().intValue());
			ao.delete(del);
		}
		
	}

	@Override
	public EmailNotification getNotifications(Long userId) {
		
		// The column name goes through DaoHelper.quote before being placed in the raw where
		// clause.
		final String userIdColumn = DaoHelper.quote("USER_ID", ao);
		// userId must be non-null because intValue is called on it; limit(1) keeps only the first
		// matching row.
		final EmailNotificationsMapping[] mappings = ao.find(EmailNotificationsMapping.class, 
				Query.select()
				.where(userIdColumn+ " = ?", userId.intValue( ))
				.limit(1));
		
		if(mappings.length > 0){
			return transformEmailNotification(mappings[0]);
		}		
		
		return null;
	}

}
