/*
 * Active Objects entity for the WATCHER table, with a long auto-increment key. It links a user to
 * a watched item and records who created the row and when. The item is a plain Long id paired with
 * an integer type, not a foreign key.
 */
package com.lantetia.upraise.models.common.activeobjects;

import com.lantetia.upraise.models.user.activeobjects.UserMapping;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("WATCHER")
public interface WatcherMapping extends EntityLong {

    @NotNull
    public Long getEntityId();

    public void setEntityId(Long objId);

    @NotNull
    public UserMapping getUser();

    public void setUser(UserMapping user);

    @NotNull
    public Integer getType();

    public void setType(Integer type);

    @NotNull
    public String getCreator();

    public void setCreator(String creator);

    @NotNull
    public Timestamp getCreated();

    public void setCreated(Timestamp creationDate);

}
