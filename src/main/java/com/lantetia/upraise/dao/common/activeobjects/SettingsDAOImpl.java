/*
 * Stores string settings as key/value rows in the Active Objects properties table and reads them
 * through a cluster cache whose loader falls back to the database on a miss. get reads only
 * through the cache, while put, updateKey and remove write the table first and then evict or
 * refresh the cache entry so later reads see the change. The cache invalidates across nodes,
 * expires an entry 60 minutes after its last access and holds at most 1000 keys.
 */
package com.lantetia.upraise.dao.common.activeobjects;

import com.lantetia.upraise.dao.common.SettingsDAO;
import com.lantetia.upraise.models.common.activeobjects.UpraiseProperties;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;

import java.util.concurrent.TimeUnit;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Implementation of the {@link SettingsDAO} using Active Objects and Cache
 *
 */
@SuppressWarnings("unchecked")
public class SettingsDAOImpl implements SettingsDAO {

    private final ActiveObjects ao;

    private final Cache<String, String> cache;

    public SettingsDAOImpl(final ActiveObjects ao, final CacheManager cacheManager) {
        this.ao = ao;

        // The cache is registered under the class name plus ".cache", so instances built on the
        // same CacheManager share it; replicateViaInvalidation means other nodes drop their copy
        // instead of receiving the new value.
        cache = cacheManager.getCache(SettingsDAOImpl.class.getName() + ".cache",
                new SettingsCacheLoader(),
                new CacheSettingsBuilder().remote().replicateViaInvalidation().expireAfterAccess(60, TimeUnit.MINUTES).maxEntries(1000).build());

    }

    /**
     * Any exception from the cache, including one thrown by the loader's database read, is
     * swallowed and returned as null, so a caller cannot tell a failed lookup from a missing key.
     */
    @Override
    public String get(String key) {

        String val = null;
        try {
            val = cache.get(key);
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    /**
     * When several rows share a key only the first one found is used; with no row the result is
     * null.
     */
    private String getFromDB(String key) {
        TimeLogger.logEntry("SettingsDAOImpl.getFromDB");
        UpraiseProperties[] props = ao.find(UpraiseProperties.class, Query.select().where("KEY = ?", key));
        String value = null;
        if (props != null && props.length > 0) {
            value = props[0].getValue();
        }
        TimeLogger.logExit("SettingsDAOImpl.getFromDB");
        return value;
    }

    @Override
    public String put(String key, String value) {

        // The result is the value read back from the stored entity, not the argument itself.
        String result = null;

        UpraiseProperties[] props = ao.find(UpraiseProperties.class, Query.select().where("KEY = ?", key));
        if (props != null && props.length > 0) {
            props[0].setValue(value);
            props[0].save();
            result = props[0].getValue();
            // An existing key is evicted rather than overwritten, so the next get reloads it from
            // the row just saved.
            cache.remove(key);
        } else {

            UpraiseProperties prop = ao.create(UpraiseProperties.class, new DBParam("KEY", key), new DBParam("VALUE", value));
            result = prop.getValue();
            // A new key goes straight into the cache with the given value, so the first get after
            // creation needs no database read.
            cache.put(key, value);
        }
        return result;
    }

    @Override
    public void updateKey(String from, String to) {

        UpraiseProperties[] props = ao.find(UpraiseProperties.class, Query.select().where("KEY = ?", from));
        // When no row has the old key nothing is changed, neither the table nor the cache;
        // otherwise only the first match is renamed.
        if (props != null && props.length > 0) {
            props[0].setKey(to);
            props[0].save();
            cache.remove(from);
            // The old key is evicted and the new one cached with the stored value, e.g. renaming
            // "a" to "b" leaves "b" readable without a database hit.
            cache.put(to, props[0].getValue());
        }
    }

    @Override
    public String remove(String key) {

        String result = null;
        UpraiseProperties[] props = ao.find(UpraiseProperties.class, Query.select().where("KEY = ?", key));
        // Every row with the key is deleted, but the returned value is taken from the first one.
        if (props != null && props.length > 0) {
            result = props[0].getValue();
            for (UpraiseProperties upraisePro : props) {
                ao.delete(upraisePro);
            }
        }

        // The cache entry is dropped whether or not any row matched.
        cache.remove(key);

        return result;
    }

    /**
     * Loader the cache calls on a miss; as an inner class it can reach the enclosing instance's
     * private getFromDB and its ActiveObjects.
     */
    private class SettingsCacheLoader implements CacheLoader<String, String> {

        /* (non-Javadoc)
         * @see com.atlassian.cache.CacheLoader#load(java.lang.Object)
         */
        @Override
        public String load(String key) {
            return getFromDB(key);
        }

    }

}
