/*
 * Workflow function that sets the status of the distribution that owns the current distribution
 * user. The status code is taken from a meta attribute of the workflow action being run, not from
 * the function arguments.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.FormService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateDistributionStatus implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Integer actionId = (Integer) transientVars.get("actionId");
		WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");
		// The actionId from the transient variables selects the running action in the workflow
		// descriptor, and that action's meta attributes carry the configured status.
		ActionDescriptor ad = wd.getAction(actionId);
		
		Map actionMetaAttr = ad.getMetaAttributes();
		
		String distStatusIdStr = (String) actionMetaAttr.get("upraise.dist.status.id");
		
		// There is no update when the action lacks a "upraise.dist.status.id" meta attribute or it
		// is blank; a non-numeric value makes Integer.valueOf throw.
		if (!StringUtils.isBlank(distStatusIdStr)) {
			FormService formService = StaticAccessor.getFormService();
			formService.setDistributionStatus(distUser.getDistribution().getId(), Integer.valueOf(distStatusIdStr));
		}
		
	}
}
