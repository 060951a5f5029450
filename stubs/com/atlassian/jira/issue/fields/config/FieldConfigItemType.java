// Stand-in for the Jira host: one item on a custom field's configuration page. Only the members the plugin calls.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

/**
 * What the host's configuration page shows for the item and where its edit link goes.
 */
public interface FieldConfigItemType {

    String getDisplayName();

    String getDisplayNameKey();

    /** The item's value in the configuration, as shown. */
    String getViewHtml(FieldConfig fieldConfig, FieldLayoutItem fieldLayoutItem);

    /** The key the item's configuration object is put under. */
    String getObjectKey();

    Object getConfigurationObject(Issue issue, FieldConfig fieldConfig);

    /** The action that edits the item. */
    String getBaseEditUrl();
}
