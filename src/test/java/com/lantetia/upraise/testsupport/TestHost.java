package com.lantetia.upraise.testsupport;

import com.lantetia.upraise.jobs.scheduler.jobs.InitialSetupJob;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;

import host.Host;
import host.jira.HostAuthenticationContext;

/**
 * The host stand-in for tests: started once per JVM (against the PostgreSQL that .ci/run or stubs/host/postgres.sh
 * starts) and shared by every test.
 */
public final class TestHost {

    private TestHost() {
    }

    public static Host host() {
        return Host.get();
    }

    /** The component (or host service) of this type, as the host created it. */
    public static <T> T component(Class<T> type) {
        return host().getComponent(type);
    }

    /**
     * Waits for the initial setup the plugin schedules at enable (or runs it here when it was taken off or stopped
     * before the data reached the latest model version: its roles come long before its permissions).
     */
    public static synchronized void setupDone() throws Exception {
        SettingsService settings = component(SettingsService.class);
        String latest = String.valueOf(Constants.UPRAISE_LATEST_MODEL_VERSION);
        if (!latest.equals(settings.get("MODEL_VERSION"))) {
            SchedulerService scheduler = component(SchedulerService.class);
            JobId setup = JobId.of("UpraiseJob for INITIAL_SETUP");
            // the scheduler keeps the job until its run has finished
            for (int i = 0; i < 600 && scheduler.getJobDetails(setup) != null; i++) {
                Thread.sleep(500);
            }
            if (!latest.equals(settings.get("MODEL_VERSION"))) {
                component(InitialSetupJob.class).processJob(null);
            }
        }
    }

    /**
     * Signs the Jira user in on this thread, after the initial setup, and makes sure the plugin's user exists with
     * access; an HR admin (the plugin's administrator role) when asked.
     */
    public static synchronized User signIn(String jiraUser, boolean hrAdmin) throws Exception {
        setupDone();
        ((HostAuthenticationContext) component(JiraAuthenticationContext.class))
                .setLoggedInUser(ComponentAccessor.getUserManager().getUserByKey(jiraUser));
        RoleService roles = component(RoleService.class);
        UserService users = component(UserService.class);
        User user = users.findByUsername(null, jiraUser);
        if (user == null) {
            User created = new User(jiraUser);
            created.setFullName(ComponentAccessor.getUserManager().getUserByKey(jiraUser).getDisplayName());
            created.setCreator(jiraUser);
            created.setModifiedBy(jiraUser);
            created.setActive(true);
            created.setCanAccess(true);
            created.setIsFromJiraAdminPage(true);
            created.addRole(new UserRole(null, roles.getRoleByName(hrAdmin ? Role.ROLE_HR : "USER")));
            users.createUser(created, false);
            user = users.findByUsername(null, jiraUser);
        }
        if (!user.isCanAccess() || hrAdmin != user.hasHRRole()) {
            users.updateUpraiseAccess(user.getId(), true, jiraUser);
            users.changeRole(user.getId(), roles.getRoleByName(hrAdmin ? Role.ROLE_HR : "USER"), jiraUser);
            user = users.findByUsername(null, jiraUser);
        }
        return user;
    }

    public static void signOut() {
        ((HostAuthenticationContext) component(JiraAuthenticationContext.class)).setLoggedInUser(null);
    }
}
