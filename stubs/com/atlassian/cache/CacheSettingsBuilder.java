// Stand-in for the Jira host: builds the CacheSettings of a cache. Only the members the plugin calls.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private boolean remote;
    private boolean replicateViaInvalidation;
    private Long expireAfterAccessMillis;
    private Integer maxEntries;

    public CacheSettingsBuilder() {
    }

    public CacheSettingsBuilder remote() {
        this.remote = true;
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        this.replicateViaInvalidation = true;
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterAccessMillis = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(remote, replicateViaInvalidation, expireAfterAccessMillis, maxEntries);
    }
}
