/*
 * Holds two feedback counts, a total and a general feedback count. There are no setters, so both
 * are fixed at construction, and a constructor that omits a count leaves it 0.
 */
package com.lantetia.upraise.vos;

public class IssueFeedbackSummary {

	private long total;
	private long generalFeedbacks;
	
	public IssueFeedbackSummary() {}
	
	public IssueFeedbackSummary(long total) {
		this.total = total;
	}

	
	public IssueFeedbackSummary(long total, long generalFeedbacks) {
		super();
		this.total = total;
		this.generalFeedbacks = generalFeedbacks;
	}

	public long getTotal() {
		return total;
	}
	
	
	public long getGeneralFeedbacks() {
		return generalFeedbacks;
	}

	@Override
	public String toString() {
		return "IssueFeedbackSummary [total=" + total + ", generalFeedbacks=" + generalFeedbacks + "]";
	}
}
