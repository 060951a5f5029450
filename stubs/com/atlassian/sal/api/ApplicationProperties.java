// Stand-in for the Jira host: SAL's application properties. Only the members the plugin calls.
package com.atlassian.sal.api;

public interface ApplicationProperties {

    String getBaseUrl(UrlMode urlMode);
}
