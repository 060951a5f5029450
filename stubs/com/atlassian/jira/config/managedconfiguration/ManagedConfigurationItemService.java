// Stand-in for the Jira host: the service that tells which configuration items are managed (locked) by an app. Only the members the plugin calls.
package com.atlassian.jira.config.managedconfiguration;

public interface ManagedConfigurationItemService {
}
