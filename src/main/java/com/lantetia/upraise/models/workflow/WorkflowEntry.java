package com.lantetia.upraise.models.workflow;

/**
 * One running osworkflow instance (OS_WF_ENTRY row); its id is the entry id passed to the workflow
 * engine.
 */
public class WorkflowEntry {

	private long id;
	private String name;
	private int initialized;
	private int state;

	public WorkflowEntry(long id, String name, int initialized, int state) {
		this.id = id;
		this.name = name;
		this.initialized = initialized;
		this.state = state;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getInitialized() {
		return initialized;
	}

	public int getState() {
		return state;
	}
}
