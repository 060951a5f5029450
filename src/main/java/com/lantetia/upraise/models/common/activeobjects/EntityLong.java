/*
 * Base entity interface that gives tables a long auto-increment primary key column named ID, in
 * place of the int key of Active Objects' Entity.
 */
package com.lantetia.upraise.models.common.activeobjects;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface EntityLong extends RawEntity<Long> {
    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    public long getID();

}
