package com.lantetia.upraise.dao.workflow;

import com.lantetia.upraise.models.workflow.Workflow;

import java.util.List;

public interface WorkflowDAO 
{
	/**
	 * Get a list of all workflows available for a company identified by its id
	 * @param companyId the id of the company to get the workflows for
	 * @return the list of available workflows
	 */
	List<Workflow> findAll(Long companyId);
	
	/**
	 * Find a workflow by its name
	 * @param companyId the company to get the workflow for
	 * @param name the name of the workflow to find
	 * @return the found workflow or null if not found
	 */
	Workflow findByName(Long companyId, String name);
	
	/**
	 * Delete a workflow
	 * @param companyId the id of the company the workflow belongs to
	 * @param workflowName the name of the workflow to delete
	 * @return true if the workflow was deleted otherwise false
	 */
	boolean deleteWorkflow(Long companyId, String workflowName);
	
	/**
	 * Create a workflow
	 * @param companyId the company to create the workflow for
	 * @param workflow the workflow to create
	 * @return the newly created workflow assigned an id
	 */
	Workflow createWorkflow(Long companyId, Workflow workflow);
	
	/**
	 * Update an existing workflow
	 * @param companyId update a workflow for this company
	 * @param workflow the workflow to update
	 * @return the updated workflow
	 */
	Workflow updateWorkflow(Long companyId, Workflow workflow);
	
	/**
	 * Check to see if a workflow already exists
	 * @param companyId the company to check to see if the workflow exists for
	 * @param workflowName the name of the workflow to check if it exists
	 * @return true if the workflow exists otherwise false
	 */
	boolean exists(Long companyId, String workflowName);
	
	/**
	 * Find a workflow by its id
	 * @param workflowId the id of the workflow to find
	 * @return the found workflow or null
	 */
	Workflow findById(Long workflowId);
}
