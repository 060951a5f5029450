/*
 * Represents a comment on an objective, optionally tied to a key result by id and to a parent
 * comment by parentId, with its author, timestamps and sharing settings. canView decides
 * visibility from the super-admin flag, authorship, sharedWith and the commentSharing list, while
 * edit and delete rights come from OkrPermission. The isEditable, isDeletable and canUserView
 * fields are stored flags kept apart from those checks, so callers must set them. JAXB binds
 * fields only, so derived getters such as getCreatedFormatted or getSharingsCSV never reach XML
 * output.
 */
package com.lantetia.upraise.models.objectives;

import com.lantetia.upraise.models.common.CommentSharing;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.UserDetails;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveComment {

	private Long ID;
	private Objective objective;
	private Long parentId;
	private String message;
	private String originalMessage;
	private String creator;
	private UserDetails creatorDetails;
	private Date created;
	private Date modified;
	/**
	 * Boxed, so it stays null until set, unlike isDeletable, which defaults to false.
	 */
	private Boolean isEditable;
	private boolean isDeletable;

	private Long objectiveKeyResultId;

	/**
	 * canView compares this with Constants.COMMENT_SHARED_WITH_ALL; any other value limits viewing
	 * to the creator, super admins and the users in commentSharing.
	 */
	private Integer sharedWith;
	
	private String parentTitle;
	
	public String getParentTitle() {
		return parentTitle;
	}

	public void setParentTitle(String parentTitle) {
		this.parentTitle = parentTitle;
	}

	/**
	 * The users the comment is shared with, matched by username in canView and joined by
	 * getSharingsCSV.
	 */
	private List<CommentSharing> commentSharing;
	
	private List<ObjectiveSharing> parentObjectiveSharings;

	private boolean canUserView;
	private Integer event;
	private Integer okrType;

	public List<CommentSharing> getCommentSharing() {
		return commentSharing;
	}

	public void setCommentSharing(List<CommentSharing> commentSharing) {
		this.commentSharing = commentSharing;
	}

	public Integer getSharedWith() {
		return sharedWith;
	}

	public void setSharedWith(Integer sharedWith) {
		this.sharedWith = sharedWith;
	}

	/**
	 * Sets the parent comment and both timestamps; key result id, event, okrType and sharedWith
	 * stay null.
	 */
	public ObjectiveComment(Long ID, Objective objective, Long parentId, String message, String creator, Date created,
			Date modified) {
		this.ID = ID;
		this.objective = objective;
		this.parentId = parentId;
		this.message = message;
		this.creator = creator;
		this.created = created;
		this.modified = modified;
	}

	/**
	 * Sets event, key result id, okrType and sharedWith; parentId, created and modified stay null.
	 */
	public ObjectiveComment(Long ID, Objective objective, String message, String creator, Integer event,
			Long objectiveKeyResultId, Integer okrType, Integer sharedWith) {
		this.ID = ID;
		this.objective = objective;
		this.message = message;
		this.creator = creator;
		this.event = event;
		this.objectiveKeyResultId = objectiveKeyResultId;
		this.okrType = okrType;
		this.sharedWith = sharedWith;

	}

	public ObjectiveComment() {

	}

	public Long getID() {
		return ID;
	}

	public void setID(Long iD) {
		ID = iD;
	}

	public Objective getObjective() {
		return objective;
	}

	public void setObjective(Objective objective) {
		this.objective = objective;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOriginalMessage() {
		return originalMessage;
	}

	public void setOriginalMessage(String originalMessage) {
		this.originalMessage = originalMessage;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getCreatedFormatted() {
		return DateFormatter.formatDateTime(getCreated());
	}

	public String getRelativeCreatedFormatted() {
		return DateFormatter.getRelativeFormattedDate(getCreated());
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public UserDetails getCreatorDetails() {
		return creatorDetails;
	}

	public void setCreatorDetails(UserDetails creatorDetails) {
		this.creatorDetails = creatorDetails;
	}

	/**
	 * A null username is never the owner. Otherwise the name must equal creator exactly, so a null
	 * creator also gives false.
	 */
	public boolean isOwner(String username) {
		return username != null ? username.equals(getCreator()) : false;
	}

	public Boolean getIsEditable() {
		return isEditable;
	}

	public void setIsEditable(Boolean isEditable) {
		this.isEditable = isEditable;
	}

	/**
	 * Passes this comment to OkrPermission, so the answer there can differ from the stored
	 * isEditable flag.
	 */
	public boolean canEditComment(User loggedInUser) {
		return OkrPermission.hasEditComment(loggedInUser, this);
	}

	public boolean canDeleteComment(User loggedInUser) {
		return OkrPermission.hasDeleteComment(loggedInUser, this);
	}

	public Long getObjectiveKeyResultId() {
		return objectiveKeyResultId;
	}

	public void setObjectiveKeyResultId(Long objectiveKeyResultId) {
		this.objectiveKeyResultId = objectiveKeyResultId;
	}

	/**
	 * Grants view to a super admin, to the creator, or when sharedWith equals the share-with-all
	 * constant. If all three fail, it scans commentSharing for the viewer's username, with no
	 * break, so every entry is visited. Example: creator ann, viewer bob, sharing not for all,
	 * list [ann, bob] gives true at the second entry. creator must be non-null, and so must
	 * commentSharing whenever the first checks fail, or a NullPointerException results.
	 */
	public boolean canView(User loggedIn) {
		boolean canView = loggedIn.isSuperAdmin() || this.creator.equals(loggedIn.getUsername())
				|| this.sharedWith == Constants.COMMENT_SHARED_WITH_ALL ? true : false;
		if (!canView) {
			for (CommentSharing sharing : this.commentSharing) {
				if (sharing.getUsername().equals(loggedIn.getUsername()))
					canView = true;
			}
		}
		return canView;
	}

	public boolean canUserView() {
		return canUserView;
	}

	public void setCanUserView(boolean canView) {
		this.canUserView = canView;
	}

	public Integer getEvent() {
		return event;
	}
 
	public void setEvent(Integer event) {
		this.event = event;
	}

	public Integer getOkrType() {
		return okrType;
	}

	public void setOkrType(Integer okrType) {
		this.okrType = okrType;
	}

	/**
	 * Joins the commentSharing usernames with a comma after each entry but the last, so [ann, bob,
	 * cy] gives ann,bob,cy. A null or empty list gives an empty string.
	 */
	public String getSharingsCSV() {
		StringBuilder asStr = new StringBuilder();
		if (this.commentSharing != null && this.commentSharing.size() > 0) {
			int i = 0;
			int size = this.commentSharing.size();
			for (CommentSharing elm : this.commentSharing) {
				asStr.append(elm.getUsername());
				if (i++ < size - 1)
					asStr.append(",");
			}
		}
		return asStr.toString();
	}

	public List<ObjectiveSharing> getParentObjectiveSharings() {
		return parentObjectiveSharings;
	}

	public void setParentObjectiveSharings(List<ObjectiveSharing> parentObjectiveSharings) {
		this.parentObjectiveSharings = parentObjectiveSharings;
	}

	public boolean getIsDeletable() {
		return isDeletable;
	}

	public void setIsDeletable(boolean isDeletable) {
		this.isDeletable = isDeletable;
	}

	/**
	 * Prints only the objective's ID, or null, rather than the whole objective, and leaves out
	 * creatorDetails and both sharing lists.
	 */
	@Override
	public String toString() {
		return "ObjectiveComment [ID=" + ID + ", objective.id=" + (objective!=null?objective.getID():null) + ", parentId=" + parentId + ", message=" + message
				+ ", originalMessage=" + originalMessage + ", creator=" + creator + ", created=" + created
				+ ", modified=" + modified + ", isEditable=" + isEditable + ", objectiveKeyResultId="
				+ objectiveKeyResultId + ", sharedWith=" + sharedWith + ", canUserView=" + canUserView + ", event="
				+ event + ", okrType=" + okrType + "]";
	}

}
