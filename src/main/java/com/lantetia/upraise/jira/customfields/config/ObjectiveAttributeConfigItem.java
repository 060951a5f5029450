/*
 * Describes the Jira field configuration item that records which objective attribute a custom
 * field presents. It reads the choice that the edit action stored under SETTING_PREFIX plus the
 * custom field id. It hands that choice and the option list to the configuration template, and
 * renders the chosen option's label on the config view. The string constants are the option values
 * that ObjectiveAttributeConfigItemOptions lists.
 */
package com.lantetia.upraise.jira.customfields.config;

import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.vos.StringOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.I18nHelper;

import java.util.HashMap;
import java.util.Map;

public class ObjectiveAttributeConfigItem implements FieldConfigItemType 
{	
	private final SettingsService settingsService;
	private final I18nHelper i18n;	
	private final ObjectiveAttributeConfigItemOptions itemOptions;	
	
	public static final String OBJECT_KEY = "attributename";	
	/**
	 * Shared with the edit action; the full key is this prefix plus the custom field id, as in
	 * OBJ_ATTR_CONFIG_customfield_10010.
	 */
	public static final String SETTING_PREFIX = "OBJ_ATTR_CONFIG_";	
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String LEVEL = "level";
	public static final String STATUS = "status";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String PROGRESS = "progress";
	public static final String CYCLE_ID = "cycleId";
	public static final String CYCLE_NAME = "cycleName";
	public static final String CYCLE_STATUS = "cycleStatus";

	public ObjectiveAttributeConfigItem(SettingsService settingsService,
											ObjectiveAttributeConfigItemOptions itemOptions,
											I18nHelper i18n) 
	{
		this.settingsService = settingsService; 
		this.i18n = i18n;
		this.itemOptions = itemOptions;
	}

	public String getBaseEditUrl() 
	{
		return "UREditObjAttrConfig.jspa";
	}

	/**
	 * Returns a map with the full option list under attributeOptions and the stored value under
	 * attributename, which is null if nothing was saved.
	 */
	public Object getConfigurationObject(Issue issue, FieldConfig fieldConfig) 
	{		
		String settingName = SETTING_PREFIX + fieldConfig.getCustomField().getId();
		String key = settingsService.get(settingName);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("attributeOptions", itemOptions.getOptions());
		result.put(getObjectKey(), key);
		
		return result;
	}

	public String getDisplayName() 
	{	 
		return i18n.getText("upraise.custom.field.obj.attribute.config.name");
	}

	public String getDisplayNameKey() 
	{
		return "upraise.custom.field.obj.attribute.config.name";
	}

	public String getObjectKey() 
	{	 
		return OBJECT_KEY;
	}

	public String getViewHtml(FieldConfig fieldConfig, FieldLayoutItem fieldLayoutItem) 
	{
		String settingName = SETTING_PREFIX + fieldConfig.getCustomField().getId();
		String key = settingsService.get(settingName);						
		
		return getOptionDisplay(key);
	}
	
	/**
	 * Looks up the label for a stored value; a null, unset or unknown value gives an empty string,
	 * so the view shows nothing.
	 */
	private String getOptionDisplay(String value)
	{
		for(StringOption<String> o : itemOptions.getOptions())
		{
			if(o.getValue().equals(value))
				return o.getDisplay();
		}
		
		return "";
	}
}
