/*
 * Implements UnitsService by passing each call straight to the UnitsDAO given to the constructor,
 * with no checks or transformation. clearAllUnitsData is the only method that does more, building
 * its work from this class's own getAll and clearUnitData.
 */
package com.lantetia.upraise.services.tx.units;

import com.lantetia.upraise.dao.units.UnitsDAO;
import com.lantetia.upraise.models.common.Unit;

import java.util.List;

public class UnitsServiceImpl implements UnitsService {
    private final UnitsDAO dao;

    public UnitsServiceImpl(UnitsDAO dao) {
        this.dao = dao;
    }

    @Override
    public List<Unit> getAll() {
        return dao.getAll();
    }

    @Override
    public Unit findByName(String name) {
        return dao.findByName(name);
    }

    @Override
    public Unit create(Unit unit) {
        return dao.create(unit);
    }

    @Override
    public Unit update(Unit unit) {
        return dao.update(unit);
    }

    @Override
    public void delete(int id) {
        dao.delete(id);
    }

    @Override
    public Unit findById(int id) {
        return dao.findById(id);
    }

    @Override
    public int countTeams(int id) {
        return dao.countTeams(id);
    }

    @Override
    public void clearUnitData(int unitId) {
        dao.clearUnitData(unitId);
    }

    @Override
    public void clearAllUnitsData() {
        // Clears units one at a time through this class's methods rather than one DAO call; with
        // three units, dao.clearUnitData runs three times.
        List<Unit> units = getAll();
        // A null list from getAll is treated as no units, so nothing is cleared rather than
        // throwing.
        if (units != null) {
            for (Unit u : units) {
                clearUnitData(u.getId());
            }
        }
    }

    @Override
    public List<Unit> getUsersUnits(long memberId) {
        return dao.getUsersUnits(memberId);
    }

    @Override
    public boolean hasUserUnits(long memberId) {
        return dao.hasUserUnits(memberId);
    }

    @Override
    public void clearUnitVisibilityData() {
        dao.clearUnitVisibilityData();
    }

    @Override
    public int countObjectives(int unitId) {
        return dao.countObjectives(unitId);
    }

    @Override
    public boolean isUserInUnit(Long memberId, Integer unitId) {
        return dao.isUserInUnit(memberId, unitId);
    }

    @Override
    public void moveAllDataToUnit(int unitId) {
        dao.moveAllDataToUnit(unitId);
    }
}
