/*
 * Extends the Active Objects Query so that a database-specific QueryBuilder can render it as SQL
 * for a caller-owned JDBC connection. The constructor gets the EntityManager through DaoHelper,
 * which may insert a properties row. It hands the builder this query, the provider and the table
 * name converter. Callers add clauses and typed joins, call getSql with the entity class, then use
 * the statement, result set and parameter helpers, which delegate to the same provider and entity
 * manager.
 */
package com.lantetia.upraise.dao.ao;

import com.lantetia.upraise.dao.DaoHelper;
import com.lantetia.upraise.dao.ao.db.QueryBuilder;
import com.lantetia.upraise.dao.ao.db.QueryBuilderFactory;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.TableNameConverter;

/**
 * Query whose SQL is rendered by a database specific query builder so that it can be
 * executed manually over a JDBC connection.
 */
public class JdbcQuery extends Query {
    private static final long serialVersionUID = 6728992545537540320L;
    /**
     * Holds the join type for each joined entity class. A class joined without a type has no
     * entry, and joining the same class twice keeps the last type.
     */
    private Map<Class<? extends RawEntity<?>>, String> joinTypes = new HashMap<>();
    private QueryBuilder builder;
    private DatabaseProvider provider;
    private EntityManager entityManager;

    /**
     * count only sets the builder's initial mode, because getSql sets it again on every call.
     */
    public JdbcQuery(Connection con, ActiveObjects ao, String fields, boolean count) throws SQLException {
        super(Query.QueryType.SELECT, fields);


        // A null result from DaoHelper, when no entity could be found or created, makes the next
        // line throw NullPointerException.
        entityManager = DaoHelper.getEntityManager(ao);
        TableNameConverter converter = entityManager.getTableNameConverter();

        provider = entityManager.getProvider();

        builder = QueryBuilderFactory.getQueryBuilder(con, provider, this, converter, count);
    }

    public Query join(Class<? extends RawEntity<?>> join, String on, String type) {
        super.join(join, on);
        if (type != null) joinTypes.put(join, type);

        return this;
    }

    public <T extends RawEntity<K>, K> String getSql(Class<T> type) throws SQLException {
        return getSql(type, false);
    }

    public <T extends RawEntity<K>, K> String getSql(Class<T> type, boolean count) throws SQLException {
        // Both from() and the count flag change shared state, so each call renders with the latest
        // entity type and mode.
        from(type);
        builder.setCount(count);

        return builder.renderQuery();
    }

    public Map<Class<? extends RawEntity<?>>, String> getJoinTypes() {
        return joinTypes;
    }

    /**
     * Sets the given statement's properties based on this query's internal settings.
     */
    public void setQueryStatementProperties(Statement stmt) throws SQLException {
        provider.setQueryStatementProperties(stmt, this);
    }

    /**
     * Sets the given result set's properties based on this query's internal settings.
     */
    public void setQueryResultSetProperties(ResultSet res) throws SQLException {
        provider.setQueryResultSetProperties(res, this);
    }

    public String processId(String id) {
        return provider.processID(id);
    }

    public void setParameters(PreparedStatement stmt) throws SQLException {
        // Binds the values of the query's where clause to stmt through the entity manager.
        setParameters(entityManager, stmt);
    }

    public String getQueryTableName() {
        return builder.queryTableName();
    }
}
