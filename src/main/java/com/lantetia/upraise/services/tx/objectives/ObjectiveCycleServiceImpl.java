/*
 * Implements ObjectiveCycleService by forwarding each call to ObjectiveCycleDAO with its arguments
 * unchanged and returning the DAO's result. The only state is the final DAO reference set in the
 * constructor, so the class adds no caching, validation or call ordering of its own. Transactions
 * come from the Transactional annotation on the interface, and every rule about cycles, dates,
 * counts and permitted teams lives in the DAO.
 */
package com.lantetia.upraise.services.tx.objectives;

import com.lantetia.upraise.dao.objectives.ObjectiveCycleDAO;
import com.lantetia.upraise.exception.ObjectiveCycleUsedException;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.vos.ObjectiveCycleCompliance;
import com.lantetia.upraise.vos.ObjectiveCycleOKRSummary;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class ObjectiveCycleServiceImpl implements ObjectiveCycleService {

    private final ObjectiveCycleDAO dao;

    /**
     * The DAO is the single collaborator, and every method dereferences it, so it must not be
     * null.
     */
    public ObjectiveCycleServiceImpl(ObjectiveCycleDAO dao) {
        this.dao = dao;
    }

    @Override
    public List<ObjectiveCycle> findAll(Long companyId) {
        return dao.findAll(companyId);
    }

    @Override
    public ObjectiveCycle createObjectiveCycle(final ObjectiveCycle objectiveCycle) {
        return dao.createObjectiveCycle(objectiveCycle);
    }

    @Override
    public ObjectiveCycle findById(Long id) {
        return dao.findById(id);
    }

    @Override
    public ObjectiveCycle updateObjectiveCycle(ObjectiveCycle objectiveCycle) {
        return dao.updateObjectiveCycle(objectiveCycle);
    }

    /**
     * The throws clause adds ObjectiveCycleUsedException, which the interface method does not
     * declare. Java allows this only for unchecked exceptions, so callers are not forced to catch
     * it.
     */
    @Override
    public ObjectiveCycle archiveObjectiveCycle(Long objectiveCycleId, String modifiedBy)
            throws ObjectiveCycleUsedException {
        return dao.archiveObjectiveCycle(objectiveCycleId, modifiedBy);
    }

    @Override
    public List<ObjectiveCycle> findActiveCycles() {
        return dao.findActiveCycles();
    }

    /**
     * Returns nothing; the includeAutoMail flag goes straight to the DAO, which decides what
     * starting a cycle involves.
     */
    @Override
    public void startObjectiveCycles(boolean includeAutoMail) {
        dao.startObjectiveCycles(includeAutoMail);

    }

    @Override
    public List<ObjectiveCycle> findByTitle(Long companyId, String query) {
        return dao.findByTitle(companyId, query);
    }

    @Override
    public ObjectiveCycle findLatestObjectiveCycle(Long companyId) {
        return dao.findLatestObjectiveCycle(companyId);
    }

    @Override
    public ObjectiveCycle reviewAndCloseObjectiveCycle(Long objectiveCycleId, String modifiedBy) {
        return dao.reviewAndCloseObjectiveCycle(objectiveCycleId, modifiedBy);
    }

    @Override
    public Integer getObjectivesCount(Long cycleId, Integer objectiveType) {
        return dao.getObjectivesCount(cycleId, objectiveType);
    }

    @Override
    public ObjectiveCycle deleteObjectiveCycle(Long objectiveCycleId, String modifiedBy) {
        return dao.deleteObjectiveCycle(objectiveCycleId, modifiedBy);
    }

    @Override
    public Integer getObjectiveCyclesCount() {
        return dao.getObjectiveCyclesCount();
    }

    @Override
    public ObjectiveCycle createObjectiveCycleWithoutLog(ObjectiveCycle objectiveCycle) {
        return dao.createObjectiveCycleWithoutLog(objectiveCycle);
    }

    /**
     * Pass-through; whether grading settings may change is decided entirely by the DAO.
     */
    @Override
    public boolean isGradingSettigsEditAllowed(Long objectiveCycleId) {
        return dao.isGradingSettigsEditAllowed(objectiveCycleId);
    }
    
    @Override
    public List<ObjectiveCycle> findAllWithChildObjectives(Long companyId) {
        return dao.findAllWithChildObjectives(companyId);
    }

	/**
	 * The team id set is passed on as the same reference, so any filtering by permitted teams
	 * happens in the DAO.
	 */
	@Override
	public ObjectiveCycleOKRSummary getObjectiveCycleOKRSummary(Long cycleId, int type, Set<Long> uprisePermittedTeams) {
		return dao.getObjectiveCycleOKRSummary(cycleId, type, uprisePermittedTeams);
	}

	@Override
	public ObjectiveCycleCompliance getObjectiveCycleCompliance(Long cycleId, int type, Set<Long> uprisePermittedTeams) {
		return dao.getObjectiveCycleCompliance(cycleId, type, uprisePermittedTeams);
	}

    /**
     * The cycle id is a primitive long here, so a caller holding a null Long fails with a
     * NullPointerException when unboxing, before this method runs.
     */
    @Override
    public boolean isValidStartDate(long objectiveCycleID, Date startDate) {
        return dao.isValidStartDate(objectiveCycleID, startDate);
    }

    @Override
    public boolean isValidEndDate(long objectiveCycleID, Date endDate) {
        return dao.isValidEndDate(objectiveCycleID, endDate);
    }
}
