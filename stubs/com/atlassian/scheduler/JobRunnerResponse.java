// Stand-in for the Jira host: the outcome a job runner reports. Only the members the plugin calls, and a getter for the scheduler.
package com.atlassian.scheduler;

public final class JobRunnerResponse {

    private final String message;

    private JobRunnerResponse(final String message) {
        this.message = message;
    }

    public static JobRunnerResponse success(final String message) {
        return new JobRunnerResponse(message);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "success: " + message;
    }
}
