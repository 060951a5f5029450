/*
 * Passes only when the distribution user's reviewer status equals the
 * DISTRIBUTION_RESPONSE_REVIEWER_SHARED status code, whatever the caller.
 */
package com.lantetia.upraise.workflow.condition.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.UserService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class HasReviewerSubmitted implements Condition {
    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String caller = context.getCaller();
        UserService userService = StaticAccessor.getUserService();

        boolean result = false;
        // The distributionUser transient variable and its reviewer status must be non-null. The
        // status is unboxed with intValue, so a null there throws NullPointerException instead of
        // failing the condition.
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");

        if (distUser.getReviewerStatus().intValue() == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus()) {
            result = true;
        }
        return result;
    }
}
