// Stand-in for the Jira host: the settings a CacheSettingsBuilder builds for CacheManager.getCache. Only the members the plugin calls.
package com.atlassian.cache;

/**
 * Settings of one cache; a null number means "not set".
 */
public class CacheSettings {

    private final boolean remote;
    private final boolean replicateViaInvalidation;
    private final Long expireAfterAccessMillis;
    private final Integer maxEntries;

    CacheSettings(boolean remote, boolean replicateViaInvalidation, Long expireAfterAccessMillis, Integer maxEntries) {
        this.remote = remote;
        this.replicateViaInvalidation = replicateViaInvalidation;
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.maxEntries = maxEntries;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isReplicateViaInvalidation() {
        return replicateViaInvalidation;
    }

    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }
}
