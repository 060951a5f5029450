/*
 * Mirrors directory group changes into the app's own users and teams. The bean registers itself
 * with the event publisher once Spring has built it, and unregisters when the bean is disposed. In
 * between, each annotated method reacts to one group event. Only user-in-group memberships are
 * handled: adding a user unknown to the app may create that user, while adding or removing a known
 * user refreshes their group access and team group membership through the two services. Deleting a
 * group drops its sync settings.
 */
package com.lantetia.upraise.events;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
* Listener that handles group membership events
 */
public class GroupMembershipsEventListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(GroupMembershipsEventListener.class);

    private final EventPublisher eventPublisher;
    private final UserService userService;
    private final TeamService teamService;
    private final UserManager userManager;

    public GroupMembershipsEventListener(EventPublisher eventPublisher, UserService userService, TeamService teamService, UserManager userManager) {
        this.eventPublisher = eventPublisher;
        this.userService = userService;
        this.teamService = teamService;
        this.userManager = userManager;
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering on disposal stops the publisher from calling into a bean that is being
        // torn down.
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration happens only after construction, so every handler sees its services already
        // set.
        eventPublisher.register(this);
    }

    @EventListener
    public void groupMembershipCreatedEventListener(GroupMembershipCreatedEvent event) {
        // Events that nest one group inside another carry a different membership type and are
        // ignored here.
        if (MembershipType.GROUP_USER.equals(event.getMembershipType())) {
            // The lookup uses the event's entity name, which for a user membership is the
            // username; a null result means the app has no record of this user yet.
            User user = userService.findByJIRAUsername(null,event.getEntityName());
            if (user == null) {
                ApplicationUser ju = userManager.getUserByName(event.getEntityName());
                // A new app user is created only if Jira still knows the username and the group is
                // marked as synced; otherwise the event is dropped with nothing logged.
                if (ju != null && teamService.isGroupSynced(event.getGroupName())) {
                    ApplicationUser loggedInAppUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
                    User u = new User(ju.getKey());
                    u.setFullName(ju.getDisplayName());
                    u.setJiraUsername(ju.getUsername());
                    // Without a logged-in user, as during a directory sync, creator and modifier
                    // fall back to the literal System.
                    u.setCreator(loggedInAppUser != null ? loggedInAppUser.getKey() : "System");
                    u.setModifiedBy(loggedInAppUser != null ? loggedInAppUser.getKey() : "System");
                    try {
                        userService.createUser(u, true);
                    } catch (Exception e) {
                        log.error("Exception in creating user from groupMembershipCreatedEventListener", e);
                    }

                }
            } else {
                userService.checkAndUpdateGroupAccess(event.getEntityName());
                teamService.addUserToGroup(event.getEntityName(), event.getGroupName());
            }
        }
    }

    @EventListener
    public void groupMembershipDeletedEventListener(GroupMembershipDeletedEvent event) {
        // As on creation, only user-in-group removals reach the services, so nested group removals
        // leave team data untouched.
        if (MembershipType.GROUP_USER.equals(event.getMembershipType())) {
            userService.checkAndUpdateGroupAccess(event.getEntityName());
            teamService.removeUserFromGroup(event.getEntityName(), event.getGroupName());
        }
    }

    @EventListener
    public void groupDeletedEventListener(GroupDeletedEvent event) {
        teamService.deleteGroupSync(event.getGroupName());
    }
}
