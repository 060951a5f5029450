/*
 * Declares the data-access contract for ObjectiveCycle models, several of its lookups scoped by a
 * Long company id, with lifecycle writes that return the cycle, counts, compliance and OKR summary
 * value objects, and date checks. Writing methods that name a user take it as a String parameter.
 */
package com.lantetia.upraise.dao.objectives;

import com.lantetia.upraise.exception.ObjectiveCycleUsedException;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.vos.ObjectiveCycleCompliance;
import com.lantetia.upraise.vos.ObjectiveCycleOKRSummary;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface ObjectiveCycleDAO {

  public List<ObjectiveCycle> findAll(Long companyId);

  public List<ObjectiveCycle> findAllWithChildObjectives(Long companyId);

  public List<ObjectiveCycle> findByTitle(Long companyId, String cycleQuery);

  public ObjectiveCycle findLatestObjectiveCycle(Long companyId);

  public ObjectiveCycle createObjectiveCycle(ObjectiveCycle objectiveCycle);

  public ObjectiveCycle createObjectiveCycleWithoutLog(ObjectiveCycle objectiveCycle);

  /**
   * Callers must deal with ObjectiveCycleUsedException even for this plain lookup, since it is the
   * only method here with a throws clause.
   */
  public ObjectiveCycle findById(Long objectiveCycleId) throws ObjectiveCycleUsedException;

  public ObjectiveCycle updateObjectiveCycle(ObjectiveCycle objectiveCycle);

  public ObjectiveCycle archiveObjectiveCycle(Long objectiveCycleId, String modifiedBy);

  public ObjectiveCycle reviewAndCloseObjectiveCycle(Long objectiveCycleId, String modifiedBy);

  public List<ObjectiveCycle> findActiveCycles();

  public void startObjectiveCycles(boolean fromJob);

  public Integer getObjectivesCount(Long cycleId, Integer objectiveType);

  public Integer getObjectiveCyclesCount();

  public ObjectiveCycle deleteObjectiveCycle(Long objectiveCycleId, String modifiedBy);

  public boolean isGradingSettigsEditAllowed(Long cycleId);

  /**
   * Both summary methods take the objective type as a primitive int and the teams as a Set of ids.
   */
  public ObjectiveCycleOKRSummary getObjectiveCycleOKRSummary(Long cycleId, int objectiveType, Set<Long> teamIds);

  public ObjectiveCycleCompliance getObjectiveCycleCompliance(Long cycleId, int objectiveType, Set<Long> teamIds);

  /**
   * Both date checks take a primitive long cycle id, so a caller passing a null Long gets a
   * NullPointerException on unboxing.
   */
  public boolean isValidStartDate(long cycleId, Date startDate);

  public boolean isValidEndDate(long cycleId, Date endDate);

}
