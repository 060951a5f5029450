/*
 * Reassigns the distribution user to its creator and, if the assignee changed, shares the response
 * with the new assignee. The share is skipped only when the reviewer has the HR role and
 * UserService.checkManagerOfUser returns false for the reviewer and assignee ids.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseShare;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

public class AssignToReviewCreatorInHierachy implements FunctionProvider {
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {

        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Response response = (Response) transientVars.get("response");
        FormService formService = StaticAccessor.getFormService();
        // Captured before assignToCreator, whose returned distribution user holds the new
        // assignee.
        String oldAssignee = distUser.getAssignedTo().getUsername();
        distUser = formService.assignToCreator(distUser.getId());
        // is user assigned to different one then share it with assigned ne
        String newAssignee = distUser.getAssignedTo().getUsername();
        if (!oldAssignee.equals(newAssignee)) {

            // Sharing is the default, and only an HR reviewer triggers the manager check.
            boolean share = true;
            if (distUser.getReviewer().hasHRRole()) {
                UserService userService = StaticAccessor.getUserService();
                // For example, an HR reviewer with id 7 and a new assignee with id 12 get a share
                // only if checkManagerOfUser(7, 12) is true.
                share = userService.checkManagerOfUser(distUser.getReviewer().getId(), distUser.getAssignedTo().getId());
            }
            if (share) {
                ResponseService responseService = StaticAccessor.getResponseService();
                List<ResponseShare> shareList = response.getSharings();
                // The new share has a null id and is appended to the existing sharings list before
                // the whole list is saved. The saved response is kept only locally.
                ResponseShare rs = new ResponseShare(null, response, distUser.getAssignedTo());
                shareList.add(rs);
                response.setSharings(shareList);
                response = responseService.updateResponseSharing(response);
            }

        }

    }
}
