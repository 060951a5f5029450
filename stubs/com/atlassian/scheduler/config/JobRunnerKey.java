// Stand-in for the Jira host: the key a job runner is registered under. Only the members the plugin calls.
package com.atlassian.scheduler.config;

public final class JobRunnerKey {

    private final String key;

    private JobRunnerKey(final String key) {
        this.key = key;
    }

    public static JobRunnerKey of(final String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("A job runner key must not be empty");
        }
        return new JobRunnerKey(key);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof JobRunnerKey && key.equals(((JobRunnerKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
