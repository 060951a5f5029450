/*
 * Immutable status category value. The constructor sets all five fields once and only getters read
 * them.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import javax.xml.bind.annotation.XmlElement;

public class StatusCategoryBean
{
	@XmlElement
	private String self;
	
	@XmlElement
	private Long id;
	
	@XmlElement
	private String key;
	
	@XmlElement
	private String colorName;
	
	@XmlElement
	private String name;

	/**
	 * The parameters are self, id, key, colorName and name. Four of them are Strings, so swapped
	 * arguments compile without any error.
	 */
	public StatusCategoryBean(final String self, final Long id, final String key, final String colorName, final String name)
	{
		this.self = self;
		this.id = id;
		this.key = key;
		this.colorName = colorName;
		this.name = name;
	}
	
	public String getSelf()
	{
		return self;
	}
	
	public Long getId()
	{
		return id;
	}

	public String getKey()
	{
		return key;
	}

	public String getColorName()
	{
		return colorName;
	}

	public String getName()
	{
		return name;
	}
}
