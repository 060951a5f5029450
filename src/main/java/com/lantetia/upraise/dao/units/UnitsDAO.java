/*
 * Declares the persistence operations for units: lookups by name, id or user, counts of a unit's
 * teams and objectives, create, update and delete, and bulk clearing or reassignment of unit
 * links.
 */
package com.lantetia.upraise.dao.units;

import com.lantetia.upraise.models.common.Unit;

import java.util.List;

public interface UnitsDAO {
    List<Unit> getAll();

    Unit findByName(String name);

    Unit findById(int id);

    int countTeams(int id);

    Unit create(Unit unit);

    Unit update(Unit unit);

    void delete(int id);

    void clearUnitData(int id);

    List<Unit> getUsersUnits(long userId);

    boolean hasUserUnits(long userId);

    void clearUnitVisibilityData();

    int countObjectives(int unitId);

    boolean isUserInUnit(Long userId, Integer unitId);

    void moveAllDataToUnit(int unitId);
}
