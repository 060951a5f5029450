/*
 * Active Objects entity for the TEAM_HISTORY table. It holds a snapshot of a team's fields
 * together with who modified it and when, linked back to the live team through getTeam. Team lead
 * and parent still point to live UserMapping and TeamMapping rows. Member snapshots are reached
 * through UserTeamHistoryMapping join rows that link to UserHistoryMapping.
 */
package com.lantetia.upraise.models.user.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;
import com.lantetia.upraise.models.common.activeobjects.LabelMapping;
import com.lantetia.upraise.models.common.activeobjects.UnitMapping;

import java.sql.Timestamp;

import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("TEAM_HISTORY")
public interface TeamHistoryMapping extends EntityLong
{
    String getName();
    void setName(String name);

    String getDescription();
    void setDescription(String description);

    UserMapping getTeamLead();
    void setTeamLead(UserMapping teamLead);

    TeamMapping getParentTeam();
    void setParentTeam(TeamMapping parentTeam);

    String getExternalId();
    void setExternalId(String externalId);

    LabelMapping getLabel();
    void setLabel(LabelMapping label);

    /**
     * Many-to-many through UserTeamHistoryMapping: getTeamHistory on the join row points back
     * here, and getUserHistory reaches the member snapshot.
     */
    @ManyToMany(value = UserTeamHistoryMapping.class, reverse = "getTeamHistory", through = "getUserHistory")
    UserHistoryMapping[] getUsers();

    /**
     * Only the modification audit and the two flags are required; every descriptive field may be
     * null.
     */
    @NotNull
    String getModifiedBy();
    void setModifiedBy(String modifiedBy);

    @NotNull
    Timestamp getModified();
    void setModified(Timestamp modified);
    
    /**
     * The link to the live team is nullable.
     */
    TeamMapping getTeam();
    void setTeam(TeamMapping team);

    /**
     * Defaults to not deleted and active when these are not given.
     */
    @NotNull
    @Default ("false")
    Boolean getIsDeleted();
    void setIsDeleted(Boolean isDeleted);
    
    @NotNull
    @Default ("true")
    Boolean getIsActive();
    void setIsActive(Boolean isActive);
    
    /**
     * The Jira groups are stored as one string of at most 450 characters.
     */
    @StringLength(450)
    String getJiraGroups();
    void setJiraGroups(String jiraGroups);

    UnitMapping getUnit();
    void setUnit(UnitMapping unit);
}
