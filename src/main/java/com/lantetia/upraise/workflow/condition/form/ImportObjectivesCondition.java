/*
 * Passes when the form behind the distribution user has at least one field of type
 * ImportObjectives. The type argument only has to be non-blank, and its value is never compared.
 */
package com.lantetia.upraise.workflow.condition.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Field;
import com.lantetia.upraise.models.form.Form;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ImportObjectivesCondition implements Condition {
    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        String type = (String) args.get("type");
        boolean result = false;
        try {
            // A blank or missing type fails the condition.
            if (!StringUtils.isNotBlank(type)) {
                return false;
            }
            // Any exception in the lookup chain, such as a missing distributionUser, distribution
            // or form, is swallowed and the result is false.
            DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
            Form form = distUser.getDistribution().getForm();
            for (Field field : form.getFields()) {
                if ("ImportObjectives".equals(field.getType())) {
                    result = true;
                    // One matching field is enough, so the scan stops at the first one.
                    break;
                }
            }
        } catch (Exception e) {

        }
        return result;
    }
}
