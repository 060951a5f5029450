/*
 * Extends the shared Filter with criteria for searching teams: id lists for teams, team leads,
 * parents and levels, a row window (from, to, totalRows), a status, a unit list and several flags.
 * The four-string constructor parses each id list from a comma string. The Csv getters join each
 * list back into a comma string. Both constructors pass null searchBy and sort values to Filter,
 * and the overridden searchBy accessors keep the value in this class's own field, so whatever
 * Filter holds is not read through them.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.utils.Util;

public class TeamFilter extends Filter{
	private long[] teams;
	private long[] teamLeads;
	private long[] parents;
	private long[] levels;
	private int from;
	private int to;
	private int totalRows;
	private String searchBy;
	private boolean isTeamProfilePage=false;
	private boolean teamsWithoutType=false;
	/**
	 * Starts at 1 rather than 0 unless setStatus is called.
	 */
	private int status = 1;
	private int units[];
	private boolean checkUnit;
	private boolean setTeamLead=false;
	private boolean setParent=false;
	private boolean isOrderById = false;
	
	public boolean isTeamProfilePage() {
		return isTeamProfilePage;
	}
	public void setTeamProfilePage(boolean isTeamProfilePage) {
		this.isTeamProfilePage = isTeamProfilePage;
	}
	/**
	 * Only paging is set here; the four id arrays stay null, so each Csv getter returns "".
	 */
	public TeamFilter(int page, int pageSize) {
		super(null,page,pageSize,null,null);
	}
	public TeamFilter(int page, int pageSize, String teams,String teamLeads,String parents,String levels) {
		super(null,page,pageSize,null,null);
		// Each list is parsed on its own with the same "," separator.
		this.teams=Util.splitToLong(teams, ",");
		this.teamLeads=Util.splitToLong(teamLeads, ",");
		this.parents=Util.splitToLong(parents, ",");
		this.levels=Util.splitToLong(levels, ",");
	}
	public int getTotalRows() {
		return totalRows;
	}
	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}
	public int getFrom() {
		return from;
	}
	public void setFrom(int from) {
		this.from = from;
	}
	public int getTo() {
		return to;
	}
	public void setTo(int to) {
		this.to = to;
	}
	public long[] getTeams() {
		return teams;
	}
	public long[] getTeamLeads() {
		return teamLeads;
	}
	public long[] getParents() {
		return parents;
	}
	public long[] getLevels() {
		return levels;
	}
	public void setTeams(long[] teams) {
		this.teams = teams;
	}
	public void setTeamLeads(long[] teamLeads) {
		this.teamLeads = teamLeads;
	}
	public void setParents(long[] parents) {
		this.parents = parents;
	}
	public void setLevels(long[] levels) {
		this.levels = levels;
	}
	
	@Override
	public String getSearchBy() {
		return searchBy;
	}
	@Override
	public void setSearchBy(String searchBy) {
		this.searchBy = searchBy;
	}
	
	/**
	 * Joins with commas and adds no trailing separator, because a comma is written only before the
	 * last element; {4,7,9} becomes "4,7,9", and a null or empty array gives "".
	 */
	public String getTeamsLeadsCsv(){
		if(teamLeads==null|| teamLeads.length==0)
			return "";
		
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<teamLeads.length;i++){
			sb.append(teamLeads[i]);
			if(i<teamLeads.length-1)
				sb.append(",");
		}
		
		return sb.toString();
	}
	/**
	 * Same join as getTeamsLeadsCsv, applied to teams.
	 */
	public String getTeamsCsv(){
		if(teams==null|| teams.length==0)
			return "";
		
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<teams.length;i++){
			sb.append(teams[i]);
			if(i<teams.length-1)
				sb.append(",");
		}
		
		return sb.toString();
	}
	
	/**
	 * Same join, applied to parents.
	 */
	public String getParentsCsv(){
		if(parents==null|| parents.length==0)
			return "";
		
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<parents.length;i++){
			sb.append(parents[i]);
			if(i<parents.length-1)
				sb.append(",");
		}
		
		return sb.toString();
	}
	
	/**
	 * Same join, applied to levels.
	 */
	public String getLevelsCsv(){
		if(levels==null|| levels.length==0)
			return "";
		
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<levels.length;i++){
			sb.append(levels[i]);
			if(i<levels.length-1)
				sb.append(",");
		}
		
		return sb.toString();
	}
	public boolean isTeamsWithoutType() {
		return teamsWithoutType;
	}
	public void setTeamsWithoutType(boolean teamsWithoutType) {
		this.teamsWithoutType = teamsWithoutType;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public boolean isSetTeamLead() {
		return setTeamLead;
	}
	public void setSetTeamLead(boolean setTeamLead) {
		this.setTeamLead = setTeamLead;
	}
	public boolean isSetParent() {
		return setParent;
	}
	public void setSetParent(boolean setParent) {
		this.setParent = setParent;
	}
	public int[] getUnits() {
		return units;
	}
	public void setUnits(int[] units) {
		this.units = units;
	}
	public boolean isCheckUnit() {
		return checkUnit;
	}
	public void setCheckUnit(boolean checkUnit) {
		this.checkUnit = checkUnit;
	}
	public boolean getIsOrderById() {
		return isOrderById;
	}
	public void setIsOrderById(boolean isOrderById) {
		this.isOrderById = isOrderById;
	}
	
}
