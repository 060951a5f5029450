/*
 * Declares the Active Objects entity for the ActivityLog table: the library builds the
 * implementation, each getter and setter pair maps to one column, and Entity supplies the numeric
 * ID. @Preload loads every column together with the row.
 */
package com.lantetia.upraise.models.activitystream.activeobjects;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The database object representation for Upraise Activity Log
 * 
 */
@Preload
@Table(value = "ActivityLog")
public interface ActivityLogMapping extends Entity {

    /**
     * Created and creator are NOT NULL columns, so both must be set before a row is saved.
     */
    @NotNull
    public Timestamp getCreated();

    public void setCreated(Timestamp date);

    @NotNull
    public String getCreator();

    public void setCreator(String user);

    /**
     * UNLIMITED length lifts the default 255-character limit, so long messages are not cut off.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getMessage();

    public void setMessage(String message);

    public String getCategory();

    public void setCategory(String user);

    public String getObjectId();

    public void setObjectId(String id);

    public String getObjectType();

    public void setObjectType(String type);

    public String getObjectParentId();

    public void setObjectParentId(String id);

    @StringLength(StringLength.UNLIMITED)
    @Deprecated
    public String getObjectParentName();
    
    @Deprecated
    public void setObjectParentName(String name);

    public String getActivity();

    public void setActivity(String activity);

    public String getTitle();

    public void setTitle(String title);

    @StringLength(StringLength.UNLIMITED)
    public String getObjectParent();

    public void setObjectParent(String objectParentId);
}
