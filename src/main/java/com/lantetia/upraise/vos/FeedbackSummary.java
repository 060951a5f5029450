/*
 * Holds one month's feedback count: a numeric month-year key, its label, the total and a
 * shared-with count. All of these are fixed at construction.
 */
package com.lantetia.upraise.vos;

public class FeedbackSummary {
	
	int monthYearNumber;
	String monthYear;
	int sharedWith;
	int total;
	
	public FeedbackSummary(int monthYearNumber, String monthYear,
			int sharedWith, int total) {
		super();
		this.monthYearNumber = monthYearNumber;
		this.monthYear = monthYear;
		this.sharedWith = sharedWith;
		this.total = total;
	}
	
	/**
	 * This form leaves sharedWith at its default of 0.
	 */
	public FeedbackSummary(int monthYearNumber, String monthYear, int total) {
		super();
		this.monthYearNumber = monthYearNumber;
		this.monthYear = monthYear;
		this.total = total;
	}
	
	
	public int getMonthYearNumber() {
		return monthYearNumber;
	}
	
	public String getMonthYear() {
		return monthYear;
	}
	
	public int getSharedWith() {
		return sharedWith;
	}
	
	public int getTotal() {
		return total;
	}
	
	
}
