package com.lantetia.upraise.testsupport;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data the tests make for themselves: names no earlier run has used, days, and OKRs (cycles, objectives, key
 * results) made by "admin", the Jira administrator the tests sign in as the plugin's HR admin.
 */
public final class TestData {

    public static final String USER = "admin";

    private static final AtomicInteger COUNT = new AtomicInteger();

    private TestData() {
    }

    /** A name no earlier run has used: the prefix, the time and a counter (no spaces added, so it also serves as a user name). */
    public static String unique(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis(), 36) + COUNT.incrementAndGet();
    }

    /** Midnight of today plus the given number of days. */
    public static Date day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, offset);
        return cal.getTime();
    }

    /** An active cycle from ten days ago to twenty days ahead, graded by average (2). */
    public static ObjectiveCycle cycle(String title) {
        return cycle(title, -10, 20, 2);
    }

    /** A cycle between the days (offsets from today) with the grading type; its status follows from the dates. */
    public static ObjectiveCycle cycle(String title, int startOffset, int endOffset, int gradingType) {
        return TestHost.component(ObjectiveCycleService.class).createObjectiveCycle(new ObjectiveCycle(unique(title + " "),
                "made by the tests", day(startOffset), day(endOffset), USER, null, USER, null, 2, "quarter", null, gradingType,
                "{\"start\":\"Not achieved\",\"end\":\"Achieved\",\"size\":10}"));
    }

    /** A ready objective of the type (1 company, 2 team, 3 individual), shared with all, owned by admin, due in twenty days. */
    public static Objective objective(String title, ObjectiveCycle cycle, int type) {
        return objective(title, cycle, type, USER, day(20));
    }

    /** A ready objective made by admin, shared with all, running from ten days ago to the due date. */
    public static Objective objective(String title, ObjectiveCycle cycle, int type, String owner, Date dueDate) {
        return create(new Objective(null, cycle, "about " + title, title, USER, USER, owner, 1, 0, 0d, null, null, null, dueDate,
                day(-10), type));
    }

    /** Creates the objective as given; sharings and labels it has none of are empty. */
    public static Objective create(Objective objective) {
        if (objective.getObjectiveSharings() == null) {
            objective.setObjectiveSharings(new ArrayList<>());
        }
        if (objective.getObjectiveTeamSharings() == null) {
            objective.setObjectiveTeamSharings(new ArrayList<>());
        }
        if (objective.getLabels() == null) {
            objective.setLabels(new ArrayList<>());
        }
        return TestHost.component(ObjectiveService.class).createObjective(objective);
    }

    /** A key result of the type (1 milestone, 2 metric) from 0 to the target, owned by admin, weight 5, due in ten days. */
    public static ObjectiveKeyResult keyResult(Objective objective, String name, int type, double target) {
        ObjectiveKeyResult kr = new ObjectiveKeyResult(null, objective, name, type, USER, USER, USER, null, null, 0d, target, 0d,
                day(10), false);
        kr.setWeightage(5);
        return TestHost.component(ObjectiveService.class).createObjectiveKeyResult(kr);
    }
}
