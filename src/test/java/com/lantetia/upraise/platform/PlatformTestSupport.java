package com.lantetia.upraise.platform;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shared steps of the platform tests: plugin settings kept and put back, the mails the host wrote, the plugin's
 * texts and job runs through the host's scheduler.
 */
final class PlatformTestSupport {

    private PlatformTestSupport() {
    }

    static SettingsService settings() {
        return TestHost.component(SettingsService.class);
    }

    /** The current values of the settings (null where unset), to be put back with {@link #restore}. */
    static Map<String, String> save(String... keys) {
        Map<String, String> saved = new LinkedHashMap<String, String>();
        for (String key : keys) {
            saved.put(key, settings().get(key));
        }
        return saved;
    }

    static void restore(Map<String, String> saved) {
        for (Map.Entry<String, String> entry : saved.entrySet()) {
            if (entry.getValue() == null) {
                settings().remove(entry.getKey());
            } else {
                settings().put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The plugin's text for the key, as the host resolves it. */
    static String text(String key, Serializable... arguments) {
        return TestHost.component(I18nResolver.class).getText(key, arguments);
    }

    /** The JSON text has the expected members and values, in any order. */
    static void assertJson(String expected, String actual) {
        Object wanted = new JSONTokener(expected).nextValue();
        Object got = new JSONTokener(actual).nextValue();
        boolean same = wanted instanceof JSONObject ? ((JSONObject) wanted).similar(got)
                : wanted instanceof JSONArray ? ((JSONArray) wanted).similar(got) : wanted.equals(got);
        assertTrue("expected " + expected + " but was " + actual, same);
    }

    /** A moment a little before now, so that a mail file written from now on counts as newer. */
    static long now() {
        return System.currentTimeMillis() - 1000;
    }

    /** The mails (subject, from, to, cc, bcc, mime-type, body) the host wrote since the time. */
    static List<String> mailsSince(long since) throws Exception {
        List<String> mails = new ArrayList<String>();
        File[] files = TestHost.host().getMailQueue().getDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.lastModified() >= since) {
                    mails.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        return mails;
    }

    /** The mails since the time whose text holds every one of the parts. */
    static List<String> mailsWith(long since, String... parts) throws Exception {
        List<String> found = new ArrayList<String>();
        for (String mail : mailsSince(since)) {
            boolean all = true;
            for (String part : parts) {
                all &= mail.contains(part);
            }
            if (all) {
                found.add(mail);
            }
        }
        return found;
    }

    /** Has the host's scheduler run the plugin's runner once, now, with the parameters, and waits until it ran. */
    static void runJob(JobRunnerKey runner, Map<String, Serializable> parameters) throws Exception {
        SchedulerService scheduler = TestHost.component(SchedulerService.class);
        JobId jobId = JobId.of("platform test " + System.nanoTime());
        scheduler.scheduleJob(jobId, JobConfig.forJobRunnerKey(runner).withParameters(parameters));
        long deadline = System.currentTimeMillis() + 60000;
        while (scheduler.getJobDetails(jobId) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertNull("the job did not run", scheduler.getJobDetails(jobId));
    }
}
