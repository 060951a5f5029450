package com.lantetia.upraise.models.form;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A base template forms are made from (FORM_TEMPLATE row), e.g. raw_appraisal_template. Its
 * settings JSON holds the FormTemplateSettings: name and description keys, the ids of the
 * workflows it supports, its sections and the other settings it offers.
 */
public class FormTemplate {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private Long id;
	private String internalName;
	private String settings;
	private String templateType;
	/**
	 * Key of a FormTemplateResponderTypeEnum.
	 */
	private String responderType;
	private String createdBy;
	private String modifiedBy;

	public FormTemplate(Long id, String internalName, String settings, String templateType, String responderType,
			String createdBy, Timestamp created, String modifiedBy, Timestamp modified) {
		this.id = id;
		this.internalName = internalName;
		this.settings = settings;
		this.templateType = templateType;
		this.responderType = responderType;
		this.createdBy = createdBy;
		this.modifiedBy = modifiedBy;
	}

	public Long getId() {
		return id;
	}

	public String getInternalName() {
		return internalName;
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	public String getTemplateType() {
		return templateType;
	}

	public String getResponderType() {
		return responderType;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	/**
	 * The settings parsed, on every call; null when there are none or they do not parse.
	 */
	public FormTemplateSettings getTemplateSettings() {
		if (StringUtils.isBlank(settings)) {
			return null;
		}
		try {
			return MAPPER.readValue(settings, FormTemplateSettings.class);
		} catch (IOException e) {
			return null;
		}
	}
}
