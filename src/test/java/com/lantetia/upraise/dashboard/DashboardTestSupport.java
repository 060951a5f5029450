package com.lantetia.upraise.dashboard;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Shared set-up of the dashboard tests: the signed-in Jira user "admin" (an UpRaise HR admin), objectives in a cycle
 * of their own, and the templates rendered through the host's renderer as the entries render them.
 */
final class DashboardTestSupport {

    static final String USER = "admin";

    private DashboardTestSupport() {
    }

    static ObjectiveService objectives() {
        return TestHost.component(ObjectiveService.class);
    }

    static SettingsService settings() {
        return TestHost.component(SettingsService.class);
    }

    static User signIn() throws Exception {
        return TestHost.signIn(USER, true);
    }

    /** A unique word for titles, so that runs on a database with earlier data don't meet. */
    static String unique(String word) {
        return word + System.nanoTime();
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
        ObjectiveCycle cycle = new ObjectiveCycle(unique(title), "dashboard tests", day(-10), day(20), USER, null, USER, null, 2,
                "quarter", null, 2, "{\"start\":\"Not achieved\",\"end\":\"Achieved\",\"size\":10}");
        return TestHost.component(ObjectiveCycleService.class).createObjectiveCycle(cycle);
    }

    /** A ready objective of the type (1 company, 2 team, 3 individual), shared with all, owned by admin. */
    static Objective objective(String title, ObjectiveCycle cycle, int type) {
        return create(new Objective(null, cycle, "about " + title, title, USER, USER, USER, 1, 0, 0d, null, null, null, day(20),
                day(-10), type));
    }

    /** Creates the objective as given, with no user or team sharings and no labels. */
    static Objective create(Objective objective) {
        objective.setObjectiveSharings(new ArrayList<>());
        objective.setObjectiveTeamSharings(new ArrayList<>());
        objective.setLabels(new ArrayList<>());
        return objectives().createObjective(objective);
    }

    /** A metric key result from 0 to 10 of the objective, owned by admin. */
    static ObjectiveKeyResult keyResult(Objective objective, String name) {
        ObjectiveKeyResult kr = new ObjectiveKeyResult(null, objective, name, 2, USER, USER, USER, null, null, 0d, 10d, 0d, day(10), false);
        kr.setWeightage(5);
        return objectives().createObjectiveKeyResult(kr);
    }

    /** The template rendered through the host's TemplateRenderer with the context, as the entries do. */
    static String render(String template, Map<String, Object> context) throws Exception {
        StringWriter writer = new StringWriter();
        TestHost.component(TemplateRenderer.class).render(template, context, writer);
        return writer.toString();
    }

    static I18nResolver i18n() {
        return TestHost.component(I18nResolver.class);
    }
}
