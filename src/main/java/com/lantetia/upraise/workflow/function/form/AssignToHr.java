/*
 * Workflow function that reassigns the distribution user to its HR through FormService.assignToHr,
 * passing only its id.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.FormService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class AssignToHr implements FunctionProvider {
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        // The returned DistributionUser is stored only in the local variable, so the transient
        // variable still holds the object from before the reassignment.
        FormService formService = StaticAccessor.getFormService();
        // assign to hr
        distUser = formService.assignToHr(distUser.getId());
    }
}
