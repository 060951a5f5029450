// Stand-in for the Jira host: key of a global permission. Only the members the plugin calls.
package com.atlassian.jira.permission;

public final class GlobalPermissionKey {

    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");

    private final String key;

    private GlobalPermissionKey(final String key) {
        this.key = key;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof GlobalPermissionKey && key.equals(((GlobalPermissionKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
