// Stand-in for the Jira host: ActiveObjects over activeobjects-core's EntityManager on PostgreSQL, with the Atlassian table and column names.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.PostgreSQLDatabaseProvider;
import net.java.ao.schema.CachingNameConverters;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call goes to the EntityManager; a database error comes out as an unchecked exception, as the host's own
 * ActiveObjects does. Tables are named AO_&lt;hash&gt;_&lt;TABLE&gt;, the hash being the last six hex digits of the MD5
 * of the plugin key.
 */
public final class HostActiveObjects implements ActiveObjects {

    private static final Logger LOG = LoggerFactory.getLogger(HostActiveObjects.class);

    private final EntityManager entityManager;
    private final String tablePrefix;

    public HostActiveObjects(final DisposableDataSource dataSource, final String pluginKey) {
        tablePrefix = "AO_" + hash(pluginKey);
        final NameConverters nameConverters = new CachingNameConverters(new AtlassianNameConverters(tablePrefix));
        entityManager = new EntityManager(new PostgreSQLDatabaseProvider(dataSource), new EntityManagerConfiguration() {
            @Override
            public boolean useWeakCache() {
                return false;
            }

            @Override
            public NameConverters getNameConverters() {
                return nameConverters;
            }

            @Override
            public SchemaConfiguration getSchemaConfiguration() {
                return new DefaultSchemaConfiguration() {
                    @Override
                    public boolean shouldManageTable(final String tableName, final boolean caseSensitive) {
                        return tableName.toUpperCase(Locale.ROOT).startsWith(tablePrefix + "_");
                    }
                };
            }

            @Override
            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return new CachingEntityInfoResolverFactory();
            }
        });
    }

    /**
     * Creates or updates the tables of the given entities (never drops anything). The entity list is migrated as a
     * whole; if that fails, each entity is migrated on its own so that the log names the ones that fail.
     *
     * @return the entities whose migration failed (empty when all succeeded)
     */
    @SuppressWarnings("unchecked")
    public List<Class<? extends RawEntity<?>>> migrate(final List<Class<? extends RawEntity<?>>> entities) {
        final List<Class<? extends RawEntity<?>>> failed = new ArrayList<>();
        try {
            entityManager.migrate(entities.toArray(new Class[0]));
            return failed;
        } catch (SQLException | RuntimeException e) {
            LOG.error("Migrating the {} entities together failed ({}); migrating them one by one", entities.size(),
                    e.toString());
        }
        for (Class<? extends RawEntity<?>> entity : entities) {
            try {
                entityManager.migrate(entity);
            } catch (SQLException | RuntimeException e) {
                LOG.error("Entity {} does not migrate: {}", entity.getName(), e.toString());
                failed.add(entity);
            }
        }
        return failed;
    }

    /** The table name of an entity, e.g. AO_7663E1_UPRAISE_PROPERTIES. */
    public String getTableName(final Class<? extends RawEntity<?>> entity) {
        return entityManager.getTableNameConverter().getName(entity);
    }

    /** Releases the database provider, which closes the data source. */
    public void dispose() {
        entityManager.getProvider().dispose();
    }

    @Override
    public <T extends RawEntity<K>, K> T create(final Class<T> type, final DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw failure("create " + type.getSimpleName(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(final Class<T> type, final K key) {
        try {
            return entityManager.get(type, key);
        } catch (SQLException e) {
            throw failure("get " + type.getSimpleName(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(final Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw failure("find " + type.getSimpleName(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(final Class<T> type, final Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw failure("find " + type.getSimpleName(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(final Class<T> type, final String criteria, final Object... parameters) {
        try {
            return entityManager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw failure("find " + type.getSimpleName(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(final Class<T> type, final Query query,
            final EntityStreamCallback<T, K> callback) {
        try {
            entityManager.stream(type, query, callback);
        } catch (SQLException e) {
            throw failure("stream " + type.getSimpleName(), e);
        }
    }

    @Override
    public <K> int count(final Class<? extends RawEntity<K>> type) {
        try {
            return entityManager.count(type);
        } catch (SQLException e) {
            throw failure("count " + type.getSimpleName(), e);
        }
    }

    @Override
    public <K> int count(final Class<? extends RawEntity<K>> type, final Query query) {
        try {
            return entityManager.count(type, query);
        } catch (SQLException e) {
            throw failure("count " + type.getSimpleName(), e);
        }
    }

    @Override
    public <K> int count(final Class<? extends RawEntity<K>> type, final String criteria, final Object... parameters) {
        try {
            return entityManager.count(type, criteria, parameters);
        } catch (SQLException e) {
            throw failure("count " + type.getSimpleName(), e);
        }
    }

    @Override
    public void delete(final RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw failure("delete", e);
        }
    }

    @Override
    public <K> int deleteWithSQL(final Class<? extends RawEntity<K>> type, final String criteria,
            final Object... parameters) {
        try {
            return entityManager.deleteWithSQL(type, criteria, parameters);
        } catch (SQLException e) {
            throw failure("deleteWithSQL " + type.getSimpleName(), e);
        }
    }

    /**
     * An SQL failure comes out here as a plain IllegalStateException. The host's ActiveObjects
     * wraps it in its own ActiveObjectsSqlException instead, so a caller that catches that type
     * will not catch these.
     */
    private static IllegalStateException failure(final String what, final SQLException e) {
        return new IllegalStateException("ActiveObjects " + what + " failed: " + e.getMessage(), e);
    }

    private static String hash(final String pluginKey) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(pluginKey.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.substring(hex.length() - 6);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name converters of the host's ActiveObjects: upper-case, underscored, prefixed table names. */
    private static final class AtlassianNameConverters implements NameConverters {
        private final TableNameConverter tableNameConverter;
        private final FieldNameConverter fieldNameConverter = new AtlassianFieldNameConverter();
        private final SequenceNameConverter sequenceNameConverter = new AtlassianSequenceNameConverter();
        private final TriggerNameConverter triggerNameConverter = new AtlassianTriggerNameConverter();
        private final IndexNameConverter indexNameConverter = new AtlassianIndexNameConverter();
        private final UniqueNameConverter uniqueNameConverter = new AtlassianUniqueNameConverter();

        AtlassianNameConverters(final String tablePrefix) {
            tableNameConverter = new AtlassianTableNameConverter(tableName -> tablePrefix + "_" + tableName);
        }

        @Override
        public TableNameConverter getTableNameConverter() {
            return tableNameConverter;
        }

        @Override
        public FieldNameConverter getFieldNameConverter() {
            return fieldNameConverter;
        }

        @Override
        public SequenceNameConverter getSequenceNameConverter() {
            return sequenceNameConverter;
        }

        @Override
        public TriggerNameConverter getTriggerNameConverter() {
            return triggerNameConverter;
        }

        @Override
        public IndexNameConverter getIndexNameConverter() {
            return indexNameConverter;
        }

        @Override
        public UniqueNameConverter getUniqueNameConverter() {
            return uniqueNameConverter;
        }
    }
}
