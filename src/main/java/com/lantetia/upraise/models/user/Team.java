package com.lantetia.upraise.models.user;

import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.Unit;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A team of users. It also serves as the request body of the team REST resource, where the
 * lead, parent and level come in as teamLeadId, parentTeamId and levelId.
 *
 * The JIRA_GROUPS column holds the synced Jira group names Base64-encoded and comma-separated;
 * the static helpers convert between that form and a plain comma-separated list.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Team implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String description;
	private User teamLead;
	private Long teamLeadId;
	private Team parentTeam;
	private Long parentTeamId;
	private Label level;
	private String levelId;
	private Long typeId;
	private Unit unit;
	private String externalId;
	/** Plain comma-separated Jira group names. */
	private String jiraGroups;
	private Boolean isActive = Boolean.TRUE;
	private Boolean isDeleted = Boolean.FALSE;
	private boolean isJsonData;
	private Integer headcount;
	private int index;
	private boolean locked;
	private boolean currentUserTL;
	private boolean hasEditPermission;
	private boolean hasDeletePermission;

	public Team() {
	}

	public Team(Long id) {
		this.id = id;
	}

	public Team(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Team(Long id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public Team(Long id, String name, Long teamLeadId) {
		this.id = id;
		this.name = name;
		this.teamLeadId = teamLeadId;
	}

	public Team(Long id, String name, String description, User teamLead, int headcount, Label level,
			String jiraGroups) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.teamLead = teamLead;
		this.headcount = headcount;
		this.level = level;
		this.jiraGroups = jiraGroups;
	}

	/**
	 * Base64 form of one group name, as stored in JIRA_GROUPS.
	 */
	public static String getEncodeJiraGroups(String groupName) {
		if (groupName == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(groupName.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encodes each name of a comma-separated list of group names, for storing in JIRA_GROUPS;
	 * blank names are dropped and null stays null.
	 */
	public static String getEncodeJiraGroupsArray(String groupNames) {
		if (groupNames == null) {
			return null;
		}
		List<String> encoded = new ArrayList<String>();
		for (String groupName : groupNames.split(",")) {
			if (StringUtils.isNotBlank(groupName)) {
				encoded.add(getEncodeJiraGroups(groupName.trim()));
			}
		}
		return String.join(",", encoded);
	}

	/**
	 * The plain comma-separated group names of a JIRA_GROUPS value. Entries that are not Base64,
	 * written before the column was encoded, are kept as they are; null stays null.
	 */
	public static String getJira_Groups(String encodedGroups) {
		if (encodedGroups == null) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (String group : encodedGroups.split(",")) {
			String trimmed = group.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			if (isBase64(trimmed)) {
				names.add(new String(Base64.getDecoder().decode(trimmed), StandardCharsets.UTF_8));
			} else {
				names.add(trimmed);
			}
		}
		return String.join(",", names);
	}

	/**
	 * True when the value decodes as Base64 and encodes back to the same text.
	 */
	public static boolean isBase64(String value) {
		if (StringUtils.isBlank(value)) {
			return false;
		}
		try {
			byte[] decoded = Base64.getDecoder().decode(value);
			return Base64.getEncoder().encodeToString(decoded).equals(value);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(long id) {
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

	public User getTeamLead() {
		return teamLead;
	}

	public void setTeamLead(User teamLead) {
		this.teamLead = teamLead;
	}

	public Long getTeamLeadId() {
		return teamLeadId;
	}

	public void setTeamLeadId(long teamLeadId) {
		this.teamLeadId = teamLeadId;
	}

	public Team getParentTeam() {
		return parentTeam;
	}

	public void setParentTeam(Team parentTeam) {
		this.parentTeam = parentTeam;
	}

	public Long getParentTeamId() {
		return parentTeamId;
	}

	public void setParentTeamId(long parentTeamId) {
		this.parentTeamId = parentTeamId;
	}

	public Label getLevel() {
		return level;
	}

	public void setLevel(Label level) {
		this.level = level;
	}

	/**
	 * Level as sent in a request: a label id, or the name of a new level.
	 */
	public String getLevelId() {
		return levelId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getJiraGroups() {
		return jiraGroups;
	}

	public void setJiraGroups(String jiraGroups) {
		this.jiraGroups = jiraGroups;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * Set when the team comes from an HRMS import rather than the UI.
	 */
	public boolean getIsJsonData() {
		return isJsonData;
	}

	public void setIsJsonData(boolean isJsonData) {
		this.isJsonData = isJsonData;
	}

	public Integer getHeadcount() {
		return headcount;
	}

	public void setHeadcount(Integer headcount) {
		this.headcount = headcount;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setCurrentUserTL(boolean currentUserTL) {
		this.currentUserTL = currentUserTL;
	}

	public void setHasEditPermission(boolean hasEditPermission) {
		this.hasEditPermission = hasEditPermission;
	}

	public void setHasDeletePermission(boolean hasDeletePermission) {
		this.hasDeletePermission = hasDeletePermission;
	}

	public ObjectNode toJsonObject() {
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ObjectNode obj = jsonNodeFactory.objectNode();
		obj.put("id", this.getId());
		obj.put("name", this.getName());
		obj.put("isActive", this.getIsActive());
		return obj;
	}

	/**
	 * Teams are the same when their ids match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Team)) {
			return false;
		}
		return Objects.equals(id, ((Team) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
