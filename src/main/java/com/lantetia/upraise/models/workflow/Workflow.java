package com.lantetia.upraise.models.workflow;

import java.sql.Timestamp;

/**
 * A stored osworkflow definition (WORKFLOWS row). name is the internal name that the code compares
 * against, displayName what users see, descriptor the workflow XML, loaded only on request.
 */
public class Workflow {

	private Long id;
	private String name;
	private String displayName;
	private String descriptor;
	private String createdBy;
	private Timestamp created;
	private String modifiedBy;
	private Timestamp modified;

	public Workflow(Long id, String name, String descriptor, String createdBy, Timestamp created,
			String modifiedBy, Timestamp modified) {
		this.id = id;
		this.name = name;
		this.descriptor = descriptor;
		this.createdBy = createdBy;
		this.created = created;
		this.modifiedBy = modifiedBy;
		this.modified = modified;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Timestamp getCreated() {
		return created;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public Timestamp getModified() {
		return modified;
	}
}
