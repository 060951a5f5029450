/*
 * Static shortcuts that fetch ObjectiveService and SettingsService from TestHost, so the dashboard
 * tests can write objectives() and settings() instead of looking up each component.
 */
package com.lantetia.upraise.dashboard;

import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.testsupport.TestHost;

/** The services the dashboard tests read and set most. */
final class DashboardTestSupport {

    private DashboardTestSupport() {
    }

    static ObjectiveService objectives() {
        return TestHost.component(ObjectiveService.class);
    }

    static SettingsService settings() {
        return TestHost.component(SettingsService.class);
    }
}
