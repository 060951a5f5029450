/*
 * Holds one row of objective-cycle compliance figures: objective counts, team counts, a total, the
 * selected cycle and the level. It derives an average and two percentages from these on demand.
 * The derived getters read the stored counts through their getters each time they are called and
 * store nothing, so their results follow the latest setter calls. A map of cycle values to labels
 * and a list of team names are kept alongside the figures.
 */
package com.lantetia.upraise.vos;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ObjectiveCycleCompliance
{
	private String title;
    private int totalObjectives;
    private int contributingObjectives;
    private int receivingObjectives;
    private int totalTeams;
    private int countWithoutObjectives;
    private int total;
    /**
     * Starts empty rather than null, so addActiveCycle works on a freshly built object; putting a
     * key that is already present replaces its label.
     */
    private Map<Integer, String> activeObjCycles = new HashMap<Integer, String>();
    
    private int activeCycle;
	private List<String> teams;
	private int objLevel;
	
	public ObjectiveCycleCompliance()
	{
		
	}
	
	/**
	 * Leaves teams null and activeObjCycles empty; those are filled only through their setters or
	 * addActiveCycle.
	 */
	public ObjectiveCycleCompliance(String title, int totalObjectives, int contributingObjectives, int receivingObjectives, int totalTeams, int countWithoutObjectives, int total,int activeCycle,int objLevel)
	{
		super();
		this.title=title;
		this.totalObjectives = totalObjectives;
		this.contributingObjectives = contributingObjectives;
		this.receivingObjectives = receivingObjectives;
		this.totalTeams = totalTeams;
		this.countWithoutObjectives = countWithoutObjectives;
		this.total=total;
		this.activeCycle = activeCycle;
		this.objLevel = objLevel;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	

	public int getObjLevel() {
		return objLevel;
	}

	public void setObjLevel(int objLevel) {
		this.objLevel = objLevel;
	}

	public int getTotalTeams() {
		return totalTeams;
	}

	public void setTotalTeams(int totalTeams) {
		this.totalTeams = totalTeams;
	}

	public int getTotalObjectives() {
		return totalObjectives;
	}

	public void setTotalObjectives(int totalObjectives) {
		this.totalObjectives = totalObjectives;
	}

	public int getContributingObjectives() {
		return contributingObjectives;
	}

	public void setContributingObjectives(int contributingObjectives) {
		this.contributingObjectives = contributingObjectives;
	}

	public int getReceivingObjectives() {
		return receivingObjectives;
	}

	public void setReceivingObjectives(int receivingObjectives) {
		this.receivingObjectives = receivingObjectives;
	}

	public int getCountWithoutObjectives() {
		return countWithoutObjectives;
	}

	public void setCountWithoutObjectives(int countWithoutObjectives) {
		this.countWithoutObjectives = countWithoutObjectives;
	}
	
	public String getAvgObjStr()
	{
		// The English locale fixes the decimal separator to a dot whatever the default locale is.
		// The "#0.00" pattern always shows two decimals and at least one integer digit, so 1.75
		// prints as "1.75" and 0 as "0.00".
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		DecimalFormat df = (DecimalFormat)nf;
		df.applyPattern("#0.00");
	    df.setMaximumFractionDigits(2);
	    
	    return df.format(getAvgObjCount());
	}
	
	public double  getAvgObjCount()
	{
		double avgObjectives = 0;
		
		// The average divides objectives by total, not by totalTeams; totalTeams only has to be
		// positive. Example: 7 objectives, total 4 and 3 teams gives 1.75; with 0 teams or a total
		// of 0 the result stays 0.
		if(getTotalTeams()>0 && getTotal()>0)
			avgObjectives = (getTotalObjectives()/(double)getTotal());
		
		return avgObjectives;
	}
	
	public long getContributingObjPer()
	{
		long contributingObjPer = 0;
		
		// With no objectives the share is 0 instead of a division by zero. Otherwise it is rounded
		// to the nearest whole percent: 1 of 3 gives 33, and 2 of 3 gives 67.
		if(getTotalObjectives()> 0)
			contributingObjPer = Math.round(((double)getContributingObjectives()/(double)getTotalObjectives())*100);
		
		return contributingObjPer;
	}
	
	public long getReceivingContributionTeamObjPer()
	{
		long receivingContributionTeamObjPer = 0;
		
		// Same zero guard and rounding as getContributingObjPer, applied to receivingObjectives.
		if(getTotalObjectives()> 0)
			receivingContributionTeamObjPer = Math.round(((double)getReceivingObjectives()/(double)getTotalObjectives())*100);
		
		return receivingContributionTeamObjPer;
	}
	
	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public String toString() {
		// Prints activeCycle under the label objectiveCycleId and leaves out title, total,
		// objLevel, teams and the cycle map.
		return "ObjectiveCycleCompliance [objectiveCycleId=" + activeCycle + ", totalObjectives="
				+ totalObjectives + ", contributingObjectives=" + contributingObjectives + ", receivingObjectives="
				+ receivingObjectives + ", totalTeams=" + totalTeams + ", countWithoutObjectives="
				+ countWithoutObjectives + "]";
	}

	public Map<Integer, String> getActiveObjCycles() {
		return activeObjCycles;
	}

	/**
	 * Keeps the given map itself, so later addActiveCycle calls write into the caller's map; a
	 * null map makes addActiveCycle throw.
	 */
	public void setActiveObjCycles(Map<Integer, String> activeObjCycles) {
		this.activeObjCycles = activeObjCycles;
	}
	
	public void addActiveCycle(Integer value, String label) {
		this.activeObjCycles.put(value, label);
	}

	public int getActiveCycle() {
		return activeCycle;
	}

	public void setActiveCycle(int activeCycle) {
		this.activeCycle = activeCycle;
	}

	public List<String> getTeams() {
		return teams;
	}

	public void setTeams(List<String> teams) {
		this.teams = teams;
	}
	
}
