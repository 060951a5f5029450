// Stand-in for the Jira host: serves the plugin's HTTP entry points (REST, servlets, webwork actions, issue and dashboard pages) with Jetty.
package host.http;

import host.Host;
import host.HostSettings;
import host.PluginDescriptor;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty on 127.0.0.1:&lt;http.port&gt; with the context path of base.url (default /jira):
 * <ul>
 * <li>{@code /rest/<path>/<version>/*}: each {@code <rest>} module of the descriptor ({@link RestServlet});</li>
 * <li>{@code /plugins/servlet/<url-pattern>}: each {@code <servlet>}, created by the host's container;</li>
 * <li>{@code /secure/.../<Alias>!<command>.jspa}: the {@code <webwork1>} actions ({@link WebworkServlet});</li>
 * <li>{@code /browse/<ISSUE-KEY>}: a plain issue page with the plugin's custom field and issue panel
 * ({@link IssuePageServlet});</li>
 * <li>{@code /} and {@code /secure/Dashboard.jspa}: the web-items the signed-in user may see ({@link DashboardServlet}).</li>
 * </ul>
 * {@link SignInFilter} signs the user in (HTTP Basic) before every request. Host starts and stops this class.
 */
public final class HttpHost {

    private static final Logger LOG = LoggerFactory.getLogger(HttpHost.class);

    private final Host host;
    private Server server;

    public HttpHost(final Host host) {
        this.host = host;
    }

    public void start() throws Exception {
        final int port = HostSettings.getInt("http.port", 2990);
        final String contextPath = URI.create(HostSettings.baseUrl()).getPath();
        final PluginDescriptor descriptor = host.getDescriptor();
        final WebFragments fragments = new WebFragments(host);

        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(contextPath == null || contextPath.isEmpty() ? "/" : contextPath);
        context.addFilter(new FilterHolder(new SignInFilter(host)), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (PluginDescriptor.Rest rest : descriptor.getRests()) {
            final String path = "/rest" + rest.path + "/" + rest.version;
            context.addServlet(new ServletHolder("rest:" + rest.key, new RestServlet(host, rest)), path + "/*");
            LOG.info("REST module {} at {}", rest.key, path);
        }
        for (PluginDescriptor.Servlet servlet : descriptor.getServlets()) {
            final HttpServlet instance;
            try {
                instance = (HttpServlet) host.create(Class.forName(servlet.className));
            } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
                LOG.error("Servlet {} is left out: {}", servlet.key, e.toString());
                continue;
            }
            final ServletHolder holder = new ServletHolder("servlet:" + servlet.key, instance);
            for (String pattern : servlet.urlPatterns) {
                context.addServlet(holder, "/plugins/servlet" + pattern);
                LOG.info("Servlet {} at /plugins/servlet{}", servlet.key, pattern);
            }
        }
        context.addServlet(new ServletHolder("webwork", new WebworkServlet(host)), "/secure/*");
        context.addServlet(new ServletHolder("browse", new IssuePageServlet(host, fragments)), "/browse/*");
        final ServletHolder dashboard = new ServletHolder("dashboard", new DashboardServlet(host, fragments));
        context.addServlet(dashboard, "/secure/Dashboard.jspa");
        context.addServlet(dashboard, "");

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            server = null;
            throw e;
        }
        LOG.info("HTTP served at http://127.0.0.1:{}{}", port, context.getContextPath());
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
            LOG.info("HTTP stopped");
        }
    }
}
