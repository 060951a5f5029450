/*
 * Active Objects entity for the USER_HISTORY table. It holds a snapshot of a user's fields and
 * flags with creator and modifier audit, linked to the live user through getUser. The manager and
 * designation links point to live rows. Role snapshots come through UserRoleHistoryMapping rows,
 * and team snapshots through UserTeamHistoryMapping join rows.
 */
package com.lantetia.upraise.models.user.activeobjects;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("USER_HISTORY")
public interface UserHistoryMapping extends Entity
{
    @NotNull
    String getUsername();
    void setUsername(String username);

    String getFullName();
    void setFullName(String fullName);

    /**
     * Points to the live user row, not to another history row.
     */
    UserMapping getManager();
    void setManager(UserMapping manager);

    DesignationMapping getDesignation();
    void setDesignation(DesignationMapping designation);

    @NotNull
    String getCreator();
    void setCreator(String creator);

    @NotNull
    Timestamp getCreated();
    void setCreated(Timestamp created);

    /**
     * The creator and modifier audit fields are required, and must be set before saving.
     */
    @NotNull
    String getModifiedBy();
    void setModifiedBy(String modifiedBy);

    @NotNull
    Timestamp getModified();
    void setModified(Timestamp modified);

    boolean getAdminRoleAcknowledged();
    void setAdminRoleAcknowledged(boolean adminRoleAcknowledged);

    boolean getUserManagerAcknowledged();
    void setUserManagerAcknowledged(boolean userManagerAcknowledged);

    /**
     * One-to-many reverse of UserRoleHistoryMapping.getUserHistory.
     */
    @OneToMany(reverse = "getUserHistory")
    UserRoleHistoryMapping[] getRolesHistory();

    /**
     * Unlike UserMapping, this flag is required here and defaults to false.
     */
    @NotNull
    @Default ("false")
    boolean getCanAccess();
    void setCanAccess(boolean canAccess);

    @NotNull
    @Default ("true")
    boolean getIsActive();
    void setIsActive(boolean isActive);

    @NotNull
    @Default ("false")
    boolean getIsDeleted();
    void setIsDeleted(boolean isDeleted);

    String getJiraUsername();
    void setJiraUsername(String jiraUsername);

    /**
     * Many-to-many through UserTeamHistoryMapping, reaching the team snapshots through its
     * getTeamHistory.
     */
    @ManyToMany(value = UserTeamHistoryMapping.class, reverse = "getUserHistory", through = "getTeamHistory")
    TeamHistoryMapping[] getTeams();

    String getExternalId();
    void setExternalId(String externalId);

    /**
     * The link to the live user is nullable.
     */
    UserMapping getUser();
    void setUser(UserMapping user);

    /**
     * A second one-to-many to the same role-history type, declared without a reverse name.
     */
    @OneToMany
    UserRoleHistoryMapping[] getUserRoleHistory();

    /**
     * Gives the join rows themselves, with their audit fields, rather than the team snapshots
     * reached by getTeams.
     */
    @OneToMany
    UserTeamHistoryMapping[] getUserTeamHistoryTeams();
}
