// Stand-in for the Jira host: key of a project permission (type of ProjectPermissions' constants). Only what the plugin's calls need.
package com.atlassian.jira.security.plugin;

public final class ProjectPermissionKey {

    private final String key;

    public ProjectPermissionKey(final String key) {
        this.key = key;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ProjectPermissionKey && key.equals(((ProjectPermissionKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
