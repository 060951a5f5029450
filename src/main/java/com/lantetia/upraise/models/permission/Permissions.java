/*
 * Records one grant row tying a role to a permission module, optionally narrowed to one option of
 * that module. Id, role, grant flag, module and option are fixed by the constructor; creator and
 * modifiedBy are filled later through setters.
 */
package com.lantetia.upraise.models.permission;

import com.lantetia.upraise.models.user.Role;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether a role has a permission module, or one option of it when permOpts is set
 * (PERMISSIONS row).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Permissions implements Serializable {

    /**
     * Must stay unchanged so that instances serialized earlier, for example inside a cached Role,
     * still deserialize.
     */
    private static final long serialVersionUID = -3405671962288561823L;

    private int id;

    private Role role;

    /**
     * Boxed, so a row may carry null rather than true or false, and callers unboxing it must check
     * for null.
     */
    private Boolean permission;

    private PermissionModules permModule;

    /**
     * Null when the row grants the module as a whole rather than one option of it.
     */
    private PermissionOption permOpts;

    /**
     * Neither audit field is set by the constructor; both stay null until their setters run.
     */
    private String creator;

    private String modifiedBy;

    public Permissions(int id, Role role, Boolean permission, PermissionModules permModule, PermissionOption permOpts) {
        this.id = id;
        this.role = role;
        this.permission = permission;
        this.permModule = permModule;
        this.permOpts = permOpts;
    }

    public int getId() {
        return id;
    }

    public Role getRole() {
        return role;
    }

    public Boolean getPermission() {
        return permission;
    }

    public PermissionModules getPermModule() {
        return permModule;
    }

    public PermissionOption getPermOpts() {
        return permOpts;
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
}
