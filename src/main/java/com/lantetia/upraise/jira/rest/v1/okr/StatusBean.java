/*
 * Carries a status as JSON: its self link, id, name, description, icon URL and a nested
 * StatusCategoryBean. The self link is held as a plain String, unlike the URI used in
 * ResolutionBean.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import javax.xml.bind.annotation.XmlElement;

public class StatusBean
{
	@XmlElement
	private String self;
	
	@XmlElement
	private String id;
	
	@XmlElement
	private String name;
	
	@XmlElement
	private String description;
	
	@XmlElement
	private String iconUrl;
	
	@XmlElement
	private StatusCategoryBean statusCategory;

	public StatusBean(final String self, final String id, final String name, final String description, final String iconUrl, final StatusCategoryBean statusCategory)
	{
		this.self = self;
		this.id = id;
		this.name = name;
		this.description = description;
		this.iconUrl = iconUrl;
		this.statusCategory = statusCategory;
	}
	
	/**
	 * The no-argument constructor leaves every field null, including the status category.
	 */
	public StatusBean() {}
	
	public String getSelf()
	{
		return self;
	}
	
	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public StatusCategoryBean getStatusCategory()
	{
		return statusCategory;
	}
}
