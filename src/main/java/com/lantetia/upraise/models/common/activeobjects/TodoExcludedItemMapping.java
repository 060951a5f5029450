package com.lantetia.upraise.models.common.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Preload makes ActiveObjects fetch all columns eagerly when loading rows.
 */
@Preload
@Table("TODO_EXCLUDED_ITEMS")
public interface TodoExcludedItemMapping extends Entity {
    @NotNull
    public Long getEntityId();

    public void setEntityId(Long entityId);

    @NotNull
    public String getType();

    public void setType(String type);

    @NotNull
    public Long getUserId();

    public void setUserId(Long userId);

}
