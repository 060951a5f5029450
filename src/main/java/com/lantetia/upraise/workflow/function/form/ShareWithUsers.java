/*
 * Workflow function that passes the response from the transient variables to the response service
 * to update its sharing.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class ShareWithUsers implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		
		Response response = (Response)transientVars.get("response");
		ResponseService responseService = StaticAccessor.getResponseService();
		// The returned response is only assigned to this local, so the transient variable keeps
		// referring to the object that was passed in.
		response = responseService.updateResponseSharing(response);
		
	}

}
