/*
 * Implements the attachment service by passing each call unchanged to the injected DAO and
 * returning its result, so validation, persistence and null handling are left to the DAO;
 * transactions come from the interface annotation.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.dao.common.AttachmentDAO;
import com.lantetia.upraise.models.common.Attachment;

import java.util.List;

public class AttachmentServiceImpl implements AttachmentService {

	/**
	 * Set once by the constructor and used by every method.
	 */
	private final AttachmentDAO attachmentDao;
	
	public AttachmentServiceImpl(AttachmentDAO attachmentDao) {
		this.attachmentDao = attachmentDao;
	}
	
	@Override
	public Attachment createAttachement(Attachment attachment) {
		return attachmentDao.createAttachement(attachment);
	}

	@Override
	public boolean deleteAttachement(Attachment attachment) {
		return attachmentDao.deleteAttachement(attachment);
	}

	@Override
	public List<Attachment> getAllAttachements(String parentType, Long parentId) {
		
		// Filtering by parent type and id happens in the DAO; this layer adds no ordering or
		// paging.
		return attachmentDao.getAllAttachements(parentType, parentId);
	}

	@Override
	public Attachment findById(Long id) {
		return attachmentDao.findById(id);
	}

}
