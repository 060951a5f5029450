/*
 * Declares the mail notifications sent for form distributions, objectives and objective cycles,
 * plus a mail reporting an HRMS sync result. The Active Objects @Transactional annotation on the
 * interface runs each method inside a transaction.
 */
package com.lantetia.upraise.services.tx.notifications;

import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.FormMailActionEnum;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.User;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

@Transactional
public interface NotificationsService {

    /**
     * Unlike the overload below, this form takes no mail action, only the user the form is shared
     * to.
     */
    void sendFormNotificationMail(DistributionUser distributionUser, ApplicationUser loggedInUser, User shareTo);

    void sendFormNotificationMail(DistributionUser distributionUser, ApplicationUser loggedInUser, User receiver, FormMailActionEnum mailActionEnum);

    void sendFormReminderMail(DistributionUser dUser, ApplicationUser loggedInUser);

    void sendDistributionFailedMail(Distribution distribution, DistributionUser distributionUser, ApplicationUser loggedInUser,
                                    String errorStack);

    void sendObjReadyForGradingMail(Objective objective);

    void sendObjCycleStatusUpdateMail(ObjectiveCycle objectiveCycle);

    /**
     * The doneGrading flag chooses between two kinds of cycle reminder.
     */
    void sendObjCycleReminderMail(ObjectiveCycle objectiveCycle, boolean doneGrading);

    void sendObjDueDateReminderMail(Objective objective);

    /**
     * isUserData tells whether the sync result covers user data.
     */
    void sendHrmsSyncMail(JSONObject result, boolean isUserData);
}
