/*
 * Accumulates monthly feedback counts for a trend chart. addMonthYear records each month's number
 * and label, and the add methods sum totals per category keyed by that label. To read the data,
 * walk getMonthYears in order, map each number to its label through getMonthYearLabels, then look
 * the label up in each total map. The getters return the live collections, so later adds show
 * through them.
 */
package com.lantetia.upraise.vos;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FeedbackTrend {
	
	/**
	 * A LinkedHashSet keeps months in first-added order and ignores repeated numbers.
	 */
	private Set<Integer> monthYears = new LinkedHashSet<Integer>();

	private Map<Integer, String> monthYearLabels = new HashMap<Integer, String>();	
	private Map<String, Integer> sharedFeedbacksTotal = new HashMap<String, Integer>();
	private Map<String, Integer> personalNotesTotal = new HashMap<String, Integer>();
	private Map<String, Integer> generalFeedbacksTotal = new HashMap<String, Integer>();
	private Map<String, Integer> requestFeedbacksTotal = new HashMap<String, Integer>();

	/**
	 * Adding the same number again keeps its original position in monthYears but replaces its
	 * label.
	 */
	public void addMonthYear(String monthYear, int monthYearNumber) {
		this.monthYears.add(monthYearNumber);
		this.monthYearLabels.put(monthYearNumber, monthYear);
	}

	/**
	 * The first call for a label stores total, and later calls add to it, so 3 then 4 gives 7. A
	 * label never added has no entry, so a lookup returns null rather than 0. Sums past
	 * Integer.MAX_VALUE wrap around.
	 */
	public void addSharedFeedback(String monthYear, int total) {
		if ( this.sharedFeedbacksTotal.get(monthYear) != null ) {
			
			Integer added = 	this.sharedFeedbacksTotal.get(monthYear);
			this.sharedFeedbacksTotal.put(monthYear, added + total);
			
		} else {
			this.sharedFeedbacksTotal.put(monthYear, total);
		}
	}
	
	/**
	 * Sums request totals per label in the same way as addSharedFeedback.
	 */
	public void addRequestFeedback(String monthYear, int total) {
	    if ( this.requestFeedbacksTotal.get(monthYear) != null ) {
            
            Integer added =     this.requestFeedbacksTotal.get(monthYear);
            this.requestFeedbacksTotal.put(monthYear, added + total);
            
        } else {
            this.requestFeedbacksTotal.put(monthYear, total);
        }
    }

	public void addPersonalNote(String monthYear, int total) {
		if ( this.personalNotesTotal.get(monthYear) != null ) {
		
			Integer added = this.personalNotesTotal.get(monthYear);
			this.personalNotesTotal.put(monthYear, added + total);
			
		} else {
			this.personalNotesTotal.put(monthYear, total);
		}
	}
	
	public Map<String, Integer> getRequestFeedbacksTotal() {
        return requestFeedbacksTotal;
    }

	public void addGeneralFeedback(String monthYear, int total) {
		if ( this.generalFeedbacksTotal.get(monthYear) != null ) {

			Integer added = this.generalFeedbacksTotal.get(monthYear);
			this.generalFeedbacksTotal.put(monthYear, added + total);
			
		} else {
			this.generalFeedbacksTotal.put(monthYear, total);
		}
	}
	
	public Set<Integer> getMonthYears() {
		return monthYears;
	}
	
	public Map<Integer, String> getMonthYearLabels() {
		return monthYearLabels;
	}	
	
	public Map<String, Integer> getSharedFeedbacksTotal() {
		return sharedFeedbacksTotal;
	}

	public Map<String, Integer> getPersonalNotesTotal() {
		return personalNotesTotal;
	}

	public Map<String, Integer> getGeneralFeedbacksTotal() {
		return generalFeedbacksTotal;
	}
	
}
