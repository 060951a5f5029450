// Stand-in for the Jira host: Jira's translated texts for the current user. Only the members the plugin calls.
package com.atlassian.jira.util;

public interface I18nHelper {

    String getText(String key);

    String getText(String key, Object... parameters);
}
