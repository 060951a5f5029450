// Stand-in for the Jira host: search input transformer of date fields (absolute and relative dates); the host's search does not use it, so it keeps nothing. Only the members the plugin calls.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.search.searchers.util.DateSearcherConfig;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;

public class RelativeDateSearcherInputTransformer implements SearchInputTransformer {

    public RelativeDateSearcherInputTransformer(DateSearcherConfig config, JqlOperandResolver operandResolver,
            JqlLocalDateSupport jqlLocalDateSupport, CustomFieldInputHelper customFieldInputHelper,
            DateTimeFormatterFactory dateTimeFormatterFactory) {
    }
}
