/*
 * Workflow function that stores the "status" argument as the about-user status of the current
 * distribution user through the form service.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.FormService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateAboutUserStatus implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		
		String abtStatusIdStr = (String) args.get("status");
		
		// A blank or missing status skips the update. Otherwise the value must parse as an int, or
		// Integer.valueOf throws NumberFormatException; for example "3" stores 3.
		if (!StringUtils.isBlank(abtStatusIdStr)) {
			int status = Integer.valueOf(abtStatusIdStr);
			FormService formService = StaticAccessor.getFormService();
			formService.setAboutUserStatus(distUser.getId(), status);
		}
		
	}

}
