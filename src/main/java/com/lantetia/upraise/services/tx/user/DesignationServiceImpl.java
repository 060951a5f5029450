package com.lantetia.upraise.services.tx.user;

import com.lantetia.upraise.dao.user.DesignationDAO;
import com.lantetia.upraise.exception.DesignationExistsException;
import com.lantetia.upraise.exception.DesignationUsedException;
import com.lantetia.upraise.models.user.Designation;

import java.util.List;

/**
 * The Service layer class for Designation.
 */
public class DesignationServiceImpl implements DesignationService {

    /** The designation DAO. */
    private final DesignationDAO desDAO;

    /**
     * Instantiates a new Designation service impl with parameters.
     *
     * @param dao the dao
     */
    public DesignationServiceImpl(final DesignationDAO dao) {
        this.desDAO = dao;
    }


    /**
     * Find all Designation available in system.
     *
     * @param organizationId {@link com.lantetia.upraise.models.user.Company} id
     * @return the list
     */
    public List<Designation> findAll(final Long organizationId) {
        return this.desDAO.findAll(organizationId);
    }

    /**
     * Find Designation by {@link com.lantetia.upraise.models.user.Designation} id.
     *
     * @param id - Designation id
     * @return {@link Designation}
     */
    public Designation findById(final Long id) {
        return this.desDAO.findById(id);
    }

    /**
     * Find designations with their users.
     * @param organizationId {@link com.lantetia.upraise.models.user.Company} id
     * @return list of {@link com.lantetia.upraise.models.user.Designation}
     */
    @Override
    public List<Designation> findDesignationsAndUsers(Long organizationId) {
        return this.desDAO.findDesignationsAndUsers(organizationId);
    }

    /**
     * Creates designation.
     * @param model {@link com.lantetia.upraise.models.user.Designation}
     * @return created {@link com.lantetia.upraise.models.user.Designation}
     * @throws DesignationExistsException if designation name already taken
     */
    @Override
    public Designation createDesignation(Designation model) throws DesignationExistsException {
        return this.desDAO.createDesignation(model);
    }

    /**
     * Edit designation.
     * @param id {@link com.lantetia.upraise.models.user.Designation} id
     * @param name name of designation
     * @param organizationId {@link com.lantetia.upraise.models.user.Company} id
     * @return {@link com.lantetia.upraise.models.user.Designation}
     * @throws DesignationExistsException if designation name is already taken
     */
    @Override
    public Designation updateDesignation(Long id, String name, Long organizationId) throws DesignationExistsException {
        return this.desDAO.updateDesignation(id, name, organizationId);
    }

    /**
     * Delete designation.
     * @param id {@link com.lantetia.upraise.models.user.Designation} id
     * @throws DesignationUsedException if designation is used
     */
    @Override
    public void deleteDesignation(Long id) throws DesignationUsedException {
        this.desDAO.deleteDesignation(id);
    }

    /**
     * Gets designations related to specified query.
     *
     * @param organizationId {@link com.lantetia.upraise.models.user.Company} id
     * @param query          search key term
     * @param maxResults     no of search results required
     * @return list of matching designations
     */
    public List<Designation> findDesignations(final Long organizationId,
                                              final String query, final int maxResults) {
        return this.desDAO.findDesignations(organizationId, query, maxResults);
    }

    /**
     * Gets {@link com.lantetia.upraise.models.user.Designation} by name.
     * @param name designation name
     * @return {@link com.lantetia.upraise.models.user.Designation}
     */
    @Override
    public Designation findByName(String name) {
        return desDAO.findByName(name);
    }

    /**
     * Gets {@link com.lantetia.upraise.models.user.Designation} by external id.
     * @param id {@link com.lantetia.upraise.models.user.Designation} external id
     * @return {@link com.lantetia.upraise.models.user.Designation}
     */
    @Override
    public Designation findByExternalId(String id) {
        return desDAO.findByExternalId(id);
    }

    /**
     * Update external id of {@link com.lantetia.upraise.models.user.Designation}.
     * @param id {@link com.lantetia.upraise.models.user.Designation} id
     * @param extId external id of {@link com.lantetia.upraise.models.user.Designation}
     * @return {@link com.lantetia.upraise.models.user.Designation}
     */
    @Override
    public Designation updateDesignationExtId(Long id, String extId) {
        return desDAO.updateDesignationExtId(id, extId);
    }

    @Override
    public Designation findUserDesignation(String userId) {
        return desDAO.findUserDesignation(userId);
    }
}
