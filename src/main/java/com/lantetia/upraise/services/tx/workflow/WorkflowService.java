/*
 * Transactional contract for company-scoped workflows: list, look up by name or ID, check
 * existence, and create, update or delete. Under the Active Objects @Transactional annotation,
 * each call runs inside a transaction.
 */
package com.lantetia.upraise.services.tx.workflow;

import com.lantetia.upraise.models.workflow.Workflow;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface WorkflowService {
	public List<Workflow> findAll(Long companyId);
	public Workflow findByName(Long companyId, String name);
	public boolean deleteWorkflow(Long companyId, String name);
	public Workflow createWorkflow(Long companyId, Workflow workflow);
	public Workflow updateWorkflow(Long companyId, Workflow workflow);
	public boolean exists(Long companyId, String skillName);
	public Workflow findById(Long workflowId);

}
