/*
 * Data holder for an objective cycle, mapped to XML through its fields. It has two constructors:
 * the full one leaves id null, and the short one fills id, title, dates, status and grading. The
 * grading settings stay a raw JSON string until getGradingSettingsJson parses them on each call.
 */
package com.lantetia.upraise.models.objectives;

import com.lantetia.upraise.utils.DateFormatter;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * An objective cycle (such as a quarter) that objectives are planned and graded in. The grading
 * type is 1 for objective grading and 2 for key result grading; the grading settings are JSON.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveCycle {

	private Long id;
	private String title;
	private String message;
	private Date startDate;
	private Date endDate;
	private String createdBy;
	private Date created;
	private String modifiedBy;
	private Date modified;
	private Integer status;
	private String duration;
	private Integer gradingType;
	private String gradingSettings;
	/**
	 * Starts false, so a new cycle counts as not deleted. Neither constructor sets it; only
	 * setIsDeleted changes it.
	 */
	private Boolean isDeleted = Boolean.FALSE;

	public ObjectiveCycle() {
	}

	/**
	 * Leaves id null, so a cycle built here has no id until setId is called.
	 */
	public ObjectiveCycle(String title, String message, Date startDate, Date endDate, String createdBy, Date created,
			String modifiedBy, Date modified, Integer status, String duration, List<Objective> objectives,
			Integer gradingType, String gradingSettings) {
		this.title = title;
		this.message = message;
		this.startDate = startDate;
		this.endDate = endDate;
		this.createdBy = createdBy;
		this.created = created;
		this.modifiedBy = modifiedBy;
		this.modified = modified;
		this.status = status;
		this.duration = duration;
		this.gradingType = gradingType;
		this.gradingSettings = gradingSettings;
	}

	/**
	 * Builds the short form read along with an objective.
	 */
	public ObjectiveCycle(Long id, String title, Date startDate, Date endDate, Integer status, Integer gradingType,
			String gradingSettings) {
		this.id = id;
		this.title = title;
		this.startDate = startDate;
		this.endDate = endDate;
		this.status = status;
		this.gradingType = gradingType;
		this.gradingSettings = gradingSettings;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Hands endDate, null or not, to DateFormatter.formatDate unchanged.
	 */
	public String getFormattedEndDate() {
		return DateFormatter.formatDate(endDate);
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreated() {
		return created;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public Date getModified() {
		return modified;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getDuration() {
		return duration;
	}

	public Integer getGradingType() {
		return gradingType;
	}

	public String getGradingSettings() {
		return gradingSettings;
	}

	/**
	 * The grading settings parsed as JSON; null when they are missing or do not parse.
	 */
	public JsonNode getGradingSettingsJson() {
		// Only null is checked here. A string that fails to parse falls into the catch below and
		// also yields null.
		if (gradingSettings == null) {
			return null;
		}
		try {
			// A new ObjectMapper is created and the string reparsed on every call. Each caller
			// gets its own tree, so editing the returned node leaves gradingSettings unchanged.
			return new ObjectMapper().readTree(gradingSettings);
		} catch (Exception e) {
			return null;
		}
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	@Override
	public String toString() {
		// Leaves out message, duration, the creator and modification fields and the grading
		// settings, so the text stays short.
		return "ObjectiveCycle [id=" + id + ", title=" + title + ", startDate=" + startDate + ", endDate=" + endDate
				+ ", status=" + status + ", gradingType=" + gradingType + ", isDeleted=" + isDeleted + "]";
	}
}
