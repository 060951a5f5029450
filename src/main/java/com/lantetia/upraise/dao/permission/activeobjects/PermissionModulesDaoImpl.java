/*
 * Persists permission modules through ActiveObjects and reads them back with their permission
 * options attached. A module is created only when no row has the given ID, so repeated seeding
 * returns the existing module. Reads go two ways. One returns distinct module names placed in a
 * fixed display order. The other returns full module models whose options are gathered from
 * PermissionOptionMapping rows and then ordered by each module's sortPermissionOption.
 */
package com.lantetia.upraise.dao.permission.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.permission.PermissionModulesDao;
import com.lantetia.upraise.models.permission.PermissionModules;
import com.lantetia.upraise.models.permission.activeobjects.PermissionModulesMapping;
import com.lantetia.upraise.models.permission.activeobjects.PermissionOptionMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class PermissionModulesDaoImpl implements PermissionModulesDao {

	 private final ActiveObjects ao;	
	 
	    /**
	     * Column names are kept in lower case and upper-cased wherever a query or DBParam uses
	     * them, so "sub_module_name" becomes SUB_MODULE_NAME.
	     */
	    String ID = "id";
	    String MODULE_NAME = "module_name";
	    String SUB_MODULE_NAME = "sub_module_name";
	    String PERM_NAME = "perm_name";
	    String HIDE_PERMISSION = "hide_permission";
	    String SEQUENSE = "sequense";
	    
	    public PermissionModulesDaoImpl(ActiveObjects ao)
	    {
	        this.ao = Preconditions.checkNotNull(ao);
	    }

	    @Override
	    public PermissionModules create(final PermissionModules permissionModules) {
	    	PermissionModules result=null;
	    	// The lookup by ID comes first. If a row exists, it is returned as stored and the
	    	// other input fields are ignored, so create never updates an existing module.
	    	PermissionModulesMapping[] props = ao.find(PermissionModulesMapping.class,Query.select().where(ID.toUpperCase() + " = ?",permissionModules.getId()));
	    	if(props!=null && props.length>0){
	    		result = TransformationUtils.transformPermissionModules(props[0]);
	    	}else{
	    		PermissionModulesMapping entity = ao.create(PermissionModulesMapping.class,
	                    new DBParam(ID.toUpperCase(), permissionModules.getId()),
	                    new DBParam(MODULE_NAME.toUpperCase(), permissionModules.getModuleName()),
	                    new DBParam(SUB_MODULE_NAME.toUpperCase(), permissionModules.getSubModuleName()),
	                    new DBParam(PERM_NAME.toUpperCase(), permissionModules.getPermName()),
	                    new DBParam(HIDE_PERMISSION.toUpperCase(), permissionModules.isHidePermission()),
	                    new DBParam(SEQUENSE.toUpperCase(), permissionModules.getSequense()));
	    		result = TransformationUtils.transformPermissionModules(entity);
	    	}    	
	        return result;
	    }

	    @Override
	    public List<String> getPermissionModules()
	    {
	    	List<String> list = new ArrayList<String>();
	        // Rows arrive in SEQUENSE order. Because several rows share a module name, the
	        // contains check keeps only the first occurrence of each name.
	        Query query = Query.select().from(PermissionModulesMapping.class).order("SEQUENSE ASC");
	        PermissionModulesMapping[] mappings = ao.find(PermissionModulesMapping.class,query.distinct());    
	        for(PermissionModulesMapping permissionModulesMapping : mappings){
	        	if(!list.contains(permissionModulesMapping.getModuleName())){
	        		list.add(permissionModulesMapping.getModuleName());	        		
	        	}        	
	        }
   
	        return sortPermissionModules(list);        	           
	    }
	    
	    /**
	     * Sorts the given list in place by each name's position in moduleOrder and returns that
	     * same list. A name missing from moduleOrder has index -1 and so sorts before every listed
	     * name. Collections.sort is stable, so such names keep their incoming SEQUENSE order among
	     * themselves. For example, [upraise.feedback, X, upraise.features.okr.title] becomes [X,
	     * upraise.features.okr.title, upraise.feedback].
	     */
	    public List<String> sortPermissionModules(List<String> inputModules) {
	        List<String> moduleOrder = Arrays.asList(new String[] {
	                "upraise.features.okr.title",
	                "upraise.feedback",
	                "upraise.forms.text",
	                "upraise.configure.company.directory.title",
	                "upraise.reports.settings.permission.text"
	        });

	        Collections.sort(inputModules, new Comparator<String>() {
	            public int compare(String module1, String module2) {
	                return Integer.valueOf(moduleOrder.indexOf(module1)).compareTo(moduleOrder.indexOf(module2));
	            }
	        });

	        return inputModules;
	    }
	    
	    @Override
	    public List<PermissionModules> getAllPermissionModules(String moduleName)
	    {
	    	List<PermissionModules> list = new ArrayList<PermissionModules>();
	        // Loads the modules with one module name in SEQUENSE order. Every option row is then
	        // loaded without a filter and attached in memory to each module whose ID equals the
	        // option's PermModule ID, so the work grows with options times modules.
	        PermissionModulesMapping[] mappings = ao.find(PermissionModulesMapping.class,Query.select().where("MODULE_NAME = ?",moduleName).order("SEQUENSE ASC"));
	        for(PermissionModulesMapping permissionModulesMapping : mappings){
	        	list.add(TransformationUtils.transformPermissionModules(permissionModulesMapping));
	        }
	        PermissionOptionMapping[] optionMappings = ao.find(PermissionOptionMapping.class, Query.select());
	        for(PermissionOptionMapping permissionOptionMapping : optionMappings){
	        	for (PermissionModules module : list) {
					if(module.getId().equals(permissionOptionMapping.getPermModule().getId())){
						module.addPermissionOption(TransformationUtils.transformPermissionOption(permissionOptionMapping));						
					}
				}
	        }
	        // Each module's options are sorted only after all of them have been attached.
	        for (PermissionModules module : list) {
				module.sortPermissionOption(module.getPermissionOptions());
			}	        
	        return list;
	    }
	    
	    @Override
	    public PermissionModules getById(String id) {
	    
	    	PermissionModules permissionModules=null;
	    	// Unlike getAllPermissionModules, options here are fetched with a PERM_MODULE_ID
	    	// filter. An unknown ID returns null and skips the sort.
	    	PermissionModulesMapping[] mappings = ao.find(PermissionModulesMapping.class, Query.select().where("ID = ?",id));
	    	if(mappings!=null && mappings.length>0){
	    		permissionModules = TransformationUtils.transformPermissionModules(mappings[0]);
	    		PermissionOptionMapping[] optionMappings = ao.find(PermissionOptionMapping.class,Query.select().where("PERM_MODULE_ID = ?",permissionModules.getId()));
	    		for (PermissionOptionMapping option : optionMappings) {
	    			permissionModules.addPermissionOption(TransformationUtils.transformPermissionOption(option));
				}    		
	    	}
	    	if(permissionModules!=null){
	    		permissionModules.sortPermissionOption(permissionModules.getPermissionOptions());
	    	}
	        return permissionModules;
	    }
}
