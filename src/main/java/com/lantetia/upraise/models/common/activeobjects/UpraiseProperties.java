/*
 * Active Objects entity for the UPRAISE_PROPERTIES table, a key-value store in which the key is
 * required and the value is an optional string of unlimited length.
 */
package com.lantetia.upraise.models.common.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("UPRAISE_PROPERTIES")
public interface UpraiseProperties extends Entity {

    @NotNull
    public String getKey();

    public void setKey(String key);

    @StringLength(StringLength.UNLIMITED)
    public String getValue();

    public void setValue(String value);

}
