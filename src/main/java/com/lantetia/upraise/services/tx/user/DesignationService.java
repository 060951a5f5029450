/*
 * Declares the designation operations: listing and searching scoped by organization id, lookup by
 * id, name, external id or user id, create, rename, delete, and setting an external id.
 * @Transactional marks them for Active Objects transactions.
 */
package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.exception.DesignationExistsException;
import com.lantetia.upraise.exception.DesignationUsedException;
import com.lantetia.upraise.models.user.Designation;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface DesignationService {
    public List<Designation> findAll(Long organizationId);

    public Designation findById(Long id);

    public List<Designation> findDesignationsAndUsers(Long organizationId);

    /**
     * Declares DesignationExistsException, so callers must handle a name clash on create, as on
     * update.
     */
    public Designation createDesignation(Designation model) throws DesignationExistsException;

    public Designation updateDesignation(Long id, String name, Long organizationId) throws DesignationExistsException;

    /**
     * Declares DesignationUsedException, so a delete can be refused and callers must handle it.
     */
    public void deleteDesignation(Long id) throws DesignationUsedException;

    public List<Designation> findDesignations(Long organizationId, String query, int maxResults);

    public Designation findByName(String name);

    public Designation findByExternalId(String externalId);

    public Designation updateDesignationExtId(Long id, String externalId);

    public Designation findUserDesignation(String userId);
}
