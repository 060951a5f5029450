/*
 * Workflow function that sets the distribution user's status both on the object in the transient
 * variables and in storage through the form service. The status comes from the function's "status"
 * argument, or from the running action's meta attributes when that argument is blank.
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

public class UpdateDistributionUserStatus implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Integer actionId = (Integer) transientVars.get("actionId");
		WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");
		ActionDescriptor ad = wd.getAction(actionId);
		
		Map actionMetaAttr = ad.getMetaAttributes();
		
		String distUserStatusIdStr = (String) args.get("status");
		
		// The argument wins over the meta attribute: with argument "5" and meta attribute "7",
		// status 5 is stored.
		if (StringUtils.isBlank(distUserStatusIdStr)) {
			distUserStatusIdStr = (String) actionMetaAttr.get("upraise.dist.user.status.id");
		}
		
		if (!StringUtils.isBlank(distUserStatusIdStr)) {
			int status = Integer.valueOf(distUserStatusIdStr);
			// Updating the in-memory object keeps the instance shared through the transient
			// variables in step with the stored value.
			distUser.setStatus(status);
			FormService formService = StaticAccessor.getFormService();
			formService.setDistributionUserStatus(distUser.getId(), status);
		}
	}
}
