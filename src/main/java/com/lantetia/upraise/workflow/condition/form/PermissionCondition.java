/*
 * Checks the single rule named by the permission argument for the workflow caller, against the
 * distributionUser transient variable. The caller's username comes from the workflow context and
 * is also looked up as a User for the role rules. Identity rules compare it with the HR, reviewer,
 * about user or current assignee usernames. Status rules compare the distribution user's status
 * codes with DistributionUserStatusEnum values. A missing or unknown rule name yields false.
 */
package com.lantetia.upraise.workflow.condition.form;

import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.FormPermission;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class PermissionCondition implements Condition {
    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String caller = context.getCaller();
        UserService userService = StaticAccessor.getUserService();
        // The User is looked up on every call, but only the role rules use it:
        // HAS_CREATE_DIST_PERM, HAS_HR_ROLE, HAS_HR_ROLE_NOT_PARTICIPANT and IS_ASSIGNED_HR.
        User user = userService.findByUsername(null, caller);

        String permissionToCheck = (String) args.get("permission");
        boolean result = false;
        // With no permission argument, every branch is skipped and the condition fails.
        if (permissionToCheck != null) {
            DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
            if (permissionToCheck.equals("HAS_CREATE_DIST_PERM")) {
                result = FormPermission.hasCreateDistribution(user);
            } else if (permissionToCheck.equals("HAS_HR_ROLE")) {
                // A super admin counts as having the HR role, here and in the other HR rules.
                result = user.hasHRRole() || user.isSuperAdmin();
            } else if (permissionToCheck.equals("HAS_HR_ROLE_NOT_PARTICIPANT")) {
                // Passes only when the caller is the HR set on this distribution user and holds HR
                // or super admin rights. A null HR fails instead of throwing.
                if (distUser.getHr() != null && caller.equals(distUser.getHr().getUsername()) && (user.hasHRRole() || user.isSuperAdmin())) {
                    result = true;
                } else {
                    result = false;
                }
            } else if (permissionToCheck.equals("ASSIGNED_REVIEWER_ONLY")) {
                // Both must hold: the caller is the reviewer and also holds the assignment.
                // ASSIGNED_ABOUT_ONLY below does the same for the about user.
                if (caller.equals(distUser.getReviewer().getUsername()) &&
                        caller.equals(distUser.getAssignedTo().getUsername())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("ASSIGNED_ABOUT_ONLY")) {
                if (caller.equals(distUser.getUser().getUsername()) &&
                        caller.equals(distUser.getAssignedTo().getUsername())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("ASSIGNED_USER_ONLY")) {
                // Passes for whoever holds the assignment, whatever their role.
                if (caller.equals(distUser.getAssignedTo().getUsername())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("ABOUT_USER_ONLY")) {
                if (caller.equals(distUser.getUser().getUsername())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("REVIEWER_ONLY")) {
                if (caller.equals(distUser.getReviewer().getUsername())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("ABOUT_ONLY")) {
                // Same test as ABOUT_USER_ONLY, but a null about user fails here instead of being
                // dereferenced.
                if (distUser.getUser() != null && caller.equals(distUser.getUser().getUsername())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("HAS_REVIEWER_STARTED")) {
                // Each status rule tests one exact code. For example, a reviewer already at
                // SUBMITTED fails HAS_REVIEWER_STARTED.
                if (distUser.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("HAS_ABOUT_STARTED")) {
                if (distUser.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("HAS_REVIEWER_SUBMITTED")) {
                if (distUser.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("HAS_ABOUT_SUBMITTED")) {
                if (distUser.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("IS_ASSIGNED_HR")) {
                // Passes when the caller is the current assignee and has HR or super admin rights,
                // whether or not they are the HR set on the distribution.
                if (caller.equals(distUser.getAssignedTo().getUsername()) && (user.hasHRRole() || user.isSuperAdmin())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("IS_NOT_IN_IMPORT_OBJECTIVES")) {
                // The only negated rule: it passes for any overall status other than
                // IMPORT_OBJECTIVES.
                if (!distUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("HAS_REVIEWER_COMPLETED")) {
                // Completed means signed off. HAS_ABOUT_COMPLETED checks the about user's
                // signed-off code the same way.
                if (distUser.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus())) {
                    result = true;
                }
            } else if (permissionToCheck.equals("HAS_ABOUT_COMPLETED")) {
                if (distUser.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus())) {
                    result = true;
                }
            }
        }
        return result;
    }
}
