// Stand-in for the Jira host: the sign-in of an HTTP request (HTTP Basic with a user of the host's data). A sign-in stand-in, not a security feature.
package host.http;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import host.Host;
import host.jira.HostAuthenticationContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs before everything. {@code Authorization: Basic} with the name of an active user of the host's data and, as the
 * password, the same name (e.g. {@code curl -u admin:admin}) signs that user in for the request: the thread's
 * JiraAuthenticationContext user is set (and cleared afterwards) and {@code request.getRemoteUser()} answers the user
 * name, so SAL's UserManager finds the user too. Other credentials answer 401; no credentials = anonymous.
 * Request parameters are read as UTF-8 when the request names no charset, as in Jira.
 */
final class SignInFilter implements Filter {

    private final UserManager userManager;
    private final HostAuthenticationContext authenticationContext;

    SignInFilter(final Host host) {
        this.userManager = host.getComponent(UserManager.class);
        this.authenticationContext = host.getComponent(HostAuthenticationContext.class);
    }

    @Override
    public void init(final FilterConfig config) {
    }

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        final String header = request.getHeader("Authorization");
        ApplicationUser user = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            user = user(header.substring(6).trim());
            if (user == null) {
                challenge((HttpServletResponse) resp);
                return;
            }
        }
        authenticationContext.setLoggedInUser(user);
        try {
            chain.doFilter(user == null ? request : new SignedInRequest(request, user.getName()), resp);
        } finally {
            authenticationContext.setLoggedInUser(null);
        }
    }

    /** The active user named by "name:password" (Base64) whose password is the name; else null. */
    private ApplicationUser user(final String credentials) {
        final String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        final int colon = decoded.indexOf(':');
        final String name = colon < 0 ? decoded : decoded.substring(0, colon);
        final String password = colon < 0 ? "" : decoded.substring(colon + 1);
        final ApplicationUser user = userManager.getUserByName(name);
        return user != null && user.isActive() && name.equals(password) ? user : null;
    }

    /** 401 asking for HTTP Basic credentials. */
    static void challenge(final HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Override
    public void destroy() {
    }

    /** The request as the signed-in user's: remote user and principal. */
    private static final class SignedInRequest extends HttpServletRequestWrapper {
        private final String userName;

        SignedInRequest(final HttpServletRequest request, final String userName) {
            super(request);
            this.userName = userName;
        }

        @Override
        public String getRemoteUser() {
            return userName;
        }

        @Override
        public Principal getUserPrincipal() {
            return () -> userName;
        }
    }
}
