/*
 * Carries the shown details of a Jira user, filled once through the constructor and read-only
 * afterwards, since there are no setters. User holds one of these and is serialized, so this class
 * is Serializable with field access for XML.
 */
package com.lantetia.upraise.vos;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What is shown of a Jira user: key, name, e-mail, avatar URLs by size, display name, time zone
 * and the active and deleted flags.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String name;
	private String emailAddress;
	/**
	 * Avatar URL per size, keyed by the size name.
	 */
	private Map<String, String> avatarUrls;
	private String displayName;
	private boolean active;
	private String timeZone;
	private boolean deleted;

	/**
	 * The avatar map is stored as passed, not copied, so later changes to it by the caller show
	 * here.
	 */
	public UserDetails(String key, String name, String emailAddress, Map<String, String> avatarUrls,
			String displayName, boolean active, String timeZone, boolean deleted) {
		this.key = key;
		this.name = name;
		this.emailAddress = emailAddress;
		this.avatarUrls = avatarUrls;
		this.displayName = displayName;
		this.active = active;
		this.timeZone = timeZone;
		this.deleted = deleted;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public Map<String, String> getAvatarUrls() {
		return avatarUrls;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isActive() {
		return active;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public String toString() {
		// Leaves out e-mail, avatars and time zone, giving a short line for logs.
		return "UserDetails [key=" + key + ", name=" + name + ", displayName=" + displayName + ", active=" + active
				+ ", deleted=" + deleted + "]";
	}
}
