/*
 * Checks a workflow's form response against chosen question sections and blocks the step when any
 * field fails. It reads the form and response from transientVars, and an optional comma-separated
 * list of section ids from args. If that list is blank, every section is validated.
 */
package com.lantetia.upraise.workflow.validator.form;

import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.form.FormQuestionSectionsEnum;
import com.lantetia.upraise.models.form.Response;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FormValidator implements Validator {
	@SuppressWarnings("rawtypes")
	public void validate(Map transientVars, Map args, PropertySet ps)
			throws InvalidInputException, WorkflowException {
		final Form form = (Form) transientVars.get("form");
		final Response response = (Response) transientVars.get("response");
		final String validateSection = (String) args.get("validate.section");
		FormQuestionSectionsEnum[] validateSections = null;
		if (StringUtils.isNotBlank(validateSection)) {
			// comma-separated list of section ids
			String[] validateSectionArr = validateSection.split(",");
			if (validateSectionArr != null && validateSectionArr.length > 0) {
				validateSections = new FormQuestionSectionsEnum[validateSectionArr.length];
				int i = 0;
				for(String s : validateSectionArr){
					// Trimming accepts "1, 2". A non-numeric id such as "x" makes parseInt throw
					// NumberFormatException.
					int sId = Integer.parseInt(s.trim());
					validateSections[i++]= FormQuestionSectionsEnum.getForId(sId);
				}
			}
		}else{
			// A missing or blank setting validates all sections.
			validateSections = FormQuestionSectionsEnum.values();
		}	
		if (form != null && response != null) {
			final Map<Field, String> errors = form.validateResponse(response, validateSections);
			if (errors != null && errors.size() > 0) {
				// The exception carries the field-to-message map, so each failing field is
				// reported.
				throw new InvalidInputException(errors);
			}
		} else {
			// If the form or response is absent, validation fails with this message key.
			throw new InvalidInputException("form.response.not.available");
		}
		
	}
}
