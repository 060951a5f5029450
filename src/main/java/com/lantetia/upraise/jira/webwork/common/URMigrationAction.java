package com.lantetia.upraise.jira.webwork.common;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.services.tx.common.MigrationService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class URMigrationAction extends BaseWebAction
{
    private static final long serialVersionUID = -1174243840434099698L;
    private final LicenseChecker licenseChecker;
    private final UserService userService;
    private final MigrationService migrationService;
    private final I18nResolver i18n;
    private final SettingsService settingsService;
    private List<String> successMigrationChecks;
    private List<String> warningMigrationChecks;

    public URMigrationAction(final LicenseChecker licenseChecker, final UserService userService, final MigrationService migrationService, final I18nResolver i18n, final SettingsService settingsService)
    {
        this.licenseChecker = licenseChecker;
        this.userService = userService;
        this.migrationService = migrationService;
        this.i18n = i18n;
        this.settingsService = settingsService;
    }

    /**
     * This method return the String indicating velocity template which this page will be mapped with. 
     * @return the migration check page view name, or null when the license check redirects.
     * @throws java.lang.Exception at any exceptional case.
     */
    public String doMigrationPage() throws Exception
    {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null; // License Checker itself redirects to License Page 
        }

        if (!isAuthorizedAdmin(userService)) {
            return "unauthorisedaccess";
        }

        Integer modelVersion = NumberUtils.toInt(settingsService.get("MODEL_VERSION"), 0);
        if (Constants.UPRAISE_LATEST_MODEL_VERSION == modelVersion) {
            addSuccessMigrationChecks(i18n.getText("upraise.model.version.success.check.message"));
        } else {
            addWarningMigrationChecks(i18n.getText("upraise.model.version.warning.check.message", new Serializable[]{modelVersion, Constants.UPRAISE_LATEST_MODEL_VERSION}));
        }

        // role check 
        if (migrationService.checkRoleIsEmpty()) {
            addWarningMigrationChecks(i18n.getText("upraise.user.role.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.user.role.success.check.message"));
        }

        // feedback visibility check
        if (migrationService.checkFeedbackVisibility()) {
            addWarningMigrationChecks(i18n.getText("upraise.feedback.visibility.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.feedback.visibility.success.check.message"));
        }
        //feedback creator column check
        if (migrationService.checkFeedbackCreator()) {
            addWarningMigrationChecks(i18n.getText("upraise.feedback.creator.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.feedback.creator.success.check.message"));
        }

        //feedback reciver column check
        if (migrationService.checkFeedbackReciver()) {
            addWarningMigrationChecks(i18n.getText("upraise.feedback.receiver.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.feedback.receiver.success.check.message"));
        }
        //feedback shared user column check
        if (migrationService.checkFeedbackSharedUser()) {
            addWarningMigrationChecks(i18n.getText("upraise.feedback.shared.user.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.feedback.shared.user.success.check.message"));
        }
        //feedback request for user column check
        if (migrationService.checkFeedbackRequestForUser()) {
            addWarningMigrationChecks(i18n.getText("upraise.feedback.request.feedback.for.user.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.feedback.request.feedback.for.user.success.check.message"));
        }
        //feedback request for receiver column check
        if (migrationService.checkFeedbackRequestForReviewer()) {
            addWarningMigrationChecks(i18n.getText("upraise.feedback.request.receiver.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.feedback.request.receiver.success.check.message"));
        }
        //label association check
        if (migrationService.checkLabelAssociativity()) {
            addWarningMigrationChecks(i18n.getText("upraise.label.association.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.label.association.success.check.message"));
        }

        //feedback-label association check as per in feedback table
        if (migrationService.checkFeedbackLabel()) {
            addWarningMigrationChecks(i18n.getText("upraise.feedback.label.association.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.feedback.label.association.success.check.message"));
        }

        //objective-label association check as per in objective table
        if (migrationService.checkObjectiveLabel()) {
            addWarningMigrationChecks(i18n.getText("upraise.objective.label.association.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.objective.label.association.success.check.message"));
        }

        //teamtype check against team 
        if (migrationService.checkTeamType()) {
            addWarningMigrationChecks(i18n.getText("upraise.team.type.association.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.team.type.association.success.check.message"));
        }

        //teamgroup check against team 
        if (migrationService.checkTeamGroup()) {
            addWarningMigrationChecks(i18n.getText("upraise.team.jira.groups.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.team.jira.groups.success.check.message"));
        }

        //user status  
        if (migrationService.checkUserStatus()) {
            addWarningMigrationChecks(i18n.getText("upraise.user.status.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.user.status.success.check.message"));
        }

        //issue has to default project to any one 
        if (migrationService.checkIssueProjectRestriction()) {
            addWarningMigrationChecks(i18n.getText("upraise.issue.project.restriction.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.issue.project.restriction.success.check.message"));
        }

        //feedback project has to default project to any one 
        if (migrationService.checkFeedbackProjectRestriction()) {
            addWarningMigrationChecks(i18n.getText("upraise.feedback.project.restriction.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.feedback.project.restriction.success.check.message"));
        }

        //objective project has to default project to any one 
        if (migrationService.checkOkrProjectRestriction()) {
            addWarningMigrationChecks(i18n.getText("upraise.objective.project.restriction.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.objective.project.restriction.success.check.message"));
        }

        //form workflow internal name has to be not null and empty
        if (migrationService.checkFormWorkflowNames()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.workflow.name.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.workflow.name.success.check.message"));
        }

        //forms label column has to be not null and empty
        if (migrationService.checkFormLabel()) {
            addWarningMigrationChecks(i18n.getText("upraise.form.label.association.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.form.label.association.success.check.message"));
        }

        // check for forms created by and modified by must not be empty or null
        if (migrationService.checkFrmTempCreatedByModifiedBy()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.template.created.by.modified.by.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.template.created.by.modified.by.success.check.message"));
        }

        // check for forms 360 must not be empty or null
        if (migrationService.checkFrmTemp360InternalName()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.template.360.workflow.internal.name.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.template.360.workflow.internal.name.success.check.message"));
        }

        // check for forms template type entry to be not null and not empty.
        if (migrationService.checkFrmTempTemplateType()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.template.type.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.template.type.success.check.message"));
        }

        // check for forms modifiedBy entry to be not null.
        if (migrationService.checkFormModifiedBy()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.modified.by.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.modified.by.success.check.message"));
        }

        //form status fields must not null nd empty
        if (migrationService.checkFormStatus()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.status.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.status.success.check.message"));
        }

        //check yes/no column value as per isYesNoType column in form's fields table it should not be null
        if (migrationService.checkFrmFieldSettingForYesNo()) {
            addWarningMigrationChecks(i18n.getText("upraise.form.yes.no.field.seetting.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("upraise.form.yes.no.field.seetting.success.check.message"));
        }

        //check anonymity column value as per this column must not be null in form distribution table
        if (migrationService.checkFrmDistributionAnonymity()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.distribution.anonymity.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.distribution.anonymity.success.check.message"));
        }

        //check reminders column value as per this column must not be null in form distribution table
        if (migrationService.checkFrmDistributionReminders()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.distribution.reminder.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.distribution.reminder.success.check.message"));
        }

        //check userFormId column value as per this column must not row with null entry in form distribution table
        if (migrationService.checkFrmDistributionUserFormId()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.distribution.user.form.id.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.distribution.user.form.id.success.check.message"));
        }

        //check history support for team member workflow 
        if (migrationService.checkFrmTeamMemberWorkflow()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.workflow.current.history.step.team.member.workflow.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.workflow.current.history.step.team.member.workflow.success.check.message"));
        }

        //check history support for 360 workflow 
        if (migrationService.checkFrm360Workflow()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.workflow.current.history.step.360.workflow.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.workflow.current.history.step.360.workflow.success.check.message"));
        }

        //check history support for reviewer manager to team member workflow 
        if (migrationService.checkFrmReviewersManagerWorkflow()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.workflow.current.history.step.reviewer.manager.workflow.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.workflow.current.history.step.reviewer.manager.workflow.success.check.message"));
        }

        //check history support for admin workflow 
        if (migrationService.checkFrmUpRaiseAdminWorkflow()) {
            addWarningMigrationChecks(i18n.getText("uprasie.form.workflow.current.history.step.admin.workflow.warning.check.message"));
        } else {
            addSuccessMigrationChecks(i18n.getText("uprasie.form.workflow.current.history.step.admin.workflow.success.check.message"));
        }
        
        setPage("mig_check");
        return "migrationcheckpage";
    }

    public List<String> getSuccessMigrationChecks()
    {
        return successMigrationChecks;
    }

    public void setSuccessMigrationChecks(List<String> successMigrationChecks)
    {
        this.successMigrationChecks = successMigrationChecks;
    }

    public List<String> getWarningMigrationChecks()
    {
        return warningMigrationChecks;
    }

    public void setWarningMigrationChecks(List<String> warningMigrationChecks)
    {
        this.warningMigrationChecks = warningMigrationChecks;
    }

    public void addSuccessMigrationChecks(String check)
    {
        if (successMigrationChecks == null) {
            successMigrationChecks = new ArrayList<String>();
        }
        successMigrationChecks.add(check);
    }

    public void addWarningMigrationChecks(String check)
    {
        if (warningMigrationChecks == null) {
            warningMigrationChecks = new ArrayList<String>();
        }
        warningMigrationChecks.add(check);
    }
}
