/*
 * Picks the query builder class that matches the database behind a JDBC connection, going by the
 * product name the driver reports. PostgreSQL gets the base QueryBuilder, and MySQL, H2, HSQL,
 * Oracle and SQL Server each get their own subclass. Every builder is given the same provider,
 * query, table-name converter and count flag.
 */
package com.lantetia.upraise.dao.ao.db;

import com.lantetia.upraise.dao.ao.JdbcQuery;

import java.sql.Connection;
import java.sql.SQLException;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * 
 * @Class Name QueryBuilderFactory.java
 * @Description Method to return the query builder as per the provider
 * 
 */
@SuppressWarnings("deprecation")
public class QueryBuilderFactory {
    /**
     * Get DB specific QueryBuilder
     * 
     * @param con
     * @param provider
     * @param query
     * @param converter
     * @param count
     * @return
     * @throws SQLException
     */
    public static QueryBuilder getQueryBuilder(Connection con, DatabaseProvider provider,
                                               JdbcQuery query, TableNameConverter converter,
                                               boolean count) throws SQLException {
        // The name is lowercased once, so the startsWith checks below match regardless of how the
        // driver capitalises it.
        String databaseProductName = con.getMetaData().getDatabaseProductName().toLowerCase();
        if (databaseProductName.equalsIgnoreCase("postgresql")) {
            return new QueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.equalsIgnoreCase("mysql")) {
            return new MySQLQueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.equalsIgnoreCase("h2")) {
            return new H2QueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.startsWith("hsql")) {
            return new HSQLQueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.equalsIgnoreCase("oracle")) {
            return new OracleQueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.startsWith("microsoft")) {
            return new SQLServerQueryBuilder(provider, query, converter, count);
        } else {
            // Any other product fails here with an unchecked exception naming the lowercased
            // product, rather than returning null.
            throw new RuntimeException("Unable to map the DB connection's driver product name '"
                    + databaseProductName + "' to a UpRaise query builder class");
        }
    }
}
