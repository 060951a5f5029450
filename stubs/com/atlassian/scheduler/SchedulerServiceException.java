// Stand-in for the Jira host: a job could not be scheduled. Only what the plugin's calls need.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchedulerServiceException(final String message) {
        super(message);
    }

    public SchedulerServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
