// Stand-in for the Jira host: parses, validates and runs JQL issue searches over the data file's issues (custom fields through their searchers and the issue index). Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Evaluates the where-clause trees {@link JqlParser} makes and those the plugin builds with the JQL builder: the fields
 * of {@link JqlParser#FIELDS} with =, !=, in, not in, is [not] EMPTY, joined by AND and OR. A value matches a field
 * by name, key or id, ignoring case. As in Jira, a search only finds issues the searcher may browse, != and not in
 * never match an empty field, and "resolution = Unresolved" finds unresolved issues. A clause on a custom field that
 * has a searcher (cf[id] or its name) goes to the searcher's clause handler, as in Jira: its validator checks it and
 * the query of its query factory is run on the {@link HostIssueIndex}.
 */
public class HostSearchService implements SearchService {

    private final JiraData data;
    private final HostPermissions permissions;
    private final HostJqlOperandResolver operandResolver;
    private final HostIssueIndex index;

    HostSearchService(JiraData data, HostPermissions permissions, HostJqlOperandResolver operandResolver,
            HostIssueIndex index) {
        this.data = data;
        this.permissions = permissions;
        this.operandResolver = operandResolver;
        this.index = index;
    }

    @Override
    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        final MessageSet errors = new MessageSetImpl();
        try {
            final Set<String> customFields = new TreeSet<>();
            for (HostCustomField field : data.allCustomFields()) {
                if (field.getSearcherKey() != null) {
                    for (String name : field.getClauseNames().getJqlFieldNames()) {
                        customFields.add(name.toLowerCase(Locale.ROOT));
                    }
                }
            }
            // Only the where clause is kept, because the query is built with a null order-by,
            // whereas Jira's parseQuery also keeps the query's ORDER BY.
            return new ParseResult(new QueryImpl(JqlParser.parse(query, customFields), null, query), errors);
        } catch (JqlParseException e) {
            errors.addErrorMessage("Error in the JQL Query: " + e.getMessage());
            return new ParseResult(null, errors);
        }
    }

    /** Errors for fields the host cannot search and for values that name nothing the searcher can see. */
    @Override
    public MessageSet validateQuery(ApplicationUser searcher, Query query) {
        final MessageSet errors = new MessageSetImpl();
        if (query != null) {
            validate(searcher, query.getWhereClause(), errors);
        }
        return errors;
    }

    @Override
    public SearchResults search(ApplicationUser searcher, Query query, PagerFilter<?> pager) throws SearchException {
        final List<Issue> found = find(searcher, query);
        final int start = pager == null ? 0 : Math.min(Math.max(pager.getStart(), 0), found.size());
        final int end = pager == null || pager.getMax() < 0 ? found.size() : Math.min(start + pager.getMax(), found.size());
        return new SearchResults(new ArrayList<>(found.subList(start, end)));
    }

    @Override
    public long searchCount(ApplicationUser searcher, Query query) throws SearchException {
        return find(searcher, query).size();
    }

    /** The issues the searcher may browse that the query matches, in the order of their ids. */
    private List<Issue> find(ApplicationUser searcher, Query query) throws SearchException {
        final Clause where = query == null ? null : query.getWhereClause();
        final List<Issue> found = new ArrayList<>();
        for (HostIssue issue : data.allIssues()) {
            // Results are filtered by the project browse permission alone, whereas Jira's search
            // also hides issues whose issue security level the searcher is not in.
            if (permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, searcher)
                    && (where == null || matches(searcher, where, issue))) {
                found.add(issue);
            }
        }
        return found;
    }

    private boolean matches(ApplicationUser searcher, Clause clause, HostIssue issue) throws SearchException {
        if (clause instanceof AndClause) {
            for (Clause sub : clause.getClauses()) {
                if (!matches(searcher, sub, issue)) {
                    return false;
                }
            }
            return true;
        }
        if (clause instanceof OrClause) {
            for (Clause sub : clause.getClauses()) {
                if (matches(searcher, sub, issue)) {
                    return true;
                }
            }
            return false;
        }
        if (clause instanceof TerminalClause) {
            return matches(searcher, (TerminalClause) clause, issue);
        }
        // Clause kinds other than AND, OR and terminal clauses, such as NOT, end in a
        // SearchException in this stub, whereas Jira evaluates them.
        throw new SearchException("The host stand-in cannot evaluate the clause " + clause);
    }

    private boolean matches(ApplicationUser searcher, TerminalClause clause, HostIssue issue) throws SearchException {
        final CustomFieldSearcherClauseHandler handler = clauseHandler(clause);
        if (handler != null) {
            try {
                return index.matches(issue.getId(), handler.getFactory().getQuery(searcher, clause));
            } catch (IOException e) {
                throw new SearchException("The issue index cannot be searched: " + e);
            }
        }
        final String field = field(clause);
        final List<QueryLiteral> literals = operandResolver.getValues(searcher, clause.getOperand(), clause);
        // Fields outside JqlParser.FIELDS fail the search here, and so do operands the resolver
        // gives null for, such as any function but currentUser(); Jira searches its other fields
        // and resolves its other JQL functions.
        if (field == null || literals == null) {
            throw new SearchException("The host stand-in cannot evaluate the clause " + clause);
        }
        final List<String> value = value(field, issue);
        final Operator operator = clause.getOperator();
        if (operator == Operator.IS) {
            return value == null;
        }
        if (operator == Operator.IS_NOT) {
            return value != null;
        }
        boolean any = false;
        for (QueryLiteral literal : literals) {
            any |= matches(field, value, literal);
        }
        if (operator == Operator.EQUALS || operator == Operator.IN) {
            return any;
        }
        if (operator == Operator.NOT_EQUALS || operator == Operator.NOT_IN) {
            return value != null && !any;
        }
        // Only =, !=, in, not in, is and is not are evaluated here. Operators such as ~, <, > or
        // was throw, while Jira supports them on fields that allow them.
        throw new SearchException("The host stand-in cannot evaluate the operator of " + clause);
    }

    /** Whether the literal names the field's value (given by its names, null when empty). */
    private static boolean matches(String field, List<String> value, QueryLiteral literal) {
        final String text = literal.asString();
        if (text == null || ("resolution".equals(field) && "unresolved".equalsIgnoreCase(text))) {
            return value == null;
        }
        if (value != null) {
            for (String name : value) {
                if (text.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The clause handler of the searchable custom field the clause names (cf[id] or its name), or null. */
    private CustomFieldSearcherClauseHandler clauseHandler(TerminalClause clause) {
        for (HostCustomField field : data.allCustomFields()) {
            for (String name : field.getClauseNames().getJqlFieldNames()) {
                if (field.getSearcherKey() != null && name.equalsIgnoreCase(clause.getName())) {
                    final CustomFieldSearcher searcher = field.getSearcher();
                    return searcher == null ? null : searcher.getCustomFieldSearcherClauseHandler();
                }
            }
        }
        return null;
    }

    /** The clause's field, one name for the field's aliases; null if the host cannot search it. */
    private static String field(TerminalClause clause) {
        final String name = clause.getName() == null ? "" : clause.getName().toLowerCase(Locale.ROOT);
        if (!JqlParser.FIELDS.contains(name)) {
            return null;
        }
        switch (name) {
            case "issuekey":
            case "id":
            case "issue":
                return "key";
            case "type":
                return "issuetype";
            default:
                return name;
        }
    }

    /** The names a value of the field on the issue goes by (key, name, id), or null when the field is empty. */
    private List<String> value(String field, HostIssue issue) {
        switch (field) {
            case "project":
                final HostProject project = data.getProject(issue.getProjectId());
                return Arrays.asList(project.getKey(), project.getName(), String.valueOf(project.getId()));
            case "key":
                return Arrays.asList(issue.getKey(), String.valueOf(issue.getId()));
            case "issuetype":
                return Arrays.asList(issue.getIssueType().getName(), issue.getIssueTypeId());
            case "status":
                return Arrays.asList(issue.getStatus().getName(), issue.getStatusId());
            case "statuscategory":
                final StatusCategory category = issue.getStatus().getStatusCategory();
                return Arrays.asList(category.getKey(), category.getTranslatedName(), String.valueOf(category.getId()));
            case "assignee":
                final HostUser assignee = data.userByKey(issue.getAssigneeId());
                return issue.getAssigneeId() == null ? null : assignee == null ? Collections.singletonList(issue.getAssigneeId())
                        : Arrays.asList(assignee.getKey(), assignee.getName());
            case "resolution":
                return issue.getResolutionId() == null ? null
                        : Arrays.asList(data.allResolutions().get(issue.getResolutionId()), issue.getResolutionId());
            case "epic link":
                final HostIssue epic = data.epicOf(issue.getId());
                return epic == null ? null : Arrays.asList(epic.getKey(), String.valueOf(epic.getId()));
            case "parent":
                final HostIssue parent = data.getIssue(issue.getParentId());
                return parent == null ? null : Arrays.asList(parent.getKey(), String.valueOf(parent.getId()));
            default:
                throw new IllegalStateException(field);
        }
    }

    private void validate(ApplicationUser searcher, Clause clause, MessageSet errors) {
        if (clause == null) {
            return;
        }
        if (!(clause instanceof TerminalClause)) {
            for (Clause sub : clause.getClauses()) {
                validate(searcher, sub, errors);
            }
            return;
        }
        final TerminalClause terminal = (TerminalClause) clause;
        final CustomFieldSearcherClauseHandler handler = clauseHandler(terminal);
        if (handler != null) {
            errors.addMessageSet(handler.getValidator().validate(searcher, terminal));
            return;
        }
        final String field = field(terminal);
        final List<QueryLiteral> literals = operandResolver.getValues(searcher, terminal.getOperand(), terminal);
        if (field == null || literals == null) {
            errors.addErrorMessage("The host stand-in cannot search with the clause " + clause + ".");
            return;
        }
        for (QueryLiteral literal : literals) {
            final String text = literal.asString();
            if (literal.isEmpty() || (literal.getLongValue() != null && "key".equals(field)) || known(searcher, field, text)) {
                continue;
            }
            if ("key".equals(field)) {
                errors.addErrorMessage("An issue with key '" + text + "' does not exist for field '" + terminal.getName() + "'.");
            } else {
                errors.addErrorMessage("The value '" + text + "' does not exist for the field '" + terminal.getName() + "'.");
            }
        }
    }

    /** Whether a value names something of the field: a project the searcher may browse, an issue, a user, a type... */
    private boolean known(ApplicationUser searcher, String field, String text) {
        if (text == null) {
            return false;
        }
        final List<List<String>> values = new ArrayList<>();
        switch (field) {
            case "project":
                for (HostProject project : data.allProjects()) {
                    if (permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, searcher)) {
                        values.add(Arrays.asList(project.getKey(), project.getName(), String.valueOf(project.getId())));
                    }
                }
                break;
            case "key":
            case "epic link":
            case "parent":
                return data.issueByKey(text) != null || (text.matches("\\d{1,18}") && data.getIssue(Long.valueOf(text)) != null);
            case "issuetype":
                for (HostIssueType type : data.allIssueTypes()) {
                    values.add(Arrays.asList(type.getName(), type.getId()));
                }
                break;
            case "status":
                for (HostStatus status : data.allStatuses()) {
                    values.add(Arrays.asList(status.getName(), status.getId()));
                }
                break;
            case "statuscategory":
                for (HostStatusCategory category : data.allStatusCategories()) {
                    values.add(Arrays.asList(category.getKey(), category.getTranslatedName(), String.valueOf(category.getId())));
                }
                break;
            case "assignee":
                return data.userByKey(text) != null || data.userByName(text) != null;
            case "resolution":
                values.add(Collections.singletonList("Unresolved"));
                for (Map.Entry<String, String> resolution : data.allResolutions().entrySet()) {
                    values.add(Arrays.asList(resolution.getValue(), resolution.getKey()));
                }
                break;
            default:
                return false;
        }
        for (List<String> names : values) {
            for (String name : names) {
                if (text.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
