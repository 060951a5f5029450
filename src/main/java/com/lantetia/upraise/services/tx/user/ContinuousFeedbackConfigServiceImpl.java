/*
 * Passes every project-restriction operation straight to the config DAO and resolves Jira project
 * details through the ProjectManager. No method adds checks, caching or conversion of its own, so
 * the behaviour is the DAO's or Jira's.
 */
package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.dao.user.ContinuousFeedbackConfigDAO;
import com.lantetia.upraise.exception.ProjectExistsException;
import com.lantetia.upraise.models.user.ProjectRestrictionConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.List;

public class ContinuousFeedbackConfigServiceImpl implements ContinuousFeedbackConfigService {
    /**
     * Store for the project restriction configs; every method except project lookup goes through
     * it.
     */
    private ContinuousFeedbackConfigDAO configDAO;
    private ProjectManager projectManager;

    public ContinuousFeedbackConfigServiceImpl(ContinuousFeedbackConfigDAO dao, ProjectManager projectManager) {
        this.configDAO = dao;
        this.projectManager = projectManager;
    }

    @Override
    public void addProject(ProjectRestrictionConfig config, String extProjectID) throws ProjectExistsException {
        // A ProjectExistsException from the DAO is not caught, so it reaches the caller unchanged.
        configDAO.addProject(config, extProjectID);
    }

    @Override
    public void removeProject(ProjectRestrictionConfig config, String id) {
        configDAO.removeProject(config, id);
    }

    @Override
    public List<ProjectRestrictionConfig> getAllProjects(String order) {
        return configDAO.getAllProjects(order);
    }

    @Override
    public Boolean isProjectRestricted(Long projectID, String projectKey) {
        return configDAO.isProjectRestricted(projectID, projectKey);
    }

    @Override
    public Project getProjectdetails(String projectKey) {
        // Looks up the Jira project by key alone and never reads or changes the restriction
        // configs.
        return projectManager.getProjectObjByKey(projectKey);
    }
}
