/*
 * Declares the operations on objective cycles: lookup by company, title, id or latest, create with
 * or without a log, update, archive, delete, and review and close. It also covers starting cycles,
 * counts, start and end date checks, the grading-settings check, and per-cycle OKR summary and
 * compliance reports. The Transactional annotation has ActiveObjects run each call in a
 * transaction.
 */
package com.lantetia.upraise.services.tx.objectives;

import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.vos.ObjectiveCycleCompliance;
import com.lantetia.upraise.vos.ObjectiveCycleOKRSummary;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Provides all the required services around objective cycle
 * 
 */
@Transactional
public interface ObjectiveCycleService {

    List<ObjectiveCycle> findAll(Long companyId);

    List<ObjectiveCycle> findAllWithChildObjectives(Long companyId);

    List<ObjectiveCycle> findByTitle(Long companyId, String query);

    ObjectiveCycle findLatestObjectiveCycle(Long companyId);

    ObjectiveCycle createObjectiveCycle(ObjectiveCycle objectiveCycle);
    
    ObjectiveCycle createObjectiveCycleWithoutLog(ObjectiveCycle objectiveCycle);

    ObjectiveCycle findById(Long id);

    ObjectiveCycle updateObjectiveCycle(ObjectiveCycle objectiveCycle);

    ObjectiveCycle archiveObjectiveCycle(Long objectiveCycleId, String username);

    ObjectiveCycle deleteObjectiveCycle(Long objectiveCycleId, String username);

    ObjectiveCycle reviewAndCloseObjectiveCycle(Long objectiveCycleId, String username);

    List<ObjectiveCycle> findActiveCycles();

    void startObjectiveCycles(boolean includeAutoMail);

    Integer getObjectivesCount(Long cycleId, Integer type);

    Integer getObjectiveCyclesCount();

    boolean isGradingSettigsEditAllowed(Long objectiveCycleId);
    
    /**
     * Both report methods take a cycle id, an objective type and a set of team ids; the
     * implementation passes all three to the DAO unchanged.
     */
    public ObjectiveCycleOKRSummary getObjectiveCycleOKRSummary(Long cycleId, int type, Set<Long> uprisePermittedTeams);

    public ObjectiveCycleCompliance getObjectiveCycleCompliance(Long cycleId, int type, Set<Long> uprisePermittedTeams);

    boolean isValidStartDate(long objectiveCycleID, Date startDate);

    boolean isValidEndDate(long objectiveCycleID, Date endDate);
}
