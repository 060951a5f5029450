package com.lantetia.upraise.models.objectives.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * <p>This is the ActiveObjects table/object mapping for the objective team sharings in Upraise</p>
 */
@Preload
@Table("OBJ_TEAM_SHARING")
public interface ObjectiveTeamSharingMapping extends EntityLong
{
    /**
     * The objective to
     * which this Objective Team Sharing was recorded
     *
     * @return the objective
     */
    @NotNull
    ObjectiveMapping getObjective();

    /**
     * Sets the objective
     *
     * @param objective ObjectiveMapping
     */
    void setObjective(ObjectiveMapping objective);

    /**
     * The Team to which this Objective was shared.
     *
     * @return the team
     */
    @NotNull
    TeamMapping getTeam();

    /**
     * Sets the team that this objective was shared to
     *
     * @param team TeamMapping
     */
    void setTeam(TeamMapping team);
}
