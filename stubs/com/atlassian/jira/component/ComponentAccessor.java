// Stand-in for the Jira host: static access to the host's components. Only the members the plugin calls.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.plugin.PluginAccessor;

import java.util.function.Function;

/**
 * Looks components up in the registry the host program installs with {@link #setRegistry}; before that, and for a
 * type the registry does not know, every lookup gives null.
 */
public class ComponentAccessor {

    private static volatile Function<Class<?>, Object> registry;

    /** Installs the lookup from a component type to the host's instance of it (null removes it). */
    public static void setRegistry(Function<Class<?>, Object> registry) {
        ComponentAccessor.registry = registry;
    }

    public static <T> T getComponent(Class<T> componentClass) {
        Function<Class<?>, Object> current = registry;
        if (current == null) {
            return null;
        }
        return componentClass.cast(current.apply(componentClass));
    }

    public static <T> T getComponentOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static AvatarService getAvatarService() {
        return getComponent(AvatarService.class);
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return getComponent(GlobalPermissionManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static MailQueue getMailQueue() {
        return getComponent(MailQueue.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static UserUtil getUserUtil() {
        return getComponent(UserUtil.class);
    }
}
