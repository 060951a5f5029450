package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.exception.ProjectExistsException;
import com.lantetia.upraise.models.user.ProjectRestrictionConfig;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;

import java.util.List;

/**
 * Service class managing functionality related to selected, active projects configs
 */
@Transactional
public interface ContinuousFeedbackConfigService {

    /**
     * To add a project to config.
     * @param config the project config model to be added
     * @param extID the external project id
     * @throws ProjectExistsException if the project config already exists
     */
    void addProject(ProjectRestrictionConfig config, String extID) throws ProjectExistsException;

    /**
     * To remove an existing active project from config.
     * @param config the project config model that needs to be removed
     * @param id identifier of the config to remove
     */
    void removeProject(ProjectRestrictionConfig config, String id);

    /**
     * To get all active projects
     * @return the list of project config models
     */
    List<ProjectRestrictionConfig> getAllProjects(String order);

    /**
     * To check if given project is selected as the selected and active project.
     * @param projectID atlassian projectId
     * @return true if it's restricted or else false
     */
    Boolean isProjectRestricted(Long projectID, String projectKey);

    /**
     * To get the details of a project like name, ID, description.
     * @param projectKey atlassian jira project key
     * @return project object
     */
    Project getProjectdetails(String projectKey);

}
