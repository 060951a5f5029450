/*
 * Holds one stored file's metadata: parent type and id, name, MIME type, creation time, creator
 * and byte size. Besides plain accessors it derives display values: it passes the creation time to
 * DateFormatter for relative and absolute text, converts bytes to kilobytes, and asks
 * OkrPermission whether a given user may delete this attachment.
 */
package com.lantetia.upraise.models.common;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.permissions.OkrPermission;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Attachment {

	private Long id;
	private String parentType;
	private Long parentId;
	private String fileName;
	private String mimeType;
	private Timestamp created;
	private String creator;
	/**
	 * Raw size in bytes; getSizeInKB recomputes the kilobyte figure from it on every call.
	 */
	private long size;

	public Attachment(Long id, String parentType, Long parentId,
			String fileName, String mimeType, Timestamp created, String creator, long size) {
		this.id = id;
		this.parentType = parentType;
		this.parentId = parentId;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.created = created;
		this.creator = creator;
		setSize(size);
	}

	public Long getId() {
		return id;
	}

	public String getParentType() {
		return parentType;
	}

	public Long getParentId() {
		return parentId;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Timestamp getCreated() {
		return created;
	}

	public String getCreator() {
		return creator;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}
	
	public String getRelativeCreatedFormatted(){
		return DateFormatter.getRelativeFormattedDate(getCreated());
	}
	
	public String getCreatedFormatted(){
		return DateFormatter.formatDateTime(getCreated());
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * Divides the byte count by 1024, rounds to at most four decimals through the pattern, then
	 * parses the text back; for example, 1500 bytes gives 1.46484375, formatted as 1.4648.
	 */
	public double getSizeInKB() {
		// Locale.ROOT symbols keep '.' as the decimal separator, which Double.valueOf needs; a
		// locale using a comma would make the parse throw.
		DecimalFormat kbFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.valueOf(kbFormat.format(size / 1024.0));
	}

	/**
	 * The answer comes entirely from OkrPermission, given the user and this attachment.
	 */
	public boolean canUserDeleteAttachment(User loggedInUser) {
		return OkrPermission.hasDeleteAttachment(loggedInUser, this);
	}
	
}
