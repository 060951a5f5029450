// Stand-in for the Jira host: Jira's Velocity engine component; the plugin only passes it on.
package com.atlassian.jira.template;

public interface VelocityTemplatingEngine {
}
