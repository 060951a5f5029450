// Stand-in for the Jira host: SAL's user manager; the signed-in user and the admin checks (group jira-administrators). Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.servlet.http.HttpServletRequest;

public class HostSalUserManager implements UserManager {

    private final JiraData data;
    private final HostAuthenticationContext authenticationContext;

    HostSalUserManager(JiraData data, HostAuthenticationContext authenticationContext) {
        this.data = data;
        this.authenticationContext = authenticationContext;
    }

    /** The user signed in on this thread, else the request's remote user, else null. */
    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        if (user == null && request != null) {
            user = data.userByName(request.getRemoteUser());
        }
        if (user == null) {
            return null;
        }
        final String userKey = user.getKey();
        return new UserProfile() {
            @Override
            public String getUserKey() {
                return userKey;
            }

            @Override
            public String toString() {
                return userKey;
            }
        };
    }

    @Override
    public boolean isAdmin(String userKey) {
        return isJiraAdministrator(userKey);
    }

    @Override
    public boolean isSystemAdmin(String userKey) {
        return isJiraAdministrator(userKey);
    }

    private boolean isJiraAdministrator(String userKey) {
        final HostUser user = data.userByKey(userKey);
        return user != null && user.isActive() && data.groupsOf(user).contains(JiraData.ADMIN_GROUP);
    }
}
