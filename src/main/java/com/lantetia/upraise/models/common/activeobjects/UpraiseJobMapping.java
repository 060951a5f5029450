/*
 * Active Objects entity for the UPRAISE_JOB table, holding a single optional name per row.
 */
package com.lantetia.upraise.models.common.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("UPRAISE_JOB")
public interface UpraiseJobMapping extends Entity {
    public String getName();

    public void setName(String name);
}
