/*
 * Active Objects entity for the TEAM table. A nullable parent-team link lets teams nest. Members
 * come through UserTeamMapping join rows, and objectives through ObjectiveMapping.getTeam. There
 * are deletion and active flags, and an optional label and unit.
 */
package com.lantetia.upraise.models.user.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.common.activeobjects.UnitMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("TEAM")
public interface TeamMapping extends EntityLong
{
    String getName();
    void setName(String name);

    /**
     * Description with no length limit.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescription();
    void setDescription(String description);

    UserMapping getTeamLead();
    void setTeamLead(UserMapping teamLead);

    /**
     * Self-reference used for nesting; it may be null.
     */
    TeamMapping getParentTeam();
    void setParentTeam(TeamMapping parentTeam);

    /**
     * The members are joined through UserTeamMapping, the same join entity used by
     * UserMapping.getTeams.
     */
    @ManyToMany(UserTeamMapping.class)
    UserMapping[] getUsers();

    /**
     * No column here; the list is filled from objectives whose getTeam points at this team.
     */
    @OneToMany(reverse = "getTeam")
    ObjectiveMapping[] getObjectives();

    String getExternalId();
    void setExternalId(String externalId);

    LabelMapping getLabel();
    void setLabel(LabelMapping label);

    /**
     * Defaults to not deleted and active, as in TeamHistoryMapping.
     */
    @NotNull
    @Default ("false")
    Boolean getIsDeleted();
    void setIsDeleted(Boolean isDeleted);

    /**
     * At most 450 characters, the same limit as the history copy.
     */
    @StringLength(450)
    String getJiraGroups();
    void setJiraGroups(String jiraGroups);
    
    @NotNull
    @Default ("true")
    Boolean getIsActive();
    void setIsActive(Boolean isActive);

    UnitMapping getUnit();
    void setUnit(UnitMapping unit);

}
