// Stand-in for the Jira host: users' avatar URLs, under the host's base URL. Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.util.Locale;

/**
 * Every user has the default avatar; its URL names the user as owner. A null user gets the default avatar's URL.
 */
public class HostAvatarService implements AvatarService {

    private static final long DEFAULT_AVATAR_ID = 10122L;

    private final String baseUrl;

    HostAvatarService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The URL's path from the host's root, with the base URL's context path (e.g. /jira/secure/useravatar?...). */
    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        return URI.create(URI.create(baseUrl).getRawPath() + path(avatarUser, size));
    }

    @Override
    public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        return URI.create(baseUrl + path(avatarUser, size));
    }

    private static String path(ApplicationUser avatarUser, Avatar.Size size) {
        final Avatar.Size actual = size == null ? Avatar.Size.MEDIUM : size;
        final StringBuilder path = new StringBuilder("/secure/useravatar?size=").append(actual.name().toLowerCase(Locale.ROOT));
        if (avatarUser != null) {
            path.append("&ownerId=").append(java.net.URLEncoder.encode(avatarUser.getKey(), java.nio.charset.StandardCharsets.UTF_8));
        }
        return path.append("&avatarId=").append(DEFAULT_AVATAR_ID).toString();
    }
}
