/*
 * Reassigns the distribution user to its reviewer's manager through
 * FormService.assignToReviewerManager. When the assignee's username changes, the new assignee is
 * granted a share of the workflow's response.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

public class AssignToReviewerManager implements FunctionProvider {
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {

        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Response response = (Response) transientVars.get("response");
        FormService formService = StaticAccessor.getFormService();
        // Taken before the service call, because the comparison below needs the username as it
        // was.
        String oldAssignee = distUser.getAssignedTo().getUsername();
        // assign to manager
        distUser = formService.assignToReviewerManager(distUser.getId());
        // is user assigned to different one then share response withassigned one
        String newAssignee = distUser.getAssignedTo().getUsername();
        // If the assignee is unchanged, for example because the manager already held it, nothing
        // is shared.
        if (!oldAssignee.equals(newAssignee)) {
            ResponseService responseService = StaticAccessor.getResponseService();
            // The response from transientVars must have a non-null sharings list. It is appended
            // to in place, set back and saved, and the saved copy is kept only in the local
            // variable.
            List<ResponseShare> shareList = response.getSharings();
            ResponseShare rs = new ResponseShare(null, response, distUser.getAssignedTo());
            shareList.add(rs);
            response.setSharings(shareList);
            response = responseService.updateResponseSharing(response);
        }

    }
}
