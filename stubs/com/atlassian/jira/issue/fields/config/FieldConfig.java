// Stand-in for the Jira host: one configuration (scheme context) of a custom field. Only the members the plugin calls.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldConfig {

    CustomField getCustomField();
}
