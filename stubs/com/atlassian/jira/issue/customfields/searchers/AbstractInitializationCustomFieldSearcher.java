// Stand-in for the Jira host: base class of custom field searchers, holding the module descriptor they were declared by. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

/**
 * The host first calls {@link #init(CustomFieldSearcherModuleDescriptor)}, then
 * {@link CustomFieldSearcher#init(com.atlassian.jira.issue.fields.CustomField)}.
 */
public abstract class AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {

    private volatile CustomFieldSearcherModuleDescriptor descriptor;

    public AbstractInitializationCustomFieldSearcher() {
    }

    public void init(CustomFieldSearcherModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public CustomFieldSearcherModuleDescriptor getDescriptor() {
        return descriptor;
    }
}
