/*
 * Most methods forward to the filter DAO unchanged; the one with its own logic saves a user's
 * objective view search under the OBJ_VIEW context. It serializes the filter to JSON with Jackson
 * and reads the user's existing OBJ_VIEW filters. It then either creates one marked default, or
 * overwrites the first and deletes the rest. The first record is the only one this method keeps.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.dao.common.FilterDAO;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class FilterServiceImpl implements FilterService {

	private final FilterDAO filterDAO;

	public FilterServiceImpl(FilterDAO filterDAO) {
		this.filterDAO = filterDAO;
	}

	@Override
	public StoredFilter findById(Integer id) {
		return filterDAO.findById(id);
	}

	@Override
	public List<StoredFilter> findStoredFilter(String username, String type) {
		return filterDAO.findStoredFilter(username, type);
	}

	@Override
	public StoredFilter createStoredFilter(StoredFilter storedFilter) {
		return filterDAO.createStoredFilter(storedFilter);
	}

	@Override
	public StoredFilter updateStoredFilter(StoredFilter storedFilter) {
		return filterDAO.updateStoredFilter(storedFilter);
	}

	@Override
	public StoredFilter getDefaultFilter(String user, String type) {
		return filterDAO.getDefaultFilter(user, type);
	}

	@Override
	public void deleteStoredFilter(int filterId) {
		filterDAO.deleteStoredFilter(filterId);
	}

	@Override
	public void setDefaultFilter(String user, String type, int filterId) {
		filterDAO.setDefaultFilter(user, type, filterId);
	}

	@Override
	public void createOrUpdateViewObjFilter(String loggedInUserKey,
			ObjectiveSearchFilter viewFilter) {
		// A null filter leaves stored state untouched rather than clearing it.
		if (viewFilter == null)
			return;
		ObjectMapper mapper = new ObjectMapper();
		// A serialization failure is swallowed below, so this initial value is stored in its place
		// instead of aborting the save.
		String json = "";
		try {
			json = mapper.writeValueAsString(viewFilter);
		} catch (IOException e) {
		}
		// The same OBJ_VIEW string is used for this lookup and for a new record's context, so the
		// two must stay in step or duplicates pile up.
		List<StoredFilter> filters = filterDAO.findStoredFilter(loggedInUserKey,
				"OBJ_VIEW");

		if (filters == null || filters.isEmpty()) {
			StoredFilter filter = new StoredFilter(null, loggedInUserKey,
					0, json.toString(), "OBJ_VIEW", "OBJ_VIEW");
			filter.setDefaultFilter(true);
			filterDAO.createStoredFilter(filter);

		} else {
			// Reuses the first match and deletes the others; with three stored view filters, the
			// first is overwritten and marked default, and the loop deletes the second and third.
			StoredFilter filter = filters.get(0);
			filter.setFilterJson(json.toString());
			filter.setDefaultFilter(true);
			filterDAO.updateStoredFilter(filter);
			if (filters.size() > 1) {
				for (int i = 1; i < filters.size(); i++) {
					filterDAO.deleteStoredFilter(filters.get(i).getId());
				}
			}
		}
	}

}
