// Stand-in for the Jira host: a plain issue page (/browse/<KEY>) with the plugin's custom field values and its issue-view web panels.
package host.http;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import host.Host;
import host.HostSettings;
import host.PluginDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang.StringEscapeUtils.escapeHtml;

/**
 * The issue's key, summary and status; then, for each custom field of the host's data whose type is the plugin's
 * customfield-type, the type's "view" template with its velocity parameters and the value from the issue; then each
 * web-panel at atl.jira.view.issue.right.context whose conditions pass, its "view" template rendered with its
 * context provider's map. Needs the Browse Projects permission, as in Jira.
 */
final class IssuePageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(IssuePageServlet.class);
    private static final String PANEL_LOCATION = "atl.jira.view.issue.right.context";

    private final transient Host host;
    private final transient WebFragments fragments;

    IssuePageServlet(final Host host, final WebFragments fragments) {
        this.host = host;
        this.fragments = fragments;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String key = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        final Issue issue = host.getComponent(IssueManager.class).getIssueObject(key);
        if (issue == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No issue " + key);
            return;
        }
        final ApplicationUser user = host.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        if (!host.getComponent(PermissionManager.class).hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            if (user == null) {
                SignInFilter.challenge(response);
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "You may not browse " + key);
            }
            return;
        }
        final Map<String, Object> base = new HashMap<>();
        base.put("issue", issue);
        base.put("project", issue.getProjectObject());
        base.put("req", request);
        base.put("baseurl", HostSettings.baseUrl());
        base.put("i18n", host.getComponent(I18nResolver.class));
        final TemplateRenderer renderer = host.getComponent(TemplateRenderer.class);

        response.setContentType("text/html;charset=UTF-8");
        final PrintWriter out = response.getWriter();
        out.println("<html><head><title>[" + escapeHtml(issue.getKey()) + "] " + escapeHtml(issue.getSummary())
                + "</title></head><body>");
        out.println("<h1>" + escapeHtml(issue.getKey()) + ": " + escapeHtml(issue.getSummary()) + "</h1>");
        out.println("<p>Status: " + escapeHtml(issue.getStatus() == null ? "" : issue.getStatus().getName()) + "</p>");

        for (PluginDescriptor.Module type : host.getDescriptor().getModules("customfield-type")) {
            final String typeKey = host.getDescriptor().getKey() + ":" + type.key;
            final String view = WebFragments.resource(type, "velocity", "view");
            for (CustomField field : host.getComponent(CustomFieldManager.class).getCustomFieldObjects(issue)) {
                if (view == null || !typeKey.equals(field.getCustomFieldType().getKey())) {
                    continue;
                }
                try {
                    // A fresh custom field type is created for every matching field on every
                    // request, whereas Jira creates a customfield-type module's class once and
                    // reuses it, so state kept in the instance does not carry over here.
                    final AbstractMultiCFType<?> cfType = (AbstractMultiCFType<?>) host.create(
                            Class.forName(type.className));
                    final Map<String, Object> context = new HashMap<>(base);
                    // The field layout item is passed as null, whereas Jira passes the field's
                    // layout item for the issue, so a type that reads it sees null only in this
                    // stub.
                    context.putAll(cfType.getVelocityParameters(issue, field, null));
                    context.put("customField", field);
                    context.put("value", cfType.getValueFromIssue(field, issue));
                    out.print("<div class=\"field\"><b>" + escapeHtml(field.getName()) + ":</b> ");
                    renderer.render(view, context, out);
                    out.println("</div>");
                } catch (Exception | LinkageError e) {
                    LOG.error("Custom field " + field.getId() + " of type " + typeKey + " fails", e);
                    out.println("<div class=\"field\">" + escapeHtml(field.getName()) + ": (fails: "
                            + escapeHtml(e.toString()) + ")</div>");
                }
            }
        }

        final Map<String, Object> params = new HashMap<>();
        params.put("issue", issue);
        params.put("project", issue.getProjectObject());
        final JiraHelper helper = new JiraHelper(request, params);
        for (PluginDescriptor.Module panel : fragments.visible("web-panel", PANEL_LOCATION, user, helper)) {
            final String view = WebFragments.resource(panel, "velocity", "view");
            out.println("<div class=\"web-panel\" id=\"" + escapeHtml(panel.key) + "\">");
            try {
                final Map<String, Object> context = new HashMap<>(base);
                context.putAll(fragments.contextOf(panel, user, helper));
                if (view != null) {
                    renderer.render(view, context, out);
                }
            } catch (Exception | LinkageError e) {
                LOG.error("Web panel " + panel.key + " fails", e);
                out.println("(fails: " + escapeHtml(e.toString()) + ")");
            }
            out.println("</div>");
        }
        out.println("</body></html>");
    }
}
