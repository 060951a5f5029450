// Stand-in for the Jira host: a Jira project. Only the members the plugin calls.
package com.atlassian.jira.project;

public interface Project {

    Long getId();

    String getKey();

    String getName();
}
