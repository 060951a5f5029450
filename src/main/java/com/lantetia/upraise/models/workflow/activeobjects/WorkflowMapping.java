/*
 * Active Objects entity for the WORKFLOWS table, storing a workflow's name, display name and
 * descriptor text, optional creator and modifier audit fields, an optional image URL, and old name
 * and audit values.
 */
package com.lantetia.upraise.models.workflow.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import java.sql.Timestamp;

import javax.annotation.Nullable;

import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("WORKFLOWS")
public interface WorkflowMapping extends EntityLong
{
    String getName();
    void setName(String name);

    /**
     * An unlimited length lets the descriptor hold long text, while every other string column
     * keeps the default length limit.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescriptor();
    void setDescriptor(String descriptor);

    @Nullable
    String getCreatedBy();
    void setCreatedBy(String createdBy);

    @Nullable
    Timestamp getCreated();
    void setCreated(Timestamp created);

    @Nullable
    String getModifiedBy();
    void setModifiedBy(String modifiedBy);

    @Nullable
    Timestamp getModified();
    void setModified(Timestamp modified);

    @Nullable
    String getImageUrl();
    void setImageUrl(String imageUrl);

    String getDisplayName();
    void setDisplayName(String displayName);

    String getOldName();
    void setOldName(String oldName);

    String getOldCreatedBy();
    void setOldCreatedBy(String oldCreatedBy);

    String getOldModifiedBy();
    void setOldModifiedBy(String oldModifiedBy);
}
