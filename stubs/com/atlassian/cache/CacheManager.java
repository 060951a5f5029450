// Stand-in for the Jira host: hands out named caches. Only the members the plugin calls.
package com.atlassian.cache;

public interface CacheManager {

    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
