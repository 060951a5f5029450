/*
 * Workflow function whose execute reads none of its inputs and changes no state when the workflow
 * engine calls it.
 */
package com.lantetia.upraise.workflow.function.form;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class ShareWithConfiguredUsers implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		
	}

}
