/*
 * Carries a resolution as JSON: its self URI, name, id, description and icon URL, with getters
 * only.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import java.net.URI;

import javax.xml.bind.annotation.XmlElement;

public class ResolutionBean
{
	@XmlElement
	private URI self;
	
	@XmlElement
	private String name;
	
	@XmlElement
	private String id;
	
	@XmlElement
	private String description;
	
	@XmlElement
	private String iconUrl;
	
	public ResolutionBean(final URI self, final String name, final String id, final String description, final String iconUrl)
	{
		this.self = self;
		this.name = name;
		this.id = id;
		this.description = description;
		this.iconUrl = iconUrl;
	}
	
	/**
	 * The no-argument constructor leaves every field null, so an empty instance can be created
	 * before any values are set.
	 */
	public ResolutionBean() {}
	
	public URI getSelf()
	{
		return self;
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}

	public String getDescription()
	{
		return description;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}
}
