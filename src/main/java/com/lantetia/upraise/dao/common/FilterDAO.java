package com.lantetia.upraise.dao.common;

import com.lantetia.upraise.models.common.StoredFilter;

import java.util.List;

public interface FilterDAO {
	public StoredFilter findById(Integer id);
	public List<StoredFilter> findStoredFilter(String entityType, String user);
	public StoredFilter createStoredFilter(StoredFilter filter);
	public StoredFilter updateStoredFilter(StoredFilter filter);
	public StoredFilter getDefaultFilter(String entityType, String user);
	public void deleteStoredFilter(int id);
	public void setDefaultFilter(String entityType, String user, int filterId);
}
