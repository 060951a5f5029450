package com.lantetia.upraise.models.common;

import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * A saved filter (view) of a page, kept as the JSON of its search filter. The type names the page
 * it belongs to, such as OBJECTIVE, FORM or INSIGHT_VIEW.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StoredFilter {

	/** Values of sharedWith: only the owner, selected users and teams, everybody. */
	private static final int SHARED_WITH_NONE = 1;
	private static final int SHARED_WITH_SELECTED = 2;
	private static final int SHARED_WITH_ALL = 3;

	private Integer id;
	private String user;
	private Integer page;
	private String filterJson;
	private String name;
	private String type;
	private boolean defaultFilter;
	private int sharedWith = SHARED_WITH_NONE;
	private List<SFSharing> userSharings;
	private List<SFTeamSharing> teamSharings;

	public StoredFilter() {
	}

	public StoredFilter(Integer id, String user, Integer page, String filterJson, String name, String type) {
		this.id = id;
		this.user = user;
		this.page = page;
		this.filterJson = filterJson;
		this.name = name;
		this.type = type;
	}

	public Integer getId() {
		return id;
	}

	public String getUser() {
		return user;
	}

	public Integer getPage() {
		return page;
	}

	public String getFilterJson() {
		return filterJson;
	}

	public void setFilterJson(String filterJson) {
		this.filterJson = filterJson;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isDefaultFilter() {
		return defaultFilter;
	}

	public void setDefaultFilter(boolean defaultFilter) {
		this.defaultFilter = defaultFilter;
	}

	public int getSharedWith() {
		return sharedWith;
	}

	public void setSharedWith(int sharedWith) {
		this.sharedWith = sharedWith;
	}

	public List<SFSharing> getUserSharings() {
		return userSharings;
	}

	public void setUserSharings(List<SFSharing> userSharings) {
		this.userSharings = userSharings;
	}

	public List<SFTeamSharing> getTeamSharings() {
		return teamSharings;
	}

	public void setTeamSharings(List<SFTeamSharing> teamSharings) {
		this.teamSharings = teamSharings;
	}

	/**
	 * Comma-separated ids of the users the filter is shared with; empty when there are none.
	 */
	public String getUserSharingsCsv() {
		StringBuilder csv = new StringBuilder();
		if (userSharings != null) {
			for (SFSharing sharing : userSharings) {
				csv.append(sharing.getUserId()).append(",");
			}
		}
		return StringUtils.removeEnd(csv.toString(), ",");
	}

	/**
	 * Comma-separated ids of the teams the filter is shared with; empty when there are none.
	 */
	public String getTeamSharingsCsv() {
		StringBuilder csv = new StringBuilder();
		if (teamSharings != null) {
			for (SFTeamSharing sharing : teamSharings) {
				csv.append(sharing.getTeamId()).append(",");
			}
		}
		return StringUtils.removeEnd(csv.toString(), ",");
	}

	/**
	 * Whether the user may use this filter: the owner always may; others when it is shared with
	 * everybody, or with them or one of their teams.
	 */
	public boolean isShared(User loggedIn) {
		if (loggedIn == null) {
			return false;
		}
		if (loggedIn.getUsername() != null && loggedIn.getUsername().equals(user)) {
			return true;
		}
		if (sharedWith == SHARED_WITH_ALL) {
			return true;
		}
		if (sharedWith == SHARED_WITH_SELECTED) {
			if (userSharings != null && loggedIn.getId() != null) {
				for (SFSharing sharing : userSharings) {
					if (sharing.getUserId() == loggedIn.getId().longValue()) {
						return true;
					}
				}
			}
			if (teamSharings != null && loggedIn.getTeams() != null) {
				for (SFTeamSharing sharing : teamSharings) {
					for (Team team : loggedIn.getTeams()) {
						if (team.getId() != null && sharing.getTeamId() == team.getId().longValue()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", getId());
			obj.put("name", getName());
			obj.put("json", getFilterJson());
			obj.put("userSharings", getUserSharingsCsv());
			obj.put("teamSharings", getTeamSharingsCsv());
			obj.put("sharedWith", getSharedWith());
		} catch (JSONException e) {
			// do nothing
		}
		return obj;
	}

	/**
	 * Filters are the same when their ids match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StoredFilter)) {
			return false;
		}
		return Objects.equals(id, ((StoredFilter) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
