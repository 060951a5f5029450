package com.lantetia.upraise.dao.workflow.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.workflow.WorkflowDAO;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class WorkflowDAOImpl implements WorkflowDAO 
{
	/**
	 * Active objects instance
	 */
	private final ActiveObjects ao;
	
	/**
	 * Constructor
	 * @param ao the active objects instance
	 */
	public WorkflowDAOImpl(ActiveObjects ao)
	{
		this.ao = Preconditions.checkNotNull(ao);
	}
	
	/**
	 * Create a workflow
	 * @param companyId the id of the company to create the workflow for
	 * @param workflow the workflow to create
	 */
	public Workflow createWorkflow(Long companyId, Workflow workflow)
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Timestamp current = new Timestamp(cal.getTimeInMillis());
		WorkflowMapping mapping = ao.create(WorkflowMapping.class,
													new DBParam("NAME", workflow.getName()),
 													new DBParam("DESCRIPTOR", workflow.getDescriptor()),
 													new DBParam("CREATED_BY", workflow.getCreatedBy()),
 													new DBParam("CREATED", current),
 													new DBParam("MODIFIED_BY", workflow.getCreatedBy()),
 													new DBParam("DISPLAY_NAME", workflow.getDisplayName()));
		mapping.save();
		return TransformationUtils.transformWorkflow(mapping, true);
	}

	/**
	 * Delete a workflow
	 * @param companyId the id of the company whose workflow is to be deleted
	 * @param name the workflow to be deleted
	 * @return true if the workflow was deleted otherwise false
	 */
	public boolean deleteWorkflow(Long companyId, String name)
	{
		int deleted = ao.deleteWithSQL(WorkflowMapping.class, "NAME = ?", name);
		return deleted > 0;
	}

	/**
	 * Check to see if a workflow exists
	 * @param companyId the id of the company to check if the workflow exists for
	 * @param name the workflow to check for 
	 * @return true if the workflow exists otherwise false
	 */
	public boolean exists(Long companyId, String name)
	{
		WorkflowMapping[] wf = ao.find(WorkflowMapping.class, Query.select().where("NAME = ?", name));
		return wf != null && wf.length > 0;
	}

	/**
	 * Get the list of available workflows for a company identified by its id
	 * @param companyId the id of the company to get the workflows for 
	 * @return the list of workflows
	 */
	public List<Workflow> findAll(Long companyId)
	{
		WorkflowMapping[] wf = ao.find(WorkflowMapping.class);
		List<WorkflowMapping> list =  Lists.newArrayList(wf);
		return TransformationUtils.transformWorkflowCollection(list);
	}

	/**
	 * Find a workflow by its name for a specific company
	 * @param companyId the company id to find workflow for
	 * @param name the name of the workflow to find
	 * @return the found workflow or null
	 */
	public Workflow findByName(Long companyId, String name)
	{				
		WorkflowMapping[] wfms = ao.find(WorkflowMapping.class, Query.select().where("NAME = ?", name));
		Workflow workflow = null;
		for (WorkflowMapping wfm : wfms)
		{
			workflow = TransformationUtils.transformWorkflow(wfm, true);
		}
		return workflow;
	}

	/**
	 * Update a workflow, creating it if it does not exist yet
	 * @param companyId the company to update the workflow for 
	 * @param workflow the workflow to update
	 * @return the updated workflow
	 */
	public Workflow updateWorkflow(Long companyId, Workflow workflow)
	{
		WorkflowMapping wf = null;
		
		if (workflow.getId() != null && workflow.getId() > 0l)
		{
			wf = ao.get(WorkflowMapping.class, workflow.getId()); 
		}
		else
		{
			WorkflowMapping[] wfms = ao.find(WorkflowMapping.class, Query.select().where("NAME = ?", workflow.getName()));
			for (WorkflowMapping wfm : wfms)
			{
				wf = wfm;
			}
		}
		
		if (wf != null)
		{
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Timestamp current = new Timestamp(cal.getTimeInMillis());
		
			wf.setDescriptor(workflow.getDescriptor());
 			wf.setModified(current);
			wf.setModifiedBy(workflow.getModifiedBy());
			wf.setDisplayName(workflow.getDisplayName());
 			wf.save();

			return workflow;
		}
		return this.createWorkflow(companyId, workflow);
	}

	/**
	 * Find a workflow by its id
	 * @param workflowId the id of the workflow to find
	 * @return the found workflow or null
	 */
	public Workflow findById(Long workflowId)
	{
		WorkflowMapping wf = this.ao.get(WorkflowMapping.class, workflowId);
		return TransformationUtils.transformWorkflow(wf, false);
	}
}
