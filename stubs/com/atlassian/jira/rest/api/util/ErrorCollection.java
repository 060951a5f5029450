// Stand-in for the Jira host: error messages and field errors a REST resource sends back (serialised as the response entity). Only the members the plugin calls.
package com.atlassian.jira.rest.api.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorCollection {

    /** Why a request failed, with the HTTP status it stands for. */
    public enum Reason {
        VALIDATION_FAILED(400);

        private final int httpStatusCode;

        Reason(final int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }
    }

    private final Collection<String> errorMessages = new ArrayList<>();
    private final Map<String, String> errors = new LinkedHashMap<>();
    private Reason reason;

    public ErrorCollection() {
    }

    public void addErrorMessage(final String message) {
        errorMessages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    /** Field name to error message; callers put into it. */
    public Map<String, String> getErrors() {
        return errors;
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty() || !errors.isEmpty();
    }

    /** Sets the reason; null means none, so the status is that of a failed validation. */
    public void reason(final Reason reason) {
        this.reason = reason;
    }

    public Integer getStatus() {
        return reason == null ? Reason.VALIDATION_FAILED.getHttpStatusCode() : reason.getHttpStatusCode();
    }
}
