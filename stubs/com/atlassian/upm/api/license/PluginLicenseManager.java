// Stand-in for the Jira host: the plugin's licence as UPM holds it. Only the members the plugin calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();

    String getPluginKey();
}
