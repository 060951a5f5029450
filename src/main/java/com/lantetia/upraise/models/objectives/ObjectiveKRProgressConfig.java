/*
 * Holds the settings tied to one ObjectiveKeyResult: a JQL string, a field key and an integer
 * aggrFunction code, plus creator, modifiedBy and timestamps. Three constructors cover a fully
 * loaded record, a form without id or dates, and a form with id and query parts only. toJson sends
 * only id, aggrFunction, field and jql. fieldName is extra data that neither toJson nor toString
 * includes.
 */
package com.lantetia.upraise.models.objectives;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveKRProgressConfig {

	/**
	 * Used only to log JSON building failures in toJson.
	 */
	private static final Logger log = LoggerFactory.getLogger(ObjectiveKRProgressConfig.class);

	private Long id;

	private ObjectiveKeyResult objectiveKeyResult;

	private Integer aggrFunction;

	private String field;

	private String jql;

	private String creator;

	private String modifiedBy;

	private Date created;

	private Date modified;
	
	/**
	 * Set only through its setter; no constructor, toString or toJson reads or writes it.
	 */
	private String fieldName;

	public ObjectiveKRProgressConfig(Long id, ObjectiveKeyResult objectiveKeyResult, Integer aggrFunction, String field,
			String jql, String creator, String modifiedBy, Date created, Date modified) {
		super();
		this.id = id;
		this.objectiveKeyResult = objectiveKeyResult;
		this.aggrFunction = aggrFunction;
		this.field = field;
		this.jql = jql;
		this.creator = creator;
		this.modifiedBy = modifiedBy;
		this.created = created;
		this.modified = modified;
	}

	/**
	 * Leaves id, created and modified null, while still setting creator and modifiedBy.
	 */
	public ObjectiveKRProgressConfig(ObjectiveKeyResult objectiveKeyResult, Integer aggrFunction, String field,
			String jql, String creator, String modifiedBy) {
		super();
		this.objectiveKeyResult = objectiveKeyResult;
		this.aggrFunction = aggrFunction;
		this.field = field;
		this.jql = jql;
		this.creator = creator;
		this.modifiedBy = modifiedBy;
	}

	/**
	 * Sets only id, the key result and the query parts; creator, modifiedBy and both dates stay
	 * null.
	 */
	public ObjectiveKRProgressConfig(Long id, ObjectiveKeyResult objectiveKeyResult, Integer aggrFunction, String field,
			String jql) {
		super();
		this.id = id;
		this.objectiveKeyResult = objectiveKeyResult;
		this.aggrFunction = aggrFunction;
		this.field = field;
		this.jql = jql;
	}

	public ObjectiveKRProgressConfig() {
		super();
	}

	/**
	 * Named getID and setID while the field is id. Under field access JAXB uses the field, and
	 * toJson reads the value through this getter.
	 */
	public Long getID() {
		return id;
	}

	public void setID(Long id) {
		this.id = id;
	}

	public ObjectiveKeyResult getObjectiveKeyResult() {
		return objectiveKeyResult;
	}

	public void setObjectiveKeyResult(ObjectiveKeyResult objectiveKeyResult) {
		this.objectiveKeyResult = objectiveKeyResult;
	}

	public Integer getAggrFunction() {
		return aggrFunction;
	}

	public void setAggrFunction(Integer aggrFunction) {
		this.aggrFunction = aggrFunction;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public String toString() {
		// Includes the key result's own toString but leaves out fieldName.
		return "ObjectiveKRProgressConfig [id=" + id + ", objectiveKeyResult=" + objectiveKeyResult + ", aggrFunction="
				+ aggrFunction + ", field=" + field + ", jql=" + jql + ", creator=" + creator + ", modifiedBy="
				+ modifiedBy + ", created=" + created + ", modified=" + modified + "]";
	}

	/**
	 * Builds JSON with id, aggrFunction, field and jql in that order. A JSONException is logged,
	 * and the object is returned with only the keys added before the failure, so callers may get a
	 * partial object.
	 */
	public JSONObject toJson() {
		JSONObject config = new JSONObject();

		try {
			config.put("id", this.getID());
			config.put("aggrFunction", this.getAggrFunction());
			config.put("field", this.getField());
			config.put("jql", this.getJql());
		} catch (JSONException e) {
			log.error("Exception building ObjectiveKRProgressConfig json ", e);
		}
		return config;
	}

}
