/*
 * Holds an OKR summary for one level and title: objective and key result totals, per-status
 * objective counts, per-type key result counts, and the active cycle with its label map and team
 * list. Both constructors call initMaps first, so the two count maps start with every known key at
 * zero. The full constructor then overlays the supplied counts on those zeros. Counts are set one
 * key at a time with the add methods, or replaced wholesale with the map setters.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.utils.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectiveCycleOKRSummary 
{
	private int level;
	private String title;
    private int totalObjectives;
    private int totalKRs;
    private Map<Integer, Integer> objByStatusCounts;
    private Map<Integer, Integer> krByTypeCounts;
    private Map<Integer, String> activeObjCycles;
    
    private int activeCycle;
	private List<String> teams;
	private int totalTeams;
    
    
    public ObjectiveCycleOKRSummary()
    {
    	initMaps();
    }
    
    /**
     * Leaves activeCycle and totalTeams at zero and teams null until their setters are called.
     */
    public ObjectiveCycleOKRSummary(int level, String title, int totalObjectives,int totalKRs, 
    								Map<Integer, Integer> objByStatusCounts,
    								Map<Integer, Integer> krByTypeCounts)
	{
		super();
		
		initMaps();
		
		this.level = level;
		this.title = title;
		this.totalObjectives = totalObjectives;
		this.totalKRs = totalKRs;
		
		// putAll overlays the given counts on the zeroed defaults. Keys the caller omits keep a
		// zero entry, and extra keys are added; a null map keeps only the zeros.
		if(objByStatusCounts!=null)
			this.objByStatusCounts.putAll(objByStatusCounts);
		
		if(krByTypeCounts!=null)
			this.krByTypeCounts.putAll(krByTypeCounts);
	}
    
    // Every known objective status and key result type starts with a zero count
    private void initMaps()
    {
    	this.objByStatusCounts = new HashMap<Integer, Integer>();
    	this.objByStatusCounts.put(Constants.OBJECTIVE_STATUS_OPEN,0);
    	this.objByStatusCounts.put(Constants.OBJECTIVE_STATUS_READY,0);
    	this.objByStatusCounts.put(Constants.OBJECTIVE_STATUS_IN_PROGRESS,0);
    	this.objByStatusCounts.put(Constants.OBJECTIVE_STATUS_READY_FOR_GRADING,0);
    	this.objByStatusCounts.put(Constants.OBJECTIVE_STATUS_COMPLETED,0);
    	this.objByStatusCounts.put(Constants.OBJECTIVE_STATUS_CARRIED_FORWARD,0);
    	this.objByStatusCounts.put(Constants.OBJECTIVE_STATUS_DEFERRED,0);
	
		this.krByTypeCounts = new HashMap<Integer, Integer>();
		this.krByTypeCounts.put(Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX,0);
		this.krByTypeCounts.put(Constants.OBJ_KEY_RESULT_TYPE_KPI,0);
		this.krByTypeCounts.put(Constants.OBJ_KEY_RESULT_TYPE_ISSUE,0);
    	
    	// Created empty so addActiveCycle can be called on a freshly built object.
    	this.activeObjCycles = new HashMap<Integer, String>();

    }

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTotalObjectives() {
		return totalObjectives;
	}

	public void setTotalObjectives(int totalObjectives) {
		this.totalObjectives = totalObjectives;
	}

	public int getTotalKRs() {
		return totalKRs;
	}

	public void setTotalKRs(int totalKRs) {
		this.totalKRs = totalKRs;
	}

	public Map<Integer, Integer> getObjByStatusCounts() {
		return objByStatusCounts;
	}

	/**
	 * Replaces the zero-filled defaults with the caller's map itself. Statuses missing from that
	 * map then have no entry, and later addObjByStatusCount calls write into it.
	 */
	public void setObjByStatusCounts(Map<Integer, Integer> objByStatusCounts) {
		this.objByStatusCounts = objByStatusCounts;
	}
	
	/**
	 * Overwrites the count for the status rather than adding to it: calling twice with 3 and then
	 * 2 leaves 2.
	 */
	public void addObjByStatusCount(Integer status, Integer count) {
		this.objByStatusCounts.put(status, count);
	}

	public Map<Integer, Integer> getKrByTypeCounts() {
		return krByTypeCounts;
	}

	/**
	 * As with setObjByStatusCounts, the zero defaults for key result types give way to the given
	 * map, which later addKrByTypeCount calls write into.
	 */
	public void setKrByTypeCounts(Map<Integer, Integer> krByTypeCounts) {
		this.krByTypeCounts = krByTypeCounts;
	}

	public void addKrByTypeCount(Integer type, Integer count) {
		this.krByTypeCounts.put(type, count);
	}
	
	public Map<Integer, String> getActiveObjCycles() {
		return activeObjCycles;
	}

	/**
	 * A null map here makes later addActiveCycle calls throw.
	 */
	public void setActiveObjCycles(Map<Integer, String> activeObjCycles) {
		this.activeObjCycles = activeObjCycles;
	}
	
	public void addActiveCycle(Integer value, String label) {
		this.activeObjCycles.put(value, label);
	}

	public int getTotalTeams() {
		return totalTeams;
	}

	public void setTotalTeams(int totalTeams) {
		this.totalTeams = totalTeams;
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
