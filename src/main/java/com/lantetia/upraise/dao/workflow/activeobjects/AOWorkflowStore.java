package com.lantetia.upraise.dao.workflow.activeobjects;

import com.lantetia.upraise.models.workflow.activeobjects.CurrentStepMapping;
import com.lantetia.upraise.models.workflow.activeobjects.CurrentStepPrevMapping;
import com.lantetia.upraise.models.workflow.activeobjects.HistoryStepMapping;
import com.lantetia.upraise.models.workflow.activeobjects.HistoryStepPrevMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowEntryMapping;
import com.lantetia.upraise.services.StaticAccessor;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.opensymphony.workflow.QueryNotSupportedException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.query.WorkflowQuery;
import com.opensymphony.workflow.spi.SimpleStep;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Stores JIRA Active Object based workflow entries
 * 
 */
public class AOWorkflowStore implements WorkflowStore
{
	/**
	 * Active objects instance
	 */
	private ActiveObjects ao;
	
	/**
	 * Constructor
	 */
	public AOWorkflowStore()
	{
		ao = StaticAccessor.getActiveObjects();
	}
	
	/**
	 * Set the execution state of the workflow instance
	 * @param entryId the workflow instance id
	 * @param state the workflow instance state
	 */
	public void setEntryState(long entryId, int state) throws StoreException 
	{
		try
		{
			WorkflowEntryMapping we = ao.get(WorkflowEntryMapping.class, entryId);
			we.setState(state);
			we.save();
		}
		catch (Throwable e)
		{
			throw new StoreException("Unable to update state for workflow instance #" + entryId + " to " + state, e); 		
		}
	}

	/**
	 * Get an in-memory property set
	 * @param entryId the instance id to get the property set for
	 */
	public PropertySet getPropertySet(long entryId) throws StoreException
	{
		HashMap args = new HashMap(1);
		args.put("globalKey", "memory_" + entryId);
		return PropertySetManager.getInstance("memory", args);
	}

	/**
	 * Create a new current step
	 * @param entryId the workflow id
	 * @param stepId the current step id
	 * @param owner the owner of the action
	 * @param startDate the start date
	 * @param dueDate the due date
	 * @param status the status string representation
	 * @param previousIds the previous entry ids
	 * @return a step object
	 */
	public Step createCurrentStep(long entryId, int stepId, String owner, Date startDate, Date dueDate, String status, long[] previousIds) throws StoreException
	{
		try
		{
			CurrentStepMapping currentStep;
			
			currentStep = ao.create(CurrentStepMapping.class,
													new DBParam("WORKFLOW_ENTRY_ID", entryId),
                                                    new DBParam("STEP_ID", stepId),
                                                    new DBParam("OWNER", owner),
                                                    new DBParam("START_DATE", new Timestamp(startDate.getTime())),
                                                    new DBParam("STATUS", status));
			if (dueDate != null)
			{
				currentStep.setDueDate(new Timestamp(dueDate.getTime()));
			}

			currentStep.save();
                                 
			addPreviousSteps(currentStep.getID(), previousIds);
			return new SimpleStep(currentStep.getID(), entryId, stepId, 0, owner, startDate, dueDate, null, status, previousIds, null);
		}
		catch (Throwable e)
        {
            throw new StoreException("Unable to create current step for workflow instance #" + entryId, e);
        }
	}
	
	/**
	 * Link the previous steps to the given step
	 * @param id the source step id
	 * @param previousIds the previous steps to link to the source step
	 */
	protected void addPreviousSteps(long id, long[] previousIds)
	{
    	if ((previousIds != null) && (previousIds.length > 0) && !((previousIds.length == 1) && (previousIds[0] == 0)))
    	{
            for (int i = 0; i < previousIds.length; i++) 
            {
                long previousId = previousIds[i];
                CurrentStepPrevMapping csp = ao.create(CurrentStepPrevMapping.class);
                csp.setStepId(id);
                csp.setPrevStepId(previousId);
                csp.save();
            }
        }
	}

	/**
	 * Create a workflow entry
	 * @param workflowName the workflow name
	 */
	public WorkflowEntry createEntry(String workflowName) throws StoreException 
	{
		try
		{
			WorkflowEntryMapping we = ao.create(WorkflowEntryMapping.class);
			we.setName(workflowName);
			we.setState(WorkflowEntry.CREATED);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));	
			Timestamp current = new Timestamp(cal.getTimeInMillis());
			we.setCreated(current);
			we.save();
			return new SimpleWorkflowEntry(we.getID(), workflowName, WorkflowEntry.CREATED);
		}
		catch (Throwable e) 
		{
			throw new StoreException("Error creating new workflow instance", e);
		}
	}

	/**
	 * Get the current steps made for this workflow instance 
	 * @param entryId the workflow instance id
	 */
	public List findCurrentSteps(final long entryId) throws StoreException
	{
		try
		{
		    CurrentStepMapping[] currentStepMaps = ao.find(CurrentStepMapping.class, Query.select().where("WORKFLOW_ENTRY_ID = ?", entryId));
		    ArrayList currentSteps = new ArrayList();
		    
		    if (currentStepMaps != null && currentStepMaps.length > 0)
		    {
		    	for (CurrentStepMapping cs : currentStepMaps)
		    	{
		    		long id = cs.getID();
		    		int stepId = cs.getStepId();
		    		int actionId = cs.getActionId();
		    		String owner = cs.getOwner();
		    		Date startDate = cs.getStartDate();
		    		Date dueDate = cs.getDueDate();
		    		Date finishDate = cs.getFinishDate();
		    		String status = cs.getStatus();
		    		String caller = cs.getCaller();
		    		
		    		ArrayList prevIdsList = new ArrayList(); 
		    		CurrentStepPrevMapping[] csps = ao.find(CurrentStepPrevMapping.class, 
		    					    Query.select().where("STEP_ID = ?", id));

		    		if (csps != null && csps.length > 0)
		    		{
		    			for (CurrentStepPrevMapping csp : csps)
		    			{
		    				long prevId = csp.getPrevStepId();
		    				prevIdsList.add(new Long(prevId));
		    			}
		    		}
		    		
		    		long[] prevIds = new long[prevIdsList.size()];
		    		int i = 0;
		    		for (Object obj : prevIdsList)
		    		{
		    			Long aLong = (Long)obj;
		    			prevIds[i] = aLong;
		    			i++;
		    		}
		    				
		    		SimpleStep	step = new SimpleStep(id, entryId, stepId, actionId, owner, startDate, dueDate, finishDate, status, prevIds, caller);
		    		currentSteps.add(step);
		    	}
		    }
		    return currentSteps;
		}
		catch (Throwable e)
		{
			throw new StoreException("Unable to locate current steps for workflow instance #" + entryId, e);	
		}
	}

	/**
	 * Get a workflow entry 
	 * @param entryId the workflow instance id
	 */
	public WorkflowEntry findEntry(long entryId) throws StoreException
	{
		try
		{
			WorkflowEntryMapping we = ao.get(WorkflowEntryMapping.class, entryId);
			return new SimpleWorkflowEntry(entryId, we.getName(), we.getState());		
		}
		catch (Throwable e)
		{
			throw new StoreException("Error finding workflow instance #" + entryId);
		}
	}

	/**
	 * Get the history steps for the instance id
	 * @param entryId the workflow instance id
	 */
	public List findHistorySteps(long entryId) throws StoreException {
		try
		{
		    HistoryStepMapping[] historyStepMaps = ao.find(HistoryStepMapping.class, Query.select().where("WORKFLOW_ENTRY_ID = ?", entryId));
		    ArrayList historySteps = new ArrayList();
		    
		    if (historyStepMaps != null && historyStepMaps.length > 0)
		    {
		    	for (HistoryStepMapping cs : historyStepMaps)
		    	{
		    		long id = cs.getID();
		    		int stepId = cs.getStepId();
		    		int actionId = cs.getActionId();
		    		String owner = cs.getOwner();
		    		Date startDate = cs.getStartDate();
		    		Date dueDate = cs.getDueDate();
		    		Date finishDate = cs.getFinishDate();
		    		String status = cs.getStatus();
		    		String caller = cs.getCaller();
		    		
		    		ArrayList prevIdsList = new ArrayList(); 
		    		HistoryStepPrevMapping[] csps = ao.find(HistoryStepPrevMapping.class, 
		    					    Query.select().where("STEP_ID = ?", id));

		    		if (csps != null && csps.length > 0)
		    		{
		    			for (HistoryStepPrevMapping csp : csps)
		    			{
		    				long prevId = csp.getPrevStepId();
		    				prevIdsList.add(new Long(prevId));
		    			}
		    		}
		    		
		    		long[] prevIds = new long[prevIdsList.size()];
		    		int i = 0;
		    		for (Object obj : prevIdsList)
		    		{
		    			Long aLong = (Long)obj;
		    			prevIds[i] = aLong;
		    			i++;
		    		}
		    				
		    		SimpleStep	step = new SimpleStep(id, entryId, stepId, actionId, owner, startDate, dueDate, finishDate, status, prevIds, caller);
		    		historySteps.add(step);
		    	}
		    }
		    return historySteps;		
		}
		catch (Throwable e)
		{
			throw new StoreException("Unable to locate history steps for workflow instance #" + entryId, e);	
		}
	}

	/**
	 * Initialize the store with an arg map
	 * @param props the arg map
	 */
	public void init(Map props) throws StoreException {
		
	}

	/**
	 * Mark a workflow step as complete
	 */
	public Step markFinished(Step step, int actionId, Date finishDate, String status, String caller) throws StoreException
	{
		try
		{
			CurrentStepMapping currentStep = ao.get(CurrentStepMapping.class, step.getId());
			currentStep.setActionId(actionId);
			currentStep.setFinishDate(new Timestamp(finishDate.getTime()));
			currentStep.setStatus(status);
			currentStep.setCaller(caller);
			currentStep.save();
			
			SimpleStep theStep = (SimpleStep)step;
			theStep.setActionId(actionId);
			theStep.setFinishDate(finishDate);
			theStep.setStatus(status);
			theStep.setCaller(caller);
			
			return theStep;			
		}
		catch (Throwable e)
		{
			throw new StoreException("Unable to mark step finished for #" + step.getEntryId(), e);
		}
	}
	
	/**
	 * Move the current step to history step
	 * @param step the step to move to history
	 */
	public void moveToHistory(Step step) throws StoreException
	{
		try
		{
			HistoryStepMapping historyStep = ao.create(HistoryStepMapping.class,
																		new DBParam("ID", step.getId()),
																	    new DBParam("WORKFLOW_ENTRY_ID", step.getEntryId()),
								                                        new DBParam("STEP_ID", step.getStepId()),
								                                        new DBParam("ACTION_ID", step.getActionId()),
								                                        new DBParam("OWNER", step.getOwner()),
								                                        new DBParam("START_DATE", new Timestamp(step.getStartDate().getTime())),
								                                        new DBParam("STATUS", step.getStatus()),
								                                        new DBParam("CALLER", step.getCaller()));
			if (step.getFinishDate() != null)
			{
				historyStep.setFinishDate(new Timestamp(step.getFinishDate().getTime()));
			}
			else
			{
				historyStep.setFinishDate(null);
			}
			if (step.getDueDate() != null)
			{
				historyStep.setDueDate(new Timestamp(step.getDueDate().getTime()));
			}
			historyStep.save();
			
			long[] previousIds = step.getPreviousStepIds();

	        if ((previousIds != null) && (previousIds.length > 0))
	        {
	            for (int i = 0; i < previousIds.length; i++) {
	                long previousId = previousIds[i];

	                HistoryStepPrevMapping hsp = ao.create(HistoryStepPrevMapping.class);
	                hsp.setStepId(step.getId());
	                hsp.setPrevStepId(previousId);
	                hsp.save();
	            }
	        }
	        
        	ao.deleteWithSQL(CurrentStepPrevMapping.class, "STEP_ID = ?", step.getId());
        	ao.deleteWithSQL(CurrentStepMapping.class, "ID = ?", step.getId());
		}
		catch (Throwable e)
		{
			throw new StoreException("Unable to move current step to history step for #" + step.getEntryId(), e);						
		}
	}
	
	/**
     * Queries are not supported by this store.
     *
     * @param query the query.
     *
     * @throws StoreException always, as queries are not supported for this store implementation.
     */
	public List query(WorkflowQuery query) throws StoreException
	{
		throw new QueryNotSupportedException("Active objects store does not support queries");
	}

	/**
     * Queries are not supported by this store.
     *
     * @param query the expression query.
     *
     * @throws StoreException always, as queries are not supported for this store implementation.
     */
	public List query(WorkflowExpressionQuery query) throws StoreException
	{
		throw new QueryNotSupportedException("Active objects store does not support queries");
	}
}
