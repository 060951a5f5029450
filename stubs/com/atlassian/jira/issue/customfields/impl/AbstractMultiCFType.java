// Stand-in for the Jira host: base class of custom field types that hold several values of type T. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A field value is a collection of T; each T is stored as one database value of {@link #getDatabaseType()}.
 */
public abstract class AbstractMultiCFType<T> {

    protected AbstractMultiCFType(CustomFieldValuePersister customFieldValuePersister,
            GenericConfigManager genericConfigManager) {
    }

    /**
     * The parameters for the field's view and edit templates; this base puts none, subclasses add theirs to the
     * (modifiable) map.
     */
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<String, Object>();
    }

    /**
     * The items on the field's configuration page; this base has none, subclasses add theirs to the (modifiable)
     * list.
     */
    public List<FieldConfigItemType> getConfigurationItemTypes() {
        return new ArrayList<FieldConfigItemType>();
    }

    public abstract T getSingularObjectFromString(String value) throws FieldValidationException;

    public abstract String getStringFromSingularObject(T value);

    public abstract Object getStringValueFromCustomFieldParams(CustomFieldParams parameters);

    public abstract Collection<T> getValueFromCustomFieldParams(CustomFieldParams parameters)
            throws FieldValidationException;

    public abstract void validateFromParams(CustomFieldParams parameters, ErrorCollection errorCollection,
            FieldConfig fieldConfig);

    public abstract Collection<T> getValueFromIssue(CustomField customField, Issue issue);

    protected abstract T convertDbValueToType(Object dbValue);

    protected abstract Object convertTypeToDbValue(T value);

    protected abstract PersistenceFieldType getDatabaseType();

    protected abstract Comparator<T> getTypeComparator();
}
