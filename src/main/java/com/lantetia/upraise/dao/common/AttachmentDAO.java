/*
 * Declares creating, finding by id, listing and deleting attachments; the listing is keyed by an
 * entity name and entity id pair.
 */
package com.lantetia.upraise.dao.common;

import com.lantetia.upraise.models.common.Attachment;

import java.util.List;

/**
 * Attachment DAO interface
 * 
 */

public interface AttachmentDAO {

	public Attachment createAttachement(Attachment a);

	public Attachment findById(Long id);

	public List<Attachment> getAllAttachements(String entityName,
			Long entityId);

	public boolean deleteAttachement(Attachment a);
	
}
