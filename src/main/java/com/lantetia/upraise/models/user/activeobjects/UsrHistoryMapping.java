/*
 * Active Objects entity for the USR_HISTORY table: each row ties a required history revision and
 * user to an optional manager and designation, a required text value and an action string.
 */
package com.lantetia.upraise.models.user.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("USR_HISTORY")
public interface UsrHistoryMapping extends EntityLong
{
    @NotNull
    public HistoryRevisionMapping getHistoryRevision();
    public void setHistoryRevision(HistoryRevisionMapping historyRevision);

    @NotNull
    public UserMapping getUser();
    public void setUser(UserMapping user);

    public UserMapping getManager();
    public void setManager(UserMapping manager);

    public DesignationMapping getDesignation();
    public void setDesignation(DesignationMapping designation);

    @StringLength(StringLength.UNLIMITED)
    @NotNull
    public String getValue();
    public void setValue(String value);

    public String getAction();
    public void setAction(String action);
}
