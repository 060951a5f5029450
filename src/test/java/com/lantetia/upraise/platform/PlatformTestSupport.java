package com.lantetia.upraise.platform;

import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.testsupport.TestHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Shared steps of the platform tests: the plugin settings, and JSON answers compared by their members. */
final class PlatformTestSupport {

    private PlatformTestSupport() {
    }

    static SettingsService settings() {
        return TestHost.component(SettingsService.class);
    }

    /** The JSON text has the expected members and values, in any order. */
    static void assertJson(String expected, String actual) {
        Object wanted = new JSONTokener(expected).nextValue();
        Object got = new JSONTokener(actual).nextValue();
        boolean same = wanted instanceof JSONObject ? ((JSONObject) wanted).similar(got)
                : wanted instanceof JSONArray ? ((JSONArray) wanted).similar(got) : wanted.equals(got);
        assertTrue("expected " + expected + " but was " + actual, same);
    }
}
