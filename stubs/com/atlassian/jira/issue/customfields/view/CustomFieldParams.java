// Stand-in for the Jira host: the raw values entered for a custom field. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.view;

import java.util.Collection;

public interface CustomFieldParams {

    /** The values entered under no key (the field's plain values). */
    Collection<String> getValuesForNullKey();
}
