/*
 * Active Objects entity for OS_WF_ENTRY, holding a workflow entry's name, integer initialized and
 * state values, creator and modifier names with their timestamps, and an old name. Both step
 * mappings reference it.
 */
package com.lantetia.upraise.models.workflow.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("OS_WF_ENTRY")
public interface WorkflowEntryMapping extends EntityLong
{
    String getName();
    void setName(String name);

    int getInitialized();
    void setInitialized(int initialized);

    int getState();
    void setState(int state);

    String getCreatedBy();
    void setCreatedBy(String createdBy);

    Timestamp getCreated();
    void setCreated(Timestamp created);

    String getModifiedBy();
    void setModifiedBy(String modifiedBy);

    Timestamp getModified();
    void setModified(Timestamp modified);

    String getOldName();
    void setOldName(String oldName);
}
