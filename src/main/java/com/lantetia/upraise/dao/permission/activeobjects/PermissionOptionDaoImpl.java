/*
 * Creates permission option rows through ActiveObjects, keyed by the option's own ID and linked to
 * a module by PERM_MODULE_ID. If a row with that ID already exists, it is converted and returned
 * unchanged, so repeated calls with the same ID leave a single row and never update its module,
 * name or sequence.
 */
package com.lantetia.upraise.dao.permission.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.permission.PermissionOptionDao;
import com.lantetia.upraise.models.permission.PermissionOption;
import com.lantetia.upraise.models.permission.activeobjects.PermissionOptionMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class PermissionOptionDaoImpl implements PermissionOptionDao{
	
	 private final ActiveObjects ao;	 
	 
	    /**
	     * Column names are upper-cased where they are used, e.g. perm_module_id becomes
	     * PERM_MODULE_ID.
	     */
	    String ID = "id";
	    String PERM_MODULE_ID = "perm_module_id";
	    String OPTION_NAME = "option_name";
	    String SEQUENSE = "sequense";	    

	    public PermissionOptionDaoImpl(ActiveObjects ao)
	    {
	        this.ao = Preconditions.checkNotNull(ao);
	    }

	    @Override
	    public PermissionOption create(final PermissionOption permissionOptionVo) {
	    	PermissionOption result=null;
	    	PermissionOptionMapping[] props = ao.find(PermissionOptionMapping.class,Query.select().where(ID.toUpperCase() + " = ?",permissionOptionVo.getId()));
	    	if(props!=null && props.length>0){
	    		result = TransformationUtils.transformPermissionOption(props[0]);
	    	}else{
	    		// The option's permModule must be set, because its ID fills PERM_MODULE_ID.
	    		PermissionOptionMapping entity = ao.create(PermissionOptionMapping.class,
	                    new DBParam(ID.toUpperCase(), permissionOptionVo.getId()),
	                    new DBParam(PERM_MODULE_ID.toUpperCase(), permissionOptionVo.getPermModule().getId()),
	                    new DBParam(OPTION_NAME.toUpperCase(), permissionOptionVo.getOptionName()),
	                    new DBParam(SEQUENSE.toUpperCase(), permissionOptionVo.getSequense()));	   
	    		result = TransformationUtils.transformPermissionOption(entity);
	    	}    	
	        return result;
	    }
}
