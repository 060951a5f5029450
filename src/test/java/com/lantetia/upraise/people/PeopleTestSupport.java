package com.lantetia.upraise.people;

import static org.junit.Assert.assertNull;

import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.UserRole;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.RoleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.templaterenderer.TemplateRenderer;

import host.jira.HostUserDirectory;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Shared set-up of the people tests: Jira users and groups of their own (made through the host's user directory, so
 * each run has new ones), the plugin's users for them, JSON answers, settings changed for one test, mails and views.
 */
final class PeopleTestSupport {

    static final String REST = "/rest/lantetia-upraise/1.0";
    static final String USERS = "/secure/upraise/admin/URUserAction!";
    static final String TEAMS = "/secure/upraise/admin/URTeamAction!";

    private static final AtomicInteger COUNT = new AtomicInteger();

    private PeopleTestSupport() {
    }

    static <T> T component(Class<T> type) {
        return TestHost.component(type);
    }

    static UserService users() {
        return component(UserService.class);
    }

    /** The host's Jira users and groups. */
    static HostUserDirectory directory() {
        return (HostUserDirectory) component(GroupManager.class);
    }

    /** A name no earlier run has used: the prefix, the time and a counter. */
    static String unique(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis(), 36) + COUNT.incrementAndGet();
    }

    /** The initial setup done (roles, permissions, designations). */
    static void setupDone() throws Exception {
        TestHost.setupDone();
    }

    /** A new active Jira user (name = key = password) with the given display name, in the given groups. */
    static ApplicationUser jiraUser(String prefix, String displayName, String... groups) {
        String name = unique(prefix);
        ApplicationUser user = directory().createUser(name, displayName, name + "@example.com");
        for (String group : groups) {
            directory().addUserToGroup(user, group);
        }
        return user;
    }

    /** A new Jira group. */
    static String jiraGroup(String prefix) {
        String group = unique(prefix);
        directory().createGroup(group);
        return group;
    }

    /** The plugin's user for the Jira user, with access and the role (HR_ADMIN, SUPER_ADMIN, USER ...). */
    static User pluginUser(ApplicationUser jiraUser, String role) throws Exception {
        setupDone();
        User user = new User(jiraUser.getKey());
        user.setFullName(jiraUser.getDisplayName());
        user.setJiraUsername(jiraUser.getUsername());
        user.setCreator("admin");
        user.setModifiedBy("admin");
        user.setActive(true);
        user.setCanAccess(true);
        user.setIsFromJiraAdminPage(true);
        user.addRole(new UserRole(null, component(RoleService.class).getRoleByName(role)));
        users().createUser(user, false);
        return users().findByUsername(null, jiraUser.getKey());
    }

    /** A new Jira user with a plugin user of the role. */
    static User person(String prefix, String displayName, String role) throws Exception {
        return pluginUser(jiraUser(prefix, displayName), role);
    }

    /** "admin" is the plugin's HR admin. */
    static void adminReady() throws Exception {
        setupDone();
        TestHost.signIn("admin", true);
        TestHost.signOut();
    }

    static JsonNode json(Http.Answer answer) throws Exception {
        return new ObjectMapper().readTree(answer.body);
    }

    static String form(Object... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(java.net.URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8"));
        }
        return form.toString();
    }

    /** Sets plugin settings for the test; the returned map holds the old values for {@link #restore}. */
    static Map<String, String> settings(String... keysAndValues) {
        SettingsService settings = component(SettingsService.class);
        Map<String, String> old = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            old.put(keysAndValues[i], settings.get(keysAndValues[i]));
            settings.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return old;
    }

    static void restore(Map<String, String> old) {
        SettingsService settings = component(SettingsService.class);
        for (Map.Entry<String, String> entry : old.entrySet()) {
            if (entry.getValue() == null) {
                settings.remove(entry.getKey());
            } else {
                settings.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The texts of the mails the host wrote since the time (milliseconds). */
    static List<String> mailsSince(long since) throws Exception {
        List<String> mails = new ArrayList<>();
        File[] files = TestHost.host().getMailQueue().getDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.lastModified() >= since - 1000) {
                    mails.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        return mails;
    }

    /** Renders a template as the host does (a view gets "action"). */
    static String render(String template, Map<String, Object> context) throws Exception {
        StringWriter out = new StringWriter();
        component(TemplateRenderer.class).render(template, context, out);
        return out.toString();
    }

    /** Renders the descriptor's view of the action's result, as the host renders a webwork result. */
    static String renderView(String alias, String result, Object action) throws Exception {
        String view = TestHost.host().getDescriptor().getActions().stream().filter(a -> a.alias.equals(alias))
                .findFirst().get().views.get(result);
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        return render(view, context);
    }

    /** Runs the job runner now through the host's scheduler, with the parameters given, and waits for it to end. */
    static void runJob(JobRunnerKey runner, Map<String, Serializable> parameters) throws Exception {
        SchedulerService scheduler = component(SchedulerService.class);
        JobId jobId = JobId.of(unique("people test job "));
        scheduler.scheduleJob(jobId, JobConfig.forJobRunnerKey(runner).withParameters(parameters)
                .withSchedule(Schedule.runOnce(new Date())));
        long deadline = System.currentTimeMillis() + 60000;
        while (scheduler.getJobDetails(jobId) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertNull("the job did not run", scheduler.getJobDetails(jobId));
    }

    static Role role(String name) {
        return component(RoleService.class).getRoleByName(name);
    }
}
