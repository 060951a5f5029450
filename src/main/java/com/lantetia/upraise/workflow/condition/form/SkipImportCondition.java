/*
 * Passes when the form's only field is an ImportObjectives field and the imported_objectives
 * transient map is empty.
 */
package com.lantetia.upraise.workflow.condition.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class SkipImportCondition implements Condition {
    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        boolean result = false;
        try {

            DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
            Form form = distUser.getDistribution().getForm();
            // A missing imported_objectives map throws on size(). The catch prints the trace, and
            // the condition fails.
            Map<Integer, Double> imported_objectives = (Map<Integer, Double>) transientVars.get("imported_objectives");
            // is there object import field in form
            if (form.getFields().size() == 1 && imported_objectives.size() == 0) {
                for (Field field : form.getFields()) {
                    if ("ImportObjectives".equals(field.getType())) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
