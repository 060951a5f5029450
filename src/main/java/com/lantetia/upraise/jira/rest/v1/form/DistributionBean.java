/*
 * Describes one distribution as a JAXB bean, with its descriptive text, dates, reminders,
 * template, scheduling and distributing users, status, user count, follow-up URL strings and
 * anonymity settings. Callers build it with one of two constructors and fill the rest through
 * setters. Getters hand back the stored objects themselves, so lists and dates are shared with the
 * caller, not copied. Every Date field is written and read through DateFormatAdapter, and
 * anonymity nests DistributionAnonymityBean entries that each hold AnonymityDetailsBean pairs.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.utils.DateFormatAdapter;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "distribution")
public class DistributionBean {

	@XmlElement
	private Long id;
    @XmlElement
	private String name;
	@XmlElement
	private String description;
	/**
	 * All six Date fields carry this same adapter. A new Date field added without it would fall
	 * back to JAXB's default date handling instead.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date processEndDate;
	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date reviewPeriodStartDate;
	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date reviewPeriodEndDate;	
	/**
	 * Holds the caller's list reference itself and stays null until setReminders is called.
	 */
	@XmlElement
	private List<String> Reminders;
	@XmlElement
	private IdNameBean template;
	@XmlElement
	private String getTemplateQuestionsUrl;
	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date scheduledOn;
	@XmlElement
	private UserBean scheduledBy;
	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date distributedOn;
	@XmlElement
	private UserBean distributedBy;
	@XmlElement
	private IdNameBean status;
	/**
	 * This is a primitive int, so unlike the boxed fields it is never null. A bean built by either
	 * constructor reports 0 here until setDistributionUsersCount is called.
	 */
	@XmlElement
	private int DistributionUsersCount;
	@XmlElement
	private String getDistributionUsersUrl;
	/**
	 * Each entry is a DistributionAnonymityBean with its own type and list of AnonymityDetailsBean
	 * name/value pairs, which gives a two-level nesting in the output.
	 */
	@XmlElement
	private List<DistributionAnonymityBean> anonymity;
	@XmlElement
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date dueDate;
	
	/**
	 * Sets only id, name and description; every other reference field starts null and the user
	 * count starts at 0. For example, new DistributionBean(5L, "Q1", null) yields a bean whose
	 * getStatus() and getDueDate() both return null.
	 */
	public DistributionBean(final Long id, final String name, final String description) {
		
		this.id=id;
		this.name=name;
		this.description=description;
	
	}
	
	/**
	 * Leaves every field at its default, for callers that fill the bean field by field through the
	 * setters.
	 */
	public DistributionBean() {
		
	
	}	
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}	
	public Date getProcessEndDate() {
		return processEndDate;
	}

	public void setProcessEndDate(Date processEndDate) {
		this.processEndDate = processEndDate;
	}

	public Date getReviewPeriodStartDate() {
		return reviewPeriodStartDate;
	}

	public void setReviewPeriodStartDate(Date reviewPeriodStartDate) {
		this.reviewPeriodStartDate = reviewPeriodStartDate;
	}

	public Date getReviewPeriodEndDate() {
		return reviewPeriodEndDate;
	}

	public void setReviewPeriodEndDate(Date reviewPeriodEndDate) {
		this.reviewPeriodEndDate = reviewPeriodEndDate;
	}	
	

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public List<String> getReminders() {
		return Reminders;
	}

	/**
	 * The field name starts with a capital letter, so the parameter does not shadow it and no this
	 * qualifier is needed. setDistributionUsersCount relies on the same difference.
	 */
	public void setReminders(List<String> reminders) {
		Reminders = reminders;
	}

	public IdNameBean getTemplate() {
		return template;
	}

	public void setTemplate(IdNameBean template) {
		this.template = template;
	}

	public String getGetTemplateQuestionsUrl() {
		return getTemplateQuestionsUrl;
	}

	public void setGetTemplateQuestionsUrl(String getTemplateQuestionsUrl) {
		this.getTemplateQuestionsUrl = getTemplateQuestionsUrl;
	}

	public Date getScheduledOn() {
		return scheduledOn;
	}

	public void setScheduledOn(Date scheduledOn) {
		this.scheduledOn = scheduledOn;
	}

	

	public UserBean getScheduledBy() {
		return scheduledBy;
	}

	public void setScheduledBy(UserBean scheduledBy) {
		this.scheduledBy = scheduledBy;
	}

	public Date getDistributedOn() {
		return distributedOn;
	}

	public void setDistributedOn(Date distributedOn) {
		this.distributedOn = distributedOn;
	}

	public UserBean getDistributedBy() {
		return distributedBy;
	}

	public void setDistributedBy(UserBean distributedBy) {
		this.distributedBy = distributedBy;
	}

	public IdNameBean getStatus() {
		return status;
	}

	public void setStatus(IdNameBean status) {
		this.status = status;
	}

	public int getDistributionUsersCount() {
		return DistributionUsersCount;
	}

	public void setDistributionUsersCount(int distributionUsersCount) {
		DistributionUsersCount = distributionUsersCount;
	}

	public String getGetDistributionUsersUrl() {
		return getDistributionUsersUrl;
	}

	public void setGetDistributionUsersUrl(String getDistributionUsersUrl) {
		this.getDistributionUsersUrl = getDistributionUsersUrl;
	}

	/**
	 * @return the anonymity
	 */
	public List<DistributionAnonymityBean> getAnonymity() {
		return anonymity;
	}

	/**
	 * @param anonymity the anonymity to set
	 */
	public void setAnonymity(List<DistributionAnonymityBean> anonymity) {
		this.anonymity = anonymity;
	}
	
}
