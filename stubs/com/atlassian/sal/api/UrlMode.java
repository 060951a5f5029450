// Stand-in for the Jira host: which form of URL to give. Only the members the plugin calls.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE
}
