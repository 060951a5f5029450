/*
 * Checks what an admin sees about a distribution's responses: per-status counts, the filtered
 * response table and status chart rendered from templates, the 360 grouping by user reviewed with
 * its anonymity rules, the navigation order of rows, and the Excel export mailed by a scheduled
 * job. Each test sets up its form and distribution as admin, has reviewers submit where needed,
 * then queries the forms service directly with a filter built as the request entry builds it.
 * Signing out after each test keeps the TestHost user from carrying over.
 */
package com.lantetia.upraise.forms;

import static com.lantetia.upraise.forms.FormsTestSupport.REVIEW_360;
import static com.lantetia.upraise.forms.FormsTestSupport.SINGLE_OTHER;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN_360;
import static com.lantetia.upraise.forms.FormsTestSupport.answers;
import static com.lantetia.upraise.forms.FormsTestSupport.createForm;
import static com.lantetia.upraise.forms.FormsTestSupport.distribute;
import static com.lantetia.upraise.forms.FormsTestSupport.distributionUsers;
import static com.lantetia.upraise.forms.FormsTestSupport.execute;
import static com.lantetia.upraise.forms.FormsTestSupport.forms;
import static com.lantetia.upraise.forms.FormsTestSupport.save360Distribution;
import static com.lantetia.upraise.forms.FormsTestSupport.saveDistribution;
import static com.lantetia.upraise.forms.FormsTestSupport.user;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.signIn;
import static com.lantetia.upraise.testsupport.TestHost.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.FormPermission;
import com.lantetia.upraise.vos.ResponseFilter;
import com.lantetia.upraise.vos.ResponseResult;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.After;
import org.junit.Test;

/**
 * The responses page of a distribution (status counts, filtered table, 360 grouping) and its
 * Excel export, behind the entries' licence check.
 */
public class ViewResponsesTest {

    @After
    public void signOut() {
        // Clears the sign-in so the next test starts with no user.
        TestHost.signOut();
    }

    /** The filter FilterAllDistributionUser builds from its request parameters. */
    private static ResponseFilter filter(Distribution distribution, String about, String[] statuses) {
        // The ids go in as strings, as they arrive from a request; about is a user id in string
        // form, or null for any user, and statuses are status ids such as "3" for completed, or
        // null for all.
        ResponseFilter filter = Util.buildFilter(null, null, "1", "20", String.valueOf(distribution.getForm().getId()),
                String.valueOf(distribution.getId()), about, null, null, statuses, null);
        // The filter is evaluated for admin, whoever is signed in.
        filter.setLoggedInUser("admin");
        return filter;
    }

    @Test
    public void trackTheResponsesOfADistribution() throws Exception {
        User admin = signIn("admin", true);
        Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        // Three pairs of about and reviewer: alice by bob, carol by bob and dave by carol, so
        // carol reviews only dave.
        Distribution distribution = saveDistribution(form, 1, "admin", new String[] {"alice", "bob"},
                new String[] {"carol", "bob"}, new String[] {"dave", "carol"});
        distribute(distribution);
        signIn("carol", false);
        DistributionUser carols = null;
        for (DistributionUser du : distributionUsers(distribution)) {
            // Keeps the last row reviewed by carol, here the single one about dave.
            carols = "carol".equals(du.getReviewer().getUsername()) ? du : carols;
        }
        execute(carols, "Submit", answers(1, "5"));

        // ViewResponses: the distribution with its count of responses per status
        signIn("admin", true);
        Distribution viewed = forms().findDistribution(distribution.getId());
        assertTrue(FormPermission.hasViewDistributionPermission(admin, viewed));
        // One of the three was submitted: 2 open and 1 complete.
        assertEquals(Integer.valueOf(2), viewed.getStatusCount().get(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN));
        assertEquals(Integer.valueOf(1),
                viewed.getStatusCount().get(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE));
        // statuses is the status map the table template gets for this form's template.
        Map<Integer, DistributionUserStatusEnum> statuses = Util.createFilterStatus(viewed.getForm().getFormTemplate(), viewed);

        // FilterAllDistributionUser: all rows, then only the completed ones, then only about alice
        ResponseResult all = forms().findFilterDistributionUsers(null, filter(viewed, null, null));
        assertEquals(Integer.valueOf(3), all.getTotalRows());
        // Filtering on status "3" keeps only dave's completed response.
        ResponseResult complete = forms().findFilterDistributionUsers(null, filter(viewed, null, new String[] {"3"}));
        assertEquals(Integer.valueOf(1), complete.getTotalRows());
        assertEquals("dave", ((DistributionUser) complete.getResults().get(0)).getUser().getUsername());
        ResponseResult aboutAlice = forms().findFilterDistributionUsers(null,
                filter(viewed, String.valueOf(user("alice").getId()), null));
        assertEquals(Integer.valueOf(1), aboutAlice.getTotalRows());

        // the entry hangs the Jira details of the people on the rows before it renders them
        java.util.Set<String> people = new java.util.HashSet<String>();
        // The set removes duplicates: the six user and reviewer slots hold four usernames, alice,
        // bob, carol and dave.
        for (Object row : all.getResults()) {
            people.add(((DistributionUser) row).getUser().getUsername());
            people.add(((DistributionUser) row).getReviewer().getUsername());
        }
        Map<String, com.lantetia.upraise.vos.UserDetails> details =
                FormsTestSupport.users().findJiraUsers("admin", people);
        // Each row gets the details for its usernames; a name missing from the map gives null.
        for (Object row : all.getResults()) {
            DistributionUser du = (DistributionUser) row;
            du.setUserDetails(details.get(du.getUser().getUsername()));
            du.setReviewerDetails(details.get(du.getReviewer().getUsername()));
        }
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("i18n", TestHost.component(I18nResolver.class));
        context.put("form", viewed.getForm());
        context.put("distribution", viewed);
        context.put("distributionId", viewed.getId());
        context.put("filturedResult", all);
        context.put("isSelfAppraisal", false);
        context.put("distributionUserStatusEnumMap", statuses);
        context.put("page", 1);
        context.put("totalPage", 1);
        // The table shows dave's display name from the details set above, and the completed label
        // is looked up through the same resolver that is in the context.
        String table = render("/templates/upraise/form/view_response_table_view.vm", context);
        assertTrue(table, table.contains("Dave Diaz"));
        assertTrue(table, table.contains(TestHost.component(I18nResolver.class)
                .getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatusLabel())));
        Map<String, Object> chart = new HashMap<String, Object>();
        chart.put("distribution", viewed);
        chart.put("chartStatusEnum", DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getEnumMap());
        chart.put("allDistributionUsersCount", 3);
        String chartHtml = render("/templates/upraise/form/view_responses_status_chart.vm", chart);
        // Whitespace is collapsed to single spaces so the check does not depend on the template's
        // line breaks; the row for status 1 shows the 2 open responses.
        assertTrue(chartHtml, chartHtml.replaceAll("\\s+", " ").contains(
                "<tr data-status=\"1\"><th>upraise.pr.status.notstarted</th><td>2</td></tr>"));
    }

    @Test
    public void threeSixtyResponsesAreGroupedByTheUserReviewed() throws Exception {
        signIn("admin", true);
        Form form = createForm(REVIEW_360, TO_ADMIN_360, "admin");
        // anonymity settings 1 (managers) and 2 (HR) on: they may see who answered, the user reviewed may not
        Distribution distribution = save360Distribution(form, (1 << 1) | (1 << 2), "alice", true, "bob", "carol", "dave");
        distribute(distribution);
        Distribution viewed = forms().findDistribution(distribution.getId());
        assertEquals(6, viewed.getAnonymity());
        // Four rows are open: alice about herself, and bob, carol and dave about alice.
        assertEquals(Integer.valueOf(4), viewed.getStatusCount().get(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN));

        ResponseResult result = forms().findFilterDistributionUsers360(null, filter(viewed, null, null));
        // The 360 query counts one row per user reviewed, so 1 row holds all 4 forms, split by
        // reviewer role in the wrapper.
        assertEquals(Integer.valueOf(1), result.getTotalRows());
        assertEquals(4, result.getTotalNoOfForms());
        DistributionUserWrapper wrapper = (DistributionUserWrapper) result.getResults().get(0);
        assertEquals("alice", wrapper.getUser().getUsername());
        assertEquals(4, wrapper.getDistributionUsers().size());
        assertEquals("alice", wrapper.getSelfDistributionUsers().get(0).getReviewer().getUsername());
        assertEquals("bob", wrapper.getManagersDistributionUsers().get(0).getReviewer().getUsername());
        assertEquals("carol", wrapper.getPeersDistributionUsers().get(0).getReviewer().getUsername());
        assertEquals("dave", wrapper.getDirectReportsDistributionUsers().get(0).getReviewer().getUsername());
        // the manager of the user reviewed counts as a manager in the distribution
        assertTrue(forms().isUserManagerInDistribution(viewed.getId(), user("bob").getId()));
        // Carol reviews as a peer and does not count as a manager.
        assertFalse(forms().isUserManagerInDistribution(viewed.getId(), user("carol").getId()));
        assertEquals(1, forms().findRespondentsOfForm360(viewed.getId(), user("alice").getId(), 1).size());

        // GetDistributionUsers of a 360 distribution pages by the user reviewed
        com.lantetia.upraise.vos.UpraiseSearchResults<DistributionUserWrapper> pairs =
                forms().findDistributionUsers360(viewed.getId(), new com.lantetia.upraise.vos.Filter(1, 25, null, null));
        // Paging by user reviewed gives one entry holding all four rows.
        assertEquals(1, pairs.getResults().size());
        assertEquals(4, pairs.getResults().get(0).getDistributionUsers().size());

        DistributionUser peer = wrapper.getPeersDistributionUsers().get(0);
        // Alice gets true here, while admin and bob get false.
        assertTrue(peer.isReviewerAnonymous(false, user("alice"), viewed, true));
        assertFalse(peer.isReviewerAnonymous(false, user("admin"), viewed, true));
        assertFalse(peer.isReviewerAnonymous(true, user("bob"), viewed, true));
        // who answered as what (settings 4 to 6) stays hidden from all
        assertTrue(peer.isReviewerTypeAnonymous(true, user("admin"), viewed, true));
    }

    @Test
    public void threeSixtyNavigationKeepsTheRowsOfEachUserReviewedTogether() throws Exception {
        User admin = signIn("admin", true);
        // bob's second reviewer comes last, as when added to the distribution later: bob's rows are apart by id
        Distribution distribution = forms().createDistribution(FormsTestSupport.newDistribution(
                createForm(REVIEW_360, TO_ADMIN_360, "admin"), 1, "admin", new String[] {"alice", "dave"},
                new String[] {"bob", "dave"}, new String[] {"carol", "dave"}, new String[] {"bob", "alice"}));
        Distribution viewed = forms().findDistribution(distribution.getId());
        List<String> order = forms().getNavigationUsers(filter(viewed, null, null), true, false, viewed, admin);
        List<String> runs = new ArrayList<String>();
        // A run starts each time the user reviewed changes: in creation order alice, bob, carol,
        // bob would make 4 runs, so 4 ids in 3 runs means both bob rows are adjacent.
        for (String id : order) {
            String about = FormsTestSupport.responses().searchDistributionUser(Long.valueOf(id)).getUser().getUsername();
            if (runs.isEmpty() || !runs.get(runs.size() - 1).equals(about)) {
                runs.add(about);
            }
        }
        assertEquals(order.toString(), 4, order.size());
        assertEquals(runs.toString(), 3, runs.size());
    }

    @Test
    public void exportMailsTheWorkbookOfTheResponses() throws Exception {
        User admin = signIn("admin", true);
        Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        // bob reviews alice and carol: alice's answers are all given, carol's lack the text answer
        Distribution distribution = saveDistribution(form, 1, "admin", new String[] {"alice", "bob"}, new String[] {"carol", "bob"});
        distribute(distribution);
        signIn("bob", false);
        Map<String, DistributionUser> byUser = new HashMap<String, DistributionUser>();
        for (DistributionUser du : distributionUsers(distribution)) {
            byUser.put(du.getUser().getUsername(), du);
        }
        execute(byUser.get("alice"), "Submit", answers(1, "4", 2, "Exported answer"));
        // The submit with only field 1 passes, so the text answer is not required.
        execute(byUser.get("carol"), "Submit", answers(1, "3"));
        signIn("admin", true);

        // ExportDistribution (behind its check): schedules the export job; the scheduler runs it
        distribution = forms().findDistribution(distribution.getId());
        assertTrue(FormPermission.hasViewDistributionResponsePermission(admin, distribution));
        distribution.setScheduled(null);
        UpraiseJobService jobs = TestHost.component(UpraiseJobService.class);
        // The job name carries the distribution id, the runner key picks the export runner and the
        // job carries the distribution to export.
        UpraiseJob job = jobs.create("exportDistributionJob:" + distribution.getId());
        job.setJobRunnerKey(UpraisePluginJobRunner.EXPORT_DISTRIBUTION_JOB);
        job.setDistribution(distribution);
        long since = System.currentTimeMillis();
        // The mail and the file are checked right after this call, so the job must have run by the
        // time it returns.
        TestHost.runScheduled(job);

        // The file name joins the form name and the distribution title.
        String fileName = form.getName() + "-" + distribution.getTitle() + ".xls";
        I18nResolver i18n = TestHost.component(I18nResolver.class);
        // the workbook goes to the one who asked for it (blind copy)
        List<String> mails = mails(since, "bcc: admin@example.com",
                "subject: " + i18n.getText("upraise.export.distribution.subject",
                        new Serializable[] {form.getName(), distribution.getTitle()}));
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).contains(fileName));

        // The workbook is read back from under the Jira home directory, where the job wrote it.
        File file = new File(TestHost.component(JiraHome.class).getHomePath(),
                "data/upraise/distributions/" + fileName);
        StringBuilder cells = new StringBuilder();
        // Try-with-resources closes both the stream and the workbook.
        try (InputStream in = new FileInputStream(file); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            // Every cell of the first sheet is followed by '|', so whole cells can be matched.
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    cells.append(cell.toString()).append('|');
                }
            }
        }
        // Split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences: "x|Exported answer|" splits into 2 parts, one occurrence; only
        // alice's row holds the answer.
        assertEquals(cells.toString(), 1, cells.toString().split("Exported answer", -1).length - 1);
        // Bob's display name must fill a whole cell; he reviewed both rows.
        assertTrue(cells.toString(), cells.toString().contains("|Bob Baker|"));
    }
}
