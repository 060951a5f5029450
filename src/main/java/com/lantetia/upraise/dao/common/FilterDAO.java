/*
 * Declares storage of saved filters per user and type: lookup, create, update and delete by id,
 * plus reading and choosing one filter as a user's default for a given type.
 */
package com.lantetia.upraise.dao.common;

import com.lantetia.upraise.models.common.StoredFilter;

import java.util.List;

public interface FilterDAO {
	public StoredFilter findById(Integer id);
	public List<StoredFilter> findStoredFilter(String username, String type);
	public StoredFilter createStoredFilter(StoredFilter filter);
	public StoredFilter updateStoredFilter(StoredFilter filter);
	public StoredFilter getDefaultFilter(String user, String type);
	public void deleteStoredFilter(int id);
	public void setDefaultFilter(String user, String type, int defaultFilterId);
}
