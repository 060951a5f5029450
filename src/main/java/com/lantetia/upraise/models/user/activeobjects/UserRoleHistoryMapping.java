/*
 * Active Objects entity for the USER_ROLE_HISTORY table. Each row records a role by name for one
 * user snapshot, with modifier audit.
 */
package com.lantetia.upraise.models.user.activeobjects;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("USER_ROLE_HISTORY")
public interface UserRoleHistoryMapping extends Entity
{
    /**
     * The role is kept as text rather than as a RoleMapping link.
     */
    @NotNull
    String getName();
    void setName(String name);

    /**
     * Required link to the user snapshot, and the reverse side of
     * UserHistoryMapping.getRolesHistory.
     */
    @NotNull
    UserHistoryMapping getUserHistory();
    void setUserHistory(UserHistoryMapping user);

    @NotNull
    String getModifiedBy();
    void setModifiedBy(String modifiedBy);

    @NotNull
    Timestamp getModified();
    void setModified(Timestamp modified);
}
