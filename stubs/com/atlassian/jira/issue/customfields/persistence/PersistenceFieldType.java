// Stand-in for the Jira host: the column kind a custom field value is stored in. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.persistence;

public enum PersistenceFieldType {
    /** Text of limited length. */
    TYPE_LIMITED_TEXT
}
