/*
 * Tests the HRMS synchronisation job against the host's built-in SFTP server. Each test snapshots
 * the SETTINGS keys first and restores them in finally, because sftp() and settings().put
 * overwrite them. The failure test points the settings at a port that nothing listens on and
 * counts the mails sent. The import test writes today's users file into the server's folder, runs
 * the plugin-scheduled job, then reads back the status file and the updated user. The settings
 * test shows that both commands are refused at the licence check, then exercises storage,
 * encryption, the connection check and the tab template directly.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.component;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestData;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.CryptoUtil;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.SftpClientUtil;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.SftpSettings;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import host.HostSftpServer;
import host.jira.HostUserDirectory;

import java.io.File;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * The HRMS synchronisation over SFTP, against the host's SFTP server. The daily job (not gated) runs through
 * the scheduler and mails the HR admins its outcome; the settings and trigger commands are licence-gated: refused here, and the settings they store
 * after the check run through the components they call.
 */
public class HrmsSyncTest {

    /**
     * Every setting key the tests write. These are snapshotted before each test and restored after
     * it.
     */
    private static final String[] SETTINGS = {"SFTP_ENABLED", "SFTP_HOST", "SFTP_PORT", "SFTP_USER", "SFTP_PASSWORD",
        "SFTP_FILE_DIR", "USER_NOTIFICATIONS", "IS_LIMITED_ROLLOUT"};

    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** A port on this machine that nothing listens on. */
    private static int closedPort() throws Exception {
        // Binding port 0 lets the operating system choose a free port. The try-with-resources
        // block closes the socket again, so nothing is listening on the returned port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HostSftpServer server() {
        return TestHost.host().getSftpServer();
    }

    /** The SFTP settings as SaveSftpSettings stores them: the server's user, its password encrypted, folder "in". */
    private static void sftp(boolean enabled, int port) throws Exception {
        // The directory "in" is taken relative to the server's folder, which is where the import
        // test writes its users file.
        SftpSettings sftp = new SftpSettings();
        sftp.setEnableHrmsSync(enabled);
        sftp.setHostName("127.0.0.1");
        sftp.setPort(port);
        sftp.setUsername(server().getUser());
        sftp.setPassword(CryptoUtil.encrypt(server().getPassword()));
        sftp.setDirectory("in");
        settings().saveSftpSettings(sftp);
    }

    /** The daily run (type 1), with the parameters the schedule manager gives it. */
    private static void runDailySync() throws Exception {
        // Job id 0, the System user and type 1 for the daily run. With an empty input file name,
        // the file is named after today's date, as the expected mail subject shows.
        Map<String, Serializable> parameters = new HashMap<String, Serializable>();
        parameters.put("upraiseJobId", 0);
        parameters.put("loggedInUser", "System");
        parameters.put("type", 1);
        parameters.put("inputFileName", "");
        TestHost.runJob(UpraisePluginJobRunner.HRMS_SYNCHRONIZATION_JOB, parameters);
    }

    @Test
    public void dailySyncMailsTheAdminsWhenTheServerCannotBeReached() throws Exception {
        Map<String, String> saved = saveSettings(SETTINGS);
        TestHost.signIn("admin", true);
        try {
            // Notifications are on and the limited rollout is off, so that the run's mail reaches
            // the HR admins.
            settings().put("USER_NOTIFICATIONS", "true");
            settings().put("IS_LIMITED_ROLLOUT", "false");
            // The raw mail holds a line "subject: ..." ending in a newline. Its file name is
            // UsersData followed by today's date in yyyyMMdd form.
            String subject = "subject: " + text("upraise.user.hrms.sync.failed.mail.subject",
                    "file 'UsersData" + DateFormatter.format(new Date(), "yyyyMMdd") + ".json'") + "\n";

            // With sync disabled, even an unreachable port must produce no failure mail.
            sftp(false, closedPort());
            // The time is taken just before each run, so only mails sent by that run are counted.
            long since = System.currentTimeMillis();
            runDailySync();
            assertTrue(mails(since, subject).isEmpty());

            sftp(true, closedPort());
            since = System.currentTimeMillis();
            runDailySync();
            // Only mails that also have a bcc line are kept; the admins' address must appear in
            // that line.
            List<String> mails = mails(since, subject, "bcc: ");
            assertEquals(1, mails.size());
            assertTrue(mails.get(0), mails.get(0).contains("admin@example.com"));
            assertTrue(mails.get(0), mails.get(0).contains("<p>Error: Exception in HrmsSynchronizationJob:processJob method</p>"));
        } finally {
            restoreSettings(saved);
        }
    }

    /**
     * The daily run the plugin scheduled at enable (type 1) reads today's users file from the SFTP server, updates the
     * known user, refuses a manager loop, reports the unknown one in the status file it puts back beside the users
     * file, and mails the HR admins.
     */
    @Test
    public void dailySyncImportsTodaysUsersFileFromTheSftpServer() throws Exception {
        Map<String, String> saved = saveSettings(SETTINGS);
        // Unique names keep repeated runs from colliding with users created earlier.
        String name = TestData.unique("hrms");
        ((HostUserDirectory) component(GroupManager.class)).createUser(name, "Hana Hrms", name + "@example.com");
        // Each created user is signed in once before the run, and the known user is later found
        // through UserService.
        TestHost.signIn(name, false);
        String boss = TestData.unique("boss");
        ((HostUserDirectory) component(GroupManager.class)).createUser(boss, "Bo Boss", boss + "@example.com");
        TestHost.signIn(boss, false);
        TestHost.signIn("admin", true);
        String today = DateFormatter.format(new Date(), "yyyyMMdd");
        // The status file is deleted first, so reading it later proves that this run wrote it.
        File folder = new File(server().getFolder(), "in");
        folder.mkdirs();
        File status = new File(folder, "StatusUsersData" + today + ".json");
        status.delete();
        String designation = TestData.unique("Payroll ");
        // Three records, in order. The first is the known user with a designation and boss as
        // manager, so it is updated. The second is an unknown name, so it fails as not in Jira.
        // The third makes boss report to the known user, closing a manager loop, so it fails. The
        // status file keeps this order.
        JSONObject file = new JSONObject().put("users", new JSONArray()
                .put(new JSONObject().put("id", "E-" + name).put("jirausername", name)
                        .put("designation", new JSONObject().put("id", "D-" + name).put("name", designation))
                        .put("manager", new JSONObject().put("id", "E-" + boss).put("jirausername", boss)))
                .put(new JSONObject().put("id", "E-x" + name).put("jirausername", "x" + name))
                .put(new JSONObject().put("id", "E-" + boss).put("jirausername", boss)
                        .put("manager", new JSONObject().put("id", "E-" + name).put("jirausername", name))));
        Files.write(new File(folder, "UsersData" + today + ".json").toPath(),
                file.toString().getBytes(StandardCharsets.UTF_8));
        SchedulerService scheduler = component(SchedulerService.class);
        // Id of the daily job the plugin scheduled, looked up by its stored name.
        JobId daily = UpraisePluginScheduleManagerImpl.toJobId(
                component(UpraiseJobService.class).findByName("hrmsSynchronizationJob"));
        // The job's config is kept so the finally block can schedule it again unchanged after
        // runNow.
        JobConfig config = ((JobRunnerRequest) scheduler.getJobDetails(daily)).getJobConfig();
        try {
            settings().put("USER_NOTIFICATIONS", "true");
            settings().put("IS_LIMITED_ROLLOUT", "false");
            sftp(true, server().getPort());
            long since = System.currentTimeMillis();
            // The request runNow returns carries the job's parameters, and type 1 marks the daily
            // run.
            assertEquals(1, TestHost.runNow(daily).getParameters().get("type"));

            User known = component(UserService.class).findByUsername(null, name);
            // The external id comes from the record's id, and the designation comes from its name.
            assertEquals("E-" + name, known.getExternalId());
            assertEquals(designation, known.getDesignation().getName());
            JSONArray users = new JSONObject(new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("users");
            assertEquals("update", users.getJSONObject(0).getString("action"));
            assertEquals("success", users.getJSONObject(0).getString("status"));
            assertEquals("fail", users.getJSONObject(1).getString("status"));
            assertEquals(text("upraise.hrms.msg.user.not.in.jira"), users.getJSONObject(1).getString("reason"));
            assertEquals("fail", users.getJSONObject(2).getString("status"));
            // The loop failure names the user first and then the manager.
            assertEquals(text("upraise.user.manager.invalid", name, boss), users.getJSONObject(2).getString("reason"));
            List<String> mails = mails(since, "subject: " + text("upraise.user.hrms.sync.mail.subject",
                    "File 'UsersData" + today + ".json'") + "\n", "bcc: ");
            // A single summary mail is sent; its subject capitalises "File", whereas the failure
            // subject uses "file".
            assertEquals(1, mails.size());
            assertTrue(mails.get(0), mails.get(0).contains("admin@example.com"));
        } finally {
            // Restores the daily schedule even when an assertion failed.
            scheduler.scheduleJob(daily, config);
            restoreSettings(saved);
        }
    }

    /**
     * SaveSftpSettings and TriggerHrmsSync are refused; after its check SaveSftpSettings needs the HRMS permission,
     * stores the settings with the password encrypted, checks the connection and renders the tab again.
     */
    @Test
    public void sftpSettingsBehindTheLicenceCheck() throws Exception {
        Map<String, String> saved = saveSettings(SETTINGS);
        User admin = TestHost.signIn("admin", true);
        User alice = TestHost.signIn("alice", false);
        try {
            settings().put("SFTP_HOST", "before.example.com");
            Http.Answer refused = Http.postForm("/secure/upraise/admin/URSettingsAction!SaveSftpSettings.jspa", "admin",
                    "enableHrmsSync=true&hostName=after.example.com&port=22&username=u");
            assertEquals(400, refused.status);
            assertEquals("{\"errorMessages\":[\"" + text("upraise.plugin.license.invalid") + "\"]}", refused.body);
            // The refusal stored nothing, so the earlier host value is still in place.
            assertEquals("before.example.com", settings().get("SFTP_HOST"));
            // TriggerHrmsSync gives the same refusal body as SaveSftpSettings.
            assertEquals(refused.body, Http.postForm("/secure/upraise/admin/URSettingsAction!TriggerHrmsSync.jspa", "admin",
                    "hrms-input-filename=UsersData.json").body);

            UserService users = TestHost.component(UserService.class);
            // Both HRMS permissions are held by the admin and not by alice.
            assertTrue(CompanyDirectoryPermission.hasManageHrmsSynchPermission(users.findByUsername(null, admin.getUsername())));
            assertFalse(CompanyDirectoryPermission.hasManageHrmsSynchPermission(users.findByUsername(null, alice.getUsername())));
            assertTrue(CompanyDirectoryPermission.hasManageUserDesiHrmsPermission(users.findByUsername(null, admin.getUsername())));
            assertFalse(CompanyDirectoryPermission.hasManageUserDesiHrmsPermission(users.findByUsername(null, alice.getUsername())));

            int port = closedPort();
            sftp(true, port);
            SftpSettings stored = settings().getSftpSettings();
            assertTrue(stored.isEnableHrmsSync());
            assertEquals(port, stored.getPort());
            // The stored password is the encrypted form, and it decrypts back to the server's
            // password.
            assertEquals(server().getPassword(), CryptoUtil.decrypt(stored.getPassword()));
            // With the port closed, the connection check must throw.
            try {
                SftpClientUtil.checkSftpSettings();
                fail("connected to a closed port");
            } catch (Exception expected) {
                // SaveSftpSettings answers with its warning then
            }
            // The context holds what the tab template reads: the stored settings and a form token.
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("sftpSettings", stored);
            context.put("atl_token", "token");
            String tab = TestHost.render("/templates/upraise/admin/hrms_sync_tab.vm", context);
            assertTrue(tab, tab.contains("name=\"port\" value=\"" + port + "\""));
            // The port is prefilled in the tab, but the stored encrypted password must not appear
            // in the page.
            assertFalse(tab, tab.contains(stored.getPassword()));
        } finally {
            restoreSettings(saved);
        }
    }
}
