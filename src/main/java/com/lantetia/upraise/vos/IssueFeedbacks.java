/*
 * Groups a feedback summary, its feedback list and the matching feedback request search results
 * into one read-only value. The request results are read through getIssueFeedbackRequests, not a
 * getter named after the field.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.cf.Feedback;

import java.util.List;

public class IssueFeedbacks {

	private IssueFeedbackSummary summary;
	
	private List<Feedback> feedbacks;
	
	private FeedbackSearchResults feedbackrequests;

	public IssueFeedbacks(IssueFeedbackSummary summary, List<Feedback> feedbacks, FeedbackSearchResults feedbackrequests) {
		super();
		this.summary = summary;
		this.feedbacks = feedbacks;
		this.feedbackrequests = feedbackrequests;
	}

	public IssueFeedbackSummary getSummary() {
		return summary;
	}

	public List<Feedback> getFeedbacks() {
		return feedbacks;
	}

	public FeedbackSearchResults getIssueFeedbackRequests() {
		return feedbackrequests;
	}
	
}
