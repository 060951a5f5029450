/*
 * Active Objects entity for the SF_SHARING table, linking a stored filter to a user id.
 * StoredFilterMapping reads these rows back through a one-to-many getter that reverses
 * getStoredFilter.
 */
package com.lantetia.upraise.models.common.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("SF_SHARING")
public interface SFSharingMapping extends Entity {
    @NotNull
    public StoredFilterMapping getStoredFilter();

    public void setStoredFilter(StoredFilterMapping filter);

    @NotNull
    public long getUserId();

    public void setUserId(long userId);

}
