/*
 * Manages feedback tags by forwarding each call to the injected tag DAO. The checked exceptions
 * declared on create, update and delete propagate to callers unchanged, because nothing here
 * catches them.
 */
package com.lantetia.upraise.services.tx.cf;

import com.lantetia.upraise.dao.cf.FeedbackTagDAO;
import com.lantetia.upraise.exception.FeedbackTagExistsException;
import com.lantetia.upraise.exception.FeedbackTagUsedException;
import com.lantetia.upraise.models.cf.FeedbackTag;

import java.util.List;

public class FeedbackTagServiceImpl implements FeedbackTagService {
	private final FeedbackTagDAO dao;

	public FeedbackTagServiceImpl(FeedbackTagDAO dao) {
		this.dao = dao;
	}

	@Override
	public List<FeedbackTag> findAll(Long companyId){
		return dao.findAll(companyId);
	}

	@Override
	public FeedbackTag findById(Long tagId){
		return dao.findById(tagId);
	}
	@Override
	public FeedbackTag updateTag(FeedbackTag tag) throws FeedbackTagExistsException{
		return dao.updateTag(tag);
	}

	@Override
	public FeedbackTag createTag(FeedbackTag tag) throws FeedbackTagExistsException{
		return dao.createTag(tag);
	}

	@Override
	public void deleteTag(Long tagId) throws FeedbackTagUsedException {
		dao.deleteTag(tagId);
	}

	@Override
	public void moveTag(Long tagId, Long afterTagId, Boolean firstPosition) {
		// The boxed firstPosition flag is passed through as is, so a null value reaches the DAO;
		// all ordering rules live there.
		dao.moveTag(tagId, afterTagId, firstPosition);
	}

	@Override
	public FeedbackTag disableEnableTag(FeedbackTag ftag) {
		return dao.disableEnableTag(ftag);
	}

}
