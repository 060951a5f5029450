/*
 * Carries user-search criteria on top of the paging, search and sort values held by Filter. The
 * constructors take comma-separated ids and split them into arrays, and the getters ending in Csv
 * join the arrays back into strings, so one filter can be rebuilt from another's output. The
 * remaining fields are plain flags and values set through setters by whoever runs the search.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.utils.Util;

import org.apache.commons.lang3.StringUtils;

public class UserFilter extends Filter
{
    /**
     * The designation, manager, team and status arrays come from splitting constructor CSV text
     * with Util.splitToLong, or from the setters for teams and status.
     */
    private long[] designations;
    private String[] usernames;
    private long[] managers;
    private long[] teams;
    private long[] status;
    private boolean checkLimitedRollout;
	private boolean getActiveUsersOnly=false;
	private long[] objStatus; 
    /**
     * Defaults to true, unlike the other boolean flags, which start false.
     */
    private boolean hasEditAnyUserPermission = true;
    /**
     * These paging values are kept only here; nothing in this class derives them from page or
     * pageSize.
     */
    private int totalRows;
	private int from;
	private int to;
	private long objType;
	
	
	public long getObjType() {
		return objType;
	}

	public void setObjType(long objType) {
		this.objType = objType;
	}

	public long getUserType() {
		return userType;
	}

	public void setUserType(long userType) {
		this.userType = userType;
	}

	public long[] getObjStatus() {
		return objStatus;
	}

	public void setObjStatus(long[] objStatus) {
		this.objStatus = objStatus;
	}

	/**
	 * Declared below the accessors that use it; Java field order does not affect this.
	 */
	private long userType; 
    private String role;
    private String[] distIds;
    private String searchFrom;
    private boolean isSearchDistriUsers = false;
    private long[] userIds;
    /**
     * Sets only paging; every criterion array stays null until a setter assigns it.
     */
    public UserFilter(final int page, final int pageSize){
        super(null, page, pageSize, null, null);
    }
    
    /**
     * Main CSV constructor, which the nine- and ten-argument forms delegate to.
     */
    public UserFilter(final String searchBy, final String designationsCsv, final String usernamesCsv, final String managersCsv,
            final String statusIdsCsv,final String teamsCsv, final int page, final int pageSize, final String sortBy, final String sortOrder)
    {
        super(searchBy, page, pageSize, sortBy, sortOrder);
        this.designations = Util.splitToLong(designationsCsv, ",");
        // StringUtils.split returns null for null input and skips empty tokens, so "a,,b" gives
        // two names.
        this.usernames = StringUtils.split(usernamesCsv, ",");
        this.managers = Util.splitToLong(managersCsv, ",");
        this.status = Util.splitToLong(statusIdsCsv, ",");
        this.teams = Util.splitToLong(teamsCsv, ",");
    }
    
    public UserFilter(final String searchBy, final String designationsCsv, final String usernamesCsv, final String managersCsv,
            final String statusIdsCsv, final int page, final int pageSize, final String sortBy, final String sortOrder)
    {
    	// Passes null for the teams CSV, so teams comes from whatever splitToLong returns for
    	// null.
    	this(searchBy,designationsCsv,usernamesCsv,managersCsv,statusIdsCsv,null,page,pageSize,sortBy,sortOrder);
    }
    
    public UserFilter(final String searchBy, final String designationsCsv, final String usernamesCsv, final String managersCsv,
            final String statusIdsCsv, final int page, final int pageSize, final String sortBy, final String sortOrder,final String role)
    {
    	// Same as the nine-argument form, with role assigned after delegation because this(...)
    	// must come first.
    	this(searchBy,designationsCsv,usernamesCsv,managersCsv,statusIdsCsv,null,page,pageSize,sortBy,sortOrder);
    	
    	this.role = role ;

    }
    

    public UserFilter(final String searchBy, final int page, final int pageSize, final String sortBy, final String sortOrder)
    {
        super(searchBy, page, pageSize, sortBy, sortOrder);
    }
    
    /**
     * The int userType and objType arguments are widened to the long fields.
     */
    public UserFilter(final int page, final int pageSize, final String objStatus, final int userType, final int objType){
    	 super(null,page,pageSize,null,null);
    	 this.objStatus = Util.splitToLong(objStatus, ",");
    	 this.userType = userType;
    	 this.objType = objType;
    }

	public String[] getDistIds() {
		return distIds;
	}
    public void setDistIds(String[] distIds) {
		this.distIds = distIds;
	}
	public String getSearchFrom() {
		return searchFrom;
	}

	public void setSearchFrom(String searchFrom) {
		this.searchFrom = searchFrom;
	}

	public boolean isSearchDistriUsers() {
		return isSearchDistriUsers;
	}

	public void setSearchDistriUsers(boolean isSearchDistriUsers) {
		this.isSearchDistriUsers = isSearchDistriUsers;
	}
   
    public long[] getDesignations()
    {
        return designations;
    }

    public String[] getUsernames()
    {
        return usernames;
    }

    public long[] getManagers()
    {
        return managers;
    }

    public long[] getTeams()
    {
        return teams;
    }

    public void setTeams(final long[] teams)
    {
        this.teams = teams;
    }
    public long[] getStatus()
    {
        return status;
    }
    
    public void setStatus(final long[] status)
    {
        this.status = status;
    }
    
    public boolean isCheckLimitedRollout()
    {
        return checkLimitedRollout;
    }
    
    public void setCheckLimitedRollout(final boolean checkLimitedRollout)
    {
        this.checkLimitedRollout = checkLimitedRollout;
    }

	public boolean isGetActiveUsersOnly() {
		return getActiveUsersOnly;
	}

	public void setGetActiveUsersOnly(boolean getActiveUsersOnly) {
		this.getActiveUsersOnly = getActiveUsersOnly;
	}
    public String getRole()
    {
        return role;
    }

	public void setRole( String role )
		{
			this.role = role;
		}

	public boolean isHasEditAnyUserPermission()
		{
			return hasEditAnyUserPermission;
		}
	/** Sets whether the filter grants the edit-any-user permission. */
	public void  setHasEditAnyUserPermission( boolean hasEditAnyUserPermission )
		{
			this.hasEditAnyUserPermission = hasEditAnyUserPermission;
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
	
	/**
	 * Usernames are joined by Util.arrayToCsv, while the id arrays below are joined by hand.
	 */
	public String getUsernamesCsv() {
		return Util.arrayToCsv(usernames);
	}
	/**
	 * Joins the ids with commas and no trailing separator, so {3, 7} gives "3,7". Null or empty
	 * gives "". The three methods below follow the same pattern for their arrays.
	 */
	public String getManagersCsv() {
		if(managers == null || managers.length==0){
			return "";
		}else{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < managers.length; i++) {
				sb.append(managers[i]);
				if(i<managers.length-1){
					sb.append(",");
				}
			}
			return sb.toString();
		}

	}
	public String getDesignationsCsv() {
		if(designations == null || designations.length==0){
			return "";
		}else{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < designations.length; i++) {
				sb.append(designations[i]);
				if(i<designations.length-1){
					sb.append(",");
				}
			}
			return sb.toString();
		}

	}
	public String getTeamsCsv() {
		if(teams == null || teams.length==0){
			return "";
		}else{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < teams.length; i++) {
				sb.append(teams[i]);
				if(i<teams.length-1){
					sb.append(",");
				}
			}
			return sb.toString();
		}

	}
	public String getStatusIdsCsv() {
		if(status == null || status.length==0){
			return "";
		}else{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < status.length; i++) {
				sb.append(status[i]);
				if(i<status.length-1){
					sb.append(",");
				}
			}
			return sb.toString();
		}

	}

	public long[] getUserIds() {
		return userIds;
	}

	public void setUserIds(long[] userIds) {
		this.userIds = userIds;
	}
}
