/*
 * Stores attachment records through ActiveObjects and, when an attachment's parent type is "OBJ"
 * or "KR", logs each create or delete as an objective history group holding one history item.
 * createAttachement and deleteAttachement both call createOkrHistory after the attachment row is
 * written or removed. They pass a flag that decides whether the file name goes into NEW_STRING or
 * OLD_STRING. Lookups by id and by parent return transformed Attachment models.
 */
package com.lantetia.upraise.dao.common.activeobjects;

import static com.lantetia.upraise.dao.TransformationUtils.transformAttachment;
import static com.lantetia.upraise.dao.TransformationUtils.transformAttachmentCollection;
import static com.google.common.base.Preconditions.checkNotNull;

import com.lantetia.upraise.dao.common.AttachmentDAO;
import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.models.common.activeobjects.AttachmentMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryGroupMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveHistoryItemMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class AttachmentDAOImpl implements AttachmentDAO{

	private final ActiveObjects ao;


    public AttachmentDAOImpl(final ActiveObjects ao)
    {
        // checkNotNull makes construction fail with a NullPointerException when no ActiveObjects
        // instance is given, so later calls never meet a null ao.
        this.ao = checkNotNull(ao);
    }
	
	@Override
	public Attachment createAttachement(Attachment attachment) {
		//initialize data for attachement mapping object
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
		AttachmentMapping mapping = ao.create(AttachmentMapping.class, new DBParam("PARENT_ID", attachment.getParentId()),
				new DBParam("PARENT_TYPE", attachment.getParentType()), new DBParam("CREATOR", attachment.getCreator()),
				new DBParam("CREATED", current), new DBParam("FILE_NAME", attachment.getFileName()),
				new DBParam("MIME_TYPE", attachment.getMimeType()), new DBParam("SIZE", attachment.getSize()));
		// The caller's object is replaced by the model read back from the created mapping, so the
		// returned attachment and the history entry use the values as stored.
		attachment = transformAttachment(mapping);
		if("OBJ".equals(attachment.getParentType()) || "KR".equals(attachment.getParentType())){
			createOkrHistory(attachment, true);	
		}
		return attachment;
	}

	
	private void createOkrHistory(Attachment attachment, boolean isCreated){
		//initialize data for ObjectiveHistoryGroupMapping
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
		ObjectiveHistoryGroupMapping groupMapping = null; 
		
		// For "OBJ" the parent id is used directly as the objective id; any other type reaching
		// here is handled as a key result parent.
		if ("OBJ".equals(attachment.getParentType())) {

			groupMapping = ao.create(ObjectiveHistoryGroupMapping.class,
					new DBParam("OBJECTIVE_ID", attachment.getParentId()),
					new DBParam("CREATOR", attachment.getCreator()), new DBParam("CREATED", current));

		} else {
			ObjectiveKeyResultMapping okrmapping = ao.get(ObjectiveKeyResultMapping.class,
					attachment.getParentId().intValue());
			// If no key result row has that id, groupMapping stays null and no history is written.
			if (okrmapping != null) {

				groupMapping = ao.create(ObjectiveHistoryGroupMapping.class,
						new DBParam("OBJECTIVE_ID", okrmapping.getObjective().getID()),
						new DBParam("OBJECTIVE_KEY_RESULT_ID", attachment.getParentId()), new DBParam("TYPE", 2),
						new DBParam("CREATOR", attachment.getCreator()), new DBParam("CREATED", current));

			}
		}
		//initialize data for ObjectiveHistoryItemMapping
		if(groupMapping != null){
			// Creation puts the file name in NEW_STRING and deletion in OLD_STRING, so the history
			// item shows the name appearing or disappearing.
			if(isCreated){
			ao.create(ObjectiveHistoryItemMapping.class,
					new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()), new DBParam("FIELD", "attachment"),
					new DBParam("NEW_STRING", attachment.getFileName()));
			}else{
				ao.create(ObjectiveHistoryItemMapping.class,
						new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()), new DBParam("FIELD", "attachment"),
						new DBParam("OLD_STRING", attachment.getFileName()));

			}
		}
			
	}
	
	@Override
	public boolean deleteAttachement(Attachment attachment) {

		// Any exception from the lookup, the delete or the history write turns into false; since
		// history is written after the delete, a history failure still leaves the attachment
		// removed.
		try{
			AttachmentMapping mapping = ao.get(AttachmentMapping.class, attachment.getId());
			ao.delete(mapping);
			// The parent type checked here is the one on the passed attachment, not on the deleted
			// row.
			if("OBJ".equals(attachment.getParentType()) || "KR".equals(attachment.getParentType())){
			   createOkrHistory(attachment, false);	
			}
		}catch(Exception e){
			return false;
		}
		
		return true;
	}

	@Override
	public List<Attachment> getAllAttachements(String parentType, Long parentId) {
		// Rows must match both parent type and parent id and are sorted by CREATED ascending, so
		// the oldest attachment comes first; no match gives an empty array to transform.
		AttachmentMapping[] lst = ao.find(AttachmentMapping.class, 
				Query.select()
				.where("PARENT_TYPE = ? AND PARENT_ID = ?", parentType, parentId)
				.order("CREATED asc"));
		return transformAttachmentCollection(Lists.newArrayList(lst));
	}

	@Override
	public Attachment findById(Long id) {
		AttachmentMapping mapping = ao.get(AttachmentMapping.class, id);
		return transformAttachment(mapping);
	}

}
