/*
 * Collects a user's summary data for a period: feedback received, given and noted, feedback
 * requests, and objectives owned and in progress. Each has a list and a separate count, all set
 * through setters. Nothing ties a count to its list's size, so whoever fills this object must set
 * both. The count can then differ from what the list holds, for example when the list is trimmed
 * but the count is the full total.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.objectives.Objective;

import java.util.List;

public class UserWeeklySummary {
	/**
	 * Package-private fields, so code in the same package can read or change them without the
	 * accessors.
	 */
	List<Feedback> feedbackReceived;
	List<Feedback> feedbackGiven;
	List<Feedback> feedbackNotes;
	List<FeedbackRequest> feedbackRequested;
	List<Objective> objectiveOwned;
	List<Objective> objectiveInProgress;
	/**
	 * Counts default to 0 and stay independent of the lists above; setting a list does not update
	 * its count.
	 */
	int feedbackReceivedCount;
	int feedbackGivenCount;
	int feedbackNotesCount;
	int feedbackRequestedCount;
	int objectiveOwnedCount;
	int objectiveInProgressCount;
	
	
	/**
	 * Returns the list as stored, which may be null if the setter was never called.
	 */
	public List<Feedback> getFeedbackReceived() {
		return feedbackReceived;
	}
	public void setFeedbackReceived(List<Feedback> feedbackReceived) {
		this.feedbackReceived = feedbackReceived;
	}
	public List<Feedback> getFeedbackGiven() {
		return feedbackGiven;
	}
	public void setFeedbackGiven(List<Feedback> feedbackGiven) {
		this.feedbackGiven = feedbackGiven;
	}
	public List<Feedback> getFeedbackNotes() {
		return feedbackNotes;
	}
	public void setFeedbackNotes(List<Feedback> feedbackNotes) {
		this.feedbackNotes = feedbackNotes;
	}
	public List<FeedbackRequest> getFeedbackRequested() {
		return feedbackRequested;
	}
	public void setFeedbackRequested(List<FeedbackRequest> feedbackRequested) {
		this.feedbackRequested = feedbackRequested;
	}
	public List<Objective> getObjectiveOwned() {
		return objectiveOwned;
	}
	public void setObjectiveOwned(List<Objective> objectiveOwned) {
		this.objectiveOwned = objectiveOwned;
	}
	public List<Objective> getObjectiveInProgress() {
		return objectiveInProgress;
	}
	public void setObjectiveInProgress(List<Objective> objectiveInProgress) {
		this.objectiveInProgress = objectiveInProgress;
	}
	/**
	 * Returns only the stored number, not feedbackReceived.size(), so the two can disagree.
	 */
	public int getFeedbackReceivedCount() {
		return feedbackReceivedCount;
	}
	public void setFeedbackReceivedCount(int feedbackReceivedCount) {
		this.feedbackReceivedCount = feedbackReceivedCount;
	}
	public int getFeedbackGivenCount() {
		return feedbackGivenCount;
	}
	public void setFeedbackGivenCount(int feedbackGivenCount) {
		this.feedbackGivenCount = feedbackGivenCount;
	}
	public int getFeedbackNotesCount() {
		return feedbackNotesCount;
	}
	public void setFeedbackNotesCount(int feedbackNotesCount) {
		this.feedbackNotesCount = feedbackNotesCount;
	}
	public int getFeedbackRequestedCount() {
		return feedbackRequestedCount;
	}
	public void setFeedbackRequestedCount(int feedbackRequestedCount) {
		this.feedbackRequestedCount = feedbackRequestedCount;
	}
	/**
	 * Like the other counts, these objective counts are stored as given and are not derived from
	 * the objective lists.
	 */
	public int getObjectiveOwnedCount() {
		return objectiveOwnedCount;
	}
	public void setObjectiveOwnedCount(int objectiveOwnedCount) {
		this.objectiveOwnedCount = objectiveOwnedCount;
	}
	public int getObjectiveInProgressCount() {
		return objectiveInProgressCount;
	}
	public void setObjectiveInProgressCount(int objectiveInProgressCount) {
		this.objectiveInProgressCount = objectiveInProgressCount;
	}
	
}
