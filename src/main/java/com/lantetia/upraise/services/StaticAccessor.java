/*
 * Holds the plugin's service objects in static fields so that code without injection can reach
 * them through static getters. One construction copies every argument into the shared fields,
 * normally done by the dependency container that resolves the two qualified SFTP beans. Until
 * then, each getter returns null. Every later construction overwrites all fields, and the two SFTP
 * setters can replace just those clients afterward. Only the ActiveObjects argument is checked for
 * null.
 */
package com.lantetia.upraise.services;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.services.sftp.SftpClientService;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.common.EmailNotificationService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.notifications.NotificationsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.services.tx.workflow.WorkflowService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Instances carry no state of their own. Creating one only fills the static fields, so callers use
 * the static getters and never need the instance.
 */
public class StaticAccessor {

    /**
     * These fields are shared by every caller in the class loader, and each static getter reads
     * them directly, so the values seen are whichever construction or setter ran last.
     */
    private static ActiveObjects ao;
    private static TemplateRenderer templateRenderer;
    private static UserService userService;
    private static ObjectiveCycleService objCycleService;
    private static WorkflowService workflowService;
    private static FormService formService;
    private static ResponseService responseService;
    private static NotificationsService notificationsService;
    private static I18nResolver i18n;
    private static ObjectiveService objService;
    private static ActivityLogService activityLogService;
    private static FeedbackService feedbackService;
    private static SettingsService settingsService;
    private static EmailNotificationService notificationService;
    private static UserManager userManager;
    private static WatcherService watcherService;
    private static TeamService teamService;
    private static TimeZoneService tzService;
    private static ContinuousFeedbackConfigService configService;
    private static LabelService labelService;
    private static LicenseChecker licenseChecker;
    private static UnitsService unitsService;
    /**
     * There are two SFTP client slots of the same interface. The constructor's qualifiers decide
     * which bean lands in each, and callers pick one by getter name.
     */
    private static SftpClientService jSCHSftpClientService;
    private static SftpClientService sSHJSftpClientService;

    /**
     * Like every other getter here, this returns null if no StaticAccessor has been constructed
     * yet.
     */
    public static LabelService getLabelService() {
        return labelService;
    }

    /**
     * Receives all dependencies at once. No assignment reads another field, so their order only
     * matters around the ao check. A null for any argument except ao is stored as is and later
     * returned by its getter.
     */
    public StaticAccessor(TemplateRenderer templateRenderer,
            UserService service,
            ObjectiveCycleService objCycleService,
            ActiveObjects ao,
            WorkflowService workflowService,
            FormService formService,
            ResponseService responseService,
            NotificationsService notificationsService,
            I18nResolver i18n,
            ObjectiveService objService,
            ActivityLogService activityLogService,
            FeedbackService feedbackService,
            SettingsService settingsService,
            EmailNotificationService notificationService,
            UserManager userManager,
            WatcherService watcherService,
            TeamService teamService,
            TimeZoneService tzService,
            ContinuousFeedbackConfigService configService,
            LabelService labelService,
            LicenseChecker licenseChecker,
            UnitsService unitsService,
            @Qualifier("jSCHSftpClientService") SftpClientService jSCHSftpClientService,
            @Qualifier("sSHJSftpClientService") SftpClientService sSHJSftpClientService
    ) {
        // Assigning through this still writes the static field, so each statement updates the
        // value shared by all callers.
        this.templateRenderer = templateRenderer;
        // The parameter is named service but fills the slot that getUserService returns.
        this.userService = service;
        this.objCycleService = objCycleService;
        // checkNotNull throws NullPointerException when ao is null. The three fields assigned
        // above already hold the new values at that point, and the rest keep their old ones.
        this.ao = Preconditions.checkNotNull(ao);
        this.workflowService = workflowService;
        this.formService = formService;
        this.responseService = responseService;
        this.notificationsService = notificationsService;
        this.i18n = i18n;
        this.objService = objService;
        this.activityLogService = activityLogService;
        this.feedbackService = feedbackService;
        this.settingsService = settingsService;
        this.notificationService = notificationService;
        this.userManager = userManager;
        this.watcherService = watcherService;
        this.teamService = teamService;
        this.tzService = tzService;
        this.configService = configService;
        this.labelService = labelService;
        this.licenseChecker = licenseChecker;
        this.unitsService = unitsService;
        this.jSCHSftpClientService = jSCHSftpClientService;
        this.sSHJSftpClientService = sSHJSftpClientService;
    }

    public static TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    public static UserService getUserService() {
        return userService;
    }

    public static ObjectiveCycleService getObjectiveCycleService() {
        return StaticAccessor.objCycleService;
    }

    public static ActiveObjects getActiveObjects() {
        return StaticAccessor.ao;
    }

    public static WorkflowService getWorkflowService() {
        return workflowService;
    }

    public static FormService getFormService() {
        return formService;
    }

    public static ResponseService getResponseService() {
        return responseService;
    }

    public static NotificationsService getNotificationsService() {
        return notificationsService;
    }

    public static I18nResolver getI18n() {
        return i18n;
    }

    public static ObjectiveService getObjectiveService() {
        return objService;
    }

    public static ActivityLogService getActivityLogService() {
        return activityLogService;
    }

    public static FeedbackService getFeedbackService() {
        return feedbackService;
    }

    public static SettingsService getSettingsService() {
        return settingsService;
    }

    public static EmailNotificationService getNotificationService() {
        return notificationService;
    }

    /**
     * Named getUserManagerService, it returns the UserManager stored by the constructor.
     */
    public static UserManager getUserManagerService() {
        return userManager;
    }

    public static WatcherService getWatcherService() {
        return watcherService;
    }

    public static TeamService getTeamService() {
        return teamService;
    }

    public static TimeZoneService getTzService() {
        return tzService;
    }

    public static ContinuousFeedbackConfigService getConfigService() {
        return configService;
    }

    public static LicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    public static UnitsService getUnitsService() {
        return unitsService;
    }

    public static SftpClientService getjSCHSftpClientService() {
        return jSCHSftpClientService;
    }

    /**
     * Replaces the client for all callers at once. Code that fetched the old client earlier keeps
     * its own reference to it.
     */
    public static void setjSCHSftpClientService(SftpClientService jSCHSftpClientService) {
        StaticAccessor.jSCHSftpClientService = jSCHSftpClientService;
    }

    public static SftpClientService getsSHJSftpClientService() {
        return sSHJSftpClientService;
    }

    /**
     * Works the same as the setter above for the other slot. Passing null makes
     * getsSHJSftpClientService return null until it is set again.
     */
    public static void setsSHJSftpClientService(SftpClientService sSHJSftpClientService) {
        StaticAccessor.sSHJSftpClientService = sSHJSftpClientService;
    }
    
}
