/*
 * Lists the four cycle statuses as integer options labelled from upraise.cycle.status. message
 * keys, filled once and then cached.
 */
package com.lantetia.upraise.jira.customfields.config;

import com.lantetia.upraise.vos.StringOption;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.List;

public class ObjectiveCycleStatusOptions implements Options<Integer>
{
	private final List<StringOption<Integer>> options = new ArrayList<StringOption<Integer>>();
	private final I18nHelper i18n;

	public ObjectiveCycleStatusOptions(I18nHelper i18n)
	{
		this.i18n = i18n;
	}
	
	public List<StringOption<Integer>> getOptions()
	{
		if(options.isEmpty())
		{
			synchronized(options)
			{
				if(!options.isEmpty())
					return options;
				String keyPrefix = "upraise.cycle.status.";
				
				// Entries are added in the order 2, 1, 0, 3, so the list is not sorted by value;
				// each label key ends in that number, as in upraise.cycle.status.2.
				final StringOption<Integer> 	scheduled = 		new StringOption<Integer>(2,	i18n.getText(keyPrefix + 2));				
				final StringOption<Integer> 	active = 			new StringOption<Integer>(1,	i18n.getText(keyPrefix + 1));
				final StringOption<Integer> 	readyForGrading = new StringOption<Integer>(0,	i18n.getText(keyPrefix + 0));
				final StringOption<Integer> 	closed = 			new StringOption<Integer>(3,	i18n.getText(keyPrefix + 3));

				options.add(scheduled);
				options.add(active);
				options.add(readyForGrading);
				options.add(closed);
			}
		}

		return options;
	}

	public StringOption<Integer> get(String value)
	{
		for (StringOption<Integer> opt : getOptions()) 
		{
			// Looks up by label text and returns null when no label matches.
			if (opt.getDisplay().equals(value)) 
				return opt;
		}

		return null;
	}

}
