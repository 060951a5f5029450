// Stand-in for the Jira host: the id of a scheduled job. Only the members the plugin calls.
package com.atlassian.scheduler.config;

public final class JobId {

    private final String id;

    private JobId(final String id) {
        this.id = id;
    }

    public static JobId of(final String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("A job id must not be empty");
        }
        return new JobId(id);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof JobId && id.equals(((JobId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
