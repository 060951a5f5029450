// Stand-in for the Jira host: a named cache whose misses are filled by its CacheLoader. Only the members the plugin calls.
package com.atlassian.cache;

public interface Cache<K, V> {

    /** The cached value, loaded through the cache's loader when absent. */
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();
}
