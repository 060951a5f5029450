/*
 * Reads and writes units through ActiveObjects and turns each UnitMapping into a Unit via
 * TransformationUtils. A unit whose IS_DELETED flag is set is hidden from getAll, findByName and
 * the user-unit queries, while findById returns it regardless. The bulk methods clearUnitData,
 * clearUnitVisibilityData and moveAllDataToUnit first count the matching teams or objectives,
 * derive a page count from that total, then load and save the rows one page at a time. Membership
 * checks join units to teams and teams to user-team links. The injected ActiveObjects handle is
 * the only state, so calls need no particular order.
 */
package com.lantetia.upraise.dao.units.activeobjects;

import com.lantetia.upraise.dao.TransformationUtils;
import com.lantetia.upraise.dao.units.UnitsDAO;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.common.activeobjects.UnitMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.user.activeobjects.TeamMapping;
import com.lantetia.upraise.models.user.activeobjects.UserTeamMapping;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitsDAOImpl implements UnitsDAO {
    private final ActiveObjects ao;
    private static final Logger log = LoggerFactory.getLogger(UnitsDAOImpl.class);

    /**
     * Fails fast with a NullPointerException when no ActiveObjects instance is supplied, so the
     * other methods can use ao without checks.
     */
    public UnitsDAOImpl(ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    /**
     * Returns only units that are not soft-deleted; an empty table yields an empty list.
     */
    @Override
    public List<Unit> getAll() {
        UnitMapping[] mappings = ao.find(UnitMapping.class, Query.select().where("IS_DELETED = ?", false));
        return TransformationUtils.transformUnitsCollection(Lists.newArrayList(mappings));
    }

    /**
     * Names act as a unique key among live units: if one already exists with this name, it is
     * returned unchanged and nothing is inserted. Otherwise CREATED and MODIFIED get the same
     * instant.
     */
    @Override
    public Unit create(Unit unit) {
        Unit u = findByName(unit.getName());
        if (u != null) {
            return u;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        UnitMapping created = ao.create(UnitMapping.class,
                new DBParam("NAME", unit.getName()),
                new DBParam("CREATOR", unit.getCreator()),
                new DBParam("MODIFIED_BY", unit.getModifiedBy()),
                new DBParam("CREATED", current),
                new DBParam("MODIFIED", current)
        );
        return TransformationUtils.transformUnit(created);
    }

    @Override
    public Unit findByName(String name) {
        final UnitMapping[] mappings = ao.find(
                UnitMapping.class,
                Query.select().where("NAME = ? AND IS_DELETED = ?", name, false)
        );
        // If several live units share the name, only the first returned row is used; no match
        // gives null.
        if (mappings != null && mappings.length > 0) {
            return TransformationUtils.transformUnit(mappings[0]);
        }
        return null;
    }

    /**
     * Reads by primary key without checking IS_DELETED, so a unit removed by delete can still be
     * fetched here.
     */
    @Override
    public Unit findById(int id) {
        final UnitMapping mapping = ao.get(UnitMapping.class, id);
        return TransformationUtils.transformUnit(mapping);
    }

    /**
     * Counts only teams that point at the unit and are not soft-deleted.
     */
    @Override
    public int countTeams(int id) {
        Query q = Query.select()
                .from(TeamMapping.class)
                .where("UNIT_ID = ? AND IS_DELETED = ?", id, false);
        return ao.count(TeamMapping.class, q);
    }

    /**
     * Only the name, the modifier and the modification time are copied from the argument; the
     * creator and the creation time stay as stored. Expects an existing row for unit.getId().
     */
    @Override
    public Unit update(Unit unit) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        UnitMapping mapping = ao.get(UnitMapping.class, unit.getId());
        mapping.setName(unit.getName());
        mapping.setModifiedBy(unit.getModifiedBy());
        mapping.setModified(current);
        mapping.save();
        return TransformationUtils.transformUnit(mapping);
    }

    /**
     * Soft delete: the row stays and only IS_DELETED is set. Teams and objectives keep their
     * UNIT_ID unless clearUnitData is called.
     */
    @Override
    public void delete(int id) {
        UnitMapping mapping = ao.get(UnitMapping.class, id);
        mapping.setIsDeleted(true);
        mapping.save();
    }

    /*
     * Resets UNIT_ID to null on all dependent records.
     */
    @Override
    public void clearUnitData(int unitId) {
        // Teams are matched regardless of their own IS_DELETED flag, so deleted teams are detached
        // as well.
        Query t = Query.select()
                .from(TeamMapping.class)
                .where("UNIT_ID = ?", unitId);
        int total = ao.count(TeamMapping.class, t);
        int pageSize = 250;
        if (total > 0) {
            // Pages are the total divided by the page size, rounded up: 600 teams at 250 per page
            // gives ceil(2.4) = 3 passes.
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();

            for (int i = 0; i < pages; i++) {
                TeamMapping[] mappings = ao.find(
                        TeamMapping.class,
                        t.order("ID DESC").limit(pageSize)
                );
                // With IDs sorted descending, the last entry holds the page's smallest ID; an
                // empty page yields 0 as the bound.
                Long lastId = mappings.length > 0 ? mappings[mappings.length - 1].getID() : 0L;
                for (TeamMapping obj : mappings) {
                    obj.setUnit(null);
                    obj.save();
                }
                // The next page is limited to IDs below that bound, so rows detached on this pass
                // are not fetched again.
                t.where("UNIT_ID = ? AND ID < ?", unitId, lastId);
            }
        }

        // Objectives follow the same descending-ID paging, but only live ones are touched.
        Query q = Query.select()
                .from(ObjectiveMapping.class)
                .where("UNIT_ID = ? AND IS_DELETED = ?", unitId, false);
        total = ao.count(ObjectiveMapping.class, q);
        if (total > 0) {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();

            for (int i = 0; i < pages; i++) {
                ObjectiveMapping[] mappings = ao.find(
                        ObjectiveMapping.class,
                        q.order("ID DESC").limit(pageSize)
                );
                int lastId = mappings.length > 0 ? mappings[mappings.length - 1].getID() : 0;
                for (ObjectiveMapping obj : mappings) {
                    obj.setUnit(null);
                    // Objectives shared with the unit are switched to shared-with-all, since they
                    // no longer have a unit to be shared with.
                    if (obj.getSharedWith() == Constants.OBJECTIVE_SHARED_WITH_UNIT) {
                        obj.setSharedWith(Constants.OBJECTIVE_SHARED_WITH_ALL);
                    }
                    obj.save();
                }
                q.where("UNIT_ID = ? AND IS_DELETED = ? AND ID < ?", unitId, false, lastId);
            }
        }
    }

    /**
     * A user belongs to a live unit through any active, non-deleted team of that unit that lists
     * the user.
     */
    @Override
    public List<Unit> getUsersUnits(long userId) {
        Query q = Query.select()
                .from(UnitMapping.class)
                .alias(UnitMapping.class, "unm")
                .join(TeamMapping.class, "unm.ID = tm.UNIT_ID").alias(TeamMapping.class, "tm")
                .join(UserTeamMapping.class, "tm.ID = utm.TEAM_ID").alias(UserTeamMapping.class, "utm")
                .where("unm.IS_DELETED = ? AND utm.USER_ID = ? AND tm.IS_ACTIVE = ? AND tm.IS_DELETED = ?",
                        false,
                        userId,
                        true,
                        false
                );
        UnitMapping[] mappings = ao.find(UnitMapping.class, q);
        // The join yields one row per matching team, so a unit reached through several teams can
        // appear repeatedly. The rows pass through a HashSet to drop repeats, which leaves the
        // resulting list with no defined order.
        Set<UnitMapping> units = new HashSet<UnitMapping>(Arrays.asList(mappings));
        return TransformationUtils.transformUnitsCollection(Lists.newArrayList(units));
    }

    /**
     * Uses the same join and filters as getUsersUnits but only counts rows, so one matching team
     * is enough.
     */
    @Override
    public boolean hasUserUnits(long userId) {
        Query q = Query.select()
                .from(UnitMapping.class)
                .alias(UnitMapping.class, "unm")
                .join(TeamMapping.class, "unm.ID = tm.UNIT_ID").alias(TeamMapping.class, "tm")
                .join(UserTeamMapping.class, "tm.ID = utm.TEAM_ID").alias(UserTeamMapping.class, "utm")
                .where("unm.IS_DELETED = ? AND utm.USER_ID = ? AND tm.IS_ACTIVE = ? AND tm.IS_DELETED = ?",
                        false,
                        userId,
                        true,
                        false
                );
        return ao.count(UnitMapping.class, q) > 0;
    }

    /**
     * Turns every live objective shared with a unit into one shared with all, without changing
     * UNIT_ID. Pages hold 200 rows.
     */
    @Override
    public void clearUnitVisibilityData() {
        Query q = Query.select()
                .from(ObjectiveMapping.class)
                .where("SHARED_WITH = ? AND IS_DELETED = ?", Constants.OBJECTIVE_SHARED_WITH_UNIT, false);

        int total = ao.count(ObjectiveMapping.class, q);
        int pageSize = 200;

        if (total > 0) {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();

            for (int i = 0; i < pages; i++) {
                ObjectiveMapping[] mappings = ao.find(
                        ObjectiveMapping.class,
                        q.order("ID DESC").limit(pageSize)
                );
                // Paging works as in clearUnitData: the page's smallest ID bounds the next query,
                // and updated rows no longer match SHARED_WITH anyway.
                int lastId = mappings.length > 0 ? mappings[mappings.length - 1].getID() : 0;
                for (ObjectiveMapping obj : mappings) {
                    obj.setSharedWith(Constants.OBJECTIVE_SHARED_WITH_ALL);
                    obj.save();
                }
                q.where("SHARED_WITH = ? AND IS_DELETED = ? AND ID < ?", Constants.OBJECTIVE_SHARED_WITH_UNIT, false, lastId);
            }
        }
    }

    /**
     * Counts live objectives linked to the unit, without checking whether the unit itself is
     * deleted.
     */
    @Override
    public int countObjectives(int unitId) {
        Query q = Query.select()
                .from(ObjectiveMapping.class)
                .where("IS_DELETED = ? AND UNIT_ID = ?", false, unitId);
        return ao.count(ObjectiveMapping.class, q);
    }

    @Override
    public boolean isUserInUnit(Long userId, Integer unitId) {
        // A null user is never in any unit.
        if (userId == null) {return false;}
        Query q = Query.select()
                .from(TeamMapping.class)
                .alias(TeamMapping.class, "tm")
                .join(UserTeamMapping.class, "tm.ID = utm.TEAM_ID").alias(UserTeamMapping.class, "utm");
        // With a unit given, membership means at least one active team of that unit that links the
        // user.
        if (unitId != null) {
            q.where(
                    "utm.USER_ID = ? AND tm.UNIT_ID = ? AND tm.IS_ACTIVE = ?",
                    userId,
                    unitId,
                    true);
            return ao.count(TeamMapping.class, q) > 0;
        } else {
            // With no unit given, a user without any team link counts as having no unit and gets
            // true.
            int count = ao.count(UserTeamMapping.class,Query.select().where("USER_ID = ?", userId));
            if (count == 0) { return true; }
            // Otherwise the result is true when one of the user's teams has no unit, or has a unit
            // but is inactive. A user whose teams are all active and assigned to units gets false.
            q.where(
                    "utm.USER_ID = ? AND (tm.UNIT_ID IS NULL OR (tm.IS_ACTIVE = ? AND tm.UNIT_ID IS NOT NULL))",
                    userId,
                    false);
            return ao.count(TeamMapping.class, q) > 0;
        }
    }

    /**
     * Assigns every live team and every live objective to the given unit; a missing or
     * soft-deleted target makes the call a no-op.
     */
    @Override
    public void moveAllDataToUnit(int unitId) {
        UnitMapping unit = ao.get(UnitMapping.class, unitId);
        if (unit == null || unit.getIsDeleted()) { return; }
        Query t = Query.select()
                .from(TeamMapping.class)
                .where("IS_DELETED = ?", false);
        int total = ao.count(TeamMapping.class, t);
        int startAt = 0;
        int pageSize = 250;
        if (total > 0) {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();

            for (int i = 0; i < pages; i++) {
                // Assigned rows still match IS_DELETED = false, so paging advances by offset in
                // ascending ID order rather than by an ID bound: 600 teams are read at offsets 0,
                // 250 and 500.
                TeamMapping[] mappings = ao.find(
                        TeamMapping.class,
                        t.order("ID").offset(startAt).limit(pageSize)
                );
                // The offset grows by the rows actually returned, so a short final page skips
                // nothing.
                startAt = startAt + mappings.length;
                for (TeamMapping obj : mappings) {
                    obj.setUnit(unit);
                    obj.save();
                }
            }
        }

        startAt = 0;
        // Objectives reuse pageSize 250 and restart from offset 0.
        Query q = Query.select()
                .from(ObjectiveMapping.class)
                .where("IS_DELETED = ?", false);
        total = ao.count(ObjectiveMapping.class, q);
        if (total > 0) {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();

            for (int i = 0; i < pages; i++) {
                ObjectiveMapping[] mappings = ao.find(
                        ObjectiveMapping.class,
                        q.order("ID").offset(startAt).limit(pageSize)
                );
                startAt = startAt + mappings.length;
                for (ObjectiveMapping obj : mappings) {
                    obj.setUnit(unit);
                    obj.save();
                }
            }
        }
    }
}
