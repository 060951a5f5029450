// Stand-in for the Jira host: the dashboard page (/ and /secure/Dashboard.jspa), listing the plugin's web-items the signed-in user may see.
package host.http;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;

import host.Host;
import host.PluginDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.apache.commons.lang.StringEscapeUtils.escapeHtml;

/**
 * A plain page: who is signed in, then one link per web-item whose conditions pass, with its section. Items of
 * Jira's administration menus (sections admin_...) are listed for Jira administrators only, as only they reach
 * those menus in Jira.
 */
final class DashboardServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final transient WebFragments fragments;
    private final transient UserManager userManager;

    DashboardServlet(final Host host, final WebFragments fragments) {
        this.fragments = fragments;
        this.userManager = host.getComponent(UserManager.class);
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        final JiraHelper helper = new JiraHelper(request, Collections.<String, Object>emptyMap());
        final boolean admin = user != null && userManager.isAdmin(user.getKey());
        response.setContentType("text/html;charset=UTF-8");
        final PrintWriter out = response.getWriter();
        out.println("<html><head><title>Dashboard</title></head><body>");
        out.println("<h1>Dashboard</h1>");
        out.println("<p>" + (user == null ? "Not signed in" : "Signed in as " + escapeHtml(user.getDisplayName()))
                + "</p>");
        out.println("<ul>");
        for (PluginDescriptor.Module item : fragments.visible("web-item", null, user, helper)) {
            final String section = item.attributes.get("section");
            if (!admin && section != null && section.startsWith("admin_")) {
                continue;
            }
            final String link = item.texts.get("link");
            final String label = item.texts.containsKey("label") ? item.texts.get("label") : item.key;
            out.println("  <li><a href=\"" + escapeHtml(request.getContextPath() + (link == null ? "" : link)) + "\">"
                    + escapeHtml(label) + "</a> (" + escapeHtml(section) + ")</li>");
        }
        out.println("</ul>");
        out.println("</body></html>");
    }
}
