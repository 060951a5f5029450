/*
 * Builds the list of objective attributes a custom field can be set to show. Each value constant
 * from ObjectiveAttributeConfigItem is paired with a label looked up by message key. The list is
 * filled once on the first call, and every later call returns the same list object. The edit
 * action, the config item and its view therefore all share it.
 */
package com.lantetia.upraise.jira.customfields.config;

import com.lantetia.upraise.vos.StringOption;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.List;

public class ObjectiveAttributeConfigItemOptions
{
	private final List<StringOption<String>> options = new ArrayList<StringOption<String>>();	
	/**
	 * Labels are resolved with the helper given at construction and are kept after the first call.
	 */
	private final I18nHelper i18n;

	public ObjectiveAttributeConfigItemOptions(I18nHelper i18n)
	{		
		this.i18n = i18n;
	}

	public List<StringOption<String>> getOptions()
	{
		if(options.isEmpty())
		{
			synchronized(options)
			{				
				// Checked again inside the lock so that a caller which waited here does not append
				// the ten options a second time.
				if(!options.isEmpty())
					return options;
				// Label keys are this prefix plus the value, so startDate uses
				// upraise.custom.field.obj.attribute.startDate.
				String keyPrefix = "upraise.custom.field.obj.attribute.";
				
				StringOption<String> id 			= new StringOption<String>(ObjectiveAttributeConfigItem.ID, 			
																								i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.ID));
				StringOption<String> name 		= new StringOption<String>(ObjectiveAttributeConfigItem.NAME, 		
																								i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.NAME));
				StringOption<String> level 		= new StringOption<String>(ObjectiveAttributeConfigItem.LEVEL, 		
																								i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.LEVEL));
				StringOption<String> startDate 	= new StringOption<String>(ObjectiveAttributeConfigItem.START_DATE, 
																								i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.START_DATE));
				StringOption<String> endDate 		= new StringOption<String>(ObjectiveAttributeConfigItem.END_DATE, 	
																								i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.END_DATE));
				StringOption<String> progress 	= new StringOption<String>(ObjectiveAttributeConfigItem.PROGRESS, 	
																								i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.PROGRESS));
				StringOption<String> objStatus 	= new StringOption<String>(ObjectiveAttributeConfigItem.STATUS, 		
																								i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.STATUS));						
				StringOption<String> cycleId 		= new StringOption<String>(ObjectiveAttributeConfigItem.CYCLE_ID,		
																							i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.CYCLE_ID));						
				StringOption<String> cycleName	= new StringOption<String>(ObjectiveAttributeConfigItem.CYCLE_NAME,	
																							i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.CYCLE_NAME));										
				StringOption<String> cycleStatus	= new StringOption<String>(ObjectiveAttributeConfigItem.CYCLE_STATUS,	
																							i18n.getText(keyPrefix + ObjectiveAttributeConfigItem.CYCLE_STATUS));
								
				// Adding order is display order: status comes after progress, and the three cycle
				// entries come last.
				options.add(id);
				options.add(name);
				options.add(level);
				options.add(startDate);
				options.add(endDate);
				options.add(progress);
				options.add(objStatus);
				options.add(cycleId);
				options.add(cycleName);
				options.add(cycleStatus);
			}
		}

		return options;
	}	
}
