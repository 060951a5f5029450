/*
 * Models one person's entry in a distributed review form, linking the user the form is about, the
 * reviewer, an optional HR user and the assignee with an overall status and separate about-user
 * and reviewer statuses. The visibility and edit checks combine the logged-in user's identity and
 * roles with those statuses, the distribution's archive state, the closed flag and the workflow
 * name, so they all read state that callers must set first. Score lookups search the attached
 * Response's section and group scores and fall back to 0.0. The anonymity checks ask the
 * Distribution passed in which roles it marks as not anonymous. The helper lists of related
 * entries are filled from outside and merged by getAllChildrenDistributionUsers.
 */
package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.models.workflow.WorkflowEntry;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Mutable bean with no validation in its setters: every rule method reads whatever the fields hold
 * at call time, so the record must be fully populated first.
 */
public class DistributionUser {
	
	public UserDetails getHrDetails() {
		return hrDetails;
	}

	public void setHrDetails(UserDetails hrDetails) {
		this.hrDetails = hrDetails;
	}

	public User getHr() {
		return hr;
	}

	public void setHr(User hr) {
		this.hr = hr;
	}

	public DistributionUser() {
	}

	/**
	 * Sets only the core identity and status fields; details, response, formOpenTill, hr and the
	 * helper lists stay null until set. The no-arg constructor leaves status at 0, because it is a
	 * primitive int.
	 */
	public DistributionUser(Long id,Distribution distribution, User user, User reviewer, WorkflowEntry workflowEntry,int status,
			User assignedTo, Boolean isClosed, Integer aboutUserStatus,
			Integer reviewerStatus, Boolean shareWithAbout) {
		this.id = id;
		this.distribution = distribution;
		this.user = user;
		this.reviewer = reviewer;
		this.workflowEntry = workflowEntry;
		this.status = status;
		this.assignedTo = assignedTo;
		this.isClosed = isClosed;
		this.aboutUserStatus = aboutUserStatus;
		this.reviewerStatus = reviewerStatus;
		this.shareWithAbout = shareWithAbout;
	}

	private Long id;
	private Distribution distribution;
    private User user;
    private User reviewer;
    /**
     * Takes part in equals and hashCode, unlike hr and hrDetails.
     */
    private String reviewerEmail;
    private WorkflowEntry workflowEntry;
    /**
     * Primitive, so it is never null; the rule methods compare it with DistributionUserStatusEnum
     * values either through the boxed getStatus() and equals, or through intValue() and ==.
     */
    private int status;

    private UserDetails userDetails;
    private UserDetails reviewerDetails;
    private User assignedTo;
    private Response response;
    private UserDetails assignedToDetails;
   
    /**
     * The edit checks treat a null value as still open.
     */
    private Boolean isClosed;
    
    private Date formOpenTill;
    /**
     * Both statuses may be null; the edit checks treat null as "not started yet", and the
     * visibility checks treat it as "not submitted".
     */
    private Integer aboutUserStatus;
    private Integer reviewerStatus;
    
    private Boolean shareWithAbout;
    
    private Map<Long,Map<String,ResponseAnswer>> fieldUserResponses;
    
    private UserDetails hrDetails;
    
    /**
     * Only this user can pass isHRAnsEditable or see HR_ONLY group scores before completion; when
     * it is null, both checks fail for everyone.
     */
    private User hr;

    private int responderType;
    
  //helpers
    private List<User> allReviewers;
    /**
     * The four lists of related entries below are filled from outside.
     * getAllChildrenDistributionUsers calls addAll on each of them, so all four must be non-null
     * first or it throws NullPointerException.
     */
    private List<User> peers;
    private List<User> directReports;
    
    private List<DistributionUser> reviewersDistributionUsers;
    private List<DistributionUser> peersDistributionUsers;
    private List<DistributionUser> directReportsDistributionUsers;
    private List<DistributionUser> selfDistributionUsers;
    
    private List<ResponseScore> scores;
    
    private List<ImportedObjective> importedObjectives;
    
    private int index;
    
    /**
     * The audit fields are plain values and are not part of equals, hashCode or toString.
     */
    private String createdBy;
    private Timestamp created;
    private String modifiedBy;
    private Timestamp modified;
    
    
	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}

	public UserDetails getReviewerDetails() {
		return reviewerDetails;
	}

	public void setReviewerDetails(UserDetails reviewerDetails) {
		this.reviewerDetails = reviewerDetails;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public Distribution getDistribution() {
		return distribution;
	}
	public void setDistribution(Distribution distribution) {
		this.distribution = distribution;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public User getReviewer() {
		return reviewer;
	}
	public void setReviewer(User reviewer) {
		this.reviewer = reviewer;
	}
	/**
	 * @return the reviewerEmail
	 */
	public String getReviewerEmail() {
		return reviewerEmail;
	}

	/**
	 * @param reviewerEmail the reviewerEmail to set
	 */
	public void setReviewerEmail(String reviewerEmail) {
		this.reviewerEmail = reviewerEmail;
	}

	public WorkflowEntry getWorkflowEntry() {
		return workflowEntry;
	}
	public void setWorkflowEntry(WorkflowEntry workflowEntry) {
		this.workflowEntry = workflowEntry;
	}
	/**
	 * Autoboxes the primitive status, so callers can call equals on the result without a null
	 * check.
	 */
	public Integer getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public User getAssignedTo() {
		return assignedTo;
	}
	public void setAssignedTo(User assignedTo) {
		this.assignedTo = assignedTo;
	}
	public Response getResponse() {
		return response;
	}
	public void setResponse(Response response) {
		this.response = response;
	}
	public UserDetails getAssignedToDetails() {
		return assignedToDetails;
	}
	public void setAssignedToDetails(UserDetails assignedToDetails) {
		this.assignedToDetails = assignedToDetails;
	}
	public Boolean getIsClosed() {
		return isClosed;
	}
	public void setIsClosed(Boolean isClosed) {
		this.isClosed = isClosed;
	}
	public Date getFormOpenTill() {
		return formOpenTill;
	}
	
	/**
	 * Reads the date pattern from the Jira application properties under the key jira.lf.date.dmy
	 * on each call, then formats formOpenTill without a time zone.
	 */
	public String getFormOpenTillFormatted() {
		String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
	    return DateFormatter.formatWithoutTz(formOpenTill, format);
	}	
	
	public void setFormOpenTill(Date formOpenTill) {
		this.formOpenTill = formOpenTill;
	}
	public Integer getAboutUserStatus() {
		return aboutUserStatus;
	}
	public void setAboutUserStatus(Integer aboutUserStatus) {
		this.aboutUserStatus = aboutUserStatus;
	}
	public Integer getReviewerStatus() {
		return reviewerStatus;
	}
	public void setReviewerStatus(Integer reviewerStatus) {
		this.reviewerStatus = reviewerStatus;
	}
	public Boolean getShareWithAbout() {
		return shareWithAbout;
	}
	public void setShareWithAbout(Boolean shareWithAbout) {
		this.shareWithAbout = shareWithAbout;
	}
	public Map<Long,Map<String,ResponseAnswer>> getFieldUserResponses() {
		return fieldUserResponses;
	}
	public void setFieldUserResponses(Map<Long,Map<String,ResponseAnswer>> fieldUserResponses) {
		this.fieldUserResponses = fieldUserResponses;
	}
	public int getResponderType() {
		return responderType;
	}
	public void setResponderType(int responderType) {
		this.responderType = responderType;
	}

	public List<ResponseScore> getScores() {
		return scores;
	}

	public void setScores(List<ResponseScore> scores) {
		this.scores = scores;
	}
	/**
	 * The subject user always sees their own answers. Anyone else depends on the form's workflow:
	 * the parallel workflow needs both sides submitted or signed off, the one-on-one workflow
	 * needs the about side submitted or signed off, and any other workflow needs a non-null,
	 * non-draft about status. The distribution, its form, the form's workflow and the user must be
	 * non-null, or a NullPointerException is thrown.
	 */
	public boolean isSelfAnsVisible(User loggedInUser){
		Form f = this.distribution.getForm();
		boolean isVisible = false;

		if(loggedInUser.getId().equals(this.getUser().getId())){
			isVisible = true;
		}else if(f.getWorkflow().getName().equals("performance_review_self_manager_parallel")){
			boolean isRevApproved = false;
			boolean isAbtMeApproved = false;
			// Example: about status submitted but reviewer status draft gives isAbtMeApproved true
			// and isRevApproved false, so a reviewer still can't see the self answers.
			if((this.getAboutUserStatus() != null) && (this.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED
					.getStatus()) || this.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF
					.getStatus()))){
				isAbtMeApproved = true;
			}
			if((this.getReviewerStatus() != null) && (this.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED
					.getStatus()) || this.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()))){
				isRevApproved = true;
			}
			if(isAbtMeApproved && isRevApproved){
				isVisible = true;
			}

		}else if(f.getWorkflow().getName().equals("performance_review_one_on_one_discussions")){
			boolean isAAnsSubmitted = false;
			if((this.getAboutUserStatus() != null) && (this.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED
					.getStatus()) || this.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF
					.getStatus()))){
				isAAnsSubmitted = true;
			}
			if(isAAnsSubmitted){
				isVisible = true;
			}

		} else if((this.getAboutUserStatus() != null) && !this.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT
				.getStatus())){

			isVisible = true;
		}
		return isVisible;
	}

	/**
	 * A shared gate comes first: the distribution is not archived, this record is not closed (null
	 * counts as open) and the overall status is not complete. Then only the subject user may edit.
	 * They can edit while the about status is null, draft or team-member-started. In the
	 * one-on-one workflow they can also edit while the overall status is about submitted, reviewer
	 * submitted, reviewer signed off or awaiting sign-off.
	 */
	public boolean isSelfAnsEditable(User loggedInUser){

		boolean isEditable = false;
		if(Constants.DISTRIBUTION_ARCHIVED != this.distribution.getStatus() && (this.getIsClosed() == null || !this.getIsClosed()) && !(this.getStatus()
				.equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()))){
			isEditable = true;
		}

		// Example: the subject user, about status submitted, workflow not one-on-one: the gate
		// passes, but none of the listed states match, so the result is false.
		if(isEditable && loggedInUser.getId().equals(this.getUser().getId())){
			if( this.getAboutUserStatus() == null ||
					this.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT
							.getStatus()) ||
							this.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED
									.getStatus())
									|| 
									(this.distribution.getWorkflow() != null && 
									"performance_review_one_on_one_discussions".equals( this.distribution.getWorkflow().getName())
									&& 
									(this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED
											.getStatus()) || this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED
											.getStatus()) || this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF
											.getStatus()) || this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF
											.getStatus())))
											
											){

				isEditable = true;
			} else {
				isEditable = false;
			}
		} else{
			isEditable = false;
		}
		return isEditable;
	}	

	/**
	 * Mirrors isSelfAnsVisible for the reviewer's answers. The reviewer always sees them; in the
	 * one-on-one workflow others need the reviewer status submitted or signed off, and in other
	 * workflows they need a non-null reviewer status that is not reviewer draft. The parallel
	 * branch is identical to the one in isSelfAnsVisible.
	 */
	public boolean isManagerAnsVisible(User loggedInUser){
		Form f = this.distribution.getForm();

		boolean isVisible = false;

		if(loggedInUser.getId().equals(this.getReviewer().getId())){
			isVisible = true;
		}else if(f.getWorkflow().getName().equals("performance_review_self_manager_parallel")){
			boolean isRevApproved = false;
			boolean isAbtMeApproved = false;
			if((this.getAboutUserStatus() != null) && (this.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED
					.getStatus()) || this.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF
					.getStatus()))){
				isAbtMeApproved = true;
			}
			if((this.getReviewerStatus() != null) && (this.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED
					.getStatus()) || this.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()))){
				isRevApproved = true;
			}
			if(isAbtMeApproved && isRevApproved){
				isVisible = true;
			}

		}else if(f.getWorkflow().getName().equals("performance_review_one_on_one_discussions")){
			boolean isAAnsSubmitted = false;
			// Despite the variable name, this checks the reviewer status, not the about status.
			if((this.getReviewerStatus() != null) && (this.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED
					.getStatus()) || this.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()))){
				isAAnsSubmitted = true;
			}
			if(isAAnsSubmitted){
				isVisible = true;
			}

		} else if((this.getReviewerStatus() != null) && !this.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT
				.getStatus())){

			isVisible = true;
		}
		return isVisible;
	}

	/**
	 * Same gate as isSelfAnsEditable, but only the reviewer passes. They can edit while the
	 * reviewer status is null, draft or started. In the one-on-one workflow they can also edit
	 * while the overall status is about submitted, reviewer submitted, about signed off or
	 * awaiting sign-off. This list has about signed off where the self check has reviewer signed
	 * off.
	 */
	public boolean isManagerAnsEditable(User loggedInUser){

		boolean isEditable = false;
		if(Constants.DISTRIBUTION_ARCHIVED != this.distribution.getStatus() && (this.getIsClosed() == null || !this.getIsClosed()) && !(this.getStatus()
				.equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()))){
			isEditable = true;
		}

		if(isEditable && loggedInUser.getId().equals(this.getReviewer().getId())){
			if(this.getReviewerStatus() == null 
					|| this.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT
							.getStatus()) || this.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED
									.getStatus()) || 
									(this.distribution.getWorkflow() != null 
									&&
									"performance_review_one_on_one_discussions".equals( this.distribution.getWorkflow().getName())
									&& (this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED
											.getStatus()) || this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED
											.getStatus()) || this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF
											.getStatus()) || this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF
											.getStatus()))
											)
											
									){

				isEditable = true;
			} else {
				isEditable = false;
			}
		} else{
			isEditable = false;
		}
		return isEditable;
	}

	/**
	 * True for the reviewer, or for an HR or super-admin user who is not the subject of the form.
	 * Example: an HR user reviewing their own form sees nothing here unless they are also its
	 * reviewer.
	 */
	public boolean isHRManagerAnsVisible(User loggedInUser){
		boolean isVisible = false;

		if(loggedInUser.getId().equals(this.getReviewer().getId()) 
				|| ((loggedInUser.hasHRRole() 
						|| loggedInUser.isSuperAdmin()) && !loggedInUser.getId().equals(this.getUser().getId()))){

			isVisible = true;
		}
		return isVisible;
	}

	/**
	 * Only the reviewer can edit, only after the shared gate passes, and only while the overall
	 * status is reviewer shared or about signed off.
	 */
	public boolean isHRManagerAnsEditable(User loggedInUser){

		boolean isEditable = false;
		if(Constants.DISTRIBUTION_ARCHIVED != this.distribution.getStatus() && (this.getIsClosed() == null || !this.getIsClosed()) && !(this.getStatus()
				.equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()))){
			isEditable = true;
		}

		if(isEditable && loggedInUser.getId().equals(this.getReviewer().getId())){
			if(this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED
					.getStatus()) || this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF
							.getStatus())
							){

				isEditable = true;
			} else {
				isEditable = false;
			}
		} else{
			isEditable = false;
		}
		return isEditable;
	}

	/**
	 * Depends only on the viewer's roles, never on this record's state.
	 */
	public boolean isHRAnsVisible(User loggedInUser){
		
		boolean isVisible = false;

		if(loggedInUser.hasHRRole() || loggedInUser.isSuperAdmin()){
			isVisible = true;
		}
		return isVisible;
	}

	/**
	 * Skips the archive, closed and complete gate that the other edit checks use. Only the
	 * assigned HR user can edit, and only while the overall status is reviewer signed off; a null
	 * hr always gives false.
	 */
	public boolean isHRAnsEditable(User loggedInUser){

		boolean isEditable = false;
		if(this.getHr() != null){
			if(loggedInUser.getId().equals(this.getHr().getId())){
				if(this.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF
						.getStatus())){

					isEditable = true;
				} else {
					isEditable = false;
				}
			} else{
				isEditable = false;
			}


		}
		return isEditable;
	}
	
	/**
	 * Applies the same viewer rule as isHRManagerAnsVisible to the HR_AND_MANAGER section, and an
	 * HR-or-super-admin rule to HR_ONLY. Every other section id is visible.
	 */
	public boolean isSectionVisible(int sectionId, User loggedInUser){
		if(FormQuestionSectionsEnum.HR_AND_MANAGER.getId() == sectionId 
				&& !loggedInUser.getId().equals(this.getReviewer().getId()) 
				&& !((loggedInUser.hasHRRole() 
				|| loggedInUser.isSuperAdmin()) && !loggedInUser.getId().equals(this.getUser().getId()))){
			
			return false;
		}
		if(FormQuestionSectionsEnum.HR_ONLY.getId() == sectionId && !(loggedInUser.hasHRRole() || loggedInUser.isSuperAdmin())){
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Scans the response's section scores linearly and takes the first entry whose section id
	 * matches. Returns 0.0 when there is no response, no section scores or no match, so a missing
	 * score looks the same as a real zero.
	 */
	public double getSectionScore(int section_id){
		double secScore = 0.0;		
		
		if(this.getResponse()!=null){
			if(this.getResponse().getSectionScores()!=null){
				for(SectionScore sScore : this.getResponse().getSectionScores()){
					if((sScore.getSectionId().intValue() == section_id)){
						secScore  =  sScore.getScore();
						break;
					}
				}
			}
			
		}
		
		
		return secScore;
	}
	
	/**
	 * Finds the first section with a matching id, then the first group inside it with a matching
	 * id. Returns 0.0 if any level is null or missing.
	 */
	public double getGroupScore(int section_id,int group_id){
		double grpScore = 0.0;		
		
		if(this.getResponse()!= null){
			if(this.getResponse().getSectionScores()!= null){
				for(SectionScore sScore : this.getResponse().getSectionScores()){
					if((sScore.getSectionId().intValue() == section_id)){
						if(sScore.getGroupScores()!=null){
							for(GroupScore gScore: sScore.getGroupScores()){
								if(gScore.getGroupId().intValue() == group_id){
									grpScore= gScore.getScore();
									break;
								}
							}
						}
						// Stops after the first matching section even if the group was not found
						// in it. Example: if section 3 appears twice and only the second copy
						// holds group 5, the result is 0.0.
						break;
					}
				}
			}
		}
		return grpScore;
	}
	
	/**
	 * Checks run in order and the first match decides. A complete status shows scores to everyone.
	 * Next, the reviewer sees the HR_AND_MANAGER section and the assigned HR user sees HR_ONLY.
	 * Otherwise the form's workflow decides, and a missing distribution, form or workflow gives
	 * false.
	 */
	public boolean isGroupScoreVisible(User loggedIn, int section){
		
		 if(this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus().intValue()){
			 return true;
		 }
		// Sits outside the try below, so a null reviewer here throws instead of returning false.
		if((section == FormQuestionSectionsEnum.HR_AND_MANAGER.getId() && this.getReviewer().getId().equals(loggedIn.getId())) ||
		(section == FormQuestionSectionsEnum.HR_ONLY.getId() && this.getHr() != null && this.getHr().getId().equals(loggedIn.getId()))){
			return true;
		}
		
		// From here on, any exception, such as a null user or reviewer, is printed and turned into
		// false.
		try{
		if(this.getDistribution()==  null || this.getDistribution().getForm() == null
				|| this.getDistribution().getForm().getWorkflow() == null){
			return false;
		}
		
		Workflow workflow= this.getDistribution().getForm().getWorkflow();
		
		
		// In this workflow, only the submit status shows scores.
		if("assign_to_reviewer_manager".equals( workflow.getName())){
			
			if(this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus().intValue()){
				return true;
			}
			return false;
			
		} else if("performance_review_self_first".equals( workflow.getName())){
			// While either side is still drafting, or after a reopen, the subject sees only the
			// ABOUT_ONLY section and the reviewer sees only MANAGER_ONLY.
			if(this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus().intValue()
					|| this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus().intValue()
					|| this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus().intValue()){
				
				if(section == FormQuestionSectionsEnum.ABOUT_ONLY.getId() && this.user.getId().equals(loggedIn.getId())){
					return true;
				} else if(section == FormQuestionSectionsEnum.MANAGER_ONLY.getId() && this.reviewer.getId().equals(loggedIn.getId())){
					return true;
				}
				return false;
			
			} else if((this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus().intValue()
					|| this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus().intValue()
					|| this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus().intValue())
						&& (this.user.getId().equals(loggedIn.getId()) || this.reviewer.getId().equals(loggedIn.getId()))){
			
				return true;
			
			} else if(this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus().intValue()){
				return true;
			
			} else {
				return false;
			}
		} else if("performance_review_self_manager_parallel".equals( workflow.getName())){
			// While both sides are in progress, each party sees only its own section; a third
			// party falls through to the final false.
			if(this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus().intValue()
					&& (this.user.getId().equals(loggedIn.getId()) || this.reviewer.getId().equals(loggedIn.getId()))){
				
				if(section == FormQuestionSectionsEnum.ABOUT_ONLY.getId() && this.user.getId().equals(loggedIn.getId())){
					return true;
				} else if(section == FormQuestionSectionsEnum.MANAGER_ONLY.getId() && this.reviewer.getId().equals(loggedIn.getId())){
					return true;
				}
				return false;
			} else if((this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus().intValue()
					|| this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus().intValue()
					|| this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus().intValue()
					|| this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus().intValue())
						&& (this.user.getId().equals(loggedIn.getId()) || this.reviewer.getId().equals(loggedIn.getId()) ) ){
				return true;
			} else if(this.status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus().intValue()){
				return true;
			
			} else {
				return false;
			}
			
		} else {
			return false;
		}
		
		
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		
	}

	public List<User> getAllReviewers() {
		return allReviewers;
	}

	public void setAllReviewers(List<User> allReviewers) {
		this.allReviewers = allReviewers;
	}

	public List<ImportedObjective> getImportedObjectives() {
		return importedObjectives;
	}

	public void setImportedObjectives(List<ImportedObjective> importedObjectives) {
		this.importedObjectives = importedObjectives;
	}

	public List<User> getPeers() {
		return peers;
	}

	public void setPeers(List<User> peers) {
		this.peers = peers;
	}

	public List<User> getDirectReports() {
		return directReports;
	}

	public void setDirectReports(List<User> directReports) {
		this.directReports = directReports;
	}

	public List<DistributionUser> getReviewersDistributionUsers() {
		return reviewersDistributionUsers;
	}

	public void setReviewersDistributionUsers(
			List<DistributionUser> reviewersDistributionUsers) {
		this.reviewersDistributionUsers = reviewersDistributionUsers;
	}

	public List<DistributionUser> getPeersDistributionUsers() {
		return peersDistributionUsers;
	}

	public void setPeersDistributionUsers(
			List<DistributionUser> peersDistributionUsers) {
		this.peersDistributionUsers = peersDistributionUsers;
	}

	public List<DistributionUser> getDirectReportsDistributionUsers() {
		return directReportsDistributionUsers;
	}

	public void setDirectReportsDistributionUsers(
			List<DistributionUser> directReportsDistributionUsers) {
		this.directReportsDistributionUsers = directReportsDistributionUsers;
	}

	public List<DistributionUser> getSelfDistributionUsers() {
		return selfDistributionUsers;
	}

	public void setSelfDistributionUser(
			List<DistributionUser> selfDistributionUser) {
		this.selfDistributionUsers = selfDistributionUser;
	}

	
	/**
	 * Returns false when the viewer is this entry's reviewer or when the review is not a 360
	 * review. Otherwise the reviewer is anonymous unless the distribution passed in marks a role
	 * as not anonymous and the viewer holds that role. The roles are HR or super-admin, manager
	 * (taken from the caller's isUserManager), and the subject user. Example: a 360 review, the
	 * viewer is the subject, and only the team-member flag is set, so peerAnonymousFlag and
	 * chkPeer are both true and the result is false.
	 */
	public boolean isReviewerAnonymous(boolean isUserManager,User loggedInUser,Distribution distribution,boolean is360Review){
		
		if(!this.getReviewer().getId().equals(loggedInUser.getId()) && is360Review)
		{
			Boolean hrAnonymous = Boolean.TRUE;
			Boolean hrAnonymousFlag = distribution.checkNotAnonymous(Constants.DISTRI_ANONYMITY_ADMIN);
			Boolean managerAnonymousFlag = distribution.checkNotAnonymous(Constants.DISTRI_ANONYMITY_MANAGER);
			Boolean peerAnonymousFlag = distribution.checkNotAnonymous(Constants.DISTRI_ANONYMITY_TEAM_MEMBER);
			
			Boolean chkHr = loggedInUser.hasHRRole() || loggedInUser.isSuperAdmin();
			Boolean chkPeer = Boolean.FALSE;
			if(this.getUser().getId().equals(loggedInUser.getId())){
				chkPeer = Boolean.TRUE;
			}
			
			// Every branch sets the same value, so any single matching role and flag pair is
			// enough; the order of the branches does not change the result.
			if(hrAnonymousFlag && chkHr){
				hrAnonymous = Boolean.FALSE;
				
			} else if(managerAnonymousFlag && isUserManager ){
					hrAnonymous = Boolean.FALSE;
				
			} else if (peerAnonymousFlag && chkPeer){
				hrAnonymous = Boolean.FALSE;
			} 
			
			return  hrAnonymous;
		}else{
			return false;
		}
						
	}

	/**
	 * Uses the same role and flag decision as isReviewerAnonymous, but only when the viewer is
	 * this entry's reviewer in a 360 review, which is exactly the case where isReviewerAnonymous
	 * returns false. In every other case it returns false.
	 */
	public boolean showAnonymousMsg(boolean isUserManager,User loggedInUser,Distribution distribution,boolean is360Review){

		if(!is360Review){
			return false;
	}

	if(!this.getReviewer().getId().equals(loggedInUser.getId())){
			return false;
	}
		
		Boolean hrAnonymous = Boolean.TRUE;
		Boolean hrAnonymousFlag = distribution.checkNotAnonymous(Constants.DISTRI_ANONYMITY_ADMIN);
		Boolean managerAnonymousFlag = distribution.checkNotAnonymous(Constants.DISTRI_ANONYMITY_MANAGER);
		Boolean peerAnonymousFlag = distribution.checkNotAnonymous(Constants.DISTRI_ANONYMITY_TEAM_MEMBER);
		
		Boolean chkHr = loggedInUser.hasHRRole() || loggedInUser.isSuperAdmin();
		Boolean chkPeer = Boolean.FALSE;
		if(this.getUser().getId().equals(loggedInUser.getId())){
			chkPeer = Boolean.TRUE;
		}
		
		if(hrAnonymousFlag && chkHr){
			hrAnonymous = Boolean.FALSE;
			
		} else if(managerAnonymousFlag && isUserManager ){
				hrAnonymous = Boolean.FALSE;
			
		} else if (peerAnonymousFlag && chkPeer){
			hrAnonymous = Boolean.FALSE;
		} 
		
		return  hrAnonymous;
		
	}

	/**
	 * Same structure as isReviewerAnonymous, but reads the _TYPE anonymity keys, so the responder
	 * type can be hidden or shown independently of the reviewer's identity.
	 */
	public boolean isReviewerTypeAnonymous(boolean isUserManager,User loggedInUser,Distribution distribution,boolean is360Review){
		
		if(!this.getReviewer().getId().equals(loggedInUser.getId()) && is360Review)
		{
			Boolean responderTypeAnonymous = Boolean.TRUE;
			Boolean hrResponderTypeAnonymousFlag = distribution.checkNotAnonymous(Constants.DISTRI_ANONYMITY_ADMIN_TYPE);
			Boolean managerResponderTypeAnonymousFlag = distribution.checkNotAnonymous(Constants.DISTRI_ANONYMITY_MANAGER_TYPE);
			Boolean peerResponderTypeAnonymousFlag = distribution.checkNotAnonymous(Constants.DISTRI_ANONYMITY_TEAM_MEMBER_TYPE);
			
			Boolean chkHr = loggedInUser.hasHRRole() || loggedInUser.isSuperAdmin();
			Boolean chkPeer = Boolean.FALSE;
			if(this.getUser().getId().equals(loggedInUser.getId())){
				chkPeer = Boolean.TRUE;
			}
			
			if(hrResponderTypeAnonymousFlag && chkHr){
				responderTypeAnonymous = Boolean.FALSE;
				
			} else if(managerResponderTypeAnonymousFlag && isUserManager ){
				responderTypeAnonymous = Boolean.FALSE;
				
			} else if (peerResponderTypeAnonymousFlag && chkPeer){
				responderTypeAnonymous = Boolean.FALSE;
			} 
			
			return  responderTypeAnonymous;
		}else{
			return false;
		}
		
	}	
	
	/**
	 * Builds a new list on each call in a fixed order: self, reviewers, peers, direct reports.
	 * Adding to or removing from the result leaves the field lists unchanged, though the entries
	 * themselves are shared.
	 */
	public List<DistributionUser> getAllChildrenDistributionUsers(){
		List<DistributionUser> children = new ArrayList<DistributionUser>();
		children.addAll(this.getSelfDistributionUsers());
		children.addAll(this.getReviewersDistributionUsers());
		children.addAll(this.getPeersDistributionUsers());
		children.addAll(this.getDirectReportsDistributionUsers());
		
		return children;
	}

	// orders by position of the status in a fixed sequence, not by its numeric value
	public static Comparator<DistributionUser> statusComparator = new Comparator<DistributionUser>() {

		// Statuses sort by their position in this list, so 4 sorts before 3. Any status not in the
		// list has indexOf -1 and sorts before all listed ones. Example: statuses 3, 4 and 9 sort
		// as 9, 4, 3.
		private List<Integer> order = Arrays.asList(0, 1, 2, 4, 3);
		 
	    @Override
	    public int compare(DistributionUser d1, DistributionUser d2) {

	    	Integer s1 = d1.getStatus();
	        Integer s2 = d2.getStatus();
	        
	        return Integer.valueOf(order.indexOf(s1)).compareTo(order.indexOf(s2));
	    }

	};

	/**
	 * Hashes exactly the fields that equals compares and leaves out hr, hrDetails, shareWithAbout,
	 * responderType, the maps, the lists, index and the audit fields. Every included field is
	 * mutable, so changing one after the object is stored in a hash-based collection makes it
	 * impossible to find there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((aboutUserStatus == null) ? 0 : aboutUserStatus.hashCode());
		result = prime * result
				+ ((assignedTo == null) ? 0 : assignedTo.hashCode());
		result = prime
				* result
				+ ((assignedToDetails == null) ? 0 : assignedToDetails
						.hashCode());
		result = prime * result
				+ ((distribution == null) ? 0 : distribution.hashCode());
		result = prime * result
				+ ((formOpenTill == null) ? 0 : formOpenTill.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((isClosed == null) ? 0 : isClosed.hashCode());
		result = prime * result
				+ ((response == null) ? 0 : response.hashCode());
		result = prime * result
				+ ((reviewer == null) ? 0 : reviewer.hashCode());
		result = prime
				* result
				+ ((reviewerDetails == null) ? 0 : reviewerDetails.hashCode());
		result = prime * result
				+ ((reviewerEmail == null) ? 0 : reviewerEmail.hashCode());
		result = prime * result
				+ ((reviewerStatus == null) ? 0 : reviewerStatus.hashCode());
		result = prime * result + status;
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		result = prime * result
				+ ((userDetails == null) ? 0 : userDetails.hashCode());
		result = prime * result
				+ ((workflowEntry == null) ? 0 : workflowEntry.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance is never equal to a
	 * DistributionUser. Null fields match only null fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DistributionUser other = (DistributionUser) obj;
		if (aboutUserStatus == null) {
			if (other.aboutUserStatus != null)
				return false;
		} else if (!aboutUserStatus.equals(other.aboutUserStatus))
			return false;
		if (assignedTo == null) {
			if (other.assignedTo != null)
				return false;
		} else if (!assignedTo.equals(other.assignedTo))
			return false;
		if (assignedToDetails == null) {
			if (other.assignedToDetails != null)
				return false;
		} else if (!assignedToDetails.equals(other.assignedToDetails))
			return false;
		if (distribution == null) {
			if (other.distribution != null)
				return false;
		} else if (!distribution.equals(other.distribution))
			return false;
		if (formOpenTill == null) {
			if (other.formOpenTill != null)
				return false;
		} else if (!formOpenTill.equals(other.formOpenTill))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (isClosed == null) {
			if (other.isClosed != null)
				return false;
		} else if (!isClosed.equals(other.isClosed))
			return false;
		if (response == null) {
			if (other.response != null)
				return false;
		} else if (!response.equals(other.response))
			return false;
		if (reviewer == null) {
			if (other.reviewer != null)
				return false;
		} else if (!reviewer.equals(other.reviewer))
			return false;
		if (reviewerDetails == null) {
			if (other.reviewerDetails != null)
				return false;
		} else if (!reviewerDetails.equals(other.reviewerDetails))
			return false;
		if (reviewerEmail == null) {
			if (other.reviewerEmail != null)
				return false;
		} else if (!reviewerEmail.equals(other.reviewerEmail))
			return false;
		if (reviewerStatus == null) {
			if (other.reviewerStatus != null)
				return false;
		} else if (!reviewerStatus.equals(other.reviewerStatus))
			return false;
		if (status != other.status)
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		if (userDetails == null) {
			if (other.userDetails != null)
				return false;
		} else if (!userDetails.equals(other.userDetails))
			return false;
		if (workflowEntry == null) {
			if (other.workflowEntry != null)
				return false;
		} else if (!workflowEntry.equals(other.workflowEntry))
			return false;
		return true;
	}

	/**
	 * Prints only the distribution's id rather than the whole distribution, and leaves out hr,
	 * scores and the helper lists.
	 */
	@Override
	public String toString() {
		return "DistributionUser [id=" + id + ", distribution="
				+ (distribution != null ? distribution.getId() : null)
				+ ", user=" + user + ", reviewer=" + reviewer
				+ ", reviewerEmail=" + reviewerEmail + ", workflowEntry="
				+ workflowEntry + ", status=" + status + ", userDetails="
				+ userDetails + ", reviewerDetails=" + reviewerDetails
				+ ", assignedTo=" + assignedTo + ", response=" + response
				+ ", assignedToDetails=" + assignedToDetails + ", isClosed="
				+ isClosed + ", formOpenTill=" + formOpenTill
				+ ", aboutUserStatus=" + aboutUserStatus + ", reviewerStatus="
				+ reviewerStatus + "]";
	}
	
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Timestamp getModified() {
		return modified;
	}

	public void setModified(Timestamp modified) {
		this.modified = modified;
	}

	
}
