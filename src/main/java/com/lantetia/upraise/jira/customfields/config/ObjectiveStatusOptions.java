/*
 * Supplies the seven objective statuses as integer options. Each takes its value from a Constants
 * entry and its label from the upraise.objective.status. key ending in that value. The list is
 * built on the first call, and the same list is returned afterwards.
 */
package com.lantetia.upraise.jira.customfields.config;

import com.lantetia.upraise.utils.Constants;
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
			// The lock and the second emptiness check keep concurrent first calls from adding the
			// statuses twice.
			synchronized(options)
			{
				if(!options.isEmpty())
					return options;
				String keyPrefix = "upraise.objective.status.";
				
				final StringOption<Integer> 	ready = 				new StringOption<Integer>(Constants.OBJECTIVE_STATUS_READY,	i18n.getText(keyPrefix + Constants.OBJECTIVE_STATUS_READY));				
				final StringOption<Integer> 	progress = 			new StringOption<Integer>(Constants.OBJECTIVE_STATUS_IN_PROGRESS,	i18n.getText(keyPrefix + Constants.OBJECTIVE_STATUS_IN_PROGRESS));
				final StringOption<Integer> 	open = 				new StringOption<Integer>(Constants.OBJECTIVE_STATUS_OPEN,	i18n.getText(keyPrefix + Constants.OBJECTIVE_STATUS_OPEN));
				final StringOption<Integer> 	completed = 		new StringOption<Integer>(Constants.OBJECTIVE_STATUS_COMPLETED,	i18n.getText(keyPrefix + Constants.OBJECTIVE_STATUS_COMPLETED));
				final StringOption<Integer> 	deferred = 			new StringOption<Integer>(Constants.OBJECTIVE_STATUS_DEFERRED,	i18n.getText(keyPrefix + Constants.OBJECTIVE_STATUS_DEFERRED));
				final StringOption<Integer> 	readyForGrading = new StringOption<Integer>(Constants.OBJECTIVE_STATUS_READY_FOR_GRADING,	i18n.getText(keyPrefix + Constants.OBJECTIVE_STATUS_READY_FOR_GRADING));
				final StringOption<Integer> 	carriedForward = 	new StringOption<Integer>(Constants.OBJECTIVE_STATUS_CARRIED_FORWARD,	i18n.getText(keyPrefix + Constants.OBJECTIVE_STATUS_CARRIED_FORWARD));

				// This adding order, from ready through carried forward, is the order in which
				// callers iterate and show the statuses.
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

	/**
	 * Finds an option by its translated label rather than its number, so the match depends on the
	 * helper's language; returns null when nothing matches.
	 */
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
