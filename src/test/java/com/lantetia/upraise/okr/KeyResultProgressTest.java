/*
 * Links objectives to host issues, either one issue or a JQL search, and checks that link and
 * objective progress follow issue status changes made through the host issue manager. Each test
 * that changes an issue puts it back in a finally block, because the host's issue data is shared
 * across tests. A third test stores a grade and then updates it.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;

import host.jira.HostIssue;
import host.jira.HostIssueManager;

import org.junit.Rule;
import org.junit.Test;

/**
 * Key result progress: from a linked issue, from a JQL search; and grades.
 */
public class KeyResultProgressTest {

    /**
     * Ids of issues in the host's demo data, named by their keys.
     */
    private static final long DEMO_6 = 10105L;
    private static final long OPS_3 = 10202L;

    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    /** Sets the issue's status and resolution in the host, which publishes the issue event. */
    private static void setIssue(long issueId, String statusId, String resolutionId) {
        // Cast to the host types so status and resolution can be set directly.
        HostIssueManager issues = (HostIssueManager) TestHost.component(IssueManager.class);
        HostIssue issue = (HostIssue) issues.getIssueObject(issueId);
        issue.setStatusId(statusId);
        issue.setResolutionId(resolutionId);
        // Updating the issue as USER publishes the issue event that refreshes linked progress.
        issues.updateIssue(ComponentAccessor.getUserManager().getUserByKey(USER), issue);
    }

    @Test
    public void issueLinkFollowsIssueMovedToDone() {
        Objective objective = objective("Clean the backlog", cycle("Issue link"), 1);
        ObjectiveLink link = new ObjectiveLink(null, USER, null, USER, null, null, 1, objective.getID(), DEMO_6, null, null);
        link.setWeightage(5);
        link = service().createObjectiveLink(link, objective.getID());
        // The issue starts out not done, so progress is 0.
        assertEquals(0d, service().retrieveObjectiveLink(link.getId()).getProgress(), 0.001);
        try {
            setIssue(DEMO_6, "10001", "10000");
            // With status 10001 and resolution 10000, the linked issue counts as done: the link
            // shows 100 and the objective's progress follows.
            assertEquals(100d, service().retrieveObjectiveLink(link.getId()).getProgress(), 0.001);
            assertEquals(100d, service().retrieveOnlyObjectiveEntity(objective.getID()).getProgressPercent(), 0.001);
        } finally {
            // Puts the issue back to status 10000 with no resolution.
            setIssue(DEMO_6, "10000", null);
        }
    }

    @Test
    public void jqlLinkFollowsItsSearch() {
        Objective objective = objective("Run operations", cycle("JQL link"), 1);
        // A JQL link targets id 0 and takes its issues from the search set on it.
        ObjectiveLink link = new ObjectiveLink(null, USER, null, USER, null, null, 6, objective.getID(), 0L, null, null);
        link.setJql("project = OPS");
        link.setTitle("Operations work");
        link = service().createObjectiveLink(link, objective.getID());
        // OPS-1 (epic of the done OPS-2) and OPS-2 are done, OPS-3 is not
        assertEquals(66.67d, service().retrieveObjectiveLink(link.getId()).getProgress(), 0.01);
        try {
            setIssue(OPS_3, "10001", "10000");
            // JQL progress is recomputed by an explicit call here, not by the issue event.
            service().updateJqlLinkProgress(link.getId());
            assertEquals(100d, service().retrieveObjectiveLink(link.getId()).getProgress(), 0.001);
            assertEquals(100d, service().retrieveOnlyObjectiveEntity(objective.getID()).getProgressPercent(), 0.001);
        } finally {
            // Puts the issue back to status 3 with no resolution.
            setIssue(OPS_3, "3", null);
        }
    }

    @Test
    public void gradeIsStoredAndReturned() {
        Objective objective = objective("Hire well", cycle("Grading"), 3);
        ObjectiveGrade grade = service().createObjectiveGrade(new ObjectiveGrade(null, objective, USER, USER, null, null, null, null, 7d), "well done");
        assertNotNull(grade.getId());
        // Updating by the same id replaces 7 with 8, and 8 is what the objective then returns for
        // USER.
        grade = service().updateObjectiveGrade(new ObjectiveGrade(grade.getId(), objective, USER, USER, null, null, null, null, 8d), "better");
        Objective graded = service().retrieveObjective(objective.getID());
        assertEquals(Double.valueOf(8d), graded.getDirectObjectiveGrade(USER).getGrade());
    }
}
