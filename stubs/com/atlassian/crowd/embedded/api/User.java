// Stand-in for the Jira host: a user of the user directory. Only the members the plugin calls.
package com.atlassian.crowd.embedded.api;

public interface User {

    String getName();

    boolean isActive();
}
