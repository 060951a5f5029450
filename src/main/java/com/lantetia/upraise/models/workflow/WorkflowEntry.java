package com.lantetia.upraise.models.workflow;

/**
 * One running osworkflow instance (OS_WF_ENTRY row); its id is the entry id passed to the workflow
 * engine.
 */
public class WorkflowEntry {

	private long id;

	public WorkflowEntry(long id, String name, int initialized, int state) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
