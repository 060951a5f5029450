/*
 * Holds one user's activity summary in three groups. The objectives group has a last-activity date
 * plus counts of objectives, krs, progress updates, comments and attachments. The cf group has a
 * date plus received, given, requested, comment and not-shared counts, and the rf group has a date
 * plus a responded count. The full constructor fills every field except userDetails, and each
 * formatted getter passes one of the three dates to DateFormatter.formatDate.
 */
package com.lantetia.upraise.models.common;

import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.vos.UserDetails;

import java.util.Date;

public class UsageReport {
	private String user;
	/**
	 * Not set by either constructor and left out of toString; it stays null until setUserDetails
	 * is called.
	 */
	private UserDetails userDetails;
	
	/**
	 * Dates may be null, as they are after the no-argument constructor; the counters then default
	 * to 0.
	 */
	private Date okrLastActivity;
	/**
	 * Counters are plain ints with no checks; nothing here stops negative values.
	 */
	private int objectivesCreatedCount;
	private int krsCreatedCount;
	private int progressUpdateCount;
	private int objCommentsCount;
	private int objAttachmentsCount;
	
	/**
	 * Last-activity date for the cf group, formatted by getCfLastActivityFormatted.
	 */
	private Date cfLastActivity;
	private int cfReceivedCount;
	private int cfGivenCount;
	private int cfRequestedCount;
	private int cfCommentsCount;
	private int cfNotSharedCount;
	
	/**
	 * The rf group has only a date and a single responded count.
	 */
	private Date rfLastActivity;
	private int rfResponded;	
	
	
	/**
	 * Parameters are positional and mostly int, so a swapped argument compiles silently;
	 * cfNotSharedCount comes last, after the rf values, not beside the other cf counts.
	 */
	public UsageReport(String user
			, Date okrLastActivity, int objectivesCreatedCount, int krsCreatedCount
			, int progressUpdateCount, int objCommentsCount, int objAttachmentsCount
			, Date cfLastActivity, int cfReceivedCount, int cfGivenCount, int cfRequestedCount, int cfCommentsCount
			, Date rfLastActivity, int rfResponded
			, int cfNotSharedCount) {
		this.user = user;
		this.okrLastActivity = okrLastActivity;
		this.objectivesCreatedCount = objectivesCreatedCount;
		this.krsCreatedCount = krsCreatedCount; 
		this.progressUpdateCount = progressUpdateCount;
		this.objCommentsCount = objCommentsCount;
		this.objAttachmentsCount = objAttachmentsCount;
		this.cfLastActivity = cfLastActivity; 
		this.cfReceivedCount = cfReceivedCount;
		this.cfGivenCount = cfGivenCount;
		this.cfRequestedCount = cfRequestedCount;
		this.cfCommentsCount = cfCommentsCount;
		this.rfLastActivity = rfLastActivity;
		this.rfResponded = rfResponded;
		this.cfNotSharedCount = cfNotSharedCount;
	}
	
	/**
	 * Leaves user, userDetails and all three dates null and every counter 0, so fields must be
	 * filled through setters.
	 */
	public UsageReport(){}

	public String getUser() {
		return user;
	}

	public Date getOkrLastActivity() {
		return okrLastActivity;
	}

	public int getObjectivesCreatedCount() {
		return objectivesCreatedCount;
	}

	public int getKrsCreatedCount() {
		return krsCreatedCount;
	}

	public int getProgressUpdateCount() {
		return progressUpdateCount;
	}

	public int getObjCommentsCount() {
		return objCommentsCount;
	}

	public int getObjAttachmentsCount() {
		return objAttachmentsCount;
	}

	public Date getCfLastActivity() {
		return cfLastActivity;
	}

	public int getCfReceivedCount() {
		return cfReceivedCount;
	}

	public int getCfGivenCount() {
		return cfGivenCount;
	}

	public int getCfRequestedCount() {
		return cfRequestedCount;
	}

	public int getCfCommentsCount() {
		return cfCommentsCount;
	}

	public Date getRfLastActivity() {
		return rfLastActivity;
	}

	public int getRfResponded() {
		return rfResponded;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setOkrLastActivity(Date okrLastActivity) {
		this.okrLastActivity = okrLastActivity;
	}

	public void setObjectivesCreatedCount(int objectivesCreatedCount) {
		this.objectivesCreatedCount = objectivesCreatedCount;
	}

	public void setKrsCreatedCount(int krsCreatedCount) {
		this.krsCreatedCount = krsCreatedCount;
	}

	public void setProgressUpdateCount(int progressUpdateCount) {
		this.progressUpdateCount = progressUpdateCount;
	}

	public void setObjCommentsCount(int objCommentsCount) {
		this.objCommentsCount = objCommentsCount;
	}

	public void setObjAttachmentsCount(int objAttachmentsCount) {
		this.objAttachmentsCount = objAttachmentsCount;
	}

	public void setCfLastActivity(Date cfLastActivity) {
		this.cfLastActivity = cfLastActivity;
	}

	public void setCfReceivedCount(int cfReceivedCount) {
		this.cfReceivedCount = cfReceivedCount;
	}

	public void setCfGivenCount(int cfGivenCount) {
		this.cfGivenCount = cfGivenCount;
	}

	public void setCfRequestedCount(int cfRequestedCount) {
		this.cfRequestedCount = cfRequestedCount;
	}

	public void setCfCommentsCount(int cfCommentsCount) {
		this.cfCommentsCount = cfCommentsCount;
	}

	public void setRfLastActivity(Date rfLastActivity) {
		this.rfLastActivity = rfLastActivity;
	}

	public void setRfResponded(int rfResponded) {
		this.rfResponded = rfResponded;
	}

	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}
	
	/**
	 * Passes the raw date through; what a null date yields depends on DateFormatter.formatDate.
	 */
	public String getOkrLastActivityFormatted(){
		return DateFormatter.formatDate(this.okrLastActivity);
	}
	
	public String getCfLastActivityFormatted(){
		return DateFormatter.formatDate(this.cfLastActivity);
	}
	
	public String getRfLastActivityFormatted(){
		return DateFormatter.formatDate(this.rfLastActivity);
	}

	/**
	 * Accessor pair for the counter that the constructor takes as its final argument.
	 */
	public int getCfNotSharedCount() {
		return cfNotSharedCount;
	}

	public void setCfNotSharedCount(int cfNotSharedCount) {
		this.cfNotSharedCount = cfNotSharedCount;
	}

	/**
	 * Lists the user, dates and counters, with dates in Date's default text; userDetails is
	 * omitted.
	 */
	@Override
	public String toString() {
		// StringBuilder assembles the text in one buffer instead of repeated string concatenation.
		StringBuilder builder = new StringBuilder();
		builder.append("UsageReport [user=");
		builder.append(user);
		builder.append(", okrLastActivity=");
		builder.append(okrLastActivity);
		builder.append(", objectivesCreatedCount=");
		builder.append(objectivesCreatedCount);
		builder.append(", krsCreatedCount=");
		builder.append(krsCreatedCount);
		builder.append(", progressUpdateCount=");
		builder.append(progressUpdateCount);
		builder.append(", objCommentsCount=");
		builder.append(objCommentsCount);
		builder.append(", objAttachmentsCount=");
		builder.append(objAttachmentsCount);
		builder.append(", cfLastActivity=");
		builder.append(cfLastActivity);
		builder.append(", cfReceivedCount=");
		builder.append(cfReceivedCount);
		builder.append(", cfGivenCount=");
		builder.append(cfGivenCount);
		builder.append(", cfRequestedCount=");
		builder.append(cfRequestedCount);
		// Printed here within the cf group, between cfRequestedCount and cfCommentsCount, unlike
		// its place in the constructor.
		builder.append(", cfNotSharedCount=");
		builder.append(cfNotSharedCount);
		builder.append(", cfCommentsCount=");
		builder.append(cfCommentsCount);
		builder.append(", rfLastActivity=");
		builder.append(rfLastActivity);
		builder.append(", rfResponded=");
		builder.append(rfResponded);
		builder.append("]");
		return builder.toString();
	}


}
