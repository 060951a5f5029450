/*
 * Declares argument-free boolean checks over stored data covering roles, feedback, labels, teams,
 * users, project restrictions, and form templates, fields, distributions and workflows. What a
 * true result means is decided by the implementation. Every check runs inside an Active Objects
 * transaction through the interface annotation.
 */
package com.lantetia.upraise.services.tx.common;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface MigrationService {

	/**
	 * Each check returns only a flag, so callers learn nothing about which records it concerns.
	 */
	public boolean checkRoleIsEmpty();

	public boolean checkFeedbackVisibility();

	public boolean checkFeedbackCreator();

	public boolean checkFeedbackReciver();

	public boolean checkFeedbackSharedUser();

	public boolean checkFeedbackRequestForUser();

	public boolean checkFeedbackRequestForReviewer();

	public boolean checkLabelAssociativity();

	public boolean checkFeedbackLabel();

	public boolean checkObjectiveLabel();

	public boolean checkTeamType();

	public boolean checkTeamGroup();
	
	public boolean checkUserStatus();

	public boolean checkIssueProjectRestriction();

	public boolean checkFeedbackProjectRestriction();

	public boolean checkOkrProjectRestriction();

	public boolean checkFormWorkflowNames();

	public boolean checkFormLabel();

	public boolean checkFrmTempCreatedByModifiedBy();

	public boolean checkFrmTemp360InternalName();

	public boolean checkFrmTempTemplateType();

	public boolean checkFormModifiedBy();

	public boolean checkFormStatus();

	public boolean checkFrmFieldSettingForYesNo();

	public boolean checkFrmDistributionAnonymity();

	public boolean checkFrmDistributionReminders();

	public boolean checkFrmDistributionUserFormId();

	public boolean checkFrmTeamMemberWorkflow();

	public boolean checkFrm360Workflow();

	public boolean checkFrmReviewersManagerWorkflow();

	public boolean checkFrmUpRaiseAdminWorkflow();
}
