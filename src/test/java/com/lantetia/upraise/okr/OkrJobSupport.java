package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.USER;
import static com.lantetia.upraise.okr.OkrTestSupport.day;
import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static org.junit.Assert.assertEquals;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Shared set-up of the OKR job tests: objectives of a chosen owner and type, key results, and the
 * objective action's commands called over HTTP as "admin" (an UpRaise HR admin).
 */
final class OkrJobSupport {

    static final String ACTION = "/secure/upraise/objectives/URObjectiveAction!";
    static final String REST = "/rest/lantetia-upraise/1.0/objectives/";

    private OkrJobSupport() {
    }

    /** A ready objective shared with all, made by admin, running from ten days ago to the due date. */
    static Objective objective(String title, ObjectiveCycle cycle, int type, String owner, Date dueDate) {
        Objective objective = new Objective(null, cycle, "about " + title, title, USER, USER, owner, 1, 0, 0d, null, null, null,
                dueDate, day(-10), type);
        objective.setObjectiveSharings(new ArrayList<>());
        objective.setObjectiveTeamSharings(new ArrayList<>());
        objective.setLabels(new ArrayList<>());
        return service().createObjective(objective);
    }

    /** A key result of the type (1 milestone, 2 metric) from 0 to the target, owned by admin, weight 5. */
    static ObjectiveKeyResult keyResult(Objective objective, String name, int type, double target) {
        ObjectiveKeyResult kr = new ObjectiveKeyResult(null, objective, name, type, USER, USER, USER, null, null, 0d, target, 0d,
                day(10), false);
        kr.setWeightage(5);
        return service().createObjectiveKeyResult(kr);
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
        return new ObjectMapper().readTree(answer.body);
    }
}
