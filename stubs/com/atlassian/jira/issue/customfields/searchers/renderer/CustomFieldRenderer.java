// Stand-in for the Jira host: renders a custom field's search input; the host shows no issue navigator, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers.renderer;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.web.FieldVisibilityManager;

public class CustomFieldRenderer implements SearchRenderer {

    public CustomFieldRenderer(ClauseNames clauseNames,
            CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor, CustomField field,
            CustomFieldValueProvider customFieldValueProvider, FieldVisibilityManager fieldVisibilityManager) {
    }

    protected CustomFieldRenderer(CustomField field, FieldVisibilityManager fieldVisibilityManager) {
    }
}
