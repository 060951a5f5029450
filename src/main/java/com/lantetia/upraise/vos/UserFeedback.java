/*
 * Bundles one user's feedback for display: the user record and username, manager feedback, other
 * feedback, personal notes, external feedback and per-tag summaries. The constructor fills most
 * fields. The Jira user details and external feedback are set afterwards through their setters, or
 * stay null.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.user.User;

import java.util.List;

public class UserFeedback {

	private String username;
	private User user;
	/**
	 * Never set by the constructor, so it is null until setJiraUser is called.
	 */
	private UserDetails jiraUser;
	private List<Feedback> managerFeedbacks;
	private List<Feedback> feedbacks;
	private List<Feedback> personalNotes;
	/**
	 * Also left out of the constructor; it stays null unless setExternalFeedback is called.
	 */
	private List<Feedback> externalFeedback;
	private List<FeedbackTagSummary> feedbackTagSummaries;

	/**
	 * Stores the lists as given, with no null checks and no copying, so callers still share them;
	 * jiraUser and externalFeedback remain null.
	 */
	public UserFeedback(String username, User user, List<Feedback> managerFeedbacks,
			List<Feedback> feedbacks,List<Feedback> personalNotes,List<FeedbackTagSummary> feedbackTagSummaries) {
		super();
		this.user = user;
		this.managerFeedbacks = managerFeedbacks;
		this.feedbacks = feedbacks;
		this.personalNotes=personalNotes;
		this.username=username;
		this.feedbackTagSummaries=feedbackTagSummaries;
	}


	public List<FeedbackTagSummary> getFeedbackTagSummaries() {
		return feedbackTagSummaries;
	}


	public void setFeedbackTagSummaries(
			List<FeedbackTagSummary> feedbackTagSummaries) {
		this.feedbackTagSummaries = feedbackTagSummaries;
	}


	public List<Feedback> getExternalFeedback() {
		return externalFeedback;
	}


	public void setExternalFeedback(List<Feedback> externalFeedback) {
		this.externalFeedback = externalFeedback;
	}


	public List<Feedback> getPersonalNotes() {
		return personalNotes;
	}


	public void setPersonalNotes(List<Feedback> personalNotes) {
		this.personalNotes = personalNotes;
	}


	public String getUsername() {
		return username;
	}


	public void setUsername(String username) {
		this.username = username;
	}


	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}


	public UserDetails getJiraUser() {
		return jiraUser;
	}


	public void setJiraUser(UserDetails jiraUser) {
		this.jiraUser = jiraUser;
	}


	public List<Feedback> getManagerFeedbacks() {
		return managerFeedbacks;
	}

	public void setManagerFeedbacks(List<Feedback> managerFeedbacks) {
		this.managerFeedbacks = managerFeedbacks;
	}

	public List<Feedback> getFeedbacks() {
		return feedbacks;
	}

	public void setFeedbacks(List<Feedback> feedbacks) {
		this.feedbacks = feedbacks;
	}


	@Override
	public String toString() {
		// Leaves out username, externalFeedback and feedbackTagSummaries, so two objects that
		// differ only in those print the same.
		return "UserFeedback [user=" + user + ", jiraUser=" + jiraUser
				+ ", managerFeedbacks=" + managerFeedbacks + ", feedbacks="
				+ feedbacks + ", personalNotes=" + personalNotes + "]";
	}
}
