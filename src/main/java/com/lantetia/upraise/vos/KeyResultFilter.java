package com.lantetia.upraise.vos;

/**
 * Search filter for key results: the searching user, the objectives to look in and the owners.
 */
public class KeyResultFilter extends Filter {

	private String loggedInUser;
	private long[] objectiveIds;
	private String[] owners;

	public KeyResultFilter() {
		super();
	}

	public String getLoggedInUser() {
		return loggedInUser;
	}

	public void setLoggedInUser(String loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

	public long[] getObjectiveIds() {
		return objectiveIds;
	}

	public void setObjectiveIds(long[] objectiveIds) {
		this.objectiveIds = objectiveIds;
	}

	public String[] getOwners() {
		return owners;
	}

	public void setOwners(String[] owners) {
		this.owners = owners;
	}
}
