/*
 * Obtains Active Objects plumbing from any stored UpraiseProperties entity. quote asks that
 * entity's database provider to quote a column name, and getEntityManager returns the entity's
 * EntityManager. When the table is empty, both first insert a PLUGIN_KEY row so there is an entity
 * to ask, which means calling either one can write to the database.
 */
package com.lantetia.upraise.dao;

import com.lantetia.upraise.models.common.activeobjects.UpraiseProperties;
import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;

public class DaoHelper {
    /**
     * Any Throwable, including one from the create, leaves result as the name passed in. For
     * example, "KEY" comes back unquoted.
     */
    public static String quote(String columnName, ActiveObjects ao) {
        String result = columnName;

        try {
            UpraiseProperties[] lst = ao.find(UpraiseProperties.class);

            if (lst.length > 0) {
                try {
                    result = lst[0].getEntityManager().getProvider().quote(columnName);
                } catch (Throwable ignored) { }
            } else {
                // No records. Try to create one.
                String key = "PLUGIN_KEY";
                String value = "lantetia-upraise";

                UpraiseProperties created = ao.create(UpraiseProperties.class, new DBParam("KEY", key), new DBParam("VALUE", value));
                if (created != null) {
                    result = created.getEntityManager().getProvider().quote(columnName);
                }
            }
        } catch (Throwable ignored) { }

        return result;
    }

    /**
     * Returns null when both the lookup and the creation fail, with the stack trace printed.
     * JdbcQuery's constructor uses the result without a null check.
     */
    public static EntityManager getEntityManager(ActiveObjects ao) {
        EntityManager entityManager = null;

        try {
            UpraiseProperties[] lst = ao.find(UpraiseProperties.class);

            if (lst.length > 0) {
                try {
                    entityManager = lst[0].getEntityManager();
                } catch (Throwable ignored) { }
            } else {
                // No records. Try to create one.
                String key = "PLUGIN_KEY";
                String value = "lantetia-upraise";

                UpraiseProperties created = ao.create(UpraiseProperties.class, new DBParam("KEY", key), new DBParam("VALUE", value));
                if (created != null) {
                    entityManager = created.getEntityManager();
                }
            }


        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return entityManager;
    }
}
