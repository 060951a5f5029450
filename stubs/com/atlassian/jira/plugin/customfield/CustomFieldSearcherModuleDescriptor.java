// Stand-in for the Jira host: the plugin module that declares a custom field searcher (its class and templates). Only the members the plugin calls.
package com.atlassian.jira.plugin.customfield;

public interface CustomFieldSearcherModuleDescriptor {
}
