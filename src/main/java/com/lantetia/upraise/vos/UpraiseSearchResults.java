/*
 * Generic page of search results together with its paging arithmetic. Page, start offset, page
 * size and total row count are boxed Integers fixed at construction. From them the class derives
 * the page count, windows of page links, display ranges and prev/next flags. toJson collects these
 * values into a Jackson tree around a results array that the caller has already built. The
 * arithmetic unboxes these fields, so any of them that is still null makes those methods throw.
 */
package com.lantetia.upraise.vos;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UpraiseSearchResults<T> {
	private final Integer page;
	private final Integer startAt;
	private final Integer pageSize;
	private final Integer totalRows;
	private List<T> results;
	private Filter filter;
	private boolean showMore;
	
	/**
	 * Carries only a total: page, start and size are 0 and results is null.
	 */
	public UpraiseSearchResults(Integer totalRows){
		this.page=0;
		this.startAt=0;
		this.pageSize=0;
		this.totalRows=totalRows;
		this.results=null;
	}
	
	public UpraiseSearchResults(Integer page, Integer pageSize,Integer totalRows,List<T> results){		
		this.page=page;
		// Zero-based offset of the page's first row; page 3 with size 20 gives 40. page must be 1
		// or more for the offset not to be negative.
		this.startAt = (page - 1) * pageSize;
		this.pageSize=pageSize;
		this.totalRows=totalRows;
		// A null list becomes an empty one, so size checks such as getDisplayXtoYofZ work.
		this.results=results!=null?results:new ArrayList<T>();
	}
	public UpraiseSearchResults(Integer page, Integer startAt, Integer pageSize,Integer totalRows,List<T> results){		
		this.pageSize=pageSize;
		this.totalRows=totalRows;
		this.results=results!=null?results:new ArrayList<T>();
		// Derives a missing page from the offset using integer division; startAt 45 with size 20
		// gives 45/20 + 1 = 3, the page that contains that row. The size must be positive to avoid
		// dividing by zero.
		if(page==null && pageSize!=null && pageSize>0 && startAt!=null){
			this.page = (startAt / pageSize) + 1; 
		}else{
			this.page=page;
		}
		// Derives a missing offset from the page; when both are given they are stored without any
		// check that they agree.
		if(startAt==null && pageSize!=null && page!=null){
			this.startAt = (page - 1) * pageSize;
		}else{
			this.startAt=startAt;
		}
	}
	public Integer getPage() {
		return page;
	}
	public Integer getStartAt() {
		return startAt;
	}
	
	/**
	 * Returns 0 for zero rows before dividing; otherwise it rounds up, so 45 rows with size 20
	 * gives ceil(2.25) = 3.
	 */
	public int getPages(){
		if(totalRows==0)
			return 0;
		
		return Double.valueOf(Math.ceil((Double.valueOf(totalRows)/(Double.valueOf(pageSize)))))
				.intValue();
	}
	
	/**
	 * With 9 or fewer pages it lists every page. Otherwise it lists 9 pages starting 4 before the
	 * current one, clamped to 1, unless the current page is within 4 of the end, in which case it
	 * lists the last 9. With 20 pages, page 10 gives 6–14, page 2 gives 1–9, and page 17 gives
	 * 12–20.
	 */
	public List<Integer> getPagesToDisplay(){
		List<Integer> results = new ArrayList<>();
		
		if(getPages()>9){
			if((getPages()-getPage())>4){
				int counter = (getPage()-4);
				if(counter<=0) counter = 1;
				for(int i=0;i<9;i++){
					results.add(counter++);
				}
			}else{				
				int counter = getPages();
				for(int i=8;i>=0;i--)
					results.add(counter-i);
			}				
		}else{
			for(int i=0;i<getPages();i++){
				results.add(i+1);
			}
		}
		
		return results;
		
	}
    /**
     * Shows a 5-page window when there are more than 5 pages. It shows 1–5 near the start (page 3
     * or less), the last 5 near the end (2 or fewer pages left), and otherwise two pages either
     * side of the current one. With 10 pages, page 2 gives 1–5, page 9 gives 6–10, and page 5
     * gives 3–7.
     */
    public List<Integer> getFivePagesToDisplay(){
    	
    	List<Integer> results = new ArrayList<>();
    	
    	if(getPages()>5){
    		
	    	if(getPage()<=3){
	    		
	    		for(int i=1;i<=5;i++)
	    			results.add(i);
	    		
	    	}else if((getPages()-getPage())<=2){
	    		
	    		for(int i=getPages()-4;i<=getPages();i++)
	    			results.add(i);
	    		
	    	}else{
	    		
	    		int lastPage = ((getPage()+2)>getPages())?getPages():(getPage()+2);
	    		for(int i=(getPage()-2);i<=(lastPage);i++)
	    			results.add(i);
	    		
	    	}
	    	
    	} else {
    		
    		for(int i=0;i<getPages();i++)
    			results.add(i+1);
    		
    	}
    	
    	return results;
    	
    }
	
	public Integer getPageSize() {
		return pageSize;
	}
	public Integer getTotalRows() {
		return totalRows;
	}
	
	public List<T> getResults(){
		return results;
	}
	public void setResults(List<T> results){
		this.results=results;
	}
	public boolean hasPrev(){
		return page>1;
	}
	
	/**
	 * The same rounded-up page count as getPages, compared with the stored page.
	 */
	public boolean hasNext(){		
		return (Math.ceil((Double.valueOf(totalRows))/((Double.valueOf(pageSize))))>Double.valueOf(page));
	}
	/**
	 * The end uses the actual results size, so a short last page is right: page 3, size 20, 5
	 * results gives "41 to 45 of 45". An empty list gives "0 to 0 of" followed by the total.
	 */
	public String getDisplayXtoYofZ(){
		int start=0,end=0;
		if(results.size()>0){
			start = (page-1)*pageSize+1;
			end = start+Math.min(pageSize, results.size())-1;
		}
		return start+" to "+end+" of "+totalRows;
	}
	
	/**
	 * Not clamped for empty results: with 0 rows on page 1 this returns 1 while getRangeTo returns
	 * 0.
	 */
	public long getRangeFrom(){
		return (page-1)*pageSize+1;
	}
	/**
	 * Caps the end at totalRows; page 3 of size 20 with 45 rows gives 45 instead of 60.
	 */
	public long getRangeTo(){
		if((totalRows<(page*pageSize))){
			return totalRows;
		}else{
			return page*pageSize;
		}
		
	}
	/**
	 * Same range maths for any page p, so callers can label page links other than the current
	 * page.
	 */
	public long getRangeFrom(int p){
		return (p-1)*pageSize+1;
	}
	public long getRangeTo(int p){
		if((totalRows<(p*pageSize))){
			return totalRows;
		}else{
			return p*pageSize;
		}
		
	}
	/**
	 * ResponseResult overrides this with its own field, so a value set through setFilter is not
	 * returned by that subclass.
	 */
	public Filter getFilter() {
		return filter;
	}
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	public boolean isShowMore() {
		return showMore;
	}
	public void setShowMore(boolean showMore) {
		this.showMore = showMore;
	}
	
	/**
	 * The stored results list is not used here; the caller supplies the serialized array. The page
	 * list is the 9-page window from getPagesToDisplay, and lastPageNumber is getPages.
	 */
	public ObjectNode toJson(ArrayNode resultsArrayNode){
		ObjectMapper mapper = new ObjectMapper();
        JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
        ObjectNode obj = jsonNodeFactory.objectNode();
		obj.put("page", page);
		obj.put("pageSize", pageSize);
		obj.put("rangeFrom", getRangeFrom());
		obj.put("rangeTo", getRangeTo());
		obj.put("totalRows", totalRows);
		obj.put("hasPrev", hasPrev());
		obj.put("hasNext", hasNext());
		obj.put("lastPageNumber", getPages());		
		ArrayNode pagesToDisplay = jsonNodeFactory.arrayNode();
		for(Integer pageNo : getPagesToDisplay()){
			pagesToDisplay.add(pageNo);
		}
		obj.put("pagesForDisplay", pagesToDisplay);
		obj.put("results",resultsArrayNode);
		return obj;
	}
	
	/**
	 * Prints only the paging values and the prev/next flags, without results or filter.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
				sb.append("{page: "+page+"\n")
					.append("page: "+page+"\n")
					.append("pageSize: "+pageSize+"\n")					
					.append("totalRows: "+totalRows+"\n")
					.append("hasPrev: "+hasPrev()+"\n")
					.append("hasNext: "+hasNext()+"\n");
				
				return sb.toString();
	}
	
}
