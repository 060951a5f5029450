/*
 * Contract for a list of labelled options and a lookup by string.
 */
package com.lantetia.upraise.jira.customfields.config;

import com.lantetia.upraise.vos.StringOption;

import java.util.List;

public interface Options<T>
{
	public List<StringOption<T>> getOptions();
	public StringOption<T> get(String value);
}
