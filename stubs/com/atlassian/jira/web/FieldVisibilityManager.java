// Stand-in for the Jira host: Jira's field visibility component; the plugin only passes it on.
package com.atlassian.jira.web;

public interface FieldVisibilityManager {
}
