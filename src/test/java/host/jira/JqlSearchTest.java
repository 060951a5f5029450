package host.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host's JQL evaluation over the data file's issues (stubs/host/jira-data.json).
 */
public class JqlSearchTest {

    private static SearchService search;
    private static HostUserDirectory users;

    @BeforeClass
    public static void loadData() {
        final EventPublisher noEvents = new EventPublisher() {
            public void register(Object listener) {
            }

            public void unregister(Object listener) {
            }

            public void publish(Object event) {
            }
        };
        for (Object service : JiraHost.createServices(null, noEvents)) {
            if (service instanceof SearchService) {
                search = (SearchService) service;
            } else if (service instanceof HostUserDirectory) {
                users = (HostUserDirectory) service;
            }
        }
    }

    @Test
    public void andOrAndParentheses() throws Exception {
        assertEquals(Arrays.asList("DEMO-2", "DEMO-3", "DEMO-7", "DEMO-8"),
                keys("admin", "project = DEMO AND (issuetype = Story OR type = bug)"));
        assertEquals(Arrays.asList("DEMO-1", "DEMO-2", "DEMO-3", "DEMO-7", "OPS-1"),
                keys("admin", "issuetype = Epic or \"Epic Link\" = DEMO-1 OR parent = DEMO-99"));
    }

    @Test
    public void keyInRespectsBrowsePermission() throws Exception {
        assertEquals(Arrays.asList("DEMO-1", "OPS-2"), keys("admin", "key in (DEMO-1, \"ops-2\")"));
        assertEquals(Arrays.asList("DEMO-1"), keys("alice", "key in (DEMO-1, \"ops-2\")"));
    }

    @Test
    public void statusCategoryAndAssignee() throws Exception {
        assertEquals(Arrays.asList("DEMO-2", "DEMO-4", "OPS-2"), keys("admin", "statusCategory = Done"));
        assertEquals(Arrays.asList("OPS-1", "OPS-3"), keys("admin", "project = OPS and statusCategory != done"));
        assertEquals(Arrays.asList("DEMO-3", "DEMO-4", "DEMO-5"), keys("bob", "assignee = currentUser()"));
        assertEquals(Arrays.asList("DEMO-6"), keys("admin", "assignee is EMPTY"));
        assertEquals(Arrays.asList("DEMO-1", "DEMO-2", "DEMO-3", "DEMO-4", "DEMO-5"), keys("admin", "project = DEMO AND assignee != carol"));
        // the plugin narrows a parsed query to projects with the JQL builder
        final Query all = search.parseQuery(user("admin"), "statusCategory in (new, indeterminate)").getQuery();
        final Query narrowed = new QueryImpl(JqlQueryBuilder.newClauseBuilder(all).and().project().notIn("DEMO").buildClause(), null, null);
        assertEquals(Arrays.asList("OPS-1", "OPS-3"), keys(user("admin"), narrowed));
    }

    @Test
    public void clauseTheHostCannotEvaluateIsAParseError() {
        for (String jql : Arrays.asList("summary ~ portal", "foo = bar", "project = DEMO ORDER BY key", "NOT project = DEMO",
                "created > -1d", "assignee = membersOf(x)", "project in DEMO")) {
            final SearchService.ParseResult result = search.parseQuery(user("admin"), jql);
            assertFalse(jql, result.isValid());
            assertEquals(jql, 1, result.getErrors().getErrorMessages().size());
        }
        assertEquals(1, search.validateQuery(user("admin"),
                search.parseQuery(user("admin"), "project = NOPE").getQuery()).getErrorMessages().size());
    }

    private static ApplicationUser user(String name) {
        return users.getUserByName(name);
    }

    private static List<String> keys(String user, String jql) throws Exception {
        final SearchService.ParseResult result = search.parseQuery(user(user), jql);
        assertEquals(jql, "[]", result.getErrors().getErrorMessages().toString());
        return keys(user(user), result.getQuery());
    }

    private static List<String> keys(ApplicationUser user, Query query) throws Exception {
        final List<String> keys = new ArrayList<>();
        for (Issue issue : search.search(user, query, new PagerFilter<Object>(0, 50)).getResults()) {
            keys.add(issue.getKey());
        }
        assertEquals(keys.size(), search.searchCount(user, query));
        return keys;
    }
}
