/*
 * Stores feedback tags as Active Objects FeedbackTagMapping rows and hands them out as FeedbackTag
 * models through TransformationUtils. Tags keep a display order in SEQUENCE: createTag appends
 * after the current highest value, and moveTag shifts the tags in between before placing the moved
 * one. Text must not clash with another tag on create or update (checkLabelExists). isTagUsed
 * looks for FeedbackMapping rows that point at a tag; it fills the used flag and blocks deletion.
 */
package com.lantetia.upraise.dao.cf.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.cf.FeedbackTagDAO;
import com.lantetia.upraise.exception.FeedbackTagExistsException;
import com.lantetia.upraise.exception.FeedbackTagUsedException;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackTagMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class FeedbackTagDAOImpl implements FeedbackTagDAO {

	/**
	 * The single handle through which every query, create, save and delete in this class runs.
	 */
	private final ActiveObjects ao;

	public FeedbackTagDAOImpl(ActiveObjects ao) {
		// Fails construction at once with a NullPointerException instead of later on the first
		// query.
		this.ao = Preconditions.checkNotNull(ao);
	}

	/**
	 * Returns all the feedback tags available in system, ordered by sequence.
	 * 
	 */
	@Override
	public List<FeedbackTag> findAll(Long companyId) {

		// Ascending SEQUENCE gives the list in display order; companyId plays no part in the
		// query.
		FeedbackTagMapping[] lst = ao.find(
				FeedbackTagMapping.class,
				Query.select().order("SEQUENCE ASC"));

		List<FeedbackTag> tags = TransformationUtils
				.transformFeedbackTagCollection(Lists.newArrayList(lst));

		// One extra FeedbackMapping query per tag, so 10 tags cost 11 queries in all.
		for (FeedbackTag tag : tags) {
			tag.setIsUsed(isTagUsed(tag.getId()));
		}
		return tags;
	}

	/**
	 * Returns a feedback tag by using a tagId.
	 * 
	 */
	@Override
	public FeedbackTag findById(Long tagId) {
		// The id is narrowed to int, as AO ids are ints here; the same narrowing is used
		// throughout.
		return TransformationUtils.transformFeedbackTag(ao.get(
				FeedbackTagMapping.class, tagId.intValue()));
	}

	/**
	 * Creates a new tag and saves it.
	 * 
	 */
	@Override
	public FeedbackTag createTag(FeedbackTag tag)
			throws FeedbackTagExistsException {
		// Passing -1 as the id excludes no generated row, so any existing tag with the same text
		// counts as a clash.
		if (checkLabelExists(-1L, tag.getText())) {
			throw new FeedbackTagExistsException();
		}
		// New tag lands last, for example after a highest sequence of 5 it gets 6.
		FeedbackTagMapping created = ao.create(FeedbackTagMapping.class,
				new DBParam("TEXT", tag.getText()), new DBParam("DESCRIPTION",
						tag.getDescription()), new DBParam("COLOR_CODE", tag
						.getColorCode()), new DBParam("SEQUENCE",
						getNextSequence()));
		return TransformationUtils.transformFeedbackTag(created);

	}

	/**
	 * Sorts all tags by descending SEQUENCE and adds one to the first; an empty table yields 1.
	 */
	private int getNextSequence() {
		FeedbackTagMapping[] tags = ao.find(FeedbackTagMapping.class,
				Query.select().order("SEQUENCE DESC"));
		if (tags != null && tags.length > 0) {
			return tags[0].getSequence() + 1;
		}
		return 1;
	}

	/**
	 * Updates a tag. Note that the tagId cannot be changed.
	 * 
	 * @throws FeedbackTagExistsException
	 */
	@Override
	public FeedbackTag updateTag(FeedbackTag tag)
			throws FeedbackTagExistsException {

		// Null text means the text is left unchanged, so the clash check is only needed when text
		// is given.
		if (tag.getText() != null) {
			// Excluding the tag's own id lets it keep its current text without tripping the check.
			if (checkLabelExists(tag.getId(), tag.getText())) {
				throw new FeedbackTagExistsException();
			}
		}

		FeedbackTagMapping mapping = ao.get(FeedbackTagMapping.class, tag
				.getId().intValue());

		// Partial update: each null field keeps its stored value; sequence and enabled are never
		// touched here.
		if (tag.getText() != null) {
			mapping.setText(tag.getText());
		}
		if (tag.getDescription() != null) {
			mapping.setDescription(tag.getDescription());
		}
		if (tag.getColorCode() != null) {
			mapping.setColorCode(tag.getColorCode());
		}

		// AO setters are only written to the database on save.
		mapping.save();
		FeedbackTag result = TransformationUtils.transformFeedbackTag(mapping);
		result.setIsUsed(isTagUsed(tag.getId()));
		return result;
	}

	@Override
	public void deleteTag(Long tagId) throws FeedbackTagUsedException {

		// A tag referenced by any feedback cannot be deleted.
		if (isTagUsed(tagId)) {
			throw new FeedbackTagUsedException();
		}

		// Reached only when no feedback refers to the tag.
		FeedbackTagMapping tag = ao.get(FeedbackTagMapping.class,
				tagId.intValue());
		ao.delete(tag);

	}

	@Override
	public void moveTag(Long tagId, Long afterTagId, Boolean firstPosition) {
		// firstPosition wins over afterTagId; with neither given nothing is saved.
		FeedbackTagMapping tag = ao.get(FeedbackTagMapping.class, tagId.intValue());

		if (firstPosition != null && firstPosition) {
			// Tags from 1 up to just before the moved tag move down one place, e.g. moving tag at
			// 4: 1,2,3 become 2,3,4 and the tag takes 1.
			FeedbackTagMapping tags[] = ao.find(FeedbackTagMapping.class, Query
					.select().where("SEQUENCE < ? AND SEQUENCE > ? ",
							tag.getSequence(), 0));
			for (FeedbackTagMapping t : tags) {
				t.setSequence(t.getSequence() + 1);
				t.save();
			}
			tag.setSequence(1);
			tag.save();
		} else if (afterTagId != null && afterTagId > 0) {
			FeedbackTagMapping afterTag = ao.get(FeedbackTagMapping.class,
					afterTagId.intValue());

			int afterTagSeq = afterTag.getSequence();
			int origTagSeq = tag.getSequence();

			// Moving later, e.g. tag at 2 after tag at 5: 3,4,5 become 2,3,4 and the tag takes 5,
			// right behind the after tag now at 4.
			if (origTagSeq < afterTagSeq) {
				FeedbackTagMapping tags[] = ao.find(FeedbackTagMapping.class,
						Query.select().where(
								"SEQUENCE <= ? AND SEQUENCE > ? ", afterTagSeq,
								origTagSeq));
				for (FeedbackTagMapping t : tags) {
					t.setSequence(t.getSequence() - 1);
					t.save();
				}
				tag.setSequence(afterTagSeq);
				tag.save();
			} else {
				// Moving earlier, e.g. tag at 6 after tag at 2: 3,4,5 become 4,5,6 and the tag
				// takes 3.
				FeedbackTagMapping tags[] = ao.find(FeedbackTagMapping.class,
						Query.select().where("SEQUENCE < ? AND SEQUENCE > ? ",
								origTagSeq, afterTagSeq));
				for (FeedbackTagMapping t : tags) {
					t.setSequence(t.getSequence() + 1);
					t.save();
				}
				tag.setSequence(afterTagSeq + 1);
				tag.save();
			}

		}
	}

	/**
	 * True when a row other than tagId has exactly this text, as judged by the database's
	 * equality.
	 */
	private boolean checkLabelExists(Long tagId, String text) {
		FeedbackTagMapping[] tags = ao
				.find(FeedbackTagMapping.class, Query
						.select().where("TEXT = ? AND ID != ? ", text,
								tagId.intValue()));
		return tags != null && tags.length > 0;
	}

	/**
	 * Used means at least one feedback row stores this tag's id in FEEDBACK_TAG_ID.
	 */
	private boolean isTagUsed(Long tagId) {
		FeedbackMapping[] feedbacks = ao.find(FeedbackMapping.class, Query
				.select().where("FEEDBACK_TAG_ID = ?", tagId.intValue()));

		if (feedbacks != null && feedbacks.length > 0) {
			return true;
		}

		return false;
	}

	@Override
	public FeedbackTag disableEnableTag(FeedbackTag tag) throws FeedbackTagUsedException {
		// Flips the enabled flag whatever the current usage; the returned tag's used flag is not
		// filled in.
		FeedbackTagMapping mapping = ao.get(FeedbackTagMapping.class, tag.getId()
				.intValue());
		if (mapping.isEnabled()) {
			mapping.setEnabled(false);
		} else {
			mapping.setEnabled(true);
		}
		mapping.save();
		return TransformationUtils.transformFeedbackTag(mapping);
	}

}
