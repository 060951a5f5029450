/*
 * Active Objects entity for the STORED_FILTER table: a filter saved by a user for a page, kept as
 * JSON, with an optional name, a default flag and a type that defaults to NA. Sharing lives in two
 * child tables, SF_SHARING for users and SF_TEAM_SHARING for teams. Both are reached through the
 * one-to-many getters, whose reverse attribute names the child's getStoredFilter.
 */
package com.lantetia.upraise.models.common.activeobjects;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("STORED_FILTER")
public interface StoredFilterMapping extends Entity {
    @NotNull
    public Integer getPage();

    public void setPage(Integer page);

    /**
     * UNLIMITED maps the JSON to a large text column, so it has no fixed length cap; it may also
     * be null.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getFilterJson();

    public void setFilterJson(String pageData);

    @NotNull
    public String getUser();

    public void setUser(String username);

    @NotNull
    @Default("false")
    public boolean getIsDefault();

    public void setIsDefault(boolean isDefault);

    @NotNull
    @Default("NA")
    public String getType();

    public void setType(String type);

    /**
     * Name is the only text column here without NotNull, so unnamed filters are allowed.
     */
    public String getName();

    public void setName(String name);

    @NotNull
    @Default("1")
    public void setSharedWith(int sharaedWith);

    public int getSharedWith();

    @OneToMany(reverse = "getStoredFilter")
    public SFSharingMapping[] getSFSharingMapping();

    @OneToMany(reverse = "getStoredFilter")
    public SFTeamSharingMapping[] getSFTeamSharingMapping();

}
