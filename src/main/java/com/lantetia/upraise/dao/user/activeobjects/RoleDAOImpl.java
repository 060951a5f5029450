/*
 * Stores and reads roles as ActiveObjects RoleMapping rows and hands them back as Role models
 * built by TransformationUtils. Create, name lookup and update all find a role by its NAME column
 * and use the first matching row, so create returns a stored role with the same name instead of
 * adding a second. Column names come from upper-casing the lowercase string fields.
 */
package com.lantetia.upraise.dao.user.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.user.RoleDAO;
import com.lantetia.upraise.models.user.Role;
import com.lantetia.upraise.models.user.activeobjects.RoleMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Role DAO implementation.
 */
public class RoleDAOImpl implements RoleDAO {
    
    private final ActiveObjects ao;
    
    /**
     * Lowercase column keys that every query upper-cases before use, so "is_default" becomes the
     * column "IS_DEFAULT" in where clauses and DBParam names.
     */
    String ID = "id";
    String COMPANY_ID = "company_id";
    String NAME = "name";
    String LABEL = "label";
    String IS_DEFAULT = "is_default";
    String DELETED = "deleted";

    public RoleDAOImpl(ActiveObjects ao) {
        // Throws NullPointerException at construction when no ActiveObjects is given, rather than
        // at the first query.
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public Role create(Role role) {
        Role result = null;
        // Works as get-or-create: when the name already exists, the label, default flag and
        // deleted flag of the passed role are ignored and the stored row is returned unchanged.
        RoleMapping[] prop= ao.find(RoleMapping.class, Query.select().where(NAME.toUpperCase() + " = ?", role.getName()));
        if (prop != null && prop.length>0) {
            result = TransformationUtils.transformRole(prop[0]);
        } else {
            RoleMapping entity = ao.create(RoleMapping.class, new DBParam(NAME.toUpperCase(), role.getName()), 
                    new DBParam(LABEL.toUpperCase(), role.getLabel()),
                    new DBParam(IS_DEFAULT.toUpperCase(), role.getIsDefault()),
                    new DBParam(DELETED.toUpperCase(), role.getDeleted()));
            result = TransformationUtils.transformRole(entity);
        }
        return result;
    }

    @Override
    public List<Role> findAllRoles() {
        // Rows come back in ascending id order; an empty table gives an empty list.
        RoleMapping[] mappings = ao.find(RoleMapping.class,
                Query.select().order("ID ASC"));
        return TransformationUtils.transformRoleCollection(Lists.newArrayList(mappings));
    }

    @Override
    public Role getRoleByName(String name) {
        Role result = null;
        // Returns null when no role has this name.
        RoleMapping[] prop= ao.find(RoleMapping.class, Query.select().where(NAME.toUpperCase() + " = ?", name));
        if (prop != null && prop.length>0) {
            result = TransformationUtils.transformRole(prop[0]);
        }
        return result;
    }

    @Override
    public Role getRoleById(long id) {
        Role result = null;
        RoleMapping[] prop= ao.find(RoleMapping.class, Query.select().where(ID.toUpperCase() + " = ?", id));
        if (prop != null && prop.length>0) {
            result = TransformationUtils.transformRole(prop[0]);
        }
        return result;
    }
    
    @Override
    public void update(String name, boolean isEditablePermission) {
        // Only the edit-permission flag is changed; a name with no matching role is ignored
        // without error.
        RoleMapping[] prop= ao.find(RoleMapping.class, Query.select().where(NAME.toUpperCase() + " = ?", name));
        if (prop != null && prop.length>0) {
            RoleMapping role = prop[0];
            role.setIsEditPermission(isEditablePermission);
            role.save();
        }
    }
}
