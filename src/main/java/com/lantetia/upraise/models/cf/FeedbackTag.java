/*
 * Describes a tag for feedback with its text, description, display sequence, colour and enabled
 * flag, which JAXB serializes straight from the fields. Identity rests on id alone, through equals
 * and hashCode.
 */
package com.lantetia.upraise.models.cf;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tag that a feedback can carry, shown with its colour and ordered by sequence.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FeedbackTag {

	private Long id;
	private String text;
	private String description;
	private int sequence;
	private String colorCode;
	/**
	 * Starts as TRUE, so the five-argument constructor yields an enabled tag; setIsEnabled(null)
	 * makes isEnabled() return false, since only TRUE counts as enabled.
	 */
	private Boolean isEnabled = Boolean.TRUE;
	/** Whether any feedback carries the tag. */
	private boolean isUsed;

	public FeedbackTag() {
	}

	public FeedbackTag(Long id, String text, String description, int sequence, String colorCode) {
		this.id = id;
		this.text = text;
		this.description = description;
		this.sequence = sequence;
		this.colorCode = colorCode;
	}

	/**
	 * Chains to the five-argument constructor, then replaces the default TRUE with the given flag.
	 */
	public FeedbackTag(Long id, String text, String description, int sequence, String colorCode,
			boolean isEnabled) {
		this(id, text, description, sequence, colorCode);
		this.isEnabled = isEnabled;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public int getSequence() {
		return sequence;
	}

	public String getColorCode() {
		return colorCode;
	}

	public boolean isEnabled() {
		return Boolean.TRUE.equals(isEnabled);
	}

	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * isUsed has no getter; it reaches clients only through JAXB field access.
	 */
	public void setIsUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	/**
	 * Tags are the same when their ids match, so a set keeps each stored tag once.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FeedbackTag)) {
			return false;
		}
		// Compares ids with Objects.equals, so two tags that both have a null id count as equal,
		// and hashCode gives both the hash 0.
		return Objects.equals(id, ((FeedbackTag) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return "FeedbackTag [id=" + id + ", text=" + text + ", sequence=" + sequence + ", colorCode=" + colorCode
				+ ", isEnabled=" + isEnabled + "]";
	}
}
