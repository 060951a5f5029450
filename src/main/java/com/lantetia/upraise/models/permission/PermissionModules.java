/*
 * Holds one permission module (module, submodule, permission name, display order and hidden flag)
 * together with its list of permission options, in a form JAXB can marshal field by field and Java
 * can serialize. Options are either appended one at a time or replaced as a whole list that is
 * then sorted by sequence with the shared comparator. Role checks hand this module's id to
 * PermissionUtils. equals and hashCode compare all seven fields, so two instances are equal only
 * when every field, including the option list, matches.
 */
package com.lantetia.upraise.models.permission;

import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.utils.permissions.PermissionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PermissionModules implements Serializable {

    /**
     * Fixed serialization id, so changing the class without changing this keeps already-serialized
     * forms readable.
     */
    private static final long serialVersionUID = -4276184476001583936L;
    /**
     * Module identifier, passed to PermissionUtils by hasRolePermission.
     */
    private String id;

    private String moduleName;

    private String subModuleName;

    private String permName;

    /**
     * Stays false unless it is set, because neither constructor assigns it.
     */
    private boolean hidePermission;

    /**
     * Display position, nullable; the options use their own sequence values for sorting.
     */
    private Integer sequense;

    /**
     * Null until it is set, sorted, or given its first option through addPermissionOption.
     */
    private List<PermissionOption> permissionOptions;

    /**
     * JAXB needs a no-argument constructor to create the object before it fills in the fields.
     */
    public PermissionModules() {
        // default constructor
    }

    /**
     * Leaves hidePermission false and permissionOptions null.
     */
    public PermissionModules(String id, String moduleName, String subModuleName, String permName, Integer sequense) {
        this.id = id;
        this.moduleName = moduleName;
        this.subModuleName = subModuleName;
        this.permName = permName;
        this.sequense = sequense;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getSubModuleName() {
        return subModuleName;
    }

    public void setSubModuleName(String subModuleName) {
        this.subModuleName = subModuleName;
    }

    public String getPermName() {
        return permName;
    }

    public void setPermName(String permName) {
        this.permName = permName;
    }

    public boolean isHidePermission() {
        return hidePermission;
    }

    public void setHidePermission(boolean hidePermission) {
        this.hidePermission = hidePermission;
    }

    public Integer getSequense() {
        return sequense;
    }

    public void setSequense(Integer sequense) {
        this.sequense = sequense;
    }

    public List<PermissionOption> getPermissionOptions() {
        return permissionOptions;
    }

    public void setPermissionOptions(List<PermissionOption> permissionOptions) {
        this.permissionOptions = permissionOptions;
    }

    /**
     * Creates the list on first use and then appends in call order. Duplicates are kept and
     * nothing is sorted.
     */
    public void addPermissionOption(PermissionOption permissionOption) {
        if (permissionOptions == null) {
            permissionOptions = new ArrayList<PermissionOption>();
        }
        permissionOptions.add(permissionOption);
    }

    /**
     * Combines this module's id with the given option id; the answer comes from PermissionUtils.
     */
    public boolean hasRolePermission(Role role, String permOptsId) {
        return PermissionUtils.hasRolePermission(role, getId(), permOptsId);
    }

    /**
     * Shared static comparator that orders options by ascending sequence, so sequences 3, 1, 2
     * become 1, 2, 3. An option with a null sequence throws NullPointerException at longValue.
     */
    public static Comparator<PermissionOption> permissionOptionComparator = new Comparator<PermissionOption>() {
        @Override
        public int compare(PermissionOption o1, PermissionOption o2) {
            Long seq1 = o1.getSequense().longValue();
            Long seq2 = o2.getSequense().longValue();
            return seq1.compareTo(seq2);
        }
    };

    /**
     * Stores the caller's own list, not a copy, and sorts it in place, so the caller sees the new
     * order as well. Collections.sort is stable, so options with equal sequences keep their
     * relative order. A null list leaves permissionOptions null.
     */
    public void sortPermissionOption(List<PermissionOption> permissionOptions) {
        this.permissionOptions = permissionOptions;
        if (this.permissionOptions != null) {
            Collections.sort(this.permissionOptions, permissionOptionComparator);
        }
    }

    /**
     * Uses the same fields as equals, with 1231 or 1237 for the boolean as Boolean.hashCode does.
     * Because the mutable option list is included, changing it alters the hash of an instance
     * already stored in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (hidePermission ? 1231 : 1237);
        result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
        result = prime * result + ( ( moduleName == null ) ? 0 : moduleName.hashCode() );
        result = prime * result + ( ( permName == null ) ? 0 : permName.hashCode() );
        result = prime * result + ( ( permissionOptions == null ) ? 0 : permissionOptions.hashCode() );
        result = prime * result + ( ( sequense == null ) ? 0 : sequense.hashCode() );
        result = prime * result + ( ( subModuleName == null ) ? 0 : subModuleName.hashCode() );
        return result;
    }

    /**
     * getClass is compared exactly, so an instance of a subclass never equals an instance of this
     * class.
     */
    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        PermissionModules other = (PermissionModules) obj;
        if ( hidePermission != other.hidePermission )
            return false;
        if ( id == null ) {
            if ( other.id != null )
                return false;
        } else if ( !id.equals( other.id ) )
            return false;
        if ( moduleName == null ) {
            if ( other.moduleName != null )
                return false;
        } else if ( !moduleName.equals( other.moduleName ) )
            return false;
        if ( permName == null ) {
            if ( other.permName != null )
                return false;
        } else if ( !permName.equals( other.permName ) )
            return false;
        if ( permissionOptions == null ) {
            if ( other.permissionOptions != null )
                return false;
        } else if ( !permissionOptions.equals( other.permissionOptions ) )
            return false;
        if ( sequense == null ) {
            if ( other.sequense != null )
                return false;
        } else if ( !sequense.equals( other.sequense ) )
            return false;
        if ( subModuleName == null ) {
            if ( other.subModuleName != null )
                return false;
        } else if ( !subModuleName.equals( other.subModuleName ) )
            return false;
        return true;
    }

    /**
     * Includes the option list through its own toString, so each option's toString appears in the
     * output.
     */
    @Override
    public String toString() {
        return "PermissionModules [id=" + id + ", moduleName=" + moduleName + ", subModuleName=" + subModuleName + ", permName=" + permName + ", hidePermission=" + hidePermission
                + ", sequense=" + sequense + ", permissionOptions=" + permissionOptions + "]";
    }
}
