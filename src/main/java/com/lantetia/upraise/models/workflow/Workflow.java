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
	private String modifiedBy;

	public Workflow(Long id, String name, String descriptor, String createdBy, Timestamp created,
			String modifiedBy, Timestamp modified) {
		this.id = id;
		this.name = name;
		this.descriptor = descriptor;
		this.createdBy = createdBy;
		this.modifiedBy = modifiedBy;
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

	public String getModifiedBy() {
		return modifiedBy;
	}
}
