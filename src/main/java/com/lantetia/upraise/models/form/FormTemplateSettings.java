/*
 * Holds the configuration of one form template: message keys for its name and descriptions, the
 * ids of the workflows it allows, its question sections, its display settings, and the Workflow
 * objects it supports. Besides plain accessors it has two string forms for output, a
 * comma-separated list of workflow ids and a JSON array of the supported workflows' name, id and
 * display name.
 */
package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.workflow.Workflow;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class FormTemplateSettings {
	
	private String nameKey;
	private String shortDescKey;
	private String longDescKey;
	/**
	 * Can hold null entries; getWorkflowIdsCSV skips them.
	 */
	private Long[] workflowIds;
	private FormQuestionSectionsEnum[] sections;
	private FormSettingsEnum[] showSettings;
	private List<Workflow> supportedWorkflows;

	public String getNameKey() {
		return nameKey;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public String getShortDescKey() {
		return shortDescKey;
	}

	public void setShortDescKey(String shortDescKey) {
		this.shortDescKey = shortDescKey;
	}

	public String getLongDescKey() {
		return longDescKey;
	}

	public void setLongDescKey(String longDescKey) {
		this.longDescKey = longDescKey;
	}

	public Long[] getWorkflowIds() {
		return workflowIds;
	}

	public void setWorkflowIds(Long[] workflowIds) {
		this.workflowIds = workflowIds;
	}
	
	/**
	 * i counts only the ids already written, so a comma goes only between ids that are present:
	 * {3, null, 7} gives "3,7". A null or empty array gives "".
	 */
	public String getWorkflowIdsCSV() {
		StringBuilder asStr = new StringBuilder();
		if(workflowIds != null && workflowIds.length > 0) {
			int i = 0,size= workflowIds.length;
				for(Long elm : workflowIds) {
					if(elm != null) {
						if(i++ > 0) {
							asStr.append(",");
						}
						asStr.append(elm.toString());
					}
				}
			}
		return asStr.toString();
	}
	
	public FormQuestionSectionsEnum[] getSections() {
		return sections;
	}

	public void setSections(FormQuestionSectionsEnum[] sections) {
		this.sections = sections;
	}

	public FormSettingsEnum[] getShowSettings() {
		return showSettings;
	}

	public void setShowSettings(FormSettingsEnum[] showSettings) {
		this.showSettings = showSettings;
	}

	public List<Workflow> getSupportedWorkflows() {
		return supportedWorkflows;
	}
	
	/**
	 * supportedWorkflows must be set before this call. The object node only serves to make the
	 * array node, and only the array is returned: an empty list gives "[]", and one workflow gives
	 * one object with "name", "id" and "displayName".
	 */
	public String getSupportedWorkflowsJson() {
		ObjectNode obj = JsonNodeFactory.instance.objectNode();
		ArrayNode arr = obj.arrayNode();
		for(Workflow w : supportedWorkflows) {
			ObjectNode wjson = JsonNodeFactory.instance.objectNode();
			wjson.put("name", w.getName());
			wjson.put("id", w.getId());
			wjson.put("displayName", w.getDisplayName());
			arr.add(wjson);
		}
		return arr.toString();
	}

	public void setSupportedWorkflows(List<Workflow> supportedWorkflows) {
		this.supportedWorkflows = supportedWorkflows;
	}

	/**
	 * Prints the arrays through Arrays.toString and leaves out supportedWorkflows.
	 */
	@Override
	public String toString() {
		return "FormTemplateSettings [nameKey=" + nameKey + ", shortDescKey=" + shortDescKey + ", longDescKey="
				+ longDescKey + ", workflowIds=" + Arrays.toString(workflowIds) + ", sections="
				+ Arrays.toString(sections) + ", showSettings=" + Arrays.toString(showSettings) + "]";
	}
	
}
