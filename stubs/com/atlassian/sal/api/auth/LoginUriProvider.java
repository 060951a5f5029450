// Stand-in for the Jira host: the sign-in page that returns to a given URI. Only the members the plugin calls.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {

    URI getLoginUri(URI returnUri);
}
