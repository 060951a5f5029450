/*
 * Handles the admin form that picks which objective attribute a custom field shows. The choice is
 * stored in the settings service under SETTING_PREFIX plus the field id. Validation checks a
 * submitted name against the shared option list. Execution either loads the stored choice for
 * display or saves the submitted one, then redirects on Save or shows the form again.
 */
package com.lantetia.upraise.jira.customfields.actions;

import com.lantetia.upraise.jira.customfields.config.ObjectiveAttributeConfigItem;
import com.lantetia.upraise.jira.customfields.config.ObjectiveAttributeConfigItemOptions;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.vos.StringOption;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.admin.customfields.AbstractEditConfigurationItemAction;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UREditObjAttrConfig extends AbstractEditConfigurationItemAction{

	private static final long serialVersionUID = 2919629911651289411L;
	/**
	 * Filled through its setter when a request parameter of that name arrives, and null until
	 * then.
	 */
	private String attributeName;                 
	private final SettingsService settingsService;	
	private final ObjectiveAttributeConfigItemOptions itemOptions;	
	private final I18nHelper i18n;	

	protected UREditObjAttrConfig(ManagedConfigurationItemService managedConfigurationItemService,
											SettingsService settingsService,
											ObjectiveAttributeConfigItemOptions itemOptions,
											I18nHelper i18n)
	{
		super(managedConfigurationItemService);
		this.settingsService = settingsService;
		this.itemOptions = itemOptions;
		this.i18n = i18n;
	}


	public String getAttributeName() 
	{		
		return attributeName;
	}

	public void setAttributeName(String attributeName) 
	{		
		this.attributeName = attributeName;
	}
	
	public List<StringOption<String>> getOptions()
	{
		return itemOptions.getOptions();
	}
	
	/**
	 * Lets the form mark the current option; with no name set, every option reports false.
	 */
	public boolean isSelected(String optValue) 
	{
		return getAttributeName() != null ? getAttributeName().equals(optValue) : false;
	}	

	@Override
	protected void doValidation() 
	{
		// A null name is not checked here, because doExecute loads the stored value in its place.
		if(getAttributeName() == null)
			return;

		boolean valid = false;
		for(StringOption<String> o : itemOptions.getOptions())
		{
			if(o.getValue().equals(getAttributeName()))
			{
				valid = true;
				break;
			}
		}

		if(!valid)
			addErrorMessage(i18n.getText("upraise.custom.field.obj.attribute.config.invalid.option"));
	}

	@Override
	protected String doExecute() throws Exception 
	{
		// With no submitted name, the stored value is loaded so the form shows the current choice;
		// it can still be null if nothing was ever stored.
		if(getAttributeName() == null)
		{					
			setAttributeName(settingsService.get(ObjectiveAttributeConfigItem.SETTING_PREFIX + 
													getCustomField().getId()));
		}

		// Null or blank values are never written, so such a submission leaves the earlier setting
		// as it was.
		if(StringUtils.isNotBlank(getAttributeName()))
		{
			settingsService.put(ObjectiveAttributeConfigItem.SETTING_PREFIX + 
										getCustomField().getId(), 
										getAttributeName());
		}

		String save = getHttpRequest().getParameter("Save");

		// Only a Save parameter whose value is Save leaves the page; any other request returns
		// INPUT and renders the form again.
		if(save != null && save.equals("Save"))			
		{
			setReturnUrl("/secure/admin/ConfigureCustomField!default.jspa?customFieldId=" +
							 getFieldConfig().getCustomField().getIdAsLong().toString());							 
		}
		else
		{
			return INPUT;
		}

		return getRedirect("not used");
	}
}
