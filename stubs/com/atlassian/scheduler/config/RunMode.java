// Stand-in for the Jira host: whether a job runs on one node of a cluster or on each node. Only the members the plugin calls.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
