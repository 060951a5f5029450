/*
 * Active Objects entity for the UP_HISTORY_REV table, which records when a revision was created
 * and by whom, with the key type coming from EntityLong.
 */
package com.lantetia.upraise.models.user.activeobjects;

import com.lantetia.upraise.models.common.activeobjects.EntityLong;

import java.util.Date;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("UP_HISTORY_REV")
public interface HistoryRevisionMapping extends EntityLong {

     public Date getCreated();
     public void setCreated(Date created);

     /**
      * Stores a plain numeric user id rather than a UserMapping link, so there is no foreign key
      * behind it.
      */
     public Long getCreatedBy();
     public void setCreatedBy(Long userId);
}
