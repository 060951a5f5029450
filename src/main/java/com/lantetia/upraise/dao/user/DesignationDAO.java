/*
 * Declares lookup by id, name, external id or username, name search, creation, renaming,
 * external-id update and deletion of designations. Creation and renaming can raise
 * DesignationExistsException, and deletion can raise DesignationUsedException, so callers must
 * handle these checked outcomes.
 */
package com.lantetia.upraise.dao.user;

import com.lantetia.upraise.exception.DesignationExistsException;
import com.lantetia.upraise.exception.DesignationUsedException;
import com.lantetia.upraise.models.user.Designation;

import java.util.List;

/**
 * DAO Interface API for user designation.
 *
 */
public interface DesignationDAO {
    List<Designation> findAll(Long companyId);

    Designation findById(Long designationId);

    List<Designation> findDesignationsAndUsers(Long companyId);

    Designation createDesignation(Designation designation) throws  DesignationExistsException;

    Designation updateDesignation(Long designationId, String name, Long companyId) throws DesignationExistsException;

    void deleteDesignation(Long designationId) throws DesignationUsedException;

    List<Designation> findDesignations(Long companyId, String query, int maxResults);

    Designation findByName(String name);

    Designation findByExternalId(String externalId);

    Designation updateDesignationExtId(Long designationId, String extId);

    Designation findUserDesignation(String username);

}
