// Stand-in for the Jira host: base of the action that edits one configuration item of a custom field's field configuration. Only the members the plugin calls.
package com.atlassian.jira.web.action.admin.customfields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.web.action.JiraWebActionSupport;

public abstract class AbstractEditConfigurationItemAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    private FieldConfig fieldConfig;
    private String returnUrl;

    protected AbstractEditConfigurationItemAction(final ManagedConfigurationItemService managedConfigurationItemService) {
    }

    /** The field configuration being edited, named by the request parameter fieldConfigId. */
    public FieldConfig getFieldConfig() {
        return fieldConfig;
    }

    /**
     * The request parameter fieldConfigId names the field configuration; the host keeps one configuration per custom
     * field, with the field's numeric id.
     */
    public void setFieldConfigId(final Long fieldConfigId) {
        final CustomField field = fieldConfigId == null ? null
                : ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObject(fieldConfigId);
        this.fieldConfig = field == null ? null : () -> field;
    }

    public CustomField getCustomField() {
        return fieldConfig.getCustomField();
    }

    public void setReturnUrl(final String returnUrl) {
        this.returnUrl = returnUrl;
    }

    /** Redirects to the return URL when one was set, else to the given URL. */
    @Override
    public String getRedirect(final String defaultUrl) {
        return super.getRedirect(returnUrl != null ? returnUrl : defaultUrl);
    }
}
