// Stand-in for the Jira host: atlassian-cache's CacheManager, handing out in-memory caches by name.
package host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache per name; a miss asks the cache's loader and keeps a non-null value. Settings (remote, expiry, size)
 * make no difference in one JVM.
 */
public final class HostCacheManager implements CacheManager {

    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(final String name, final CacheLoader<K, V> loader, final CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(loader));
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final Map<K, V> values = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;

        MemoryCache(final CacheLoader<K, V> loader) {
            this.loader = loader;
        }

        @Override
        public V get(final K key) {
            final V value = values.get(key);
            if (value != null || loader == null) {
                return value;
            }
            final V loaded = loader.load(key);
            if (loaded != null) {
                values.put(key, loaded);
            }
            return loaded;
        }

        @Override
        public void put(final K key, final V value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(final K key) {
            values.remove(key);
        }

        @Override
        public void removeAll() {
            values.clear();
        }
    }
}
