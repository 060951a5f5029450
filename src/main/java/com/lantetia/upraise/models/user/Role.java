/*
 * Describes a role, identified by name, with its list of permission rows. Identity, label and
 * flags are fixed by the constructor; the permissions list and the edit flag can be replaced later
 * through setters. It is serializable, so the Permissions held in its list must be serializable
 * too.
 */
package com.lantetia.upraise.models.user;

import com.lantetia.upraise.models.permission.Permissions;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A role with its permissions. Roles are told apart by name: HR_ADMIN, SUPER_ADMIN, USER,
 * COMPANY_OKR and NO_ACCESS.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Role implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The role name that marks the HR admin role; compare it against getName.
	 */
	public static final String ROLE_HR = "HR_ADMIN";

	private Integer id;
	private String name;
	private String label;
	/**
	 * This flag and isDefault are boxed and may be null if the constructor was given null.
	 */
	private Boolean deleted;
	private Boolean isDefault;
	/**
	 * Not set by the constructor; stays null until setIsEditPermission runs.
	 */
	private Boolean isEditPermission;
	/**
	 * Set at construction and replaceable through setPermissions; may be null if null was passed.
	 */
	private List<Permissions> permissions;

	public Role(Integer id, String name, String label, Boolean deleted, Boolean isDefault,
			List<Permissions> permissions) {
		this.id = id;
		this.name = name;
		this.label = label;
		this.deleted = deleted;
		this.isDefault = isDefault;
		this.permissions = permissions;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsEditPermission(Boolean isEditPermission) {
		this.isEditPermission = isEditPermission;
	}

	public List<Permissions> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permissions> permissions) {
		this.permissions = permissions;
	}
}
