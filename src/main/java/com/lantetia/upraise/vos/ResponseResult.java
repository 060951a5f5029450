/*
 * Extends the generic page of results with the ResponseFilter that produced it, an end index and a
 * separately settable form count. The page and page size passed to the base class are read from
 * the filter when the object is built. The prev/next checks read the filter again at each call.
 */
package com.lantetia.upraise.vos;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseResult <T> extends UpraiseSearchResults<T>{

	private final int endIndex;
	private final ResponseFilter filter;
	private int totalNoOfForms;
	
	
	public ResponseResult(ResponseFilter filter,int totalRows,int endIndex,List<T> results) {
		// The filter is dereferenced before the fields are set, so a null filter throws here.
		super(filter.getPage(),filter.getPageSize(),totalRows,results);
		this.endIndex=endIndex;
		this.filter=filter;
	}
	
	@Override
	public ResponseFilter getFilter() {
		return filter;
	}
	
	public int getEndIndex() {
		return endIndex;
	}
	
	/**
	 * Reads the page from the filter at call time, not the copy stored in the base class.
	 */
	@Override
	public boolean hasPrev(){
		return filter.getPage()>1;
	}
	
	/**
	 * Whole pages are ceil(totalRows / pageSize). For example, 25 rows with size 10 gives 3, so
	 * page 2 returns true and page 3 returns false.
	 */
	@Override
	public boolean hasNext(){		
		return (Math.ceil((Double.valueOf(getTotalRows()))/((Double.valueOf(filter.getPageSize()))))>Double.valueOf(filter.getPage()));
	}

	public int getTotalNoOfForms() {
		return totalNoOfForms;
	}

	public void setTotalNoOfForms(int totalNoOfForms) {
		this.totalNoOfForms = totalNoOfForms;
	}
	
}
