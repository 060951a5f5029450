// Stand-in for the Jira host: error and warning messages of a check (e.g. of a JQL query). Only the members the plugin calls.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {

    boolean hasAnyErrors();

    boolean hasAnyMessages();

    Set<String> getErrorMessages();

    void addErrorMessage(String message);

    void addMessageSet(MessageSet messageSet);
}
