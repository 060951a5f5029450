/*
 * Active Objects entity for the ATTACHMENT table, describing one stored file by name, MIME type,
 * size, creator and creation time. The owner is not a foreign key: it is the pair of a parent id
 * and a parent type string, both required.
 */
package com.lantetia.upraise.models.common.activeobjects;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("ATTACHMENT")
public interface AttachmentMapping extends EntityLong {
    @NotNull
    public Long getParentId();

    public void setParentId(Long keyResultId);

    @NotNull
    public String getParentType();

    public void setParentType(String parentType);

    @NotNull
    public String getCreator();

    public void setCreator(String creator);

    @NotNull
    public Timestamp getCreated();

    public void setCreated(Timestamp creationDate);

    @NotNull
    public String getFileName();

    public void setFileName(String filename);

    @NotNull
    public String getMimeType();

    public void setMimeType(String mimeType);

    @NotNull
    public Long getSize();

    public void setSize(Long fileSize);

}
