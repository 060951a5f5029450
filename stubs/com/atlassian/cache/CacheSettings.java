// Stand-in for the Jira host: the settings a CacheSettingsBuilder builds for CacheManager.getCache; the host's in-memory caches take none of them, so it holds none. Only the members the plugin calls.
package com.atlassian.cache;

public class CacheSettings {

    CacheSettings() {
    }
}
