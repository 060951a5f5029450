// Stand-in for the Jira host: the outcome a job runner reports. Only the members the plugin calls; the host's scheduler logs it.
package com.atlassian.scheduler;

public final class JobRunnerResponse {

    private final String message;

    private JobRunnerResponse(final String message) {
        this.message = message;
    }

    public static JobRunnerResponse success(final String message) {
        return new JobRunnerResponse(message);
    }

    @Override
    public String toString() {
        return "success: " + message;
    }
}
