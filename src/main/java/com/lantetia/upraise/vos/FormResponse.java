/*
 * Bundles what one form response view needs: the form, its distribution, a distribution user and
 * the grouped user wrappers, the response, the workflow actions and whether the user is a manager.
 * Besides accessors it counts users across all wrappers and exposes a shared comparator that
 * orders responses by distribution user status.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserWrapper;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.Response;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FormResponse {
	private Form form;
	private Distribution distribution;
	private DistributionUser distributionUser;

	private List<DistributionUserWrapper> distributionUserWrappers;

	private Response response;
	private List<WorkflowAction> actions;
	private boolean userManager = false;

	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	public Distribution getDistribution() {
		return distribution;
	}

	public void setDistribution(Distribution distribution) {
		this.distribution = distribution;
	}

	public DistributionUser getDistributionUser() {
		return distributionUser;
	}

	public void setDistributionUser(DistributionUser distributionUser) {
		this.distributionUser = distributionUser;
	}

	public boolean isUserManager() {
		return userManager;
	}

	public void setUserManager(boolean userManager) {
		this.userManager = userManager;
	}

	public List<DistributionUserWrapper> getDistributionUserWrappers() {
		return distributionUserWrappers;
	}

	public void setDistributionUserWrappers(List<DistributionUserWrapper> distributionUserWrappers) {
		this.distributionUserWrappers = distributionUserWrappers;
	}

	/**
	 * Adds up each wrapper's user list size and skips a null wrapper list or null user lists, so
	 * it returns 0 instead of failing when nothing is loaded; wrappers with 3 and 2 users give 5.
	 */
	public int getAll360DistributionUsersCount() {
		int count = 0;
		if (distributionUserWrappers != null) {
			for (DistributionUserWrapper distributionUserWrapper : distributionUserWrappers) {
				if (distributionUserWrapper.getDistributionUsers() != null) {
					count += distributionUserWrapper.getDistributionUsers().size();
				}
			}
		}
		return count;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public List<WorkflowAction> getActions() {
		return actions;
	}

	public void setActions(List<WorkflowAction> actions) {
		this.actions = actions;
	}

	/**
	 * Holds no state beyond the fixed order list, so one static instance can serve every sort.
	 */
	public static Comparator<FormResponse> distributionUserStatusComparator = new Comparator<FormResponse>() {
		// sort order of the distribution user statuses; a missing distribution user counts as status 0
		private List<Integer> order = Arrays.asList(0, 1, 2, 4, 3);

		@Override
		public int compare(FormResponse f1, FormResponse f2) {
			Integer s1 = f1.getDistributionUser() != null ? f1.getDistributionUser().getStatus() : 0;
			Integer s2 = f2.getDistributionUser() != null ? f2.getDistributionUser().getStatus() : 0;
			// Compares positions in the order list, not the raw values. Status 4 is at index 3 and
			// status 3 at index 4, so 4 sorts before 3. A status absent from the list gets index
			// -1 and sorts first.
			return Integer.valueOf(order.indexOf(s1)).compareTo(order.indexOf(s2));
		}
	};

}
