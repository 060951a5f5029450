// Stand-in for the Jira host: looks custom fields up. Only the members the plugin calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public interface CustomFieldManager {

    /** The custom field with this numeric id, or null. */
    CustomField getCustomFieldObject(Long id);

    List<CustomField> getCustomFieldObjects();

    /** The custom fields in scope for the issue's project and issue type. */
    List<CustomField> getCustomFieldObjects(Issue issue);
}
