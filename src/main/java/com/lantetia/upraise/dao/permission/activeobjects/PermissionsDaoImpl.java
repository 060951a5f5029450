/*
 * Stores whether a role holds a permission, for a whole module or for one option within a module,
 * as PermissionsMapping rows through ActiveObjects. A row is identified by module ID, role ID and
 * option ID, where a null option ID stands for the module-level permission. create inserts only
 * when no row has that combination and otherwise returns the existing row. createUpdatePermissions
 * either inserts a row or overwrites the permission flag, recording the modifying user and a fresh
 * UTC time.
 */
package com.lantetia.upraise.dao.permission.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.permission.PermissionsDao;
import com.lantetia.upraise.models.permission.Permissions;
import com.lantetia.upraise.models.permission.activeobjects.PermissionsMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class PermissionsDaoImpl implements PermissionsDao {


	 private final ActiveObjects ao;	
	 
	    String ID = "id";
	    String ROLE_ID = "role_id";
	    String PERMISSION = "permission";
	    String PERM_MODULE_ID = "perm_module_id";
	    /**
	     * Once upper-cased this constant names the PERM_OPTS_ID column, the same column written as
	     * a literal in createUpdatePermissions.
	     */
	    String PERM_OPTION_ID = "perm_opts_id";	    
	   
	    
	    public PermissionsDaoImpl(ActiveObjects ao)
	    {
	        this.ao = Preconditions.checkNotNull(ao);
	    }

	    @Override
	    public Permissions create(final Permissions permission) {
	    	Permissions result=null;
	    	PermissionsMapping[] props = null;  
	    	// A missing option is matched with IS NULL because an SQL equality test against NULL
	    	// is never true. Binding null to "= ?" would find no module-level row, and a new one
	    	// would be inserted on every call.
	    	if(permission.getPermOpts()==null){
	    		props = ao.find(PermissionsMapping.class,Query.select().where(PERM_MODULE_ID.toUpperCase() + " = ? AND " + ROLE_ID.toUpperCase() + " = ? AND " + PERM_OPTION_ID.toUpperCase() + " IS NULL",permission.getPermModule().getId(), permission.getRole().getId()));
	    	}else{
	    		props = ao.find(PermissionsMapping.class,Query.select().where(PERM_MODULE_ID.toUpperCase() + " = ? AND " + ROLE_ID.toUpperCase() + " = ? AND " + PERM_OPTION_ID.toUpperCase() + " = ?",permission.getPermModule().getId(), permission.getRole().getId(), permission.getPermOpts().getId()));
	    	}    	
	    	// An existing row is returned as stored, and its permission flag is not changed to the
	    	// input's value.
	    	if(props!=null && props.length>0){
	    		result = TransformationUtils.transformPermissions(props[0]);
	    	}else{	    		
	    		// CREATED and MODIFIED both take the same UTC instant from this calendar, and
	    		// CREATOR and MODIFIED_BY come from the input.
	    		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));	    		
	    		PermissionsMapping entity = ao.create(PermissionsMapping.class,
	                    new DBParam(ROLE_ID.toUpperCase(), permission.getRole().getId()),
	                    new DBParam(PERMISSION.toUpperCase(), permission.getPermission()),
	                    new DBParam(PERM_MODULE_ID.toUpperCase(), permission.getPermModule().getId()), 
	                    new DBParam(PERM_OPTION_ID.toUpperCase(), permission.getPermOpts()!=null?permission.getPermOpts().getId():null),
	                    new DBParam("CREATOR", permission.getCreator()),
	                    new DBParam("MODIFIED_BY", permission.getModifiedBy()),
	                    new DBParam("CREATED", cal.getTime()),
	                    new DBParam("MODIFIED",cal.getTime()));
	    		result = TransformationUtils.transformPermissions(entity);
	    	}    	
	        return result;
	    }
	    
	    
	    @Override
	    public void createUpdatePermissions(final String moduleId,final String optionId,final long roleId,final boolean permission, final String modifiedBy){	    
	    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Timestamp current = new Timestamp(cal.getTimeInMillis());
			PermissionsMapping[] mappings = null;
			// The same NULL rule as in create applies: a null optionId selects the module-level
			// row with PERM_OPTS_ID IS NULL.
			if(optionId==null){
				 mappings = ao.find(PermissionsMapping.class, Query.select().where("PERM_MODULE_ID = ? AND PERM_OPTS_ID IS NULL AND ROLE_ID = ?",moduleId, roleId));
			}else{
				mappings = ao.find(PermissionsMapping.class, Query.select().where("PERM_MODULE_ID = ? AND PERM_OPTS_ID = ? AND ROLE_ID = ?",moduleId, optionId, roleId));
			}
			
			// Only the first match is updated. PERMISSION, MODIFIED and MODIFIED_BY change, while
			// CREATED and CREATOR keep their first values, so a later call by another user records
			// that user only as MODIFIED_BY.
			if(mappings!=null && mappings.length>0){
				PermissionsMapping permissionsMapping = mappings[0];
				permissionsMapping.setPermission(permission);
				permissionsMapping.setModified(current);
				permissionsMapping.setModifiedBy(modifiedBy);
				permissionsMapping.save();     
		    }else{		    	
		    	// A new row records modifiedBy as both creator and modifier, and current as both
		    	// created and modified time.
		    	ao.create(PermissionsMapping.class,
	                    new DBParam(ROLE_ID.toUpperCase(), roleId),
	                    new DBParam(PERMISSION.toUpperCase(), permission),
	                    new DBParam(PERM_MODULE_ID.toUpperCase(), moduleId), 
	                    new DBParam(PERM_OPTION_ID.toUpperCase(), optionId),
	                    new DBParam("CREATOR", modifiedBy),
	                    new DBParam("MODIFIED_BY", modifiedBy),
	                    new DBParam("CREATED", current),
	                    new DBParam("MODIFIED",current));	    		
		    }	        
	    }
}
