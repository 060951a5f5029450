// Stand-in for the Jira host: a custom field of issues. Only the members the plugin calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.search.ClauseNames;

public interface CustomField extends Field {

    /** The numeric part of the id ("customfield_10000" has 10000). */
    Long getIdAsLong();

    /** The i18n key of the field's name. */
    String getNameKey();

    CustomFieldType getCustomFieldType();

    /** The names a JQL clause on the field can be written with. */
    ClauseNames getClauseNames();

    /** The field's value on the issue, or null. */
    Object getValue(Issue issue);

    /** Whether the field applies to issues of this issue type in this project. */
    boolean isInScope(Long projectId, String issueTypeId);
}
