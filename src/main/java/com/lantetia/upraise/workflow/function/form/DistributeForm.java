/*
 * First step of distributing a form to one user. It sets the distribution user's overall status,
 * resets the about and reviewer statuses to draft, links the engine's workflow entry, assigns the
 * reviewer and saves through FormService.updateDistributionUser. It reads the engine's entry,
 * actionId and descriptor transient variables, plus distributionUser and an optional loggedInUser.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.FormService;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DistributeForm implements FunctionProvider {
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        WorkflowEntry we = (WorkflowEntry) transientVars.get("entry");
        Integer actionId = (Integer) transientVars.get("actionId");
        WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");
        ActionDescriptor ad = wd.getAction(actionId);
        Map actionMetaAttr = ad.getMetaAttributes();
        // If set, the running action's upraise.dist.user.status.id meta attribute gives the status
        // code. A non-numeric value makes Integer.valueOf throw NumberFormatException.
        String distUserStatusIdStr = (String) actionMetaAttr.get("upraise.dist.user.status.id");
        if (!StringUtils.isBlank(distUserStatusIdStr)) {
            distUser.setStatus(Integer.valueOf(distUserStatusIdStr));
        } else {
            // Without that attribute the status falls back to OPEN.
            distUser.setStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
        }
        // if form has Import objectives then set status to IMPORT Objectives state
        if (Boolean.valueOf((String) args.get("isImportObjectives"))) {
            distUser.setStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus());
        }
        distUser.setAboutUserStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus());
        distUser.setReviewerStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus());

        // Copies the engine entry's id, name and state into the app's own WorkflowEntry model. The
        // third constructor argument is fixed at 1.
        com.lantetia.upraise.models.workflow.WorkflowEntry uwe = new com.lantetia.upraise.models.workflow.WorkflowEntry(we.getId(), we.getWorkflowName(), 1, we.getState());
        distUser.setWorkflowEntry(uwe);
        // The reviewer becomes the first assignee.
        distUser.setAssignedTo(distUser.getReviewer());
        FormService formService = StaticAccessor.getFormService();

        ApplicationUser loggedInUser = (ApplicationUser) transientVars.get("loggedInUser");
        // modifiedBy is set to the user's key only when a logged-in user was passed; otherwise it
        // is left as it was.
        if (loggedInUser != null) {
            distUser.setModifiedBy(loggedInUser.getKey());
        }
        formService.updateDistributionUser(distUser);
    }
}
