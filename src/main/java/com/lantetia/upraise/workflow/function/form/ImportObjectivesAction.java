/*
 * Saves each entry of the imported_objectives transient map as an ImportedObjective tied to the
 * distribution user, through ResponseService.importObjective.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.ImportedObjective;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class ImportObjectivesAction implements FunctionProvider {
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Map<Integer, Double> imported_objectives = (Map<Integer, Double>) transientVars.get("imported_objectives");
        // Nothing is saved unless the distribution user exists, is in the IMPORT_OBJECTIVES status
        // and the map is present. An empty map saves nothing.
        if (distUser != null && distUser.getStatus() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus() && imported_objectives != null) {
            ResponseService responseService = StaticAccessor.getResponseService();
            for (Map.Entry<Integer, Double> entry : imported_objectives.entrySet()) {
                // A null id makes each objective new. For example, the map {3=0.5, 8=1.0} yields
                // two ImportedObjective objects with those key and value pairs, each saved by its
                // own call.
                ImportedObjective obj = new ImportedObjective(null, entry.getKey(), entry.getValue(), distUser);
                responseService.importObjective(obj);
            }

        }
    }
}
