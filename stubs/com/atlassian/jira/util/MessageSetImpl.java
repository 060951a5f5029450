// Stand-in for the Jira host: a plain message set. Only the members the plugin calls.
package com.atlassian.jira.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {

    private final Set<String> errorMessages = new LinkedHashSet<>();

    public MessageSetImpl() {
    }

    @Override
    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }

    @Override
    public boolean hasAnyMessages() {
        // Only errors are kept in this stub, so this always equals hasAnyErrors; Jira's set also
        // counts warnings.
        return !errorMessages.isEmpty();
    }

    @Override
    public Set<String> getErrorMessages() {
        return Collections.unmodifiableSet(errorMessages);
    }

    @Override
    public void addErrorMessage(final String message) {
        errorMessages.add(message);
    }

    @Override
    public void addMessageSet(final MessageSet messageSet) {
        if (messageSet != null) {
            errorMessages.addAll(messageSet.getErrorMessages());
        }
    }
}
