/*
 * Implements the workflow service by passing each call, with its arguments unchanged, straight to
 * the injected WorkflowDAO. Null handling, duplicate-name rules and the meaning of every boolean
 * result therefore come from the DAO.
 */
package com.lantetia.upraise.services.tx.workflow;

import com.lantetia.upraise.dao.workflow.WorkflowDAO;
import com.lantetia.upraise.models.workflow.Workflow;

import java.util.List;

/**
 * The service methods provided by the plugin for
 * Workflow.
 */
public class WorkflowServiceImpl implements WorkflowService {
	/**
	 * The only collaborator; it is set once by the constructor and shared by every method.
	 */
	private final WorkflowDAO dao;
	
	public WorkflowServiceImpl(WorkflowDAO dao) {
		this.dao = dao;
	}
	@Override
	public List<Workflow> findAll(Long companyId) {
		return dao.findAll(companyId);
	}

	@Override
	public Workflow findByName(Long companyId, String name) {
		return dao.findByName(companyId, name);
	}

	@Override
	public boolean deleteWorkflow(Long companyId, String name) {
		return dao.deleteWorkflow(companyId, name);
	}
	@Override
	public Workflow createWorkflow(Long companyId, Workflow workflow) {
		return dao.createWorkflow(companyId, workflow);
	}
	@Override
	public Workflow updateWorkflow(Long companyId, Workflow workflow) {
		return dao.updateWorkflow(companyId, workflow);
	}
	/**
	 * skillName goes to dao.exists unchanged, together with the company ID.
	 */
	@Override
	public boolean exists(Long companyId, String skillName) {
		return dao.exists(companyId, skillName);
	}
	@Override
	public Workflow findById(Long workflowId) {
		return dao.findById(workflowId);
	}
}
