// Stand-in for the Jira host: search input transformer of number-range searches on a custom field. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class NumberRangeCustomFieldSearchInputTransformer implements SearchInputTransformer {

    private final ClauseNames clauseNames;
    private final CustomField customField;
    private final String urlParameterName;
    private final DoubleConverter doubleConverter;
    private final JqlOperandResolver jqlOperandResolver;
    private final CustomFieldInputHelper customFieldInputHelper;

    public NumberRangeCustomFieldSearchInputTransformer(ClauseNames clauseNames, CustomField customField,
            String urlParameterName, DoubleConverter doubleConverter, JqlOperandResolver jqlOperandResolver,
            CustomFieldInputHelper customFieldInputHelper) {
        this.clauseNames = clauseNames;
        this.customField = customField;
        this.urlParameterName = urlParameterName;
        this.doubleConverter = doubleConverter;
        this.jqlOperandResolver = jqlOperandResolver;
        this.customFieldInputHelper = customFieldInputHelper;
    }
}
