package com.lantetia.upraise.vos;

public class Filter {

	private String searchBy;
	
	private Integer page;
	
	private Integer startAt;
	
	private Integer pageSize;
	
	private String sortBy;
	
	private String sortOrder;
	
	private boolean allpages;
	
	public Filter() {
		allpages=true;
	}
	
	public Filter(String sortBy, String sortOrder, boolean allpages) {
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages = allpages;
		page=1;
		pageSize=10;
		startAt=0;
	}

	public Filter(String searchBy, String sortBy, String sortOrder, boolean allpages) {
		this.searchBy = searchBy;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages = allpages;
		page=1;
		pageSize=10;
		startAt=0;
	}

	public Filter(String searchBy, Integer page, Integer pageSize, String sortBy, String sortOrder) {
		this.searchBy = searchBy;
		this.page = page;
		this.pageSize = pageSize;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages=false;
		this.startAt = (page!=null && pageSize!=null?((page-1)*pageSize):0);
	}

	public Filter(Integer page, Integer pageSize, String sortBy, String sortOrder) {
		this.page = page;
		this.pageSize = pageSize;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages=false;
		this.startAt = (page!=null && pageSize!=null?((page-1)*pageSize):0);
	}
	
	// when only one of page and startAt is given, the other one is derived from it
	public Filter(String searchBy, Integer page, Integer startAt, Integer pageSize, String sortBy, String sortOrder) {
		this.searchBy = searchBy;
		this.pageSize = pageSize;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages=false;
		if (page==null && pageSize!=null && pageSize>0 && startAt!=null)
			this.page = (startAt/pageSize)+1; // ex: if your index is 20 and pagesize 10, then you will start in 3rd page
		else
			this.page = page;
		if (startAt==null && pageSize!=null && page!=null)
			this.startAt = ((page-1)*pageSize);
		else
			this.startAt = startAt;
	}
	
	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isAllpages() {
		return allpages;
	}

	public void setAllpages(boolean allpages) {
		this.allpages = allpages;
	}

	public String getSearchBy() {
		return searchBy;
	}

	public void setSearchBy(String searchBy) {
		this.searchBy = searchBy;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		// when the page is set, startAt is realigned to the page to have consistency in the filter
		this.setStartAt((page!=null && pageSize!=null?((page-1)*pageSize):0));
		this.page = page;
	}
	
	public Integer getStartAt() {
		return (startAt!=null?startAt:(page!=null && pageSize!=null?((page-1)*pageSize):0));
	}

	public void setStartAt(Integer startAt) {
		this.startAt = startAt;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		// when the pagesize is set, startAt is realigned to the page to have consistency in the filter
		this.setStartAt((page!=null && pageSize!=null?((page-1)*pageSize):0));
		this.pageSize = pageSize;
	}

	public String getSortBy() {
		return sortBy;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	@Override
	public String toString() {
		return "Filter [searchBy=" + searchBy + ", page=" + page + ", startAt=" + startAt + ", pageSize=" + pageSize + ", sortBy="
				+ sortBy + ", sortOrder=" + sortOrder + ", allpages=" + allpages + "]";
	}
	
}
