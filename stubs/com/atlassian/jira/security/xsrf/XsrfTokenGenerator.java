// Stand-in for the Jira host: gives the XSRF token of a request's session. Only the members the plugin calls.
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {

    String generateToken(HttpServletRequest request);
}
