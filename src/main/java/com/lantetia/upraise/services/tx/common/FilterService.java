/*
 * Declares storage of saved search filters keyed by user and context, including choosing a user's
 * default filter per context and saving the objective view filter; calls run in an Active Objects
 * transaction.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface FilterService {

	public StoredFilter findById(Integer id);
	public List<StoredFilter> findStoredFilter(String user,String context);
	public StoredFilter createStoredFilter(StoredFilter storedFilter);
	public StoredFilter updateStoredFilter(StoredFilter storedFilter);
	public StoredFilter getDefaultFilter(String user,String context);
	public void deleteStoredFilter(int filterId);
	public void setDefaultFilter(String user,String context,int filterId);
	/**
	 * Keeps one stored objective view filter per user, built from the given search filter.
	 */
	public void createOrUpdateViewObjFilter(String loggedInUserKey,
			ObjectiveSearchFilter viewFilter);
	
}
