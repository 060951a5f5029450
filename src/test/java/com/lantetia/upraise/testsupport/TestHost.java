package com.lantetia.upraise.testsupport;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.jobs.scheduler.jobs.InitialSetupJob;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.templaterenderer.TemplateRenderer;

import host.Host;
import host.jira.HostAuthenticationContext;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;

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

    /** A JUnit rule: the Jira user signed in (as by {@link TestHost#signIn}) before each test and signed out after it. */
    public static final class SignedIn extends ExternalResource {

        private final String jiraUser;
        private final boolean hrAdmin;
        private User user;

        public SignedIn(String jiraUser, boolean hrAdmin) {
            this.jiraUser = jiraUser;
            this.hrAdmin = hrAdmin;
        }

        @Override
        protected void before() throws Throwable {
            user = signIn(jiraUser, hrAdmin);
        }

        @Override
        protected void after() {
            signOut();
        }

        /** The plugin's user of the signed-in Jira user. */
        public User user() {
            return user;
        }
    }

    /** The plugin's text for the key, as the host resolves it. */
    public static String text(String key, Serializable... arguments) {
        return component(I18nResolver.class).getText(key, arguments);
    }

    /** The template rendered through the host's TemplateRenderer with the context, as the entries render it. */
    public static String render(String template, Map<String, Object> context) throws Exception {
        StringWriter writer = new StringWriter();
        component(TemplateRenderer.class).render(template, context, writer);
        return writer.toString();
    }

    /** The current values of the plugin settings (null where unset), to be put back with {@link #restoreSettings}. */
    public static Map<String, String> saveSettings(String... keys) {
        SettingsService settings = component(SettingsService.class);
        Map<String, String> saved = new LinkedHashMap<String, String>();
        for (String key : keys) {
            saved.put(key, settings.get(key));
        }
        return saved;
    }

    /** Sets plugin settings (a null value removes one); returns their former values for {@link #restoreSettings}. */
    public static Map<String, String> setSettings(String... keysAndValues) {
        Map<String, String> saved = new LinkedHashMap<String, String>();
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            saved.putAll(saveSettings(keysAndValues[i]));
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        restoreSettings(values);
        return saved;
    }

    public static void restoreSettings(Map<String, String> saved) {
        SettingsService settings = component(SettingsService.class);
        for (Map.Entry<String, String> entry : saved.entrySet()) {
            if (entry.getValue() == null) {
                settings.remove(entry.getKey());
            } else {
                settings.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The texts of the mails the host wrote since the time (milliseconds) that hold every one of the parts. */
    public static List<String> mails(long since, String... parts) throws Exception {
        List<String> found = new ArrayList<String>();
        File[] files = host().getMailQueue().getDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.lastModified() >= since - 1000) {
                    String mail = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    boolean all = true;
                    for (String part : parts) {
                        all &= mail.contains(part);
                    }
                    if (all) {
                        found.add(mail);
                    }
                }
            }
        }
        return found;
    }

    /** Has the scheduler run the plugin's runner once, now, with the parameters, and waits until it ran. */
    public static void runJob(JobRunnerKey runner, Map<String, Serializable> parameters) throws Exception {
        JobId jobId = JobId.of("test job " + TestData.unique(""));
        component(SchedulerService.class).scheduleJob(jobId, JobConfig.forJobRunnerKey(runner).withParameters(parameters));
        awaitJob(jobId);
    }

    /**
     * Schedules the plugin's job as its entries do (through its schedule manager, a quarter of a minute or more
     * ahead), then has the scheduler run that job now, with the same runner and parameters, and waits for it.
     */
    public static JobConfig runScheduled(UpraiseJob job) throws Exception {
        component(UpraisePluginScheduleManager.class).createUpraiseJobSchedule(job, 0L);
        return runNow(UpraisePluginScheduleManagerImpl.toJobId(job));
    }

    /** Has the scheduler run the scheduled job now (same runner and parameters) and waits for it; returns its config. */
    public static JobConfig runNow(JobId jobId) throws Exception {
        SchedulerService scheduler = component(SchedulerService.class);
        JobConfig config = ((JobRunnerRequest) scheduler.getJobDetails(jobId)).getJobConfig();
        scheduler.scheduleJob(jobId, config.withSchedule(Schedule.runOnce(null)));
        awaitJob(jobId);
        return config;
    }

    private static void awaitJob(JobId jobId) throws Exception {
        SchedulerService scheduler = component(SchedulerService.class);
        long deadline = System.currentTimeMillis() + 60000;
        while (scheduler.getJobDetails(jobId) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        if (scheduler.getJobDetails(jobId) != null) {
            throw new AssertionError("the job " + jobId + " did not run");
        }
    }
}
