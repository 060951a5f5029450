/*
 * Holds one confidence level as a numeric id plus display name, key, color code and score range,
 * all plain settable fields that JAXB binds directly; toJson exposes only the display name and
 * color code.
 */
package com.lantetia.upraise.models.objectives;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfidenceStatus implements Serializable {

	/**
	 * A fixed serialization version keeps Java-serialized instances readable after recompiling, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 8458976045540235071L;

	private int id;

	private String displayName;

	private String key;

	private String colorCode;

	private String scoreRange;

	/**
	 * Builds a status known only by its id; name, key, color and range stay null until set.
	 */
	public ConfidenceStatus(int id) {
		this.id = id;
	}

	public ConfidenceStatus(int id, String displayName, String key, String colorCode, String scoreRange) {
		this.id = id;
		this.displayName = displayName;
		this.key = key;
		this.colorCode = colorCode;
		this.scoreRange = scoreRange;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getScoreRange() {
		return scoreRange;
	}

	public void setScoreRange(String scoreRange) {
		this.scoreRange = scoreRange;
	}

	/**
	 * Returns JSON with displayName and colorCode only, leaving out id, key and scoreRange. A
	 * JSONException from put is dropped, and the object is returned with whatever was added before
	 * it.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("displayName", getDisplayName());
			obj.put("colorCode", getColorCode());
		} catch (JSONException e) {
			// do nothing
		}
		return obj;
	}

	@Override
	public String toString() {
		return "ConfidenceStatus [id=" + id + ", displayName=" + displayName + ", key=" + key + ", colorCode="
				+ colorCode + ", scoreRange=" + scoreRange + "]";
	}

}
