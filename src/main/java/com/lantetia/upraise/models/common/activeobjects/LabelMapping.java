/*
 * Active Objects entity for the LABEL table: a required name plus a required integer type that the
 * database fills with 1 when none is given.
 */
package com.lantetia.upraise.models.common.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("LABEL")
public interface LabelMapping extends Entity {
    @NotNull
    public String getName();

    public void setName(String name);

    @NotNull
    @Default("1")
    public Integer getType();

    public void setType(Integer type);

}
