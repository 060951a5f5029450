/*
 * Ties one Role to a user under an id; User keeps a list of these, reads each role name through
 * getRole() for its HR and super admin checks, and takes the first entry as the role that
 * permissions come from.
 */
package com.lantetia.upraise.models.user;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Assignment of a role to a user.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserRole implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private Role role;

	public UserRole() {
	}

	public UserRole(Long id, Role role) {
		this.id = id;
		this.role = role;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}
}
