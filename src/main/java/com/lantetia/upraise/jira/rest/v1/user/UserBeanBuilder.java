/*
 * Builds REST beans for users from Jira account details (UserDetails) and UpRaise User records.
 * buildShort and buildUserDetailsBeanShort do the same conversion, into UserBean and
 * UserDetailsBean respectively. build assembles a UserBaseBean with Jira info and an UpRaise
 * section holding designation, teams, manager, first role, direct reports, creator, modifier and
 * Jira date formats. Every related person is resolved the same way: look up the ApplicationUser by
 * key, fetch UserDetails through UserService with the stored username as fallback key, then call
 * buildShort.
 */
package com.lantetia.upraise.jira.rest.v1.user;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * User Builder
 *
 */
public class UserBeanBuilder {

    private final UserService userService;
    private final I18nResolver i18n;

    public UserBeanBuilder(final UserService userService, final I18nResolver i18n) {
        this.userService = userService;
        this.i18n = i18n;
    }

    /**
     * jiraUserDetails must be non-null. Each avatar URL string is parsed into a URI; a string that
     * fails to parse is printed and skipped, so three URLs with one bad one give a map of two, and
     * null or empty avatars leave the map null.
     */
    public UserBean buildShort(final String userKey, final User user, final UserDetails jiraUserDetails) {
        final Map<String, String> avatars = jiraUserDetails.getAvatarUrls();
        Map<String, URI> avatarUris = null;
        if (avatars != null && avatars.size() > 0) {
            avatarUris = new HashMap<>();

            for (String key : avatars.keySet()) {
                try {
                    URI uri = new URI(avatars.get(key));
                    avatarUris.put(key, uri);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        // A null time zone id stays null; otherwise the id is converted through
        // TimeZone.getTimeZone.
        final TimeZone tz = jiraUserDetails.getTimeZone() != null ? TimeZone.getTimeZone(jiraUserDetails.getTimeZone()) : null;

        // The active flag is left null for the key "System", so that pseudo-user carries no active
        // state; every other user gets the value from its Jira details.
        return new UserBean(
                null,
                null,
                userKey,
                jiraUserDetails.getName(),
                jiraUserDetails.getDisplayName(),
                "System".equals(userKey) ? null : jiraUserDetails.isActive(),
                jiraUserDetails.getEmailAddress(),
                avatarUris,
                tz,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Same conversion as buildShort but returns a UserDetailsBean, which build uses for the
     * jiraInfo section.
     */
    public UserDetailsBean buildUserDetailsBeanShort(final String userKey, final User user, final UserDetails jiraUserDetails) {
        final Map<String, String> avatars = jiraUserDetails.getAvatarUrls();
        Map<String, URI> avatarUris = null;
        if (avatars != null && avatars.size() > 0) {
            avatarUris = new HashMap<>();

            for (String key : avatars.keySet()) {
                try {
                    URI uri = new URI(avatars.get(key));
                    avatarUris.put(key, uri);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        TimeZone tz = jiraUserDetails.getTimeZone() != null ? TimeZone.getTimeZone(jiraUserDetails.getTimeZone()) : null;

        return new UserDetailsBean(
                null,
                null,
                userKey,
                jiraUserDetails.getName(),
                jiraUserDetails.getDisplayName(),
                "System".equals(userKey) ? null : jiraUserDetails.isActive(),
                jiraUserDetails.getEmailAddress(),
                avatarUris,
                tz,
                null,
                null,
                null,
                null,
                null);
    }

    public UserBaseBean build(User user) {

        final UserBaseBean userBean = new UserBaseBean();

        // The record's username is used as the Jira key; when no account matches, the stored
        // username stands in both as the lookup key and as the bean's key.
        final ApplicationUser appUser = StaticAccessor.getUserManagerService().getUserByKey(user.getUsername());
        final UserDetails userDetails = userService.findJiraUser(appUser, appUser!=null?appUser.getKey():user.getUsername());

        final UserDetailsBean jiraInfo = buildUserDetailsBeanShort(appUser!=null?appUser.getUsername():user.getUsername(), null, userDetails);

        userBean.setJiraInfo(jiraInfo);

        // The UpRaise section is built separately from the Jira one: its key is the stored
        // username and its name is the UpRaise full name.
        final UserDetailsBean upraiseInfo = new UserDetailsBean();
        upraiseInfo.setId(user.getId());
        upraiseInfo.setName(user.getFullName());
        upraiseInfo.setJiraUserName(user.getJiraUsername());
        upraiseInfo.setKey(user.getUsername());

        if (user.getDesignation() != null) {
            IdNameBean designation = new IdNameBean(user.getDesignation().getId(), user.getDesignation().getName());
            upraiseInfo.setDesignation(designation);
        }

        // Teams use the short id, name and description form, and the teams field stays unset when
        // the user has none.
        List<TeamBean> teams = new ArrayList<>();
        if (user.getTeams() != null) {
            for (Team t : user.getTeams()) {
                TeamBean team = buildShort(t);
                teams.add(team);
            }
        }
        if (teams.size() > 0) {
            upraiseInfo.setTeams(teams);
        }

        // The manager is resolved like the Jira info above, keyed by the Jira username when the
        // account exists.
        if (user.getManager() != null) {
            final ApplicationUser managerUser = StaticAccessor.getUserManagerService().getUserByKey(user.getManager().getUsername());
            final UserDetails managerDetails = userService.findJiraUser(managerUser, managerUser!=null?managerUser.getKey():user.getManager().getUsername());
            final UserBean managerInfo = buildShort(managerUser!=null?managerUser.getUsername():user.getManager().getUsername(), null, managerDetails);
            upraiseInfo.setManager(managerInfo);
        }

        if (user.getRoles() != null && user.getRoles().size() > 0) {
            // Only the first role is used. Its label comes from the i18n key
            // "upraise.settings.role." plus the role name, and its id passes through intValue
            // before being wrapped as a Long.
            IdNameBean role = new IdNameBean(Long.valueOf(user.getRoles().get(0).getRole().getId().intValue()), i18n.getText("upraise.settings.role." + user.getRoles().get(0).getRole().getName()));
            upraiseInfo.setUpraiseRole(role);
        }

        // Direct reports come from findAllReporters, and each one is resolved to Jira details and
        // built in short form with its own record passed along.
        List<User> reporters = userService.findAllReporters(user);

        if (reporters != null && reporters.size() > 0) {
            List<UserBean> dirReports = new ArrayList<>();
            for (User u : reporters) {
                UserBean dirUser = new UserBean();
                final ApplicationUser dirAppUser = StaticAccessor.getUserManagerService().getUserByKey(u.getUsername());
                final UserDetails dirAppUserDetails = userService.findJiraUser(dirAppUser, dirAppUser!=null?dirAppUser.getKey():u.getUsername());
                dirUser = buildShort(u.getUsername(), u, dirAppUserDetails);
                dirReports.add(dirUser);
            }
            upraiseInfo.setDirectReports(dirReports);
        }


        upraiseInfo.setActive(user.isActive());
        upraiseInfo.setExternalId(user.getExternalId());

        // The creator and last modifier are resolved with the same lookup and fallback as the
        // manager, from the usernames stored on the record.
        upraiseInfo.setCreated(user.getCreated());
        final ApplicationUser createdUser = StaticAccessor.getUserManagerService().getUserByKey(user.getCreator());
        final UserDetails creatorDetails = userService.findJiraUser(createdUser, createdUser!=null?createdUser.getKey():user.getCreator());
        final UserBean creatorInfo = buildShort(createdUser!=null?createdUser.getUsername():user.getCreator(), null ,creatorDetails);
        upraiseInfo.setCreator(creatorInfo);

        final ApplicationUser modifiedUser = StaticAccessor.getUserManagerService().getUserByKey(user.getModifiedBy());
        final UserDetails modifiedDetails = userService.findJiraUser(modifiedUser, modifiedUser!=null?modifiedUser.getKey():user.getModifiedBy());
        final UserBean modifiedInfo = buildShort(modifiedUser!=null?modifiedUser.getUsername():user.getModifiedBy(), null ,modifiedDetails);
        upraiseInfo.setModifiedBy(modifiedInfo);

        upraiseInfo.setModified(user.getModified());
        // Date formats are read from Jira application properties so clients can format created and
        // modified dates the way Jira is configured.
        final String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        final String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        upraiseInfo.setDateTimeFormat(dateTimeFormat);
        upraiseInfo.setDateFormat(dateFormat);

        userBean.setUpRaiseInfo(upraiseInfo);


        return userBean;
    }

    /**
     * Same short team form as TeamBeanBuilder.buildShort, used for the user's team list.
     */
    public TeamBean buildShort(Team team) {
        return new TeamBean(team.getId(), team.getName(), team.getDescription(), null,null,null);
    }
}
