package com.lantetia.upraise.dao.ao.db;

import com.lantetia.upraise.dao.ao.JdbcQuery;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.DatabaseProvider;
import net.java.ao.RawEntity;
import net.java.ao.schema.TableNameConverter;

/**
 * 
 * @Class Name QueryBuilder.java
 * @Description Renders a JdbcQuery as SQL for a JDBC connection. The SQL is PostgreSQL's; the
 *              subclasses change what their database spells differently. Identifiers are quoted
 *              by the provider, values stay parameters of the query.
 * 
 */
public class QueryBuilder {
    /** A select field: [alias.]COLUMN [AS NAME] */
    private static final Pattern FIELD_PATTERN = Pattern.compile("^(?:(\\w+)\\.)?(\\w+)(?:\\s+[aA][sS]\\s+(\\w+))?$");
    /** An alias.COLUMN identifier of an ON clause */
    private static final Pattern ON_IDENTIFIER_PATTERN = Pattern.compile("\\b([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)\\b(?![\"`\\]])");

    protected final DatabaseProvider provider;
    protected final JdbcQuery query;
    protected final TableNameConverter converter;
    protected boolean count;

    public QueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        this.provider = provider;
        this.query = query;
        this.converter = converter;
        this.count = count;
    }

    /**
     * Count mode renders SELECT COUNT(*) without order, limit and offset
     * 
     * @param count
     */
    public void setCount(boolean count) {
        this.count = count;
    }

    /**
     * Render the query as SQL
     * 
     * @return the SQL text, with a ? for each parameter of the query
     */
    public String renderQuery() {
        StringBuilder sql = new StringBuilder();
        sql.append(renderSelect());
        sql.append(" FROM ").append(queryTableName());
        String alias = query.getAlias(query.getTableType());
        if (alias != null) {
            sql.append(" ").append(alias);
        }
        sql.append(renderJoins());
        sql.append(renderWhere());
        if (!count) {
            sql.append(renderOrderBy());
            sql.append(renderLimit());
        }
        return sql.toString();
    }

    /**
     * The table of the query's entity, with its schema
     * 
     * @return the table name as written in SQL
     */
    public String queryTableName() {
        return provider.withSchema(converter.getName(query.getTableType()));
    }

    protected String renderSelect() {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (count) {
            sql.append("COUNT(*)");
        } else {
            if (query.isDistinct()) {
                sql.append("DISTINCT ");
            }
            sql.append(renderFields());
        }
        return sql.toString();
    }

    protected String renderFields() {
        String baseAlias = query.getAlias(query.getTableType());
        if (baseAlias == null && !query.getJoins().isEmpty()) {
            baseAlias = provider.processID(converter.getName(query.getTableType()));
        }
        StringBuilder fields = new StringBuilder();
        for (String field : query.getFields()) {
            field = field.trim();
            if (field.isEmpty()) {
                continue;
            }
            if (fields.length() > 0) {
                fields.append(",");
            }
            Matcher matcher = FIELD_PATTERN.matcher(field);
            if (!matcher.matches()) {
                fields.append(field);
                continue;
            }
            String qualifier = matcher.group(1) != null ? matcher.group(1) : baseAlias;
            if (qualifier != null) {
                fields.append(qualifier).append(".");
            }
            fields.append(provider.processID(matcher.group(2)));
            if (matcher.group(3) != null) {
                fields.append(" AS ").append(matcher.group(3));
            }
        }
        return fields.toString();
    }

    protected String renderJoins() {
        StringBuilder sql = new StringBuilder();
        Map<Class<? extends RawEntity<?>>, String> joinTypes = query.getJoinTypes();
        for (Map.Entry<Class<? extends RawEntity<?>>, String> join : query.getJoins().entrySet()) {
            sql.append(" ");
            String type = joinTypes.get(join.getKey());
            if (type != null) {
                sql.append(type).append(" ");
            }
            sql.append("JOIN ").append(provider.withSchema(converter.getName(join.getKey())));
            String alias = query.getAlias(join.getKey());
            if (alias != null) {
                sql.append(" ").append(alias);
            }
            if (join.getValue() != null) {
                sql.append(" ON ").append(processOnClause(join.getValue()));
            }
        }
        return sql.toString();
    }

    /**
     * Quote the column of every alias.COLUMN identifier of an ON clause
     */
    protected String processOnClause(String on) {
        Matcher matcher = ON_IDENTIFIER_PATTERN.matcher(on);
        StringBuffer sql = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sql, Matcher.quoteReplacement(matcher.group(1) + "." + provider.processID(matcher.group(2))));
        }
        matcher.appendTail(sql);
        return sql.toString();
    }

    protected String renderWhere() {
        String where = query.getWhereClause();
        if (where == null) {
            return "";
        }
        return " WHERE " + provider.processWhereClause(where);
    }

    protected String renderOrderBy() {
        String order = query.getOrderClause();
        if (order == null) {
            return "";
        }
        return " ORDER BY " + provider.processOrderClause(order);
    }

    /**
     * LIMIT and OFFSET after the query; a negative limit and an offset of 0 or less are not set
     */
    protected String renderLimit() {
        StringBuilder sql = new StringBuilder();
        if (query.getLimit() >= 0) {
            sql.append(" LIMIT ").append(query.getLimit());
        }
        if (query.getOffset() > 0) {
            sql.append(" OFFSET ").append(query.getOffset());
        }
        return sql.toString();
    }
}
