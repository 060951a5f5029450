package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.CryptoUtil;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.SftpClientUtil;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.SftpSettings;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Job 11: the HRMS synchronisation over SFTP. The daily job (not gated) runs through the scheduler and mails the HR
 * admins its outcome; the settings and trigger commands are licence-gated: refused here, and the settings they store
 * after the check run through the components they call.
 */
public class HrmsSyncTest {

    private static final String[] SETTINGS = {"SFTP_ENABLED", "SFTP_HOST", "SFTP_PORT", "SFTP_USER", "SFTP_PASSWORD",
        "SFTP_FILE_DIR", "USER_NOTIFICATIONS", "IS_LIMITED_ROLLOUT"};

    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** A port on this machine that nothing listens on. */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void sftp(boolean enabled, int port) throws Exception {
        SftpSettings sftp = new SftpSettings();
        sftp.setEnableHrmsSync(enabled);
        sftp.setHostName("127.0.0.1");
        sftp.setPort(port);
        sftp.setUsername("hrms");
        sftp.setPassword(CryptoUtil.encrypt("secret"));
        sftp.setDirectory("in");
        settings().saveSftpSettings(sftp);
    }

    /** The daily run (type 1), with the parameters the schedule manager gives it. */
    private static void runDailySync() throws Exception {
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
            settings().put("USER_NOTIFICATIONS", "true");
            settings().put("IS_LIMITED_ROLLOUT", "false");
            String subject = "subject: " + text("upraise.user.hrms.sync.failed.mail.subject",
                    "file 'UsersData" + DateFormatter.format(new Date(), "yyyyMMdd") + ".json'") + "\n";

            sftp(false, closedPort());
            long since = System.currentTimeMillis();
            runDailySync();
            assertTrue(mails(since, subject).isEmpty());

            sftp(true, closedPort());
            since = System.currentTimeMillis();
            runDailySync();
            List<String> mails = mails(since, subject, "bcc: ");
            assertEquals(1, mails.size());
            assertTrue(mails.get(0), mails.get(0).contains("admin@example.com"));
            assertTrue(mails.get(0), mails.get(0).contains("<p>Error: Exception in HrmsSynchronizationJob:processJob method</p>"));
        } finally {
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
            assertEquals("before.example.com", settings().get("SFTP_HOST"));
            assertEquals(refused.body, Http.postForm("/secure/upraise/admin/URSettingsAction!TriggerHrmsSync.jspa", "admin",
                    "hrms-input-filename=UsersData.json").body);

            UserService users = TestHost.component(UserService.class);
            assertTrue(CompanyDirectoryPermission.hasManageHrmsSynchPermission(users.findByUsername(null, admin.getUsername())));
            assertFalse(CompanyDirectoryPermission.hasManageHrmsSynchPermission(users.findByUsername(null, alice.getUsername())));

            int port = closedPort();
            sftp(true, port);
            SftpSettings stored = settings().getSftpSettings();
            assertTrue(stored.isEnableHrmsSync());
            assertEquals(port, stored.getPort());
            assertEquals("secret", CryptoUtil.decrypt(stored.getPassword()));
            try {
                SftpClientUtil.checkSftpSettings();
                fail("connected to a closed port");
            } catch (Exception expected) {
                // SaveSftpSettings answers with its warning then
            }
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("sftpSettings", stored);
            context.put("atl_token", "token");
            String tab = TestHost.render("/templates/upraise/admin/hrms_sync_tab.vm", context);
            assertTrue(tab, tab.contains("name=\"port\" value=\"" + port + "\""));
            assertFalse(tab, tab.contains(stored.getPassword()));
        } finally {
            restoreSettings(saved);
        }
    }
}
