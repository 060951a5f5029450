/*
 * Checks the to-do list and activity gadgets of the dashboard. It first sends real requests to
 * show that the entries refuse without a licence or with the wrong HTTP method. Then it repeats
 * each entry's work after its licence check through the plugin's services and renders the entry's
 * template. @Before signs in the admin and turns on OKR, which the objective part of the to-do
 * list needs. Objectives put on the to-do list are removed in finally blocks so that they cannot
 * stay on the admin's list after a test ends.
 */
package com.lantetia.upraise.dashboard;

import static com.lantetia.upraise.dashboard.DashboardTestSupport.objectives;
import static com.lantetia.upraise.dashboard.DashboardTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.create;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.common.TodoItem;
import com.lantetia.upraise.models.common.TodoSearchResults;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.services.tx.cf.FeedbackRequestService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.ActivityLogSearchFilter;
import com.lantetia.upraise.vos.ActivityLogSearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The to-do list and activity gadgets (DashboardRestService /gadgets/...): gated by the licence, so each case
 * calls what the entry calls after its check, in the same order, and renders the entry's template.
 */
public class TodoAndActivityGadgetsTest {

    private static final String GADGETS = "/rest/lantetia-upraise/1.0/gadgets/";

    /**
     * Signed in fresh before each test; the to-do, removal and permission calls all work for this
     * user.
     */
    private User admin;

    @Before
    public void signIn() throws Exception {
        admin = TestHost.signIn(USER, true);
        settings().put("okr_enabled", "true");
    }

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void todoListAndActivityFeed() throws Exception {
        // the gadgets answer with the plugin's refusal: the unauthorised view, as there is no licence
        Http.Answer todo = Http.get(GADGETS + "upraise-todo-list?searchBy=All", USER);
        assertEquals(200, todo.status);
        assertTrue(todo.body, todo.body.contains("You are not authorised"));
        // removing an item changes state: a plain GET does not reach it
        assertEquals(405, Http.get(GADGETS + "upraise-remove-todo?type=Objective&entityId=1", USER).status);

        // behind the check: an objective waiting for grading is on its owner's to-do list until removed
        Objective waiting = todoObjective(unique("Grade me "), cycle("To-do"), day(-2000), USER);
        // The removal sits in finally so that a failed check still leaves no stale to-do on the
        // admin's list.
        try {
            String html = todoList(0);
            assertTrue(html, html.contains(">" + waiting.getTitle() + "</a>"));
        } finally {
            removeTodo(waiting);
        }
        // removeTodoItem takes the objective off the list at once, so a fresh first page no longer
        // names it.
        assertFalse(todoList(0).contains(waiting.getTitle()));

        // the feed shows the objective's activity
        String feed = activityFeed("Objective");
        // Creating the objective was logged, and activityFeed keeps that entry because its
        // objective still exists and the admin may view it.
        assertTrue(feed, feed.contains("Created Objective: " + waiting.getTitle()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void todoListTakesOnlyOpenObjectivesOfItsOwnerTenAPage() throws Exception {
        ObjectiveCycle cycle = cycle("To-do pages");
        List<Objective> todos = new ArrayList<Objective>();
        try {
            // eleven to-dos due long ago (first in the list), and objectives that are no to-dos
            for (int i = 0; i < 11; i++) {
                todos.add(todoObjective(unique("Todo " + i + " "), cycle, day(-3000 + i), USER));
            }
            Objective ready = objective(unique("Running "), cycle, 3);
            // Bob's objective waits for grading too, but it belongs to bob and so must not be on
            // the admin's list.
            Objective others = todoObjective(unique("Bob's "), cycle, day(-3000), "bob");

            // Starting at 0 with an empty result, the first page holds ten items, offers more and
            // moves the start index to 10.
            TodoSearchResults first = objectives().getObjectiveTodos(0, new TodoSearchResults(), admin);
            assertEquals(10, first.getTodos().size());
            assertTrue(first.isShowMore());
            assertEquals(10, first.getStartIndex());
            List<Long> ids = todoIds(first);
            assertEquals(todos.get(0).getID(), ids.get(0));
            assertFalse(ids.contains(ready.getID()));
            assertFalse(ids.contains(others.getID()));

            // Passing the returned start index of 10 gives the second page, which begins with the
            // eleventh to-do.
            TodoSearchResults next = objectives().getObjectiveTodos(first.getStartIndex(), new TodoSearchResults(), admin);
            assertEquals(todos.get(10).getID(), todoIds(next).get(0));

            // with items of the categories before it, only the rest of the ten are taken
            TodoSearchResults some = new TodoSearchResults();
            for (int i = 0; i < 7; i++) {
                some.getTodos().add(new TodoItem<String>("Feedback", "request " + i));
            }
            // Seven feedback items leave room for three objectives; the total is ten, the feedback
            // items stay first, and more remain to show.
            TodoSearchResults filled = objectives().getObjectiveTodos(0, some, admin);
            assertEquals(10, filled.getTodos().size());
            assertEquals("request 0", ((TodoItem<?>) filled.getTodos().get(0)).getItem());
            assertTrue(filled.isShowMore());
        } finally {
            for (Objective objective : todos) {
                removeTodo(objective);
            }
        }
    }

    @Test
    public void activityLogShowsTheUsersOwnActivity() throws Exception {
        Objective goal = objective(unique("Logged "), cycle("Activity log"), 3);
        // The user's own log includes the entry for the objective just created, and it names its
        // cycle.
        String html = activityLog(false);
        assertTrue(html, html.contains("Created Objective"));
        assertTrue(html, html.contains(goal.getObjectiveCycle().getTitle()));
        // the company log shows everybody's but the user's own
        assertFalse(activityLog(true).contains(goal.getObjectiveCycle().getTitle()));
    }

    /* ---- the entries' work after their licence check ---- */

    /** An objective of the owner that waits for grading, due on the given day. */
    private static Objective todoObjective(String title, ObjectiveCycle cycle, java.util.Date due, String owner) {
        // The creator is USER, the owner is the given user, the status is ready for grading and
        // creation is set 3100 days back, before any due day used here.
        return create(new Objective(null, cycle, "about " + title, title, USER, USER, owner, 1,
                Constants.OBJECTIVE_STATUS_READY_FOR_GRADING, 0d, null, null, null, due, day(-3100), 3));
    }

    /** DashboardRestService.removeTodoItem for an objective. */
    private void removeTodo(Objective objective) {
        // The "Objective" type and the admin's id pick which list entry is removed.
        TestHost.component(FeedbackRequestService.class).removeTodoItem(objective.getID(), "Objective", admin.getId());
    }

    /** DashboardRestService.getTodoList for searchBy "Objective" from the start index: upraise_todo_list.vm. */
    private String todoList(int startIndex) throws Exception {
        TodoSearchResults results = new TodoSearchResults();
        // A fresh result is always under ten here; the size test keeps the entry's rule that
        // objectives only fill what earlier categories left.
        if (Boolean.valueOf(settings().get("okr_enabled")) && results.getTodos().size() < 10) {
            results = objectives().getObjectiveTodos(startIndex, results, admin);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("result", results);
        params.put("constants", Constants.getConstantsMap());
        params.put("StringUtils", new StringUtils());
        // A fixed base URL for the links the list renders.
        params.put("baseUrl", "http://jira.example");
        // A missing or non-numeric grading-type setting becomes 0 through NumberUtils.toInt.
        params.put("companyGradingType", NumberUtils.toInt(settings().get("COMPANY_OBJ_GRADING_TYPE")));
        // The refresh control is offered only on the first page.
        params.put("showRefresh", startIndex == 0);
        params.put("loggedIn", admin);
        return render("/templates/upraise/common/upraise_todo_list.vm", params);
    }

    /** DashboardRestService.getActivityFeed for a category, first load: the objective entries it keeps. */
    private String activityFeed(String searchBy) throws Exception {
        // Only the category is given, so every other filter field stays unset.
        ActivityLogSearchFilter filter = Util.buildFilter(searchBy, null, null, null, null, null, null);
        filter.setLoggedInUser(USER);
        filter.setStartIndex(0);
        ActivityLogSearchResult asr = TestHost.component(ActivityLogService.class).renderActivityLog(filter, USER, false);
        List<ActivityLog> activityLogs = new ArrayList<ActivityLog>();
        for (ActivityLog activityLog : asr.getActivityLog()) {
            // Keeps only Objective entries whose record type is ObjectiveMapping; any other entry
            // is dropped.
            if ("Objective".equals(activityLog.getCategory()) && ObjectiveMapping.class.getName().equals(activityLog.getObjectType())) {
                Objective objective = objectives().retrieveObjectiveWithoutLinks(NumberUtils.toLong(activityLog.getObjectId()));
                // Skips objectives that no longer exist (null) and those the admin may not view.
                if (objective != null && objective.hasViewObjectivePermission(admin)) {
                    activityLog.setCreatorDetails(TestHost.component(UserService.class).findJiraUser(USER, activityLog.getCreator()));
                    activityLog.setParentObject(objective);
                    activityLog.setTitle(objective.getTitle());
                    activityLogs.add(activityLog);
                }
            }
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // Compares the unfiltered row count with the total, so dropped entries still count toward
        // paging.
        params.put("showMore", asr.getActivityLog().size() < asr.getTotalRows());
        params.put("activityLogs", activityLogs);
        params.put("searchBy", filter.getSearchBy());
        params.put("constants", Constants.getConstantsMap());
        // The next load starts after every row that was read, not just the rows that were kept.
        params.put("startIndex", asr.getActivityLog().size());
        params.put("showNoRecordsMsg", activityLogs.isEmpty());
        params.put("loggedIn", admin);
        return render("/templates/upraise/common/activity_feed.vm", params);
    }

    /** DashboardRestService.getActivityLog, first page of ten: activity_log_gadget.vm. */
    private String activityLog(boolean isCompanyLog) throws Exception {
        // The third argument is the page size, "10", which matches endIndex below.
        ActivityLogSearchFilter filter = Util.buildFilter(isCompanyLog ? "company-activity-log" : "activity-log", null, "10", null, null, null, null);
        filter.setLoggedInUser(USER);
        UserService users = TestHost.component(UserService.class);
        ActivityLogSearchResult asr = TestHost.component(ActivityLogService.class).renderActivityLog(filter, USER, isCompanyLog);
        for (ActivityLog activityLog : asr.getActivityLog()) {
            activityLog.setCreatorDetails(users.findJiraUser(USER, activityLog.getCreator()));
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", USER);
        params.put("loggedInUserKey", USER);
        params.put("endIndex", 10);
        params.put("activityLogs", asr.getActivityLog());
        params.put("result", asr);
        params.put("searchBy", isCompanyLog ? "company-activity-log" : "activity-log");
        params.put("constants", Constants.getConstantsMap());
        return render("/templates/upraise/dashboard/activity_log_gadget.vm", params);
    }

    /**
     * Casts every item to an objective to-do, so it only suits results that held no other
     * categories.
     */
    private static List<Long> todoIds(TodoSearchResults results) {
        List<Long> ids = new ArrayList<Long>();
        for (Object item : results.getTodos()) {
            ids.add(((Objective) ((TodoItem<?>) item).getItem()).getID());
        }
        return ids;
    }
}
