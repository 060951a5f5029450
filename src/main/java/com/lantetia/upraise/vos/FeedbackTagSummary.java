/*
 * Holds a per-tag count with the tag's label, color, sequence and group. The single-argument
 * constructor instead fills in only a next-sequence value. The group and tag id can change through
 * setters; the other values are fixed once built.
 */
package com.lantetia.upraise.vos;

public class FeedbackTagSummary{
	
    private String tagLabel;
	private String colorCode;
	private int sequence;
	private int total;
	private int tagGroup;
	
	private Integer nextSequence;
	private long tagId;
	
	/**
	 * This form leaves sequence at 0.
	 */
	public FeedbackTagSummary(int tagGroup, String tagLabel, String colorCode, int total) {
		super();
		this.tagLabel=tagLabel;
		this.colorCode=colorCode;
		this.total=total;
		this.tagGroup = tagGroup;
	}

	public FeedbackTagSummary(int tagGroup, String tagLabel, String colorCode, int sequence, int total) {
		super();
		this.tagLabel = tagLabel;
		this.colorCode = colorCode;
		this.sequence = sequence;
		this.total = total;
		this.tagGroup = tagGroup;
	}

	/**
	 * Only this constructor sets nextSequence. Label and color stay null and the counts stay 0.
	 */
	public FeedbackTagSummary(Integer nextSequence) {
		this.nextSequence = nextSequence;
	}
	
	public String getTagLabel() {
		return tagLabel;
	}
	public String getColorCode() {
		return colorCode;
	}
	public int getSequence() {
		return sequence;
	}
	public int getTotal() {
		return total;
	}

	/**
	 * Unboxes nextSequence and returns 0 when it was never set, so objects built by the other
	 * constructors report 0.
	 */
	public int getNextSequence() {
		return nextSequence!=null?nextSequence:0;
	}

	public int getTagGroup() {
		return tagGroup;
	}

	public void setTagGroup(int tagGroup) {
		this.tagGroup = tagGroup;
	}

	public long getTagId() {
		return tagId;
	}

	public void setTagId(long tagId) {
		this.tagId = tagId;
	}
	
}
