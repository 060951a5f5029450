/*
 * Holds one user's feedback count for a single tag, with the tag's label and colour and the user's
 * designation, plus an optional list of tag summaries built up one entry at a time.
 */
package com.lantetia.upraise.vos;

import java.util.ArrayList;

public class UserFeedbackSummary {
	private String username;
	private String tagLabel;
	private String colorCode;
	private String designationName;
	private Integer total;
	/**
	 * Package-private and null until the first addFeedbackTagSummary call or setter call.
	 */
	ArrayList<FeedbackTagSummary> feedbackTagSummarys;
	
	public UserFeedbackSummary(String username,String tagLabel,String colorCode,String designationName,Integer total) {
		super();
		this.username=username;
		this.tagLabel = tagLabel;
		this.colorCode = colorCode;
		this.designationName = designationName;
		this.total = total;
	}
	
	public String getTagLabel() {
		return tagLabel;
	}
	public String getColorCode() {
		return colorCode;
	}
	public String getDesignationName() {
		return designationName;
	}
	/**
	 * Unboxes the Integer field, so a null total passed to the constructor throws
	 * NullPointerException here.
	 */
	public int getTotal() {
		return total;
	}

	public String getUsername() {
		return username;
	}
	public ArrayList<FeedbackTagSummary> getFeedbackTagSummarys() {
		return feedbackTagSummarys;
	}

	public void setFeedbackTagSummarys(
			ArrayList<FeedbackTagSummary> feedbackTagSummarys) {
		this.feedbackTagSummarys = feedbackTagSummarys;
	}

	/**
	 * Creates the list on first use, so callers need not initialise it. It appends without
	 * checking for duplicates or null entries.
	 */
	public void addFeedbackTagSummary(FeedbackTagSummary feedbackTagSummary){
		if(feedbackTagSummarys==null){
			feedbackTagSummarys=new ArrayList<FeedbackTagSummary>();
		}
		feedbackTagSummarys.add(feedbackTagSummary);
	}
	
}
