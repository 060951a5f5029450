/*
 * Serves two JSON endpoints: one runs a user-supplied JQL query for issues, and the other lists
 * the project keys the caller may browse under a chosen restriction setting. doGetIssues sends the
 * JQL through validateJql. That method reads the setting's default flag and project list, and
 * prunes the list to projects the user can browse. It then walks the query's clause tree,
 * recording project, id or key clauses that name restricted projects, and appends a project in or
 * not in clause. The narrowed query is counted, paged and turned into id, key, summary and icon
 * entries. Both endpoints write their JSON straight to the response and return null.
 */
package com.lantetia.upraise.jira.webwork.common;

import com.lantetia.upraise.jira.webwork.AjaxWebAction;
import com.lantetia.upraise.models.user.ProjectRestrictionConfig;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.utils.Util;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File                :   URJQLSearchAction.java<br>
 * Description    :   UpRaise jql search action
 */
public class URJQLSearchAction extends AjaxWebAction {
    /*Version*/
    private static final long serialVersionUID = 1794906733749973337L;
    /*Log Manager*/
    private static final Logger log = LoggerFactory.getLogger(URJQLSearchAction.class);

    /*Manager*/
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final SearchService searchService;
    private final ContinuousFeedbackConfigService configService;
    private final SettingsService settingsService;
    /*Message Manager*/
    private final I18nResolver i18n;

    /**
     * pro operators
     */
    private static final String[] proOp = {"!=", "=", "is not", "is", "not in", "in"};
    /**
     * operators, longer ones first so that a shorter prefix doesn't match them
     */
    private static final String[] idKeyOp = {"<=", "<", ">=", ">", "!=", "=", "not in", "in"};

    /**
     * Constructor
     */
    public URJQLSearchAction(final ProjectManager projectManager, final PermissionManager permissionManager, final SearchService searchService
            , final ContinuousFeedbackConfigService configService, final SettingsService settingsService, final I18nResolver i18n) {
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.searchService = searchService;
        this.configService = configService;
        this.settingsService = settingsService;
        this.i18n = i18n;
    }

    /**
     * Validation failures, a missing issue accessor and thrown exceptions set hasError and
     * errorMessages and give status 400. A failed reflective invoke is only logged.
     */
    public String doGetIssues() throws Exception {
        getHttpResponse().setContentType("application/json");
        ApplicationUser loggedInUser = getLoggedInUser();
        String jqlStr = getHttpRequest().getParameter("jql");
        String setting = getHttpRequest().getParameter("setting");//default_cf_enabled,default_okr_enabled,default_issue_panel_enabled

        // NumberUtils.toInt returns the given default for a missing or unparsable value, so
        // maxResults falls back to 10 and startAt (below) to 0.
        int maxResults = NumberUtils.toInt(getHttpRequest().getParameter("maxResults"), 10);

        int startAt = NumberUtils.toInt(getHttpRequest().getParameter("startAt"));

        JSONObject result = new JSONObject();
        try
        {
            // The returned ParseResult carries either the query narrowed to permitted projects or
            // the error messages that validateJql added to it.
            SearchService.ParseResult parseResult = validateJql(loggedInUser, jqlStr, setting);

            if (parseResult.isValid()) {
                // When the count is zero nothing is added, so the response is an empty JSON object
                // with the default status.
                long total = searchService.searchCount(loggedInUser, parseResult.getQuery());
                if (total > 0) {
                    result.put("total", total);
                    result.put("startAt", startAt);
                    result.put("maxResults", maxResults);

                    // PagerFilter takes the start index and the page size. For example, startAt 20
                    // and maxResults 10 return hits 21 to 30.
                    PagerFilter<Object> filter = new PagerFilter<>(startAt, maxResults);
                    SearchResults results = searchService.search(loggedInUser, parseResult.getQuery(), filter);

                    //Looks up "getIssues" reflectively, falling back to "getResults"
                    Method getIssues = null;
                    // The accessor for the issue list is looked up by name, trying getIssues first
                    // and then getResults. Whichever one the SearchResults class provides at
                    // runtime is used.
                    try {
                        getIssues = SearchResults.class.getMethod("getIssues");
                    } catch (NoSuchMethodException | SecurityException e) {
                        log.error("Error while getting getIssues of SearchResults", e.getMessage());
                    }
                    if (getIssues == null) {
                        try {
                            getIssues = SearchResults.class.getMethod("getResults");
                        } catch (NoSuchMethodException | SecurityException e) {
                            log.error("Error while getting getResults of SearchResults", e.getMessage());
                        }
                    }
                    
                    JSONArray array = new JSONArray();
                    // If invoking the accessor throws, the error is only logged. The response
                    // keeps total, startAt and maxResults but has no issues array.
                    if (getIssues != null) {
                        try {
                            @SuppressWarnings("unchecked")
                            List<Issue> issues = (List<Issue>) getIssues.invoke(results);
                            for(Issue issue : issues) {
                                JSONObject obj = new JSONObject();
                                obj.put("id", issue.getId());
                                obj.put("key", issue.getKey());
                                obj.put("summary", issue.getSummary());
                                // A null issue type gives an empty iconUrl, so one issue without a
                                // type does not fail the whole list.
                                obj.put("iconUrl", issue.getIssueType() != null ? issue.getIssueType().getIconUrl() : "");
                                array.put(obj);
                            }
                            result.put("issues", array);
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            log.error("Error while invoking getIssues/getResults on SearchResults", e);
                        }
                    } else {
                        // Reached only when SearchResults has neither accessor name.
                        JSONArray errorMessages = new JSONArray();
                        errorMessages.put(i18n.getText("upraise.get.issues.results.search.results.error.message"));
                        result.put("errorMessages", errorMessages);
                        result.put("hasError", true);
                        getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    }
                }
            } else {
                result.put("hasError", true);
                result.put("errorMessages", parseResult.getErrors().getErrorMessages());
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (Exception e) {
            // Any exception from parsing, searching or building JSON lands here. The response also
            // carries the stack trace text from Util.getStackTraceString.
            result.put("hasError", true); 
            log.error("Error while gettting issues using jql", e);
            JSONArray errorMessages = new JSONArray();
            errorMessages.put(i18n.getText("upraise.some.error.occurred.while.getting.issues"));
            result.put("errorMessages", errorMessages);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }

        // Written after every branch, including the case with zero results.
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Parses the JQL, runs Jira's own validation, then applies the setting's project restriction.
     * Errors are added to the same ParseResult. When the query is allowed and matches issues, a
     * new ParseResult wraps the narrowed query. A query with zero matches is returned unchanged.
     */
    private SearchService.ParseResult validateJql(final ApplicationUser loggedInUser, final String jqlStr, final String setting) 
        throws SearchException, JqlParseException {
        SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jqlStr);

        if (parseResult.isValid()) {
            MessageSet messages = searchService.validateQuery(loggedInUser, parseResult.getQuery());
            if (!messages.hasAnyErrors()) {
                // Boolean.valueOf is true only for the text true in any case, so a null or any
                // other stored value reads as false.
                boolean defaultAccess = Boolean.valueOf(settingsService.get(setting));
                List<ProjectRestrictionConfig> all = getAllProjects(setting);
                // getAccessibleProjects removes entries from the list it receives. Afterward all
                // and projects are the same list, holding only projects the user can browse, so
                // the clause checks below see only those.
                List<ProjectRestrictionConfig> projects = getAccessibleProjects(all, loggedInUser);

                // When projects are off by default and no listed project is browsable, nothing
                // could be searched, so the request is refused. An unrecognised setting gives an
                // empty list, and lands here unless its stored value reads as true.
                if (!defaultAccess && projects.size() == 0) {
                    parseResult.getErrors().addErrorMessage(i18n.getText("upraise.no.enabled.projects.access.error"));
                } else {
                    // A zero count skips both the clause check and the narrowing, leaving the
                    // parsed query as it is.
                    long total = searchService.searchCount(loggedInUser, parseResult.getQuery());
                    if (total > 0) {
                        // Collects the project keys or names, named in project, id or key clauses,
                        // that the setting excludes.
                        Set<String> restrictedProjects = validateJql(parseResult.getQuery(), defaultAccess, all);
                        if (restrictedProjects.isEmpty()) {
                            JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder(parseResult.getQuery());
                            // With defaultAccess true the listed projects are the exceptions, so
                            // they are excluded with not in. With false the listed projects are
                            // the enabled ones, so results are limited with in. For example, list
                            // [ABC, DEF] with false appends AND project in (ABC, DEF). An empty
                            // list with a true default adds nothing.
                            if (projects != null && projects.size() > 0) {
                                String[] arr = new String[projects.size()];
                                int i = 0;
                                for (ProjectRestrictionConfig pro : projects) {
                                    arr[i++] = pro.getKey();
                                }
                                if (defaultAccess) {
                                    builder = builder.and().project().notIn(arr);
                                } else {
                                    builder = builder.and().project().in(arr);
                                }
                            }

                            final Clause where = builder.buildClause();
                            // Rebuilds the query with the narrowed where clause, keeping the
                            // original order-by clause and query string.
                            final Query modified = new QueryImpl(where, parseResult.getQuery().getOrderByClause(), parseResult.getQuery().getQueryString());

                            parseResult = new SearchService.ParseResult(modified, parseResult.getErrors());
                        } else {
                            // Joins the restricted names with commas for the error message.
                            // HashSet gives them no fixed order.
                            StringBuilder str = new StringBuilder();
                            int i = 0;
                            for (String s : restrictedProjects) {
                                str.append(s);
                                if (i < restrictedProjects.size() - 1) {
                                    str.append(", ");
                                }
                                i++;
                            }
                            parseResult.getErrors().addErrorMessage(i18n.getText("upraise.project.restricted.in.upraise.error", new Serializable[] {str.toString()}));
                        }
                    }
                }
            } else {
                parseResult.getErrors().addMessageSet(messages);
            }
        }

        return parseResult;
    }

    /**
     * Validates jql
     * @param query
     * @param defaultAccess
     * @param all
     */
    private Set<String> validateJql(final Query query, final boolean defaultAccess, List<ProjectRestrictionConfig> all) {
        // Starts from the where clause, which may be null and is then skipped by the recursive
        // method.
        Set<String> restrictedProjects = new HashSet<String>(); 
        
        validateJql(query.getWhereClause(), restrictedProjects, defaultAccess, all);
        
        return restrictedProjects;
    }

    /**
     * Validates jql clauses
     * @param clause
     * @param restrictedProjects
     * @param defaultAccess
     * @param all
     */
    private void validateJql(final Clause clause, final Set<String> restrictedProjects, final boolean defaultAccess
            , final List<ProjectRestrictionConfig> all) {
        
        if (clause == null)
            return;
        
        final List<Clause> sub = clause.getClauses();
        
        // Only leaf clauses are inspected, and only those named project, id or key. Compound
        // clauses are descended into, so nested terms are checked too.
        if (sub == null || sub.size() == 0) {
            if ("project".equalsIgnoreCase(clause.getName())) {
                processProjectClause(clause, all, restrictedProjects, defaultAccess);
            } else if ("id".equalsIgnoreCase(clause.getName()) || "key".equalsIgnoreCase(clause.getName())) {
                processIdOrKeyClause(clause, all, restrictedProjects, defaultAccess);
            }
        } else {
            for (Clause cl : sub) {
                validateJql(cl, restrictedProjects, defaultAccess, all);
            }
        }
    }

    /**
     * Process project clause
     * @param clause
     * @param projects
     * @param restrictedProjects
     * @param defaultAccess
     */
    private void processProjectClause(Clause clause, List<ProjectRestrictionConfig> projects, Set<String> restrictedProjects, boolean defaultAccess) {
        // Recovers the operator and operand from the clause's text, since only its string form is
        // read here. For example, {project in (ABC, "DEF")} becomes project in (ABC, "DEF").
        boolean process = false;
        String operand = null;
        String operator = null;
        String subClause = getClauseString(clause);

        // The prefix is anchored and case-insensitive, so a split happens only when the text
        // starts with the field name followed by the operator.
        String prefix = "(?i)^" + Pattern.quote(clause.getName()) + "\\s*";

        for (String op : proOp) {
            String[] operands;
            
            // Multi-word operators allow any whitespace between their words. The array order
            // matters: is not is tried before is, otherwise project is not EMPTY would split on is
            // and give the operand not EMPTY.
            if ("is not".equals(op)) {
                operands = subClause.split(prefix + "(is\\s+not)", 2);
            } else if ("not in".equals(op)) {
                operands = subClause.split(prefix + "(not\\s+in)", 2);
            } else {
                operands = subClause.split(prefix + Pattern.quote(op), 2);
            }
            
            if (operands.length > 1) {
                process = true;
                operator = op;
                operand = operands[1];
                break;
            }
        }

        // The outer parentheses are removed, so (ABC, "DEF") becomes ABC, "DEF". Negated and
        // positive operators are handled alike: every project named is checked, whether the clause
        // includes or excludes it.
        if (process) {
            operand = trimString(operand, "(", ")");
            switch (operator) {
                case "!="://not
                case "="://is
                case "is not"://not
                case "is"://is
                    // isException strips quotes itself. The name stored for the message has only
                    // double quotes removed.
                    if (isException(operand, projects, defaultAccess)) {
                        restrictedProjects.add(trimString(operand, "\"", "\""));
                    }
                    break;
                case "not in"://not
                case "in"://is
                    // The operand is split on commas. Each part keeps its surrounding spaces,
                    // which trimString removes inside isException.
                    String[] proKeys = operand.split(",");
                    for (String key : proKeys) {
                        if (isException(key, projects, defaultAccess)) {
                            restrictedProjects.add(trimString(key, "\"", "\""));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * process id/key clause
     * @param clause
     * @param projects
     * @param restrictedProjects
     * @param defaultAccess
     */
    private void processIdOrKeyClause(Clause clause, List<ProjectRestrictionConfig> projects, Set<String> restrictedProjects, boolean defaultAccess) {
        boolean process = false;
        String operand = null;
        String operator = null;
        String subClause = getClauseString(clause);

        // Uses the same string splitting as project clauses, over the id and key operators.
        String prefix = "(?i)^" + Pattern.quote(clause.getName()) + "\\s*";

        // Because <= is tried before <, id <= 10005 splits on <= with operand 10005, not on < with
        // operand = 10005.
        for (String op : idKeyOp) {
            String[] operands;
            
            if ("not in".equals(op)) {
                operands = subClause.split(prefix + "(not\\s+in)", 2);
            } else {
                operands = subClause.split(prefix + Pattern.quote(op), 2);
            }
            
            if (operands.length > 1) {
                process = true;
                operator = op;
                operand = operands[1];
                break;
            }
        }

        if (process) {
            operand = trimString(operand, "(", ")");
            switch (operator) {
                case "!=":
                case "=":
                case "<=":
                case "<":
                case ">=":
                case ">":
                    // Only values in issue-key form yield a project: ABC-123 splits into ABC and
                    // 123, and ABC is checked. A plain numeric id such as 10005 has no hyphen and
                    // is ignored.
                    String[] arr = operand.split("-");
                    if (arr.length > 1) {
                        if (isException(arr[0], projects, defaultAccess)) {
                            restrictedProjects.add(trimString(arr[0], "\"", "\""));
                        }
                    }
                    break;
                case "not in":
                case "in":
                    // Each listed value is split the same way. For example, (ABC-1, DEF-2, 10005)
                    // checks ABC and DEF and skips 10005.
                    String[] keys = operand.split(",");
                    for (String key : keys) {
                        String[] arr1 = key.split("-");
                        if (arr1.length > 1) {
                            if (isException(arr1[0], projects, defaultAccess)) {
                                restrictedProjects.add(trimString(arr1[0], "\"", "\""));
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Checks that if particular project is exception in this kind of restriction
     * @param projectKey
     * @param projects
     * @param defaultAccess
     * @return
     */
    private boolean isException(String projectKey, List<ProjectRestrictionConfig> projects, boolean defaultAccess) {
        // Strips a leading and trailing double or single quote and surrounding spaces, then
        // compares the value, ignoring case, with each config's key and name. It returns
        // defaultAccess on a match and the opposite otherwise. With default true and exceptions
        // [ABC], ABC is restricted and XYZ is not. With default false and enabled [ABC], XYZ is
        // restricted and ABC is not.
        projectKey = trimString(projectKey, "\"", "\"");
        projectKey = trimString(projectKey, "'", "'");
        for (ProjectRestrictionConfig prc : projects) {
            if (prc.getKey().equalsIgnoreCase(projectKey) || prc.getName().equalsIgnoreCase(projectKey)) {
                return defaultAccess;
            }
        }
        return !defaultAccess;
    }

    /**
     * Returns clause string, removed curly brackets
     * @param clause
     * @return
     */
    private String getClauseString(final Clause clause) {
        // Strips one leading { and one trailing } if present, so {project = ABC} gives project =
        // ABC.
        return trimString(clause.toString(), "{", "}");
    }

    /**
     * removes possible strings in front and back
     * @param str
     * @param start
     * @param end
     * @return
     */
    private String trimString(String str, String start, String end) {
        // Each end marker is removed at most once and only if present, with whitespace trimmed
        // around it. For example, ( A , B ) gives A , B, and "ABC gives ABC.
        str = StringUtils.removeStart(str.trim(), start);
        return StringUtils.removeEnd(str, end).trim();
    }

    /**
     * Filters and returns list of projects that accessible as per logged in users permissions
     * @param all
     * @param loggedInUser
     * @return
     */
    private List<ProjectRestrictionConfig> getAccessibleProjects(final List<ProjectRestrictionConfig> all, ApplicationUser loggedInUser) {
        // Filters the passed list in place through its iterator and returns that same list, so
        // callers see the removals through their own reference. Each key is resolved to a project,
        // which is kept only if the user has Browse Projects permission on it.
        Iterator<ProjectRestrictionConfig> it = all.iterator();
        ProjectRestrictionConfig pro;
        Project p;
        while (it.hasNext()) {
            pro = it.next();            
            p = projectManager.getProjectObjByKey(pro.getKey());
            if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, p, loggedInUser)) {
                it.remove();
            }
        }
        return all;
    }

    /**
     * Gets all projects that included in different restriction settings
     * @param setting
     * @return
     */
    private List<ProjectRestrictionConfig> getAllProjects(String setting) {
        // Maps each of the three known default settings to the config key that holds its project
        // list. Any other setting, including null, returns an empty list without calling the
        // service.
        List<ProjectRestrictionConfig> all = new ArrayList<>();
        String key = null;
        
        if ("default_okr_enabled".equals(setting)) {
            key = "okr_enabled_exceptions";
        } else if ("default_cf_enabled".equals(setting)) {
            key = "cf_enabled_exceptions";
        } else if ("default_issue_panel_enabled".equals(setting)) {
            key = "issue_panel_enabled_exceptions";
        }

        if (StringUtils.isNotBlank(key)) {
            all = configService.getAllProjects(key);
        }

        return all;
    }

    /**
     * Gets accessible projects as per the restriction settings
     * @return
     * @throws Exception
     */
    public String doGetAccessibleProjectsCsv() throws Exception {
        // Responds with the browsable project keys for the setting, joined by commas under csv,
        // for example {"csv":"ABC,DEF"}. The value is an empty string when there are none.
        getHttpResponse().setContentType("application/json");
        String setting = getHttpRequest().getParameter("setting");
        ApplicationUser loggedInUser = getLoggedInUser();
        List<ProjectRestrictionConfig> all = getAllProjects(setting);
        List<ProjectRestrictionConfig> projects = getAccessibleProjects(all, loggedInUser);
        StringBuilder csv = new StringBuilder();
        int i = 0;
        for (ProjectRestrictionConfig pro : projects) {
            csv.append(pro.getKey());
            if (i < projects.size() - 1) {
                csv.append(",");
            }
            i++;
        }
        JSONObject result = new JSONObject();
        result.put("csv", csv.toString());

        getHttpResponse().getWriter().print(result.toString());
        return null;
    }
}
