/*
 * Persists saved filters per user and type, along with per-user and per-team sharing rows and a
 * default flag. findStoredFilter gathers three groups of visible filters: the user's own or
 * globally shared ones, those shared with the user directly, and those shared with a team the user
 * belongs to. Create and update both rewrite the sharing rows through createUserSharings and
 * createTeamSharings, and may call setDefaultFilter, which clears the flag on every other filter
 * of the same user and type. Deletion removes sharing rows before the filter itself.
 */
package com.lantetia.upraise.dao.common.activeobjects;

import static com.lantetia.upraise.dao.TransformationUtils.transformStoredFilter;
import static com.lantetia.upraise.dao.TransformationUtils.transformStoredFilterCollection;

import com.lantetia.upraise.dao.common.FilterDAO;
import com.lantetia.upraise.models.common.SFSharing;
import com.lantetia.upraise.models.common.SFTeamSharing;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.common.activeobjects.SFSharingMapping;
import com.lantetia.upraise.models.common.activeobjects.SFTeamSharingMapping;
import com.lantetia.upraise.models.common.activeobjects.StoredFilterMapping;
import com.lantetia.upraise.models.user.activeobjects.UserMapping;
import com.lantetia.upraise.models.user.activeobjects.UserTeamMapping;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class FilterDAOImpl implements FilterDAO {

     private final ActiveObjects ao;

     public FilterDAOImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public StoredFilter findById(Integer id) {
    	return transformStoredFilter(ao.get(StoredFilterMapping.class, id));    	
    }

    @Override
    public List<StoredFilter> findStoredFilter(String username,String type) {
        // A HashSet merges the three query results, so a mapping found by more than one query is
        // kept once under the mappings' equality, and the returned order is not defined.
        Set<StoredFilterMapping> filterMappings = new HashSet<>();
        //Filters created by user and shared globally
        StoredFilterMapping[] mappings = ao.find(StoredFilterMapping.class, Query
                .select()
                .where("(USER = ? OR SHARED_WITH = ?) AND TYPE = ?",username,Constants.FILTER_SHARED_WITH_ALL,type));
        filterMappings.addAll(Arrays.asList(mappings));

        //Filters shared with other user
        Query q = Query.select()
                .from(StoredFilterMapping.class).alias(StoredFilterMapping.class, "sfm")
                .join(SFSharingMapping.class,"sfm.ID = shm.STORED_FILTER_ID").alias(SFSharingMapping.class,"shm")
                .join(UserMapping.class,"shm.USER_ID = um.ID").alias(UserMapping.class,"um");
              // The second and third queries exclude filters owned by the user and require
              // SHARED_WITH to be FILTER_SHARED_WITH_SELECTED, then match the user by USERNAME
              // through the joins; owned and globally shared filters come from the first query.
              q.where("sfm.USER != ? AND sfm.TYPE = ? AND sfm.SHARED_WITH = ? AND um.USERNAME = ?",username,type,Constants.FILTER_SHARED_WITH_SELECTED,username);
        StoredFilterMapping[] userSharings = ao.find(StoredFilterMapping.class,q);
        filterMappings.addAll(Arrays.asList(userSharings));

        //Filters shared with team user belongs to
        Query q2 = Query.select()
                .from(StoredFilterMapping.class).alias(StoredFilterMapping.class, "sfm")
                .join(SFTeamSharingMapping.class,"sfm.ID = shm.STORED_FILTER_ID").alias(SFTeamSharingMapping.class,"shm")
                .join(UserTeamMapping.class,"shm.TEAM_ID = utm.TEAM_ID").alias(UserTeamMapping.class,"utm")
                .join(UserMapping.class,"utm.USER_ID = um.ID").alias(UserMapping.class,"um");
                // Team sharing joins the filter's team rows to team memberships and then to users,
                // so a filter shared with several of the user's teams can come back several times
                // before the set merges them.
                q2.where("sfm.USER != ? AND sfm.TYPE = ? AND sfm.SHARED_WITH = ? AND um.USERNAME = ?",username,type,Constants.FILTER_SHARED_WITH_SELECTED,username);
        StoredFilterMapping[] teamSharings = ao.find(StoredFilterMapping.class,q2);
        filterMappings.addAll(Arrays.asList(teamSharings));
        return transformStoredFilterCollection(new ArrayList<StoredFilterMapping>(filterMappings));
    }

    @Override
    public StoredFilter createStoredFilter(StoredFilter storedFilter) {

        StoredFilterMapping created = ao.create(StoredFilterMapping.class,
                new DBParam[]{
                        new DBParam("USER",storedFilter.getUser()),
                        new DBParam("NAME",storedFilter.getName()),
                        new DBParam("TYPE",storedFilter.getType()),
                        new DBParam("PAGE",storedFilter.getPage()),
                        new DBParam("FILTER_JSON",storedFilter.getFilterJson()),
                        new DBParam("SHARED_WITH",storedFilter.getSharedWith())
                });
               // Sharing rows need the new filter's ID, so they are written only after the filter
               // row exists.
               createUserSharings(created,storedFilter.getUserSharings());
               createTeamSharings(created,storedFilter.getTeamSharings());
              //if it would set as default then remove default from previous default and set default to current filter
               if(storedFilter.isDefaultFilter()){
                 setDefaultFilter(storedFilter.getUser(),storedFilter.getType(),created.getID());
               }                
              // The filter is read again after setDefaultFilter has saved IS_DEFAULT through other
              // entity instances, so the returned model carries the current flag.
              StoredFilterMapping mapping = ao.get(StoredFilterMapping.class, created.getID());
              return transformStoredFilter(mapping);
    }



    /**
     * Replaces the filter's team sharings: existing rows are deleted first, then one row is
     * created per entry; a null or empty list leaves the filter with no team sharings.
     */
    private void createTeamSharings(StoredFilterMapping mapping, List<SFTeamSharing> teamSharings) {
    	 //delete old sharings before creating new one
        ao.delete(mapping.getSFTeamSharingMapping());
    	if(teamSharings != null && !teamSharings.isEmpty()){
    		for(SFTeamSharing s : teamSharings){
    			 ao.create(SFTeamSharingMapping.class, new DBParam[]{
                         new DBParam("STORED_FILTER_ID",mapping.getID()),
                         new DBParam("TEAM_ID",s.getTeamId()),
                 });
    		}
    	}    	
		
	}



	/**
	 * Same replace-all pattern as createTeamSharings, applied to per-user sharing rows keyed by
	 * USER_ID.
	 */
	private void createUserSharings(StoredFilterMapping mapping,List<SFSharing> userSharings){
        //delete old sharings before creating new one
        ao.delete(mapping.getSFSharingMapping());
        if(userSharings != null && ! userSharings.isEmpty()) {
            for(SFSharing s : userSharings){
                ao.create(SFSharingMapping.class, new DBParam[]{
                        new DBParam("STORED_FILTER_ID",mapping.getID()),
                        new DBParam("USER_ID",s.getUserId()),
                });
            }
        }
    }

    @Override
    public StoredFilter updateStoredFilter(StoredFilter storedFilter) {
        StoredFilterMapping mapping = ao.get( StoredFilterMapping.class, storedFilter.getId() );
        if(mapping != null){
            mapping.setUser(storedFilter.getUser());
            mapping.setPage(storedFilter.getPage());
            mapping.setName(storedFilter.getName());
            mapping.setType(storedFilter.getType());
            mapping.setFilterJson(storedFilter.getFilterJson());
            mapping.setSharedWith(storedFilter.getSharedWith());
            mapping.save();
            createUserSharings(mapping,storedFilter.getUserSharings());
            createTeamSharings(mapping,storedFilter.getTeamSharings());
          //if it is not default filter and would set as default then remove default from previous default 
          //and set default true to current filter
            if(!mapping.getIsDefault()){
            if(storedFilter.isDefaultFilter()){
              setDefaultFilter(storedFilter.getUser(),storedFilter.getType(),mapping.getID());
            }
            }
           mapping = ao.get(StoredFilterMapping.class, mapping.getID());
        }
        // An unknown id leaves mapping null, and that null is handed to transformStoredFilter
        // unchanged.
        return transformStoredFilter(mapping);
    }

    @Override
    public void setDefaultFilter(String user,String type,int defaultFilterId) {
        // Every filter of this user and type is saved, with IS_DEFAULT true only where its ID
        // equals defaultFilterId. For example, filters 4, 7 and 9 with defaultFilterId 7 end as
        // false, true, false, and an id not in the list leaves all of them false.
        StoredFilterMapping[] mappings = ao.find(StoredFilterMapping.class,Query.select().where("USER = ? AND TYPE = ?",user,type));
        for(StoredFilterMapping sfm : mappings){
            if(sfm.getID() == defaultFilterId){
                sfm.setIsDefault(true);
            }
            else {
                sfm.setIsDefault(false);
            }
            sfm.save();
        }

    }

    @Override
    public StoredFilter getDefaultFilter(String user,String type) {
    	// Only the first filter with IS_DEFAULT true is returned; the result is null when the user
    	// has none for that type.
    	StoredFilterMapping[] mappings = ao.find(StoredFilterMapping.class,Query.select().where("USER = ? AND IS_DEFAULT = ? AND TYPE = ?",user,true,type).limit(1));
    	if(mappings != null && mappings.length > 0){
    		return transformStoredFilter(mappings[0]);
    	}
    	return null;	
    }
    @Override
    public void deleteStoredFilter(int filterId) {
        // Sharing rows refer to the filter through STORED_FILTER_ID, so they are deleted before
        // the filter row.
        StoredFilterMapping mapping  = ao.get(StoredFilterMapping.class,filterId);
        ao.delete(mapping.getSFSharingMapping());
        ao.delete(mapping.getSFTeamSharingMapping());
        ao.delete(mapping);
    }
}
