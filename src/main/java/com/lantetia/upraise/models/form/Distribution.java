package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.vos.UserDetails;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * One distribution (send-out) of a form to a set of users. Status 0 is draft, 1 distributed,
 * 3 archived and 4 scheduled.
 * Anonymity is a bit set: bit n set means setting n is on (the distribution page sends the
 * numbers of the checked settings). Bits 1 to 6 say who may see respondents (1 managers, 2 HR,
 * 3 team member) and their responder types (4 managers, 5 HR, 6 team member); bit 7 shares the
 * self assessment with all team members. Stored as number and as a comma separated list of the
 * set bit numbers (see getAnonymitySetting).
 */
public class Distribution {

	private static final String REMINDER_DATE_FORMAT = "dd/MMM/yyyy";

	/**
	 * Anonymity bit of the self assessment setting.
	 */
	private static final int SELF_ASSESSMENT_ANONYMITY = 7;

	private Long id;
	private String title;
	private String description;
	private Form form;
	private Workflow workflow;
	private Date startDate;
	private Date endDate;
	private Date reviewPeriodStart;
	private Date reviewPeriodEnd;
	private int status;
	private String createdBy;
	private String modifiedBy;
	private List<DistributionUser> distributionUsers;
	private Boolean autoClose;
	private String scheduledBy;
	private Date scheduled;
	private boolean isDeleted;

	private String archiveMessage;
	private Date openTill;
	private int anonymity;
	/**
	 * Reminder dates as comma separated dd/MMM/yyyy text.
	 */
	private String reminderCsv;
	/**
	 * The one reminder date a reminder job is scheduled for.
	 */
	private Date reminder;
	private int distributionUsersTotalCount;
	private List<DistributionUserWrapper> distributionUserWrappers;
	private Map<DistributionUserStatusEnum, Integer> statusCount;

	private UserDetails createdByDetails;
	private UserDetails modifiedByDetails;
	private UserDetails scheduledByDetails;

	public Distribution() {
	}

	public Distribution(Long id, String title, String description, Form form, Workflow workflow, Date startDate,
			Date endDate, Date reviewPeriodStart, Date reviewPeriodEnd, int status, String createdBy,
			Timestamp created, String modifiedBy, Timestamp modified, List<DistributionUser> distributionUsers,
			Boolean autoClose, String scheduledBy, Date scheduled, boolean isDeleted) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.form = form;
		this.workflow = workflow;
		this.startDate = startDate;
		this.endDate = endDate;
		this.reviewPeriodStart = reviewPeriodStart;
		this.reviewPeriodEnd = reviewPeriodEnd;
		this.status = status;
		this.createdBy = createdBy;
		this.modifiedBy = modifiedBy;
		this.distributionUsers = distributionUsers;
		this.autoClose = autoClose;
		this.scheduledBy = scheduledBy;
		this.scheduled = scheduled;
		this.isDeleted = isDeleted;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getReviewPeriodStart() {
		return reviewPeriodStart;
	}

	public void setReviewPeriodStart(Date reviewPeriodStart) {
		this.reviewPeriodStart = reviewPeriodStart;
	}

	public Date getReviewPeriodEnd() {
		return reviewPeriodEnd;
	}

	public void setReviewPeriodEnd(Date reviewPeriodEnd) {
		this.reviewPeriodEnd = reviewPeriodEnd;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public List<DistributionUser> getDistributionUsers() {
		return distributionUsers;
	}

	public void setDistributionUsers(List<DistributionUser> distributionUsers) {
		this.distributionUsers = distributionUsers;
	}

	public Boolean getAutoClose() {
		return autoClose;
	}

	public String getScheduledBy() {
		return scheduledBy;
	}

	public void setScheduledBy(String scheduledBy) {
		this.scheduledBy = scheduledBy;
	}

	public Date getScheduled() {
		return scheduled;
	}

	public void setScheduled(Date scheduled) {
		this.scheduled = scheduled;
	}

	public boolean getIsDeleted() {
		return isDeleted;
	}

	public String getArchiveMessage() {
		return archiveMessage;
	}

	public void setArchiveMessage(String archiveMessage) {
		this.archiveMessage = archiveMessage;
	}

	public Date getOpenTill() {
		return openTill;
	}

	public void setOpenTill(Date openTill) {
		this.openTill = openTill;
	}

	public int getAnonymity() {
		return anonymity;
	}

	public void setAnonymity(int anonymity) {
		this.anonymity = anonymity;
	}

	/**
	 * Whether anonymity setting number n is on, i.e. the respondents (or their type) are not
	 * hidden from the group the setting names.
	 */
	public Boolean checkNotAnonymous(int n) {
		return (anonymity & (1 << n)) > 0;
	}

	public boolean isSelfAssessment() {
		return checkNotAnonymous(SELF_ASSESSMENT_ANONYMITY);
	}

	/**
	 * The anonymity bit set as text: the numbers of the set bits, comma separated, e.g. 6 (bits 1
	 * and 2) gives "1,2"; 0 gives "".
	 */
	public static String getAnonymitySetting(int anonymity) {
		List<String> bits = new ArrayList<String>();
		for (int n = 0; n < Integer.SIZE - 1; n++) {
			if ((anonymity & (1 << n)) > 0) {
				bits.add(String.valueOf(n));
			}
		}
		return StringUtils.join(bits, ",");
	}

	/**
	 * Reads an anonymity text written by getAnonymitySetting back into the bit set; blank text or
	 * entries that are no bit numbers count as no setting.
	 */
	public static int getAnonymityValue(String anonymitySetting) {
		int anonymity = 0;
		if (StringUtils.isNotBlank(anonymitySetting)) {
			for (String bit : anonymitySetting.split(",")) {
				int n = NumberUtils.toInt(bit.trim(), -1);
				if (n >= 0 && n < Integer.SIZE - 1) {
					anonymity |= (1 << n);
				}
			}
		}
		return anonymity;
	}

	public String getReminderCsv() {
		return reminderCsv;
	}

	public void setReminderCsv(String reminderCsv) {
		this.reminderCsv = reminderCsv;
	}

	/**
	 * The reminder dates of reminderCsv, as a new list on every call; entries that do not parse are
	 * left out, and no reminders give an empty list.
	 */
	public List<Date> getReminders() {
		List<Date> reminders = new ArrayList<Date>();
		if (StringUtils.isNotBlank(reminderCsv)) {
			for (String str : reminderCsv.split(",")) {
				try {
					Date date = DateFormatter.parse(str, REMINDER_DATE_FORMAT);
					if (date != null) {
						reminders.add(date);
					}
				} catch (Exception e) {
				}
			}
		}
		return reminders;
	}

	public Date getReminder() {
		return reminder;
	}

	public void setReminder(Date reminder) {
		this.reminder = reminder;
	}

	public int getDistributionUsersTotalCount() {
		return distributionUsersTotalCount;
	}

	public void setDistributionUsersTotalCount(int distributionUsersTotalCount) {
		this.distributionUsersTotalCount = distributionUsersTotalCount;
	}

	public List<DistributionUserWrapper> getDistributionUserWrappers() {
		return distributionUserWrappers;
	}

	public void setDistributionUserWrappers(List<DistributionUserWrapper> distributionUserWrappers) {
		this.distributionUserWrappers = distributionUserWrappers;
	}

	/**
	 * Number of distribution users per status; null until a count is set.
	 */
	public Map<DistributionUserStatusEnum, Integer> getStatusCount() {
		return statusCount;
	}

	public void setStatusCount(DistributionUserStatusEnum status, int count) {
		if (statusCount == null) {
			statusCount = new HashMap<DistributionUserStatusEnum, Integer>();
		}
		statusCount.put(status, count);
	}

	public UserDetails getCreatedByDetails() {
		return createdByDetails;
	}

	public void setCreatedByDetails(UserDetails createdByDetails) {
		this.createdByDetails = createdByDetails;
	}

	public void setModifiedByDetails(UserDetails modifiedByDetails) {
		this.modifiedByDetails = modifiedByDetails;
	}

	public UserDetails getScheduledByDetails() {
		return scheduledByDetails;
	}

	public void setScheduledByDetails(UserDetails scheduledByDetails) {
		this.scheduledByDetails = scheduledByDetails;
	}
}
