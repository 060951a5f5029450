// Stand-in for the Jira host: custom field values held in memory. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;

public class CustomFieldParamsImpl implements CustomFieldParams {

    private final Collection<String> valuesForNullKey;

    /**
     * @param valuesForNullKey the field's plain values
     */
    public CustomFieldParamsImpl(CustomField customField, Collection<String> valuesForNullKey) {
        this.valuesForNullKey = valuesForNullKey;
    }

    @Override
    public Collection<String> getValuesForNullKey() {
        return valuesForNullKey;
    }
}
