/*
 * Workflow function that saves the form held in the transient variables through the form service's
 * updateForm. It sets no status itself, so any change must already be on the form object.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.FormService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class UpdateFormStatus implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		
		Form form = (Form)transientVars.get("form");
		
		FormService formService = StaticAccessor.getFormService();
		formService.updateForm(form);
	}
}
