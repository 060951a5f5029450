package com.lantetia.upraise.okr;

import com.lantetia.upraise.jobs.scheduler.jobs.InitialSetupJob;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;

import host.jira.HostAuthenticationContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shared set-up of the OKR tests: the signed-in Jira user "admin", who is an UpRaise HR admin
 * (created or given that role once, after the initial setup made the roles), and objectives in a cycle of their own.
 */
final class OkrTestSupport {

    static final String USER = "admin";

    private OkrTestSupport() {
    }

    static ObjectiveService service() {
        return TestHost.component(ObjectiveService.class);
    }

    /** Signs "admin" in on this thread and makes sure the UpRaise user exists with the HR admin role. */
    static synchronized User signIn() throws Exception {
        HostAuthenticationContext authentication = (HostAuthenticationContext) TestHost.component(JiraAuthenticationContext.class);
        authentication.setLoggedInUser(ComponentAccessor.getUserManager().getUserByKey(USER));
        RoleService roles = TestHost.component(RoleService.class);
        if (roles.getRoleByName(Role.ROLE_HR) == null) {
            // the run the plugin schedules at enable may still be going: take it off, wait, then run it here
            TestHost.component(SchedulerService.class).unscheduleJob(JobId.of("UpraiseJob for INITIAL_SETUP"));
            for (int i = 0; i < 120 && roles.getRoleByName(Role.ROLE_HR) == null; i++) {
                Thread.sleep(500);
            }
            if (roles.getRoleByName(Role.ROLE_HR) == null) {
                TestHost.component(InitialSetupJob.class).processJob(null);
            }
        }
        UserService users = TestHost.component(UserService.class);
        User user = users.findByUsername(null, USER);
        if (user == null) {
            User admin = new User(USER);
            admin.setFullName("Ada Admin");
            admin.setCreator(USER);
            admin.setModifiedBy(USER);
            admin.setActive(true);
            admin.setCanAccess(true);
            admin.setIsFromJiraAdminPage(true);
            admin.addRole(new UserRole(null, roles.getRoleByName(Role.ROLE_HR)));
            users.createUser(admin, false);
            user = users.findByUsername(null, USER);
        }
        if (!user.isCanAccess() || !user.hasHRRole()) {
            users.updateUpraiseAccess(user.getId(), true, USER);
            users.changeRole(user.getId(), roles.getRoleByName(Role.ROLE_HR), USER);
            user = users.findByUsername(null, USER);
        }
        return user;
    }

    static void signOut() {
        ((HostAuthenticationContext) TestHost.component(JiraAuthenticationContext.class)).setLoggedInUser(null);
    }

    /** Midnight of today plus the given number of days. */
    static Date day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, offset);
        return cal.getTime();
    }

    /** An active cycle from ten days ago to twenty days ahead. */
    static ObjectiveCycle cycle(String title) {
        ObjectiveCycle cycle = new ObjectiveCycle(title + " " + System.nanoTime(), "okr tests", day(-10), day(20), USER, null, USER,
                null, 2, "quarter", null, 2, "{\"start\":\"Not achieved\",\"end\":\"Achieved\",\"size\":10}");
        return TestHost.component(ObjectiveCycleService.class).createObjectiveCycle(cycle);
    }

    /** A ready (0) objective of the type, shared with all, owned and made by admin, running like the cycle. */
    static Objective objective(String title, ObjectiveCycle cycle, int type) {
        Objective objective = new Objective(null, cycle, "about " + title, title, USER, USER, USER, 1, 0, 0d, null, null, null,
                day(20), day(-10), type);
        objective.setObjectiveSharings(new ArrayList<>());
        objective.setObjectiveTeamSharings(new ArrayList<>());
        objective.setLabels(new ArrayList<>());
        return service().createObjective(objective);
    }
}
