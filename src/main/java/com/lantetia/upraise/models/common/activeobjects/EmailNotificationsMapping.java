/*
 * Active Objects entity for the EMAIL_NOTIFICATIONS table, holding one user's on/off switch for
 * each category of notification mail, each stored as a required boolean with a database default.
 */
package com.lantetia.upraise.models.common.activeobjects;

import com.lantetia.upraise.models.user.activeobjects.UserMapping;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("EMAIL_NOTIFICATIONS")
public interface EmailNotificationsMapping extends Entity {

    /**
     * Required link to the user these switches belong to.
     */
    @NotNull
    public UserMapping getUser();

    public void setUser(UserMapping user);

    /**
     * Defaults to false, like the objective, review form and other flags, so rows inserted without
     * a value start with these categories off.
     */
    @NotNull
    @Default("false")
    public boolean getFeedbackNotifications();

    public void setFeedbackNotifications(boolean feedbackNotifications);

    @NotNull
    @Default("false")
    public boolean getObjectiveNotifications();

    public void setObjectiveNotifications(boolean objectiveNotifications);

    @NotNull
    @Default("false")
    public boolean getReviewFormNotifications();

    public void setReviewFormNotifications(boolean reviewFormNotifications);

    @NotNull
    @Default("false")
    public boolean getOtherNotifications();

    public void setOtherNotifications(boolean otherNotifications);

    /**
     * Unlike the other four flags, this one defaults to true, so it starts on.
     */
    @NotNull
    @Default("true")
    public boolean getUserNotifications();

    public void setUserNotifications(boolean userNotifications);

}
