// Stand-in for the Jira host: Jira's Velocity request context component; the plugin only passes it on.
package com.atlassian.jira.util.velocity;

public interface VelocityRequestContextFactory {
}
