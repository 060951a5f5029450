/*
 * Uses one shape for key results, their actions and issue or JQL links. It holds identity,
 * content, measured values, grading, attachments and nested actions. Actions are themselves
 * KeyResultBeans, so nesting can repeat at any depth, and parentObjective refers up to an
 * ObjectiveBean. Every field has a setter and stays null until set, except orderIndex, which
 * starts at 0.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.rest.v1.common.AttachmentBean;
import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.utils.DateFormatAdapter;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/*
 * A key result of an objective; also used for the actions (issue / JQL links) of a key result
 * and for the issue / JQL key results of an objective, which carry linkId instead of id.
 */
@XmlRootElement(name = "keyResult")
public class KeyResultBean {
	/**
	 * id and linkId are separate fields. Code reading a mixed list has to test which of the two is
	 * non-null to tell a key result from a link entry.
	 */
	@XmlElement
	private Long id;
	
	@XmlElement
	private Long linkId;
	
	@XmlElement
	private String key;
	
	@XmlElement
	private IdNameBean type;
	
	@XmlElement
	private String title;
	
	@XmlElement
	private String description;
	
	@XmlElement
	private String jql;
	
	/**
	 * issueId is a bare number and issue is a full IssueBean. Nothing here keeps them consistent,
	 * so setting one does not change the other.
	 */
	@XmlElement
	private Long issueId;
	
	@XmlElement
	private IssueBean issue;
	
	@XmlElement
	private UserBean owner;
	
	/**
	 * The three values are boxed Doubles, so null means unset rather than 0. For example, original
	 * 0, target 100 and current 40 are stored exactly as given. No percentage is derived here,
	 * because progress is a separate ProgressBean set on its own.
	 */
	@XmlElement
	private Double originalValue;
	
	@XmlElement
	private Double targetValue;
	
	@XmlElement
	private Double currentValue;
	
	@XmlElement
	private ProgressBean progress;
	
	/**
	 * Marshalled through DateFormatAdapter, while lastPunchedIn uses DateTimeFormatAdapter, so the
	 * two Date fields can be written in different forms.
	 */
	@XmlElement
	@XmlJavaTypeAdapter( DateFormatAdapter.class )
	private Date dueDate;
	
	/**
	 * Declared as Number, so the value is kept in whatever subtype was set, for example Integer 3
	 * or Double 2.5. A reader must check the subtype before casting.
	 */
	@XmlElement
	private Number weightage;
	
	/**
	 * A primitive int, so it is never null, and two beans whose index was never set both report 0.
	 */
	@XmlElement
	private int orderIndex;
	
	@XmlElement
	@XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
	private Date lastPunchedIn;
	
	/**
	 * Not derived from actions. A bean can carry totalActions 5 while its actions list is still
	 * null.
	 */
	@XmlElement
	private Integer totalActions;
	
	/**
	 * Holds only a URL string; no grading data comes from it inside this class.
	 */
	@XmlElement
	private String gradeApiUrl;
	
	@XmlElement
	private GradeDetailsBean grades;
	
	@XmlElement
	private List<AttachmentBean> attachments;
	
	/**
	 * Each element is another KeyResultBean, which can hold its own actions, attachments and
	 * parentObjective.
	 */
	@XmlElement
	private List<KeyResultBean> actions;
	
	@XmlElement
	private ObjectiveBean parentObjective;
	
	/**
	 * dateTimeFormat and dateFormat are plain Strings sent along with the data; nothing in this
	 * class applies them to dueDate or lastPunchedIn.
	 */
	@XmlElement
	private String dateTimeFormat;
	
	@XmlElement
	private String dateFormat;
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getLinkId() {
		return linkId;
	}

	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IdNameBean getType() {
		return type;
	}

	public void setType(IdNameBean type) {
		this.type = type;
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

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	public Long getIssueId() {
		return issueId;
	}

	public void setIssueId(Long issueId) {
		this.issueId = issueId;
	}

	public IssueBean getIssue() {
		return issue;
	}

	public void setIssue(IssueBean issue) {
		this.issue = issue;
	}

	public UserBean getOwner() {
		return owner;
	}

	public void setOwner(UserBean owner) {
		this.owner = owner;
	}

	public Double getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(Double originalValue) {
		this.originalValue = originalValue;
	}

	public Double getTargetValue() {
		return targetValue;
	}

	public void setTargetValue(Double targetValue) {
		this.targetValue = targetValue;
	}

	public Double getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(Double currentValue) {
		this.currentValue = currentValue;
	}

	public ProgressBean getProgress() {
		return progress;
	}

	public void setProgress(ProgressBean progress) {
		this.progress = progress;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Number getWeightage() {
		return weightage;
	}

	/*
	 * a key result has a decimal weightage, an issue / JQL key result an integer one
	 */
	public void setWeightage(Number weightage) {
		this.weightage = weightage;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public Date getLastPunchedIn() {
		return lastPunchedIn;
	}

	public void setLastPunchedIn(Date lastPunchedIn) {
		this.lastPunchedIn = lastPunchedIn;
	}

	public Integer getTotalActions() {
		return totalActions;
	}

	public void setTotalActions(Integer totalActions) {
		this.totalActions = totalActions;
	}

	public String getGradeApiUrl() {
		return gradeApiUrl;
	}

	public void setGradeApiUrl(String gradeApiUrl) {
		this.gradeApiUrl = gradeApiUrl;
	}

	public GradeDetailsBean getGrades() {
		return grades;
	}

	public void setGrades(GradeDetailsBean grades) {
		this.grades = grades;
	}

	public List<AttachmentBean> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<AttachmentBean> attachments) {
		this.attachments = attachments;
	}

	/**
	 * Returns the same list object that setActions received, so changes to it show in this bean.
	 */
	public List<KeyResultBean> getActions() {
		return actions;
	}

	public void setActions(List<KeyResultBean> actions) {
		this.actions = actions;
	}

	public ObjectiveBean getParentObjective() {
		return parentObjective;
	}

	public void setParentObjective(ObjectiveBean parentObjective) {
		this.parentObjective = parentObjective;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}
