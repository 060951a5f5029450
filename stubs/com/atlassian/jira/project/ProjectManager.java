// Stand-in for the Jira host: looks up projects. Only the members the plugin calls.
package com.atlassian.jira.project;

public interface ProjectManager {

    Project getProjectObj(Long id);

    Project getProjectObjByKey(String projectKey);
}
