// Stand-in for the Jira host: runs the plugin's webwork1 actions (/secure/.../<Alias>!<command>.jspa) and renders the view of their result.
package host.http;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import host.Host;
import host.HostSettings;
import host.HostXsrfTokenGenerator;
import host.PluginDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;
import webwork.util.BeanUtil;

/**
 * The action is found by the last path segment (the alias, before "!"); the path before it is free. As Jira does:
 * actions with roles-required need a signed-in user ("admin": a Jira administrator); the action is created by the
 * host's container; webwork's ActionContext holds the request, response and parameters; the request parameters are
 * set on the action through webwork's own BeanUtil (public setters by name, converted to the setter's type; unknown
 * names ignored); the command is set and the action's own {@code execute()} runs it. A command method marked
 * {@link RequiresXsrfCheck} needs, on POST, the session's token in {@code atl_token} (or the header
 * {@code X-Atlassian-Token: no-check}, which Jira accepts from scripts): the plugin's forms carry the token.
 * The result's view (the descriptor's {@code <view>}) is rendered with {@code action}, {@code req}, {@code i18n} and
 * {@code baseurl}; nothing is rendered for a null or "none" result, or when the action wrote the response itself.
 */
final class WebworkServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(WebworkServlet.class);

    private final transient Host host;
    private final transient Map<String, PluginDescriptor.Action> actions = new HashMap<>();
    private final transient JiraAuthenticationContext authenticationContext;
    private final transient UserManager userManager;
    private final transient HostXsrfTokenGenerator xsrf;
    private final transient TemplateRenderer renderer;
    private final transient I18nResolver i18n;

    WebworkServlet(final Host host) {
        this.host = host;
        for (PluginDescriptor.Action action : host.getDescriptor().getActions()) {
            actions.put(action.alias, action);
        }
        this.authenticationContext = host.getComponent(JiraAuthenticationContext.class);
        this.userManager = host.getComponent(UserManager.class);
        this.xsrf = host.getComponent(HostXsrfTokenGenerator.class);
        this.renderer = host.getComponent(TemplateRenderer.class);
        this.i18n = host.getComponent(I18nResolver.class);
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String path = request.getPathInfo();
        if (path == null || !path.endsWith(".jspa")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        final String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".jspa".length());
        final int bang = name.indexOf('!');
        final String alias = bang < 0 ? name : name.substring(0, bang);
        final String command = bang < 0 ? null : name.substring(bang + 1);
        final PluginDescriptor.Action declared = actions.get(alias);
        if (declared == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + alias);
            return;
        }

        final ApplicationUser user = authenticationContext.getLoggedInUser();
        if (!declared.rolesRequired.isEmpty() && user == null) {
            SignInFilter.challenge(response);
            return;
        }
        if ("admin".equals(declared.rolesRequired) && !userManager.isAdmin(user.getKey())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Jira administrators only");
            return;
        }

        final Object action;
        final Method commandMethod;
        try {
            action = host.create(Class.forName(declared.className));
            commandMethod = commandMethod(action.getClass(), command);
        } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
            LOG.error("Action " + alias + " cannot be created", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Action " + alias + " cannot be created: " + e);
            return;
        }
        if (commandMethod == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No command '" + command + "' in action " + alias);
            return;
        }
        if ("POST".equals(request.getMethod()) && commandMethod.isAnnotationPresent(RequiresXsrfCheck.class)
                && !"no-check".equals(request.getHeader("X-Atlassian-Token"))
                && !xsrf.validateToken(request, request.getParameter("atl_token"))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "XSRF security token missing or invalid");
            return;
        }

        final RecordingResponse recording = new RecordingResponse(response);
        ServletActionContext.setContext(request, recording, getServletContext(), alias);
        try {
            BeanUtil.setProperties(ActionContext.getParameters(), action);
            if (command != null && action instanceof CommandDriven) {
                ((CommandDriven) action).setCommand(command);
            }
            final String result = ((Action) action).execute();
            LOG.debug("{}!{} -> {}", alias, command, result);
            if (result == null || Action.NONE.equals(result) || recording.written || response.isCommitted()) {
                return;
            }
            final String view = declared.views.get(result);
            if (view == null) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "No view for result [" + result + "] of action " + alias);
                return;
            }
            final Map<String, Object> context = new HashMap<>();
            context.put("action", action);
            context.put("req", request);
            context.put("i18n", i18n);
            context.put("baseurl", HostSettings.baseUrl());
            response.setContentType("text/html;charset=UTF-8");
            renderer.render(view, context, response.getWriter());
        } catch (Exception e) {
            LOG.error("Action " + alias + "!" + command + " failed", e);
            if (!response.isCommitted()) {
                response.reset();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            }
        } finally {
            ActionContext.setContext(new ActionContext());
        }
    }

    /** do&lt;Command&gt; (public), or doExecute (any visibility) when the URL names no command; null if none. */
    private static Method commandMethod(final Class<?> type, final String command) {
        if (command != null) {
            if (command.isEmpty()) {
                return null;
            }
            try {
                return type.getMethod("do" + Character.toUpperCase(command.charAt(0)) + command.substring(1));
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("doExecute");
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Notes whether the action wrote to the response itself (writer, stream, redirect or error). */
    private static final class RecordingResponse extends HttpServletResponseWrapper {
        private boolean written;

        RecordingResponse(final HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            written = true;
            return super.getWriter();
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            written = true;
            return super.getOutputStream();
        }

        @Override
        public void sendRedirect(final String location) throws IOException {
            written = true;
            super.sendRedirect(location);
        }

        @Override
        public void sendError(final int status, final String message) throws IOException {
            written = true;
            super.sendError(status, message);
        }

        @Override
        public void sendError(final int status) throws IOException {
            written = true;
            super.sendError(status);
        }
    }
}
