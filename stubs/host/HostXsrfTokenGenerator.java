// Stand-in for the Jira host: the XSRF token of a session (a random token kept in the HTTP session).
package host;

import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class HostXsrfTokenGenerator implements XsrfTokenGenerator {

    /** The session attribute holding the token. */
    public static final String SESSION_ATTRIBUTE = "atlassian.xsrf.token";

    @Override
    public String generateToken(final HttpServletRequest request) {
        final HttpSession session = request.getSession(true);
        synchronized (session) {
            Object token = session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null) {
                token = UUID.randomUUID().toString();
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return (String) token;
        }
    }

    /** Whether the token is the one of the request's session (for the host's HTTP side). */
    public boolean validateToken(final HttpServletRequest request, final String token) {
        final HttpSession session = request.getSession(false);
        return session != null && token != null && token.equals(session.getAttribute(SESSION_ATTRIBUTE));
    }
}
