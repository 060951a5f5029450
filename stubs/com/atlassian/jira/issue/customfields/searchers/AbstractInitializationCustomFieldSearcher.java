// Stand-in for the Jira host: base class of custom field searchers; the host declares no searcher module descriptor to give them. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public abstract class AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {

    public AbstractInitializationCustomFieldSearcher() {
    }

    /** The module descriptor the searcher was declared by: none in this host. */
    public CustomFieldSearcherModuleDescriptor getDescriptor() {
        return null;
    }
}
