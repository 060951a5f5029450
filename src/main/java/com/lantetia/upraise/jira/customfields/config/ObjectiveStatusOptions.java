package com.lantetia.upraise.jira.customfields.config;

import com.lantetia.upraise.vos.StringOption;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.List;

public class ObjectiveStatusOptions implements Options<Integer>
{
	private final List<StringOption<Integer>> options = new ArrayList<StringOption<Integer>>();
	private final I18nHelper i18n;

	public ObjectiveStatusOptions(I18nHelper i18n)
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
				String keyPrefix = "upraise.objective.status.";
				
				final StringOption<Integer> 	ready = 				new StringOption<Integer>(0,	i18n.getText(keyPrefix + 0));				
				final StringOption<Integer> 	progress = 			new StringOption<Integer>(1,	i18n.getText(keyPrefix + 1));
				final StringOption<Integer> 	open = 				new StringOption<Integer>(2,	i18n.getText(keyPrefix + 2));
				final StringOption<Integer> 	completed = 		new StringOption<Integer>(3,	i18n.getText(keyPrefix + 3));
				final StringOption<Integer> 	deferred = 			new StringOption<Integer>(4,	i18n.getText(keyPrefix + 4));
				final StringOption<Integer> 	readyForGrading = new StringOption<Integer>(5,	i18n.getText(keyPrefix + 5));
				final StringOption<Integer> 	carriedForward = 	new StringOption<Integer>(6,	i18n.getText(keyPrefix + 6));

				options.add(ready);
				options.add(progress);
				options.add(open);
				options.add(completed);
				options.add(deferred);
				options.add(readyForGrading);
				options.add(carriedForward);
			}
		}

		return options;
	}

	public StringOption<Integer> get(String value)
	{
		for (StringOption<Integer> opt : getOptions()) 
		{
			if (opt.getDisplay().equals(value)) 
				return opt;
		}

		return null;
	}

}
