// Stand-in for the Jira host: the URLs of users' avatars. Only the members the plugin calls.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public interface AvatarService {

    /** The avatar URL of avatarUser, as seen by remoteUser, relative to the host's base. */
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);

    /** The same as {@link #getAvatarURL}, absolute. */
    URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);
}
