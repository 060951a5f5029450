package com.lantetia.upraise.okr;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.testsupport.TestHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shared set-up of the OKR tests: the signed-in Jira user "admin", who is an UpRaise HR admin,
 * and objectives in a cycle of their own.
 */
final class OkrTestSupport {

    static final String USER = "admin";

    private OkrTestSupport() {
    }

    static ObjectiveService service() {
        return TestHost.component(ObjectiveService.class);
    }

    /** Signs "admin" in on this thread as an UpRaise HR admin. */
    static User signIn() throws Exception {
        return TestHost.signIn(USER, true);
    }

    static void signOut() {
        TestHost.signOut();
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
