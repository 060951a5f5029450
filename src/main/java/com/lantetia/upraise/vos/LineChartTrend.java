/*
 * Collects the data for a month-by-month trend chart: month keys in the order they were first
 * added, a label for each key, and a running total per tag.
 */
package com.lantetia.upraise.vos;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class LineChartTrend {

	private Set<Integer> monthYears;
	private Map<Integer, String> monthYearLabels;
	private Map<String, Integer> tagWiseTotal;
	public LineChartTrend() {
		super();
		this.monthYears = new LinkedHashSet<Integer>();
		this.monthYearLabels = new HashMap<Integer, String>();
		this.tagWiseTotal = new HashMap<String, Integer>();
	}

	/**
	 * Re-adding a key keeps its first position in the set but replaces its label.
	 */
	public void addMonthYear(String  monthYear, int monthYearNumber) {
		this.monthYears.add(monthYearNumber);
		this.monthYearLabels.put(monthYearNumber, monthYear);
	}
	
	/**
	 * Adds to the tag's existing total or starts a new one, so adding 3 and then 4 for one tag
	 * leaves 7.
	 */
	public void addTagWiseTotal(String tag, int total) {
		if (this.tagWiseTotal.get(tag) != null) {
			Integer added = this.tagWiseTotal.get(tag);
			added += total;
			this.tagWiseTotal.put(tag, added);
		}
		else {
			this.tagWiseTotal.put(tag, total);
		}
	}
	public Set<Integer> getMonthYears() {
		return monthYears;
	}

	public Map<Integer, String> getMonthYearLabels() {
		return monthYearLabels;
	}

	public Map<String, Integer> getTagWiseTotal() {
		return tagWiseTotal;
	}

	@Override
	public String toString() {
		return "LineChartTrend [monthYears=" + monthYears + ", monthYearLabels=" + monthYearLabels + ", tagWiseTotal=" + tagWiseTotal
				+ "]";
	}
	
}
