/*
 * Backs the About page. The constructor captures the plugin's license, when one is defined, and
 * the plugin descriptor. doAboutUpraise then fills the string fields that the view reads through
 * the getters, using a localized not-available text wherever there is no license. It returns the
 * view result name.
 */
package com.lantetia.upraise.jira.webwork.common;

import com.lantetia.upraise.jira.webwork.AjaxWebAction;
import com.lantetia.upraise.utils.DateFormatter;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.sql.Timestamp;

import org.joda.time.DateTime;

public class URAboutAction extends AjaxWebAction {

    /**
     * Result name returned by doAboutUpraise to select the view.
     */
    public static final String VIEW = "view";
    private static final long serialVersionUID = 1274359069799529544L;
    private Plugin pluginInfo;

    private PluginLicense pluginLicense;
    private String pluginName;

    private String pluginVersion;

    private String licenseDesc;
    private String licensedTo;
    private String supportEntitlementNumber;
    private String maintenanceExpiryDate;

    private final I18nResolver i18n;

    public URAboutAction(PluginLicenseManager licenseManager, I18nResolver i18n)
    {
        // pluginLicense stays null when no license is defined, and every field filled in
        // doAboutUpraise branches on that null.
        if (licenseManager.getLicense().isDefined()) {
            this.pluginLicense = licenseManager.getLicense().get();
        }


        // The plugin is looked up by its key in Jira's plugin accessor.
        this.pluginInfo = ComponentAccessor.getPluginAccessor().getPlugin("lantetia-upraise");
        this.i18n = i18n;

    }

    public Plugin getPluginInfo() {
        return pluginInfo;
    }

    public PluginLicense getPluginLicense() {
        return pluginLicense;
    }

    /**
     * Interface to velocity template
     * Draws the "About UpRaise" page
     * @return the view name
     * @throws Exception
     */
    public String doAboutUpraise() throws Exception
    {
        setPluginName(pluginInfo.getName());
        // The version is prefixed with "v"; for example, 2.5.0 becomes v2.5.0.
        setPluginVersion("v" + pluginInfo.getPluginInformation().getVersion());

        setLicensedTo(pluginLicense != null ? pluginLicense.getOrganization().getName():i18n.getText("upraise.NA.text"));
        // The support entitlement number is optional even when a license exists, so the
        // not-available text is used both when it is absent and when there is no license.
        setSupportEntitlementNumber( pluginLicense != null ? (String)pluginLicense.getSupportEntitlementNumber().getOrElse(i18n.getText("upraise.NA.text")) : i18n.getText("upraise.NA.text"));
        // Without a license, the description is the plugin name followed by the localized
        // unlicensed status.
        setLicenseDesc(pluginLicense != null ? pluginLicense.getDescription(): pluginInfo.getName() + ": " +i18n.getText("upraise.plugin.license.storage.admin.license.attribute.status.unlicensed"));

        if(pluginLicense!=null)
        {
            // The Joda DateTime is converted through its epoch millis into a Timestamp so that
            // DateFormatter can format it.
            Timestamp expiry = new Timestamp(((DateTime)pluginLicense.getMaintenanceExpiryDate().get()).getMillis());
            maintenanceExpiryDate=DateFormatter.formatDateTime(expiry);
        }
        else
        {
            maintenanceExpiryDate=i18n.getText("upraise.NA.text");
        }

        return VIEW;
    }


    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }

    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    public void setSupportEntitlementNumber(String supportEntitlementNumber) {
        this.supportEntitlementNumber = supportEntitlementNumber;
    }


    public String getMaintenanceExpiryDate() {
        return maintenanceExpiryDate;
    }

    public void setMaintenanceExpiryDate(String maintenanceExpiryDate) {
        this.maintenanceExpiryDate = maintenanceExpiryDate;
    }

    public String getLicenseDesc() {
        return licenseDesc;
    }

    public void setLicenseDesc(String licenseDesc) {
        this.licenseDesc = licenseDesc;
    }

}
