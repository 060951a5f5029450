/*
 * Implements every migration check by calling the same-named method on a MigrationDAOImpl and
 * returning its flag unchanged, so all querying lives in that DAO. No method reads another's
 * result or keeps state beyond the DAO reference, so the checks can be called in any order.
 * Transaction handling comes from the interface annotation, not from this class.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.dao.common.activeobjects.MigrationDAOImpl;

public class MigrationServiceImpl implements MigrationService {

	/**
	 * Typed as the concrete Active Objects DAO class rather than an interface, so it is bound to
	 * that implementation and cannot take another DAO type without changing this field.
	 */
	private final MigrationDAOImpl dao;

	/**
	 * Stores the DAO without a null check, so a null here surfaces only as a NullPointerException
	 * when a check is first called.
	 */
	public MigrationServiceImpl(MigrationDAOImpl dao) {
		this.dao = dao;
	}

	@Override
	public boolean checkRoleIsEmpty() {
		// This and every check below return the DAO's boolean with no caching, so repeated calls
		// go to the DAO again each time.
		return dao.checkRoleIsEmpty();
	}

	@Override
	public boolean checkFeedbackVisibility() {
		return dao.checkFeedbackVisibility();
	}

	@Override
	public boolean checkFeedbackCreator() {
		return dao.checkFeedbackCreator();
	}

	@Override
	public boolean checkFeedbackReciver() {
		return dao.checkFeedbackReciver();
	}

	@Override
	public boolean checkFeedbackSharedUser() {
		return dao.checkFeedbackSharedUser();
	}

	@Override
	public boolean checkFeedbackRequestForUser() {
		return dao.checkFeedbackRequestForUser();
	}

	@Override
	public boolean checkFeedbackRequestForReviewer() {
		return dao.checkFeedbackRequestForReviewer();
	}

	@Override
	public boolean checkLabelAssociativity() {
		return dao.checkLabelAssociativity();
	}

	@Override
	public boolean checkFeedbackLabel() {
		return dao.checkFeedbackLabel();
	}

	@Override
	public boolean checkObjectiveLabel() {
		return dao.checkObjectiveLabel();
	}

	@Override
	public boolean checkTeamType() {
		return dao.checkTeamType();
	}

	@Override
	public boolean checkTeamGroup() {
		return dao.checkTeamGroup();
	}

	@Override
	public boolean checkUserStatus() {
		return dao.checkUserStatus();
	}

	@Override
	public boolean checkIssueProjectRestriction() {
		return dao.checkIssueProjectRestriction();
	}

	@Override
	public boolean checkFeedbackProjectRestriction() {
		return dao.checkFeedbackProjectRestriction();
	}

	@Override
	public boolean checkOkrProjectRestriction() {
		return dao.checkOkrProjectRestriction();
	}

	@Override
	public boolean checkFormWorkflowNames() {
		return dao.checkFormWorkflowNames();
	}

	@Override
	public boolean checkFormLabel() {
		return dao.checkFormLabel();
	}

	@Override
	public boolean checkFrmTempCreatedByModifiedBy() {
		return dao.checkFrmTempCreatedByModifiedBy();
	}

	@Override
	public boolean checkFrmTemp360InternalName() {
		return dao.checkFrmTemp360InternalName();
	}

	@Override
	public boolean checkFrmTempTemplateType() {
		return dao.checkFrmTempTemplateType();
	}

	@Override
	public boolean checkFormModifiedBy() {
		return dao.checkFormModifiedBy();
	}

	@Override
	public boolean checkFormStatus() {
		return dao.checkFormStatus();
	}

	@Override
	public boolean checkFrmFieldSettingForYesNo() {
		return dao.checkFrmFieldSettingForYesNo();
	}

	@Override
	public boolean checkFrmDistributionAnonymity() {
		return dao.checkFrmDistributionAnonymity();
	}

	@Override
	public boolean checkFrmDistributionReminders() {
		return dao.checkFrmDistributionReminders();
	}

	@Override
	public boolean checkFrmDistributionUserFormId() {
		return dao.checkFrmDistributionUserFormId();
	}

	@Override
	public boolean checkFrmTeamMemberWorkflow() {
		return dao.checkFrmTeamMemberWorkflow();
	}

	@Override
	public boolean checkFrm360Workflow() {
		return dao.checkFrm360Workflow();
	}

	@Override
	public boolean checkFrmReviewersManagerWorkflow() {
		return dao.checkFrmReviewersManagerWorkflow();
	}

	@Override
	public boolean checkFrmUpRaiseAdminWorkflow() {
		return dao.checkFrmUpRaiseAdminWorkflow();
	}

}
