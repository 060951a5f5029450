package com.lantetia.upraise.okr;

import static com.lantetia.upraise.testsupport.TestData.USER;
import static org.junit.Assert.assertEquals;

import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;

/**
 * Shared steps of the OKR tests: the objective service, the OKR levels as an administrator saves them, and the
 * objective action's commands called over HTTP as "admin" (an UpRaise HR admin).
 */
final class OkrTestSupport {

    static final String ACTION = "/secure/upraise/objectives/URObjectiveAction!";
    static final String REST = "/rest/lantetia-upraise/1.0/objectives/";

    private OkrTestSupport() {
    }

    static ObjectiveService service() {
        return TestHost.component(ObjectiveService.class);
    }

    /**
     * The OKR levels as an administrator saves them (SaveOkrLevelSettings): all three enabled, with
     * their names (given ones where none is saved), team types not used as levels; returns the
     * company, team and individual level names.
     */
    static String[] okrLevels() {
        SettingsService settings = TestHost.component(SettingsService.class);
        String[] levels = {"COMPANY", "TEAM", "INDIVIDUAL"};
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            if (!"true".equals(settings.get("OKR_TYPE_" + levels[i] + "_ENABLED"))) {
                settings.put("OKR_TYPE_" + levels[i] + "_ENABLED", "true");
            }
            if (settings.get("OKR_TYPE_" + levels[i] + "_NAME") == null) {
                settings.put("OKR_TYPE_" + levels[i] + "_NAME", levels[i].charAt(0) + levels[i].substring(1).toLowerCase());
            }
            names[i] = settings.get("OKR_TYPE_" + levels[i] + "_NAME");
        }
        if (!"false".equals(settings.get("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED"))) {
            settings.put("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED", "false");
        }
        return names;
    }

    static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** GET of an objective action command as admin; the answer must be JSON with status 200. */
    static JsonNode getJson(String command) throws IOException {
        return json(Http.get(ACTION + command, USER), 200);
    }

    /** POST of a form to an objective action command as admin; the answer must be JSON with status 200. */
    static JsonNode postJson(String command, String form) throws IOException {
        return json(Http.postForm(ACTION + command, USER, form), 200);
    }

    static JsonNode json(Http.Answer answer, int status) throws IOException {
        assertEquals(answer.toString(), status, answer.status);
        return answer.json();
    }
}
