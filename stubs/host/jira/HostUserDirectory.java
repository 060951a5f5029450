// Stand-in for the Jira host: Jira's users and groups (UserManager, UserUtil, GroupManager); changes publish the crowd events. Only the members the plugin calls.
package host.jira;

import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.user.UserDeletedEvent;
import com.atlassian.crowd.event.user.UserUpdatedEvent;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The public methods beyond the interfaces change users and groups the way Jira's administration does, for tests and
 * the host; each publishes the event Jira's user directory publishes for it.
 */
public class HostUserDirectory implements UserManager, UserUtil, GroupManager {

    private final JiraData data;
    private final EventPublisher events;

    HostUserDirectory(JiraData data, EventPublisher events) {
        this.data = data;
        this.events = events;
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return data.userByKey(userKey);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return data.userByName(userName);
    }

    @Override
    public Collection<ApplicationUser> getAllApplicationUsers() {
        return new ArrayList<ApplicationUser>(data.allUsers());
    }

    /** The group names of the user with this name (or key); empty for an unknown user. */
    @Override
    public Collection<String> getGroupNamesForUser(String userName) {
        HostUser user = data.userByName(userName);
        if (user == null) {
            user = data.userByKey(userName);
        }
        return user == null ? Collections.<String>emptyList() : data.groupsOf(user);
    }

    @Override
    public boolean groupExists(String groupName) {
        return data.groupName(groupName) != null;
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        final String group = data.groupName(groupName);
        return user != null && group != null && data.membersOf(group).contains(data.userByKey(user.getKey()));
    }

    /** All members of the group, inactive ones too; empty for an unknown group. */
    @Override
    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        return new ArrayList<ApplicationUser>(data.membersOf(groupName));
    }

    @Override
    public Page<ApplicationUser> getUsersInGroup(String groupName, Boolean includeInactive, PageRequest pageRequest) {
        final List<ApplicationUser> members = new ArrayList<>();
        for (HostUser user : data.membersOf(groupName)) {
            if (user.isActive() || Boolean.TRUE.equals(includeInactive)) {
                members.add(user);
            }
        }
        final int start = (int) Math.min(pageRequest.getStart(), members.size());
        final int end = (int) Math.min((long) start + pageRequest.getLimit(), members.size());
        final List<ApplicationUser> values = Collections.unmodifiableList(new ArrayList<>(members.subList(start, end)));
        final boolean last = end >= members.size();
        return new Page<ApplicationUser>() {
            @Override
            public List<ApplicationUser> getValues() {
                return values;
            }

            @Override
            public int getSize() {
                return values.size();
            }

            @Override
            public boolean isLast() {
                return last;
            }
        };
    }

    /**
     * Adds the user to the group and publishes {@link GroupMembershipCreatedEvent}; nothing happens if the user is a
     * member already.
     */
    public void addUserToGroup(ApplicationUser user, String groupName) {
        final HostUser member = existing(user);
        final String group = existingGroup(groupName);
        if (data.addMember(group, member)) {
            events.publish(new GroupMembershipCreatedEvent(member.getName(), group, MembershipType.GROUP_USER));
        }
    }

    /**
     * Removes the user from the group and publishes {@link GroupMembershipDeletedEvent}; nothing happens if the user
     * is not a member.
     */
    public void removeUserFromGroup(ApplicationUser user, String groupName) {
        final HostUser member = existing(user);
        final String group = existingGroup(groupName);
        if (data.removeMember(group, member)) {
            events.publish(new GroupMembershipDeletedEvent(member.getName(), group, MembershipType.GROUP_USER));
        }
    }

    /**
     * Replaces the user with the same key by the given details (name, display name, e-mail, active; the time zone
     * stays) and publishes {@link UserUpdatedEvent}.
     */
    public void updateUser(ApplicationUser user) {
        final HostUser old = existing(user);
        final HostUser updated = new HostUser(old.getId(), old.getKey(), user.getName(), user.getDisplayName(),
                user.getEmailAddress(), user.isActive(), old.getTimeZoneId());
        data.putUser(updated);
        events.publish(new UserUpdatedEvent(updated));
    }

    /**
     * Adds an active user whose key is the name, in no group, with the host's default time zone (Jira's user
     * administration publishes an event the plugin does not take).
     */
    public ApplicationUser createUser(String name, String displayName, String emailAddress) {
        final HostUser user = new HostUser(data.nextUserId(), name, name, displayName, emailAddress, true, null);
        data.addUser(user);
        return user;
    }

    /** Adds an empty group (nothing happens if it exists). */
    public void createGroup(String groupName) {
        data.addGroup(groupName);
    }

    /** Removes the user and their group memberships and publishes {@link UserDeletedEvent}. */
    public void deleteUser(ApplicationUser user) {
        final HostUser old = existing(user);
        data.removeUser(old);
        events.publish(new UserDeletedEvent(old.getName()));
    }

    /** Removes the group and its memberships and publishes {@link GroupDeletedEvent}. */
    public void deleteGroup(String groupName) {
        final String group = existingGroup(groupName);
        data.removeGroup(group);
        events.publish(new GroupDeletedEvent(group));
    }

    private HostUser existing(ApplicationUser user) {
        final HostUser found = user == null ? null : data.userByKey(user.getKey());
        if (found == null) {
            throw new IllegalArgumentException("No such user: " + user);
        }
        return found;
    }

    private String existingGroup(String groupName) {
        final String group = data.groupName(groupName);
        if (group == null) {
            throw new IllegalArgumentException("No such group: " + groupName);
        }
        return group;
    }
}
