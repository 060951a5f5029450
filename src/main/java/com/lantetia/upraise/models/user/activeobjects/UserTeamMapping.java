/*
 * Active Objects entity for the USER_TEAM table, where each row links one user to one team;
 * lookups by user hit an index, while the team column has none.
 */
package com.lantetia.upraise.models.user.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Mapping for User Team table
 */
@Preload
@Table("USER_TEAM")
public interface UserTeamMapping extends EntityLong {

    /**********      Setter and getter Methods       ************/

    @Indexed
    UserMapping getUser();

    void setUser(UserMapping user);

    TeamMapping getTeam();

    void setTeam(TeamMapping team);
}
