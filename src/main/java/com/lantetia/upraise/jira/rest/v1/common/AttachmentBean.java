/*
 * Carries one attachment's id, creator, creation time, file name, MIME type and size out to REST
 * clients as an "attachment" element; every value is fixed in the constructor and exposed only
 * through getters.
 */
package com.lantetia.upraise.jira.rest.v1.common;

import com.lantetia.upraise.utils.DateTimeFormatAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/*
 * this class holds the details of a file attached to an objective or key result
 */
@XmlRootElement(name = "attachment")
public class AttachmentBean {

	@XmlElement
	private Long id;

	@XmlElement
	private String creator;

	/**
	 * Marshalled through DateTimeFormatAdapter rather than in the default date form, so the text
	 * clients see follows that adapter.
	 */
	@XmlElement
	@XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
	private Date created;

	@XmlElement
	private String fileName;

	@XmlElement
	private String mimeType;

	/**
	 * A primitive long, so unlike the Long id it cannot be null.
	 */
	@XmlElement
	private long size;

	public AttachmentBean(Long id, String creator, Date created, String fileName,
			String mimeType, long size) {
		this.id = id;
		this.creator = creator;
		this.created = created;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.size = size;
	}

	public Long getId() {
		return id;
	}

	public String getCreator() {
		return creator;
	}

	public Date getCreated() {
		return created;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getSize() {
		return size;
	}
}
