// Stand-in for the Jira host: a plugin licence. Only the members the plugin calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {

    boolean isValid();

    boolean isEvaluation();

    Option<LicenseError> getError();

    String getDescription();

    Organization getOrganization();

    Option<String> getSupportEntitlementNumber();

    Option<DateTime> getMaintenanceExpiryDate();
}
