/*
 * Declares transactional management of feedback tags: list by company, look up by id, create and
 * update (both declaring FeedbackTagExistsException), delete (declaring FeedbackTagUsedException),
 * reorder, and toggle a tag's enabled state.
 */
package com.lantetia.upraise.services.tx.cf;

import com.lantetia.upraise.exception.FeedbackTagExistsException;
import com.lantetia.upraise.exception.FeedbackTagUsedException;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface FeedbackTagService {
	List<FeedbackTag> findAll(Long companyId);

	FeedbackTag findById(Long tagId);
	
	FeedbackTag updateTag(FeedbackTag tag) throws FeedbackTagExistsException;

	FeedbackTag createTag(FeedbackTag tag) throws FeedbackTagExistsException;

	void deleteTag(Long tagId) throws FeedbackTagUsedException;

	void moveTag(Long tagId, Long afterTagId, Boolean firstPosition);

	FeedbackTag disableEnableTag(FeedbackTag ftag);
}
