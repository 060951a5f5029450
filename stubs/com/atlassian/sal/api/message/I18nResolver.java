// Stand-in for the Jira host: SAL's translated texts. Only the members the plugin calls.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {

    String getText(String key);

    String getText(String key, Serializable... arguments);
}
