/*
 * Declares unit operations: listing, lookup by id or name, create, update and delete, counts of
 * teams and objectives in a unit, membership checks for a member id, and bulk clearing or moving
 * of unit data.
 */
package com.lantetia.upraise.services.tx.units;

import com.lantetia.upraise.models.common.Unit;

import java.util.List;

public interface UnitsService {
    List<Unit> getAll();

    Unit findByName(String name);

    Unit findById(int id);

    int countTeams(int id);

    Unit create(Unit unit);

    Unit update(Unit unit);

    void delete(int id);

    void clearUnitData(int unitId);

    void clearAllUnitsData();

    List<Unit> getUsersUnits(long memberId);

    boolean hasUserUnits(long memberId);

    void clearUnitVisibilityData();

    int countObjectives(int unitId);

    boolean isUserInUnit(Long memberId, Integer unitId);

    void moveAllDataToUnit(int unitId);
}
