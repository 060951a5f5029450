// Stand-in for the Jira host: a Jira user (also its user-directory view), as loaded from the data file. Only the members the plugin calls.
package host.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Objects;

/**
 * Immutable; a change to a user replaces the object (see {@link HostUserDirectory#updateUser}). Users are equal when
 * their keys are.
 */
public final class HostUser implements ApplicationUser, User {

    private final Long id;
    private final String key;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;
    private final String timeZoneId;

    /**
     * @param timeZoneId the user's own time zone, or null for the host's default
     */
    public HostUser(Long id, String key, String name, String displayName, String emailAddress, boolean active,
                    String timeZoneId) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
        this.timeZoneId = timeZoneId;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /** The user's own time zone id, or null. */
    public String getTimeZoneId() {
        return timeZoneId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostUser && Objects.equals(key, ((HostUser) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return name + "(" + key + ")";
    }
}
