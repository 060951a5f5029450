/*
 * Wraps one page of objectives together with the filter that produced it. Paging values go to
 * UpraiseSearchResults, while the objectives are kept in this class's own final field. The only
 * constructor sets every chart-data map to null and all fields are final, so those getters always
 * return null.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.objectives.Objective;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveSearchResult extends
		UpraiseSearchResults<Objective> {
	
	private final List<Objective> objectives;
	private final ObjectiveSearchFilter filter;
	private final Map<String, Integer> statusChartData;
	private final Map<String, Integer> labelChartData;
	private final Map<String, Integer> dueDateChartData;
	private final Map<String, Integer> okrTypeChartData;
	private final Map<String, Integer> okrDueDateChartData;
	private final Map<String, Integer> progressChartData;
	
	public ObjectiveSearchResult(ObjectiveSearchFilter filter, Integer page, Integer startAt,
			Integer pageSize, Integer totalRows, List<Objective> objectives) {		
		// The base class gets null as its last argument; the objectives are held here instead.
		super(page, startAt, pageSize, totalRows, null);
		this.filter = filter;
		// A null list becomes an empty one, so getObjectives never returns null.
		this.objectives = (objectives != null ? objectives : new ArrayList<Objective>());
		this.statusChartData = null;
		this.labelChartData = null;
		this.dueDateChartData = null;
		this.okrTypeChartData=null;
		this.okrDueDateChartData = null;
		this.progressChartData = null;
	}
	@Override
	public ObjectiveSearchFilter getFilter() {
		return filter;
	}

	public List<Objective> getObjectives() {
		return objectives;
	}
	
	public Map<String, Integer> getStatusChartData() {
		return statusChartData;
	}
	
	public Map<String, Integer> getLabelChartData() {
		return labelChartData;
	}
	
	public Map<String, Integer> getDueDateChartData() {
		return dueDateChartData;
	}
	
	public Map<String, Integer> getOkrTypeChartData(){
		return this.okrTypeChartData;
	}
	
	public Map<String, Integer> getOkrDueDateChartData(){
		return this.okrDueDateChartData;
	}
	public Map<String, Integer> getProgressChartData(){
		return this.progressChartData;
	}

	@Override
	public String toString() {
		return "ObjectiveSearchResult [objectives=" + objectives + ", filter="
				+ filter + "]";
	}

}
