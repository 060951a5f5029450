/*
 * Declares creation, lookup by id, deletion and listing by parent type and id for attachments;
 * @Transactional runs each call through this interface inside an Active Objects transaction.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.models.common.Attachment;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface AttachmentService {
	
	 public Attachment createAttachement(Attachment attachment);
	 public Attachment findById(Long id);
	 public boolean deleteAttachement(Attachment attachment);
	 public List<Attachment> getAllAttachements(String parentType,Long parentId);

}
