/*
 * Carries an objective's data to JSON clients as a bean returned by the OKR REST endpoints, for
 * instance as the parent objective inside a KeyResultBean. It holds no logic: each annotated field
 * is written as an element of the same name, nested beans such as IdNameBean, OwnerBean and
 * KeyResultBean serialize in turn, and each field has a plain getter and setter. Date fields pass
 * through format adapters, and the dateFormat and dateTimeFormat strings travel alongside the
 * data.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.rest.v1.common.AttachmentBean;
import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.common.OwnerBean;
import com.lantetia.upraise.jira.rest.v1.common.SharingBean;
import com.lantetia.upraise.jira.rest.v1.user.TeamBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.utils.DateFormatAdapter;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * There is no constructor and no setter supplies defaults, so any field a builder leaves unset
 * stays null in the output.
 */
@XmlRootElement(name = "objective")
public class ObjectiveBean {
	@XmlElement
	private Long id;
	
	@XmlElement
	private String key;
	
	@XmlElement
	private String title;

	@XmlElement
	private String description;
	
	/**
	 * Cycle, level, unit and status all use IdNameBean as one shared reference shape rather than
	 * their own bean types.
	 */
	@XmlElement
	private IdNameBean objectiveCycle;
	
	@XmlElement
	private IdNameBean level;
	
	@XmlElement
	private TeamBean team;
	
	@XmlElement
	private OwnerBean owner;
	
	/**
	 * startDate and dueDate go through DateFormatAdapter rather than the DateTimeFormatAdapter
	 * used on created, modified and lastPunchedIn; changing an adapter changes the wire format
	 * clients must parse.
	 */
	@XmlElement
	@XmlJavaTypeAdapter( DateFormatAdapter.class )
	private Date startDate;
	
	@XmlElement
	@XmlJavaTypeAdapter( DateFormatAdapter.class )
	private Date dueDate;	
	
	@XmlElement	
	private IdNameBean unit;
	
	@XmlElement
	private IdNameBean status;
	
	@XmlElement
	private ProgressBean progress;	
	
	@XmlElement
	private SharingBean visibility;
	
	@XmlElement	
	private List<IdNameBean> labels;
	
	/**
	 * The element name comes from the field, so JSON shows getGrades while Java code uses
	 * getGraddingApiUrl and setGraddingApiUrl; renaming the field renames the element clients
	 * read.
	 */
	@XmlElement
	private String getGrades;
	
	@XmlElement
	private UserBean creator;
	
	@XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
	private Date created;	
	
	@XmlElement
	private UserBean modifiedBy;	
	
	@XmlElement
	@XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
	private Date modified;
	
	/**
	 * keyResults has package access, so classes in this package can assign it directly as well as
	 * through setKeyResults.
	 */
	@XmlElement
	List<KeyResultBean> keyResults;	
	
	@XmlElement
	private List<AttachmentBean> attachments;
	
	@XmlElement
	private AlignmentsBean alignments;
	
	@XmlElement
	@XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
	private Date lastPunchedIn;	
	
	/**
	 * Five separate ObjectiveLinkBean lists follow, each serialized under its own element name, so
	 * clients read each kind of link from a distinct key.
	 */
	@XmlElement
    private List<ObjectiveLinkBean> movedLinks;
	
	@XmlElement
    private List<ObjectiveLinkBean> cloneFromLinks;
	
	@XmlElement
    private List<ObjectiveLinkBean> cloneToLinks;
    
	@XmlElement
    private List<ObjectiveLinkBean> carryForwardFromLinks;
	
	@XmlElement
    private List<ObjectiveLinkBean> carryForwardToLinks;
	
	/**
	 * dateFormat and dateTimeFormat are plain strings sent beside the data; they are separate from
	 * the adapters above, which format the Date fields on their own.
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
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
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
	
	public IdNameBean getObjectiveCycle() {
		return objectiveCycle;
	}

	public void setObjectiveCycle(IdNameBean objectiveCycle) {
		this.objectiveCycle = objectiveCycle;
	}

	public IdNameBean getLevel() {
		return level;
	}

	public void setLevel(IdNameBean level) {
		this.level = level;
	}

	public TeamBean getTeam() {
		return team;
	}

	public void setTeam(TeamBean team) {
		this.team = team;
	}

	public OwnerBean getOwner() {
		return owner;
	}

	public void setOwner(OwnerBean owner) {
		this.owner = owner;
	}

	public Date getStartDate() {
		return startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}	
	
	public Date getDueDate() {
		return dueDate;
	}
	
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	
	public IdNameBean getUnit() {
		return unit;
	}

	public void setUnit(IdNameBean unit) {
		this.unit = unit;
	}

	public IdNameBean getStatus() {
		return status;
	}

	public void setStatus(IdNameBean status) {
		this.status = status;
	}

	public ProgressBean getProgress() {
		return progress;
	}

	public void setProgress(ProgressBean progress) {
		this.progress = progress;
	}

	public SharingBean getVisibility() {
		return visibility;
	}

	public void setVisibility(SharingBean visibility) {
		this.visibility = visibility;
	}	
	
	public List<IdNameBean> getLabels() {
		return labels;
	}
	
	public void setLabels(List<IdNameBean> labels) {
		this.labels = labels;
	}

	public UserBean getCreator() {
		return creator;
	}
	
	public void setCreator(UserBean creator) {
		this.creator = creator;
	}
	
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public UserBean getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UserBean modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModified() {
		return modified;
	}
	
	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
	 * what this bean serializes.
	 */
	public List<KeyResultBean> getKeyResults() {
		return keyResults;
	}

	public void setKeyResults(List<KeyResultBean> keyResults) {
		this.keyResults = keyResults;
	}

	public List<AttachmentBean> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<AttachmentBean> attachments) {
		this.attachments = attachments;
	}

	public Date getLastPunchedIn() {
		return lastPunchedIn;
	}

	public void setLastPunchedIn(Date lastPunchedIn) {
		this.lastPunchedIn = lastPunchedIn;
	}
	
	public List<ObjectiveLinkBean> getMovedLinks() {
	    return movedLinks;
    }
	
	public void setMovedLinks(List<ObjectiveLinkBean> movedLinks) {
	    this.movedLinks = movedLinks;
    }
	
	public List<ObjectiveLinkBean> getCloneFromLinks() {
	    return cloneFromLinks;
    }

	public void setCloneFromLinks(List<ObjectiveLinkBean> cloneFromLinks) {
	    this.cloneFromLinks = cloneFromLinks;
    }
	
	public List<ObjectiveLinkBean> getCloneToLinks() {
	    return cloneToLinks;
    }
	
	public void setCloneToLinks(List<ObjectiveLinkBean> cloneToLinks) {
	    this.cloneToLinks = cloneToLinks;
    }
	
	public List<ObjectiveLinkBean> getCarryForwardFromLinks() {
	    return carryForwardFromLinks;
    }

	public void setCarryForwardFromLinks(List<ObjectiveLinkBean> carryForwardFromLinks) {
	    this.carryForwardFromLinks = carryForwardFromLinks;
    }

	public List<ObjectiveLinkBean> getCarryForwardToLinks() {
	    return carryForwardToLinks;
    }
	
	public void setCarryForwardToLinks(List<ObjectiveLinkBean> carryForwardToLinks) {
	    this.carryForwardToLinks = carryForwardToLinks;
    }
	
	public AlignmentsBean getAlignments() {
		return alignments;
	}

	public void setAlignments(AlignmentsBean alignments) {
		this.alignments = alignments;
	}
	
	public String getGraddingApiUrl() {
		return getGrades;
	}
	
	public void setGraddingApiUrl(String graddingApiUrl) {
		this.getGrades = graddingApiUrl;
	}

	/**
	 * Both format strings are stored without any check, so whatever a builder sets is sent
	 * unchanged.
	 */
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
