package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;

import java.util.List;

/**
 * A search result specialised for key results. It also returns the filter
 * used to retrieve the result.
 */
public class KRSearchResult extends UpraiseSearchResults<ObjectiveKeyResult> {

	private final KeyResultFilter filter;
	
	public KRSearchResult(Integer pageNumber, Integer pageSize, Integer totalCount, List<ObjectiveKeyResult> results, KeyResultFilter filter) {
		super(pageNumber, pageSize, totalCount, results);
		this.filter = filter;
	}
	
	@Override
	public KeyResultFilter getFilter() {
		return filter;
	}

}
