/*
 * Active Objects entity for the SF_TEAM_SHARING table, linking a stored filter to a team id.
 * StoredFilterMapping reads these rows back through its one-to-many getter.
 */
package com.lantetia.upraise.models.common.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("SF_TEAM_SHARING")
public interface SFTeamSharingMapping extends Entity {
    @NotNull
    public StoredFilterMapping getStoredFilter();

    public void setStoredFilter(StoredFilterMapping filter);

    @NotNull
    public long getTeamId();

    public void setTeamId(long userId);
}
