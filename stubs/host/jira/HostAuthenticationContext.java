// Stand-in for the Jira host: the signed-in user of the current thread (set by the HTTP sign-in or a test). Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public class HostAuthenticationContext implements JiraAuthenticationContext {

    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    HostAuthenticationContext() {
    }

    /** Signs the user in on the current thread; null signs out. */
    public void setLoggedInUser(ApplicationUser user) {
        if (user == null) {
            loggedInUser.remove();
        } else {
            loggedInUser.set(user);
        }
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public ApplicationUser getUser() {
        return loggedInUser.get();
    }

    /** The host's I18nHelper component. */
    @Override
    public I18nHelper getI18nHelper() {
        return ComponentAccessor.getComponent(I18nHelper.class);
    }
}
