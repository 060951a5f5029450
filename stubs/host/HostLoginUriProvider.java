// Stand-in for the Jira host: the sign-in page address (the host's login.jsp, returning to the given URI).
package host;

import com.atlassian.sal.api.auth.LoginUriProvider;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public final class HostLoginUriProvider implements LoginUriProvider {

    private final String baseUrl;

    public HostLoginUriProvider(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public URI getLoginUri(final URI returnUri) {
        try {
            return URI.create(baseUrl + "/login.jsp?os_destination=" + URLEncoder.encode(returnUri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
