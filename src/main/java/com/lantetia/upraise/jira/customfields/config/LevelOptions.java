/*
 * Supplies the three objective levels, individual, team and company, as integer options labelled
 * from message keys, built on first use and kept in one cached list.
 */
package com.lantetia.upraise.jira.customfields.config;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.vos.StringOption;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.List;

public class LevelOptions implements Options<Integer>
{
	private final List<StringOption<Integer>> options = new ArrayList<StringOption<Integer>>();
	private final I18nHelper i18n;

	public LevelOptions(I18nHelper i18n)
	{
		this.i18n = i18n;
	}
	
	public List<StringOption<Integer>> getOptions()
	{
		if(options.isEmpty())
		{
			// The emptiness check is repeated under the lock so that two first callers cannot both
			// add the three entries.
			synchronized(options)
			{
				if(!options.isEmpty())
					return options;
				// Each label key is this prefix plus the level's integer constant.
				String keyPrefix = "upraise.obj.level.";
				
				final StringOption<Integer> 	individual = new StringOption<Integer>(Constants.OBJ_TYPE_INDIVIDUAL,	i18n.getText(keyPrefix + Constants.OBJ_TYPE_INDIVIDUAL));				
				final StringOption<Integer> 	team = new StringOption<Integer>(Constants.OBJ_TYPE_TEAM,	i18n.getText(keyPrefix + Constants.OBJ_TYPE_TEAM));
				final StringOption<Integer> 	company = new StringOption<Integer>(Constants.OBJ_TYPE_COMPANY,	i18n.getText(keyPrefix + Constants.OBJ_TYPE_COMPANY));

				options.add(individual);
				options.add(team);
				options.add(company);				
			}
		}

		return options;
	}

	public StringOption<Integer> get(String value)
	{
		for (StringOption<Integer> opt : getOptions()) 
		{
			// Matches on the translated label, not the integer value, and returns null when no
			// label equals the input.
			if (opt.getDisplay().equals(value)) 
				return opt;
		}

		return null;
	}
}
