// Stand-in for the Jira host: search input transformer of number-range searches on a custom field; the host's search does not use it, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class NumberRangeCustomFieldSearchInputTransformer implements SearchInputTransformer {

    public NumberRangeCustomFieldSearchInputTransformer(ClauseNames clauseNames, CustomField customField,
            String urlParameterName, DoubleConverter doubleConverter, JqlOperandResolver jqlOperandResolver,
            CustomFieldInputHelper customFieldInputHelper) {
    }
}
