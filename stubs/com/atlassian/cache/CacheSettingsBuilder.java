// Stand-in for the Jira host: builds the CacheSettings of a cache; the host's caches take no settings, so the builder keeps none. Only the members the plugin calls.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    public CacheSettingsBuilder() {
    }

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings();
    }
}
