/*
 * Declares add, remove, list and restriction-check operations over a list of project restrictions
 * held under a caller-supplied key. Adding a project that is already present raises
 * ProjectExistsException.
 */
package com.lantetia.upraise.dao.user;

import com.lantetia.upraise.exception.ProjectExistsException;
import com.lantetia.upraise.models.user.ProjectRestrictionConfig;

import java.util.List;

/**
 * DAO Interface API for managing project-specific restrictions
 *
 */
public interface ContinuousFeedbackConfigDAO {
    void addProject(ProjectRestrictionConfig project, String key) throws ProjectExistsException;

    void removeProject(ProjectRestrictionConfig project, String key);

    List<ProjectRestrictionConfig> getAllProjects(String key);

    Boolean isProjectRestricted(Long projectId, String key);
}
