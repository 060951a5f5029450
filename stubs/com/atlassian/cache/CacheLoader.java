// Stand-in for the Jira host: loads the value of a cache key on a miss. Only the members the plugin calls.
package com.atlassian.cache;

public interface CacheLoader<K, V> {

    V load(K key);
}
