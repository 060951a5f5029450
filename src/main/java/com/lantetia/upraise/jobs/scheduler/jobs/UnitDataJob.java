/*
 * Runs one unit-data action chosen by the integer "type" job parameter. The actions are: clearing
 * one unit's data; clearing all units' data and turning UNIT_OKR_VISIBILITY off; turning
 * visibility off and clearing visibility data; or moving all data to one unit. Unknown types do
 * nothing, and any exception, including a missing or mistyped parameter, is logged rather than
 * rethrown.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.scheduler.JobRunnerRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UnitDataJob clears, hides or moves unit data depending on the requested type
 */

public class UnitDataJob extends UpraiseBaseJobRunner{

    private static final Logger log = LoggerFactory.getLogger(UnitDataJob.class);

    @Override
    public void processJob(JobRunnerRequest request) {
        TimeLogger.logEntry("UnitDataJob.processJob");
        log.debug("in UnitDataJob:processJob method");
        try{
            // The parameter must be an Integer: a missing value fails on unboxing and any other
            // type fails on the cast, and both end in the catch below.
            int type = (Integer) request.getJobConfig().getParameters().get("type");
            UnitsService unitsService = StaticAccessor.getUnitsService();
            SettingsService settingsService = StaticAccessor.getSettingsService();
            if (type == Constants.UNIT_DELETED_EVENT) {
                // entityId must be stored as a Long; narrowing to int for UnitsService keeps only
                // its low 32 bits.
                long unitId = (Long) request.getJobConfig().getParameters().get("entityId");
                unitsService.clearUnitData((int) unitId);
            }else if(type == Constants.UNIT_SUPPORT_DISABLED_EVENT){
                // Data is cleared before the visibility setting is written, so if clearing throws,
                // the setting is left unchanged; the visibility case below writes the setting
                // first.
                unitsService.clearAllUnitsData();
                settingsService.put("UNIT_OKR_VISIBILITY", "false");
            }else if(type == Constants.UNIT_VISIBILITY_DISABLED_EVENT){
                settingsService.put("UNIT_OKR_VISIBILITY", "false");
                unitsService.clearUnitVisibilityData();
            }else if(type == Constants.UNIT_DATA_MOVE_EVENT){
                long unitId = (Long) request.getJobConfig().getParameters().get("entityId");
                unitsService.moveAllDataToUnit((int) unitId);
            }
        }catch(Exception e){
            log.error("Error in UnitDataJob:processJob method ", e);
        }
        log.debug("out UnitDataJob:processJob method");
        TimeLogger.logExit("UnitDataJob.processJob");
    }
}
