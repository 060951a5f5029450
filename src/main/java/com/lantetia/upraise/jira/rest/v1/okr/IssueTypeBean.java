/*
 * Immutable description of an issue type. The constructor sets all seven fields once and only
 * getters expose them. It declares no root element name of its own.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import javax.xml.bind.annotation.XmlElement;

public class IssueTypeBean
{
	@XmlElement
	private String self;
	
	@XmlElement
	private String id;
	
	@XmlElement
	private String description;
	
	@XmlElement
	private String iconUrl;
	
	@XmlElement
	private String name;
	
	/**
	 * A primitive boolean, so it is never null and reads false unless the constructor passed true,
	 * while avatarId may be null.
	 */
	@XmlElement
	private boolean subtask;
	
	@XmlElement
	private Long avatarId;

	/**
	 * Takes its arguments in field order. Four of the parameters are Strings side by side, so
	 * swapping two of them compiles without any error.
	 */
	public IssueTypeBean(final String self, final String id, final String description, final String iconUrl, final String name, final boolean subtask, final Long avatarId)
	{
		this.self = self;
		this.id = id;
		this.description = description;
		this.iconUrl = iconUrl;
		this.name = name;
		this.subtask = subtask;
		this.avatarId = avatarId;
	}
	
	public String getSelf()
	{
		return self;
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

	public String getName()
	{
		return name;
	}

	public boolean isSubtask()
	{
		return subtask;
	}

	public Long getAvatarId()
	{
		return avatarId;
	}
}
