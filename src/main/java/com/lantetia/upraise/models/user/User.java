package com.lantetia.upraise.models.user;

import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserRoleMapping;
import com.lantetia.upraise.utils.permissions.PermissionUtils;
import com.lantetia.upraise.vos.UserDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A plugin user: the Jira user key (username) plus the plugin's own data, such as manager,
 * designation, teams and roles. Users are kept in a replicated cache, so this class and
 * everything it holds are serializable.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values of the STATUS column; they match the status codes of the user list filter
	 * (0 active, 1 inactive, 2 deleted).
	 */
	public static final Integer ACTIVE = 0;
	public static final Integer INACTIVE = 1;
	public static final Integer DELETED = 2;

	private static final String ROLE_SUPER_ADMIN = "SUPER_ADMIN";
	private static final String ROLE_NO_ACCESS = "NO_ACCESS";
	private static final String ROLE_USER = "USER";

	private Long companyId;
	private Long id;
	private String username;
	private String jiraUsername;
	private String fullName;
	private User manager;
	private Designation designation;
	private String creator;
	private String modifiedBy;
	private Date created;
	private Date modified;
	private boolean canAccess;
	/** New users are active, as the IS_ACTIVE column defaults to true. */
	private boolean active = true;
	private boolean deleted;
	private String externalId;
	private List<UserRole> roles;
	private List<Team> teams;
	private UserDetails userDetails;
	private boolean isFromJiraAdminPage;
	private int objCount;
	private int okrCount;

	public User() {
	}

	public User(String username) {
		this.username = username;
	}

	public User(Long id, String username, String fullName, User manager, Designation designation, String creator,
			String modifiedBy, boolean canAccess, boolean active, boolean deleted, String jiraUsername) {
		this.id = id;
		this.username = username;
		this.fullName = fullName;
		this.manager = manager;
		this.designation = designation;
		this.creator = creator;
		this.modifiedBy = modifiedBy;
		this.canAccess = canAccess;
		this.active = active;
		this.deleted = deleted;
		this.jiraUsername = jiraUsername;
	}

	/**
	 * A user can use the plugin when the first assigned role is not NO_ACCESS; a user without
	 * roles falls back to the CAN_ACCESS column.
	 */
	public static boolean isCanAccess(UserMapping um) {
		UserRoleMapping[] userRoles = um.getRoles();
		if (userRoles != null && userRoles.length > 0 && userRoles[0].getRole() != null) {
			return !ROLE_NO_ACCESS.equals(userRoles[0].getRole().getName());
		}
		return um.getCanAccess();
	}

	public static boolean isUserIsActive(Integer status) {
		return ACTIVE.equals(status);
	}

	public static boolean isUserDeleted(Integer status) {
		return DELETED.equals(status);
	}

	public Long getCompanyId() {
		return companyId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getJiraUsername() {
		return jiraUsername;
	}

	public void setJiraUsername(String jiraUsername) {
		this.jiraUsername = jiraUsername;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public User getManager() {
		return manager;
	}

	public void setManager(User manager) {
		this.manager = manager;
	}

	public Long getManagerId() {
		return manager != null ? manager.getId() : null;
	}

	public Designation getDesignation() {
		return designation;
	}

	public void setDesignation(Designation designation) {
		this.designation = designation;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public boolean isCanAccess() {
		return canAccess;
	}

	public void setCanAccess(boolean canAccess) {
		this.canAccess = canAccess;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public List<UserRole> getRoles() {
		return roles;
	}

	public void setRoles(List<UserRole> roles) {
		this.roles = roles;
	}

	public void addRole(UserRole role) {
		if (roles == null) {
			roles = new ArrayList<UserRole>();
		}
		roles.add(role);
	}

	/**
	 * Name of the first role, the one that permissions are read from. A user without roles
	 * counts as USER when it can access the plugin and as NO_ACCESS otherwise, the same default
	 * the DAO applies to a user row without roles.
	 */
	public String getRole() {
		if (roles != null && !roles.isEmpty() && roles.get(0) != null && roles.get(0).getRole() != null) {
			return roles.get(0).getRole().getName();
		}
		return canAccess ? ROLE_USER : ROLE_NO_ACCESS;
	}

	public boolean hasHRRole() {
		return hasRoleNamed(Role.ROLE_HR);
	}

	public boolean isHrRoleGranted() {
		return hasHRRole();
	}

	public boolean isSuperAdmin() {
		return hasRoleNamed(ROLE_SUPER_ADMIN);
	}

	private boolean hasRoleNamed(String roleName) {
		if (roles != null) {
			for (UserRole userRole : roles) {
				if (userRole != null && userRole.getRole() != null && roleName.equals(userRole.getRole().getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether the first role grants the given permission module, whatever the option.
	 */
	public boolean hasPermission(String permModuleId) {
		return PermissionUtils.hasPermission(this, permModuleId, null);
	}

	public List<Team> getTeams() {
		return teams;
	}

	public void setTeams(List<Team> teams) {
		this.teams = teams;
	}

	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}

	public boolean getIsFromJiraAdminPage() {
		return isFromJiraAdminPage;
	}

	public void setIsFromJiraAdminPage(boolean isFromJiraAdminPage) {
		this.isFromJiraAdminPage = isFromJiraAdminPage;
	}

	public int getObjCount() {
		return objCount;
	}

	public void setObjCount(int objCount) {
		this.objCount = objCount;
	}

	public int getOkrCount() {
		return okrCount;
	}

	public void setOkrCount(int okrCount) {
		this.okrCount = okrCount;
	}

	/**
	 * Compares the fields that user history records: designation, manager and the active and
	 * deleted flags. Returns true when they are all the same.
	 */
	public boolean compare(User other) {
		if (other == null) {
			return false;
		}
		Long designationId = designation != null ? designation.getId() : null;
		Long otherDesignationId = other.getDesignation() != null ? other.getDesignation().getId() : null;
		return Objects.equals(designationId, otherDesignationId)
				&& Objects.equals(getManagerId(), other.getManagerId())
				&& active == other.isActive()
				&& deleted == other.isDeleted();
	}

	public ObjectNode toJsonObject() {
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ObjectNode obj = jsonNodeFactory.objectNode();
		obj.put("id", this.getId());
		obj.put("username", this.getUsername());
		obj.put("jiraUsername", this.getJiraUsername());
		obj.put("fullName", this.getFullName());
		obj.put("active", this.isActive());
		obj.put("deleted", this.isDeleted());
		obj.put("canAccess", this.isCanAccess());
		obj.put("role", this.getRole());
		return obj;
	}

	/**
	 * Two users are the same when id and username match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof User)) {
			return false;
		}
		User other = (User) obj;
		return Objects.equals(id, other.id) && Objects.equals(username, other.username);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, username);
	}

	@Override
	public String toString() {
		return "User [id=" + id + ", username=" + username + ", fullName=" + fullName + ", active=" + active
				+ ", deleted=" + deleted + ", canAccess=" + canAccess + "]";
	}
}
